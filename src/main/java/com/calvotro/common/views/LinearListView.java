/*
 * Renders every item of a ListAdapter as a direct child of this LinearLayout, with no view
 * recycling. setAdapter moves the data-set observer to the new adapter and rebuilds. Every later
 * change or invalidation rebuilds all children from scratch. Optional 1-pixel gray dividers go
 * between items, an empty view shows when there are none, and clicks on enabled items reach an
 * AdapterView.OnItemClickListener.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calvotro.common.R;

public class LinearListView extends LinearLayout {

  protected ListAdapter adapter = null;
  protected View emptyView = null;
  protected AdapterView.OnItemClickListener onItemClickListener = null;

  protected boolean showDividers = true;

  private final DataSetObserver observer = new DataSetObserver() {

    @Override
    public void onChanged() {
      build();
    }

    @Override
    public void onInvalidated() {
      build();
    }
  };

  public LinearListView(Context context) {
    super(context);
  }

  public LinearListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LinearListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    this.onItemClickListener = listener;
  }

  public void setAdapter(ListAdapter adapter) {
    if (this.adapter != null) {
      // Unregistering stops the old adapter from rebuilding this view.
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    removeAllViews();
    // Runs even for a null adapter, so the empty view still appears.
    build();
    if (adapter != null) {
      adapter.registerDataSetObserver(observer);
    }
  }

  public void setEmptyView(View view) {
    view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Only stored; it appears on the next build.
    this.emptyView = view;
  }

  public void setShowDividers(boolean showDividers) {
    this.showDividers = showDividers;
  }

  protected void build() {
    removeAllViews();
    if (adapter == null || adapter.getCount() == 0) {
      if (this.emptyView != null) {
        addView(this.emptyView);
      }
    } else {
      int size = adapter.getCount();
      for (int i = 0; i < size; i++) {
        final int position = i;
        // Passes null convertView and parent, so each build asks the adapter for fresh views.
        final View itemView = adapter.getView(position, null, null);
        itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (adapter.isEnabled(position)) {
          itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Rechecked at click time because enabled state can change before the next rebuild.
              if (!adapter.isEnabled(position)) {
                return;
              }
              if (onItemClickListener == null) {
                return;
              }

              // The parent is null and the id is the view's own id, not the adapter's item id.
              onItemClickListener.onItemClick(null, itemView, position, itemView.getId());
            }
          });
        }

        addView(itemView);
        // Dividers go only between items, e.g. three items get two.
        if (showDividers && position < size - 1) {
          View divider = new View(getContext());
          divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
          divider.setBackgroundColor(getResources().getColor(R.color.gray));
          addView(divider);
        }
      }
    }
    requestLayout();
  }
}
