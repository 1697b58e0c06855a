/*
 * Describes one recorded change to an item of a view, stored as a row of the mutation view: its
 * type, state, view name, item uuid, UTC timestamp and the JSON content after and before the
 * change. New mutations come only from Type.build, which checks the content against the type and
 * starts them PENDING; stored rows come back through fromValues, and toValues writes the same
 * columns out. Timestamps are written and read through one shared formatter, guarded by locking on
 * it.
 */
package com.calvotro.content.sync;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.calvotro.content.JsonContent;
import com.calvotro.content.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Mutation implements BaseColumns{

    /* META */
    public static final String CONTENT_DIRECTORY = "_nsync_mutation";
    public static final View VIEW = SyncProvider.BASE_SCHEMA.getView(CONTENT_DIRECTORY);

    /* COLUMNS */
    // built in: _id
    public static final String TYPE = "type";
    public static final String STATE = "state";
    public static final String VIEW_NAME = "view_name";
    public static final String ITEM_UUID = "item_uuid";
    public static final String DATE_TIME = "date_time";
    public static final String NEW_CONTENT = "new_content";
    public static final String OLD_CONTENT = "old_content";

    /* TYPES */
    public enum Type {
        INSERT, UPDATE, DELETE, FAULT;

        /**
         * INSERT and UPDATE need new content and INSERT forbids old content; DELETE and FAULT
         * accept either as null. A null dateTime becomes the current time, so every built mutation
         * has a timestamp, and its id stays null until a row is read back through fromValues.
         */
        public Mutation build(String viewName, String itemUuid, String dateTime, String newContent, String oldContent) {
            if (newContent == null && ((this == INSERT) || (this == UPDATE))) {
                throw new IllegalArgumentException("new content cannot be null for " + this.name());
            }
            if (oldContent != null && (this == INSERT)) {
                throw new IllegalArgumentException("old content must be null for " + this.name());
            }
            if (dateTime == null) dateTime = formatDateTime(); // ensure non-null after this point

            Mutation mutation = new Mutation();
            mutation.mType = this;
            mutation.mState = State.PENDING;
            mutation.mViewName = viewName;
            mutation.mItemUuid = itemUuid;
            mutation.mDateTime = dateTime;
            mutation.mNewContent = newContent;
            mutation.mOldContent = oldContent;

            return mutation;
        }
    }

    /* MUTATION STATES */
    public enum State {
        PENDING, //waiting to be applied
        APPLIED, //have found their way to another view
        ABORTED //discarded or otherwise unapplied
    }

    /* DATE AND TIME */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    static {
        // SimpleDateFormat keeps mutable state and is not thread-safe, so each use below locks on
        // this instance; the pattern is zero-padded and fixed-width, and pinning UTC makes stored
        // times independent of the device's time zone.
        DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Mutation() {
        // only ever created by the static build method or static fromValues method
    }

    private Long mId;
    private Type mType;
    private State mState;
    private String mViewName;
    private String mItemUuid;
    private String mDateTime;
    private String mNewContent;
    private String mOldContent;

    public Long getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public State getState() {
        return mState;
    }

    public String getViewName() {
        return mViewName;
    }

    public String getItemUuid() {
        return mItemUuid;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public String getNewContent() {
        return mNewContent;
    }

    public String getOldContent() {
        return mOldContent;
    }

    public void getNewContentValues(ContentValues values) {
        // The caller's ContentValues may be reused, and clearing keeps keys from an earlier
        // mutation from leaking in; null content leaves it empty.
        values.clear(); // ensure this is empty to accept values
        if (getNewContent() != null) JsonContent.toValues(getNewContent(), values);
    }

    public void getOldContentValues(ContentValues values) {
        values.clear(); // ensure this is empty to accept values
        if (getOldContent() != null) JsonContent.toValues(getOldContent(), values);
    }

    public void toValues(ContentValues values) {
        values.clear();
        // _id is written only when known, so a built mutation inserts as a new row while one read
        // back keeps its row id.
        if (getId() != null) values.put(_ID, getId());
        // Enum names are stored as text, which fromValues reads back with valueOf.
        values.put(TYPE, getType().name());
        values.put(STATE, getState().name());
        values.put(VIEW_NAME, getViewName());
        values.put(ITEM_UUID, getItemUuid());
        values.put(DATE_TIME, getDateTime());
        values.put(NEW_CONTENT, getNewContent());
        values.put(OLD_CONTENT, getOldContent());
    }

    public static Mutation fromValues(ContentValues values) {
        Mutation mutation = new Mutation();
        if (values.containsKey(_ID)) mutation.mId = values.getAsLong(_ID);
        // valueOf throws if the stored name is null or unknown, so a row with a bad type or state
        // fails the whole read.
        mutation.mType = Type.valueOf(values.getAsString(TYPE));
        mutation.mState = State.valueOf(values.getAsString(STATE));
        mutation.mViewName = values.getAsString(VIEW_NAME);
        mutation.mItemUuid = values.getAsString(ITEM_UUID);
        mutation.mDateTime = values.getAsString(DATE_TIME);
        mutation.mNewContent = values.getAsString(NEW_CONTENT);
        mutation.mOldContent = values.getAsString(OLD_CONTENT);
        return mutation;
    }

    public static String formatDateTime() {
        return formatDateTime(new Date());
    }

    public static String formatDateTime(long timeInMillis) {
        return formatDateTime(new Date(timeInMillis));
    }

    public static String formatDateTime(Date date) {
        synchronized (DATE_TIME_FORMAT) {
            return DATE_TIME_FORMAT.format(date);
        }
    }

    public static Date parseDateTime(String dateTime) {
        try {
            synchronized (DATE_TIME_FORMAT) {
                return DATE_TIME_FORMAT.parse(dateTime);
            }
        } catch (Exception e) {
            // Any parse failure, including a null or malformed string, gives the epoch (time zero)
            // instead of throwing.
            return new Date(0);
        }
    }

}
