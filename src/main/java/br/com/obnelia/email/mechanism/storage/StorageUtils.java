/*
 * Static helpers for Android external storage: whether it is mounted, the public Downloads
 * directory, and the free space there as measured by StatFs.
 */
package br.com.obnelia.email.mechanism.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Classe com rotinas utilitárias para acesso a store.
 */
public class StorageUtils {
	
	protected static final String TAG = StorageUtils.class.getSimpleName();
	
	/**
	 * Verifica se o storage externo está montado e disponível para acesso.
	 * @return true se o storage está disponível e false caso contrário
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Retorna o espaço livre, em bytes, no diretório de downloads externo.
	 * @return quantidade de bytes disponíveis
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableDownloadBytes() {
		StatFs fs = new StatFs(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
		long blockSize;
		long numBlocks;
		
		// JELLY_BEAN_MR2 added the long getters, and older releases only have the int ones. Both
		// values are held in long, so the product cannot overflow int: 4096-byte blocks times
		// 1,000,000 blocks is 4,096,000,000, above the int limit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = fs.getBlockSizeLong();
			// Available blocks count only the space usable by apps, not blocks the filesystem
			// reserves.
			numBlocks = fs.getAvailableBlocksLong();
		} else {
			blockSize = fs.getBlockSize();
			numBlocks = fs.getAvailableBlocks();
		}
		return blockSize * numBlocks;
	}
	
	/**
	 * Retorna o diretório de downloads externo.
	 * @return File com o diretório de downloads
	 */
	public static File getDownloadsDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}
	
}
