package com.pelderio.dancesayyomiachaynet;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the audio screens: sets the screen's layout, makes its toolbar the action bar and shows Up
 * to the parent (the launcher) when the screen says it is reachable.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called right after {@code super.onCreate}. */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarItemColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** The screen has inflated its own menu already; showing it is all that is left. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether the activity's parent can be reached with Up. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }

        public boolean check(Activity activity, String style) { return isReachable(activity, style); }

        public boolean isAvailable(Activity activity, String style) { return isReachable(activity, style); }

        public boolean isParentReachable(Activity activity, String style) { return isReachable(activity, style); }

        public boolean isTheme(Activity activity, String style) { return isReachable(activity, style); }
    }

    public static class ParentReachability extends ParentChecker {
    }

    public static class ReachabilityChecker extends ParentChecker {
    }

    public static class NavigationChecker extends ParentChecker {
    }

    public static class ActivityHelper extends ParentChecker {
    }

    public static class ThemeHelper extends ParentChecker {
    }
}
