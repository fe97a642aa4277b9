package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the music controls' colours.
 */
public class ThemeUtils {

    /**
     * The colour the context's theme gives the attribute, or 0 if it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        // 0 is also what a theme that sets the colour to transparent black gives, so the two
        // cannot be told apart.
        return resolveColor(context, attr, 0);
    }

    /**
     * The resource id the context's theme gives the attribute (a theme or style), or 0 if unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // The array must be recycled, so the id is read into a local first.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /**
     * Returns a new wrapper on each call; themeRes is applied over the context's own theme.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        // 0 when the theme has no primary text colour.
        return resolveColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or fallback if the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * For a colour state list attribute, getColor gives its default colour.
     */
    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
