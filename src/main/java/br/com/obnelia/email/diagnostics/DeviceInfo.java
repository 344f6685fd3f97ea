/*
 * Builds a flat String-to-String map describing the device for a given activity, the same map
 * shape that CrashReporter.report accepts. It records OS build fields, display metrics and
 * resource configuration values. Three raw integers (rotation, screen layout size, density dpi)
 * are stored together with a readable label, which comes from the three switch helpers. Each
 * helper maps a platform constant to a short name and falls back to "unknown" for any value it
 * does not list. The class only has static members and cannot be instantiated.
 */
package br.com.obnelia.email.diagnostics;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInfo {

    /**
     * Private so the class is used only through its static members.
     */
    private DeviceInfo() {
    }

    /**
     * Returns a new map on each call; a null activity gives an empty map rather than null.
     */
    private static Map<String, String> collectDeviceInfo(Activity activity) {

        Map<String, String> deviceInfo = new HashMap<String, String>();

        if (activity != null) {

            // Reused for the three labelled entries below, each in the form "[ raw ] name".
            String info = null;
            DisplayMetrics metrics = new DisplayMetrics();

            Display display = activity.getWindowManager().getDefaultDisplay();
            // getMetrics fills the metrics object in place, so it has to run before density and
            // pixel sizes are read from it.
            display.getMetrics(metrics);

            deviceInfo.put("os.version", System.getProperty("os.version"));
            deviceInfo.put("version.RELEASE", Build.VERSION.RELEASE);
            deviceInfo.put("version.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("version.DEVICE", Build.DEVICE);
            deviceInfo.put("version.MODEL", Build.MODEL);
            deviceInfo.put("version.PRODUCT", Build.PRODUCT);
            deviceInfo.put("version.BRAND", Build.BRAND);
            deviceInfo.put("version.MANUFACTURER", Build.MANUFACTURER);
            deviceInfo.put("metrics.density", String.valueOf(metrics.density));
            // Stored as "WIDTHxHEIGHT" in physical pixels, for example "1080x1920".
            deviceInfo.put("metrics.Pixels", String.valueOf(metrics.widthPixels) + "x" + String.valueOf(metrics.heightPixels));

            Configuration configuration = activity.getResources().getConfiguration();
            // These sizes are in density-independent units, so they differ from the pixel sizes
            // above by the display density.
            deviceInfo.put("config.screenDp", String.valueOf(configuration.screenWidthDp) + "x" + String.valueOf(configuration.screenHeightDp));
            deviceInfo.put("config.smallestScreenWidthDp", String.valueOf(configuration.smallestScreenWidthDp));
            // Stored as the raw configuration constant, without a label.
            deviceInfo.put("config.orientation", String.valueOf(configuration.orientation));

            int rotation = display.getRotation();
            // For example, Surface.ROTATION_90 has the value 1 and is stored as "[ 1 ] 90°".
            info = "[ " + rotation + " ] " + rotationName(rotation);
            deviceInfo.put("display.rotation", info);

            // screenLayout packs several flags into one int, and the mask keeps only the size
            // bits; SCREENLAYOUT_SIZE_NORMAL (2) becomes "[ 2 ] normal".
            int screenSize = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            info = "[ " + screenSize + " ] " + screenLayoutName(screenSize);
            deviceInfo.put("screenlayout_size", info);

            int densityDpi = metrics.densityDpi;
            info = "[ " + densityDpi + " ] " + densityName(densityDpi);
            // A 480 dpi screen gives "[ 480 ] xxhigh", while a dpi between the listed buckets,
            // such as 420, gives "[ 420 ] unknown".
            deviceInfo.put("screen_density", info);

        }

        return deviceInfo;
    }

    @NonNull
    private static String screenLayoutName(int screenLayoutSize) {
        String layoutSize;
        switch (screenLayoutSize) {

            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                layoutSize = "undefined";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layoutSize = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layoutSize = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                layoutSize = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                layoutSize = "xlarge";
                break;
            default:
                layoutSize = "unknown";
                break;

        }
        return layoutSize;
    }

    @NonNull
    private static String densityName(int densityDpi) {
        String densityName;
        switch (densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                densityName = "low";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityName = "medium | default";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityName = "high";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityName = "tv";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityName = "xhigh";
                break;
            case DisplayMetrics.DENSITY_400:
                densityName = "400";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityName = "xxhigh";
                break;
            case DisplayMetrics.DENSITY_560:
                densityName = "560";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityName = "xxxhigh";
                break;
            default:
                densityName = "unknown";
        }
        return densityName;
    }

    @NonNull
    private static String rotationName(int rotation) {
        String rotationName;
        switch (rotation) {

            case Surface.ROTATION_0:
                rotationName = "0°";
                break;
            case Surface.ROTATION_90:
                rotationName = "90°";
                break;
            case Surface.ROTATION_180:
                rotationName = "180°";
                break;
            case Surface.ROTATION_270:
                rotationName = "270°";
                break;
            default:
                rotationName = "unknown";
                break;

        }
        return rotationName;
    }

}
