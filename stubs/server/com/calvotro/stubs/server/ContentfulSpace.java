package com.calvotro.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for Contentful's content delivery API, for the tests only (stubs/; not part of the
 * app): one space, served by MerchantServer under /contentful/ (the endpoint the app's config
 * gives its Contentful client). It answers what the delivery client asks, for the space and token
 * it is opened with: the space's locales (the first the default, the others falling back to it),
 * the content types of the entries it holds (their fields as the entries give them) and the sync
 * of the entries: the initial sync, then what changed since a sync token. Entries are put with
 * their fields in the default locale; a field that links to entries holds Contentful's links
 * ({"sys":{"type":"Link","linkType":"Entry","id":...}}).
 */
public final class ContentfulSpace {

  private String space;
  private String token;
  private final List<String> locales = new ArrayList<>();
  private final Map<String, ObjectNode> entries = new LinkedHashMap<>();
  /** Each entry's change number (put or delete); a sync token is the last change number it saw. */
  private final Map<String, Integer> changed = new LinkedHashMap<>();
  private final Map<String, String> deleted = new LinkedHashMap<>();
  private int changes;

  /** Serves the space with this id to clients with this delivery token, in these locales. */
  public synchronized void open(String spaceId, String deliveryToken, String... localeCodes) {
    space = spaceId;
    token = deliveryToken;
    locales.clear();
    for (String code : localeCodes) {
      locales.add(code);
    }
  }

  /** Puts (adds or changes) an entry of the content type, its fields given as JSON. */
  public synchronized void put(String contentType, String id, String fieldsJson) {
    ObjectNode entry = Store.JSON.createObjectNode();
    ObjectNode sys = entry.putObject("sys").put("id", id).put("type", "Entry");
    ObjectNode old = entries.get(id);
    sys.put("createdAt", old != null ? old.path("sys").path("createdAt").asText() : now());
    sys.put("updatedAt", now());
    sys.put("revision", old != null ? old.path("sys").path("revision").asInt() + 1 : 1);
    sys.set("contentType", link("ContentType", contentType));
    ObjectNode fields = entry.putObject("fields");
    for (Iterator<Map.Entry<String, JsonNode>> it = Store.parse(fieldsJson).fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> field = it.next();
      fields.putObject(field.getKey()).set(locales.get(0), field.getValue());
    }
    entries.put(id, entry);
    deleted.remove(id);
    changed.put(id, ++changes);
  }

  /** Deletes an entry; the next sync reports it deleted. */
  public synchronized void delete(String id) {
    if (entries.remove(id) != null) {
      deleted.put(id, now());
      changed.put(id, ++changes);
    }
  }

  synchronized MockResponse answer(RecordedRequest request, String path) {
    if (space == null || !("Bearer " + token).equals(request.getHeader("Authorization"))) {
      return error(401, "AccessTokenInvalid", "The access token you sent could not be found or is invalid.");
    }
    String prefix = "/contentful/spaces/" + space + "/environments/master/";
    if (!path.startsWith(prefix) || !"GET".equals(request.getMethod())) {
      return error(404, "NotFound", "The resource could not be found.");
    }
    HttpUrl url = request.getRequestUrl();
    switch (path.substring(prefix.length())) {
      case "locales":
        return page(localeItems());
      case "content_types":
        return page(contentTypes());
      case "sync":
        String after = url.queryParameter("sync_token");
        if (after == null && !"true".equals(url.queryParameter("initial"))) {
          return error(400, "BadRequest", "initial or sync_token is required");
        }
        return sync(after == null ? 0 : Integer.parseInt(after), url);
      default:
        return error(404, "NotFound", "The resource could not be found.");
    }
  }

  private List<JsonNode> localeItems() {
    List<JsonNode> items = new ArrayList<>();
    for (String code : locales) {
      ObjectNode locale = Store.JSON.createObjectNode();
      locale.putObject("sys").put("id", code).put("type", "Locale");
      locale.put("code", code).put("name", code).put("default", code.equals(locales.get(0)));
      locale.put("fallbackCode", code.equals(locales.get(0)) ? null : locales.get(0));
      items.add(locale);
    }
    return items;
  }

