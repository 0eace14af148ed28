package com.pelderio.dancesayyomiachaynet;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ad is loaded or shown, the ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would fill the screen's content-ad layout (may be null); leaves it empty. */
    static void loadContentAd(Activity activity, ViewGroup layout) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    static void refresh() {
    }

    static void load(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }
    static void showContentAd(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }
    static void loadBanner(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }
    static void loadBannerAd(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }
    static void loadAd(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }
    static void loadInto(Activity activity, ViewGroup layout) { loadContentAd(activity, layout); }

    static void resume() { refresh(); }
    static void onRestart() { refresh(); }
    static void reset() { refresh(); }
    static void onActivityRestart() { refresh(); }
    static void notifyRestart() { refresh(); }
    static void refreshAds() { refresh(); }
    static void reload() { refresh(); }
}
