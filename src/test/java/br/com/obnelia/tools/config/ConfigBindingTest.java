/*
 * Binds config maps to the log and fabric beans with MapBinder, first from the bundled
 * app-config.json asset. It then binds from a map in which one logger and the fabric section lack
 * fields. Finally it checks that ConfigLoader.invalidateCache cancels a config request still
 * waiting in the queue.
 */
package br.com.obnelia.tools.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.toolbox.Volley;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import br.com.obnelia.AppTest;
import br.com.obnelia.tools.communication.CommunicationManager;
import br.com.obnelia.tools.communication.request.GsonRequest;
import br.com.obnelia.tools.communication.request.GsonRequestConfig;
import br.com.obnelia.tools.communication.request.HttpMethod;
import br.com.obnelia.tools.config.remote.ConfigLoader;
import br.com.obnelia.tools.config.remote.MapBinder;
import br.com.obnelia.tools.config.remote.MapDeserializer;
import br.com.obnelia.tools.fabric.model.bean.config.FabricConfigBean;
import br.com.obnelia.tools.log.model.bean.LogConfigBean;
import br.com.obnelia.tools.log.model.bean.LoggerConfigBean;
import br.com.obnelia.tools.log.model.business.UOLLogLevel;

/**
 * ConfigManager.init is private and has no caller, so ConfigLoader.readConfig/applyRemoteUrl (which
 * read the context from it) cannot run; the binding chain is driven through its public classes.
 */
public class ConfigBindingTest extends AppTest {

    @Test
    public void appConfigBindsToTheLogAndFabricBeans() throws Exception {
        // The packaged asset is read as UTF-8, so the beans get what the app itself ships.
        String json = IOUtils.toString(app().getAssets().open("app-config.json"), StandardCharsets.UTF_8);
        Map<String, Object> config = parse(json);

        LogConfigBean log = new MapBinder().bind(LogConfigBean.class, config, false);
        assertTrue(log.isValid());
        assertTrue(log.isEnabled());
        // The first logger in the bundled file is android, enabled, at DEBUG.
        LoggerConfigBean logger = log.getLoggersList().get(0);
        assertEquals("android", logger.getName());
        assertTrue(logger.isEnabled());
        assertEquals(UOLLogLevel.DEBUG, logger.getLogLevel());

        FabricConfigBean fabric = new MapBinder().bind(FabricConfigBean.class, config, false);
        assertTrue(fabric.isValid());
        // The bundled fabric section binds as valid but is turned off and lists no components.
        assertFalse(fabric.isEnabled());
        assertTrue(fabric.getComponentsList().isEmpty());
    }

    @Test
    public void beanMissingARequiredFieldIsRefused() {
        // The first logger lacks log-level, and the fabric section has nothing but components.
        Map<String, Object> config = parse("{\"log\":{\"enabled\":true,\"loggers\":["
                + "{\"name\":\"android\",\"enabled\":true},"
                + "{\"name\":\"crashlytics\",\"enabled\":true,\"log-level\":\"WARN\"}]},"
                + "\"fabric\":{\"components\":[]}}");

        // The logger without its log-level is refused and dropped; the log section stays valid.
        LogConfigBean log = new MapBinder().bind(LogConfigBean.class, config, false);
        assertTrue(log.isValid());
        // Of the two loggers only crashlytics, the one with a log-level, is kept.
        assertEquals(1, log.getLoggersList().size());
        assertEquals("crashlytics", log.getLoggersList().get(0).getName());
        assertEquals(UOLLogLevel.WARN, log.getLoggersList().get(0).getLogLevel());

        FabricConfigBean fabric = new MapBinder().bind(FabricConfigBean.class, config, false);
        // With nothing but its components, the fabric section is refused as a whole. The log
        // section, by contrast, drops only its bad entry.
        assertFalse(fabric.isValid());
    }

    @Test
    public void invalidateCacheCancelsTheQueuedConfigRequest() throws Exception {
        CommunicationManager manager = CommunicationManager.getInstance();
        manager.requestQueue = Volley.newRequestQueue(app());
        // A server that accepts the connection and never answers keeps the request pending.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Connecting to the silent socket keeps the request in flight, so it is still pending
            // when the cache is invalidated.
            GsonRequestConfig config = new GsonRequestConfig(HttpMethod.GET, "http://127.0.0.1:" + silent.getLocalPort() + "/config", null);
            // invalidateCache has to cancel this queued request, which carries the payload
            // "config".
            config.payload = "config";
            CommunicationManager.validateRequest(config);
            manager.applyDefaultCache(config);
            // No listener is given, because the request is only queued to be cancelled.
            GsonRequest<Map> request = new GsonRequest<>(config, Map.class, null);
            synchronized (manager.requestLock) {
                manager.requestQueue.add(request);
            }

            ConfigLoader.invalidateCache();

            // The cancel takes effect at once, before the request has any answer.
            assertTrue(request.isCanceled());
        } finally {
            // Stopped and cleared even when an assertion fails, so the pending request and the
            // queue threads do not outlive the test.
            manager.requestQueue.stop();
            manager.requestQueue = null;
        }
    }

    /** Parses JSON into a map with MapDeserializer, the deserializer ConfigLoader registers. */
    private static Map<String, Object> parse(String json) {
        // The anonymous subclass keeps the Map<String, Object> type at run time for Gson.
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        return new GsonBuilder().registerTypeAdapter(type, new MapDeserializer()).create().fromJson(json, type);
    }
}
