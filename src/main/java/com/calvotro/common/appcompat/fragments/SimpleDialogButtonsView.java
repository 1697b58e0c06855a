/*
 * A ViewGroup that inflates a confirm and a cancel button and arranges them side by side or
 * stacked. A button is made visible only when setPositiveButton or setNegativeButton receives
 * non-empty text. onMeasure chooses the arrangement and stores it in isVerticalLayout, and
 * onLayout reads that flag, so a measure pass must come before each layout.
 */
package com.calvotro.common.appcompat.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calvotro.common.appcompat.R;

public class SimpleDialogButtonsView extends ViewGroup {

    private Button positiveButton;
    private Button negativeButton;
    /**
     * Pixel gap read from resources in init: it separates the stacked buttons and is the space
     * left between the two side-by-side buttons.
     */
    private int defaultPadding;

    // Measured value
    private boolean isVerticalLayout = false;

    public SimpleDialogButtonsView(Context context) {
        super(context);
        init(context);
    }

    public SimpleDialogButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleDialogButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true adds the layout's views under this group, so the
        // findViewById calls below find the buttons among the descendants.
        LayoutInflater.from(context).inflate(R.layout.simple_dialog_buttons_view, this, true);
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.defaultPadding);

        positiveButton = (Button) findViewById(R.id.simple_dialog_confirm_button);
        negativeButton = (Button) findViewById(R.id.simple_dialog_cancel_button);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        // Null or empty text leaves visibility, text and listener unchanged, so this call cannot
        // hide a button that is already shown.
        if (!TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setText(text);
            positiveButton.setOnClickListener(listener);
        }
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setText(text);
            negativeButton.setOnClickListener(listener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = 0;
        // With both buttons visible, the positive button's natural width decides the mode: for
        // widthSize 600 and defaultPadding 16, availableWidth is 584 and half is 292, so a
        // positive button wanting 300 pixels switches to the stacked layout.
        if (negativeButton.getVisibility() == VISIBLE && positiveButton.getVisibility() == VISIBLE) {
            int availableWidth = widthSize - defaultPadding;
            positiveButton.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
            // Only the positive button is tested; the negative button's width does not affect the
            // choice.
            isVerticalLayout = positiveButton.getMeasuredWidth() > availableWidth / 2;
            if (isVerticalLayout) {
                // Stacked: each button takes the full width, and the height is both heights plus
                // one gap.
                positiveButton.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                negativeButton.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                measuredHeight = positiveButton.getMeasuredHeight() + defaultPadding + negativeButton.getMeasuredHeight();
            } else {
                // Side by side: each button gets exactly half of availableWidth, and the row
                // height comes from the positive button alone.
                positiveButton.measure(MeasureSpec.makeMeasureSpec(availableWidth / 2, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                negativeButton.measure(MeasureSpec.makeMeasureSpec(availableWidth / 2, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                measuredHeight = positiveButton.getMeasuredHeight();
            }
        } else {
            // With one button visible it spans the full width; with none visible the measured
            // height stays 0.
            if (positiveButton.getVisibility() == VISIBLE) {
                positiveButton.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                measuredHeight = positiveButton.getMeasuredHeight();
            }
            if (negativeButton.getVisibility() == VISIBLE) {
                negativeButton.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                measuredHeight = negativeButton.getMeasuredHeight();
            }
        }
        // The width is always the spec size, whichever branch ran.
        setMeasuredDimension(widthSize, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = 0;
        int paddingTop = 0;
        int myWidth = r - l;
        int myHeight = b - t;

        // Stacked: the positive button sits on top, from 0 to its height, then the gap, then the
        // negative button; heights of 48 and a gap of 16 give 0–48 and 64–112.
        if (isVerticalLayout) {
            paddingTop += positiveButton.getMeasuredHeight();
            positiveButton.layout(paddingLeft, 0, paddingLeft + myWidth, paddingTop);
            paddingTop += defaultPadding;
            paddingTop += negativeButton.getMeasuredHeight();
            negativeButton.layout(paddingLeft, paddingTop - negativeButton.getMeasuredHeight(), paddingLeft + myWidth, paddingTop);
        } else {
            // Side by side: the negative button is pinned left and the positive button right, both
            // at full height, leaving the unused middle as the gap. A single button measured at
            // full width fills the row.
            if (negativeButton.getVisibility() == VISIBLE) {
                negativeButton.layout(paddingLeft, paddingTop, paddingLeft + negativeButton.getMeasuredWidth(), myHeight);
            }
            if (positiveButton.getVisibility() == VISIBLE) {
                positiveButton.layout(myWidth - positiveButton.getMeasuredWidth(), paddingTop, myWidth, myHeight);
            }
        }
    }


    /**
     * Returns the inflated button so callers can change it directly.
     */
    public Button getPositiveButton() {
        return positiveButton;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

}
