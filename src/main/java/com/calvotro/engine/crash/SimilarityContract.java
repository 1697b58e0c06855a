package com.calvotro.engine.crash;

import android.content.ContentResolver;
import android.provider.BaseColumns;

/**
 * Column names and MIME types shared by SimilarityProvider and its callers. CONTENT_DIRECTORY
 * doubles as the table name and the URI path, so CONTENT_TYPE is
 * "vnd.android.cursor.dir/similarity".
 */
public final class SimilarityContract {

    /**
     * <p>Column definitions for the Similarity table.</p>
     */
    public static interface SimilarityColumns {
        /**
         * <p>(TEXT) The type identifier (not enforced through column constraints).</p>
         */
        public static final String TYPE = "type";

        /**
         * <p>(TEXT) The string to compare when comparing to new samples.</p>
         */
        public static final String STRING = "string";

        /**
         * <p>(INTEGER) The number of similar strings found.</p>
         */
        public static final String COUNT = "count";

        /**
         * <p>(INTEGER) The last time the similarity count was updated (milliseconds since epoch).</p>
         */
        public static final String TIME = "time";
    }

    /**
     * <p>Provider definitions for the Similarity table.</p>
     */
    public static final class Similarity implements BaseColumns, SimilarityColumns {
        /**
         * Holds constants only and is never instantiated.
         */
        private Similarity() {}

        /**
         * <p>
         * The content directory.
         * </p>
         */
        public static final String CONTENT_DIRECTORY = "similarity";

        /**
         * <p>
         * The MIME type of the content directory.
         * </p>
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_DIRECTORY;

        /**
         * <p>
         * The MIME type of a single item in the content directory.
         * </p>
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_DIRECTORY;
    }
}
