package br.com.obnelia.email.presentation.mailbox.drawer;

import br.com.obnelia.emailstorage.entity.Folder2;

/**
 * Implemented by the activity hosting the {@link NavigationDrawerFragment}, which reports the side
 * menu choices through it.
 */
public interface NavigationDrawerCallbacks {

    /**
     * A folder of the current account was chosen; index is its row in the folder group.
     */
    void onFolderSelected(int index, Folder2 folder);

    /**
     * The current account changed. A null name stands for all accounts, shown together when
     * removeAccountCalled is true.
     */
    void onAccountChanged(String accountName, boolean removeAccountCalled);

    /**
     * An entry of the settings group was chosen.
     */
    void onNavigationItemSelected(NavigationItem item);
}
