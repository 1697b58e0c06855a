package com.calvotro.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

/**
 * Stand-in for the merchant's server, for the tests and the start run only (stubs/; not part of
 * the app). A MockWebServer on this machine's loopback address and a free port: host() is the value
 * the app's clover_local_ip setting takes. Its dispatcher does the work of the endpoints the engine
 * calls, on what it is sent: device registration (a key pair and certificate made here, returned as
 * the PKCS12 the engine stores), activation by code, the merchant's properties, the device's
 * properties, employees, service and additional charges, support code seeds, base and merchant
 * apps, pay, void and refund, an order's bulk and voided lines and exchanges, app billing (always
 * unpaid), tenders (kept in the merchant's properties), customers (with search; their phone
 * numbers, email addresses, addresses and cards kept in them), the item sync
 * (/v2/sync_items), the push web socket (/push), the merchant's analytics (each with its type,
 * or the batch is refused), the files put with putFile (a merchant's logo) and, under
 * /contentful/, the help center's Contentful space (ContentfulSpace). Every other request goes to
 * a Store that keeps what is posted and answers reads and sync pages from it (the v2 inventory's
 * discounts, items, categories, modifier groups and modifiers wrapped as the engine sends them). A
 * PGP-encrypted body it reads with the build's transaction key. unavailable() takes it down for
 * maintenance (503 with Retry-After) and brings it back.
 *
 * The data it serves is what the caller puts in: addMerchant, addActivationCode, and put() for the
 * objects the engine reads, at the paths it reads them from (employees, the owner among them with
 * isOwner, at /v3/merchants/{mid}/employees; /v2/merchant/{mid}/service_charges,
 * /v2/merchant/{mid}/support_code_seeds, /v3/merchants/{mid}/additional_charges,
 * /v2/internal/base_android_apps, /v2/merchant/{mid}/android_apps, /v2/merchant/{mid}/locations, the order
 * summaries at /v2/orders). A
 * path whose last segment is a lower-case word is a collection; any other names one object.
 * The accounts that log in on the login screen come from addAccount; the server issues their
 * account tokens, merchant tokens, and the app tokens of the merchant's apps (validated on request).
 */
public final class MerchantServer {

  /** A request as the server got it, its body unzipped. */
  public static final class Received {
    public final String method;
    public final String path;
    public final Headers headers;
    public final String body;

    Received(String method, String path, Headers headers, String body) {
      this.method = method;
      this.path = path;
      this.headers = headers;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path;
    }
  }

  private static final Pattern DEVICE_PROPERTIES = Pattern.compile("/v2/merchant/([^/]+)/devices/([^/]+)/properties");
  private static final Pattern BILLING = Pattern.compile("/v3/apps/([^/]+)/merchants/([^/]+)/billing_info");
  private static final Pattern PRINTERS = Pattern.compile("/v2/merchant/[^/]+/printers");
  private static final Pattern ACCOUNT_MERCHANTS = Pattern.compile("/v2/account/([^/]+)/merchants");
  private static final Pattern MERCHANT_AUTH = Pattern.compile("/v2/merchant/([^/]+)/auth");
  private static final Pattern PERMISSION_FLAG = Pattern.compile("permission([A-Z][a-z]+)(Read|Write)");
  private static final Pattern APP_TOKEN = Pattern.compile("/v2(?:/merchant/([^/]+))?/apps/tokens/([^/]+)");
  private static final Pattern CUSTOMERS = Pattern.compile("/v[23]/merchants?/([^/]+)/customers(?:/([^/]+))?"
      + "(?:/(name|marketing)|/(phone_numbers|email_addresses|addresses|cards)(?:/([^/]+)(/delete)?)?)?");
  private static final Pattern ORDER_LINES = Pattern.compile("(/v3/merchants/[^/]+/orders/[^/]+)/(bulk_line_items|voided_line_items)");
  private static final Pattern EXCHANGE = Pattern.compile("(/v3/merchants/[^/]+/orders/[^/]+/line_items)/([^/]+)/exchange/([^/]+)");
  private static final Pattern TENDERS = Pattern.compile("/v2/merchant/([^/]+)/tenders(?:/([^/]+))?(/delete)?");
  /** Lists the engine reads under a key of their own (null: a bare array) rather than "elements". */
  private static final String[][] LISTS = {
      { "/v3/merchants/[^/]+/employees", "employees" },
      { "/v2/merchant/[^/]+/service_charges", "serviceCharges" },
      { "/v2/merchant/[^/]+/printers", "printers" },
      { "/v2/merchant/[^/]+/support_code_seeds", "supportCodeSeeds" },
      { "/v2/internal/base_android_apps", "apps" },
      { "/v3/merchants/[^/]+/additional_charges", null },
      { "/v2/orders", "orders" },
      { "/v2/merchant/[^/]+/printers", "printers" },
  };

  /**
   * The kinds /v2/sync_items answers: the request's marker, the response's list and marker, the
   * collection that keeps them and the flag a deleted one carries.
   */
  private static final String[][] SYNC_ITEMS = {
      { "lastSyncMarker", "items", "lastSyncMarker", "/v2/merchant/%s/inventory/items", "isDeleted" },
      { "lastLayoutSyncMarker", "itemLayouts", "itemLayoutsSyncMarker", "/v2/merchant/%s/inventory/categories", "isDeleted" },
      { "lastSyncTaxRatesMarker", "taxRates", "taxRatesSyncMarker", "/v2/merchant/%s/tax_rates", "deleted" },
  };

