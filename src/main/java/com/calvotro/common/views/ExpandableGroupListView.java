package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableGroupListView extends ExpandableListView {

  private OnChildClickListener mOnChildClickListener;

  public ExpandableGroupListView(Context context) {
    super(context);
  }

  public ExpandableGroupListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ExpandableGroupListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * To turn a group item into a selectable, pressable item, we do 2 things.
   * <ul>
   * <li>Use a {@link GroupCursorTreeAdapter} so that {@link GroupCursorTreeAdapter#getGroupType(int)} returns 0 for child-only positions
   * <li>Wrap the OnGroupClickListener so that clicks on those positions go to the OnChildClickListener
   * </ul>
   */
  @Override
  public void setOnGroupClickListener(final OnGroupClickListener listener) {
    // A null listener is passed through unwrapped, so child-only positions then get the list's
    // default group handling.
    super.setOnGroupClickListener(listener != null ?
        new OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
          long id) {
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        // Other adapters have no child-only positions and go straight to the caller's listener.
        if (adapter instanceof GroupCursorTreeAdapter) {
          GroupCursorTreeAdapter groupAdapter = (GroupCursorTreeAdapter) adapter;
          int itemType = groupAdapter.getGroupType(groupPosition);

          // Type 0 is a child-only position; it is reported as child 0 of that group, with the
          // group's id.
          if (itemType == 0) {
            // No group expansion, just send the onChildClickListener's call.
            if (mOnChildClickListener != null) {
              playSoundEffect(SoundEffectConstants.CLICK);
              return mOnChildClickListener
                  .onChildClick(parent, v, groupPosition, 0, id);
            }
            // Returning false leaves the click to the list's default group behaviour.
            return false;
          }
        }
        return listener.onGroupClick(parent, v, groupPosition, id);
      }
    } : listener);
  }

  /**
   * Keep a reference to the OnChildClickListener for use by {@link ExpandableGroupListView#setOnGroupClickListener(OnGroupClickListener)}.
   */
  @Override
  public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
    super.setOnChildClickListener(onChildClickListener);
    // Stored so the wrapper uses the child listener current at click time, whichever listener was
    // set first.
    mOnChildClickListener = onChildClickListener;
  }

}
