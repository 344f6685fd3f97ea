/*
 * Loads app configuration in two stages for a set of registered TypedLoader callbacks. First, the
 * bundled JSON is read through ConfigLoader and bound by MapBinder to each loader's model class.
 * If any model fails validation or binding throws, all models are dropped and a fatal-config
 * broadcast is sent; otherwise a GET for the remote config is queued with query parameters from
 * the ParameterProvider. The response handler merges the remote map over the bundled one, rebinds
 * each loader's class and hands every loader its latest valid model. The loaders list, the
 * loadedConfigs map and the disabled flag are shared between the singleton and its handler.
 */
package br.com.obnelia.tools.config;

import android.content.Context;
import android.content.Intent;

import br.com.obnelia.tools.communication.CommunicationManager;
import br.com.obnelia.tools.communication.request.BaseRequest;
import br.com.obnelia.tools.communication.request.GsonRequest;
import br.com.obnelia.tools.communication.request.GsonRequestConfig;
import br.com.obnelia.tools.communication.request.HttpMethod;
import br.com.obnelia.tools.communication.request.ListenerWrapper;
import br.com.obnelia.tools.communication.request.NameValuePair;
import br.com.obnelia.tools.communication.request.RequestBody;
import br.com.obnelia.tools.communication.request.exception.UOLRequestException;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;
import br.com.obnelia.tools.communication.request.util.RequestUtils;
import br.com.obnelia.tools.config.remote.ConfigLoader;
import br.com.obnelia.tools.config.remote.MapBinder;
import br.com.obnelia.tools.config.remote.ParameterKey;
import br.com.obnelia.tools.validation.Validatable;
import br.com.obnelia.tools.validation.ValidatableModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * Created lazily by getInstance with no locking, and set back to null by reset.
     */
    private static ConfigManager instance;
    private final List<TypedLoader> loaders = new ArrayList<>();
    /**
     * Holds the latest valid model for each loader; a loader with no entry is handed null by
     * notifyLoaders.
     */
    private final Map<TypedLoader, ValidatableModel> loadedConfigs = new HashMap<>();
    private WeakReference<Context> contextRef;
    private ParameterProvider parameterProvider;
    /**
     * When true, processMap skips all binding and merging and returns an empty map. It is set by
     * disable and reset, and cleared at the start of loadConfig.
     */
    private boolean disabled;


    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Also empties the loader list, so loaders must be registered after this call. Only a weak
     * reference to the context is kept.
     */
    private void init(Context ctx, ParameterProvider paramProvider) {
        contextRef = new WeakReference<>(ctx);
        parameterProvider = paramProvider;

        loaders.clear();
    }

    /**
     * Returns null once the context has been garbage-collected, and throws NullPointerException
     * before init has run because contextRef is still null. ConfigLoader's asset and preference
     * access goes through this method.
     */
    public final Context getContext() {
        return contextRef.get();
    }

    /**
     * Tears down the singleton: loaders are removed, pending requests tagged "config" are
     * cancelled, and the next getInstance builds a fresh manager with no context.
     */
    private static void reset() {
        if (instance != null) {
            instance.loaders.clear();
            instance.disabled = true;
            new ConfigLoader().invalidateCache();
            instance = null;
        }
    }

    private void register(TypedLoader loader) {
        loaders.add(loader);
    }

    private void disable() {
        disabled = true;
        new ConfigLoader().invalidateCache();
    }

    @SuppressWarnings("unchecked")
    private void loadConfig(boolean isTablet) {

        disabled = false;

        ConfigLoader configLoader = new ConfigLoader(isTablet);
        Map<String, Object> defaultMap = configLoader.readConfig();

        boolean valid = true;

        try {
            MapBinder mapBinder = new MapBinder();

            for (TypedLoader loader : loaders) {

                ValidatableModel model = (ValidatableModel) mapBinder.bind(loader.type, defaultMap, false);

                // Once any model fails, valid stays false and later models are not stored either;
                // the map is then cleared below anyway.
                valid &= model.isValid();

                if (valid) {
                    loadedConfigs.put(loader, model);
                }
            }
        } catch (Exception e) {
            valid = false;
        }

        // Models already stored for earlier loaders are discarded, so no loader receives part of a
        // rejected config.
        if (!valid) {
            loadedConfigs.clear();

            Intent intent = new Intent();
            intent.setAction("br.com.obnelia.tools.config.intent.INTENT_FATAL_CONFIG");

            getContext().sendBroadcast(intent);
        } else {
            ConfigResponseHandler responseListener =
                    new ConfigResponseHandler(defaultMap);

            ParameterProvider paramProvider = parameterProvider;

            // The query string is built from the five ParameterProvider values, keyed p, v, r, app
            // and so.
            List<NameValuePair> pairs = RequestUtils.createPairs(ParameterKey.ParameterPlatformKey.value, paramProvider.getPlatform(), ParameterKey.ParameterVersionKey.value, paramProvider.getVersion(), ParameterKey.ParameterResolutionKey.value, paramProvider.getResolution(), ParameterKey.ParameterApplicationKey.value, paramProvider.getApplication(), ParameterKey.ParameterSoKey.value, paramProvider.getSo());

            // Replaces services.config in the bundled map with the URL saved in preferences, if
            // one exists. This mutates the same map that the handler later merges with.
            ConfigLoader.applyRemoteUrl(defaultMap);

            String urlConfig = (String) ((Map) defaultMap.get("services")).get("config");
            // The bundled value is in seconds and must be a Double. For example, 10.0 gives 10000
            // ms and 2.5 truncates to 2000 ms. A missing key throws here, outside the try above.
            int timeout = ((Double) ((Map) defaultMap.get("timeout")).get("small-files")).intValue() * 1000;
            GsonRequestConfig config = new GsonRequestConfig(HttpMethod.GET, urlConfig, pairs);
            // This is the same string that ConfigLoader.invalidateCache passes to cancelAll.
            config.payload = "config";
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
                // useCache was set to true above, so this branch runs, and scheduleTimeout
                // receives the wrapped listener together with the request.
                ListenerWrapper<Map> wrappedListener = new ListenerWrapper(responseListener);
                r = new GsonRequest(config, Map.class, wrappedListener);
                requestManager.scheduleTimeout(config, r, wrappedListener);
            } else {
                r = new GsonRequest(config, Map.class, responseListener);
            }

            r.requestBody = config.listener;
            // The request is added under requestLock. If there is no queue, the request is
            // dropped, no callback reaches the handler and loaders are never notified.
            synchronized (requestManager.requestLock) {
                if (requestManager.requestQueue != null) {
                    requestManager.requestQueue.add(r);
                }
            }
        }
    }

    /**
     * Keeps the bundled map as it was at request time, and answers every request callback by
     * notifying all loaders with whatever models are stored at that moment.
     */
    private final class ConfigResponseHandler
            implements ResponseListener {

        private Map<String, Object> params;

        ConfigResponseHandler(Map<String, Object> paramMap) {
            params = paramMap;
        }

        @Override
        public final void onSuccess(Object o, List headers,
                                    Map serverMessages) {

            notifyLoaders();
        }

        private void onRetry() {
            notifyLoaders();
        }

        @Override
        public final void onError(int errCode, UOLRequestException exceptionsErro) {

            notifyLoaders();
        }

        /**
         * Loaders are notified as soon as the request starts, and at that point receive the models
         * bound from the bundled config.
         */
        @Override
        public final void onStart() {
            notifyLoaders();
        }

        @Override
        @SuppressWarnings("unchecked")
        public final Object parseResponse(Object response) {

            Map map = processMap((Map) response);

            if (map != null) {
                return map;
            }

            return null;
        }

        @SuppressWarnings("unchecked")
        private Map processMap(Map processingMap) {

            Map<String, Object> originalMap = new HashMap<>(processingMap);

            if (!disabled) {

                MapBinder mapBinder = new MapBinder();

                for (Iterator it = loaders.iterator(); it.hasNext(); ) {
                    TypedLoader triggerLoad = (TypedLoader) it.next();

                    mapBinder.bind(triggerLoad.type, originalMap, true);
                }
            }

            Map<String, Object> mergedMap = new HashMap<>();

            if (!disabled) {
                mergedMap.putAll(deepMerge(params, originalMap));
            }

            if (!disabled) {
                MapBinder mapBinder = new MapBinder();

                for (TypedLoader loader : loaders) {

                    ValidatableModel model = (ValidatableModel) mapBinder.bind(loader.type, mergedMap, false);

                    if (model.isValid()) {
                        loadedConfigs.put(loader, model);
                    }
                }
            }

            return mergedMap;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> deepMerge(Map<String, Object> original,
                                              Map<String, Object> newMap) {
            Map<String, Object> result = new HashMap<>();
            if (original != null) {
                result.putAll(original);
            }

            for (Map.Entry<String, Object> entry : newMap.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    Object obj = null;

                    if (original != null) {
                        obj = original.get(entry.getKey());
                    }

                    Map originalChild = (Map) obj;
                    Map newChild = (Map) entry.getValue();

                    result.put(entry.getKey(), deepMerge(originalChild, newChild));
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        private void notifyLoaders() {
            for (TypedLoader loader : loaders) {
                loader.load((Validatable) loadedConfigs.get(loader));
            }
        }

    }

}
