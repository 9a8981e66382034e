package android.support.v4.media;

import android.graphics.drawable.GradientDrawable;

public final class c_2 {
    /** A drawable filled with the given colour. */
    public static GradientDrawable f(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }
}
