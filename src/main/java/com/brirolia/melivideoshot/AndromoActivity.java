/*
 * Gives every screen the same start-up order. The subclass's setContentView runs first, then
 * R.id.toolbar, when enabled and present, becomes the support action bar, and Up shows only when
 * isParentReachable says so. After the subclass's own onCreate, onPostCreate offers the theme's
 * primary colour through onToolbarSwatchReady, which subclasses override to tint their views.
 * Pressing Up starts the first class of getParentClassNamesArray and finishes this screen.
 * ParentNavigation holds the test of whether such a parent exists.
 */
package com.brirolia.melivideoshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's layout, makes R.id.toolbar the action bar,
 * shows Up when the parent screen is another one, and hands the toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the content view of the screen.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Gets the class names of the parent screens, used for Up.
     *
     * @return The class names; the first one is the parent
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the toolbar lookup, since findViewById only finds views of the content
        // already set.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        // Without a toolbar this is whatever action bar the window has, or null when there is
        // none, hence the check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's own onCreate has built its views by now, so it can colour them.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Sets the title shown in the toolbar.
     *
     * @param titleId The string resource of the title
     */
    protected void setToolbarTitle(int titleId)
    {
        // Falls back to the activity title when no action bar exists, so the title is set either
        // way.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Called once the toolbar colour is known.
     *
     * @param newColor     The toolbar colour, or -1
     * @param dividerColor The colour for the controls on the toolbar, or -1 for the theme's
     */
    protected void onToolbarSwatchReady(int newColor, int dividerColor)
    {
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Finishes the options menu of a screen that inflated its own items.
     *
     * @param inflater  The menu inflater
     * @param menu      The options menu
     * @param showShare Whether the screen wants a share item of its own
     * @return {@code true} to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare)
    {
        // The inflater and showShare are not used here; only the menu goes on to the framework's
        // default handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // Up goes to the parent screen, brought to the front
            Intent upIntent = new Intent();
            // The first class name is the parent; setClassName names the target as a string within
            // this app's package.
            upIntent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP reuses a parent instance already on the back stack and
            // closes the screens above it, rather than stacking a new copy.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(upIntent);
            // finish() also removes this screen when the parent was not on the back stack, where
            // CLEAR_TOP would leave it in place.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentNavigation
    {
        /**
         * Checks whether the screen's parent is another screen.
         *
         * @param activity The screen
         * @param style    The navigation style of the screen
         * @return {@code true} if a parent other than the screen itself is named
         */
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Example: on a screen of class a.Main whose array is {"a.Main"} this gives false,
            // since a screen is not its own parent. A null or empty array also gives false, and
            // style is not used.
            return parents != null && parents.length > 0 && parents[0] != null
                    && !parents[0].equals(activity.getClass().getName());
        }
    }
}
