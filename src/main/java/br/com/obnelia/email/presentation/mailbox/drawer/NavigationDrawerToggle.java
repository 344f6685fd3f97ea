/*
 * Ties the action bar toggle to state kept in NavigationDrawerFragment. On the first open, the
 * fragment's in-memory learned flag and the stored preference are updated together.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.presentation.mailbox.MailBoxActivity;

/**
 * Action bar toggle of the side menu. Opening the drawer once marks it as learned, so it no longer
 * opens by itself on a fresh start; each open or close rebuilds the options menu.
 */
public final class NavigationDrawerToggle extends ActionBarDrawerToggle {

    private final NavigationDrawerFragment drawerFragment;
    private final MailBoxActivity activity;

    public NavigationDrawerToggle(NavigationDrawerFragment fragment, MailBoxActivity activity, DrawerLayout drawerLayout) {
        // The two strings are the accessibility descriptions for the open and close actions.
        super(activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.drawerFragment = fragment;
        this.activity = activity;

        // Without an action bar, the home button is not set up, although the toggle is still
        // built.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        if (!drawerFragment.userLearnedDrawer) {
            // The field is set first so the fragment sees the change at once; apply writes the
            // preference asynchronously.
            drawerFragment.userLearnedDrawer = true;
            PreferenceManager.getDefaultSharedPreferences(activity)
                             .edit()
                             .putBoolean(NavigationDrawerFragment.PREF_USER_LEARNED_DRAWER, true)
                             .apply();
        }
        // Asks the activity to build its options menu again; this happens on every open and close.
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        activity.supportInvalidateOptionsMenu();
    }
}
