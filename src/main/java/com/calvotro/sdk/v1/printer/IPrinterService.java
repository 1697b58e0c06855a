/*
 * Binder interface of the printer service, for listing, looking up, saving, removing and
 * describing the account's configured printers. A client's Proxy writes the interface token and a
 * presence-flagged argument, transacts synchronously, and reads the result and then the
 * ResultStatus. The service's Stub checks the token once for every known code, runs the method
 * with a fresh ResultStatus, writes the result and always appends that status. Reply parcels pass
 * from transact to the calling method and are recycled by readStatus, which must be the last read.
 */
package com.calvotro.sdk.v1.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's printer service (PrinterConnector.ACTION_PRINTER_SERVICE): the account's configured printers.
 */
public interface IPrinterService extends IInterface {

  List<Printer> getPrinters(ResultStatus status) throws RemoteException;
  List<Printer> getPrintersByCategory(Category category, ResultStatus status) throws RemoteException;
  boolean isPrinterSet(Category category, ResultStatus status) throws RemoteException;
  Printer getPrinterById(String printerId, ResultStatus status) throws RemoteException;
  void removePrinter(Printer printer, ResultStatus status) throws RemoteException;
  Printer setPrinter(Printer printer, ResultStatus status) throws RemoteException;
  TypeDetails getPrinterTypeDetails(Printer printer, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IPrinterService {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.printer.IPrinterService";

    static final int TRANSACTION_getPrinters = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getPrintersByCategory = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_isPrinterSet = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getPrinterById = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_removePrinter = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_setPrinter = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getPrinterTypeDetails = IBinder.FIRST_CALL_TRANSACTION + 6;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPrinterService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IPrinterService) {
        return (IPrinterService) iin;
      }
      // Out of process, a Proxy wraps the binder; in process, the Stub itself is returned and no
      // parcels are used.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Writes a presence flag and then the object, or a lone 0 for null; used for single results
     * and for the status.
     */
    private static void writeResult(Parcel reply, Parcelable result) {
      if (result != null) {
        reply.writeInt(1);
        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        reply.writeInt(0);
      }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Handled before the range check, since INTERFACE_TRANSACTION lies outside the method codes.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // The seven codes are contiguous, so this range holds only known methods; for example,
      // FIRST_CALL_TRANSACTION + 7 falls to Binder's default handling without the token being
      // checked.
      if (code < TRANSACTION_getPrinters || code > TRANSACTION_getPrinterTypeDetails) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      // One status serves every method and is written after the result at the end.
      ResultStatus status = new ResultStatus();
      switch (code) {
        case TRANSACTION_getPrinters: {
          List<Printer> _result = getPrinters(status);
          reply.writeNoException();
          // writeTypedList writes the count (or -1 for a null list) and then each printer; the
          // proxy's createTypedArrayList turns -1 back into null.
          reply.writeTypedList(_result);
          break;
        }
        case TRANSACTION_getPrintersByCategory: {
          // Category is parcelled as its name, so a name unknown on this side makes valueOf throw.
          Category _arg0 = data.readInt() != 0 ? Category.CREATOR.createFromParcel(data) : null;
          List<Printer> _result = getPrintersByCategory(_arg0, status);
          reply.writeNoException();
          reply.writeTypedList(_result);
          break;
        }
        case TRANSACTION_isPrinterSet: {
          Category _arg0 = data.readInt() != 0 ? Category.CREATOR.createFromParcel(data) : null;
          boolean _result = isPrinterSet(_arg0, status);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_getPrinterById: {
          // The proxy writes printerId as a raw string, so a null id arrives here as null.
          Printer _result = getPrinterById(data.readString(), status);
          reply.writeNoException();
          writeResult(reply, _result);
          break;
        }
        case TRANSACTION_removePrinter: {
          Printer _arg0 = data.readInt() != 0 ? Printer.CREATOR.createFromParcel(data) : null;
          removePrinter(_arg0, status);
          reply.writeNoException();
          // No result: the reply holds only the header and the status.
          break;
        }
        case TRANSACTION_setPrinter: {
          Printer _arg0 = data.readInt() != 0 ? Printer.CREATOR.createFromParcel(data) : null;
          // The printer returned by setPrinter, or null, goes back flag-first.
          Printer _result = setPrinter(_arg0, status);
          reply.writeNoException();
          writeResult(reply, _result);
          break;
        }
        // After the range check, only TRANSACTION_getPrinterTypeDetails reaches this branch; a
        // code added to the range without its own case would be handled as this one.
        default: {
          Printer _arg0 = data.readInt() != 0 ? Printer.CREATOR.createFromParcel(data) : null;
          TypeDetails _result = getPrinterTypeDetails(_arg0, status);
          reply.writeNoException();
          writeResult(reply, _result);
          break;
        }
      }
      // status is never null, so its flag is always 1.
      writeResult(reply, status);
      return true;
    }

    private static class Proxy implements IPrinterService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      /**
       * Arguments use flags 0, in the same flag layout that the stub reads with data.readInt().
       */
      private static void writeArg(Parcel data, Parcelable arg) {
        if (arg != null) {
          data.writeInt(1);
          arg.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
      }

      /** Sends the call; the caller reads the result from the reply, then readStatus fills status in. */
      private Parcel transact(int code, Parcel data) throws RemoteException {
        // data is always recycled. On success the open reply passes to the caller, who owns it
        // until readStatus; on failure the reply is recycled before the exception is rethrown.
        Parcel reply = Parcel.obtain();
        try {
          mRemote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          // Placed in finally so that the request parcel is freed on every path.
          data.recycle();
        }
      }

      /**
       * Every request begins with the token that the stub's enforceInterface checks.
       */
      private static Parcel obtain() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      /**
       * Status comes last in every reply, so this must follow the result read; it recycles the
       * reply, which cannot be used afterwards.
       */
      private static void readStatus(Parcel reply, ResultStatus status) {
        if (reply.readInt() != 0) {
          status.readFromParcel(reply);
        }
        reply.recycle();
      }

      @Override
      public List<Printer> getPrinters(ResultStatus status) throws RemoteException {
        Parcel reply = transact(Stub.TRANSACTION_getPrinters, obtain());
        // Null when the service returned a null list.
        List<Printer> _result = reply.createTypedArrayList(Printer.CREATOR);
        readStatus(reply, status);
        return _result;
      }

      @Override
      public List<Printer> getPrintersByCategory(Category category, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        writeArg(data, category);
        Parcel reply = transact(Stub.TRANSACTION_getPrintersByCategory, data);
        List<Printer> _result = reply.createTypedArrayList(Printer.CREATOR);
        readStatus(reply, status);
        return _result;
      }

      @Override
      public boolean isPrinterSet(Category category, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        writeArg(data, category);
        Parcel reply = transact(Stub.TRANSACTION_isPrinterSet, data);
        // Booleans come as ints, and any non-zero value is true.
        boolean _result = reply.readInt() != 0;
        readStatus(reply, status);
        return _result;
      }

      @Override
      public Printer getPrinterById(String printerId, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        data.writeString(printerId);
        Parcel reply = transact(Stub.TRANSACTION_getPrinterById, data);
        Printer _result = reply.readInt() != 0 ? Printer.CREATOR.createFromParcel(reply) : null;
        readStatus(reply, status);
        return _result;
      }

      @Override
      public void removePrinter(Printer printer, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        writeArg(data, printer);
        // The reply carries only the status, which is read straight from transact's result.
        readStatus(transact(Stub.TRANSACTION_removePrinter, data), status);
      }

      @Override
      public Printer setPrinter(Printer printer, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        writeArg(data, printer);
        Parcel reply = transact(Stub.TRANSACTION_setPrinter, data);
        Printer _result = reply.readInt() != 0 ? Printer.CREATOR.createFromParcel(reply) : null;
        readStatus(reply, status);
        return _result;
      }

      @Override
      public TypeDetails getPrinterTypeDetails(Printer printer, ResultStatus status) throws RemoteException {
        Parcel data = obtain();
        writeArg(data, printer);
        Parcel reply = transact(Stub.TRANSACTION_getPrinterTypeDetails, data);
        // Same layout as getPrinterById: the flag, then the object, then the status.
        TypeDetails _result = reply.readInt() != 0 ? TypeDetails.CREATOR.createFromParcel(reply) : null;
        readStatus(reply, status);
        return _result;
      }
    }
  }
}
