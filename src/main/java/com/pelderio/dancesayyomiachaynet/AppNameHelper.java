package com.pelderio.dancesayyomiachaynet;

import android.content.Context;

/** The app's name, shared when nothing is playing: its string id (the manifest label) and its text. */
class AppNameHelper {
    /** The string id of the app's label. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the app's name for that id. */
    static String getAppName(Context context, int id) {
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getAppNameRes(Context context) { return getAppNameResId(context); }
    static int getLauncherIconId(Context context) { return getAppNameResId(context); }
    static int getAppNameId(Context context) { return getAppNameResId(context); }
    static int loadAccentColor(Context context) { return getAppNameResId(context); }
    static int getAccentColor(Context context) { return getAppNameResId(context); }
    static int getDefaultNameId(Context context) { return getAppNameResId(context); }
    static int getAppId(Context context) { return getAppNameResId(context); }
    static int getDefault(Context context) { return getAppNameResId(context); }
    static int resolveId(Context context) { return getAppNameResId(context); }

    static String getName(Context context, int id) { return getAppName(context, id); }
    static String get(Context context, int id) { return getAppName(context, id); }
}