  /** The content types of the entries held, each with the fields its entries have. */
  private List<JsonNode> contentTypes() {
    Map<String, Map<String, ObjectNode>> types = new LinkedHashMap<>();
    for (ObjectNode entry : entries.values()) {
      String id = entry.path("sys").path("contentType").path("sys").path("id").asText();
      Map<String, ObjectNode> fields = types.computeIfAbsent(id, k -> new LinkedHashMap<>());
      for (Iterator<Map.Entry<String, JsonNode>> it = entry.path("fields").fields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> field = it.next();
        fields.putIfAbsent(field.getKey(), field(field.getKey(), field.getValue().path(locales.get(0))));
      }
    }
    List<JsonNode> items = new ArrayList<>();
    for (Map.Entry<String, Map<String, ObjectNode>> type : types.entrySet()) {
      ObjectNode item = Store.JSON.createObjectNode();
      item.putObject("sys").put("id", type.getKey()).put("type", "ContentType");
      item.put("name", type.getKey());
      item.putArray("fields").addAll(type.getValue().values());
      items.add(item);
    }
    return items;
  }

  /** A content type's field, typed by the value an entry gives it. */
  private static ObjectNode field(String id, JsonNode value) {
    ObjectNode field = Store.JSON.createObjectNode().put("id", id).put("name", id).put("localized", false);
    if (value.isArray()) {
      field.put("type", "Array");
      JsonNode first = value.path(0);
      field.set("items", first.path("sys").path("type").asText().equals("Link")
          ? Store.JSON.createObjectNode().put("type", "Link").put("linkType", first.path("sys").path("linkType").asText())
          : Store.JSON.createObjectNode().put("type", "Symbol"));
    } else if (value.path("sys").path("type").asText().equals("Link")) {
      field.put("type", "Link").put("linkType", value.path("sys").path("linkType").asText());
    } else {
      field.put("type", value.isBoolean() ? "Boolean" : value.isIntegralNumber() ? "Integer" : value.isNumber() ? "Number"
          : value.isObject() ? "Object" : "Symbol");
    }
    return field;
  }

  /** The entries put and deleted after change number after, and the next sync's URL. */
  private MockResponse sync(int after, HttpUrl url) {
    ObjectNode body = Store.JSON.createObjectNode();
    body.putObject("sys").put("type", "Array");
    ArrayNode items = body.putArray("items");
    for (Map.Entry<String, Integer> change : changed.entrySet()) {
      if (change.getValue() <= after) {
        continue;
      }
      String id = change.getKey();
      if (entries.containsKey(id)) {
        items.add(entries.get(id));
      } else if (after > 0) {
        ObjectNode gone = items.addObject();
        gone.putObject("sys").put("id", id).put("type", "DeletedEntry").put("deletedAt", deleted.get(id));
      }
    }
    body.put("nextSyncUrl", url.newBuilder().query(null).addQueryParameter("sync_token", Integer.toString(changes)).build().toString());
    return json(200, body);
  }

  private static MockResponse page(List<JsonNode> items) {
    ObjectNode body = Store.JSON.createObjectNode();
    body.putObject("sys").put("type", "Array");
    body.put("total", items.size()).put("skip", 0).put("limit", 1000);
    body.putArray("items").addAll(items);
    return json(200, body);
  }

  private static ObjectNode link(String linkType, String id) {
    ObjectNode link = Store.JSON.createObjectNode();
    link.putObject("sys").put("type", "Link").put("linkType", linkType).put("id", id);
    return link;
  }

  private static MockResponse error(int status, String id, String message) {
    ObjectNode body = Store.JSON.createObjectNode();
    body.putObject("sys").put("type", "Error").put("id", id);
    body.put("message", message);
    return json(status, body);
  }

  private static MockResponse json(int status, JsonNode body) {
    return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/vnd.contentful.delivery.v1+json")
        .setBody(body.toString());
  }

  private static String now() {
    return java.time.Instant.now().toString();
  }
}
