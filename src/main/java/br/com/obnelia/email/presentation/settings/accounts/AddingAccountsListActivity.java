/*
 * Shows the providers an account can be added for, built from the active servers of the remote
 * configuration once permission is granted. Known providers become groups with their logo; every
 * other active server becomes a child of one icon-less "other" group, which the adapter expands
 * instead of opening. Clicking a childless group or a child checks the stored account count
 * against the maximum_accounts resource and then opens the simple or IMAP configuration screen
 * with the chosen Account as an extra.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.ConfigManager;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.message.UserMessageUtils;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AddingAccountsListActivity extends OutboxActivity {

	private static final String TAG = AddingAccountsListActivity.class.getSimpleName();

	private ExpandableListView accountsList;
	private AccountsExpandableAdapter adapter;

	/** Listener for group click */
	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			boolean isClicked = false;

			// The group with children ("other") is left to the list's default handling (false is
			// returned), so it expands and collapses instead of opening a configuration.
			if (adapter.getChildrenCount(groupPosition) == 0) {
				// The count and maximum are read on each click, so accounts added since the list
				// was built are counted.
				final int accountsSum = countAccounts();
				final int maximumAccounts = getResources().getInteger(R.integer.maximum_accounts);

				// Opens only when at least one account exists and the count is below the maximum:
				// with a maximum of 5, counts 1 to 4 open the screen, while 0 or 5 and above show
				// the limit message. countAccounts also yields 0 when users cannot be read.
				if (accountsSum > 0 && accountsSum < maximumAccounts) {
					final Account account = adapter.getGroupAccount(groupPosition);
					openAccountConfiguration(account);
				} else {
					UserMessageUtils.showFriendlyMessageById(AddingAccountsListActivity.this,
							R.string.error_maximum_account_reached, UserMessageUtils.MessageType.ALERT);
				}
				// A childless group consumes the click even when only the limit message was shown.
				isClicked = true;
			}

			return isClicked;
		}
	};

	/** Listener for child click */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			final int accountsSum = countAccounts();
			final int maximumAccounts = getResources().getInteger(R.integer.maximum_accounts);

			if (accountsSum > 0 && accountsSum < maximumAccounts) {
				// The child position alone picks the account, since every child belongs to the
				// single "other" group.
				final Account account = adapter.getChildAccount(childPosition);
				openAccountConfiguration(account);
			} else {
				UserMessageUtils.showFriendlyMessageById(AddingAccountsListActivity.this,
						R.string.error_maximum_account_reached, UserMessageUtils.MessageType.ALERT);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait; tablets keep free rotation. The list itself is filled
		// later, in onPermissionGranted.
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_adding_account_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Analytics.trackAddAccount();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		final int itemId = item.getItemId();

		switch (itemId) {
		// The action bar's up arrow just finishes this screen, returning to whatever started it.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}


	@Override
	protected final void onPermissionGranted() {

		try {
			// Remote configuration
			final RemoteConfiguration remoteConfiguration = RemoteConfigManager.getInstance().getConfig();
			final List<RemoteConfiguration.ServerConfig> serverList = remoteConfiguration.getAppEmail().servers;

			// Get config list item
			final ConfigManager cManager = new ConfigManager();

			// Create accounts list with provider
			List<Account> groupAccountsList = new ArrayList<Account>();

			// Create accounts list with others provider
			List<Account> childAccountslist = new ArrayList<Account>();

			// otherDone makes sure the "other" group is added at most once, at the point where the
			// first server outside the three known providers appears, so its place among the logo
			// groups follows the server order. For servers BOL, X, UOL, Y the groups are BOL,
			// other, UOL and the children are X and Y.
			boolean otherDone = false;
			final Account otherAccount = new Account();
			otherAccount.icon = 0;
			otherAccount.displayName = getString(R.string.adding_account_other);

			final RemoteConfiguration remoteConfig = RemoteConfigManager.getInstance().getConfig();
			final String defaultSender = remoteConfig.getAppEmail().defaultSender;

			// Create list
			for (final RemoteConfiguration.ServerConfig server : serverList) {
				// Servers without a status or marked inactive are left out of both lists.
				if (server.statusAccount != null && server.statusAccount.getActive()) {
					if (server.serverName.equals(MailProvider.UOL.toString()) || server.serverName.equals(MailProvider.BOL.toString())
							|| server.serverName.equals(MailProvider.UOLHOST.toString())) {
						// UOLHOST keeps the host logo and label set first; BOL and UOL overwrite
						// them with their own.
						final Account account = new Account();
						account.icon = R.drawable.ic_logo_host;
						account.displayName = getString(R.string.adding_account_host);

						if (server.serverName.equals(MailProvider.BOL.toString())) {
							account.icon = R.drawable.ic_logo_bol;
							account.displayName = getString(R.string.adding_account_bol);
						} else if (server.serverName.equals(MailProvider.UOL.toString())) {
							account.icon = R.drawable.ic_logo_uol;
							account.displayName = getString(R.string.adding_account_uol);
						}

						// Each entry carries the stored configuration found for its server name
						// and the remote default sender; a null configuration later sends the user
						// to the IMAP screen without extras.
						final Draft serverConfig = cManager.findConfig(server.serverName, getApplicationContext());
						account.storeConfig = serverConfig;
						account.sender = defaultSender;
						groupAccountsList.add(account);

					} else {
						if (!otherDone) {
							groupAccountsList.add(otherAccount);
							otherDone = true;
						}

						// Child accounts get icon 0, so the adapter hides the arrow on their rows,
						// and their label is the raw server name.
						final Account account = new Account();
						account.icon = 0;
						account.displayName = server.serverName;

						final Draft serverConfig = cManager.findConfig(server.serverName, getApplicationContext());
						account.storeConfig = serverConfig;
						account.sender = defaultSender;
						childAccountslist.add(account);
					}
				}
			}

			// A new adapter replaces any earlier one, and both listeners are attached here, so
			// clicks only work after this build has run.
			adapter = new AccountsExpandableAdapter(this, groupAccountsList, childAccountslist);

			accountsList = (ExpandableListView) findViewById(R.id.adding_accounts_list);
			accountsList.setAdapter(adapter);
			accountsList.setOnGroupClickListener(groupClickListener);
			accountsList.setOnChildClickListener(childClickListener);
		} catch (final BusinessException e) {
		}
	}

	/**
	 * Repeats the list build of onPermissionGranted, replacing the adapter with one made from the
	 * current remote configuration.
	 */
	private void reloadAccounts() {
		try {
			final RemoteConfiguration remoteConfiguration = RemoteConfigManager.getInstance().getConfig();
			final List<RemoteConfiguration.ServerConfig> serverList = remoteConfiguration.getAppEmail().servers;

			// Get config list item
			final ConfigManager cManager = new ConfigManager();

			// Create accounts list with provider
			List<Account> groupAccountsList = new ArrayList<Account>();

			// Create accounts list with others provider
			List<Account> childAccountslist = new ArrayList<Account>();

			boolean otherDone = false;
			final Account otherAccount = new Account();
			otherAccount.icon = 0;
			otherAccount.displayName = getString(R.string.adding_account_other);

			final RemoteConfiguration remoteConfig = RemoteConfigManager.getInstance().getConfig();
			final String defaultSender = remoteConfig.getAppEmail().defaultSender;

			// Create list
			for (final RemoteConfiguration.ServerConfig server : serverList) {
				if (server.statusAccount != null && server.statusAccount.getActive()) {
					if (server.serverName.equals(MailProvider.UOL.toString()) || server.serverName.equals(MailProvider.BOL.toString())
							|| server.serverName.equals(MailProvider.UOLHOST.toString())) {
						final Account account = new Account();
						account.icon = R.drawable.ic_logo_host;
						account.displayName = getString(R.string.adding_account_host);

						if (server.serverName.equals(MailProvider.BOL.toString())) {
							account.icon = R.drawable.ic_logo_bol;
							account.displayName = getString(R.string.adding_account_bol);
						} else if (server.serverName.equals(MailProvider.UOL.toString())) {
							account.icon = R.drawable.ic_logo_uol;
							account.displayName = getString(R.string.adding_account_uol);
						}

						final Draft serverConfig = cManager.findConfig(server.serverName, getApplicationContext());
						account.storeConfig = serverConfig;
						account.sender = defaultSender;
						groupAccountsList.add(account);

					} else {
						if (!otherDone) {
							groupAccountsList.add(otherAccount);
							otherDone = true;
						}

						final Account account = new Account();
						account.icon = 0;
						account.displayName = server.serverName;

						final Draft serverConfig = cManager.findConfig(server.serverName, getApplicationContext());
						account.storeConfig = serverConfig;
						account.sender = defaultSender;
						childAccountslist.add(account);
					}
				}
			}

			adapter = new AccountsExpandableAdapter(this, groupAccountsList, childAccountslist);

			accountsList = (ExpandableListView) findViewById(R.id.adding_accounts_list);
			accountsList.setAdapter(adapter);
			accountsList.setOnGroupClickListener(groupClickListener);
			accountsList.setOnChildClickListener(childClickListener);
		} catch (final BusinessException e) {
		}
	}

	/**
	 * Open account configuration
	 */
	private void openAccountConfiguration(final Account account) {
		// A custom config opens the IMAP screen; otherwise the simple screen opens. Both
		// receive the account and the new-account flag.
		if (account.storeConfig != null) {
			if (account.storeConfig.customConfig) {
				// Open IMAP configuration
				final Intent intent = new Intent(this, AccountImapConfigurationActivity.class);
				intent.putExtra("extra_account_item", account);
				intent.putExtra("extra_new_account", true);
				// The new-account flag is sent as true from both branches; only the target screen
				// differs.
				startActivity(intent);
			} else {
				// Open simple configuration
				final Intent intent = new Intent(this, AccountSimpleConfigurationActivity.class);
				intent.putExtra("extra_account_item", account);
				intent.putExtra("extra_new_account", true);
				startActivity(intent);
			}

		} else {
			// Open IMAP configuration
			final Intent intent = new Intent(this, AccountImapConfigurationActivity.class);
			// Without a stored configuration the IMAP screen opens with no account and no
			// new-account flag.
			startActivity(intent);
		}
	}

	/**
	 * Count the sum of accounts added in application.
	 * 
	 * @return The sum of accounts added.
	 */
	private static int countAccounts() {
		// Stays 0 when reading users fails, which the click listeners treat like the limit being
		// reached.
		int ret = 0;

		try {
			final UserBusiness userBusiness = new UserBusiness();
			final List<User> userList = userBusiness.getAllUsers();
			ret = userList.size();
		} catch (final BusinessException e) {
		}

		return ret;
	}
}
