package br.com.obnelia.email.folders;

import android.os.AsyncTask;
import android.os.Build;

import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.emailstorage.entity.Folder2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * <p>
 * Loads the folders of an account, either the stored ones ("storage_folders") or fresh from the
 * server ("download_folders"). The result, an ArrayList of Folder2, goes to the listener.
 * </p>
 */
public class FolderLoader {

	private static final String TAG = FolderLoader.class.getSimpleName();

	public static final String STORAGE_FOLDERS = "storage_folders";
	public static final String DOWNLOAD_FOLDERS = "download_folders";

	/**
	 * Lazily created singleton; getInstance is not synchronized.
	 */
	private static FolderLoader instance = null;

	public TaskListener listener = null;
	private FolderTask task = null;

	public static FolderLoader getInstance() {
		if (instance == null) instance = new FolderLoader();
		return instance;
	}

	private FolderLoader() {
	}

	/**
	 * <p>
	 * Loads the account's folders. A load requested while one is active is ignored; the result
	 * goes to the listener set at that time.
	 * </p>
	 *
	 * @param account user's email address.
	 * @param mode "storage_folders" or "download_folders".
	 */
	public void load(String account, String mode) {
		ThreadPoolExecutor executor = ThreadPoolManager.getSharedExecutor();

		if (!TaskExecutor.isRunning(task)) {
			this.task = new FolderTask();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				this.task.execute(account, mode);
			else
				this.task.executeOnExecutor(executor, account, mode);
		}
	}

	private final class FolderTask extends AsyncTask<String, Void, ArrayList<Folder2>> {

		private BusinessErrorResource error = null;

		@Override
		protected final ArrayList<Folder2> doInBackground(String... params) {
			String account = params[0];
			String mode = params[1];
			ArrayList<Folder2> result = null;

			try {
				FolderBO folderBO = new FolderBO();
				List<Folder2> folders = DOWNLOAD_FOLDERS.equals(mode)
						? folderBO.loadFolders(account)
						: folderBO.getSortedFolders(account);
				if (folders != null) {
					result = new ArrayList<>(folders);
				}
			} catch (BusinessException e) {
				this.error = BusinessErrorResource.fromException(e);
			}

			return result;
		}

		@Override
		protected final void onPostExecute(ArrayList<Folder2> result) {
			if (listener != null) {
				if (this.error == null)
					listener.onResult(result);
				else
					listener.onError(this.error);
			}
		}
	}

}
