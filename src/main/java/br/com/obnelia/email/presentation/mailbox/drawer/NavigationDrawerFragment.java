/*
 * Keeps the mailbox side menu in step with the stored accounts and with the current account held
 * by AccountStore, and turns taps into calls on the hosting activity. Building the view fills the
 * account group at once and asks FolderLoader for the folder group. The answer comes back through
 * FolderListener, which may then report a folder to the activity. shownAccount and shownFolder
 * remember what the activity was last told, so repeated loads from unread-count broadcasts or
 * account taps only move the highlight instead of opening the same list again. The public drawer
 * and toggle fields are never assigned in this class, so every use checks them for null.
 */
package br.com.obnelia.email.presentation.mailbox.drawer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.ItemKind;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.controller.account.AccountStore;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.folders.FolderLoader;
import br.com.obnelia.email.folders.UnreadCountManager;
import br.com.obnelia.email.presentation.settings.accounts.AddingAccountsListActivity;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu of the mailbox: the accounts, the folders of the current account, and the settings and
 * exit entries, in one expandable list built by {@link MenuAdapter}. Choices reach the hosting
 * activity through {@link NavigationDrawerCallbacks}.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Preference set once the user has opened the drawer, after which it no longer opens by itself.
     */
    static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * One key serves both the argument from newInstance and the saved state, so a new fragment and
     * a recreated one are read the same way.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * These views are only read here; while either is null, isDrawerOpen reports false and
     * closeDrawer does nothing.
     */
    public DrawerLayout drawerLayout;
    public View fragmentContainerView;
    public NavigationDrawerToggle drawerToggle;
    /**
     * True only when onCreate received saved state.
     */
    public boolean fromSavedInstanceState;
    public boolean userLearnedDrawer;

    private NavigationDrawerCallbacks callbacks;
    private ExpandableListView menuList;
    private MenuAdapter menuAdapter;
    /**
     * Row of the highlighted folder in the folder group. It starts from the argument, is replaced
     * by saved state, and falls back to 0 when a loaded list is too short for it.
     */
    private int selectedFolderIndex = 0;

    /**
     * Account and folder last reported to the activity, so reloading the same folders does not
     * open the same list again.
     */
    private String shownAccount;
    private String shownFolder;

    /**
     * The learned flag is read here because the activity wires the drawer before this fragment is
     * created.
     */
    public static NavigationDrawerFragment newInstance(int selectedIndex) {
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        Bundle args = new Bundle();
        args.putInt(STATE_SELECTED_POSITION, selectedIndex);
        fragment.setArguments(args);
        // Defaults to false, so on a first run the drawer counts as not yet learned.
        fragment.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(EmailApplication.getInstance())
                                                      .getBoolean(PREF_USER_LEARNED_DRAWER, false);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement NavigationDrawerCallbacks. The
        // reference is cleared in onDetach, so every call on it is null-checked.
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment recreated by the system is built through its no-argument constructor and
        // skips newInstance, so the flag is read again here.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                             .getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (getArguments() != null) {
            selectedFolderIndex = getArguments().getInt(STATE_SELECTED_POSITION, 0);
        }
        // Saved state wins over the argument. For example, the argument was 0 and the user moved
        // to row 3; after a rotation, row 3 is restored.
        if (savedInstanceState != null) {
            selectedFolderIndex = savedInstanceState.getInt(STATE_SELECTED_POSITION, selectedFolderIndex);
            fromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the toggle handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        menuList = (ExpandableListView) view.findViewById(R.id.navigation_drawer_list);
        menuAdapter = new MenuAdapter(getActivity(), null, addAccountClickListener);
        menuList.setAdapter(menuAdapter);
        // Every group stays expanded; tapping a header does not collapse it.
        for (int i = 0; i < menuAdapter.getGroupCount(); i++) {
            menuList.expandGroup(i);
        }
        // Returning true consumes the tap, so the list's own expand and collapse handling never
        // runs.
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        menuList.setOnChildClickListener(childClickListener);
        menuAdapter.setSelectedFolder(selectedFolderIndex);

        // A drawer rebuilt after a configuration change has no other caller to fill it.
        refreshAccounts();
        refreshFolders();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with onPause. Unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two calls must move together.
        getActivity().registerReceiver(unreadCountReceiver, new IntentFilter(UnreadCountManager.ACTION_UNREAD_MESSAGES_UPDATED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(unreadCountReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the highlighted row after recreation.
        outState.putInt(STATE_SELECTED_POSITION, selectedFolderIndex);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Forwarded so the toggle can refresh its indicator for the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer; any other item
        // falls through to the default handling.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && fragmentContainerView != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    private void closeDrawer() {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    /**
     * Rebuilds the account group from the stored users and selects the current one. More than one
     * account adds the entry that shows all of them together.
     */
    public void refreshAccounts() {
        // The adapter is null until onCreateView, so calls made before the view exists do nothing;
        // onCreateView calls this again.
        if (menuAdapter == null) {
            return;
        }

        List<AccountItem> items = new ArrayList<>();
        try {
            // For example, two users give rows for user1 and user2 plus one MULTIPLE row at the
            // end; a single user gives only that user's row.
            List<User> users = new UserBusiness().getAllUsers();
            if (users != null) {
                for (User user : users) {
                    AccountItem item = new AccountItem();
                    item.user = user;
                    item.kind = AccountItem.AccountKind.SINGLE;
                    items.add(item);
                }
                if (users.size() > 1) {
                    AccountItem all = new AccountItem();
                    all.kind = AccountItem.AccountKind.MULTIPLE;
                    items.add(all);
                }
            }
        } catch (BusinessException e) {
            // The account group stays empty
        }

        menuAdapter.setAccounts(items);
        // The list is replaced first, so the current account is selected among the new rows.
        menuAdapter.selectAccount(AccountStore.getCurrentUser());
    }

    /**
     * Loads the stored folders of the current account; the folder at the selected index is then
     * opened unless it is already shown. With all accounts selected the folder group is emptied and
     * the merged list is shown instead.
     */
    public void refreshFolders() {
        if (menuAdapter == null) {
            return;
        }

        AccountItem current = AccountStore.getCurrentUser();
        // equals is called on the constant, so a null kind falls through to the single-account
        // branch instead of failing.
        if (AccountItem.AccountKind.MULTIPLE.equals(current.kind)) {
            menuAdapter.setFolders(null);
            menuAdapter.setTitleVisible(false);
            // Only the first refresh after switching to all accounts notifies the activity. Later
            // broadcasts find shownAccount already set and only clear the folder group again.
            if (!AccountStore.MULTIPLE_ACCOUNTS_KEY.equals(shownAccount) && callbacks != null) {
                shownAccount = AccountStore.MULTIPLE_ACCOUNTS_KEY;
                shownFolder = null;
                callbacks.onAccountChanged(null, true);
            }
        } else if (current.user != null) {
            menuAdapter.setTitleVisible(true);
            FolderLoader loader = FolderLoader.getInstance();
            // The listener is bound to the requested email before loading starts, so the result is
            // checked against the account that asked for it.
            loader.listener = new FolderListener(current.user.email);
            // When neither MULTIPLE nor a user is current, nothing is loaded and the folder group
            // keeps its content.
            loader.load(current.user.email, "storage_folders");
        }
    }

    /**
     * Records the row and folder name as the shown pair before reporting them, so the next load of
     * the same folder is recognised and not reported again.
     */
    private void selectFolder(int index, Folder2 folder, String account) {
        selectedFolderIndex = index;
        menuAdapter.setSelectedFolder(index);
        shownAccount = account;
        shownFolder = folder.name;
        if (callbacks != null) {
            callbacks.onFolderSelected(index, folder);
        }
    }

    /**
     * Receives the folder list of one account; results for an account that is no longer current
     * are dropped.
     */
    private final class FolderListener implements TaskListener {

        private final String account;

        FolderListener(String account) {
            this.account = account;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onResult(Object result) {
            // Results that arrive after the fragment has left its activity, or that are not a
            // list, are dropped.
            if (!isAdded() || !(result instanceof ArrayList)) {
                return;
            }
            AccountItem current = AccountStore.getCurrentUser();
            // For example, folders were requested for account A and the user switched to B before
            // they arrived: A's folders are discarded.
            if (current.user == null || !account.equals(current.user.email)) {
                return;
            }

            @SuppressWarnings("unchecked")
            List<Folder2> folders = (List<Folder2>) result;
            // The loader ignores a request made while it runs, so these may be the folders of the
            // account chosen before; they are loaded again once the loader is free.
            if (!folders.isEmpty() && folders.get(0).userId != null && !folders.get(0).userId.equals(current.user.id)) {
                menuList.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshFolders();
                    }
                });
                return;
            }
            menuAdapter.setFolders(folders);

            if (!folders.isEmpty()) {
                // For example, row 5 saved from a six-folder account, with a new account that has
                // three folders: row 0 is used.
                if (selectedFolderIndex >= folders.size()) {
                    selectedFolderIndex = 0;
                }
                Folder2 folder = folders.get(selectedFolderIndex);
                // Reports to the activity only when the account or the folder name differs from
                // what it last got; otherwise only the highlight is restored.
                if (!account.equals(shownAccount) || !folder.name.equals(shownFolder)) {
                    selectFolder(selectedFolderIndex, folder, account);
                } else {
                    menuAdapter.setSelectedFolder(selectedFolderIndex);
                }
            }
        }

        @Override
        public void onError(BusinessErrorResource error) {
            // The folder group keeps its previous content
        }
    }

    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The child is read before the drawer closes and before an account change can reload
            // the adapter's content.
            Object child = menuAdapter.getChild(groupPosition, childPosition);
            closeDrawer();

            // The group position decides the kind, so the cast in each case matches the group that
            // was tapped.
            switch (ItemKind.fromIndex(groupPosition)) {
                case ACCOUNT:
                    AccountItem account = (AccountItem) child;
                    // The highlight moves to the tapped row at once, before any folders load.
                    menuAdapter.setSelectedAccount(childPosition);
                    if (AccountItem.AccountKind.MULTIPLE.equals(account.kind)) {
                        // For all accounts, the activity is told from refreshFolders, not here,
                        // and only if it is not already showing them.
                        AccountStore.setCurrentAccount(AccountStore.MULTIPLE_ACCOUNTS_KEY, false);
                    } else {
                        AccountStore.setCurrentAccount(account.user.email, false);
                        // Another account opens on its first folder.
                        if (!account.user.email.equals(shownAccount)) {
                            selectedFolderIndex = 0;
                            menuAdapter.resetSelectedFolder();
                        }
                        if (callbacks != null) {
                            // Passes the user's name, while AccountStore is keyed by email.
                            callbacks.onAccountChanged(account.user.name, false);
                        }
                    }
                    // Reloads folders for the new current account. Tapping the same account again
                    // reports nothing new, because the shown pair still matches.
                    refreshFolders();
                    break;
                case FOLDER:
                    Folder2 folder = (Folder2) child;
                    AccountItem current = AccountStore.getCurrentUser();
                    // When all accounts are current there is no user, so a folder tap does
                    // nothing.
                    if (current.user != null) {
                        selectFolder(childPosition, folder, current.user.email);
                    }
                    break;
                case SETTING:
                    if (callbacks != null) {
                        callbacks.onNavigationItemSelected((NavigationItem) child);
                    }
                    break;
            }
            // The tap is always consumed.
            return true;
        }
    };

    /**
     * A folder's unread count changed: the folder group is loaded again to show it.
     */
    private final BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only delivered between onResume and onPause, while the receiver is registered.
            refreshFolders();
        }
    };

    /**
     * The add button of the account group header.
     */
    private final View.OnClickListener addAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
            Intent intent = new Intent(getActivity(), AddingAccountsListActivity.class);
            startActivity(intent);
        }
    };
}
