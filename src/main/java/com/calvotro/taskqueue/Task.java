/*
 * Holds one queued HTTP request as an immutable value: the target uri, the method, an optional
 * employee id, a body given as text or as a file, and the queue's bookkeeping of state, last
 * update time, try count and whether the body is encrypted. The nested Builder assembles values,
 * can encrypt the body, and can rebuild a task from a database cursor row. toValues turns a task
 * back into column values for the tasks table. Equality and hashing ignore the body once it is
 * encrypted. A task can also be recreated from a Parcel through CREATOR.
 */
package com.calvotro.taskqueue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calvotro.common2.ReflectiveToString;
import com.calvotro.http.BaseCloverRequest.Method;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

public class Task implements Parcelable {
    /**
     * Parcelable factory; each task is rebuilt through the Parcel constructor below.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    public final String uri;
    public final Method method;
    public final String employeeId;
    public final String postData;
    public final File postFile;
    /**
     * Boxed and nullable like the other bookkeeping fields; null means unset, so toValues leaves
     * the column out and the table default applies.
     */
    public final TaskState state;
    public final Timestamp updated;
    public final Integer tries;
    public final Boolean encrypted;

    /**
     * Only the Builder calls this, so any field may arrive as null.
     */
    private Task(String uri, Method method, String employeeId, String postData, File postFile,
            TaskState state, Timestamp updated, Integer tries, Boolean encrypted) {
        this.uri = uri;
        this.method = method;
        this.employeeId = employeeId;
        this.postData = postData;
        this.postFile = postFile;
        this.state = state;
        this.updated = updated;
        this.tries = tries;
        this.encrypted = encrypted;
    }

    /**
     * Reads fields in declaration order; method, state and updated are parsed from strings, so a
     * value that is not an enum name or a valid timestamp throws here.
     */
    public Task(Parcel in) {
        uri = in.readString();
        method = Method.valueOf(in.readString());
        employeeId = in.readString();
        postData = in.readString();
        postFile = new File(in.readString());
        state = TaskState.valueOf(in.readString());
        updated = Timestamp.valueOf(in.readString());
        tries = (Integer) in.readSerializable();
        encrypted = in.readInt() != 0;
    }

