/*
 * Carries merchant property change notices across processes as a Binder interface. A caller wraps
 * the listener's IBinder with Stub.asInterface and gets either the Stub itself, in the same
 * process, or a Proxy in another process. Proxy calls go through send, which writes the interface
 * token, a presence int and the Bundle. The receiving Stub.onTransact checks the token, rebuilds
 * the Bundle and dispatches to the listener by transaction code. Both methods share one wire
 * format and differ only in their code.
 */
package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for merchant property changes: only the properties (or local properties) that changed
 * are passed. Stub and Proxy must agree on DESCRIPTOR and the transaction codes.
 */
public interface ICloverListener2 extends IInterface {
	public void onPropertiesChanged(Bundle extras) throws RemoteException;

	public void onLocalPropertiesChanged(Bundle extras) throws RemoteException;

	public abstract static class Stub extends Binder implements ICloverListener2 {
		/**
		 * Every Proxy call writes this as the interface token, and enforceInterface checks it on
		 * receipt, so a different name on either side makes the receiver reject the call.
		 */
		private static final String DESCRIPTOR = "com.calvotro.common2.clover.ICloverListener2";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. When queryLocalInterface finds a Stub, it is returned
		 * and calls go to it directly, without parceling; otherwise a new Proxy wraps the remote
		 * binder.
		 */
		public static ICloverListener2 asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICloverListener2))) {
				return ((ICloverListener2) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * INTERFACE_TRANSACTION answers with DESCRIPTOR, and both notice codes share one body.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onPropertiesChanged:
			case TRANSACTION_onLocalPropertiesChanged: {
				data.enforceInterface(DESCRIPTOR);
				// Leading int is a presence marker: 0 means null, otherwise a Bundle follows.
				Bundle _arg0 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
				// Only the two notice codes reach this line, so the else branch is the
				// local-properties notice.
				if (code == TRANSACTION_onPropertiesChanged) {
					this.onPropertiesChanged(_arg0);
				} else {
					this.onLocalPropertiesChanged(_arg0);
				}
				// The caller's readException finds this no-exception marker and returns normally.
				reply.writeNoException();
				return true;
			}
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICloverListener2 {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return (mRemote);
			}

			@Override
			public void onPropertiesChanged(Bundle extras) throws RemoteException {
				send(Stub.TRANSACTION_onPropertiesChanged, extras);
			}

			@Override
			public void onLocalPropertiesChanged(Bundle extras) throws RemoteException {
				send(Stub.TRANSACTION_onLocalPropertiesChanged, extras);
			}

			/**
			 * Both proxy methods use this. It makes a blocking transact (flags 0, not one-way) and
			 * then rethrows any exception the remote side reported. Both parcels are recycled in
			 * finally, even when transact throws.
			 */
			private void send(int code, Bundle extras) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Mirrors the Stub's read: 1 followed by the Bundle, or 0 alone, so a null
					// extras arrives as null.
					if (extras != null) {
						_data.writeInt(1);
						extras.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION. If two processes were built with different
		 * numbering, each notice would run the wrong listener method.
		 */
		static final int TRANSACTION_onPropertiesChanged = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onLocalPropertiesChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
	}
}
