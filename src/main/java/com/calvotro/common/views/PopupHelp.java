/*
 * Hides or reveals a block of help text with a height animation. Each constructor starts the frame
 * hidden, inflates a layout holding the text view and, outside the layout editor, shows the text
 * named by the android:text attribute. Each toggle call flips a shown flag. Showing grows the
 * height from zero to the measured content height over 250 ms; hiding shrinks it from the current
 * height and then hides the view.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvotro.common.R;

/**
 * View Group to display popup help. Use inside of layout as any other view.
 */
public class PopupHelp extends FrameLayout {
    /**
     * Looked up only outside edit mode, so it stays null in the layout editor.
     */
    private TextView textView;

    /**
     * Records what the last toggle asked for. It starts false to match the GONE visibility that
     * every constructor sets.
     */
    private boolean shown = false;


    public PopupHelp(Context context) {
        super(context);
        setVisibility(GONE);
        init(context, null);

    }

    public PopupHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        init(context, attrs);
    }

    public PopupHelp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(GONE);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.popup_help, this, true);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupHelp);

        if(!isInEditMode()) {

            textView = (TextView) findViewById(R.id.help_text);

            // A value of -1 means no text resource was given, and then no text is set here.
            int textId = a.getResourceId(R.styleable.PopupHelp_android_text, -1);

            if (textId != -1) {
                setText(context.getString(textId));
            }
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }


    public TextView getTextView() {
        return textView;
    }

    public void toggle() {
        shown = !shown;

        toggle(shown);
    }

    private void toggle(boolean b) {
        if (!b) {
            collapse();
        } else {
            expand();
        }
    }

    private void expand() {

        // The measured height becomes the target that the animation grows to.
        measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final int targetHeight = getMeasuredHeight();

        // The height starts at zero before the view becomes visible, so the first frame is not
        // drawn at full size.
        getLayoutParams().height = 0;
        setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // A 200 px target at interpolated time 0.5 gives 100 px. On the last frame the
                // height returns to WRAP_CONTENT, so later content changes can resize the view.
                getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        startAnimation(a);
    }

    private void collapse() {

        final int initialHeight = getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than set to zero height; expand
                // resets the height to zero anyway.
                if (interpolatedTime == 1) {
                    setVisibility(View.GONE);
                } else {
                    getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        startAnimation(a);
    }
}
