package br.com.obnelia.tools.communication.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;

import br.com.obnelia.tools.communication.request.exception.UOLRequestException;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;
import br.com.obnelia.tools.communication.request.listener.ResponseListenerBase;

/**
 * Request whose result is the response body as text, after the listener's parseResponse when there
 * is a listener.
 */
public class StringRequest extends BaseRequest<String> {

    private static final String TAG = StringRequest.class.getSimpleName();

    /**
     * Cria uma nova requisição Volley string para a URL especificada.
     *
     * @param spec     especificação da requisição a ser realizada
     * @param listener o listener para instanciado para ser notificado sobre as mudanças de estado da
     *                 requisição.
     */
    public StringRequest(RequestParams spec, ResponseListener<String> listener) {
        super(spec, String.class, listener);
    }

    /**
     * Cria uma nova requisição Volley string GET para a URL especificada, que notifica os listeners
     * do Volley (por exemplo um {@link com.android.volley.toolbox.RequestFuture}).
     *
     * @param url           a URL da requisição.
     * @param listener      o listener notificado com o conteúdo da resposta.
     * @param errorListener o listener notificado em caso de erro ou de timeout.
     */
    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(createSpec(url), String.class, new VolleyListener(listener, errorListener));
    }

    private static RequestParams createSpec(String url) {
        RequestParams spec = new RequestParams(HttpMethod.GET, url, null);
        // BaseRequest reads sortOnRead as a boolean when building the URL, so it must not be null.
        spec.sortOnRead = false;
        return spec;
    }

    /**
     * Repassa os callbacks da requisição aos listeners do Volley; o timeout, que chega por onStart,
     * é entregue como {@link TimeoutError}.
     */
    private static final class VolleyListener extends ResponseListenerBase<String> {

        private final Response.Listener<String> listener;

        private final Response.ErrorListener errorListener;

        VolleyListener(Response.Listener<String> listener, Response.ErrorListener errorListener) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        public void onStart() {
            errorListener.onErrorResponse(new TimeoutError());
        }

        @Override
        public void onError(int requestId, UOLRequestException e) {
            // BaseRequest wraps the VolleyError it received.
            errorListener.onErrorResponse((VolleyError) e.getCause());
        }

        @Override
        public void onSuccess(String response, List<Cookie> cookies, Map<String, String> headers) {
            listener.onResponse(response);
        }
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> parsed = null;

        // A canceled request returns null and parses nothing.
        if (!isCanceled()) {
            try {
                String charset = HttpHeaderParser.parseCharset(response.headers);
                // A non-blank encoding on the request spec always wins over the charset found in
                // the response headers.
                charset = StringUtils.isBlank(this.spec.encoding) ? charset : this.spec.encoding;
                // Surrounding whitespace is trimmed before the body reaches the listener's
                // parseResponse.
                String parsedString = new String(response.data, charset).trim();
                new StringBuilder("Content for the request to ").append(getUrl()).append(":\n").append(parsedString);
                // The cache entry comes from the response headers. Any exception thrown by
                // parseResponse is caught below and becomes a ParseError.
                parsed = Response.success(
                        (this.listener != null) ? this.listener.parseResponse(parsedString)
                                : parsedString,
                        HttpHeaderParser.parseCacheHeaders(response));

                // Runs only after parsing succeeds, so headers are not stored for a response that
                // failed to parse.
                storeResponseHeaders(response);
            } catch (UnsupportedEncodingException e) {
                parsed = Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                parsed = Response.error(new ParseError(e));
            } catch (Exception e) {
                parsed = Response.error(new ParseError(e));
            }
        }

        return parsed;
    }
}
