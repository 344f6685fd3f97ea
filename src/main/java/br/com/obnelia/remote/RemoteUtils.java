/*
 * Static helpers for the remote configuration code. They supply the device descriptors sent with
 * the config request: tablet or phone, density bucket, app version and OS release. They also
 * compare dotted version strings, open a URL in a viewer activity, and read and write private
 * files and assets for cached configuration. The readers report failure by returning null or an
 * empty string instead of throwing.
 */
package br.com.obnelia.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import br.com.obnelia.bolmail.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

final class RemoteUtils {
	
	private static final String TAG = RemoteUtils.class.getSimpleName();
	
	private static final String PLATFORM_TABLET = "android-tab";
	private static final String PLATFORM_PHONE = "android";
	
	private static final String DENSITY_LDPI = "ldpi";
	private static final String DENSITY_MDPI = "mdpi";
	private static final String DENSITY_HDPI = "hdpi";
	private static final String DENSITY_XHDPI = "xhdpi";
	
	private RemoteUtils() { }
	
	public static String getAppVersionName(Context context) {
		// Stays empty when there is no context or the package lookup fails.
		String versionName = "";
		if (context != null) {
			String packageName = context.getPackageName();
			PackageManager packageManager = context.getPackageManager();

			if (!TextUtils.isEmpty(packageName)) {
				try {
					PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
					versionName = pi.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return versionName;
	}
	
	public static String getDeviceType(final Context context) {
		String type = null;
		if (context != null) {
			Resources r = context.getResources();
			// The isTablet boolean resource decides the platform; a null context returns null.
			type = (r.getBoolean(R.bool.isTablet)) ? PLATFORM_TABLET : PLATFORM_PHONE;
		}
		return type;
	}
	
	public static String getDensityBucket(Context context) {
		
		String bucket = null;
		if( context !=  null ){
			int density = context.getResources().getDisplayMetrics().densityDpi;
			
			// Matches are exact: ldpi, mdpi, hdpi and xhdpi map to their own names, xxhdpi also
			// reports xhdpi, and any other density, including in-between values, reports mdpi.
			switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				bucket = DENSITY_LDPI;
				break;
				
			case DisplayMetrics.DENSITY_MEDIUM:
				bucket = DENSITY_MDPI;
				break;
				
			case DisplayMetrics.DENSITY_HIGH:
				bucket = DENSITY_HDPI;
				break;
				
			case DisplayMetrics.DENSITY_XHIGH:
				bucket = DENSITY_XHDPI;
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				bucket = DENSITY_XHDPI;
				break;
	
			default:
				bucket = DENSITY_MDPI;
				break;
			}
		}
		return bucket;
	}
	
	
	/**
	 * Returns -1, 0 or 1 as version1 is lower, equal or higher; two empty strings compare equal,
	 * and an empty one is lower than a non-empty one.
	 */
	public static int compareVersions(String version1, String version2) { 
		int result = 0;
		
		if( !TextUtils.isEmpty(version1) || !TextUtils.isEmpty(version2)) {
			if (TextUtils.isEmpty(version1)) {
				result = -1;
			} else if (TextUtils.isEmpty(version2)) {
				result = 1;
			} else {
				int comparisonResult = 0;
			
				String[] v1 = version1.split("\\.");
				String[] v2 = version2.split("\\.");
				
				// The shorter version is padded with zeros and non-numeric parts count as 0, so
				// "1.10" against "1.9" stops at 10 - 9 = 1 and returns 1, "1.2" against "1.2.0"
				// returns 0, and "1.a" equals "1.0".
				int length = Math.max(v1.length, v2.length);
				
				for (int i = 0; i < length && comparisonResult == 0; i++) {
					final int val1 = (i < v1.length) ? parseIntValue(v1[i]) : 0;
					final int val2 = (i < v2.length) ? parseIntValue(v2[i]) : 0;
					comparisonResult = val1 - val2;
				}
				// signum folds the part difference to -1, 0 or 1.
				result = (int) Math.signum(comparisonResult);
			
			}
		}
		return result;
	}
	
	private static int parseIntValue(String value) {
		try {
			int intValue = Integer.parseInt(value);
			return intValue;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static void openUrl(final Context context, final String urlString) {
		// A null URL is ignored; any other string goes into an ACTION_VIEW intent as is.
		if (urlString != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			context.startActivity(intent);
		}
	}
	
	private static boolean isNetworkConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return (activeNetwork != null) && activeNetwork.isConnected();
	}
	
	public static void writeFile(final Context context, final String fileContent, final String filename) {
		try {
			// MODE_PRIVATE replaces any existing file of that name; write errors are swallowed.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(fileContent);
			outputStreamWriter.close();
		} catch (Exception e) {
			
		}
	}
	
	public static String readFile(final Context context, final String filename) {
		String result = null;
		try {
			// A missing file ends in null through the FileNotFoundException branch.
			InputStream inputStream = context.openFileInput(filename);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String line = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ((line = bufferedReader.readLine()) != null) {
					// Lines are joined with their line breaks dropped, and the stream is decoded
					// with the platform default charset.
					stringBuilder.append(line);
				}
				inputStream.close();
				result = stringBuilder.toString();
				
			}
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}

		return result;
	}
	
	public static String readAsset(final Context context, final String filename) {
		String result = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream inputStream = context.getResources().getAssets().open(filename);
			// The whole asset is read in one call sized by available(), and the bytes are decoded
			// with the platform default charset.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			outputStream.write(buffer);
			outputStream.close();
			inputStream.close();
			result = outputStream.toString();
		} catch (Exception e) {
			
		}

		return result;
	}
	
	public static String getOsVersion() {
		// The user-visible Android release string.
		return Build.VERSION.RELEASE;
	}
	
}
