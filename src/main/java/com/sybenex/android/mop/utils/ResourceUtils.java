package com.sybenex.android.mop.utils;

import android.content.Context;

/**
 * Looks the app's resources up by name, since the SDK does not know the app's R. An unknown name
 * gives 0, or an empty string.
 */
public class ResourceUtils {
    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutResId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getIdResId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getDrawableResId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static String getString(Context context, String name, Object... formatArgs) {
        int resId = getResId(context, name, "string");
        if (resId == 0) {
            return "";
        }
        return formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
    }
}
