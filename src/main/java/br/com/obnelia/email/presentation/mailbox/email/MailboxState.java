package br.com.obnelia.email.presentation.mailbox.email;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.remote.RemoteConfigManager;
import br.com.obnelia.remote.RemoteConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton with information about the mailbox
 */
public class MailboxState {
	private static MailboxState instance;
	private static final Object LOCK = new Object();
	private static final String TAG = MailboxState.class.getSimpleName();
	private static final String ACCOUNT_SHOWN_ALERT_PREFIX = "ACCOUNT_SHOWN_ALERT_";

	public final ArrayList<Message2> messages = new ArrayList<Message2>();
	public Long totalMemoryKb;
	private final Map<String, Boolean> shownAlerts = new HashMap<String, Boolean>();

	private MailboxState() {
	}

	/**
	 * Returns the unique instance of {@link br.com.obnelia.email.presentation.mailbox.email.MailboxState}
	 */
	public static MailboxState getInstance() {
		// Double-checked creation: the second null test under LOCK keeps two threads from both
		// building an instance; the field is not volatile.
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new MailboxState();
				}
			}
		}

		return instance;
	}

	private ArrayList<Message2> getMessages() {
		return this.messages;
	}

	/**
	 * Sets the messages list
	 */
	public final void setMessages(final ArrayList<Message2> messages) {
		// The list is cleared and refilled in place so the public final reference held by callers
		// stays the same object.
		this.messages.clear();
		this.messages.addAll(messages);
	}

	/**
	 * @param emailAccount The email account in question
	 * @return Whether the alert has been shown for the account
	 */
	public final boolean isAlertShown(final String emailAccount) {
		final String key = ACCOUNT_SHOWN_ALERT_PREFIX + emailAccount;
		final Boolean isAlertShown = this.shownAlerts.get(key);
		// An account never marked reads as false, not null.
		return (isAlertShown == null ? false : isAlertShown);
	}

	/**
	 * Flags an account to show it as "alert shown"
	 * @param emailAccount The email account
	 */
	public final void markAlertShown(final String emailAccount) {
		final String key = ACCOUNT_SHOWN_ALERT_PREFIX + emailAccount;
		this.shownAlerts.put(key, true);
	}

	/**
	 * @param email The user-provided email address
	 * @param serverConfig The configuration for the server
	 * @return Whether the configured server has a domain that matches the user email's domain or,
	 * for a "Host" server, whether no configured server matches it
	 */
	public static boolean isAccountAllowed(final String email, final RemoteConfiguration.ServerConfig serverConfig) {
		if (email == null || serverConfig == null) {
			return false;
		}

		final String domain;
		try {
			final int domainPosition = email.indexOf('@');

			//Check for invalid email
			if (domainPosition < 0) {
				return false;
			}

			domain = email.substring(domainPosition, email.length());

			// A non-"Host" server accepts only its own domain; "Host" accepts any domain that no
			// configured server claims.
			if (!"Host".equals(serverConfig.serverName)) {
				return serverConfig.domain.equalsIgnoreCase(domain);
			}
		} catch (final Exception e) {
			return false;
		}

		// If the remote configuration cannot be read, a "Host" server accepts the address.
		try {
			final RemoteConfiguration remoteConfig = RemoteConfigManager.getInstance().getConfig();
			for (final RemoteConfiguration.ServerConfig config : remoteConfig.getAppEmail().servers) {
				if (config.domain.equalsIgnoreCase(domain)) {
					return false;
				}
			}

			return true;
		} catch (final Exception e) {
			return true;
		}
	}

	/**
	 * Obtains the total physical memory of the device
	 */
	private long getTotalMemoryKb() {
		if (this.totalMemoryKb == null) {
			// Zero is cached first, so on devices below Jelly Bean or without an ActivityManager
			// the lookup is not retried and 0 is returned.
			this.totalMemoryKb = 0l;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				final ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
				final EmailApplication application = EmailApplication.getInstance();
				final ActivityManager activityManager = (android.app.ActivityManager) application
						.getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					activityManager.getMemoryInfo(memoryInfo);
					// totalMem is in bytes; 2147483648 bytes gives 2097152 KB.
					this.totalMemoryKb = (memoryInfo.totalMem / 1024);
				}
			}
		}
		return this.totalMemoryKb;
	}
}
