/*
 * Reports each change of the displayed child, with the new index, to an optional OnFlipped
 * callback. Asking for the child already shown neither flips nor notifies.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class SpinFlipper extends ViewFlipper {
    private OnFlipped mOnFlipped;

    public interface OnFlipped {
        void onFlipped(int position);
    }

    public SpinFlipper(Context context) {
        super(context);
    }

    public SpinFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Only flip and notify the callback when the displayed child actually changes.
        if (getDisplayedChild() != whichChild) {
            super.setDisplayedChild(whichChild);
            if (mOnFlipped != null) {
                // Runs after the flip, with the index as it was requested.
                mOnFlipped.onFlipped(whichChild);
            }
        }
    }

    /**
     * Passing null stops notifications.
     */
    public void setOnFlipped(OnFlipped onFlipped) {
        mOnFlipped = onFlipped;

    }

}
