/*
 * Keeps one merchant's customer records in step between a local content-provider cache and the
 * server. Reads go to the server over HTTP: the list call always does, and the single-customer
 * call answers from the cache first and refreshes in the background. Each write builds a request
 * object, queues it through TaskQueueHelper as a blocking POST or DELETE, then patches the cached
 * CustomerImpl and rewrites the CustomersProvider tables, so callers see the change before any
 * server reply. Each public method that takes a ResultStatus creates one when given null and sends
 * failures to handleRequestException. The merchant, base URL and one-thread scheduled executor are
 * fixed when the object is built.
 */
package com.calvotro.engine.customer;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.customers.requests.CreateCustomerAddressRequest;
import com.calvotro.core.api.customers.requests.CreateCustomerEmailAddressRequest;
import com.calvotro.core.api.customers.requests.CreateCustomerPhoneNumberRequest;
import com.calvotro.core.api.customers.requests.CreateCustomerRequest;
import com.calvotro.core.api.customers.requests.SetCustomerAddressRequest;
import com.calvotro.core.api.customers.requests.SetCustomerEmailAddressRequest;
import com.calvotro.core.api.customers.requests.SetCustomerMarketingRequest;
import com.calvotro.core.api.customers.requests.SetCustomerNameRequest;
import com.calvotro.core.api.customers.requests.SetCustomerPhoneNumberRequest;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.CustomersProvider;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.customer.Address;
import com.calvotro.sdk.v1.customer.Card;
import com.calvotro.sdk.v1.customer.Customer;
import com.calvotro.sdk.v1.customer.CustomerContract;
import com.calvotro.sdk.v1.customer.EmailAddress;
import com.calvotro.sdk.v1.customer.PhoneNumber;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bound to one Account for its lifetime; every URL, queued path and content URI below is built
 * from the merchant resolved for that account.
 */
public class Customers
{
    private final Context context;
    private final Account account;
    /**
     * Resolved once in the constructor; its id goes into every request path, its token into the
     * direct GET URLs and the token-scoped content URI, and its account into the account-scoped
     * content URIs.
     */
    private final Merchant merchant;
    /**
     * Absolute prefix used only by the two direct GET calls; queued writes pass paths relative to
     * the server and never use it.
     */
    private final String baseUrl;

