/*
 * Reads the bundled JSON config from the app's assets into a nested map, and manages the remote
 * config URL and request. All asset and preference access goes through ConfigManager's singleton
 * context, so that context must be set first. The asset is looked up as app-config-local.json,
 * then as the -tablet or -smart variant chosen by isTablet. A URL saved in the default
 * SharedPreferences can replace the bundled services.config entry before the request is built.
 * invalidateCache cancels pending requests tagged "config".
 */
package br.com.obnelia.tools.config.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.obnelia.tools.communication.CommunicationManager;
import br.com.obnelia.tools.communication.request.BaseRequest;
import br.com.obnelia.tools.communication.request.GsonRequest;
import br.com.obnelia.tools.communication.request.GsonRequestConfig;
import br.com.obnelia.tools.communication.request.HttpMethod;
import br.com.obnelia.tools.communication.request.ListenerWrapper;
import br.com.obnelia.tools.communication.request.NameValuePair;
import br.com.obnelia.tools.communication.request.RequestBody;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;
import br.com.obnelia.tools.communication.request.util.RequestUtils;
import br.com.obnelia.tools.config.ConfigManager;
import br.com.obnelia.tools.config.ParameterProvider;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigLoader {

    private static final String TAG = ConfigLoader.class.getSimpleName();

    private static final String SERVICES_KEY = "services";
    /**
     * Used both as the request payload and as the tag that invalidateCache cancels, so the two
     * uses must stay equal.
     */
    private static final String CONFIG_KEY = "config";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String SMALL_FILES_KEY = "small-files";

    /**
     * Key of the URL entry inside the services map.
     */
    private static final String CONFIG_SERVICE_KEY = "config";
    /**
     * Preference key under which an override for the config service URL is stored.
     */
    private static final String REMOTE_URL_PREF_KEY = "SERVICE_REMOTE_CONFIG_URL_KEY";

    /**
     * Only affects which fallback asset is opened; the no-argument constructor leaves it false.
     */
    private boolean isTablet = false;


    public ConfigLoader() {
    }

    public ConfigLoader(boolean tablet) {
        isTablet = tablet;
    }

    /**
     * Cancels, under requestLock, every queued request whose Volley tag equals "config". Does
     * nothing if the queue has not been created.
     */
    public static void invalidateCache() {
        CommunicationManager requestManager = CommunicationManager.getInstance();
        synchronized (requestManager.requestLock) {
            if (requestManager.requestQueue != null) {
                RequestQueue queue = requestManager.requestQueue;
                queue.cancelAll(CONFIG_KEY);
            }
        }
    }

    /**
     * Writes through apply, so the value is committed to disk asynchronously.
     */
    private static void saveRemoteUrl(String remoteUrl) {
        Context ctx = ConfigManager.getInstance().getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REMOTE_URL_PREF_KEY, remoteUrl);
        editor.apply();
    }

    /**
     * Returns null when no URL has been saved.
     */
    private static String loadRemoteUrl() {
        Context ctx = ConfigManager.getInstance().getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs.contains(REMOTE_URL_PREF_KEY)) {
            return prefs.getString(REMOTE_URL_PREF_KEY, null);
        }

        return null;
    }

    /**
     * Mutates the given map in place. When a URL is saved, it replaces services.config whatever
     * the bundled value was, and the map must contain a services map or a NullPointerException is
     * thrown. When no URL is saved, nothing changes.
     */
    public static void applyRemoteUrl(Map<String, Object> map) {
        Context ctx = ConfigManager.getInstance().getContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sharedPreferences.contains(REMOTE_URL_PREF_KEY)) {

            final String servicesKey = "services";
            final String remoteUrl =
                    sharedPreferences.getString(REMOTE_URL_PREF_KEY, "");

            ((Map) map.get(servicesKey)).put(CONFIG_SERVICE_KEY, remoteUrl);
        }
    }

    /**
     * Returns an empty map when the asset is missing, empty or unparsable, so callers must cope
     * with absent keys. Parsing targets HashMap.class rather than the registered Map<String,
     * Object> type, so Gson's default handling applies: nested objects become maps and numbers
     * become Double. The timeout cast in the request code relies on this.
     */
    public final Map<String, Object> readConfig() {
        StringBuilder configStr = this.readAssetToString();
        Map<String, Object> defaultMap = new HashMap();
        if (configStr.length() > 0) {
            try {
                Type t = new TypeToken<Map<String, Object>>() {
                }.getType();

                Gson gson = (new GsonBuilder()).registerTypeAdapter(t, new MapDeserializer()).create();
                defaultMap = gson.fromJson(configStr.toString(), defaultMap.getClass());
            } catch (Exception e) {

            }
        }

        return defaultMap;
    }

    /**
     * Builds the same GET that ConfigManager.loadConfig sends. It uses five query parameters from
     * the provider, the services.config URL after any saved override, and a timeout of small-files
     * seconds times 1000; for example, 15.0 gives 15000 ms.
     */
    private static void requestConfig(Map<String, Object> defaultMap, ParameterProvider paramProvider, ResponseListener<Map> responseListener) {
        List<NameValuePair> pairs = RequestUtils.createPairs(ParameterKey.ParameterPlatformKey.value, paramProvider.getPlatform(), ParameterKey.ParameterVersionKey.value, paramProvider.getVersion(), ParameterKey.ParameterResolutionKey.value, paramProvider.getResolution(), ParameterKey.ParameterApplicationKey.value, paramProvider.getApplication(), ParameterKey.ParameterSoKey.value, paramProvider.getSo());

        applyRemoteUrl(defaultMap);

        String urlConfig = (String) ((Map) defaultMap.get("services")).get("config");
        int timeout = ((Double) ((Map) defaultMap.get("timeout")).get("small-files")).intValue() * 1000;
        GsonRequestConfig config = new GsonRequestConfig(HttpMethod.GET, urlConfig, pairs);
        config.payload = CONFIG_KEY;
        config.timeout = timeout;
        config.gson = null;
        if (StringUtils.isNotBlank(null) && StringUtils.isNotBlank(null)) {
            RequestBody body = new RequestBody();
            body.contentType = null;
            body.content = null;
            config.listener = body;
        }
        config.useCache = true;

        CommunicationManager requestManager = CommunicationManager.getInstance();
        CommunicationManager.validateRequest(config);
        requestManager.applyDefaultCache(config);
        if (config.payload == null) {
            config.payload = "UOLCommTAG";
        }
        BaseRequest r;
        if (config.useCache) {
            ListenerWrapper<Map> wrappedListener = new ListenerWrapper(responseListener);
            r = new GsonRequest(config, Map.class, wrappedListener);
            requestManager.scheduleTimeout(config, r, wrappedListener);
        } else {
            r = new GsonRequest(config, Map.class, responseListener);
        }

        r.requestBody = config.listener;
        // The request is queued under requestLock. Without a queue, the request is dropped and the
        // listener is never called.
        synchronized (requestManager.requestLock) {
            if (requestManager.requestQueue != null) {
                requestManager.requestQueue.add(r);
            }

        }
    }

    /**
     * Lines are joined without line breaks. Any IOException, including a missing fallback asset,
     * stops reading and returns what was read so far, possibly nothing. Both streams are closed
     * either way.
     */
    private StringBuilder readAssetToString() {
        StringBuilder configStr = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;

        try {
            is = this.openAssetStream();
            // Decodes the asset as UTF-8.
            reader = new BufferedReader(new InputStreamReader(is, "UTF8"));

            String line;
            while ((line = reader.readLine()) != null) {
                configStr.append(line);
            }
        } catch (IOException ex) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }

        }

        return configStr;
    }

    /**
     * A missing app-config-local.json is not an error and only triggers the fallback. A missing
     * fallback file throws FileNotFoundException to the caller.
     */
    private InputStream openAssetStream() throws IOException {
        InputStream stream = null;

        try {
            stream = ConfigManager.getInstance().getContext().getAssets().open("app-config-local.json");
        } catch (FileNotFoundException e) {

        }

        if (stream == null) {
            if (this.isTablet) {
                stream = ConfigManager.getInstance().getContext().getAssets().open("app-config-local-tablet.json");
            } else {
                stream = ConfigManager.getInstance().getContext().getAssets().open("app-config-local-smart.json");
            }
        }

        return stream;
    }

}
