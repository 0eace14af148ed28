/*
 * Reads single theme attributes through a one-element TypedArray and wraps contexts in a style.
 * Every other method forwards to resolveColor, resolveResourceId, wrapTheme, getPrimaryTextColor
 * or getSecondaryColor, and the last two forward to resolveColor, so a change to those few changes
 * all their aliases. The 0 that the lookups return for an unset attribute is what
 * getSecondaryColor tests to fall back.
 */
package com.pelderio.dancesayyomiachaynet;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour value of a theme attribute, 0 when unset. */
    static int resolveColor(Context context, int attr) {
        // Index 0 of the array is the single requested attribute; recycle sits in finally so the
        // TypedArray is returned even if the read throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // When the attribute holds a colour state list, getColor yields its default colour. A
            // real theme colour of 0 (fully transparent black) cannot be told apart from an unset
            // one.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id a theme attribute holds, 0 when unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Also 0 when the attribute holds a plain value rather than a resource reference.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context themed with a style. */
    static Context wrapTheme(Context context, int styleRes) {
        // A new wrapper on each call, whose theme is the base context's theme with the style
        // applied over it.
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The "active" colour: the primary text colour of a (themed) context. */
    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The "inactive" colour: the secondary text colour of a (themed) context, else the active colour. */
    static int getSecondaryColor(Context context, int activeColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Example: if the secondary colour resolves to 0, an activeColor of 0xFF000000 is returned
        // unchanged.
        return color != 0 ? color : activeColor;
    }

    /**
     * Aliases of resolveColor.
     */
    static int getColorAttr(Context context, int attr) { return resolveColor(context, attr); }
    static int getAttributeColor(Context context, int attr) { return resolveColor(context, attr); }
    static int getColorAttribute(Context context, int attr) { return resolveColor(context, attr); }

    /**
     * Aliases of resolveResourceId.
     */
    static int resolveAttr(Context context, int attr) { return resolveResourceId(context, attr); }
    static int getAttrResourceId(Context context, int attr) { return resolveResourceId(context, attr); }
    static int getThemeResource(Context context, int attr) { return resolveResourceId(context, attr); }
    static int getThemeAttrRes(Context context, int attr) { return resolveResourceId(context, attr); }
    static int getThemeAttributeResId(Context context, int attr) { return resolveResourceId(context, attr); }

    /**
     * Aliases of wrapTheme; all return the themed context, including getThemeTextColor, which
     * returns no colour.
     */
    static Context wrapContext(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context themedContext(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context getThemeStyle(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context getTheme(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context createThemedContext(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context getThemeContext(Context context, int styleRes) { return wrapTheme(context, styleRes); }
    static Context getThemeTextColor(Context context, int styleRes) { return wrapTheme(context, styleRes); }

    /**
     * All return the primary text colour unchanged; none mixes or adjusts it.
     */
    static int contrastColor(Context context) { return getPrimaryTextColor(context); }
    static int getPrimaryColor(Context context) { return getPrimaryTextColor(context); }
    static int readColor(Context context) { return getPrimaryTextColor(context); }
    static int primaryTextColor(Context context) { return getPrimaryTextColor(context); }
    static int getTextColor(Context context) { return getPrimaryTextColor(context); }
    static int getThemeColor(Context context) { return getPrimaryTextColor(context); }
    static int adjustColor(Context context) { return getPrimaryTextColor(context); }

    /**
     * All return the secondary text colour with the active-colour fallback; none mixes the two
     * colours.
     */
    static int blend(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int getTintColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int getSecondaryTextColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int blendColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int secondaryTextColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int getInactiveColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int getIconColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
    static int getAdjustedColor(Context context, int activeColor) { return getSecondaryColor(context, activeColor); }
}
