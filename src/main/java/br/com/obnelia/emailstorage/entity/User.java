/*
 * Holds one mail account as public fields: login name, address, password, primary and auto-sync
 * flags, display name, signature and a configId key. Once attachSession binds a DaoSession,
 * getConfig loads the Draft row for configId through ConfigDao and caches it with the key it came
 * from. setConfig writes the object and the key together. Delete, update and refresh forward to
 * the bound UserDao.
 */
package br.com.obnelia.emailstorage.entity;

import br.com.obnelia.emailstorage.persistence.dao.model.ConfigDao;
import br.com.obnelia.emailstorage.persistence.dao.model.DaoSession;
import br.com.obnelia.emailstorage.persistence.dao.model.UserDao;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

/**
 * Represents an e-mail user.
 * 
 */
public class User implements Serializable {

	public Long id;
	public String name;
	public String email;
	public String password;
	public Boolean isPrimary;
	public Boolean autoSync;
	public String displayName;
	public String signature;

	/**
	 * Key read by getConfig. Changing it makes the next getConfig reload because it no longer
	 * matches config__resolvedKey.
	 */
	public Long configId;

	/** Used for active entity operations. */
	public transient DaoSession daoSession;
	/**
	 * Transient like the session, so both are null after deserialization, and the DAO calls throw
	 * DaoException until the user is reattached.
	 */
	public transient UserDao userDao;

	public User() {
	}

	private User(Long id) {
		this.id = id;
	}

	/**
	 * Sets the key only. config and its resolved key stay null, so the first getConfig loads from
	 * the session.
	 */
	public User(Long id, String name, String email, String password, Boolean isPrimary, Boolean autoSync, String displayName, String signature, Long configId) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.password = password;
		this.isPrimary = isPrimary;
		this.autoSync = autoSync;
		this.displayName = displayName;
		this.signature = signature;
		this.configId = configId;
	}

	/** called by internal mechanisms, do not call yourself. */
	private void attachSession(DaoSession session) {
		this.daoSession = session;
		userDao = session != null ? session.getUserDao() : null;
	}

	private Long getId() {
		return id;
	}

	private void setId(Long id) {
		this.id = id;
	}

	private String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	private String getEmail() {
		return email;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	private String getPassword() {
		return password;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	private Boolean getIsPrimary() {
		return isPrimary;
	}

	private void setIsPrimary(Boolean isPrimary) {
		this.isPrimary = isPrimary;
	}

	private Boolean getAutoSync() {
		return autoSync;
	}

	private void setAutoSync(Boolean autoSync) {
		this.autoSync = autoSync;
	}

	private String getDisplayName() {
		return displayName;
	}

	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private String getSignature() {
		return signature;
	}

	private void setSignature(String signature) {
		this.signature = signature;
	}

	private Long getConfigId() {
		return configId;
	}

	private void setConfigId(Long configId) {
		this.configId = configId;
	}

	/** To-one relationship, resolved on first access. */
	public final Draft getConfig() {
		Long __key = this.configId;
		// Reloads when nothing is resolved or when configId changed, for example resolved for 2
		// and then set to 4. A null configId leaves the resolved key null, so the lookup repeats
		// on each call.
		if (config__resolvedKey == null || !config__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ConfigDao targetDao = daoSession.getConfigDao();
			Draft configNew = targetDao.load(__key);
			synchronized (this) {
				config = configNew;
				config__resolvedKey = __key;
			}
		}
		return config;
	}

	public final void setConfig(Draft config) {
		synchronized (this) {
			this.config = config;
			// Copies the key from config.id and marks it resolved, so getConfig returns this
			// object; a null config clears configId.
			configId = config == null ? null : config.id;
			config__resolvedKey = configId;
		}
	}

	private Draft config;
	private Long config__resolvedKey;

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	private void delete() {
		if (userDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		userDao.delete(this);
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	private void update() {
		if (userDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		userDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	private void refresh() {
		if (userDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		userDao.refresh(this);
	}

	/**
	 * Compare two emails.
	 * 
	 * @param user - User object.
	 * @return true or false;
	 */
	private boolean isSameEmail(User user) {
		// Case-sensitive comparison that needs a non-null email on this user and a non-null
		// argument.
		return this.email.equals(user.email);
	}

}
