/*
 * Serves the version 1 tender AIDL interface for one merchant account. It reads the merchant's
 * tender list through the merchant object. For create, enable, cash-drawer, label and delete calls
 * it checks the caller, posts a request to the server over HTTP, and on success writes the edited
 * list back locally. Results reach the caller through the ResultStatus argument as HTTP-like codes
 * (200, 201, 400, 500) plus messages, not as exceptions. Caller checks compare the calling UID's
 * package name with the tender's label key, unless AccountAuthenticator.isCallerClover accepts
 * that package.
 */
package com.calvotro.engine.tender.v1;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;

import com.calvotro.common.util.TenderUtils;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tenders.requests.CreateMerchantTenderRequest;
import com.calvotro.core.api.tenders.requests.UpdateMerchantTenderRequest;
import com.calvotro.core.api.tenders.responses.MerchantTenderResponse;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.tender.TenderBinder;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.tender.ITenderService;
import com.calvotro.sdk.v1.tender.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;

import java.util.ArrayList;
import java.util.List;

public class V1TenderBinder extends ITenderService.Stub implements TenderBinder {
  private static final String TAG = V1TenderBinder.class.getSimpleName();
  private final Context context;
  private final Account account;
  /**
   * Resolved once at construction for this account; every call reads and writes tenders through
   * it.
   */
  private EngineMerchantImpl merchantImpl;