    /**
     * Null fields are omitted so the table's column defaults fill them in; for example, a task
     * built with only a uri and GET yields just {uri, method} and is stored as PENDING, with the
     * current timestamp, 0 tries and encrypted 0.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        if (uri != null) {
            values.put("uri", uri);
        }
        if (method != null) {
            values.put("method", method.name());
        }
        if (employeeId != null) {
            values.put("employee_id", employeeId);
        }
        if (postData != null) {
            values.put("post_data", postData);
        }
        if (postFile != null) {
            values.put("post_file", postFile.getAbsolutePath());
        }
        if (state != null) {
            values.put("state", state.name());
        }
        if (updated != null) {
            // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form that Timestamp.valueOf in
            // Builder.cursor parses back.
            values.put("updated", updated.toString());
        }
        if (tries != null) {
            values.put("tries", tries);
        }
        if (encrypted != null) {
            values.put("encrypted", encrypted ? 1 : 0);
        }
        return values;
    }

    @Override
    public String toString() {
        return new ReflectiveToString(this).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        if (employeeId != null ? !employeeId.equals(task.employeeId) : task.employeeId != null) return false;
        if (encrypted != null ? !encrypted.equals(task.encrypted) : task.encrypted != null) return false;
        if (method != task.method) return false;
        // post data is only compared when it is not encrypted
        if (!Boolean.TRUE.equals(encrypted) && (postData != null ? !postData.equals(task.postData) : task.postData != null)) return false;
        if (postFile != null ? !postFile.equals(task.postFile) : task.postFile != null) return false;
        if (state != task.state) return false;
        if (tries != null ? !tries.equals(task.tries) : task.tries != null) return false;
        if (updated != null ? !updated.equals(task.updated) : task.updated != null) return false;
        if (uri != null ? !uri.equals(task.uri) : task.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (employeeId != null ? employeeId.hashCode() : 0);
        // Mirrors equals: encrypted bodies add no term, so two tasks that are equal under equals
        // also hash alike.
        if (!Boolean.TRUE.equals(encrypted)) {
            result = 31 * result + (postData != null ? postData.hashCode() : 0);
        }
        result = 31 * result + (postFile != null ? postFile.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (updated != null ? updated.hashCode() : 0);
        result = 31 * result + (tries != null ? tries.hashCode() : 0);
        result = 31 * result + (encrypted != null ? encrypted.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static class Builder {
        private String uri = null;
        private Method method = null;
        private String employeeId = null;
        private String postData = null;
        private File postFile = null;
        private TaskState state = null;
        private Timestamp updated = null;
        private Integer tries = null;
        private Boolean encrypted = null;

        /**
         * Copies every field as stored, including an already encrypted body and its flag, so a
         * copy is not encrypted a second time.
         */
        public Builder task(Task task) {
            uri = task.uri;
            method = task.method;
            employeeId = task.employeeId;
            postData = task.postData;
            postFile = task.postFile;
            state = task.state;
            updated = task.updated;
            tries = task.tries;
            encrypted = task.encrypted;
            return this;
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder employeeId(String employeeId) {
            this.employeeId = employeeId;
            return this;
        }

        /**
         * Sets the body as plain text and resets encrypted to false.
         */
        public Builder postData(String postData) {
            return postData(postData, false);
        }

        /**
         * Stores the plain text first, then swaps in the ciphertext only if encrypt returns
         * non-null; when encryption fails, the body stays as plain text with encrypted false.
         */
        public Builder postData(String postData, boolean encrypt) {
            this.postData = postData;
            encrypted = false;
            if (encrypt) {
                String encryptedPostData = encrypt(postData);
                if (encryptedPostData != null) {
                    this.postData = encryptedPostData;
                    encrypted = true;
                }
            }
            return this;
        }

        public Builder postFile(File postFile) {
            this.postFile = postFile;
            return this;
        }

        public Builder state(TaskState state) {
            this.state = state;
            return this;
        }

        /**
         * Stamps the current wall-clock time.
         */
        public Builder updated() {
            this.updated = new Timestamp(System.currentTimeMillis());
            return this;
        }

        public Builder updated(Timestamp updated) {
            this.updated = updated;
            return this;
        }

        public Builder tries(Integer tries) {
            this.tries = tries;
            return this;
        }

        public Builder encrypted(Boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        /**
         * postData must run before encrypted here, because postData resets the flag to false;
         * reversed, a row stored as encrypted would load with encrypted false. Method.valueOf and
         * TaskState.valueOf throw on names they do not know.
         */
        public Builder cursor(Cursor cursor) throws IllegalArgumentException {
            // Read first so that a null path gives a null file instead of passing null to the File
            // constructor.
            String postFilePath = cursor.getString(cursor.getColumnIndex("post_file"));
            this.uri(cursor.getString(cursor.getColumnIndex("uri")))
                    .method(Method.valueOf(cursor.getString(cursor.getColumnIndex("method")))).
                    employeeId(cursor.getString(cursor.getColumnIndex("employee_id")))
                    .state(TaskState.valueOf(cursor.getString(cursor.getColumnIndex("state"))))
                    .updated(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated"))))
                    .tries(cursor.getInt(cursor.getColumnIndex("tries")))
                    .postData(cursor.getString(cursor.getColumnIndex("post_data")))
                    .postFile(postFilePath != null ? new File(postFilePath) : null)
                    .encrypted(cursor.getInt(cursor.getColumnIndex("encrypted"))!= 0);
            return this;
        }

        /**
         * Returns null for a null body or when encryption throws anything but an encoding error;
         * that error is rethrown, although UTF-8 and ASCII are charsets every Java platform must
         * support.
         */
        private static String encrypt(String postData) {
            if (postData != null) {
                try {
                    Encrypt encrypt = Encrypt.getInstance();
                    byte[] encryptedBytes = encrypt.pgpEncrypt(postData.getBytes("UTF-8"));
                    // The encrypted bytes are decoded as ASCII so they can be stored in the TEXT
                    // post_data column.
                    return new String(encryptedBytes, "ASCII");
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                catch (Exception e) {
                    Log.e("taskqueue", "encryption failed", e);
                }
            }
            return null;
        }

        public Task build() {
            return new Task(uri, method, employeeId, postData, postFile, state, updated, tries, encrypted);
        }
    }
}
