package br.com.obnelia.tools.communication.request;

import br.com.obnelia.tools.communication.request.listener.ResponseListener;

import com.android.volley.ParseError;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link com.android.volley.Request} implementation compatible with 
 * generics and GSON
 * 
 * @param <T> the response type parameter's class.
 */
public class GsonRequest<T>
        extends BaseRequest<T> {

    /**
     * The log tag for this class.
     */
    private static final String TAG = GsonRequest.class.getSimpleName();

    /**
     * The GSON Parser used in te marshaling process for parsing the response.
     */
    private final com.google.gson.Gson gson;

    /**
     * Creates a new {@link com.android.volley.Request}.
     * 
     * @param spec The GSON request configuration used in the generation of
     *                     the request.
     * @param responseClass The response type parameter's class.
     * @param listener A listener for this request
     */
    public GsonRequest(final GsonRequestConfig spec, final Class<T> responseClass,
            final ResponseListener<T> listener) {
        super(spec, responseClass, listener);

        //
        // Create the marshaling engine.
        //
        if (spec.gson == null) {
            gson = new com.google.gson.Gson();
        } else {
            gson = spec.gson.create();
        }
    }

    /**
     * Gets the GSON parser of this request.
     *
     * @return the GSON parser.
     */
    private com.google.gson.Gson getGson() {
        return gson;
    }

    /**
     * Parses the network response into the expected type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final com.android.volley.Response<T> parseNetworkResponse(final com.android.volley.NetworkResponse response) {
        com.android.volley.Response result = null;

        //
        // Nothing is parsed once the request is canceled.
        //
        if (!isCanceled()) {
            try {
                final String parsedCharset = com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers);
                final String contentCharset = (!StringUtils.isBlank(spec.encoding))
                        ? spec.encoding : parsedCharset;
                final String json = new String(response.data, contentCharset);

                //
                // Description of the received content, not used any further.
                //
                new StringBuilder("Content for the request to ").append(getUrl()).append(":\n").append(json);

                //
                // Mark the wrapped listener as delivered before parsing.
                //
                if (listener instanceof ListenerWrapper) {
                    final ListenerWrapper<T> wrapper = (ListenerWrapper<T>) listener;
                    wrapper.delivered = true;
                }

                //
                // We'll let our client (user) parse its own way...
                //
                final Object parsedResponse = gson.fromJson(json, responseClass);

                //
                // We just want to handle the parsed response, this is why we
                // wrap our new response in a volley response.
                //
                result = com.android.volley.Response.success(listener != null
                        ? listener.parseResponse((T) parsedResponse) : parsedResponse,
                        com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));

                //
                // Now just handle our precious headers - including
                // our chosen cookies.
                //
                storeResponseHeaders(response);
            } catch (final UnsupportedEncodingException unsupportedEx) {
                result = com.android.volley.Response.error(new ParseError(unsupportedEx));
            } catch (JsonSyntaxException syntaxEx) {
                result = com.android.volley.Response.error(new ParseError(syntaxEx));
            } catch (final Exception ex) {
                result = com.android.volley.Response.error(new ParseError(ex));
            }
        }

        return result;
    }
}
