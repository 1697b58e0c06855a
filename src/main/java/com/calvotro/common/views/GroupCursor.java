package com.calvotro.common.views;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;
import android.util.SparseArray;

/**
 * This class is responsible for holding an array of {@link FilteredCursor}s.
 */
public class GroupCursor extends FilteredCursor {
  
  /** Used to keep track of the column values used to group cursors */
  private SparseArray<String> mGroupByColumnValues = new SparseArray<String>();
  
  /** Used to hold the array of children cursors */
  private SparseArray<FilteredCursor> mChildrenCursors = new SparseArray<FilteredCursor>();
  
  /**
   * Use this to get an {@link GroupCursor} found nested inside a {@link CursorWrapper},
   * or the GroupCursor directly if the given cursor was a GroupCursor.
   * @param cursor A {@link Cursor} from which a GroupCursor can be extracted.
   * @return The GroupCursor associated with the cursor; null if it doesn't exist.
   */
  public static GroupCursor unwrapGroupCursor(Cursor cursor) {
    // A GroupCursor is found only while each layer is a CursorWrapper; a non-wrapper ends the
    // search with null.
    while (cursor instanceof CursorWrapper) {
      if (cursor instanceof GroupCursor) {
        return (GroupCursor) cursor;
      }
      cursor = ((CursorWrapper) cursor).getWrappedCursor();
    }
    return null;
  }

  public String getChildrenGroupValue() {
    // Keyed by the current position; a missing entry gives null, which marks a child-only
    // position.
    return mGroupByColumnValues.get(getPosition());
  }
  
  /**
   * @param position the ith cursor we are trying to find.
   * @return whether it is a child only cursor.
   */
  public boolean isChildOnlyPosition(int position) {
    // This moves the cursor; callers that depend on the current position must restore it.
    if (!moveToPosition(position)) {
      throw new CursorIndexOutOfBoundsException(position, getCount());
    }
    return getChildrenGroupValue() == null;
  }
  
  @Override
  public void close() {
    // Child cursors are closed before this cursor itself.
    int nSize = mChildrenCursors.size();
    for (int i = 0; i < nSize; i++) {
      FilteredCursor childCursor = mChildrenCursors.valueAt(i);
      childCursor.close();
    }
    super.close();
  }
}
