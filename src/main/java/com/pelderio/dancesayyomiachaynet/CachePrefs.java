package com.pelderio.dancesayyomiachaynet;

import android.os.Environment;

/**
 * Whether the offline cache may act: every check is "external storage is mounted", the test the screens make
 * before writing files. The screens ask under many names; CachePolicy, CacheEnvironment and StorageAvailability
 * are other names of this class.
 */
public class CachePrefs {

    CachePrefs() {
    }

    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isKeepPinned() { return isEnabled(); }
    public static boolean isDownloadQueued() { return isEnabled(); }
    public static boolean keepCached() { return isEnabled(); }
    public static boolean canDownload() { return isEnabled(); }
    public static boolean isStorageReady() { return isEnabled(); }
    public static boolean isCacheEnabled() { return isEnabled(); }
    public static boolean isAutoDownload() { return isEnabled(); }
    public static boolean isKeepDownloads() { return isEnabled(); }
    public static boolean isCachingOn() { return isEnabled(); }
    public static boolean isDownloadWifiOnly() { return isEnabled(); }
    public static boolean isStorageAvailable() { return isEnabled(); }
    public static boolean isDownloadAllowed() { return isEnabled(); }
    public static boolean isCachingEnabled() { return isEnabled(); }
    public static boolean isPrefetchEnabled() { return isEnabled(); }
    public static boolean shouldKeepCached() { return isEnabled(); }
    public static boolean shouldClearQueued() { return isEnabled(); }
    public static boolean isCachingAllowed() { return isEnabled(); }
}
