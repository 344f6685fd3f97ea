package br.com.obnelia.emailstorage.persistence.dao;

import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.persistence.dao.model.FolderDao;

import java.util.List;

/**
 * This class manages the folder repository.
 * 
 */
public final class FolderRepository {

	// Folder default types
	public static final int DEFAULT_FOLDER_TYPE = 3;

	// Commons folder names
	public static final String DRAFTS_NAME = "Rascunhos";
	public static final String OUTBOX_NAME = "Caixa de saída";

	public FolderDao folderDao = null;

	/**
	 * Base constructor.
	 * 
	 * @param folderDao - Folder DAO manager.
	 */
	public FolderRepository(FolderDao folderDao) {
		this.folderDao = folderDao;
	}

	/**
	 * Find all folders in the database based on the user id reference.
	 * 
	 * @param userId - user reference key.
	 * @return Folder list.
	 */
	public List<Folder2> findByUserId(long userId) {
		return (this.folderDao != null ? this.folderDao
				.queryBuilder()
				.where(FolderDao.Properties.UserReference.eq(userId))
				.build()
				.list()
				: null);
	}

	/**
	 * Find all folders in the database based on the account and folder name.
	 * 
	 * @param account - User mail address.
	 * @param name - Folder name.
	 * @return Folder2 object.
	 */
	public Folder2 findByNameAndAccount(String account, String name) {
		// Filters by name in the query, then by account in memory; every candidate folder loads
		// its user, one lookup per folder.
		List<Folder2> folders = this.folderDao
				.queryBuilder()
				.where(FolderDao.Properties.Name.eq((Object) name))
				.build()
				.list();
		if (folders != null) {
			for (Folder2 folder : folders) {
				// Throws NullPointerException when a matched user's email is null, unlike
				// findByAccountAndType, which checks for it.
				if (folder.getUser() != null && folder.getUser().email.equals(account)) {
					return folder;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a folder based on the account and folder type.
	 * 
	 * @param account - E-mail address.
	 * @param type - Folder type.
	 * @return Folder object.
	 */
	public Folder2 findByAccountAndType(String account, int type) {
		List<Folder2> folders = this.folderDao
				.queryBuilder()
				.where(FolderDao.Properties.Type.eq(type))
				.build()
				.list();
		if (folders != null) {
			for (Folder2 folder : folders) {
				if (folder.getUser() != null && folder.getUser().email != null
						&& folder.getUser().email.equals(account)) {
					return folder;
				}
			}
		}
		return null;
	}

	/**
	 * Returns folder by type.
	 * 
	 * @param type - Folder type.
	 * @return Folder list.
	 */
	public List<Folder2> findByType(int type) {
		// A null folderDao is not checked here and would throw.
		return this.folderDao
				.queryBuilder()
				.where(FolderDao.Properties.Type.eq(type))
				.build()
				.list();
	}

}
