package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.PaymentRecordWrapper;
import com.calvotro.common.engine.Task;
import com.calvotro.common.engine.TaskQueue;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.http.ServerPing;
import com.calvotro.common.message.AddNoteRequest;
import com.calvotro.common.message.CardPresentVoidRequest;
import com.calvotro.common.message.DetailedVoidRequest;
import com.calvotro.common.message.PayRequest;
import com.calvotro.common.message.PayResponse;
import com.calvotro.common.message.TipAdjust;
import com.calvotro.common.message.VoidRequest;
import com.calvotro.common.providers.SecurePayConnector;
import com.calvotro.common2.orders.v3.ObjectConverter;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.CreditRecord;
import com.calvotro.core.api.CreditRequest;
import com.calvotro.core.api.payments.TransactionInfo;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.refunds.requests.RefundRequest;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.ClientEventType;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.order.VoidedLineItem;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.Payment;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class which encapsulates the exposed v3 orders endpoints
 */
public class OrderEndpoints {

  private static final int BATCH_SIZE = 100;

  private final Context mContext;
  private final Account mAccount;
  private final String mAuthToken;
  private final String mMerchantId;
  private final EngineMerchantImpl mMerchant;
  private final String mV3Endpoint;

  public OrderEndpoints(Context context, Account account) {
    mContext = context;
    mAccount = account;
    // The token, merchant id and merchant are resolved once per instance, so later account changes
    // are not seen by an existing OrderEndpoints.
    mAuthToken = AccountAuthenticator.getAuthToken(mContext, mAccount);
    mMerchantId = AccountAuthenticator.getMerchantId(mContext, mAccount);
    mMerchant = MerchantFactory.getByMerchantId(mContext, mMerchantId);
    // This is a relative path. Queued tasks take it as is, while the blocking calls first pass it
    // through buildUrl.
    mV3Endpoint = "/v3/merchants/" + mMerchantId;
  }

  private Uri.Builder buildRequestUri() {
    return DeviceService.getDeviceService(mContext)
        .getBaseUri().buildUpon().appendEncodedPath("v3/merchants/")
        .appendEncodedPath(mMerchantId);
  }

  private String buildUrl(String uri) {
    return DeviceService.getDeviceService(mContext).buildUrl(uri);
  }

  private Result<String> get(String url) {
    return CloverOkHttpClient.instance(mContext).get(url, mAuthToken);
  }

  private Result<String> post(String url, String jsonData) {
    return CloverOkHttpClient.instance(mContext).post(url, jsonData, mAuthToken, null);
  }

  public <S, T> T post(String url, S jsonPojo, Class<T> respType) {
    return CloverOkHttpClient.instance(mContext).post(url, jsonPojo, respType, mAuthToken);
  }

  private void delete(String url) {
    CloverOkHttpClient.instance(mContext).delete(url, mAuthToken);
  }

  /**
   * Get a paged list of orders
   * @param offset starting index
   * @param limit maximum number of entries to return
   * @return jsonObject representing a list of orders
   * @throws JSONException
   */
  public JSONObject getOrders(int offset, int limit) throws JSONException {
    Uri uri = buildRequestUri().appendEncodedPath("orders")
        .appendQueryParameter("offset", String.valueOf(offset))
        .appendQueryParameter("limit", String.valueOf(limit)).build();
    Result<String> result = get(uri.toString());
    // A request with no body gives null. A body that is not a JSON object throws JSONException.
    return result.result != null ?  new JSONObject(result.result) : null;
  }

  /**
   * Get an order
   * @param orderId order uuid
   * @return
   * @throws JSONException
   */
  public Order getOrder(String orderId) throws JSONException {
    Uri uri = buildRequestUri().appendEncodedPath("orders").appendEncodedPath(orderId).build();
    Result<String> result = get(uri.toString());
    return result.result != null ? new Order(result.result) : null;
  }

