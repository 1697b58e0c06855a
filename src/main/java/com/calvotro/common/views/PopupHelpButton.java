/*
 * Shows or hides the PopupHelp whose id is given in the help attribute. Setup pads the left edge
 * and sets the help icon. Only when XML attributes are present does it read the target id and
 * install a click handler. The PopupHelp is looked up each time the button attaches to a window.
 */
package com.calvotro.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.calvotro.common.R;

public class PopupHelpButton extends ImageView {
    private int popupHelpId = -1;
    private PopupHelp popupHelp = null;
    private boolean selected = false;

    public PopupHelpButton(Context context) {
        super(context);
        init(context, null);
    }

    public PopupHelpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PopupHelpButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setPadding(getDimenDp(R.dimen.halfPadding), 0, 0, 0);
        setImageResource(R.drawable.help_popup_button);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupHelpButton);

            popupHelpId = a.getResourceId(R.styleable.PopupHelpButton_help, -1);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing before attachment or when no view has the id. Otherwise
                    // the button's selected state and the popup flip together.
                    if (popupHelp != null) {
                        selected = !selected;
                        setSelected(selected);
                        popupHelp.toggle();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            // Requires the context to be an Activity and searches the whole activity window for
            // the id.
            popupHelp = (PopupHelp) ((Activity) getContext()).findViewById(popupHelpId);
        }
    }

    private int getDimenDp(final int res) {
        // Truncates the dimension to whole pixels, then scales it by the screen density.
        return (int) (((int)getResources().getDimension(res) * getResources().getDisplayMetrics().density));
    }
}
