package com.mivorio.dev468896.app468606;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A subclass sets its layout in setContentView(); a detail screen
 * whose parent is reachable shows Up, which returns to the first class of
 * getParentClassNamesArray.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Runs setContentView() before looking up the action bar. Up needs both isDetailActivity() and
     * isParentReachable() to be true, and both default to false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getActionBar();

        // getActionBar() is null under a theme without an action bar.
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each subclass sets its own layout here, and onCreate calls it before anything reads views.
     */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Class names, relative to the package, of the screens above this one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with colors taken from a toolbar image; this app has none.
     */
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
    }

    /**
     * Called when an ad that was held back may load; this app holds none back.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * This is an overload, not the framework's one-argument callback, which is the one the system
     * calls.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent name is relative to the package: a name of "Podcast12053" gives the
            // package name followed by ".Podcast12053".
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);

            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance through
            // onNewIntent and closes the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishes this screen as well, which covers the case where no parent was on the back
            // stack and a new one was started.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, the first of its parent class names, exists in the app.
     */
    public static class ParentNavigation {
        /**
         * False when there is no parent name, when the class cannot be found, or when it is not an
         * Activity.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            String[] classNames = activity.getParentClassNamesArray();

            if (classNames.length == 0) {
                return false;
            }

            try {
                return Activity.class.isAssignableFrom(Class.forName(activity.getPackageName() + "." + classNames[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