  /**
   * Create a new order
   * @param orderId client generated order uuid
   * @param order order object to be created
   */
  public void createOrder(String orderId, Order order) {
    String url = mV3Endpoint + "/orders/" + orderId;
    // PUT with a client-generated id creates the order under that id, and the whole object is
    // sent.
    queueRequest(Task.Method.PUT, url, order.getJSONObject(), orderId);
  }

  /**
   * Update an order with new information
   * @param orderId order uuid
   * @param order order object to be updated
   */
  public void updateOrder(String orderId, Order order) {
    String url = mV3Endpoint + "/orders/" + orderId;
    // The copy from copyChanges() is sent rather than the full order. The same pattern is used for
    // line items and payments.
    queueRequest(Task.Method.POST, url, order.copyChanges().getJSONObject(), orderId);
  }

  /**
   * Delete an order
   * @param orderId order uuid
   */
  public void deleteOrder(String orderId) {
    String url = mV3Endpoint + "/orders/" + orderId;
    queueRequest(Task.Method.DELETE, url, orderId);
  }

  /**
   * Delete an order blocking
   * @param orderId order uuid
   */
  public void deleteOrderBlocking(String orderId) {
    String url = mV3Endpoint + "/orders/" + orderId;
    // The delete runs on the calling thread and its result is discarded.
    delete(buildUrl(url));
  }

