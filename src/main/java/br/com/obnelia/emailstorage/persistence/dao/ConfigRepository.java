package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.Draft;
import br.com.obnelia.emailstorage.persistence.dao.model.ConfigDao;

import java.util.List;

/**
 * This class is responsible for manage the configuration repository.
 * 
 */
public final class ConfigRepository {

	public ConfigDao configDao = null;

	/**
	 * Base constructor.
	 * 
	 * @param configDao - configuration DAO manager.
	 */
	public ConfigRepository(ConfigDao configDao) {
		this.configDao = configDao;
	}

	/**
	 * Find the configuration based on the mail server name.
	 * 
	 * @param serverName - Mail server name.
	 * @return Config object.
	 */
	private Draft findByServerName(String serverName) {
		Draft config = null;
		// A null or empty server name returns null without querying; a null configDao is not
		// checked and would throw.
		if (serverName != null && serverName.length() > 0) {
			List<Draft> configs = this.configDao
					.queryBuilder()
					// Mail server name
					.where(ConfigDao.Properties.ServerName.eq((Object) serverName))
					// Build
					.build()
					// List
					.list();
			if (configs != null && !configs.isEmpty()) {
				config = configs.get(0);
			}
		}
		return config;
	}

	/**
	 * Get all configurations from sql.
	 * 
	 * @return Config List.
	 */
	private List<Draft> findAll() {
		// Returns null, not an empty list, when the DAO is null.
		return (this.configDao != null ? this.configDao.queryBuilder().build().list() : null);
	}

	/**
	 * Find all configurations that are not custom ones.
	 * 
	 * @return Config list.
	 */
	private List<Draft> findCustomConfigs() {
		// The filter keeps rows whose IsCustomConfig is false.
		return (this.configDao != null ? this.configDao
				.queryBuilder()
				.where(ConfigDao.Properties.IsCustomConfig.eq(Boolean.FALSE))
				.build()
				.list()
				: null);
	}

}
