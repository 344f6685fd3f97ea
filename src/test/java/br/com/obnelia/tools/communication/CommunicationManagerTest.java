/*
 * Runs the communication layer's request types against a local HTTP server and checks what reaches
 * the listeners. Before each test a JDK HttpServer with fixed handlers starts on a free port and a
 * fresh Volley queue is installed on the CommunicationManager singleton; both are torn down after.
 * Requests are queued by send, and a Recorder listener captures success, error and onStart
 * callbacks for the assertions once the awaited condition holds. The cases cover Gson object and
 * list parsing, query and cookie traffic in both directions, body trimming, timeouts and HTTP
 * error statuses.
 */
package br.com.obnelia.tools.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.ServerError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import br.com.obnelia.AppTest;
import br.com.obnelia.tools.communication.request.BaseRequest;
import br.com.obnelia.tools.communication.request.GsonListRequest;
import br.com.obnelia.tools.communication.request.GsonRequest;
import br.com.obnelia.tools.communication.request.GsonRequestConfig;
import br.com.obnelia.tools.communication.request.HttpMethod;
import br.com.obnelia.tools.communication.request.ListenerWrapper;
import br.com.obnelia.tools.communication.request.RequestParams;
import br.com.obnelia.tools.communication.request.StringRequest;
import br.com.obnelia.tools.communication.request.exception.UOLRequestException;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;
import br.com.obnelia.tools.communication.request.listener.ResponseListenerBase;
import br.com.obnelia.tools.communication.request.util.RequestUtils;

/**
 * CommunicationManager's add/init methods are private and nothing in the app calls them, so the
 * requests go through its public surface the way the library's own caller (tools ConfigManager)
 * queues one: validateRequest, applyDefaultCache, scheduleTimeout and the public requestQueue.
 */
public class CommunicationManagerTest extends AppTest {

    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /**
     * Written by server handler threads and read by the test thread, hence volatile.
     */
    private volatile String receivedQuery;
    private volatile String receivedCookie;

