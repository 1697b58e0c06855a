/*
 * Converts ContentValues to and from JSON strings for sync and produces the uuid for new items.
 * Outgoing JSON has the configured renames applied in the order they were added and then, if
 * enabled, its keys converted to camel case; incoming JSON undoes these steps in reverse order so
 * the two directions mirror each other. Configuration methods return this for chaining.
 */
package com.calvotro.content.sync;

import android.content.ContentValues;

import com.calvotro.content.JsonContent;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class JsonContentShim implements ContentShim {
    /**
     * Keys are one-element arrays, and arrays compare by identity, so every rename call adds a
     * separate entry even for a name already renamed; insertion order is kept for replay.
     */
    private final Map<String[],String[]> mRenameMap = new LinkedHashMap<>();
    private boolean mConvertCamelCase = false;

    private String mUuidColumnSeparator = null;
    private String[] mUuidColumns = null;

    public JsonContentShim convertCamelCase(boolean camelCase) {
        mConvertCamelCase = camelCase;
        return this;
    }

    public JsonContentShim rename(String oldName, String... newName) {
        if (newName.length == 0) throw new IllegalArgumentException("a rename target is required");
        mRenameMap.put(new String[]{oldName}, newName);
        return this;
    }

    /**
     * Replaces any earlier column set; once set, uuid joins these columns instead of generating a
     * random value.
     */
    public JsonContentShim joinColumnsAsUuid(String separator, String... columns) {
        if (columns.length < 2) throw new IllegalArgumentException("two or more columns are required");

        mUuidColumnSeparator = separator;
        mUuidColumns = columns;

        return this;
    }

    @Override
    public void validate(ContentValues values) {}

    @Override
    public String uuid(ContentValues values) {
        return (mUuidColumns == null ? generateUUID() : joinUUID(values));
    }

    @Override
    public String serialize(ContentValues values) {
        JSONObject jo = JsonContent.toJSON(values);
        externalize(jo);
        return jo.toString();
    }

    @Override
    public void deserialize(String content, ContentValues values) {
        JSONObject jo = JsonContent.toJSONObject(content);
        internalize(jo);
        JsonContent.toValues(jo, values);
    }

    private static final int UUID_BITS = 64;
    private static final int UUID_RADIX = 32;
    // maximum number of base-32 digits for a 64-bit value
    private static final int UUID_LENGTH = 13;
    /**
     * Thirteen zeros, used to left-pad base-32 strings shorter than UUID_LENGTH.
     */
    private static final String UUID_FILL;

    static {
        StringBuilder uuidFillBuilder = new StringBuilder();
        for (int i = 0; i < UUID_LENGTH; i++) uuidFillBuilder.append('0');
        UUID_FILL = uuidFillBuilder.toString();
    }

    /**
     * Holder class, so the SecureRandom is created only when the first uuid is generated.
     */
    private static class SecureRandomHolder {
        public static final SecureRandom INSTANCE = new SecureRandom();
    }

    public String generateUUID() {
        // 64 random bits give a value below 2^64, which needs at most 13 base-32 digits since
        // 32^13 is 2^65; shorter results are left-padded, so a value of 31 becomes "V" and then
        // twelve zeros followed by "V", keeping every uuid 13 characters long.
        String uuid = new BigInteger(UUID_BITS, SecureRandomHolder.INSTANCE).toString(UUID_RADIX).toUpperCase(Locale.US);
        return (uuid.length() == UUID_LENGTH) ? uuid : UUID_FILL.substring(uuid.length()) + uuid;
    }

    public String joinUUID(ContentValues values) {
        StringBuilder builder = new StringBuilder();
        for (String column : mUuidColumns) {
            // A separator is added only once something has been written, so with separator "-" and
            // columns a and b: a="x" with b missing gives "x-", while a missing with b="y" gives
            // "y".
            if (builder.length() > 0) builder.append(mUuidColumnSeparator);
            String value = values.getAsString(column);
            if (value != null) builder.append(value);
        }
        return builder.toString();
    }

    public void externalize(JSONObject jo) {
        for (Map.Entry<String[],String[]> rename : mRenameMap.entrySet()) {
            JsonContent.renameObject(jo, rename.getKey(), rename.getValue());
        }
        if (mConvertCamelCase) {
            JsonContent.keysToCamelCase(jo);
        }
    }

    public void internalize(JSONObject jo) {
        if (mConvertCamelCase) {
            // Camel case is reverted first, mirroring externalize where it ran last.
            JsonContent.keysFromCamelCase(jo);
        }
        List<Map.Entry<String[],String[]>> renames = new ArrayList<>(mRenameMap.entrySet());
        // Renames are undone last-first, so a chain such as a to b and then b to c unwinds through
        // b back to a.
        Collections.reverse(renames);
        for (Map.Entry<String[],String[]> rename : renames) {
            JsonContent.renameObject(jo, rename.getValue(), rename.getKey());
        }
    }

}
