/*
 * Defines a binder interface with a single call, onCloverChanged, which carries an optional
 * Clover. The Proxy writes the interface token, then a presence flag (1 or 0), then the parcelled
 * Clover when one is present. It sends this with flags 0, so the caller waits for the reply and
 * rethrows any exception reported back. The Stub checks the token, reads the flag, rebuilds the
 * Clover through Clover.CREATOR or passes null, and calls the local implementation.
 */
package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloverListener extends IInterface {
	public void onCloverChanged(Clover params) throws RemoteException;

	public abstract static class Stub extends Binder implements ICloverListener {
		private static final String DESCRIPTOR = "com.calvotro.common2.clover.ICloverListener";

		public static ICloverListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// When the binder lives in the same process, the local object is returned directly and
			// no Parcel marshalling happens.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICloverListener))) {
				return ((ICloverListener) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onCloverChanged: {
				data.enforceInterface(DESCRIPTOR);
				Clover _arg0;
				// A flag of 0 means the sender passed null.
				if (0 != data.readInt()) {
					_arg0 = Clover.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.onCloverChanged(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown transaction codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICloverListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return (mRemote);
			}

			@Override
			public void onCloverChanged(Clover params) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (params != null) {
						_data.writeInt(1);
						params.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onCloverChanged, _data, _reply, 0);
					// readException rethrows in the caller any exception that the remote side
					// wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Both Proxy and Stub use this code, so the two must stay equal.
		 */
		static final int TRANSACTION_onCloverChanged = IBinder.FIRST_CALL_TRANSACTION;
	}
}
