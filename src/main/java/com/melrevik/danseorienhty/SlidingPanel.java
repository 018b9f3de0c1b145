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
     * Not read or changed anywhere in this class; hideListener does not consult it before hiding.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Read the animation duration of this instance
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Attrs.SlidingPanel, 0, 0);
        // Index 0 is the first entry of Styleables.Attrs.SlidingPanel; 300 ms is used when the
        // attribute is absent.
        duration = a.getInt(0, 300);
        // The typed array must be recycled once read, so it is released right after the one value
        // is taken.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE is applied only when the animation ends, so the panel stays visible and takes layout
     * space while it fades.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener()
    {
        @Override public final void onAnimationStart(Animation animation) {}
        @Override public final void onAnimationRepeat(Animation animation) {}
        @Override public final void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState
    {
        int savedValue;

        /**
         * Fields must be read in the same order writeToParcel writes them: the superclass state
         * first, then savedValue.
         */
        private SavedState(Parcel in) {
            super(in);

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
