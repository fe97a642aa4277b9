package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every audio screen. onCreate sets the screen's layout through the setContentView() hook
 * and sets up the action bar (the toolbar), with Up to the first parent screen when it is reachable.
 * Once the screen's onCreate has built its views, the toolbar colour is handed to
 * onToolbarSwatchReady, and onDelayedAdLoad runs on the next pass of the main loop.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether the parent screen can be reached: the first class named by the activity's
     * getParentClassNamesArray() must be an activity of this package.
     */
    public static class ParentChecker {
        /**
         * style is the screens' navigation style; every screen passes "material", which shows Up
         * whenever the parent exists, so the answer does not depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            // The cast assumes the caller is an AndromoActivity; any other Activity throws
            // ClassCastException.
            String[] parentClasses = ((AndromoActivity) activity).getParentClassNamesArray();
            // An empty array means there is no parent, so Up is never shown.
            if (parentClasses.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when the first name is not an
                // activity declared in this package, which counts as not reachable.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parentClasses[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, and before the subclass's onCreate
        // looks up its views.
        setContentView();
        // getSupportActionBar returns null when the theme gives no action bar. Both branches below
        // use it, so the theme must provide one.
        ActionBar toolbar = getSupportActionBar();
        if (isToolbarEnabled()) {
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour and no text colour of its own (-1), so the
        // screen takes its control colours from its toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting runs onDelayedAdLoad after the current main-loop message, that is, after
        // onPostCreate and the rest of the start-up call have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by the screen at the end of its onCreateOptionsMenu(Menu), after it has inflated its
     * own items. The base adds no items; every screen passes false for addItems.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // addItems is not read; the result is the framework default for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the first parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens the first parent with CLEAR_TOP, so an existing instance in the task is
            // brought forward and the screens above it are closed. This screen is then finished as
            // well.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once after the screen is created; a screen loads its ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Called after onCreate with the toolbar colour and its text colour; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the parent screens; Up goes to the first.
     */
    public abstract String[] getParentClassNamesArray();
}
