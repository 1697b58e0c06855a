package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.merchant.TipSuggestion;

import java.util.List;

/**
 * A method called through a Proxy may throw RemoteException when the transport fails or the
 * service reports an exception. Each signature ends with a ResultStatus that receives the
 * service's outcome once the call returns. Proxy methods call readFromParcel on that argument
 * whenever the reply marks a status as present, and every onTransact case here marks it present,
 * so callers going through a Proxy must pass a non-null instance.
 */
public interface ICloverService extends IInterface
{
  /**
   * Sends no inputs besides the interface token. The reply carries a presence marker before the
   * Clover, so a null returned by the service reaches the caller as null.
   */
  public abstract Clover getClover(ResultStatus resultStatus)
    throws RemoteException;

  /**
   * The name is written first and the 64-bit value second; case 2 of onTransact reads them back in
   * that order, so reordering one side alone would shift the bytes and corrupt both values.
   */
  public abstract void setSignatureThreshold(String name, long value, ResultStatus result) throws RemoteException;

  /**
   * A null orderTitle may be passed: the proxy writes marker 0 in place of the object, and case 3
   * then hands null to the implementation.
   */
  public abstract void setOrderTitle(OrderTitle orderTitle, ResultStatus result) throws RemoteException;

  /**
   * The flag travels as an int, 1 for true and 0 for false; on the service side any nonzero int
   * counts as true.
   */
  public abstract void setTestMode(boolean enabled, ResultStatus result) throws RemoteException;

  public abstract void setCashManagementEnabled(boolean enabled, ResultStatus result) throws RemoteException;

  /**
   * The swiper configuration is sent as an opaque string and is not parsed by this transport; a
   * null string arrives as null.
   */
  public abstract void setCardSwiper(String swiperConfig, ResultStatus result) throws RemoteException;

  /**
   * The four strings are written as name, email, subject, content and read back positionally, so
   * two arguments swapped on one side would arrive in each other's place without any error.
   */
  public abstract void submitEmail(String name, String email, String subject, String content, ResultStatus result) throws RemoteException;

  /**
   * The listener is sent as its binder, not as copied data, so the service holds a live reference
   * and can call back into the listener's own process; a null listener is sent as a null binder.
   */
  public abstract void addListener(ICloverListener listener, ResultStatus result) throws RemoteException;

  /**
   * The listener is written the same way as in addListener, as its binder; the service side
   * rebuilds a listener object from that binder before calling the implementation.
   */
  public abstract void removeListener(ICloverListener listener, ResultStatus result) throws RemoteException;

  /**
   * Both the request and the returned Bundle are written behind a presence marker, so either may
   * be null.
   */
  public abstract Bundle request(Bundle localRequest, ResultStatus resultStatus) throws RemoteException;

  /**
   * The callback travels as a binder the service can call later from its own process. The boolean
   * result comes back as an int that is written before the ResultStatus and must be read before
   * it.
   */
  public abstract boolean post(String serviceId, String requestJson, IEndpointCallback cb, ResultStatus resultStatus) throws RemoteException;

  /**
   * Works like post without a request body: a service id and a callback binder go out, and a
   * boolean encoded as an int comes back.
   */
  public abstract boolean get(String serviceId, IEndpointCallback cb, ResultStatus resultStatus) throws RemoteException;

  /**
   * The list goes through writeTypedList on the service side and createTypedArrayList on the
   * client side, so a null list arrives as null and an empty list as an empty list.
   */
  public abstract List<App> getApps(ResultStatus resultStatus) throws RemoteException;

  /**
   * The App result is written behind a presence marker, so an unknown id can come back as null
   * without failing to unparcel.
   */
  public abstract App getAppById(String appId, ResultStatus resultStatus) throws RemoteException;

  /**
   * Same reply layout as getAppById: presence marker, optional App, then the ResultStatus.
   */
  public abstract App getAppByPackageName(String packageName, ResultStatus resultStatus) throws RemoteException;

