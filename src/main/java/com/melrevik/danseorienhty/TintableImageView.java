/*
 * Provides an ImageView whose tint is a color state list, applied as a color filter that follows
 * the view's drawable state. Both constructors read the tint attribute through loadTintAttributes,
 * and setTint replaces the list and mode from code. drawableStateChanged reapplies the color on
 * each state change when the list is stateful.
 */
package com.melrevik.danseorienhty;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the color that matches the current drawable state, or 0 when no state matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if(context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, Styleables.Attrs.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources. Otherwise the
                // attribute is read as an inline color, and a missing tint leaves tintList null.
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                try {
                    if (resId != 0) {
                        tintList = AppCompatResources.getColorStateList(context, resId);
                    } else {
                        tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                    }
                } finally {
                    // Recycling sits in finally, so it happens even if resolving the color throws.
                    a.recycle();
                }

                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
            // Tint not set
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null tint removes any filter rather than keeping the last color.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
