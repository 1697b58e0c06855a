/*
 * Vertically stacks RemoteViews delivered by broadcast intents. The receiver reads a view id and a
 * RemoteViews extra from each intent and passes them to updateRemoteViews. That method acts only
 * on ids in the active set. The first update for an id adds a 160 dp frame holding the inflated
 * views, tagged with the sending package. Later updates replace that frame's content only when
 * they come from the same package.
 */
package com.calvotro.common.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;

import com.calvotro.common.analytics.ALog;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteViewsGroup extends LinearLayout {

    private static final String TAG = RemoteViewsGroup.class.getSimpleName();
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Always this view; remote content is applied to it and searched within it.
     */
    private LinearLayout mRemoteGroup = this;
    private boolean mRemoteViewsRegistered = false;
    /**
     * Only ids in this set are shown, and updates for any other id are dropped.
     */
    private HashSet<Integer> mActiveViewIds = new HashSet<Integer>();

    public RemoteViewsGroup(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public RemoteViewsGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public RemoteViewsGroup(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }


    private final BroadcastReceiver mRemoteViewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {

            // A missing view id reads as 0.
            final int viewId = i.getIntExtra("clover.intent.extra.VIEW_ID", 0);
            final RemoteViews rv = (RemoteViews) i.getParcelableExtra("clover.intent.extra.REMOTE_VIEWS");
            if (rv == null) {
                ALog.w(this, "Intent is missing RemoteViews extra: %s", "clover.intent.extra.REMOTE_VIEWS");
                return;
            }

            updateRemoteViews(rv, viewId);


        }
    };

    private void updateRemoteViews(final RemoteViews rv, final int viewId) {
        if (!mActiveViewIds.contains(viewId)) {
            return;
        }

        ViewParent parent = getParent();
        // A wrapping ScrollView becomes visible once content arrives.
        if (parent instanceof ScrollView) {
            ((ScrollView) parent).setVisibility(View.VISIBLE);
        }

        // The remote views are inflated before the container check, so this happens even when a
        // package mismatch later ignores the update.
        View view = rv.apply(getContext(), mRemoteGroup);
        FrameLayout remoteContainer = (FrameLayout) mRemoteGroup.findViewById(viewId);
        if (remoteContainer == null) {
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        dipsToPixels(160));
            remoteContainer = new FrameLayout(getContext());
            remoteContainer.setLayoutParams(layoutParams);
            remoteContainer.addView(view);
            // Giving the container the view id lets findViewById find it on the next update.
            remoteContainer.setId(viewId);
            // Records the package that first filled this container, for comparison on later
            // updates.
            remoteContainer.setTag(rv.getPackage());
            // With no children the index is -1 and getChildAt returns null, so no margin is set.
            // Otherwise the previous last child gets top gravity and an 8 dp bottom margin to
            // space it from the new frame.
            View lastView = mRemoteGroup.getChildAt(getChildCount() - 1);
            if (lastView != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lastView.getLayoutParams();
                lp.gravity = Gravity.TOP;
                lp.bottomMargin = dipsToPixels(8);
                lastView.setLayoutParams(lp);
            }
            mRemoteGroup.addView(remoteContainer);

        } else {
            // Switching a container to Remote Views from another package is not supported.
            if(rv.getPackage().equals(remoteContainer.getTag())) {
                remoteContainer.removeAllViews();
                remoteContainer.addView(view);
            }

        }
    }

    /**
     * Treats the value as dips and truncates the pixel result, so 160 at density 2.0 gives 320.
     */
    private int dipsToPixels(float pixels) {
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                pixels, getResources().getDisplayMetrics());
        return dp;
    }

}