  public V1TenderBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    merchantImpl = MerchantFactory.getByAccount(context, account);
  }

  @Override
  public void destroy() {
    // nothing to release
  }

  /**
   * Converts every MerchantTender to the SDK Tender type and always reports 200. No caller check
   * is made here, so any bound client gets the full list.
   */
  @Override
  public List<Tender> getTenders(ResultStatus resultStatus) throws RemoteException {
    List<MerchantTender> merchantTenders = merchantImpl.getMerchantTenders();
    List<Tender> tenderList = new ArrayList<Tender>();
    for (MerchantTender merchantTender : merchantTenders) {
      tenderList.add(TenderUtils.fromMerchantTender(merchantTender));
    }
    resultStatus.setStatusCode(200);
    return tenderList;
  }

  @Override
  public Tender checkAndCreateTender(String label, String labelKey, boolean enabled, boolean opensCashDrawer, ResultStatus resultStatus) throws RemoteException {
    // Only a caller whose package name equals labelKey, or one accepted by isCallerClover, may
    // create a tender under that key.
    if (!hasPermissions(labelKey)) {
      resultStatus.setStatusCode(500);
      resultStatus.setStatusMessage(context.getString(R.string.L_engine_Label_key_and_package_name_must_match));
      return null;
    }
    List<MerchantTender> tenderList = merchantImpl.getMerchantTenders();
    // check to see if it exists.  if so, return
    for (MerchantTender tender : tenderList) {
      // An existing tender with this labelKey is returned with 200, so repeated calls with one key
      // create a single tender. The label and flags passed in are not applied to it.
      if (tender.labelKey != null && tender.labelKey.equals(labelKey)) {
        resultStatus.setStatusCode(200);
        return TenderUtils.fromMerchantTender(tender);
      }
    }
    String uri = "/v2/merchant/"+ merchantImpl.getId() + "/tenders";
    String url = DeviceService.getDeviceService(context).buildUrl(uri);
    CreateMerchantTenderRequest createMerchantTenderRequest = CreateMerchantTenderRequest.createInstance(new MerchantTender(null, true, labelKey, label, opensCashDrawer, enabled, true, null));
    try {
      final MerchantTenderResponse response = CloverOkHttpClient.instance(context).post(url, createMerchantTenderRequest, MerchantTenderResponse.class, merchantImpl.getToken());

      // A response without a tender counts as failure (500, no message). On success the new tender
      // is appended to the list read above and the whole list is stored locally, so a later read
      // sees it without another sync.
      if (response != null && response.tender != null) {
        resultStatus.setStatusCode(201);
        tenderList.add(response.tender);
        merchantImpl.setTendersLocally(tenderList);
        return TenderUtils.fromMerchantTender(response.tender);
      } else {
        resultStatus.setStatusCode(500);
        return null;
      }
    } catch (Exception e) {
      // Network or parse failures come back as 500 with the exception's message.
      resultStatus.setStatusCode(500);
      resultStatus.setStatusMessage(e.getLocalizedMessage());
      return null;
    }
  }

  private boolean hasPermissions(MerchantTender tender) {
    return hasPermissions(tender.labelKey);
  }

  /**
   * Binder.getCallingUid identifies the remote caller only while an incoming transaction is being
   * handled, so this must run inside the binder call. Because && binds tighter than ||, a
   * non-privileged package such as com.example.pay passes only for the labelKey com.example.pay.
   */
  private boolean hasPermissions(String labelKey) {
    int callerUid = getCallingUid();
    String pkgName = context.getPackageManager().getNameForUid(callerUid);
    return AccountAuthenticator.isCallerClover(pkgName) || labelKey != null && labelKey.equals(pkgName);
  }

  /**
   * Same privileged-package test without a label key, passed to the index lookup.
   */
  private boolean isCallerClover() {
    String pkgName = context.getPackageManager().getNameForUid(getCallingUid());
    return AccountAuthenticator.isCallerClover(pkgName);
  }

  @Override
  public Tender setEnabled(String id, boolean enabled, ResultStatus resultStatus) throws RemoteException {
    // Sets the flag on the list entry and posts the whole tender as an update. Only after the post
    // succeeds is the list stored and the converted tender returned; otherwise null comes back
    // with the status set by the lookup or the post.
    List<MerchantTender> tenderList = merchantImpl.getMerchantTenders();
    Integer index = getMerchantTenderIndex(id, tenderList, resultStatus, isCallerClover());
    if (index == null) {
      return null;
    }
    tenderList.get(index).enabled = enabled;
    if (requestUpdateMerchantTender(id, resultStatus, tenderList.get(index))) {
      merchantImpl.setTendersLocally(tenderList);
      return TenderUtils.fromMerchantTender(tenderList.get(index));
    }
    return null;
  }

  @Override
  public void setOpensCashDrawer(String id, boolean opensCashDrawer, ResultStatus resultStatus) throws RemoteException {
    // Same flow as setEnabled for the cash-drawer flag, without returning the tender.
    List<MerchantTender> tenderList = merchantImpl.getMerchantTenders();
    Integer index = getMerchantTenderIndex(id, tenderList, resultStatus, isCallerClover());
    if (index == null) {
      return;
    }
    tenderList.get(index).opensCashDrawer = opensCashDrawer;
    if (requestUpdateMerchantTender(id, resultStatus, tenderList.get(index))) {
      merchantImpl.setTendersLocally(tenderList);
    }
  }

  @Override
  public void setLabel(String id, String label, ResultStatus resultStatus) throws RemoteException {
    // Same flow as setEnabled for the label, without returning the tender.
    List<MerchantTender> tenderList = merchantImpl.getMerchantTenders();
    Integer index = getMerchantTenderIndex(id, tenderList, resultStatus, isCallerClover());
    if (index == null) {
      return;
    }
    MerchantTender merchantTender = tenderList.get(index);
    merchantTender.label = label;
    if (requestUpdateMerchantTender(id, resultStatus, tenderList.get(index))) {
      merchantImpl.setTendersLocally(tenderList);
    }
  }

  @Override
  public void delete(String id, ResultStatus resultStatus) throws RemoteException {
    List<MerchantTender> tenderList = merchantImpl.getMerchantTenders();
    Integer index = getMerchantTenderIndex(id, tenderList, resultStatus, isCallerClover());
    if (index == null) {
      return;
    }
    // Deletion posts the tender to the /delete endpoint; the local entry is removed only after
    // that post succeeds.
    if (requestUpdateMerchantTender(id, resultStatus, tenderList.get(index), true)) {
      // intValue() selects remove(int), so the element at that position is dropped; passing the
      // Integer would instead search for an equal element.
      tenderList.remove(index.intValue());
      merchantImpl.setTendersLocally(tenderList);
    }
  }

  /**
   * Returns the position of the first tender with this id that the caller may change. Either
   * hasPermissions accepts it, or a caller accepted by isCallerClover targets a tender whose
   * labelKey TenderConstants.isSystemCheck accepts. When nothing qualifies, it sets 400 with the
   * mismatch message and returns null, and every caller then stops.
   */
  private Integer getMerchantTenderIndex(String id, List<MerchantTender> tenderList, ResultStatus resultStatus, boolean isClover) {
    Integer index = null;
    for (int i = 0; i < tenderList.size(); i++) {
      MerchantTender tender = tenderList.get(i);
      if (tender.id.equals(id) && hasPermissions(tender)) {
        index = i;
        break;
      }
      if (isClover && tender.id.equals(id)) {
        if (tender.labelKey != null && TenderConstants.isSystemCheck(tender.labelKey)) {
          index = i;
          break;
        }
      }
    }
    if (index == null) {
      resultStatus.setStatusCode(400);
      resultStatus.setStatusMessage(context.getString(R.string.L_engine_Label_key_and_package_name_must_match));
    }
    return index;
  }

  /**
   * Posts the tender update to the server, or its deletion when {@code delete} is set.
   */
  public boolean requestUpdateMerchantTender(String tenderId, ResultStatus resultStatus, MerchantTender tender, boolean delete) {
    // For merchant M and tender T this gives /v2/merchant/M/tenders/T, or
    // /v2/merchant/M/tenders/T/delete when delete is set.
    String uri = "/v2/merchant/" + merchantImpl.getId() + "/tenders/" + tenderId;
    if (delete) {
      uri = uri + "/delete";
    }
    String url = DeviceService.getDeviceService(context).buildUrl(uri);
    UpdateMerchantTenderRequest updateMerchantTenderRequest = UpdateMerchantTenderRequest.createInstance(tender);
    try {
      // The response is not read: any post that returns without throwing counts as success (200),
      // and any exception gives 400 with its message.
      CloverOkHttpClient.instance(context).post(url, updateMerchantTenderRequest, MerchantTenderResponse.class, merchantImpl.getToken());
      resultStatus.setStatusCode(200);
      return true;
    } catch (Exception e) {
      resultStatus.setStatusCode(400);
      resultStatus.setStatusMessage(e.getLocalizedMessage());
      return false;
    }
  }

  /**
   * Plain update, used by the setters.
   */
  public boolean requestUpdateMerchantTender(String tenderId, ResultStatus resultStatus, MerchantTender tender) {
    return requestUpdateMerchantTender(tenderId, resultStatus, tender, false);
  }

}