    @Before
    public void startHttpServer() throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; base is built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account", exchange -> {
            receivedQuery = exchange.getRequestURI().getQuery();
            receivedCookie = exchange.getRequestHeaders().getFirst("Cookie");
            // The listener later expects exactly this cookie parsed, and X-Trace among the
            // response headers.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            exchange.getResponseHeaders().add("X-Trace", "t1");
            answer(exchange, 200, "{\"name\":\"Ana\",\"age\":30}");
        });
        server.createContext("/accounts", exchange -> answer(exchange, 200, "[{\"name\":\"Ana\"},{\"name\":\"Bia\"}]"));
        // The surrounding spaces let the string tests prove the body is trimmed.
        server.createContext("/text", exchange -> answer(exchange, 200, "  hello  "));
        server.createContext("/fail", exchange -> answer(exchange, 500, "boom"));
        server.createContext("/slow", exchange -> {
            try {
                // 3000 ms is ten times the slow request's 300 ms timeout and well under the
                // patient one's 10000 ms; an interrupt from shutdownNow ends the handler without
                // answering.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            answer(exchange, 200, "late");
        });
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both send and the direct add in the string test use this public field, so each test gets
        // its own queue.
        CommunicationManager.getInstance().requestQueue = Volley.newRequestQueue(app());
    }

    @After
    public void stopHttpServer() {
        CommunicationManager manager = CommunicationManager.getInstance();
        // Stopping the queue ends its dispatcher threads, and nulling the field leaves no queue on
        // the singleton for the next test.
        manager.requestQueue.stop();
        manager.requestQueue = null;
        server.stop(0);
        // Interrupts handlers still sleeping in /slow.
        serverThreads.shutdownNow();
    }

    @Test
    public void gsonRequestDeliversTheParsedObjectWithHeadersAndCookiesBothWays() {
        // For a GET the pair becomes the query string, asserted below as "id=7".
        GsonRequestConfig params = new GsonRequestConfig(HttpMethod.GET, base + "/account", RequestUtils.createPairs("id", "7"));
        // Sent as the request's Cookie header, which the handler records as "session=s1".
        params.addCookie("session", "s1");
        Recorder<Account> listener = new Recorder<>();

        send(params, (p, l) -> new GsonRequest<>((GsonRequestConfig) p, Account.class, l), listener);
        // Waits up to 10000 for the success callback; response is set last, so cookies and headers
        // are in place by then.
        idleUntil(() -> listener.response != null, 10000);

        assertEquals("Ana", listener.response.name);
        assertEquals(30, listener.response.age);
        assertEquals("id=7", receivedQuery);
        assertEquals("session=s1", receivedCookie);
        // Header names may come back in any case, so they are copied into a case-insensitive map
        // before lookup.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(listener.headers);
        assertEquals("t1", headers.get("X-Trace"));
        assertEquals(1, listener.cookies.size());
        assertEquals("sid", listener.cookies.get(0).getName());
        assertEquals("abc", listener.cookies.get(0).getValue());
        assertEquals("/", listener.cookies.get(0).getPath());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gsonListRequestDeliversTheList() {
        GsonRequestConfig params = new GsonRequestConfig(HttpMethod.GET, base + "/accounts", null);
        Recorder<List<Object>> listener = new Recorder<>();

        // List.class cannot carry a type argument, so it is cast through Class<?>; Gson turns each
        // untyped element into a map, hence the Map cast below.
        send(params, (p, l) -> new GsonListRequest<Object, List<Object>>((GsonRequestConfig) p, (Class<List<Object>>) (Class<?>) List.class, l), listener);
        idleUntil(() -> listener.response != null, 10000);

        assertEquals(2, listener.response.size());
        assertEquals("Bia", ((Map<String, Object>) listener.response.get(1)).get("name"));
    }

    @Test
    public void stringRequestDeliversTheTrimmedBody() throws Exception {
        Recorder<String> listener = new Recorder<>();
        send(new RequestParams(HttpMethod.GET, base + "/text", null), StringRequest::new, listener);
        idleUntil(() -> listener.response != null, 10000);
        assertEquals("hello", listener.response);

        // The constructor that CommunicationManager's blocking send uses, with a future as both listeners.
        RequestFuture<String> future = RequestFuture.newFuture();
        // Bypasses send and goes straight onto the queue; get() returns the trimmed body once the
        // future is done.
        CommunicationManager.getInstance().requestQueue.add(new StringRequest(base + "/text", future, future));
        idleUntil(future::isDone, 10000);
        assertEquals("hello", future.get());
    }

    @Test
    public void timeoutAndErrorStatusReachTheListener() {
        GsonRequestConfig slow = new GsonRequestConfig(HttpMethod.GET, base + "/slow", null);
        // send only wraps the listener and calls scheduleTimeout when useCache is true, so the 300
        // ms limit needs it.
        slow.useCache = true;
        slow.timeout = 300;
        Recorder<Account> late = new Recorder<>();
        send(slow, (p, l) -> new GsonRequest<>((GsonRequestConfig) p, Account.class, l), late);

        // The timeout is in milliseconds and the request id plays no part in it, so a longer wait gets the answer
        GsonRequestConfig patient = new GsonRequestConfig(HttpMethod.GET, base + "/slow", null);
        patient.useCache = true;
        patient.requestId = 7;
        patient.timeout = 10000;
        Recorder<String> waited = new Recorder<>();
        send(patient, StringRequest::new, waited);

        GsonRequestConfig failing = new GsonRequestConfig(HttpMethod.GET, base + "/fail", null);
        Recorder<Account> failed = new Recorder<>();
        send(failing, (p, l) -> new GsonRequest<>((GsonRequestConfig) p, Account.class, l), failed);

        // Waits for three outcomes: the slow request's onStart timeout signal, the 500 error, and
        // the patient request's answer after about 3 s.
        idleUntil(() -> late.starts > 0 && failed.error != null && waited.response != null, 10000);
        assertEquals("late", waited.response);
        // The 10000 ms limit outlasts the 3000 ms delay, so the patient wrapper never signals a
        // timeout.
        assertEquals(0, waited.starts);
        // A timeout is reported through onStart (BaseRequest.ErrorHandler), never as a response or an error.
        assertNull(late.response);
        assertNull(late.error);
        // Recorder stores onError's first argument, which here carries the HTTP status.
        assertEquals(500, failed.errorCode);
        // Volley's ServerError for the 500 reply is the cause inside the app's exception.
        assertTrue(failed.error.getCause() instanceof ServerError);
        assertNull(failed.response);
    }

    /** Queues a request as the library's own caller does (tools ConfigManager.loadConfig). */
    private <T> void send(RequestParams params, BiFunction<RequestParams, ResponseListener<T>, BaseRequest<T>> create,
                          ResponseListener<T> listener) {
        CommunicationManager manager = CommunicationManager.getInstance();
        // Validation and default cache settings run before the request is built, and useCache is
        // read only after both.
        CommunicationManager.validateRequest(params);
        manager.applyDefaultCache(params);
        BaseRequest<T> request;
        if (params.useCache) {
            // The wrapper sits between request and listener so scheduleTimeout can report through
            // it, and it needs the built request, so creation comes first.
            ListenerWrapper<T> wrapper = new ListenerWrapper<>(listener);
            request = create.apply(params, wrapper);
            manager.scheduleTimeout(params, request, wrapper);
        } else {
            request = create.apply(params, listener);
        }
        // Adding under requestLock serialises this add with any other code holding that lock.
        synchronized (manager.requestLock) {
            manager.requestQueue.add(request);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        // Content-Length is the UTF-8 byte count, not the character count, and must be sent before
        // the body; closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Gson target for the /account body, filled by field name.
     */
    static final class Account {
        String name;
        int age;
    }

    /**
     * Keeps the latest callback values in volatile fields so the waiting test thread sees what the
     * delivering thread wrote.
     */
    static final class Recorder<T> extends ResponseListenerBase<T> {
        volatile T response;
        volatile List<Cookie> cookies;
        volatile Map<String, String> headers;
        volatile int starts;
        volatile int errorCode;
        volatile UOLRequestException error;

        @Override
        public void onStart() {
            // Counts onStart calls, which the timeout test treats as the timeout signal.
            starts++;
        }

        @Override
        public void onError(int requestId, UOLRequestException e) {
            errorCode = requestId;
            error = e;
        }

        @Override
        public void onSuccess(T response, List<Cookie> cookies, Map<String, String> headers) {
            this.cookies = cookies;
            this.headers = headers;
            // Assigned last because tests wait on response != null before reading cookies and
            // headers.
            this.response = response;
        }
    }
}
