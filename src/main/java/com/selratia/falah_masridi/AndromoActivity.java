package com.selratia.falah_masridi;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. Its onCreate lays out the screen through {@link #setContentView()}
 * and sets the layout's toolbar (R.id.toolbar) up as the action bar, whose up button leads to the
 * parent screen that {@link #getParentClassNamesArray()} names when {@link #isParentReachable()}.
 * Once the screen is created it hands the toolbar's colours to {@link #onToolbarSwatchReady} and
 * then calls {@link #onDelayedAdLoad()}; each start is reported as a screen view.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtils.getForegroundColor(toolbar.getContext()));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Reports the screen as viewed. */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Screen viewed: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    /** Handles the toolbar's up button: goes back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu), after it has filled the menu with inflater.
     *
     * @param show whether the menu is to be shown
     * @return whether the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Shows the title string titleRes in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Sets the screen's layout; called by onCreate. The layout may hold a toolbar, R.id.toolbar. */
    protected abstract void setContentView();

    /** @return whether the layout's toolbar is set up as the action bar */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** @return whether the screen shows one item's details rather than a list */
    protected boolean isDetailActivity() {
        return false;
    }

    /** @return whether the screen colours the window itself; otherwise the theme's colours stand */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** @return the class names of the screen's parents; the first is the one up leads to */
    public abstract String[] getParentClassNamesArray();

    /** @return whether the toolbar's up button leads to the parent screen */
    protected abstract boolean isParentReachable();

    /** @return the screen's title, as screen views are reported */
    protected abstract String getActivityTitleForAnalytics();

    /** @return the screen's kind, as screen views are reported */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created, with the toolbar's colours.
     *
     * @param backgroundColor the toolbar's background colour, or -1 if it has none
     * @param textColor the colour of the toolbar's title and icons
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called after the screen is created and laid out; screens load their content ad here. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether a screen's parent can be reached with the toolbar's up button. */
    public static class ParentChecker {

        /** The navigation style in which the toolbar's up button leads to the parent. */
        private static final String MATERIAL = "material";

        /**
         * @param style the screen's navigation style
         * @return whether style is the material one and the screen's first parent is an activity
         *     of this app
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return MATERIAL.equals(style) && parents != null && parents.length > 0
                    && new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
