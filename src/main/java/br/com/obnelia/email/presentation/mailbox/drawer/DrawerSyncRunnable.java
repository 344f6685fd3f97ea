/*
 * Keeps a reference to the drawer fragment and, when run, syncs its toggle's indicator with the
 * drawer's state, doing nothing while the fragment has no toggle.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

/**
 * Posted on the drawer layout so the toggle indicator is synced after the layout has restored its
 * open or closed state.
 */
public final class DrawerSyncRunnable implements Runnable {

    final NavigationDrawerFragment drawerFragment;

    public DrawerSyncRunnable(NavigationDrawerFragment fragment) {
        drawerFragment = fragment;
    }

    @Override
    public void run() {
        if (drawerFragment.drawerToggle != null) {
            drawerFragment.drawerToggle.syncState();
        }
    }
}
