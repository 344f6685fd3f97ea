package br.com.obnelia.tools.communication.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

import br.com.obnelia.tools.communication.request.listener.ResponseListener;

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
                new StringBuilder("Content for the request to ").append(this.url).append(":\n").append(parsedString);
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
