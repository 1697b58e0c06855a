package com.calvotro.common.views;

import android.widget.BaseExpandableListAdapter;

public abstract class GroupCursorTreeAdapter extends BaseExpandableListAdapter {
  /** A special cursor that knows how to group and hide children cursors */
  private GroupCursor mCursor; // read-only
  
  /**
   * Returns 1 for a group position and 0 for a position that holds only a child.
   */
  @Override
  public int getGroupType(int groupPosition) {
    // Moves the cursor; throws CursorIndexOutOfBoundsException for positions outside the cursor.
    return !GroupCursor.unwrapGroupCursor(getCursor()).isChildOnlyPosition(groupPosition) ?
        1 : 0;
  }
  
  public GroupCursor getCursor() {
    return mCursor;
  }
}
