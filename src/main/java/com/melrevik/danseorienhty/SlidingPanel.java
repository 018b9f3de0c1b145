/*
 * Provides a LinearLayout that hides with a fade animation, becomes GONE when the fade ends, and
 * shows again at once. The constructor reads the duration for this instance and loads the
 * animation. hide applies that duration and the end listener before starting the animation, while
 * show cancels any running animation and makes the panel visible. The hidden flag is saved in a
 * SavedState parcel as 1 or 0, so on restore the panel is set straight to GONE or VISIBLE with no
 * animation.
 */
package com.melrevik.danseorienhty;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Layout panel that hides itself with a fade animation.
 */
public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    /**
     * Set by hide and show and kept in the saved state; hideListener does not consult it before
     * hiding.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Read the animation duration of this instance
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Attrs.SlidingPanel, 0, 0);
        // 300 ms is used when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // The duration has already been copied out, so the typed array can go back to the pool.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationEnd(Animation animation)
        {
            // This runs only after the fade completes, so the panel keeps its space in the layout
            // while it fades.
            setVisibility(View.GONE);
        }
    };

    /**
     * Fades the panel out over its duration; hideListener makes it GONE at the end.
     */
    void hide()
    {
        hidden = true;
        // The duration and listener are set on the shared animation each time, just before it
        // starts.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
        startAnimation(fadeAnimation);
    }

    void show()
    {
        hidden = false;
        // Cancels any fade in progress before forcing the panel visible.
        clearAnimation();
        setVisibility(View.VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.savedValue = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Any nonzero value reads as hidden, though onSaveInstanceState writes only 1 or 0.
        hidden = saved.savedValue != 0;
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    static class SavedState extends BaseSavedState
    {
        int savedValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Reads the int from the same position where writeToParcel appended it, after the
            // superclass state.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
