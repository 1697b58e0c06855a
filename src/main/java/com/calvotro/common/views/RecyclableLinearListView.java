package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calvotro.common.R;

public class RecyclableLinearListView extends LinearListView {
	public RecyclableLinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclableLinearListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecyclableLinearListView(Context context) {
		super(context);
	}

	/**
	 * Builds each item's view (using adapter) and adds to superclass.
	 *
	 */
	@Override
	protected void build() {
		// A null or empty adapter drops every recycled view and shows only emptyView, if set.
		if ((adapter == null) || (adapter.getCount() == 0)) {
            removeAllViews();
            if (emptyView != null) {
                addView(emptyView);
            }
			requestLayout();
			return;
		}

        int viewCount = getChildCount();
        // Old children are hidden first; any not reused below stay in the layout, hidden.
        for(int i = 0; i < viewCount; i++) {
            final View child = getChildAt(i);
            child.setVisibility(GONE);
        }

        // Existing children (item views and dividers) are consumed from the front for recycling
        int x = getChildCount();

		int itemCount = adapter.getCount();
		for (int i = 0; i < itemCount; i++) {
            View recycleView = null;
			// remember the position for the onClick
			final int position = i;

            // Do the remove before the get because
            // In order to add a view, we MUST remove it from previous position first
            // otherwise you get an illegal view state exception
            while (x > 0 && recycleView == null) {
                // Old dividers are discarded, not reused; fresh ones are added after each item.
                if ("divider".equals(getChildAt(0).getTag()) || getChildAt(0) == emptyView) {
                    removeViewAt(0);
                } else {
                    recycleView = getChildAt(0);
                    recycleView.setVisibility(VISIBLE);
                    removeViewAt(0);
                }
                x--;
            }

            // recycleView is null once the old children run out, so the adapter must then create a
            // new view.
            final View itemView = adapter.getView(i, recycleView, null);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// get the view's enabled state from the adapter
					// if disabled, don't do anything
					if (!adapter.isEnabled(position)) {
						return;
					}

					// no parent, pass the current view that was clicked
					if (onItemClickListener == null) {
						return;
					}
					// The parent argument is null because this is not an AdapterView, and the id
					// passed is the view id, not the adapter item id.
					onItemClickListener.onItemClick(null, itemView, position, itemView.getId());
				}
			});
            addView(itemView);

			// if necessary, add the divider
			if (showDividers) {
				// No divider after the last item, so n items get n-1 dividers.
				if (position < (itemCount - 1)) {
                    View v = new View(getContext());
					v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
					v.setBackgroundColor(getResources().getColor(R.color.gray));
                    // The tag lets the next build() tell dividers from item views.
                    v.setTag("divider");
                    addView(v);
				}
			}
		}
		requestLayout();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}
}
