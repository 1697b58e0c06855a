package com.calvotro.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in merchant server (stubs/, for the tests and the start run; not part of the app): the
 * objects the server keeps, each at a path (collection + "/" + id), with the time it was last
 * changed and the time it was deleted, and the sync pages the engine reads from them. Times come
 * from one clock that never repeats, so a page's modifiedBefore token parts what it holds from
 * every later change.
 */
public final class Store {

  static final ObjectMapper JSON = new ObjectMapper();

  private static final String ID_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
  private static final SecureRandom RANDOM = new SecureRandom();

  private static final class Entry {
    ObjectNode object;
    long modified;
    long deleted;
  }

  private final TreeMap<String, Entry> entries = new TreeMap<>();
  private long clock;

  /** A new 13 character id, in the form the engine's own ids take. */
  public static String newId() {
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 13; i++) {
      id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
    }
    return id.toString();
  }

  static ObjectNode parse(String json) {
    try {
      return (ObjectNode) JSON.readTree(json);
    } catch (IOException | ClassCastException e) {
      throw new IllegalArgumentException("not a JSON object: " + json, e);
    }
  }

  synchronized long tick() {
    clock = Math.max(System.currentTimeMillis(), clock + 1);
    return clock;
  }

  /** Keeps the object in the collection under its "id" (a new one when it has none) and returns it. */
  public ObjectNode put(String collection, String json) {
    return put(collection, parse(json));
  }

  public synchronized ObjectNode put(String collection, ObjectNode object) {
    if (!object.hasNonNull("id")) {
      object.put("id", newId());
    }
    return merge(collection + "/" + object.get("id").asText(), object);
  }

  /** The live object at path, or null. */
  public synchronized ObjectNode get(String path) {
    Entry entry = entries.get(path);
    return entry == null || entry.deleted != 0 ? null : entry.object.deepCopy();
  }

  /** Sets the given fields of the object at path, which it makes when there is none, and returns it. */
  public synchronized ObjectNode merge(String path, ObjectNode fields) {
    Entry entry = entries.get(path);
    if (entry == null || entry.deleted != 0) {
      entry = new Entry();
      entry.object = JSON.createObjectNode().put("id", path.substring(path.lastIndexOf('/') + 1));
      entries.put(path, entry);
    }
    entry.object.setAll(fields);
    entry.modified = tick();
    entry.object.put("modifiedTime", entry.modified);
    return entry.object.deepCopy();
  }

  /** Deletes the object at path and returns it, or null when there is none. */
  public synchronized ObjectNode delete(String path) {
    Entry entry = entries.get(path);
    if (entry == null || entry.deleted != 0) {
      return null;
    }
    entry.deleted = tick();
    return entry.object.deepCopy();
  }

  /** The live objects of the collection, oldest change first. */
  public List<ObjectNode> list(String collection) {
    List<ObjectNode> list = new ArrayList<>();
    for (JsonNode node : page(collection, new TreeMap<String, String>()).withArray("elements")) {
      list.add((ObjectNode) node);
    }
    return list;
  }

  /** Whether anything was ever kept in the collection. */
  public synchronized boolean hasCollection(String collection) {
    String prefix = collection + "/";
    String next = entries.ceilingKey(prefix);
    return next != null && next.startsWith(prefix);
  }

  /**
   * One page of the collection: {"elements": [...], "meta": {"modifiedBefore": token}}. The live
   * objects changed in [modifiedSince, modifiedBefore), or with deleted=true the objects deleted
   * in it, or with includeDeleted=true both (a deleted one carries its deletedTimestamp); an empty
   * or absent modifiedBefore is now, an empty or absent modifiedSince the beginning. The filter
   * "deletedTime IS NOT NULL" asks for the deleted ones as deleted=true does. offset and limit cut
   * the page.
   */
  public synchronized ObjectNode page(String collection, Map<String, String> query) {
    long since = number(query.get("modifiedSince"), 0);
    long before = number(query.get("modifiedBefore"), -1);
    if (before < 0) {
      before = tick();
    }
    boolean deletedOnly = "true".equals(query.get("deleted")) || "deletedTime IS NOT NULL".equals(query.get("filter"));
    boolean withDeleted = deletedOnly || "true".equals(query.get("includeDeleted"));
    List<Entry> found = new ArrayList<>();
    String prefix = collection + "/";
    for (Map.Entry<String, Entry> e : entries.tailMap(prefix).entrySet()) {
      if (!e.getKey().startsWith(prefix)) {
        break;
      }
      Entry entry = e.getValue();
      long time = entry.deleted != 0 ? entry.deleted : entry.modified;
      boolean wanted = entry.deleted != 0 ? withDeleted : !deletedOnly;
      if (e.getKey().indexOf('/', prefix.length()) < 0 && wanted && time >= since && time < before) {
        found.add(entry);
      }
    }
    found.sort(Comparator.comparingLong(entry -> entry.deleted != 0 ? entry.deleted : entry.modified));
    int offset = (int) number(query.get("offset"), 0);
    int limit = (int) number(query.get("limit"), Integer.MAX_VALUE);
    ObjectNode page = JSON.createObjectNode();
    ArrayNode elements = page.putArray("elements");
    for (int i = offset; i < found.size() && i - offset < limit; i++) {
      ObjectNode element = found.get(i).object.deepCopy();
      if (found.get(i).deleted != 0) {
        element.put("deletedTimestamp", found.get(i).deleted);
      }
      elements.add(element);
    }
    page.putObject("meta").put("modifiedBefore", before);
    return page;
  }

  private static long number(String text, long otherwise) {
    return text == null || text.isEmpty() ? otherwise : Long.parseLong(text);
  }
}