    /**
     * Used only by getCustomer to schedule delayed refreshes; with a single thread, refreshes run
     * one at a time in the order they become due.
     */
    private final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1,
            new NamingThreadFactory(Customers.class.getName()));

    /**
     * The merchant lookup and the config read both happen here, so a config change after
     * construction is not seen by this instance.
     */
    public Customers(final Context context, final Account account)
    {
        this.context = context;
        this.account = account;
        this.merchant = MerchantFactory.getByAccount(context, account);
        this.baseUrl = CloverConfig.instance(context).get(C.uri.internal).toString();
    }

    //v2/merchant/{mId}/customers/
    public List<Customer> getCustomers(final String query, ResultStatus status)
    {
        // Always fetches the list from the server rather than the cache. A caller that passes null
        // gets a throwaway status that still absorbs the outcome.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            // The optional query is appended URL-encoded by Uri.encode, so a query of "a b"
            // becomes "&query=a%20b"; a null query omits the parameter entirely.
            String customersUrl = baseUrl + "/v2/merchant/" + merchant.getId() + "/customers?access_token=" + merchant.getToken();

            if (query != null) {
                customersUrl += "&query=" + Uri.encode(query);
            }

            Result result = CloverOkHttpClient.instance(context).get(customersUrl, merchant.getToken());
            // The body must be a JSON text whose top-level value is an object holding a
            // "customers" array. A top-level array fails the cast with ClassCastException, and a
            // missing key makes getJSONArray throw JSONException; both are caught below and the
            // method returns null.
            JSONTokener tokener = new JSONTokener((String) result.result);

            final JSONObject mainObj = (JSONObject) tokener.nextValue();

            final JSONArray customersArr = mainObj.getJSONArray("customers");
            List<Customer> customers = new ArrayList<>();
            List<JSONObject> jsons = new ArrayList<>();
            // Each element is kept twice: as raw JSON for the summary table and wrapped as a
            // Customer for the caller. An empty array yields an empty list, and updateSummaryTable
            // is still called with an empty list.
            for (int i = 0; i < customersArr.length(); i++) {
                JSONObject custObj = customersArr.getJSONObject(i);
                jsons.add(custObj);
                customers.add(new Customer(custObj));
            }
            // The summary table is written only after every element has parsed, so a bad element
            // partway through leaves the cache untouched.
            CustomersProvider.updateSummaryTable(context, merchant, jsons);
            status.setStatusCode(HttpURLConnection.HTTP_OK);
            return customers;
        } catch (Exception e) {
            // The method returns null on any failure; the status carries whatever code
            // handleRequestException derives.
            handleRequestException(e, status);
        }
        return null;
    }

    public Customer getCustomer(final String customerId, ResultStatus status)
    {
        // Cache-first lookup. When a parsable cached row exists, it is returned at once with 203
        // (non-authoritative) and a server refresh is scheduled one second later. That refresh
        // gets its own throwaway status, so its outcome never reaches this caller. Without a
        // cached row, the call blocks on executeGetCustomer and returns its result and status.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                final String cId = customerId;
                // Any newer server data from this refresh reaches the app only through the cache
                // rewrite and the broadcast in executeGetCustomer, after this method has already
                // returned.
                exec.schedule(() -> executeGetCustomer( cId, new ResultStatus()), 1, TimeUnit.SECONDS);
                status.setStatusCode(HttpURLConnection.HTTP_NOT_AUTHORITATIVE);
                return existingCustomer.asCustomer();
            } else {
                return executeGetCustomer( customerId, status);
            }
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    private Customer executeGetCustomer(final String customerId, final ResultStatus status)
    {
        try {
            // Writes in this class queue with 8 and the customer id as their last two arguments.
            // If this customer's id is among the keys returned here for the same token and 8, a
            // queued change may not have reached the server yet. The fetch is then skipped so the
            // cache is not overwritten, and the status is set to -1 with a message; the method
            // falls through and returns null.
            Set<String> keys = TaskIntentService.getKeys(context, merchant.getToken(), 8);

            if(keys.contains(customerId)) {
                status.setStatus(-1, "Changes are in flight");
            } else {
                String getCustomerUrl = baseUrl + "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "?access_token=" + merchant.getToken();
                Result result = CloverOkHttpClient.instance(context).get(getCustomerUrl, merchant.getToken());
                JSONTokener tokener = new JSONTokener((String) result.result);
                final JSONObject mainObj = (JSONObject) tokener.nextValue();
                final JSONObject customerObj = mainObj.getJSONObject("customer");
                CustomerImpl customerImpl = new CustomerImpl(customerObj);
                // The cached JSON is compared with the server object as text. An exact match means
                // nothing changed, so no table write and no broadcast happen. Because this is a
                // string comparison, the same data serialized with its keys in another order
                // counts as a change and is rewritten.
                String origCust = getLocalCustomerJson(customerId);
                if (origCust != null && customerObj.toString().equals(origCust)) {
                    status.setStatusCode(HttpURLConnection.HTTP_OK);
                    return customerImpl.asCustomer();
                }
                // Both tables are written before the broadcast, so receivers that re-read the
                // provider find the new data.
                CustomersProvider.updateSummaryTable(context, merchant, customerObj);
                CustomersProvider.updateDataTable(context, merchant, customerObj);
                broadcastCustomerUpdated(customerId);

                status.setStatusCode(HttpURLConnection.HTTP_OK);

                return customerImpl.asCustomer();
            }
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    // v2/merchant/{mId}/customers/

    public Customer createCustomer(final String firstName, final String lastName,
                              final boolean marketingAllowed, ResultStatus status)
    {
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            // The customer id is generated on the device, so the customer can be cached and
            // returned before the server has seen the POST; the queued request and the cached rows
            // share that id.
            final CreateCustomerRequest request = CreateCustomerRequest.newInstance(Ids.nextBase32Id(),
                    firstName,
                    lastName,
                    marketingAllowed);

            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers";
            // Queued with a server-relative path. The customer id as the key argument is what
            // executeGetCustomer later finds among pending keys, which stops a refresh from
            // overwriting this record while the POST is waiting.
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, request.customer.id);
            final CustomerImpl customerImpl =
                    new CustomerImpl(request.customer.id,
                            request.customer.firstName,
                            request.customer.lastName,
                            request.customer.marketingAllowed);
            // A new customer goes into both tables. The summary row makes it visible to list-style
            // readers of the cache, and the data row makes it visible to getLocalCustomer.
            CustomersProvider.updateSummaryTable(context, merchant, customerImpl.asJson());
            CustomersProvider.updateDataTable(context, merchant, customerImpl.asJson());
            // 201 is reported once the request is queued and the cache is written, without waiting
            // for a server reply.
            status.setStatusCode(HttpURLConnection.HTTP_CREATED);
            return customerImpl.asCustomer();
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    // v2/merchant/{mId}/customers/{customerId}/name

    public void setName(final String customerId, final String firstName,
                        final String lastName, ResultStatus status)
    {
        // Queues the rename, then patches the cached copy if one exists. Names appear in both the
        // summary and the data table, so both are rewritten. With no cached copy, only the queued
        // request carries the change.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final SetCustomerNameRequest request = SetCustomerNameRequest.newInstance(firstName, lastName);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/name";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setFirstName(firstName);
                existingCustomer.setLastName(lastName);
                CustomersProvider.updateSummaryTable(context, merchant, existingCustomer.asJson());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            // 202 is reported once the request is queued, whether or not a cached copy was found.
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/marketing
    public void setMarketingAllowed(final String customerId, final boolean marketingAllowed, ResultStatus status)
    {
        // Same queue-then-patch flow as setName, but only the data table is rewritten here, not
        // the summary table.
        if (status == null) {
            status = new ResultStatus();
        }
        try {
            final SetCustomerMarketingRequest request = SetCustomerMarketingRequest.newInstance(marketingAllowed);
            final String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/marketing";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setMarketingAllowed(marketingAllowed);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/phone_numbers
    public PhoneNumber addPhoneNumber(final String customerId, final String phoneNumber, ResultStatus status)
    {
        // The phone number id is generated locally, so the returned PhoneNumber, the cached entry
        // and the queued request all carry the same id. That lets setPhoneNumber and
        // deletePhoneNumber target the number before any server sync.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final CreateCustomerPhoneNumberRequest request = CreateCustomerPhoneNumberRequest.newInstance(Ids.nextBase32Id(), phoneNumber);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/phone_numbers";

            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            // Built from the request's own fields, so the cache and the returned value match
            // exactly what was queued.
            PhoneNumberImpl pn = new PhoneNumberImpl(request.id, request.phoneNumber);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.addPhoneNumber(pn.asJson());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_CREATED);
            return pn.asPhoneNumber();
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    // v2/merchant/{mId}/customers/{customerId}/phone_numbers/{phoneNumberId}
    public void setPhoneNumber(final String customerId, final String phoneNumberId,
                               final String phoneNumber, ResultStatus status)
    {
        // The number's id travels in the path, not in the request body; the cached copy is changed
        // through CustomerImpl.setPhoneNumber with that same id.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final SetCustomerPhoneNumberRequest request = SetCustomerPhoneNumberRequest.newInstance(phoneNumber);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/phone_numbers/" + phoneNumberId;
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setPhoneNumber(phoneNumberId, phoneNumber);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/phone_numbers/{phoneNumberId}/delete
    public void deletePhoneNumber(final String customerId, final String phoneNumberId, ResultStatus status)
    {
        // Removal is a POST to a "/delete" path carrying a bare CoreBaseRequest, not an HTTP
        // DELETE; the cached entry is dropped by id through CustomerImpl.
        if (status == null) status = new ResultStatus();

        try {
            final CoreBaseRequest request = new CoreBaseRequest();
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId +
                    "/phone_numbers/" + phoneNumberId + "/delete";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.deletePhoneNumber(phoneNumberId);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/email_addresses
    public EmailAddress addEmailAddress(final String customerId, final String emailAddress, ResultStatus status)
    {
        // Mirrors addPhoneNumber: a locally generated id is shared by the queued request, the
        // cached entry and the returned EmailAddress, and only the data table is rewritten.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final CreateCustomerEmailAddressRequest request =
                    CreateCustomerEmailAddressRequest.newInstance(Ids.nextBase32Id(), emailAddress);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/email_addresses";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            EmailAddressImpl ea = new EmailAddressImpl(request.id, request.emailAddress);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.addEmailAddress(ea.asJson());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_CREATED);
            return ea.asEmailAddress();
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    // v2/merchant/{mId}/customers/{customerId}/email_addresses/{emailId}
    public void setEmailAddress(final String customerId, final String emailId, final String emailAddress, ResultStatus status)
    {
        // The email id goes in the path; the new address text is the only thing in the request
        // body.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final SetCustomerEmailAddressRequest request = SetCustomerEmailAddressRequest.newInstance(emailAddress);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/email_addresses/" + emailId;
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setEmailAddress(emailId, emailAddress);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/email_addresses/{emailId}/delete
    public void deleteEmailAddress(final String customerId, final String emailId, ResultStatus status)
    {
        // Like deletePhoneNumber, a POST to a "/delete" path with a bare CoreBaseRequest, followed
        // by removal from the cached copy by id.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final CoreBaseRequest request = new CoreBaseRequest();
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/email_addresses/" + emailId + "/delete";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.deleteEmailAddress(emailId);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/addresses
    public Address addAddress(final String customerId, final String address1,
                              final String address2, final String address3,
                              final String city, final String state, final String zip, ResultStatus status)
    {
        // A locally generated id is shared by the queued request, the cached entry and the
        // returned Address.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final CreateCustomerAddressRequest request =
                    CreateCustomerAddressRequest.newInstance(Ids.nextBase32Id(), address1, address2, address3, city, state, zip);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/addresses";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            // The AddressImpl is filled from the request's fields rather than the raw arguments,
            // so the cache and the returned value match the queued body.
            AddressImpl a = new AddressImpl(request.id,
                    request.address.address1,
                    request.address.address2,
                    request.address.address3,
                    request.address.city,
                    request.address.state,
                    request.address.zip);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.addAddress(a.asJson());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_CREATED);
            return a.asAddress();
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    // v2/merchant/{mId}/customers/{customerId}/addresses/{addressId}
    public void setAddress(final String customerId,
                           final String addressId,
                           final String address1,
                           final String address2,
                           final String address3,
                           final String city,
                           final String state,
                           final String zip, ResultStatus status)
    {
        // Unlike the other setters, the address id is passed into the request body as well as the
        // path.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final SetCustomerAddressRequest request =
                    SetCustomerAddressRequest.newInstance(addressId, address1, address2, address3, city, state, zip);
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/addresses/" + addressId;
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setAddress(addressId, address1, address2, address3, city, state, zip);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    // v2/merchant/{mId}/customers/{customerId}/addresses/{addressId}/delete
    public void deleteAddress(final String customerId, final String addressId, ResultStatus status)
    {
        // POST to a "/delete" path with a bare CoreBaseRequest, then removal of the address from
        // the cached copy by id.
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            final CoreBaseRequest request = new CoreBaseRequest();
            String postUrl = "/v2/merchant/" + merchant.getId() + "/customers/" + customerId + "/addresses/" + addressId + "/delete";
            TaskQueueHelper.addPostBlocking(context, request, postUrl, 8, customerId);
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.deleteAddress(addressId);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    /**
     * Builds a JSONObject from a Customer under the nine field names shown. Because JSONObject.put
     * with a null value removes the key, a null getter result leaves that key absent rather than
     * storing a JSON null.
     */
    private JSONObject cloneCustomer(final Customer customer) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", customer.getId());
        json.put("firstName", customer.getFirstName());
        json.put("lastName", customer.getLastName());
        json.put("marketingAllowed", customer.getMarketingAllowed());
        json.put("orders", customer.getOrders());
        json.put("emailAddresses", customer.getEmailAddresses());
        json.put("phoneNumbers", customer.getPhoneNumbers());
        json.put("addresses", customer.getAddresses());
        json.put("cards", customer.getCards());
        return json;
    }

    /**
     * Turns an exception into a status. A JsonHttpClientException supplies its HTTP status code,
     * and a RemoteAppException supplies the code from its error response, each with the exception
     * message. Any other exception, such as a JSONException or ClassCastException from parsing,
     * leaves -1 and a null message. A null exception sets -1 with an empty message.
     */
    private void handleRequestException(final Exception e, final ResultStatus status)
    {
        int statusCode = -1;
        String message = null;
        if (e != null) {
            if (e instanceof JsonHttpClientException) {
                statusCode = ((JsonHttpClientException) e).getStatusCode();
                message = e.getMessage();
            } else if (e instanceof RemoteAppException) {
                statusCode = ((RemoteAppException) e).getErrorResponse().getCode();
                message = e.getMessage();
            }
            status.setStatus(statusCode, message);
        } else {
            status.setStatus(-1, "");
        }
    }

    /**
     * Reads the row with this id and the key "json" from the account-scoped data table; its
     * "value" column holds the serialized customer, which CustomerImpl parses. It returns null
     * when there is no row, when the JSON fails to parse, or when the query throws. Only the first
     * row is used if several match, and the finally block closes the cursor on every path,
     * including the early returns.
     */
    public CustomerImpl getLocalCustomer(String id)
    {
        Uri contentUri = CustomerContract.Data.contentUriWithAccount(merchant.getAccount());
        Cursor cursor = null;
        CustomerImpl customer = null;
        try {
            cursor = context.getContentResolver().query(contentUri, null,
                    "id=? AND key=?",
                    new String[]{id, "json"}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    customer = new CustomerImpl(cursor.getString(cursor.getColumnIndex("value")));
                } catch (JSONException e) {
                    ALog.e(this, "json error when loading from db %s", e.getMessage());
                    return null;
                }
                return customer;
            } else {
                return null;
            }
        } catch (Exception e) {
            ALog.e(this, "%s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getLocalCustomerJson(String id)
    {
        // Same lookup as getLocalCustomer, but against the token-scoped data URI, and the stored
        // text comes back unparsed; executeGetCustomer compares it with the server JSON.
        Uri contentUri = CustomerContract.Data.contentUriWithToken(merchant.getToken());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, null,
                    "id=? AND key=?",
                    new String[]{id, "json"}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String customer = cursor.getString(cursor.getColumnIndex("value"));
                return customer;
            } else {
                return null;
            }
        } catch (Exception e) {
            ALog.e(this, "%s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * delete a customer.
     *
     * @param customerId the id of the customer to delete
     * @param status     error status
     */
    public void deleteCustomer(final String customerId, ResultStatus status)
    {
        if (status == null) {
            status = new ResultStatus();
        }

        // NOTE: calling V3 for this
        if (!Ids.isValidBase32Id(customerId)) {
            // The id is checked before anything is queued; an id that fails Ids.isValidBase32Id
            // returns 400 without touching the queue or the cache.
            status.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }

        try {
            String etagUrl = "/v3/merchants/" + merchant.getId() + "/customers/" + customerId;
            // Queued as an HTTP DELETE on the v3 path, unlike the "/delete" POSTs used for phone
            // numbers, emails and addresses.
            TaskQueueHelper.addDeleteBlocking(context, etagUrl, 8, customerId);

            // now update our local cache
            if (this.getLocalCustomer(customerId) != null) {
                // Rows go from both the data and the summary table, but only when getLocalCustomer
                // finds a parsable cached row. The selection is on id alone, without the key
                // filter used for reads. No update broadcast is sent.
                Uri contentUri = CustomerContract.Data.contentUriWithAccount(merchant.getAccount());
                context.getContentResolver().delete(contentUri, "id=?",
                        new String[] { customerId });

                contentUri = CustomerContract.Summary.contentUriWithAccount(merchant.getAccount());
                context.getContentResolver().delete(contentUri, "id=?",
                        new String[] { customerId });
            }

            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    /**
     * Returns 400 when any of card type, expiration date, first6, last4 or token is null; the
     * names may be null. The card itself is dereferenced before the try block, so it must not be
     * null.
     */
    public Card addCard(final String customerId, final Card card, ResultStatus status)
    {
        if (status == null) {
            status = new ResultStatus();
        }

        if (card.getCardType() == null || card.getExpirationDate() == null || card.getFirst6() == null || card.getLast4() == null || card.getToken() == null) {
            status.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            return null;
        }

        try {
            // The v3 body is copied from the v1 card, then its id is replaced by a freshly
            // generated one. Any id on the incoming card is therefore ignored, and the cached
            // CardImpl and returned Card carry the new id.
            com.calvotro.sdk.v3.customers.Card postCard = getV3CardFromV1Card(card);
            final String id = Ids.nextBase32Id();
            postCard.setId(id);
            String cardsUrl = "/v3/merchants/" + merchant.getId() + "/customers/" + customerId + "/cards";

            TaskQueueHelper.addPostBlocking(context, postCard, cardsUrl, 8, customerId);
            CardImpl c = new CardImpl(id, card.getFirst6(),
                    card.getLast4(),
                    card.getExpirationDate(),
                    card.getCardType(),
                    card.getFirstName(),
                    card.getLastName(),
                    card.getToken());
            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.addCard(c.asJson());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_CREATED);
            return c.asCard();
        } catch (Exception e) {
            handleRequestException(e, status);
        }
        return null;
    }

    /**
     * Sends the whole converted card as a POST to the card's v3 path, with none of the null checks
     * addCard applies. The body's id comes from c.getId(), while the path and the cache update use
     * cardId.
     */
    public void setCard(final String customerId, final String cardId, final Card c, ResultStatus status)
    {
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            com.calvotro.sdk.v3.customers.Card card = getV3CardFromV1Card(c);
            String cardUrl = "/v3/merchants/" + merchant.getId() + "/customers/" + customerId + "/cards/" + cardId;

            TaskQueueHelper.addPostBlocking(context, card, cardUrl, 8, customerId);

            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.setCard(cardId, c.getFirst6(),
                        c.getLast4(),
                        c.getExpirationDate(),
                        c.getCardType(),
                        c.getFirstName(),
                        c.getLastName(),
                        c.getToken());
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    /**
     * Queued as an HTTP DELETE on the v3 card path, then removed from the cached copy by id; the
     * summary table is not touched.
     */
    public void deleteCard(final String customerId, final String cardId, ResultStatus status)
    {
        if (status == null) {
            status = new ResultStatus();
        }

        try {
            String cardUrl = "/v3/merchants/" + merchant.getId() + "/customers/" + customerId + "/cards/" + cardId;
            TaskQueueHelper.addDeleteBlocking(context, cardUrl, 8, customerId);

            CustomerImpl existingCustomer = getLocalCustomer(customerId);
            if (existingCustomer != null) {
                existingCustomer.deleteCard(cardId);
                CustomersProvider.updateDataTable(context, merchant, existingCustomer.asJson());
            }
            status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);

        } catch (Exception e) {
            handleRequestException(e, status);
        }
    }

    /**
     * Copies id, first6, last4, token, names, expiration date and card type.
     */
    private com.calvotro.sdk.v3.customers.Card getV3CardFromV1Card(final Card card)
    {
        com.calvotro.sdk.v3.customers.Card modCard = new com.calvotro.sdk.v3.customers.Card();
        modCard.setId(card.getId());
        modCard.setFirst6(card.getFirst6());
        modCard.setLast4(card.getLast4());
        modCard.setToken(card.getToken());
        modCard.setFirstName(card.getFirstName());
        modCard.setLastName(card.getLastName());
        modCard.setExpirationDate(card.getExpirationDate());
        modCard.setCardType(card.getCardType());
        return modCard;
    }

    /**
     * Sent only from executeGetCustomer after the server copy differed from the cache. Receivers
     * get just the customer id in the extra and must re-read the provider for the data. Because
     * the method is protected, a subclass can replace how updates are announced.
     */
    protected void broadcastCustomerUpdated(String cId)
    {
        final Intent i = new Intent("com.calvotro.sdk.customer.intent.action.CUSTOMER_UPDATE");
        i.putExtra("clover.intent.extra.CUSTOMER_ID", cId);
        context.sendBroadcast(i);
    }
}
