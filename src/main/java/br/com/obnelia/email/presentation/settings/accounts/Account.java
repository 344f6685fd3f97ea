/*
 * Holds one mail account's settings as package-visible fields that the adapter and activities in
 * this package read and write directly, since every accessor is private. It is Serializable so
 * whole accounts can travel as Intent extras between the account screens.
 */
package br.com.obnelia.email.presentation.settings.accounts;

import br.com.obnelia.emailstorage.entity.Draft;

import java.io.Serializable;

public final class Account implements Serializable {

	/**
	 * Text fields start empty rather than null, so a new Account can have its alias checked with
	 * isEmpty.
	 */
	String alias = "";
	String displayName = "";
	String email = "";
	String password = "";
	String sender = "";
	String signature = "";
	Draft storeConfig;
	/**
	 * Drawable resource id; 0 means no logo, which the expandable adapter uses to pick out the
	 * group holding the children.
	 */
	int icon;

	private String getSignature() {
		return signature;
	}

	private void setSignature(String signature) {
		this.signature = signature;
	}

	private String getAlias() {
		return alias;
	}

	private void setAlias(String alias) {
		this.alias = alias;
	}

	private String getDisplayName() {
		return displayName;
	}

	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private String getEmail() {
		return email;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	private int getIcon() {
		return icon;
	}

	private void setIcon(int icon) {
		this.icon = icon;
	}

	private Draft getStoreConfig() {
		return storeConfig;
	}

	private void setStoreConfig(Draft storeConfig) {
		this.storeConfig = storeConfig;
	}

	private String getPassword() {
		return password;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	private String getSender() {
		return sender;
	}

	private void setSender(String sender) {
		this.sender = sender;
	}
}