  /**
   * v2 collections whose objects travel wrapped, as {"<one>": object}, and whose pages list them
   * under "<many>".
   */
  private static final String[][] WRAPPED = {
      { "/v2/merchant/[^/]+/inventory/discounts", "discount", "discounts" },
      { "/v2/merchant/[^/]+/inventory/items", "item", "items" },
      { "/v2/merchant/[^/]+/inventory/categories", "category", "categories" },
      { "/v2/merchant/[^/]+/inventory/modifiers/groups", "modifierGroup", "modifierGroups" },
      { "/v2/merchant/[^/]+/inventory/modifiers", "modifier", "modifiers" },
  };
  /** A modifier is made in its group's list, and kept (changed, deleted) among the merchant's modifiers. */
  private static final Pattern GROUP_MODIFIERS = Pattern.compile("(/v2/merchant/[^/]+/inventory/modifiers)/groups/([^/]+)/modifiers");

  private final MockWebServer web = new MockWebServer();
  private final Store store = new Store();
  /** The help center's Contentful space, served under /contentful/ (ContentfulSpace). */
  public final ContentfulSpace contentful = new ContentfulSpace();
  private final DeviceCertificates certificates;
  private final Map<String, ObjectNode> merchants = new LinkedHashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, String> activationCodes = new HashMap<>();
  private final Map<String, ObjectNode> devices = new LinkedHashMap<>();
  private final Map<String, String> deviceMerchants = new HashMap<>();
  private final Map<String, ObjectNode> accounts = new LinkedHashMap<>();
  private final Map<String, String> accountTokens = new HashMap<>();
  private final Map<String, String> appTokens = new HashMap<>();
  private final List<Received> received = new CopyOnWriteArrayList<>();
  private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
  private final List<String> acks = new CopyOnWriteArrayList<>();
  private final Map<String, String> unacked = new LinkedHashMap<>();
  private final Map<String, Object[]> files = new java.util.concurrent.ConcurrentHashMap<>();
  private long pushId;
  private volatile int pushRefusal;
  private volatile int retryAfter = -1;

