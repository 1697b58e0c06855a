/*
 * Exposes a Cursor as a for-each sequence of T, converting each row through a ContentType as it is
 * reached. Iteration moves the shared cursor itself, so an iterator holds no state other than
 * whether a current row exists. The caller owns closing the cursor through close().
 */
package com.calvotro.content;

import android.database.Cursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CursorIterable<T> implements Iterable<T> {

    private final Cursor mCursor;
    private final ContentType<T> mContentType;

    public CursorIterable(Cursor cursor, ContentType<T> type) {
        mCursor = cursor;
        mContentType = type;
    }

    public int size() {
        return mCursor.getCount();
    }

    public void close() {
        mCursor.close();
    }

    @Override
    public Iterator<T> iterator() {
        // Every new iterator calls moveToFirst, so iterating again restarts at the first row; two
        // iterators used at once move the same cursor.
        return new CursorIterator();
    }

    private class CursorIterator implements Iterator<T> {

        private boolean hasNext;

        public CursorIterator() {
            hasNext = mCursor.moveToFirst();
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public T next() {
            if (hasNext == false) {
                throw new NoSuchElementException();
            }
            T next = mContentType.fromCursor(mCursor);
            // The cursor advances only after the current row is converted, and the result of
            // moveToNext becomes the next hasNext answer.
            hasNext = mCursor.moveToNext();
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() is not supported over a Cursor");
        }
    }

}