  /**
   * Create a new lineItem
   * @param orderId order uuid
   * @param lineItemId client generated line item uuid
   * @param lineItem line item object to be created
   */
  public void createLineItem(String orderId, String lineItemId, LineItem lineItem) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId;
    queueRequest(Task.Method.PUT, url, lineItem.getJSONObject(), orderId);
  }

  /**
   * Update a line item
   * @param orderId order uuid
   * @param lineItemId line item uuid
   * @param lineItem line item object to be updated
   */
  public void updateLineItem(String orderId, String lineItemId, LineItem lineItem) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId;
    queueRequest(Task.Method.POST, url, lineItem.copyChanges().getJSONObject(), orderId);
  }

  /**
   * Delete a line item
   * @param orderId order uuid
   * @param lineItemId line item uuid
   */
  public void deleteLineItem(String orderId, String lineItemId) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId;
    queueRequest(Task.Method.DELETE, url, orderId);
  }

  /**
   * Delete a line item with reason and client event type. Note: This is an alternative to deleteLineItem
   * API, which allows a reason to be added.
   * @param orderId order uuid
   * @param lineItemId line item uuid
   * @param reason reason for deleting line item
   * @param clientEventType client event type
   */
  public void deleteLineItemWithReason(String orderId, String lineItemId, String reason, ClientEventType clientEventType) {
    VoidedLineItem voidedLineItem = new VoidedLineItem()
        .setLineItem(new LineItem().setId(lineItemId))
        .setReason(reason)
        .setClientEventType(clientEventType);
    String url = mV3Endpoint + "/orders/" + orderId + "/voided_line_items";

    // The void is posted as a VoidedLineItem that carries only the line item id, together with the
    // reason and event type.
    queueRequest(Task.Method.POST, url, voidedLineItem.getJSONObject(), orderId);
  }

  /**
   * Replaces an existing line item with a new line item
   * @param orderId order uuid
   * @param newLineItemId uuid for the new line item
   * @param newLineItem new line item to be added to the order
   * @param oldLineItemId uuid of the line item being replaced
   */
  public void exchangeLineItemBlocking(String orderId, String newLineItemId,
                                       LineItem newLineItem, String oldLineItemId) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + oldLineItemId +
        "/exchange/" + newLineItemId;
    // The full new line item is sent, not copyChanges(). The response is not read.
    post(buildUrl(url), newLineItem.getJSONObject().toString());
  }

  /**
   * Create a new discount
   * @param orderId order uuid
   * @param lineItemId uuid of the line item being discounted, or null if it is an order-level discount
   * @param discountId client generated discount uuid
   * @param discount discount object to be created
   */
  public void createDiscount(String orderId, String lineItemId, String discountId, Discount discount) {
    // A null lineItemId selects the order-level discount path, and any other value targets that
    // line item's discount.
    String url = (lineItemId == null) ? (mV3Endpoint + "/orders/" + orderId + "/discounts/" + discountId) :
        (mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId + "/discounts/" + discountId);
    queueRequest(Task.Method.PUT, url, discount.getJSONObject(), orderId);
  }

  /**
   * Delete a discount
   * @param orderId order uuid
   * @param lineItemId line item uuid from which discount is to be deleted, or null for an order-level discount
   * @param discountId discount uuid
   */
  public void deleteDiscount(String orderId, String lineItemId, String discountId) {
    String url = (lineItemId == null) ? (mV3Endpoint + "/orders/" + orderId + "/discounts/" + discountId) :
        (mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId + "/discounts/" + discountId);
    queueRequest(Task.Method.DELETE, url, orderId);
  }

  /**
   * Create a new modification
   * @param orderId order uuid
   * @param lineItemId uuid of the line item being modified
   * @param modificationId client generated modification uuid
   * @param modification modification object to be created
   */
  public void createModifier(String orderId, String lineItemId, String modificationId, Modification modification) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId + "/modifications/" + modificationId;
    queueRequest(Task.Method.PUT, url, modification.getJSONObject(), orderId);
  }

  /**
   * Delete a modification
   * @param orderId order uuid
   * @param lineItemId line item uuid from which modification is to be deleted
   * @param modificationId modification uuid
   */
  public void deleteModifier(String orderId, String lineItemId, String modificationId) {
    String url = mV3Endpoint + "/orders/" + orderId + "/line_items/" + lineItemId + "/modifications/" + modificationId;
    queueRequest(Task.Method.DELETE, url, orderId);
  }

  /**
   * Create a new service charge
   * @param orderId order uuid
   * @param serviceChargeId client generated uuid
   * @param serviceCharge service charge to be created
   */
  public void createServiceCharge(String orderId, String serviceChargeId, ServiceCharge serviceCharge) {
    // The path segment is the singular "service_charge".
    String url = mV3Endpoint + "/orders/" + orderId + "/service_charge/" + serviceChargeId;
    queueRequest(Task.Method.PUT, url, serviceCharge.getJSONObject(), orderId);
  }

  /**
   * Delete a service charge
   * @param orderId order uuid
   * @param serviceChargeId service charge uuid
   */
  public void deleteServiceCharge(String orderId, String serviceChargeId) {
    String url = mV3Endpoint + "/orders/" + orderId + "/service_charge/" + serviceChargeId;
    queueRequest(Task.Method.DELETE, url, orderId);
  }

  /**
   * Add a tip adjustment
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param tipAmount tip amount to be added
   */
  public void addTip(String orderId, String paymentId, long tipAmount) {
    TipAdjust.TipAdjustRequest request = TipAdjust.createRequest(paymentId, tipAmount);
    // The tip request is queued under the order id, although the endpoint itself is keyed by
    // payment id.
    queueRequest(Task.Method.POST, "/cos/v1/tip_adjust", request, orderId);
  }

  /**
   * Add a tip adjustment blocking
   * @param paymentId payment uuid
   * @param newTipAmount tip amount to be added
   * @param resultStatus updated resultStatus object
   */
  public void addTipBlocking(String paymentId, long newTipAmount, ResultStatus resultStatus) {
    TipAdjust.TipAdjustRequest request = TipAdjust.createRequest(paymentId, newTipAmount);
    try {
      post(buildUrl("/cos/v1/tip_adjust"), request, Object.class);
    } catch (RemoteAppException cose) {
      resultStatus.setStatusCode(500);
      resultStatus.setStatusMessage(cose.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      resultStatus.setStatusCode(999);
      resultStatus.setStatusMessage(e.getMessage());
    }
  }

  /**
   * Add a creditRefund blocking with a vaulted card
   * @param creditId credit uuid
   * @param setSequenceCounter boolean to set transaction sequence
   * @param resultStatus updated resultStatus object
   * @return
   */
  public CreditRefund addVaultedCreditRefundBlocking(String creditId, boolean setSequenceCounter, ResultStatus resultStatus) {
    // format the RefundRequest
    String urlString = "/v2/merchant/"+mMerchantId+"/credits/"+creditId+"/refund_card";
    Refund refund = new Refund();
    refund.id = creditId;
    if (setSequenceCounter) {
      // The counter is incremented before the request is sent, so it advances even when the post
      // below fails.
      String sequenceCounter = SecurePayConnector.incrementAndGetTransactionSequenceCounter(mContext);
      TransactionInfo transactionInfo = new TransactionInfo();
      transactionInfo.origTransactionSequenceCounter = sequenceCounter;
      refund.transactionInfo = transactionInfo;
    }
    RefundRequest request = RefundRequest.createInstance(refund);
    CreditRecord.RefundResponse refundResponse;
    try {
      // execute the request
      refundResponse = post(buildUrl(urlString), request, CreditRecord.RefundResponse.class);
      // The returned id is set from creditRefundId in the response, not from the converted record.
      CreditRefund creditRefund = ObjectConverter.getV3CreditRefundFromV2(refundResponse.creditRecord);
      creditRefund.setId(refundResponse.creditRefundId);
      return creditRefund;
    } catch (RemoteAppException cose) {
      resultStatus.setStatusCode(500);
      resultStatus.setStatusMessage(cose.getMessage());
      ALog.e(this, cose, "Remote Exception while vaulted Credit Refund");
    } catch (Exception e) {
      resultStatus.setStatusCode(999);
      resultStatus.setStatusMessage(e.getMessage());
      ALog.e(this, e, "Exception while vaulted Credit Refund");
    }
    return null;
  }

  /**
   * Queue up a refund. Processing happens asynchronously, so response data is not
   * available. If refund data is needed for subsequent processing, use addRefundBlocking instead.
   * @param orderId order uuid
   * @param refund refund to be added
   */
  public void queueRefund(String orderId, com.calvotro.sdk.v3.payments.Refund refund) {
    RefundRequest request = RefundRequest.createInstance(ObjectConverter.getV2RefundFromV3(refund));
    queueRequest(Task.Method.POST, "/v2/refund", request, orderId);
  }

  /**
   * Add a refund with data returned in the response.
   * @param refundRequest refund request to be executed
   * @param resultStatus updated resultStatus object
   * @return
   */
  public com.calvotro.sdk.v3.payments.Refund addRefundBlocking(RefundRequest refundRequest, ResultStatus resultStatus) {
    try {
      Refund refund = post(buildUrl("/v2/refund"), refundRequest, Refund.class);
      // A null body returns null without setting resultStatus, so callers cannot tell it apart
      // from success by status alone.
      if (refund == null) {
        return null;
      }
      return ObjectConverter.getV3RefundFromV2(refund);
    } catch (RemoteAppException cose) {
      resultStatus.setStatusCode(500);
      resultStatus.setStatusMessage(cose.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      resultStatus.setStatusCode(999);
      resultStatus.setStatusMessage(e.getMessage());
    }
    return null;
  }

  /**
   * Queue up a payment. Processing happens asynchronously, so response data is not
   * available.
   * @param orderId order uuid
   * @param paymentRequest payment to be added
   */
  public void queuePay(String orderId, PaymentRequest paymentRequest) {
    // The card is marked async before the v3 request is converted to v2, so the flag is carried
    // into the converted request. Only requests that have a card are touched.
    if (paymentRequest.isNotNullCard()) {
      PaymentRequestCardDetails cardDetails = paymentRequest.getCard();
      cardDetails.setAsync(true);
      paymentRequest.setCard(cardDetails);
    }
    PayRequest request = PayRequest.createRequest(orderId, ObjectConverter.getV2PaymentFromV3(paymentRequest));

    // This task is built by hand rather than through queueRequest because it must set
    // encrypt(true). Like every task here, it is keyed by the order id.
    Task payTask = new Task.Builder()
        .method(Task.Method.POST)
        .uri(getPayUrl())
        .coreBaseRequest(request)
        .objectType(1)
        .objectKey(orderId)
        .encrypt(true)
        .build();
    TaskQueue.getInstance().insertAsync(mContext, payTask);
  }

  /**
   * Add a payment with data returned in the response. Returns null unless the payment is paid.
   * @param orderId order uuid
   * @param paymentRequest payment to be added
   * @param resultStatus updated resultStatus object
   * @return
   */
  public Payment pay(String orderId, PaymentRequest paymentRequest, ResultStatus resultStatus) {
    com.calvotro.sdk.v3.payments.Payment payment = null;
    PayRequest request = PayRequest.createRequest(orderId,
        ObjectConverter.getV2PaymentFromV3(paymentRequest));
    String url = buildUrl(getPayUrl());
    try {
      PayResponse response =
          CloverOkHttpClient.instance(mContext).post(url, request, PayResponse.class, null);
      ALog.i(this, "/pay responded ");
      // A payment in any state other than PAID returns null without changing resultStatus. A
      // missing payment in the response throws here and ends in the -1 branch below.
      if (response.payment.state == com.calvotro.core.api.payments.Payment.State.PAID) {
        payment = ObjectConverter.getV3PaymentFromV2(
            orderId, new PaymentRecordWrapper(response.payment));
      }
    } catch (RemoteAppException cose) {
      cose.printStackTrace();
      resultStatus.setStatusCode(500);
    } catch (Exception e) {
      e.printStackTrace();
      resultStatus.setStatusCode(-1);
    }
    return payment;
  }

  /**
   * Queue up a credit
   * @param order order
   * @param credit credit to be added
   */
  public void queueCredit(Order order, Credit credit) {
    String orderId = order.getId();
    Tender creditTender = credit.getTender();
    MerchantTender tender =
        new MerchantTender(creditTender.getId(),
            creditTender.getEditable(),
            creditTender.getLabelKey(),
            creditTender.getLabel(),
            creditTender.getOpensCashDrawer(),
            creditTender.getEnabled(),
            creditTender.getVisible(),
            creditTender.getInstructions());
    CreditRequest request = CreditRequest.createRequest(
        orderId,
        new com.calvotro.core.api.Credit(
            Ids.nextBase32Id(),
            credit.getAmount(),
            credit.getTaxAmount(),
            OrderUtils.getPaymentTaxableAmounts(order, credit.getAmount()),
            tender)
    );
    queueRequest(Task.Method.POST, "/v2/credit", request, orderId);
  }

  /**
   * Add a credit with data returned in the response.
   * @param order order
   * @param credit credit to be added
   * @param resultStatus updated resultStatus object
   * @return
   */
  public Credit credit(Order order, Credit credit, ResultStatus resultStatus) {
    String orderId = order.getId();
    Tender creditTender = credit.getTender();
    MerchantTender tender =
        new MerchantTender(creditTender.getId(),
            creditTender.getEditable(),
            creditTender.getLabelKey(),
            creditTender.getLabel(),
            creditTender.getOpensCashDrawer(),
            creditTender.getEnabled(),
            creditTender.getVisible(),
            creditTender.getInstructions());
    CreditRequest request = CreditRequest.createRequest(
        orderId,
        new com.calvotro.core.api.Credit(
            Ids.nextBase32Id(),
            credit.getAmount(),
            credit.getTaxAmount(),
            OrderUtils.getPaymentTaxableAmounts(order,credit.getAmount()),
            tender)
    );
    // Like the queued credit, this posts to /v2/credit, here resolved to an absolute URL.
    String url = buildUrl("/v2/credit");
    CreditRecord.CreditResponse creditResponse;
    try {
      creditResponse =
          CloverOkHttpClient.instance(mContext).post(url, request, CreditRecord.CreditResponse.class, null);
      // A response without a creditRecord returns null and leaves resultStatus untouched.
      if (creditResponse.creditRecord != null) {
        return ObjectConverter.getV3CreditFromV2(creditResponse.creditRecord);
      }
    } catch (RemoteAppException cose) {
      cose.printStackTrace();
      resultStatus.setStatusCode(500);
    } catch (Exception e) {
      e.printStackTrace();
      resultStatus.setStatusCode(-1);
    }
    return null;
  }

  /**
   * Queue up a void
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param emvIccContainer payment card data
   * @param voidReason reason to void
   * @param text note
   */
  public void queueVoid(String orderId, String paymentId,
                        String emvIccContainer, VoidReason voidReason, String text) {
    queueVoid(orderId, paymentId, emvIccContainer, null, null, voidReason, text);
  }

  /**
   * Queue up a void
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param emvIccContainer payment card data
   * @param cardData void card data
   * @param transactionInfo void transactionInfo
   * @param voidReason reason to void
   * @param text note
   */
  public void queueVoid(String orderId, String paymentId, String emvIccContainer,
                        PaymentRequestCardDetails cardData,
                        com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo, VoidReason voidReason, String text) {
    queueVoid(orderId, paymentId, emvIccContainer, cardData, transactionInfo, null, voidReason, text);
  }

  public void queueVoid(String orderId, String paymentId, String emvIccContainer,
                        PaymentRequestCardDetails cardData,
                        com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo, Map<String, String> extraParams,
                        VoidReason voidReason, String text) {
    // cardData, transactionInfo and extraParams may be null; the shorter overloads pass null for
    // them.
    VoidRequest voidRequest = new CardPresentVoidRequest(orderId, paymentId, cardData,
        transactionInfo, voidReason, text, extraParams);
    voidRequest.emvIccContainer = emvIccContainer;

    Task voidTask = new Task.Builder().method(Task.Method.POST).uri(getVoidUrl())
        .coreBaseRequest(voidRequest).objectType(1).objectKey(orderId).build();
    TaskQueue.getInstance().insertAsync(mContext, voidTask);
  }

  /**
   * Void a payment blocking without queueing
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param voidPayload void payload
   * @param voidReason reason to void
   * @param text note
   */
  public void voidBlocking(String orderId, String paymentId, String voidPayload,
                                  VoidReason voidReason, String text) {
    DetailedVoidRequest requestData = new DetailedVoidRequest(orderId, paymentId, voidPayload, voidReason, text);

    String voidPayloadData;
    try {
      // If serialization fails the void is logged and dropped without being posted, and the caller
      // is not told.
      voidPayloadData = Json.mapper.writeValueAsString(requestData);
    } catch (JsonProcessingException joe) {
      ALog.e(this, joe, String.format(Locale.US, "unable to create void post data for order %s payment %s", orderId, paymentId));
      return; //don't try to post invalid data...
    }

    String voidUrl = DeviceService.getDeviceService(mContext).buildUrl(getVoidUrl());
    // The response is not inspected, so this method reports neither success nor failure.
    post(voidUrl, voidPayloadData);
  }

  /**
   * Queue up a payment note
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param note note text
   */
  public void queuePaymentNote(String orderId, String paymentId, String note) {
    String noteUrl = "/v2/merchant/"+mMerchantId+"/payments/"+paymentId+"/note";
    Task addNote = new Task.Builder().method(Task.Method.POST).uri(noteUrl).coreBaseRequest(AddNoteRequest.createRequest(note))
        .objectType(1).objectKey(orderId).build();
    TaskQueue.getInstance().insertAsync(mContext, addNote);
  }

  /**
   * Update a payment object
   * @param orderId order uuid
   * @param paymentId payment uuid
   * @param payment payment to be updated
   */
  public void updatePayment(String orderId, String paymentId, Payment payment) {
    String url = mV3Endpoint + "/payments/" + paymentId;
    // The extra carries the key "payment.uuid". If building it fails, the task is queued with a
    // null extra.
    queueRequest(Task.Method.POST, url, payment.copyChanges().getJSONObject(), orderId,
        getPaymentExtra(paymentId));
  }

  /**
   * Create a list of line items in batched requests.
   * @param orderId order uuid
   * @param lineItems list of line items to be created
   * @throws JSONException
   */
  public void createBulkLineItems(String orderId, List<LineItem> lineItems) throws JSONException {
    String url = mV3Endpoint + "/orders/" + orderId + "/bulk_line_items";

    List<JSONObject> jsonList = getJsonListFromLineItems(lineItems);

    for (JSONObject jsonObject : jsonList) {
      queueRequest(Task.Method.PUT, url, jsonObject, orderId);
    }
  }

  /**
   * Create the JSONObject for bulkLineItems API
   * @param lineItems list of line items to be created
   * @return list of JSONObjects representing an array of line items
   * @throws JSONException
   */
  List<JSONObject> getJsonListFromLineItems(List<LineItem> lineItems) throws JSONException {
    int numLineItems = lineItems.size();

    List<JSONObject> jsonObjectList = new LinkedList<>();

    // Determine how many sublists of line items to create
    // Must create a sublist in case numLineItems > batch size
    for (int i = 0; i < numLineItems; i+=BATCH_SIZE) {

      JSONObject lineItemOuterObject = new JSONObject();
      JSONArray lineItemArray = new JSONArray();

      for (int j=i; j<numLineItems && j<(i + BATCH_SIZE); j++) {
        LineItem li = lineItems.get(j);
        lineItemArray.put(li.getJSONObject());
      }
      // The value returned by JsonHelper.toJSON is not used, so each batch holds only the items
      // put into lineItemArray above.
      JsonHelper.toJSON(lineItems);

      lineItemOuterObject.put("items", lineItemArray);
      jsonObjectList.add(lineItemOuterObject);
    }
    return jsonObjectList;
  }

  /**
   * Send details about which tax rates are selected for a map of line items in an order
   * in batched requests.
   * @param orderId order uuid
   * @param taxRatesByLineItemId map of line items and their tax rates in an order
   * @throws JSONException
   */
  public void bulkSetLineItemTaxRates(String orderId, Map<String, List<TaxRate>> taxRatesByLineItemId)
      throws JSONException {
    List<JSONObject> jsonList = getJsonListFromTaxRates(taxRatesByLineItemId);
    String url = mV3Endpoint + "/orders/" + orderId + "/bulk_line_items/tax_rates";

    for (JSONObject jsonObject : jsonList) {
      queueRequest(Task.Method.PUT, url, jsonObject, orderId);
    }
  }

  /**
   * Create the JSONObject for bulkSetLineItemTaxRates API
   * @param taxRatesByLineItemId map of line items and their tax rates in an order
   * @return list of JSONObjects representing an array of tax rates
   * @throws JSONException
   */
  List<JSONObject> getJsonListFromTaxRates(Map<String, List<TaxRate>> taxRatesByLineItemId)
      throws JSONException {
    Set<String> lineItemIdSet = taxRatesByLineItemId.keySet();
    // Batches follow the key set's iteration order, so which line items share a request depends on
    // the map type the caller passes in.
    String[] uniqueLineItemIds = lineItemIdSet.toArray(new String[0]);
    int numLineItems = uniqueLineItemIds.length;

    List<JSONObject> jsonObjectList = new LinkedList<>();

    // Determine how many sublists of taxRates to create.
    // (Must create sublists in case numLineItems > BATCH_SIZE)
    for (int i=0; i<numLineItems; i+=BATCH_SIZE) {

      JSONObject taxRatesOuterObject = new JSONObject();
      JSONObject taxRatesOuterMap = new JSONObject();

      for (int j=i; j<numLineItems && j<(i + BATCH_SIZE); j++) {
        String liId = uniqueLineItemIds[j];
        List<TaxRate> taxRates = taxRatesByLineItemId.get(liId);

        // A line item mapped to null is left out of the batch, while an empty list is sent as an
        // empty array. If every id in a batch maps to null, that batch still queues a request
        // whose "rates" object is empty.
        if (taxRates != null) {
          JSONArray taxRatesInnerArray = new JSONArray();
          for (TaxRate taxRate : taxRates) {
            taxRatesInnerArray.put(taxRate.getJSONObject());
          }
          taxRatesOuterMap.put(liId, taxRatesInnerArray);
        }
      }

      taxRatesOuterObject.put("rates", taxRatesOuterMap);
      jsonObjectList.add(taxRatesOuterObject);
    }
    return jsonObjectList;
  }

  private JSONObject getPaymentExtra(String paymentUuid) {
    // Returns null when the JSON cannot be built, and updatePayment still queues its task in that
    // case.
    JSONObject paymentExtra = null;
    try {
      paymentExtra = new JSONObject().put("payment.uuid", paymentUuid);
    } catch (JSONException e) {
      ALog.e(this, e, "JSON Error");
    }
    return paymentExtra;
  }

  private void queueRequest(Task.Method method, String uri, String objectKey) {
    // Requests queued through this overload carry no body, as with the DELETE calls.
    queueRequest(method, uri, null, objectKey, null);
  }

  private void queueRequest(Task.Method method, String uri, JSONObject jsonObj, String objectKey) {
    queueRequest(method, uri, jsonObj, objectKey, null);
  }

  /**
   * Every queued task uses object type 1 and is keyed by the id the caller passes, usually the
   * order id.
   */
  private void queueRequest(Task.Method method, String uri, JSONObject jsonObj,
                            String objectKey, JSONObject extra) {
    Task task = new Task.Builder().method(method).uri(uri).jsonObject(jsonObj)
        .objectKey(objectKey).objectType(1).objectExtra(extra).build();
    TaskQueue.getInstance().insertAsync(mContext, task);

  }

  /**
   * Used for v2 and cos requests whose body is a CoreBaseRequest rather than a JSONObject.
   */
  private void queueRequest(Task.Method method, String uri, CoreBaseRequest coreBaseRequest, String objectKey) {
    Task task = new Task.Builder().method(method).uri(uri).coreBaseRequest(coreBaseRequest)
        .objectKey(objectKey).objectType(1).build();
    TaskQueue.getInstance().insertAsync(mContext, task);
  }

  private String getPayUrl() {
    // The gateway URL from ServerPing is used only when authServerEnabled is present and true. A
    // missing gateway, a null flag or false all fall back to the relative "/cos/v1/pay" path.
    // getVoidUrl applies the same rule.
    return (mMerchant.getMerchantGateway() != null &&
        mMerchant.getMerchantGateway().authServerEnabled != null &&
        mMerchant.getMerchantGateway().authServerEnabled.booleanValue()
    ) ? ServerPing.getPayUrl(mContext) : "/cos/v1/pay";
  }

  private String getVoidUrl() {
    return (mMerchant.getMerchantGateway() != null &&
        mMerchant.getMerchantGateway().authServerEnabled != null &&
        mMerchant.getMerchantGateway().authServerEnabled.booleanValue()
    ) ? ServerPing.getVoidUrl(mContext) : "/cos/v1/payment/void";
  }

}
