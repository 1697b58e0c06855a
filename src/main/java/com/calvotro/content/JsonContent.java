/*
 * Static helpers that convert among JSON text, JSONObject/JSONArray, ContentValues and Cursor
 * rows, plus tools for editing JSON trees. Malformed input text or a wrong member type is turned
 * into IllegalArgumentException, while JSONException raised during internal puts is wrapped in
 * RuntimeException. Byte array values travel as JSON arrays via encodeByteArray and
 * decodeByteArray. Nested-path helpers walk objects one key at a time. The case converters and the
 * key renamers work together to rewrite keys through a whole object tree.
 */
package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonContent {

    // utility class
    private JsonContent() {
    }

    public static JSONObject toJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid json content", e);
        }
    }

    public static JSONArray toJSONArray(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid json content", e);
        }
    }

    /**
     * Converts only the cursor's current row, keyed by column name, so the cursor must already be
     * positioned on a row.
     */
    public static JSONObject toJSONObject(Cursor cursor) {
        JSONObject json = new JSONObject();
        String[] columnNames = cursor.getColumnNames();
        try {
            for (int i = 0; i < columnNames.length; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        json.put(columnNames[i], JSONObject.NULL);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        json.put(columnNames[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        json.put(columnNames[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        json.put(columnNames[i], cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        json.put(columnNames[i], encodeByteArray(cursor.getBlob(i)));
                        break;
                    default:
                        throw new RuntimeException("unknown cursor value type: " + cursor.getType(i));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
        return json;
    }

    /**
     * A key missing from content gives null from both lookups and is written as JSONObject.NULL,
     * so a requested field always appears in the output.
     */
    private static void toJSON(ContentValues content, String key, JSONObject json) {
        try {
            byte[] value = content.getAsByteArray(key);
            if (value == null) {
                Object any = content.get(key);
                if (any == null) {
                    json.put(key, JSONObject.NULL);
                } else {
                    json.put(key, any);
                }
            } else {
                json.put(key, encodeByteArray(value));
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

    public static void toJSON(JSONObject json, ContentValues content, String... fields) {
        for (String key : fields) {
            toJSON(content, key, json);
        }
    }

    /**
     * Only the named fields are copied; each one absent from content still shows up as JSON null.
     */
    public static JSONObject toJSON(ContentValues content, String... fields) {
        JSONObject json = new JSONObject();
        toJSON(json, content, fields);
        return json;
    }

    public static void toJSON(JSONObject json, ContentValues content) {
        for (String key : content.keySet()) {
            toJSON(content, key, json);
        }
    }

    public static JSONObject toJSON(ContentValues content) {
        JSONObject json = new JSONObject();
        toJSON(json, content);
        return json;
    }

    /**
     * Nests the whole ContentValues as a single object member named key.
     */
    public static void toJSON(JSONObject json, String key, ContentValues content) {
        try {
            json.put(key, toJSON(content));
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

    /**
     * Maps JSON member types onto ContentValues: JSON null becomes putNull, numbers are widened to
     * double or long, and booleans and strings are kept. Arrays are read as byte arrays. A nested
     * JSONObject, or any other type, matches no branch and is left out.
     */
    public static void toValues(JSONObject json, ContentValues content) {
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            Object value;
            try {
                value = json.get(key);
            } catch (JSONException e) {
                throw new RuntimeException("unexpected json error", e);
            }
            if (value == JSONObject.NULL) {
                content.putNull(key);
            } else if ((value instanceof Float) || (value instanceof Double)) {
                content.put(key, ((Number) value).doubleValue());
            } else if ((value instanceof Long) || (value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
                content.put(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                content.put(key, value.equals(Boolean.TRUE));
            } else if (value instanceof String) {
                content.put(key, value.toString());
            } else if (value instanceof JSONArray) {
                try {
                    // Any failure while turning the array into bytes is reported as
                    // IllegalArgumentException naming the key; the cause is not attached.
                    content.put(key, decodeByteArray((JSONArray)value));
                } catch (Exception e) {
                    throw new IllegalArgumentException("invalid json byte array content: " + key);
                }
            }
        }
    }

    /**
     * Builds the JSON array by parsing the bytes as text in the platform charset. A parse failure
     * prints the stack trace and returns null.
     */
    private static JSONArray encodeByteArray(byte []bytes) {
        JSONArray array = null;
        try {
            array = new JSONArray(new String(bytes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Returns the array's JSON text in the platform charset, the reverse direction of
     * encodeByteArray.
     */
    private static byte []decodeByteArray(JSONArray jsonArray) throws JSONException {
        String arr = jsonArray.toString();
        return arr.getBytes();
    }

    /**
     * A null key reads the top-level object. Otherwise the member named key must be a JSONObject,
     * or IllegalArgumentException follows.
     */
    public static void toValues(JSONObject json, String key, ContentValues content) {
        try {
            if (key == null) {
                toValues(json, content);
            } else {
                toValues(json.getJSONObject(key), content);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid json content", e);
        }
    }

    public static void toValues(String content, ContentValues values) {
        toValues(toJSONObject(content), values);
    }

    public static void toValues(String content, String key, ContentValues values) {
        toValues(toJSONObject(content), key, values);
    }

    /**
     * Each array element must be a JSONObject; each becomes its own new ContentValues, in array
     * order.
     */
    public static List<ContentValues> toValuesList(JSONArray json) {
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>(json.length());
        for (int i = 0; i < json.length(); i++) {
            ContentValues content = new ContentValues();
            try {
                toValues(json.getJSONObject(i), content);
            } catch (JSONException e) {
                throw new IllegalArgumentException("invalid json content", e);
            }
            contentValuesList.add(content);
        }
        return contentValuesList;
    }

    public static List<ContentValues> toValuesList(JSONObject json, String key) {
        try {
            return toValuesList(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid json content", e);
        }
    }

    /**
     * With a null key the text must be a JSON array; otherwise it must be an object whose member
     * key is an array.
     */
    public static List<ContentValues> toValuesList(String content, String key) {
        if (key == null) {
            return toValuesList(toJSONArray(content));
        } else {
            return toValuesList(toJSONObject(content), key);
        }
    }

    public static String cursorRowToString(Cursor cursor) {
        return toJSONObject(cursor).toString();
    }

    public static String toString(ContentValues content) {
        return toJSON(content).toString();
    }

    public static String toString(String field, ContentValues content) {
        JSONObject json = new JSONObject();
        toJSON(json, field, content);
        return json.toString();
    }

    public static String toString(String field, JSONObject json) {
        JSONObject object = new JSONObject();
        try {
            object.put(field, json);
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
        return object.toString();
    }

    public static String toString(String field, String objectString) {
        return toString(field, toJSONObject(objectString));
    }

    /**
     * opt returns null for a missing key, which is passed through; a JSON null member yields the
     * text "null", and nested values yield their JSON text.
     */
    public static String toString(JSONObject json, String key) {
        Object value = json.opt(key);
        return (value == null ? null : value.toString());
    }

    /**
     * Returns null when the field is missing or is not an array; each element is turned into text
     * with toString.
     */
    public static List<String> toStringList(JSONObject json, String field) {
        JSONArray array = json.optJSONArray(field);
        return (array == null ? null : toStringList(array));
    }

    public static List<String> toStringList(JSONArray array) {
        ArrayList<String> result = new ArrayList<String>(array.length());
        try {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
        return result;
    }

    /**
     * Members that are JSON null are skipped, and nested objects or arrays are stored as their
     * JSON text.
     */
    public static void toProperties(JSONObject json, Map<String, String> properties) {
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            Object any;
            try {
                any = json.get(key);
            } catch (JSONException e) {
                throw new RuntimeException("unexpected json error", e);
            }
            if (any != JSONObject.NULL) {
                properties.put(key, any.toString());
            }
        }
    }

    /**
     * Relies on JSONObject.accumulate: the first value is stored as a plain member, and later ones
     * turn it into an array. Example: accumulate(json, "tag", "a", "b") on an empty object gives
     * {"tag":["a","b"]}.
     */
    public static void accumulate(JSONObject json, String field, String... values) {
        try {
            for (String value : values) {
                json.accumulate(field, value);
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

    public static void accumulate(JSONObject json, String field, ContentValues... contents) {
        try {
            for (ContentValues content : contents) {
                json.accumulate(field, toJSON(content));
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

    /**
     * Checks for a JSONArray member called {@code field}. If none is found then the method
     * attempts to find an individual member of the same name and, if found, moves this member into
     * a single member JSONArray value called {@code field}.
     */
    public static void listify(JSONObject json, String field) {
        try {
            // Only an existing array member is left untouched. A missing member becomes an empty
            // array, so {"a":1} turns into {"a":[1]} and a missing "a" into {"a":[]}.
            if (json.optJSONArray(field) == null) {
                JSONArray array = new JSONArray();
                Object object = json.opt(field);
                if (object != null) {
                    array.put(object);
                }
                json.put(field, array);
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

    public static Object getObject(JSONObject parent, String... path) {
        return getObjectHelper(parent, false, 0, path);
    }

    /**
     * Gets and removes a nested field.
     */
    public static Object removeObject(JSONObject parent, String... path) {
        return getObjectHelper(parent, true, 0, path);
    }

    /**
     * Consumes one path element per call; path must hold at least one key. An intermediate step
     * that is missing or not an object gives null. Example: path ("a","b") on {"a":{"b":1}}
     * recurses once into {"b":1} and returns 1.
     */
    private static Object getObjectHelper(JSONObject parent, boolean remove, int index, String... path) {
        String key = path[index++];
        if (index == path.length) {
            if (remove) {
                return parent.remove(key);
            } else {
                return parent.opt(key);
            }
        } else {
            JSONObject child = parent.optJSONObject(key);
            if (child != null) {
                return getObjectHelper(child, remove, index, path);
            }
        }
        return null;
    }

    public static void putObject(JSONObject parent, Object value, String... path) throws JSONException {
        putObjectHelper(parent, value, 0, path);
    }

    /**
     * Intermediate steps that are missing, or not objects, are replaced by new empty objects.
     * Example: putting 2 at ("x","y") on {} gives {"x":{"y":2}}.
     */
    private static void putObjectHelper(JSONObject parent, Object value, int index, String... path) throws JSONException {
        String key = path[index++];
        if (index == path.length) {
            parent.put(key, value);
        } else {
            JSONObject child = parent.optJSONObject(key);
            if (child == null) {
                child = new JSONObject();
                parent.put(key, child);
            }
            putObjectHelper(child, value, index, path);
        }
    }

    /**
     * A missing old path leaves parent unchanged. Otherwise the value is removed first and then
     * written at the new path, creating intermediate objects there.
     */
    public static void renameObject(JSONObject parent, String[] oldPath, String[] newPath) {
        Object value = removeObject(parent, oldPath);
        if (value != null) {
            try {
                putObject(parent, value, newPath);
            } catch (JSONException e) {
                throw new RuntimeException("unexpected json error during rename", e);
            }
        }
    }

    /**
     * Copies the keys into a list so callers can rename or remove members while looping without
     * going through the live key iterator.
     */
    public static List<String> getKeys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            keys.add(iter.next());
        }
        return keys;
    }

    public static void renameKey(JSONObject json, String oldKey, String newKey) {
        try {
            if (json.has(oldKey)) {
                json.put(newKey, json.remove(oldKey));
            }
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error during field rename", e);
        }
    }

    /**
     * Walks the key snapshot, renaming children before their parent key; objects inside arrays are
     * not visited. The != check compares references, which works because toCamelCase returns its
     * argument unchanged when nothing matches. Example: "first_name" becomes "firstName".
     */
    public static void keysToCamelCase(JSONObject json) {
        for (String key : getKeys(json)) {
            JSONObject child = json.optJSONObject(key);
            if (child != null) {
                keysToCamelCase(child);
            }
            String renamed = toCamelCase(key);
            if (key != renamed) {
                renameKey(json, key, renamed);
            }
        }
    }

    public static void keysFromCamelCase(JSONObject json) {
        for (String key : getKeys(json)) {
            JSONObject child = json.optJSONObject(key);
            if (child != null) {
                keysFromCamelCase(child);
            }
            String renamed = fromCamelCase(key);
            if (key != renamed) {
                renameKey(json, key, renamed);
            }
        }
    }

    /**
     * Only an underscore followed by a lowercase ASCII letter is matched, so "_2" or "__" stay as
     * they are.
     */
    public static final Pattern UNDERSCORE_WORD = Pattern.compile("_([a-z])");
    public static final Pattern UPPER_CASE_CHAR = Pattern.compile("([A-Z])");

    /**
     * Example: "user_id_2" matches only "_i", giving "userId_2"; text after the last match is
     * appended afterwards.
     */
    public static String toCamelCase(String string) {
        Matcher matcher = UNDERSCORE_WORD.matcher(string);
        if (matcher.find() == false) {
            return string; // no underscores found
        }
        int index = 0;
        StringBuilder result = new StringBuilder(string.length());
        do {
            result.append(string.substring(index, matcher.start()));
            result.append(matcher.group(1).toUpperCase(Locale.US));
            index = matcher.end();
        } while (matcher.find());
        if (index < string.length()) {
            result.append(string.substring(index, string.length()));
        }
        return result.toString();
    }

    /**
     * Each uppercase ASCII letter becomes an underscore plus its lowercase form, which can double
     * the length at most; hence the doubled capacity. Example: "userId" gives "user_id", and "URL"
     * gives "_u_r_l".
     */
    public static String fromCamelCase(String string) {
        Matcher matcher = UPPER_CASE_CHAR.matcher(string);
        if (matcher.find() == false) {
            return string; // no upper case characters found
        }
        int index = 0;
        StringBuilder result = new StringBuilder(string.length() << 1);
        do {
            result.append(string.substring(index, matcher.start()));
            result.append('_');
            result.append(matcher.group(1).toLowerCase(Locale.US));
            index = matcher.end();
        } while (matcher.find());
        if (index < string.length()) {
            result.append(string.substring(index, string.length()));
        }
        return result.toString();
    }

    /**
     * Leaves only scalar and JSON null members, dropping every object or array value.
     */
    public static void stripNested(JSONObject json) {
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                iter.remove();
            } else if (value instanceof JSONArray) {
                iter.remove();
            }
        }
    }

    /**
     * @return a {@link JSONObject} containing the difference between the two input objects: keys
     * whose values differ or that exist only in {@code right} map to the value in {@code right},
     * and non-null keys missing from {@code right} map to {@link JSONObject#NULL}.
     */
    public static JSONObject diff(JSONObject left, JSONObject right) {
        JSONObject diff = new JSONObject();
        try {
            // Values are compared with equals, so an Integer 1 and a Long 1 count as different.
            // Example: left {"a":1,"b":2} and right {"a":1,"c":3} give {"b":null,"c":3}.
            for (Iterator<String> iter = left.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object leftValue = left.opt(key);
                if (right.has(key)) {
                    Object rightValue = right.opt(key);
                    if (leftValue.equals(rightValue) == false) {
                        diff.put(key, rightValue);
                    }
                } else if (leftValue != JSONObject.NULL) {
                    diff.put(key, JSONObject.NULL);
                }
            }
            // Second pass adds keys present only in right; keys present in both were already
            // handled above.
            for (Iterator<String> iter = right.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (left.has(key) == false) {
                    diff.put(key, right.opt(key));
                }
            }
            return diff;
        } catch (JSONException e) {
            throw new RuntimeException("unexpected json error", e);
        }
    }

}
