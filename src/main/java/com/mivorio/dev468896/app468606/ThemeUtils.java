package com.mivorio.dev468896.app468606;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme gives the attribute, or 0 when it gives none.
     */
    public static int getThemeAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Resolving references follows the attribute to its final value. resourceId is also 0 when
        // that value is given inline rather than as a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);

        // TypedArrays are pooled and must be recycled once read. Black is used when the theme has
        // no primary text color.
        values.recycle();

        return color;
    }
}
