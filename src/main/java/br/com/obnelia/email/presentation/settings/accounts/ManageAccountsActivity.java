/*
 * Lists the accounts stored on the device and lets the user edit one or add another. onResume
 * rebuilds the list every time the screen returns to the front, turning each stored user into an
 * Account with a decrypted password, a fallback display name and a provider logo, so edits made in
 * the configuration screens show up. A footer row opens AddingAccountsListActivity, a row click
 * opens the simple configuration for result, and result code 99 from it is passed on to this
 * screen's caller before closing.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obnelia.bolmail.R;
import br.com.obnelia.email.account.Analytics;
import br.com.obnelia.email.account.UserBusiness;
import br.com.obnelia.email.application.MailProvider;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.exceptions.CryptographyException;
import br.com.obnelia.email.mechanism.security.AesCrypto;
import br.com.obnelia.email.presentation.OutboxActivity;
import br.com.obnelia.email.presentation.settings.SettingsActivity;
import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.entity.User;

import java.util.ArrayList;
import java.util.List;

public class ManageAccountsActivity extends OutboxActivity {

	private static final String TAG = ManageAccountsActivity.class.getSimpleName();

	private AccountsAdapter adapter;
	private ListView accountsList;

	/**
	 * Accounts list click listener
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The account goes to the simple configuration screen without the new-account flag,
			// and is started for result so onActivityResult can see code 99.
			final Account account = adapter.getAccount(position);

			final Intent intent = new Intent(ManageAccountsActivity.this, AccountSimpleConfigurationActivity.class);
			intent.putExtra("extra_account_item", account);
			startActivityForResult(intent, 0);
		}
	};

	/**
	 * Add account listener
	 */
	private View.OnClickListener addAccountClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(ManageAccountsActivity.this, AddingAccountsListActivity.class);
			startActivity(intent);
		}
	};

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_manage_accounts);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final LayoutInflater inflater = LayoutInflater.from(this);

		// Create footer view

		final View footer = (View) inflater.inflate(R.layout.item_settings_account_item, null);
		footer.setOnClickListener(this.addAccountClickListener);
		((ImageView) footer.findViewById(R.id.account_icon)).setImageResource(R.drawable.ic_menu_add);
		((TextView) footer.findViewById(R.id.account_title)).setText(R.string.item_manage_accounts_add_account);
		((TextView) footer.findViewById(R.id.account_email)).setVisibility(View.GONE);

		accountsList = (ListView) findViewById(R.id.manage_accounts_list);
		accountsList.addFooterView(footer);

		Analytics.trackManageAccountsSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		final int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			// Up goes to SettingsActivity through NavUtils instead of just finishing.
			final Intent upIntent = new Intent(this, SettingsActivity.class);
			NavUtils.navigateUpTo(this, upIntent);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			final UserBusiness userBusiness = new UserBusiness();
			final List<User> userList = userBusiness.getAllUsers();
			List<Account> accountsList = new ArrayList<Account>();

			// An empty user list still gets an adapter, leaving just the add-account footer.
			for (final User user : userList) {
				final String userName = user.email;
				final Draft config = user.getConfig();

				// The config's serverName holds the provider name, which is used for the fallback
				// label and for the icon.
				final String provider = config.serverName;

				// Get domain
				final String domain = userName.substring(userName.indexOf("@") + 1, userName.length());

				// Display name
				String displayName = user.name;

				if (displayName == null || displayName.trim().isEmpty()) {
					if (provider == null || provider.trim().isEmpty()) {
						displayName = domain;
					} else {
						displayName = provider;
					}
				}

				// Decrypt password
				String password = AesCrypto.decrypt(user.password);
				
				// Create account
				final Account account = new Account();
				// The password is decrypted before it is stored in the Account; a
				// CryptographyException from any user closes the screen.
				account.email = userName;
				account.password = password;
				account.displayName = displayName;
				// alias keeps the raw user name, even when blank, while displayName holds the
				// fallback label.
				account.alias = user.name;
				account.storeConfig = config;
				// sender comes from the user's displayName, not from the label built above.
				account.sender = user.displayName;
				account.signature = user.signature;

				// Find provider icon
				if (MailProvider.UOLHOST.toString().equals(provider)) {
					// Calling equals on the constants lets a null provider fall through to the
					// generic mail icon like any unknown provider.
					account.icon = R.drawable.ic_logo_host;				
				} else if (MailProvider.UOL.toString().equals(provider)) {
					account.icon = R.drawable.ic_logo_uol;
				} else if (MailProvider.BOL.toString().equals(provider)) {
					account.icon = R.drawable.ic_logo_bol;
				} else {
					account.icon = R.drawable.ic_action_othermail;
				}

				accountsList.add(account);
			}

			// A fresh adapter replaces the previous one on every resume, and the item listener is
			// set again with it.
			adapter = new AccountsAdapter(ManageAccountsActivity.this, accountsList);

			this.accountsList.setAdapter(adapter);
			this.accountsList.setOnItemClickListener(itemClickListener);
		} catch (final BusinessException e) {
			// Failing to read users or decrypt a password closes the screen.
			e.getMessage();
			finish();
		} catch (final CryptographyException e) {
			e.getMessage();
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass result code 99 back to the caller and close
		if (resultCode == 99) {
			// Only code 99 is acted on; other results leave this screen open, and onResume
			// rebuilds the list.
			this.setResult(99);
			finish();
		}
	}

	/**
	 * Repeats the list build done in onResume.
	 */
	private void loadAccounts() {
		try {
			final UserBusiness userBusiness = new UserBusiness();
			final List<User> userList = userBusiness.getAllUsers();
			List<Account> accountsList = new ArrayList<Account>();

			for (final User user : userList) {
				final String userName = user.email;
				final Draft config = user.getConfig();

				final String provider = config.serverName;

				// Get domain
				final String domain = userName.substring(userName.indexOf("@") + 1, userName.length());

				// Display name
				String displayName = user.name;

				if (displayName == null || displayName.trim().isEmpty()) {
					if (provider == null || provider.trim().isEmpty()) {
						displayName = domain;
					} else {
						displayName = provider;
					}
				}

				// Decrypt password
				String password = AesCrypto.decrypt(user.password);
				
				// Create account
				final Account account = new Account();
				account.email = userName;
				account.password = password;
				account.displayName = displayName;
				account.alias = user.name;
				account.storeConfig = config;
				account.sender = user.displayName;
				account.signature = user.signature;

				// Find provider icon
				if (MailProvider.UOLHOST.toString().equals(provider)) {
					account.icon = R.drawable.ic_logo_host;				
				} else if (MailProvider.UOL.toString().equals(provider)) {
					account.icon = R.drawable.ic_logo_uol;
				} else if (MailProvider.BOL.toString().equals(provider)) {
					account.icon = R.drawable.ic_logo_bol;
				} else {
					account.icon = R.drawable.ic_action_othermail;
				}

				accountsList.add(account);
			}

			adapter = new AccountsAdapter(ManageAccountsActivity.this, accountsList);

			this.accountsList.setAdapter(adapter);
			this.accountsList.setOnItemClickListener(itemClickListener);
		} catch (final BusinessException e) {
			e.getMessage();
			finish();
		} catch (final CryptographyException e) {
			e.getMessage();
			finish();
		}
	}
}
