/*
 * Stand-in for the appcompat class of this name, which no registry here serves: only the member
 * that TintableImageView calls, delegating to the platform.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23, unlike appcompat's.
        return context.getColorStateList(resId);
    }
}