  public MerchantServer() throws GeneralSecurityException {
    certificates = new DeviceCertificates();
    web.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return answer(request);
      }
    });
  }

  public void start() throws IOException {
    web.start(InetAddress.getLoopbackAddress(), 0);
  }

  public void shutdown() throws IOException {
    for (WebSocket socket : sockets) {
      socket.close(1001, null);
    }
    web.shutdown();
  }

  /** host:port of the server, the value for the app's clover_local_ip setting. */
  public String host() {
    return InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getPort();
  }

  public Store store() {
    return store;
  }

  /** Keeps the object (JSON) in the collection at path, as if posted there. */
  public ObjectNode put(String collection, String json) {
    return store.put(collection, json);
  }

  /** Serves content (a file such as a merchant's logo) at path with this content type. */
  public void putFile(String path, byte[] content, String type) {
    files.put(path, new Object[] { content, type });
  }

  /**
   * Adds a merchant: its properties as the engine reads them (JSON of MerchantProperties, with its
   * id), also served at /v3/merchants/{id}. Returns the merchant token the server issues for it.
   */
  public synchronized String addMerchant(String propertiesJson) {
    ObjectNode properties = Store.parse(propertiesJson);
    String id = properties.path("id").asText(null);
    if (id == null) {
      throw new IllegalArgumentException("merchant properties without an id");
    }
    merchants.put(id, properties);
    store.put("/v3/merchants", properties.deepCopy());
    String token = UUID.randomUUID().toString();
    tokens.put(token, id);
    return token;
  }

  /** A code that activates a device for the merchant, once. */
  public synchronized void addActivationCode(String code, String merchantId) {
    activationCodes.put(code, merchantId);
  }

  /**
   * Adds an account that logs in on the login screen: JSON with email, password, optionally the
   * googleToken Google gives its owner on the device, and merchants (the ids it may log in to).
   * Returns the account's id.
   */
  public synchronized String addAccount(String accountJson) {
    ObjectNode account = Store.parse(accountJson);
    String id = account.path("id").asText(Store.newId());
    accounts.put(id, account.put("id", id));
    return id;
  }

  /** Ends every app token issued so far: their validation answers invalid from now on. */
  public synchronized void revokeAppTokens() {
    appTokens.clear();
  }

  public synchronized ObjectNode merchantProperties(String merchantId) {
    ObjectNode properties = merchants.get(merchantId);
    return properties == null ? null : properties.deepCopy();
  }

  /** The registered devices by id, with what they sent when they registered. */
  public synchronized Map<String, ObjectNode> devices() {
    return new LinkedHashMap<>(devices);
  }

  /**
   * From now on the server is down for maintenance: it answers every request but the push socket
   * 503 with Retry-After retryAfterSeconds (0: none); -1 brings it back.
   */
  public void unavailable(int retryAfterSeconds) {
    retryAfter = retryAfterSeconds;
  }

  /**
   * The PKCS12 (password: the device id) of a device's client certificate from this server's CA, as
   * the platform of a provisioned device holds it.
   */
  public byte[] deviceCertificate(String deviceId) throws Exception {
    return certificates.issue(deviceId);
  }

  /** Every request so far, in order. */
  public List<Received> received() {
    return received;
  }

  /** What the devices sent back on the push socket (their acks). */
  public List<String> acks() {
    return acks;
  }

  /**
   * Sends a push message to every connected device; returns how many got it. It is kept until a
   * device acks it, and sent again over each socket that opens meanwhile.
   */
  public synchronized int push(String event, String data, String appId) {
    ObjectNode message = Store.JSON.createObjectNode().put("id", Long.toString(++pushId)).put("event", event);
    if (data != null) {
      message.put("data", data);
    }
    if (appId != null) {
      message.put("appId", appId);
    }
    unacked.put(message.path("id").asText(), message.toString());
    for (WebSocket socket : sockets) {
      socket.send(message.toString());
    }
    return sockets.size();
  }

  /** How many push sockets are open. */
  public int pushSockets() {
    return sockets.size();
  }

  /** Answers the upgrades of /push from now on with this status (a 503 while down), or upgrades them again (0). */
  public void refusePush(int status) {
    pushRefusal = status;
  }

  /** Closes every push socket from the server's side with this close code; returns how many. */
  public synchronized int closePush(int code) {
    int closed = 0;
    for (WebSocket socket : sockets) {
      sockets.remove(socket);
      closed += socket.close(code, null) ? 1 : 0;
    }
    return closed;
  }

  private MockResponse answer(RecordedRequest request) {
    HttpUrl url = request.getRequestUrl();
    String path = "/" + String.join("/", url.pathSegments()).replaceAll("/+", "/").replaceAll("^/|/$", "");
    try {
      String body = body(request);
      received.add(new Received(request.getMethod(), request.getPath(), request.getHeaders(), body));
      if ("/push".equals(path) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
        return pushRefusal != 0 ? error(pushRefusal, "push unavailable") : new MockResponse().withWebSocketUpgrade(pushListener);
      }
      if (path.startsWith("/contentful/")) {
        return contentful.answer(request, path);
      }
      if (retryAfter >= 0) {
        MockResponse down = error(503, "down for maintenance");
        return retryAfter > 0 ? down.setHeader("Retry-After", retryAfter) : down;
      }
      String type = String.valueOf(request.getHeader("Content-Type"));
      if (type.startsWith("multipart/")) {
        // kept as received: the stand-in keeps uploads as they came
        return json(200, Store.JSON.createObjectNode());
      }
      if (type.contains("encrypted=pgp")) {
        body = decrypt(body);
      }
      Map<String, String> query = new HashMap<>();
      for (String name : url.queryParameterNames()) {
        query.put(name, url.queryParameter(name));
      }
      return answer(request, path, query, body);
    } catch (IOException | RuntimeException e) {
      return error(400, e.toString());
    }
  }

  private MockResponse answer(RecordedRequest request, String path, Map<String, String> query, String body)
      throws IOException {
    String method = request.getMethod();
    Object[] file = files.get(path);
    if (file != null && "GET".equals(method)) {
      return new MockResponse().setHeader("Content-Type", file[1]).setBody(new Buffer().write((byte[]) file[0]));
    }
    Matcher customers = CUSTOMERS.matcher(path);
    if (customers.matches()) {
      if (customers.group(4) != null) {
        return customerList(method, customers.group(1), customers.group(2), customers.group(4), customers.group(5),
            customers.group(6) != null || "DELETE".equals(method), readTree(body));
      }
      return customer(method, customers.group(1), customers.group(2), customers.group(3), readTree(body), query.get("query"));
    }
    if ("POST".equals(method)) {
      switch (path) {
        case "/cos/v1/create_device":
          return createDevice(Store.parse(body));
        case "/v2/internal/activate":
        case "/v2/internal/activate_device":
        case "/v2/internal/activate_test":
          return activate(request, Store.parse(body));
        case "/cos/v1/merchant/config":
          return merchantConfig(request, Store.parse(body));
        case "/cos/v1/merchant/properties":
          return setMerchantProperties(request, Store.parse(body));
        case "/v2/sync_items":
          return syncItems(request, Store.parse(body));
        case "/cos/v1/pay":
        case "/auth/v1/pay":
          return pay(request, Store.parse(body));
        case "/cos/v1/payment/void":
          return voidPayment(request, Store.parse(body));
        case "/v2/internal/analytics":
          // kept below (the store) when each analytic has its type
          JsonNode analytics = Store.parse(body).path("analytics");
          if (merchantOf(request, null) == null) {
            return error(401, "no merchant");
          }
          boolean typed = analytics.size() > 0;
          for (JsonNode analytic : analytics) {
            typed &= analytic.path("type").isTextual();
          }
          if (!typed) {
            return error(400, "analytics without their type");
          }
          break;
        case "/v2/internal/account/auth":
          return accountAuth(Store.parse(body));
        case "/v2/internal/set_initial_pin":
          return setInitialPin(request, Store.parse(body));
        case "/v2/internal/account/send_phone_to_cs":
          // kept for support (below) when it holds a phone number
          if (String.valueOf(text(Store.parse(body), "phoneNumber")).replaceAll("\\D", "").length() < 7) {
            return error(499, "Invalid phone number");
          }
          break;
        case "/v2/refund":
          return refund(request, Store.parse(body));
        default:
          if (PRINTERS.matcher(path).matches()) {
            return printers(path, Store.parse(body));
          }
          break;
      }
      Matcher matcher = MERCHANT_AUTH.matcher(path);
      if (matcher.matches()) {
        return merchantAuth(matcher.group(1), Store.parse(body));
      }
      Matcher tenders = TENDERS.matcher(path);
      if (tenders.matches()) {
        return tender(tenders.group(1), tenders.group(2), tenders.group(3) != null, Store.parse(body));
      }
    } else if ("GET".equals(method)) {
      Matcher matcher;
      if ((matcher = DEVICE_PROPERTIES.matcher(path)).matches()) {
        return deviceProperties(matcher.group(1), matcher.group(2));
      }
      if ((matcher = BILLING.matcher(path)).matches()) {
        return json(200, Store.JSON.createObjectNode().put("appId", matcher.group(1))
            .put("merchantId", matcher.group(2)).put("status", "UNPAID"));
      }
      if ((matcher = ACCOUNT_MERCHANTS.matcher(path)).matches()) {
        return accountMerchants(matcher.group(1), request.getHeader("X-Clover-Auth-Token"));
      }
      if ((matcher = APP_TOKEN.matcher(path)).matches()) {
        return appToken(matcher.group(1) != null ? matcher.group(1) : merchantOf(request, null), matcher.group(2));
      }
      if ("/v2/app/valid_token".equals(path)) {
        return json(200, Store.JSON.createObjectNode().put("status",
            isIssued(String.valueOf(query.get("access_token"))) ? "valid" : "invalid"));
      }
      if ("/v2/internal/merchant_info".equals(path)) {
        return merchantInfo(request.getHeader("X-Clover-Device"));
      }
      if ("/cos/v1/merchant/locations".equals(path)) {
        String merchantId = merchantOf(request, null);
        return merchantId == null ? error(401, "no merchant") : json(200, Store.JSON.createObjectNode()
            .set("locations", Store.JSON.valueToTree(store.list("/v2/merchant/" + merchantId + "/locations"))));
      }
      if ("/v2/internal/android_apps".equals(path)) {
        String merchantId = merchantOf(request, null);
        return merchantId == null ? error(401, "no merchant") : json(200, Store.JSON.createObjectNode()
            .set("apps", store.page("/v2/merchant/" + merchantId + "/android_apps", query).get("elements")));
      }
      for (String[] list : LISTS) {
        if (path.matches(list[0])) {
          JsonNode elements = store.page(path, query).get("elements");
          return json(200, list[1] == null ? elements : Store.JSON.createObjectNode().set(list[1], elements));
        }
      }
    }
    Matcher lines = ORDER_LINES.matcher(path);
    if (lines.matches() && !"GET".equals(method)) {
      return orderLines(lines.group(1) + "/line_items", "voided_line_items".equals(lines.group(2)), Store.parse(body));
    }
    Matcher exchange = EXCHANGE.matcher(path);
    if (exchange.matches() && "POST".equals(method)) {
      return exchange(exchange.group(1), exchange.group(2), exchange.group(3), Store.parse(body));
    }
    Matcher groupModifiers = GROUP_MODIFIERS.matcher(path);
    if (groupModifiers.matches() && "POST".equals(method)) {
      ObjectNode modifier = (ObjectNode) readTree(body).path("modifier");
      modifier.putObject("modifierGroup").put("id", groupModifiers.group(2));
      return json(200, Store.JSON.createObjectNode().set("modifier", store.put(groupModifiers.group(1), modifier)));
    }
    for (String[] wrapped : WRAPPED) {
      if (path.matches(wrapped[0] + "(/[^/]+)?")) {
        return wrapped(method, path, path.matches(wrapped[0]), wrapped[1], wrapped[2], query, body);
      }
    }
    return stored(method, path, query, body);
  }

  /** An order's lines made in bulk ({"items": [...]}), or one voided ({"lineItem": {"id": ...}}), taken off its lines. */
  private MockResponse orderLines(String lines, boolean voided, ObjectNode request) {
    if (voided) {
      return deleted(store.delete(lines + "/" + request.path("lineItem").path("id").asText()), lines);
    }
    ArrayNode made = Store.JSON.createArrayNode();
    for (JsonNode item : request.path("items")) {
      made.add(store.put(lines, (ObjectNode) item));
    }
    return json(200, Store.JSON.createObjectNode().set("elements", made));
  }

  /** An exchange: the old line is marked exchanged for the new one (the request's), which joins the order's lines. */
  private MockResponse exchange(String lines, String oldId, String newId, ObjectNode line) {
    if (store.get(lines + "/" + oldId) == null) {
      return error(404, "no line item " + oldId);
    }
    ObjectNode exchanged = Store.JSON.createObjectNode().put("exchanged", true);
    exchanged.putObject("exchangedLineItem").put("id", newId);
    store.merge(lines + "/" + oldId, exchanged);
    return json(200, store.merge(lines + "/" + newId, line.put("id", newId)));
  }

  /** A wrapped collection (WRAPPED): pages and objects as the generic store keeps them, wrapped. */
  private MockResponse wrapped(String method, String path, boolean collection, String one, String many,
      Map<String, String> query, String body) throws IOException {
    if ("GET".equals(method) && collection) {
      ObjectNode page = store.page(path, query);
      page.set(many, page.remove("elements"));
      return json(200, page);
    }
    ObjectNode object;
    if ("GET".equals(method)) {
      object = store.get(path);
    } else if ("POST".equals(method) || "PUT".equals(method)) {
      ObjectNode fields = (ObjectNode) readTree(body).path(one);
      object = collection ? store.put(path, fields) : store.merge(path, fields);
    } else {
      return stored(method, path, query, body);
    }
    return object == null ? error(404, "nothing at " + path) : json(200, Store.JSON.createObjectNode().set(one, object));
  }

  /**
   * The merchant's customers (kept at /v2/merchant/{mid}/customers): GET one as {"customer": ...}
   * or the list as {"customers": [...]}, with a query only those whose name, phone number or email
   * address holds it (in any case); POST keeps the request's customer, or sets its name or marketing
   * choice; DELETE (v3 path) deletes it.
   */
  private MockResponse customer(String method, String merchantId, String id, String part, JsonNode request,
      String search) {
    String collection = "/v2/merchant/" + merchantId + "/customers";
    if ("DELETE".equals(method)) {
      return deleted(store.delete(collection + "/" + id), collection + "/" + id);
    }
    if ("POST".equals(method) && id == null) {
      return json(200, store.put(collection, (ObjectNode) request.path("customer")));
    }
    if ("POST".equals(method) && part != null) {
      ObjectNode fields = Store.JSON.createObjectNode();
      for (String field : new String[] { "firstName", "lastName", "marketingAllowed" }) {
        if (request.has(field)) {
          fields.set(field, request.get(field));
        }
      }
      return json(200, store.merge(collection + "/" + id, fields));
    }
    if (id != null) {
      ObjectNode customer = store.get(collection + "/" + id);
      return customer == null ? error(404, "no customer " + id)
          : json(200, Store.JSON.createObjectNode().set("customer", customer));
    }
    ArrayNode found = Store.JSON.createArrayNode();
    for (ObjectNode customer : store.list(collection)) {
      String text = customer.path("firstName").asText() + " " + customer.path("lastName").asText() + " "
          + customer.findValuesAsText("phoneNumber") + customer.findValuesAsText("emailAddress");
      if (search == null || text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
        found.add(customer);
      }
    }
    return json(200, Store.JSON.createObjectNode().set("customers", found));
  }

  /**
   * A list of the customer's (phone_numbers, email_addresses, addresses, cards), kept in the
   * customer as the engine reads it (phoneNumbers, emailAddresses, addresses, cards): GET reads it,
   * POST adds the request's entry or changes the one it names, DELETE or /delete takes that off.
   */
  private MockResponse customerList(String method, String merchantId, String id, String part, String entryId,
      boolean delete, JsonNode request) {
    String path = "/v2/merchant/" + merchantId + "/customers/" + id;
    String name = "phone_numbers".equals(part) ? "phoneNumbers" : "email_addresses".equals(part) ? "emailAddresses" : part;
    ObjectNode customer = store.get(path);
    if (customer == null) {
      return error(404, "no customer " + id);
    }
    ArrayNode list = customer.get(name) instanceof ArrayNode ? (ArrayNode) customer.get(name) : customer.putArray(name);
    if ("GET".equals(method)) {
      return json(200, Store.JSON.createObjectNode().set("elements", list));
    }
    // the entry as the request gives it (an address under "address"), without the request's own fields
    ObjectNode entry = (ObjectNode) (request.has("address") ? request.get("address") : request);
    entry.remove(Arrays.asList("accountId", "requestTime", "requestUuid", "testing", "async", "encrypted"));
    ObjectNode found = null;
    for (int i = 0; entryId != null && i < list.size(); i++) {
      if (entryId.equals(list.get(i).path("id").asText())) {
        found = delete ? (ObjectNode) list.remove(i) : ((ObjectNode) list.get(i)).setAll(entry);
      }
    }
    if (entryId == null) {
      list.add(found = entry.put("id", entry.path("id").asText(Store.newId())));
    }
    if (found == null) {
      return error(404, "no " + part + " " + entryId + " of customer " + id);
    }
    store.merge(path, Store.JSON.createObjectNode().set(name, list));
    return json(200, found);
  }

  /** The generic store: GET reads an object or a collection's page, POST and PUT keep, DELETE deletes. */
  private MockResponse stored(String method, String path, Map<String, String> query, String body)
      throws IOException {
    String last = path.substring(path.lastIndexOf('/') + 1);
    boolean collection = last.matches("[a-z_]+");
    switch (method) {
      case "GET":
        ObjectNode object = store.get(path);
        if (object != null || !collection) {
          return object != null ? json(200, object) : error(404, "nothing at " + path);
        }
        return json(200, store.page(path, query));
      case "DELETE":
        return deleted(store.delete(path), path);
      case "POST":
      case "PUT":
        if ("POST".equals(method) && "delete".equals(last)) {
          String target = path.substring(0, path.length() - "/delete".length());
          return deleted(store.delete(target), target);
        }
        JsonNode json = readTree(body);
        if (json.isArray() && collection) {
          ArrayNode kept = Store.JSON.createArrayNode();
          for (JsonNode element : json) {
            kept.add(store.put(path, (ObjectNode) element));
          }
          return json(200, Store.JSON.createObjectNode().set("elements", kept));
        }
        if (!json.isObject()) {
          return error(400, "not a JSON object");
        }
        return json(200, collection ? store.put(path, (ObjectNode) json) : store.merge(path, (ObjectNode) json));
      default:
        return error(405, method);
    }
  }

  /** Creates or updates the merchant's network printers, which the server tells apart by mac. */
  private MockResponse printers(String path, ObjectNode request) {
    ArrayNode kept = Store.JSON.createArrayNode();
    for (JsonNode printer : request.withArray("printers")) {
      kept.add(store.merge(path + "/" + printer.path("mac").asText(), (ObjectNode) printer));
    }
    return json(200, Store.JSON.createObjectNode().set("printers", kept));
  }

  private MockResponse createDevice(ObjectNode request) throws IOException {
    String deviceId = null;
    synchronized (this) {
      for (ObjectNode device : devices.values()) {
        if (Objects.equals(text(device, "secureId"), text(request, "secureId"))
            && Objects.equals(text(device, "serial"), text(request, "serial"))) {
          deviceId = device.get("id").asText();
        }
      }
      if (deviceId == null) {
        deviceId = UUID.randomUUID().toString();
      }
      devices.put(deviceId, request.deepCopy().put("id", deviceId));
    }
    byte[] pkcs12;
    try {
      pkcs12 = certificates.issue(deviceId);
    } catch (Exception e) {
      throw new IOException("could not issue the device's certificate", e);
    }
    return json(200, Store.JSON.createObjectNode().put("deviceId", deviceId)
        .put("cert", Base64.getEncoder().encodeToString(pkcs12)));
  }

  private synchronized MockResponse activate(RecordedRequest http, ObjectNode request) {
    String merchantId = activationCodes.remove(request.path("activationCode").asText());
    if (merchantId == null || !merchants.containsKey(merchantId)) {
      return error(499, "unknown activation code");
    }
    String device = http.getHeader("X-Clover-Device");
    if (device != null && devices.containsKey(device)) {
      deviceMerchants.put(device, merchantId);
      store.merge("/v3/merchants/" + merchantId + "/devices/" + device, devices.get(device).deepCopy());
    }
    ObjectNode properties = merchants.get(merchantId);
    ObjectNode owner = Store.JSON.createObjectNode();
    for (ObjectNode employee : store.list("/v3/merchants/" + merchantId + "/employees")) {
      if (employee.path("isOwner").asBoolean()) {
        owner = employee;
      }
    }
    ObjectNode auth = Store.JSON.createObjectNode();
    for (Map.Entry<String, String> token : tokens.entrySet()) {
      if (token.getValue().equals(merchantId)) {
        auth.put("merchantToken", token.getKey());
      }
    }
    auth.put("merchantName", text(properties, "name"));
    auth.put("merchantPhone", text(properties, "phoneNumber"));
    auth.put("locationId", merchantId);
    auth.put("locationName", text(properties, "name"));
    auth.put("accountId", text(owner, "id"));
    auth.put("accountName", text(owner, "name"));
    auth.put("accountEmail", text(owner, "email"));
    auth.put("csContactInfo", text(owner, "email"));
    auth.put("isPinSet", text(owner, "pin") != null || text(owner, "unhashedPin") != null);
    auth.put("callCsEnabled", properties.path("callCsEnabled").asBoolean());
    return json(200, auth);
  }

  /** Login by email and password, or by the token Google gave the account's owner. */
  private synchronized MockResponse accountAuth(ObjectNode request) {
    for (ObjectNode account : accounts.values()) {
      boolean byPassword = Objects.equals(text(account, "email"), text(request, "email"))
          && text(request, "password") != null && text(request, "password").equals(text(account, "password"));
      boolean byGoogle = text(request, "googleAuthToken") != null
          && text(request, "googleAuthToken").equals(text(account, "googleToken"));
      if (byPassword || byGoogle) {
        String token = UUID.randomUUID().toString();
        accountTokens.put(token, text(account, "id"));
        return json(200, Store.JSON.createObjectNode().put("accountId", text(account, "id")).put("token", token));
      }
    }
    return error(499, "Invalid email or password");
  }

  /** The merchants an account may log in to, for the account's own token. */
  private synchronized MockResponse accountMerchants(String accountId, String accountToken) {
    ObjectNode account = accounts.get(accountId);
    if (account == null || !accountId.equals(accountTokens.get(accountToken))) {
      return error(401, "not logged in to account " + accountId);
    }
    ArrayNode list = Store.JSON.createArrayNode();
    for (JsonNode id : account.path("merchants")) {
      if (merchants.containsKey(id.asText())) {
        list.addObject().put("id", id.asText()).put("name", text(merchants.get(id.asText()), "name"));
      }
    }
    return json(200, Store.JSON.createObjectNode().set("merchants", list));
  }

  /** Gives the merchant's token for an account token of an account that may log in to it. */
  private synchronized MockResponse merchantAuth(String merchantId, ObjectNode request) {
    String accountId = accountTokens.get(text(request, "token"));
    ObjectNode account = accountId == null ? null : accounts.get(accountId);
    boolean allowed = false;
    for (JsonNode id : account == null ? Store.JSON.createArrayNode() : account.path("merchants")) {
      allowed |= id.asText().equals(merchantId);
    }
    if (!allowed || !accountId.equals(text(request, "accountId"))) {
      return error(401, "account may not log in to merchant " + merchantId);
    }
    for (Map.Entry<String, String> token : tokens.entrySet()) {
      if (token.getValue().equals(merchantId)) {
        return json(200, Store.JSON.createObjectNode().put("token", token.getKey()));
      }
    }
    return error(404, "no merchant " + merchantId);
  }

  /**
   * Issues a token for one of the merchant's apps, granting what its record allows (its
   * permissionMerchantRead flag gives MERCHANT_R, permissionOrdersWrite ORDERS_W, and so on).
   */
  private synchronized MockResponse appToken(String merchantId, String appId) {
    for (ObjectNode app : store.list("/v2/merchant/" + merchantId + "/android_apps")) {
      if (appId.equals(text(app, "uuid"))) {
        String token = UUID.randomUUID().toString();
        appTokens.put(token.replace("-", ""), appId);
        ObjectNode appToken = Store.JSON.createObjectNode().put("uuid", appId)
            .put("packageName", text(app, "packageName")).put("token", token);
        ArrayNode permissions = appToken.putArray("permissions");
        for (Iterator<String> names = app.fieldNames(); names.hasNext(); ) {
          Matcher flag = PERMISSION_FLAG.matcher(names.next());
          if (flag.matches() && app.path(flag.group()).asBoolean()) {
            permissions.add(flag.group(1).toUpperCase(Locale.ROOT) + ("Read".equals(flag.group(2)) ? "_R" : "_W"));
          }
        }
        return json(200, Store.JSON.createObjectNode().set("token", appToken));
      }
    }
    return error(404, "no app " + appId + " for merchant " + merchantId);
  }

  private synchronized boolean isIssued(String token) {
    return appTokens.containsKey(token.replace("-", ""));
  }

  /** The owner's first PIN: four digits or more, and no other employee's. */
  private synchronized MockResponse setInitialPin(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    String pin = String.valueOf(text(request, "pin"));
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    ObjectNode owner = null;
    for (ObjectNode employee : store.list("/v3/merchants/" + merchantId + "/employees")) {
      if (employee.path("isOwner").asBoolean()) {
        owner = employee;
      } else if (pin.equals(text(employee, "pin"))) {
        return error(499, "PIN already in use");
      }
    }
    if (owner == null || !pin.matches("\\d{4,}")) {
      return error(499, owner == null ? "no owner" : "Invalid PIN");
    }
    store.merge("/v3/merchants/" + merchantId + "/employees/" + text(owner, "id"), Store.JSON.createObjectNode().put("pin", pin));
    return json(200, Store.JSON.createObjectNode());
  }

  /** The merchant a device belongs to (it activated for it, or is among its devices), for the device's setup. */
  private synchronized MockResponse merchantInfo(String deviceId) {
    String merchantId = deviceMerchants.get(deviceId);
    for (String id : merchants.keySet()) {
      if (merchantId == null && store.get("/v3/merchants/" + id + "/devices/" + deviceId) != null) {
        merchantId = id;
      }
    }
    return merchantId == null ? error(404, "no merchant for device " + deviceId) : json(200, merchants.get(merchantId));
  }

  private synchronized MockResponse merchantConfig(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    return merchantId == null ? error(401, "no merchant") : json(200, merchants.get(merchantId));
  }

  private synchronized MockResponse setMerchantProperties(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    if (request.get("properties") instanceof ObjectNode) {
      merchants.get(merchantId).setAll((ObjectNode) request.get("properties"));
    }
    return json(200, merchants.get(merchantId));
  }

  private synchronized MockResponse deviceProperties(String merchantId, String deviceId) {
    ObjectNode device = store.get("/v3/merchants/" + merchantId + "/devices/" + deviceId);
    if (device == null && devices.containsKey(deviceId)) {
      device = devices.get(deviceId).deepCopy();
    }
    if (device == null || !merchants.containsKey(merchantId)) {
      return error(404, "no device " + deviceId + " of merchant " + merchantId);
    }
    return json(200, Store.JSON.createObjectNode().set("device", device));
  }

  /**
   * The merchant's tenders, kept in its properties ("tenders"): the request's tender is added
   * (with a new id), or the one with the id is updated or, with /delete, removed; the answer is
   * {"tender": ...}.
   */
  private synchronized MockResponse tender(String merchantId, String id, boolean delete, ObjectNode request) {
    ObjectNode properties = merchants.get(merchantId);
    if (properties == null) {
      return error(404, "no merchant " + merchantId);
    }
    ArrayNode tenders = properties.withArray("tenders");
    ObjectNode tender = request.get("tender") instanceof ObjectNode ? (ObjectNode) request.get("tender")
        : Store.JSON.createObjectNode();
    if (id == null) {
      tenders.add(tender.put("id", Store.newId()));
      return json(200, Store.JSON.createObjectNode().set("tender", tender));
    }
    for (int i = 0; i < tenders.size(); i++) {
      if (id.equals(tenders.get(i).path("id").asText())) {
        JsonNode kept = delete ? tenders.remove(i) : ((ObjectNode) tenders.get(i)).setAll(tender.put("id", id));
        return json(200, Store.JSON.createObjectNode().set("tender", kept));
      }
    }
    return error(404, "no tender " + id);
  }

  /**
   * The inventory changed since the request's markers (a marker is a time; "0" from the start),
   * deleted ones flagged, up to responseLimit of each kind; each marker moves to the time of this
   * answer, or past the last change of a cut page, and responseIsLimited says a page was cut.
   */
  private MockResponse syncItems(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    ObjectNode response = Store.JSON.createObjectNode();
    boolean limited = false;
    for (String[] kind : SYNC_ITEMS) {
      Map<String, String> query = new HashMap<>();
      query.put("modifiedSince", request.path(kind[0]).asText("0"));
      query.put("includeDeleted", "true");
      query.put("limit", request.path("responseLimit").asText(""));
      ObjectNode page = store.page(String.format(Locale.ROOT, kind[3], merchantId), query);
      ArrayNode elements = page.withArray("elements");
      long marker = page.path("meta").path("modifiedBefore").asLong();
      for (JsonNode element : elements) {
        ((ObjectNode) element).put(kind[4], element.has("deletedTimestamp"));
      }
      if (elements.size() > 0 && elements.size() == request.path("responseLimit").asInt(-1)) {
        // a cut page: the next one starts after its last change
        JsonNode last = elements.get(elements.size() - 1);
        marker = last.path(last.has("deletedTimestamp") ? "deletedTimestamp" : "modifiedTime").asLong() + 1;
        limited = true;
      }
      response.set(kind[1], elements);
      response.put(kind[2], Long.toString(marker));
    }
    // the server sends every list; it keeps no tax rules
    for (String list : new String[] { "taxRules", "taxRuleItems", "taxRuleTaxRates" }) {
      response.putArray(list);
    }
    return json(200, response.put("responseIsLimited", limited));
  }

  /** Keeps the payment as the merchant's, paid, and answers it. */
  private MockResponse pay(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    if (!(request.get("payment") instanceof ObjectNode)) {
      return error(400, "no payment");
    }
    ObjectNode payment = ((ObjectNode) request.get("payment")).deepCopy();
    payment.put("state", "PAID");
    if (payment.path("timestamp").asLong() == 0) {
      payment.put("timestamp", System.currentTimeMillis());
    }
    payment.putObject("order").put("id", text(request, "orderId"));
    payment = store.put("/v3/merchants/" + merchantId + "/payments", payment);
    return json(200, Store.JSON.createObjectNode().set("payment", payment));
  }

  private MockResponse voidPayment(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    ObjectNode payment = store.delete("/v3/merchants/" + merchantId + "/payments/" + text(request, "paymentId"));
    return payment == null ? error(499, "no payment " + text(request, "paymentId"))
        : json(200, Store.JSON.createObjectNode().set("payment", payment));
  }

  /** Keeps the refund (v2, naming its payment) as the merchant's and answers it with its id and time. */
  private MockResponse refund(RecordedRequest http, ObjectNode request) {
    String merchantId = merchantOf(http, request);
    if (merchantId == null) {
      return error(401, "no merchant");
    }
    if (!(request.get("refund") instanceof ObjectNode)) {
      return error(400, "no refund");
    }
    ObjectNode refund = ((ObjectNode) request.get("refund")).deepCopy();
    if (refund.path("time").asLong() == 0) {
      refund.put("time", System.currentTimeMillis());
    }
    return json(200, store.put("/v3/merchants/" + merchantId + "/refunds", refund));
  }

  /** The merchant a request is for: by its token, merchant id header, the employee it names or its device. */
  private synchronized String merchantOf(RecordedRequest http, ObjectNode request) {
    String merchantId = tokens.get(http.getHeader("X-Clover-Auth-Token"));
    if (merchantId == null && merchants.containsKey(http.getHeader("X-Clover-Merchant-Id"))) {
      merchantId = http.getHeader("X-Clover-Merchant-Id");
    }
    String accountId = request == null ? null : text(request, "accountId");
    if (merchantId == null && accountId != null) {
      for (String id : merchants.keySet()) {
        if (store.get("/v3/merchants/" + id + "/employees/" + accountId) != null) {
          merchantId = id;
          break;
        }
      }
    }
    return merchantId != null ? merchantId : deviceMerchants.get(http.getHeader("X-Clover-Device"));
  }

  private final WebSocketListener pushListener = new WebSocketListener() {
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      synchronized (MerchantServer.this) {
        sockets.add(webSocket);
        for (String message : unacked.values()) {
          webSocket.send(message);
        }
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      synchronized (MerchantServer.this) {
        // an ack names the message's id (a number or its text); the first ack of each is kept
        if (unacked.remove(Store.parse(text).path("id").asText()) != null) {
          acks.add(text);
        }
      }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      sockets.remove(webSocket);
      webSocket.close(code, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      sockets.remove(webSocket);
    }
  };

  private static String body(RecordedRequest request) throws IOException {
    Buffer body = request.getBody().clone();
    if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
      Buffer unzipped = new Buffer();
      unzipped.writeAll(new GzipSource(body));
      return unzipped.readUtf8();
    }
    return body.readUtf8();
  }

  /**
   * The secret key of the transaction key pair made for this build, whose public key the engine
   * encrypts queued bodies for (res/raw com_calvotro_config_default_pgp_tx_public).
   */
  private static final String PGP_TX_SECRET =
      "-----BEGIN PGP PRIVATE KEY BLOCK-----\n\n"
      + "lFgEayFkOxYJKwYBBAHaRw8BAQdA1e+Al8nEK+y0ScduvvKOhzy0EMRgvWi3/GQB\n"
      + "vTGf3CMAAQCncDr0YgaQCjUKzLGFIyTlsT/Ueo4fOLZ10XYHheyYCg5ktCNFbmdp\n"
      + "bmUgdGFzayBxdWV1ZSA8dGFza3NAbG9jYWxob3N0PoiQBBMWCAA4FiEEHcO1WOCK\n"
      + "89F8DbWnUMj3E2aIF/QFAmshZDsCGwMFCwkIBwIGFQoJCAsCBBYCAwECHgECF4AA\n"
      + "CgkQUMj3E2aIF/TyYgEA+Y2ZlGjG8CzOygU8Ml2QNfawqRqR1P6uhVKb9p5MfUcA\n"
      + "/iJPrzC/6VzktUMl2mrJZbCHBwOkCm0OrbSGYGlq3kgOnF0EayFkOxIKKwYBBAGX\n"
      + "VQEFAQEHQK1aDRsMHKxC3DJKSb2SV6ROQyEbXttgexjNv2jEXK5NAwEIBwAA/1AZ\n"
      + "A9GZktqwjLbzm9wksQ/lf+oqBneEORfDE/0iU5GwENOIeAQYFggAIBYhBB3DtVjg\n"
      + "ivPRfA21p1DI9xNmiBf0BQJrIWQ7AhsMAAoJEFDI9xNmiBf0vnQA/1Wf1K9roYRc\n"
      + "gkA7W/lCoweowIUzV975N8oQii9J9yPRAQC4UV57T4xJzZhtJ/BIzdG6KeQIsbU9\n"
      + "vhKB7I1j01b/BQ==\n"
      + "=suAB\n"
      + "-----END PGP PRIVATE KEY BLOCK-----\n";

  /** The plain text of an ASCII-armored PGP message for the transaction key. */
  private static String decrypt(String armored) throws IOException {
    try {
      PGPSecretKeyRing ring = new PGPSecretKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
          PGP_TX_SECRET.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
      PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(
          new ByteArrayInputStream(armored.getBytes(StandardCharsets.US_ASCII)))).nextObject();
      PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
      PGPPrivateKey key = ring.getSecretKey(data.getKeyID()).extractPrivateKey(null);
      PGPLiteralData literal = (PGPLiteralData) new BcPGPObjectFactory(
          data.getDataStream(new BcPublicKeyDataDecryptorFactory(key))).nextObject();
      return new Buffer().readFrom(literal.getInputStream()).readUtf8();
    } catch (PGPException e) {
      throw new IOException("not a PGP message for the transaction key", e);
    }
  }

  private static JsonNode readTree(String body) throws IOException {
    return body.isEmpty() ? Store.JSON.createObjectNode() : Store.JSON.readTree(body);
  }

  private static String text(ObjectNode object, String field) {
    JsonNode value = object.get(field);
    return value == null || value.isNull() ? null : value.asText();
  }

  private static MockResponse deleted(ObjectNode object, String path) {
    return object != null ? json(200, object) : error(404, "nothing at " + path);
  }

  private static MockResponse json(int status, JsonNode body) {
    return new MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
  }

  /** The server's error body, as the engine reads it (code and message). */
  private static MockResponse error(int status, String message) {
    return json(status, Store.JSON.createObjectNode().put("code", status).put("message", message));
  }
}