  /**
   * The flag goes out as 1 or 0 under transaction code 16.
   */
  public abstract void setMarketingEnabled(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  /**
   * The preference text is sent unchanged as a string; null is allowed by Parcel and arrives as
   * null.
   */
  public abstract void setMarketingPrefText(String prefText, ResultStatus resultStatus) throws RemoteException;

  /**
   * Each address part has its own transaction, so updating several parts takes one blocking round
   * trip per part, and a failure partway leaves the earlier parts already sent.
   */
  public abstract void setAddress1(String address1, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAddress2(String address2, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAddress3(String address3, ResultStatus resultStatus) throws RemoteException;

  /**
   * The city string is sent alone under code 21; like the other address fields it carries its own
   * ResultStatus.
   */
  public abstract void setCity(String city, ResultStatus resultStatus) throws RemoteException;

  public abstract void setState(String state, ResultStatus resultStatus) throws RemoteException;

  public abstract void setZip(String zip, ResultStatus resultStatus) throws RemoteException;

  /**
   * The country code is passed as a plain string; nothing in this transport checks its format or
   * length.
   */
  public abstract void setCountry(String countryCode, ResultStatus resultStatus) throws RemoteException;

  /**
   * The phone number is sent as given, with no formatting or checking in this layer.
   */
  public abstract void setPhoneNumber(String phoneNumber, ResultStatus resultStatus) throws RemoteException;

  /**
   * One of the boolean settings below, each sent as a single int (1 or 0) under its own code.
   */
  public abstract void setNotesOnOrder(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setDeleteOrders(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setStayInCategory(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAutoLogout(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setRemoveTaxEnabled(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setGroupLineItems(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setOnPaperTipSignatures(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setTipsEnabled(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAllowsAlternateInventoryNames(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAutoPrint(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  /**
   * Takes an id string rather than a boolean, so the service receives which self service to
   * enable; null passes through as null.
   */
  public abstract void enableSelfService(String selfServiceId, ResultStatus resultStatus) throws RemoteException;

  /**
   * A null receiptProperties is written as marker 0 and arrives at the implementation as null.
   */
  public abstract void setReceiptProperties(ReceiptProperties receiptProperties, ResultStatus resultStatus) throws RemoteException;

  public abstract void setAllowClockOutWithOpenOrders(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setPromptForClockInAfterLogIn(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  /**
   * Unlike post, the response comes back as a string in the reply itself rather than through a
   * callback, so the caller blocks until the service has it. The parameter is named serverId, but
   * it sits in the same first position as the service id of post.
   */
  public abstract String postSync(String serverId, String requestJson, ResultStatus resultStatus) throws RemoteException;

  /**
   * Returns the response string directly in the reply; a null result from the service arrives as
   * null.
   */
  public abstract String getSync(String serviceId, ResultStatus resultStatus) throws RemoteException;

  /**
   * The suggestions go out with writeTypedList and are rebuilt by createTypedArrayList in case 42,
   * so a null list reaches the implementation as null.
   */
  public abstract void setTipSuggestion(List<TipSuggestion> tipSuggestions, ResultStatus resultStatus) throws RemoteException;

  public abstract void setSendCloseoutEmail(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  /**
   * The int is sent raw and case 44 reads it without any range check, so zero or negative values
   * reach the implementation unchanged.
   */
  public abstract void setOrderTitleMax(int orderTitleMax, ResultStatus resultStatus) throws RemoteException;

  public abstract void setResetOnReportingTime(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  public abstract void setCashBackEnabled(boolean enabled, ResultStatus resultStatus) throws RemoteException;

  /**
   * The cash back tenders travel as one JSON text string that this transport does not parse; any
   * format checking is left to the implementation.
   */
  public abstract void setCashBackOptions(String cashbackTendersJson, ResultStatus resultStatus) throws RemoteException;

  /**
   * Carries no inputs; the reply holds only the exception header and the ResultStatus.
   */
  public abstract void syncApps(ResultStatus resultStatus) throws RemoteException;

  /**
   * A second listener type with its own codes, 49 and 50, kept apart from addListener and
   * removeListener (codes 8 and 9).
   */
  public abstract void addListener2(ICloverListener2 listener, ResultStatus resultStatus) throws RemoteException;

  public abstract void removeListener2(ICloverListener2 listener, ResultStatus resultStatus) throws RemoteException;

  public abstract void setWebsite(String website, ResultStatus resultStatus) throws RemoteException;

  /**
   * Same shape as syncApps: no inputs, only a status back, under code 52.
   */
  public abstract void syncCarouselApps(ResultStatus resultStatus) throws RemoteException;

  public abstract void setMerchantPlanId(String planId, ResultStatus resultStatus) throws RemoteException;

  /**
   * Same shape as syncApps, under code 54.
   */
  public abstract void syncSemiIntegratedApps(ResultStatus resultStatus) throws RemoteException;

  /**
   * Extends post with a tracking id written after the callback binder; case 55 reads it in that
   * same position, just before building the ResultStatus.
   */
  public abstract boolean postWithAppTracking(String serviceId, String requestJson, IEndpointCallback cb, String appTrackingId, ResultStatus resultStatus) throws RemoteException;

  /**
   * Base class for the service side: a subclass implements the interface methods, and Binder calls
   * onTransact on a Binder thread for each incoming call from another process.
   */
  public static abstract class Stub extends Binder implements ICloverService
  {
    /**
     * Codes 1 to 55 follow the order in which the methods are declared. onTransact and Proxy use
     * the same numbers as literals, so a change here has to be mirrored by hand in both places,
     * and an existing number must keep its meaning for clients already built against it.
     */
    static final int TRANSACTION_getClover = 1;
    static final int TRANSACTION_setSignatureThreshold = 2;
    static final int TRANSACTION_setOrderTitle = 3;
    static final int TRANSACTION_setTestMode = 4;
    static final int TRANSACTION_setCashManagementEnabled = 5;
    static final int TRANSACTION_setCardSwiper = 6;
    static final int TRANSACTION_submitEmail = 7;
    static final int TRANSACTION_addListener = 8;
    static final int TRANSACTION_removeListener = 9;
    static final int TRANSACTION_request = 10;
    static final int TRANSACTION_post = 11;
    static final int TRANSACTION_get = 12;
    static final int TRANSACTION_getApps = 13;
    static final int TRANSACTION_getAppById = 14;
    static final int TRANSACTION_getAppByPackageName = 15;
    static final int TRANSACTION_setMarketingEnabled = 16;
    static final int TRANSACTION_setMarketingPrefText = 17;
    static final int TRANSACTION_setAddress1 = 18;
    static final int TRANSACTION_setAddress2 = 19;
    static final int TRANSACTION_setAddress3 = 20;
    static final int TRANSACTION_setCity = 21;
    static final int TRANSACTION_setState = 22;
    static final int TRANSACTION_setZip = 23;
    static final int TRANSACTION_setCountry = 24;
    static final int TRANSACTION_setPhoneNumber = 25;
    static final int TRANSACTION_setNotesOnOrder = 26;
    static final int TRANSACTION_setDeleteOrders = 27;
    static final int TRANSACTION_setStayInCategory = 28;
    static final int TRANSACTION_setAutoLogout = 29;
    static final int TRANSACTION_setRemoveTaxEnabled = 30;
    static final int TRANSACTION_setGroupLineItems = 31;
    static final int TRANSACTION_setOnPaperTipSignatures = 32;
    static final int TRANSACTION_setTipsEnabled = 33;
    static final int TRANSACTION_setAllowsAlternateInventoryNames = 34;
    static final int TRANSACTION_setAutoPrint = 35;
    static final int TRANSACTION_enableSelfService = 36;
    static final int TRANSACTION_setReceiptProperties = 37;
    static final int TRANSACTION_setAllowClockOutWithOpenOrders = 38;
    static final int TRANSACTION_setPromptForClockInAfterLogIn = 39;
    static final int TRANSACTION_postSync = 40;
    static final int TRANSACTION_getSync = 41;
    static final int TRANSACTION_setTipSuggestion = 42;
    static final int TRANSACTION_setSendCloseoutEmail = 43;
    static final int TRANSACTION_setOrderTitleMax = 44;
    static final int TRANSACTION_setResetOnReportingTime = 45;
    static final int TRANSACTION_setCashBackEnabled = 46;
    static final int TRANSACTION_setCashBackOptions = 47;
    static final int TRANSACTION_syncApps = 48;
    static final int TRANSACTION_addListener2 = 49;
    static final int TRANSACTION_removeListener2 = 50;
    static final int TRANSACTION_setWebsite = 51;
    static final int TRANSACTION_syncCarouselApps = 52;
    static final int TRANSACTION_setMerchantPlanId = 53;
    static final int TRANSACTION_syncSemiIntegratedApps = 54;
    static final int TRANSACTION_postWithAppTracking = 55;

    /**
     * Registering this object with the descriptor lets queryLocalInterface, called in asInterface,
     * find it when the caller is in the same process.
     */
    public Stub()
    {
      attachInterface(this, "com.calvotro.common2.clover.ICloverService");
    }

    /**
     * Turns a binder received from bindService or from a Parcel into a usable interface. A null
     * binder gives null. A binder that is a local Stub registered under this descriptor is
     * returned as it is, so calls run directly on the caller's thread without any parceling. Any
     * other binder is wrapped in a new Proxy.
     */
    public static ICloverService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.calvotro.common2.clover.ICloverService");
      // The instanceof test keeps a local object registered under the same descriptor string but
      // implementing some other type from being cast here.
      if ((iin != null) && ((iin instanceof ICloverService))) {
        return (ICloverService)iin;
      }
      return new Proxy(obj);
    }

    /**
     * A Stub is itself the binder, so sending it in a Parcel hands the other process a reference
     * to this object.
     */
    public IBinder asBinder() {
      return this; } 
    /**
     * Each case checks the interface token that Proxy wrote, reads the arguments in the order the
     * matching Proxy method wrote them, calls the implementation and writes the reply. Returning
     * true tells Binder that the code was handled. If the implementation throws, the exception
     * escapes before writeNoException, so no result or status is written.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code)
      {
      // This code asks which interface the binder implements and is answered with the descriptor
      // string; it is the only case that reads no interface token.
      case 1598968902:
        reply.writeString("com.calvotro.common2.clover.ICloverService");
        return true;
      case 1: {
        // enforceInterface throws SecurityException when the token in data differs from this
        // descriptor, which stops a caller holding this binder under some other interface from
        // calling in.
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The status object is created here rather than read from data, because Proxy never sends
        // the caller's instance; the implementation fills this one and it is written back after
        // the result.
        ResultStatus _arg0_ = new ResultStatus();
        Clover _result = getClover(_arg0_);
        // The exception header goes first, since Proxy calls readException before reading anything
        // else from the reply.
        reply.writeNoException();
        // Marker 1 followed by the object, or marker 0 alone, lets Proxy tell a null Clover from a
        // present one. The flag 1 marks the object as a return value.
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        }
        else {
          reply.writeInt(0);
        }
        // The status is always written behind marker 1, so for replies from this Stub the status
        // check in Proxy always finds it present.
        reply.writeInt(1);
        _arg0_.writeToParcel(reply, 1);
        return true;
      }
      case 2: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The string and then the long are read in the order that setSignatureThreshold in Proxy
        // wrote them.
        String _arg0_ = data.readString();
        long _arg1_ = data.readLong();
        ResultStatus _arg2_ = new ResultStatus();
        setSignatureThreshold(_arg0_, _arg1_, _arg2_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg2_.writeToParcel(reply, 1);
        return true;
      }
      case 3: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        OrderTitle _arg0_;
        // Marker 0 means the client passed null; otherwise the OrderTitle is read with its
        // CREATOR.
        if (data.readInt() != 0)
          _arg0_ = OrderTitle.CREATOR.createFromParcel(data);
        else {
          _arg0_ = null;
        }
        ResultStatus _arg1_ = new ResultStatus();
        setOrderTitle(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 4: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // Any nonzero int is taken as true, so 1 written by Proxy and any other nonzero value both
        // mean enabled.
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setTestMode(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 5: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setCashManagementEnabled(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 6: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setCardSwiper(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 7: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The four strings are read strictly in position; their meaning comes only from the write
        // order in Proxy's submitEmail.
        String _arg0_ = data.readString();
        String _arg1_ = data.readString();
        String _arg2_ = data.readString();
        String _arg3_ = data.readString();
        ResultStatus _arg4_ = new ResultStatus();
        submitEmail(_arg0_, _arg1_, _arg2_, _arg3_, _arg4_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg4_.writeToParcel(reply, 1);
        return true;
      }
      case 8: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The binder is turned back into a listener with ICloverListener.Stub.asInterface; a null
        // binder gives a null listener, which is passed to addListener as it is.
        ICloverListener _arg0_ = ICloverListener.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg1_ = new ResultStatus();
        addListener(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 9: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // Rebuilds the listener from the binder exactly as case 8 does before calling
        // removeListener.
        ICloverListener _arg0_ = ICloverListener.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg1_ = new ResultStatus();
        removeListener(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 10: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        Bundle _arg0_;
        // Marker 0 means a null request Bundle from the client; otherwise the Bundle is read with
        // Bundle.CREATOR.
        if (data.readInt() != 0)
          _arg0_ = Bundle.CREATOR.createFromParcel(data);
        else {
          _arg0_ = null;
        }
        ResultStatus _arg1_ = new ResultStatus();
        Bundle _result = request(_arg0_, _arg1_);
        reply.writeNoException();
        // The returned Bundle gets the same presence marker, so request may return null.
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 11: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        String _arg1_ = data.readString();
        // The callback binder is wrapped so that the implementation can invoke it across
        // processes; a null binder gives a null callback.
        IEndpointCallback _arg2_ = IEndpointCallback.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg3_ = new ResultStatus();
        boolean _result = post(_arg0_, _arg1_, _arg2_, _arg3_);
        reply.writeNoException();
        // The boolean result is written as 1 or 0 ahead of the status, matching the read order in
        // Proxy's post.
        reply.writeInt(_result ? 1 : 0);
        reply.writeInt(1);
        _arg3_.writeToParcel(reply, 1);
        return true;
      }
      case 12: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        IEndpointCallback _arg1_ = IEndpointCallback.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg2_ = new ResultStatus();
        boolean _result = get(_arg0_, _arg1_, _arg2_);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        reply.writeInt(1);
        _arg2_.writeToParcel(reply, 1);
        return true;
      }
      case 13: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        ResultStatus _arg0_ = new ResultStatus();
        // The list is held as a raw List here; writeTypedList writes each App through its own
        // writeToParcel.
        List _result = getApps(_arg0_);
        reply.writeNoException();
        // writeTypedList writes the count first, and -1 for a null list, which
        // createTypedArrayList in Proxy turns back into null.
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg0_.writeToParcel(reply, 1);
        return true;
      }
      case 14: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        App _result = getAppById(_arg0_, _arg1_);
        reply.writeNoException();
        // An App that was not found goes back as marker 0 and no App data.
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 15: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        App _result = getAppByPackageName(_arg0_, _arg1_);
        reply.writeNoException();
        // Same null handling as case 14 for a lookup by package name.
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, 1);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 16: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // Boolean settings from here on all follow the pattern of case 4: read one int, call the
        // setter, write the status.
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setMarketingEnabled(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 17: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setMarketingPrefText(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 18: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // Address parts from here through case 25 each read one string and pass it on unchanged.
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setAddress1(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 19: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setAddress2(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 20: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setAddress3(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 21: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setCity(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 22: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setState(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 23: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setZip(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 24: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setCountry(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 25: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setPhoneNumber(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 26: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setNotesOnOrder(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 27: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setDeleteOrders(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 28: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setStayInCategory(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 29: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setAutoLogout(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 30: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setRemoveTaxEnabled(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 31: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setGroupLineItems(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 32: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setOnPaperTipSignatures(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 33: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setTipsEnabled(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 34: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setAllowsAlternateInventoryNames(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 35: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setAutoPrint(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 36: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The self service id string is passed to the implementation as read, including null.
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        enableSelfService(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 37: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        ReceiptProperties _arg0_;
        // Marker 0 from Proxy means null receipt properties; otherwise they are read with
        // ReceiptProperties.CREATOR.
        if (data.readInt() != 0)
          _arg0_ = ReceiptProperties.CREATOR.createFromParcel(data);
        else {
          _arg0_ = null;
        }
        ResultStatus _arg1_ = new ResultStatus();
        setReceiptProperties(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 38: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setAllowClockOutWithOpenOrders(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 39: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setPromptForClockInAfterLogIn(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 40: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // Both strings are read in the order written by postSync in Proxy; the string result then
        // goes before the status.
        String _arg0_ = data.readString();
        String _arg1_ = data.readString();
        ResultStatus _arg2_ = new ResultStatus();
        String _result = postSync(_arg0_, _arg1_, _arg2_);
        reply.writeNoException();
        // writeString accepts null, so a null response from postSync reaches the client as null.
        reply.writeString(_result);
        reply.writeInt(1);
        _arg2_.writeToParcel(reply, 1);
        return true;
      }
      case 41: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        String _result = getSync(_arg0_, _arg1_);
        reply.writeNoException();
        // Same string-then-status layout as case 40.
        reply.writeString(_result);
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 42: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // createTypedArrayList rebuilds the suggestions with TipSuggestion.CREATOR and gives null
        // when the client sent a null list.
        List<TipSuggestion> _arg0_ = data.createTypedArrayList(TipSuggestion.CREATOR);
        ResultStatus _arg1_ = new ResultStatus();
        setTipSuggestion(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 43: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setSendCloseoutEmail(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 44: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The maximum is read as a raw int with no range check, so zero or negative values reach
        // setOrderTitleMax unchanged.
        int _arg0_ = data.readInt();
        ResultStatus _arg1_ = new ResultStatus();
        setOrderTitleMax(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 45: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setResetOnReportingTime(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 46: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        boolean _arg0_ = data.readInt() != 0;
        ResultStatus _arg1_ = new ResultStatus();
        setCashBackEnabled(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 47: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The cash back options arrive as one JSON string that is not parsed in this layer.
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setCashBackOptions(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 48: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // No arguments to read; only the status is written back.
        ResultStatus _arg0_ = new ResultStatus();
        syncApps(_arg0_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg0_.writeToParcel(reply, 1);
        return true;
      }
      case 49: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        // The second listener type is rebuilt with its own asInterface, so a binder registered
        // here is distinct from one added through case 8.
        ICloverListener2 _arg0_ = ICloverListener2.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg1_ = new ResultStatus();
        addListener2(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 50: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        ICloverListener2 _arg0_ = ICloverListener2.Stub.asInterface(data.readStrongBinder());
        ResultStatus _arg1_ = new ResultStatus();
        removeListener2(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 51: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setWebsite(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 52: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        ResultStatus _arg0_ = new ResultStatus();
        // Same shape as case 48, with no inputs and only a status back.
        syncCarouselApps(_arg0_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg0_.writeToParcel(reply, 1);
        return true;
      }
      case 53: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        ResultStatus _arg1_ = new ResultStatus();
        setMerchantPlanId(_arg0_, _arg1_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg1_.writeToParcel(reply, 1);
        return true;
      }
      case 54: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        ResultStatus _arg0_ = new ResultStatus();
        // Same shape as case 48.
        syncSemiIntegratedApps(_arg0_);
        reply.writeNoException();
        reply.writeInt(1);
        _arg0_.writeToParcel(reply, 1);
        return true;
      }
      case 55: {
        data.enforceInterface("com.calvotro.common2.clover.ICloverService");
        String _arg0_ = data.readString();
        String _arg1_ = data.readString();
        IEndpointCallback _arg2_ = IEndpointCallback.Stub.asInterface(data.readStrongBinder());
        // The tracking id comes after the callback binder, matching the write order in Proxy's
        // postWithAppTracking; reading it earlier would take the wrong bytes.
        String _arg3_ = data.readString();
        ResultStatus _arg4_ = new ResultStatus();
        boolean _result = postWithAppTracking(_arg0_, _arg1_, _arg2_, _arg3_, _arg4_);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        reply.writeInt(1);
        _arg4_.writeToParcel(reply, 1);
        return true;
      }
      default:
        // Codes not listed here, such as ones from a newer client, go to Binder's default handling
        // rather than to any method of this interface.
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements ICloverService
    {
      /**
       * The binder of the remote service; every transact goes through it, and asBinder returns it.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      /**
       * Returning the remote binder means that passing this proxy into another Binder call sends
       * the service's own binder, not a wrapper.
       */
      public IBinder asBinder() {
        return this.mRemote;
      }
      /**
       * Parcels come from a shared pool and are returned in finally, so they are recycled on a
       * normal return and when transact or readException throws. The order of reads must be:
       * exception header, presence marker, optional Clover, status marker, status.
       */
      public Clover getClover(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // transact throws RemoteException, such as DeadObjectException when the service process
          // has died, before any reply is read.
          this.mRemote.transact(1, _data, _reply, 0);
          // Rethrows an exception that the service reported in the header; in that case the status
          // argument is left as the caller passed it.
          _reply.readException();
          Clover _result;
          // Marker 0 means the service returned null, so no Clover data follows.
          if (_reply.readInt() != 0)
            _result = Clover.CREATOR.createFromParcel(_reply);
          else {
            _result = null;
          }
          // The status is read only when its marker is nonzero; onTransact always writes 1, so the
          // caller's status is always overwritten here.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          // Only the local Parcel objects are released; the returned Clover has already been read
          // out of the reply.
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setSignatureThreshold(String name, long value, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Written in the same order that case 2 reads: name first, then value as a long.
          _data.writeString(name);
          _data.writeLong(value);
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setOrderTitle(OrderTitle orderTitle, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The marker tells case 3 whether an OrderTitle follows; without it the service could
          // not tell null from an object.
          if (orderTitle != null) {
            _data.writeInt(1);
            // The flag 0 marks this as an argument, not a return value.
            orderTitle.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setTestMode(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The boolean is written as 1 or 0, since Parcel here carries it as an int.
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCashManagementEnabled(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(5, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCardSwiper(String swiperConfig, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(swiperConfig);
          this.mRemote.transact(6, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void submitEmail(String name, String email, String subject, String content, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The order name, email, subject, content must match case 7 exactly, since nothing but
          // position identifies each string.
          _data.writeString(name);
          _data.writeString(email);
          _data.writeString(subject);
          _data.writeString(content);
          this.mRemote.transact(7, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void addListener(ICloverListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Only the binder is sent, so the service calls the listener back in this process; a
          // null listener is sent as a null binder.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(8, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void removeListener(ICloverListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Sends the same binder as addListener would for the same listener object.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(9, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public Bundle request(Bundle localRequest, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // A null request is written as marker 0 so that case 10 passes null to the
          // implementation.
          if (localRequest != null) {
            _data.writeInt(1);
            localRequest.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          this.mRemote.transact(10, _data, _reply, 0);
          _reply.readException();
          Bundle _result;
          // The returned Bundle is read only when its marker is nonzero; otherwise the result is
          // null.
          if (_reply.readInt() != 0)
            _result = Bundle.CREATOR.createFromParcel(_reply);
          else {
            _result = null;
          }
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public boolean post(String serviceId, String requestJson, IEndpointCallback cb, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(serviceId);
          _data.writeString(requestJson);
          // A null callback is sent as a null binder, and case 11 then passes a null callback to
          // the implementation.
          _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
          this.mRemote.transact(11, _data, _reply, 0);
          _reply.readException();
          // The result int has to be read before the status marker, because case 11 writes it
          // first; any nonzero value means true.
          int _result = _reply.readInt();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public boolean get(String serviceId, IEndpointCallback cb, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(serviceId);
          // The callback binder follows the service id, the order case 12 reads them in.
          _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
          this.mRemote.transact(12, _data, _reply, 0);
          _reply.readException();
          // Read before the status for the same reason as in post.
          int _result = _reply.readInt();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public List<App> getApps(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          this.mRemote.transact(13, _data, _reply, 0);
          _reply.readException();
          // createTypedArrayList gives null when the service wrote a null list, and otherwise a
          // new list of Apps read with App.CREATOR.
          List _result = _reply.createTypedArrayList(App.CREATOR);
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public App getAppById(String appId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(appId);
          this.mRemote.transact(14, _data, _reply, 0);
          _reply.readException();
          App _result;
          // Marker 0 from case 14 means no App was found, and null is returned.
          if (_reply.readInt() != 0)
            _result = App.CREATOR.createFromParcel(_reply);
          else {
            _result = null;
          }
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public App getAppByPackageName(String packageName, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(packageName);
          this.mRemote.transact(15, _data, _reply, 0);
          _reply.readException();
          App _result;
          // Same null handling as getAppById.
          if (_reply.readInt() != 0)
            _result = App.CREATOR.createFromParcel(_reply);
          else {
            _result = null;
          }
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setMarketingEnabled(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Written as 1 or 0 for case 16.
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(16, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setMarketingPrefText(String prefText, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // A null preference text is allowed; writeString encodes null and case 17 reads it back
          // as null.
          _data.writeString(prefText);
          this.mRemote.transact(17, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAddress1(String address1, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Each address part goes out in its own transaction with its own code, 18 through 20
          // here.
          _data.writeString(address1);
          this.mRemote.transact(18, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAddress2(String address2, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(address2);
          this.mRemote.transact(19, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAddress3(String address3, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(address3);
          this.mRemote.transact(20, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCity(String city, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The city string under code 21, read back by case 21 as a single string.
          _data.writeString(city);
          this.mRemote.transact(21, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setState(String state, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(state);
          this.mRemote.transact(22, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setZip(String zip, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(zip);
          this.mRemote.transact(23, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCountry(String countryCode, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The country code is sent with no checking; whatever string is given reaches setCountry
          // on the service side.
          _data.writeString(countryCode);
          this.mRemote.transact(24, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setPhoneNumber(String phoneNumber, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The phone number is sent as given under code 25.
          _data.writeString(phoneNumber);
          this.mRemote.transact(25, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setNotesOnOrder(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Boolean settings from here on are each written as one int, 1 or 0, and each costs a
          // full round trip.
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(26, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setDeleteOrders(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(27, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setStayInCategory(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(28, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAutoLogout(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(29, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setRemoveTaxEnabled(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(30, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setGroupLineItems(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(31, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setOnPaperTipSignatures(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(32, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setTipsEnabled(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(33, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAllowsAlternateInventoryNames(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(34, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAutoPrint(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(35, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void enableSelfService(String selfServiceId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The self service id is written as a plain string for case 36.
          _data.writeString(selfServiceId);
          this.mRemote.transact(36, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setReceiptProperties(ReceiptProperties receiptProperties, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // A null receiptProperties is written as marker 0 and reaches the implementation as
          // null.
          if (receiptProperties != null) {
            _data.writeInt(1);
            // Written with flag 0 as an argument, to be rebuilt with ReceiptProperties.CREATOR in
            // case 37.
            receiptProperties.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          this.mRemote.transact(37, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setAllowClockOutWithOpenOrders(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(38, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setPromptForClockInAfterLogIn(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(39, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public String postSync(String serverId, String requestJson, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // serverId and requestJson are written in the order case 40 reads them.
          _data.writeString(serverId);
          _data.writeString(requestJson);
          this.mRemote.transact(40, _data, _reply, 0);
          _reply.readException();
          // The response string is read before the status marker, matching the write order in case
          // 40; a null response comes back as null.
          String _result = _reply.readString();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public String getSync(String serviceId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeString(serviceId);
          this.mRemote.transact(41, _data, _reply, 0);
          _reply.readException();
          // Same string-then-status order as postSync.
          String _result = _reply.readString();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setTipSuggestion(List<TipSuggestion> tipSuggestions, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // writeTypedList writes the count first, or -1 for a null list, which
          // createTypedArrayList in case 42 turns back into null.
          _data.writeTypedList(tipSuggestions);
          this.mRemote.transact(42, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setSendCloseoutEmail(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(43, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setOrderTitleMax(int orderTitleMax, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Sent as a raw int; the transport passes zero and negative values through unchanged.
          _data.writeInt(orderTitleMax);
          this.mRemote.transact(44, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setResetOnReportingTime(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(45, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCashBackEnabled(boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          _data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(46, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setCashBackOptions(String cashbackTendersJson, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The JSON text is sent unchanged; this layer never parses it.
          _data.writeString(cashbackTendersJson);
          this.mRemote.transact(47, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void syncApps(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Only the interface token is sent; the reply carries the exception header and the
          // status.
          this.mRemote.transact(48, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void addListener2(ICloverListener2 listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Sent as a binder under code 49, separate from the code 8 used for the first listener
          // type.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(49, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void removeListener2(ICloverListener2 listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Removal uses code 50, matching addListener2, not code 9.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(50, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setWebsite(String website, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The website string is sent as given under code 51.
          _data.writeString(website);
          this.mRemote.transact(51, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void syncCarouselApps(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // No arguments beyond the token, under code 52.
          this.mRemote.transact(52, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void setMerchantPlanId(String planId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // The plan id goes out as a string under code 53.
          _data.writeString(planId);
          this.mRemote.transact(53, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void syncSemiIntegratedApps(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // No arguments beyond the token, under code 54.
          this.mRemote.transact(54, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0)
            status.readFromParcel(_reply);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public boolean postWithAppTracking(String serviceId, String requestJson, IEndpointCallback cb, String appTrackingId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.calvotro.common2.clover.ICloverService");
          // Written as service id, request body, callback binder, tracking id; case 55 reads them
          // back in exactly this order.
          _data.writeString(serviceId);
          _data.writeString(requestJson);
          _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
          // The tracking id goes after the callback, so it lines up with the read in case 55.
          _data.writeString(appTrackingId);
          this.mRemote.transact(55, _data, _reply, 0);
          _reply.readException();
          // The boolean result is read before the status marker, as in post.
          int _result = _reply.readInt();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
