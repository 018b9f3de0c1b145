/*
 * Records the hardware canvas's maximum bitmap width and height into TextureLimits on this
 * layout's first draw, then turns off its own drawing. Both constructors call
 * setWillNotDraw(false) because a LinearLayout otherwise skips onDraw.
 */
package com.melrevik.danseorienhty;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On software canvases or older SDKs, the limits stay unchanged, yet drawing is still
        // turned off below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // The limits only need to be read once.
        setWillNotDraw(true);
    }
}
