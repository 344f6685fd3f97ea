package br.com.obnelia.tools.communication.request;

import br.com.obnelia.tools.communication.request.listener.ResponseListener;

import com.android.volley.ParseError;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link com.android.volley.i} implementation compatible with 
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
    private final com.google.gson.f gson;

    /**
     * Creates a new {@link com.android.volley.i}.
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
            gson = new com.google.gson.f();
        } else {
            gson = spec.gson.a();
        }
    }

    /**
     * Gets the GSON parser of this request.
     *
     * @return the GSON parser.
     */
    private com.google.gson.f getGson() {
        return gson;
    }

    /**
     * Parses the network response into the expected type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final com.android.volley.k<T> b(final com.android.volley.h response) {
        com.android.volley.k result = null;

        //
        // Nothing is parsed once the request is canceled.
        //
        if (!e()) {
            try {
                final String parsedCharset = com.android.volley.a.h.a(response.c);
                final String contentCharset = (!StringUtils.isBlank(spec.encoding))
                        ? spec.encoding : parsedCharset;
                final String json = new String(response.b, contentCharset);

                //
                // Description of the received content, not used any further.
                //
                new StringBuilder("Content for the request to ").append(f).append(":\n").append(json);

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
                final Object parsedResponse = gson.a(json, responseClass);

                //
                // We just want to handle the parsed response, this is why we
                // wrap our new response in a volley response.
                //
                result = com.android.volley.k.a(listener != null
                        ? listener.parseResponse((T) parsedResponse) : parsedResponse,
                        com.android.volley.a.h.a(response));

                //
                // Now just handle our precious headers - including
                // our chosen cookies.
                //
                storeResponseHeaders(response);
            } catch (final UnsupportedEncodingException unsupportedEx) {
                result = com.android.volley.k.a(new ParseError(unsupportedEx));
            } catch (JsonSyntaxException syntaxEx) {
                result = com.android.volley.k.a(new ParseError(syntaxEx));
            } catch (final Exception ex) {
                result = com.android.volley.k.a(new ParseError(ex));
            }
        }

        return result;
    }
}
