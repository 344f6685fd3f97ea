package br.com.obnelia.tools.communication.request;

import br.com.obnelia.tools.communication.request.listener.ResponseListener;

import com.android.volley.ParseError;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link com.android.volley.Request} implementation compatible with
 * generics and GSON
 *
 * @param <T> The response type parameter's class.
 * @param <U> A list of expected entities matching the type parameter T
 */
public class GsonListRequest<T, U extends List<T>>
        extends BaseRequest<U> {

    /**
     * The log tag for this class.
     */
    private static final String TAG = GsonListRequest.class.getSimpleName();

    /**
     * The GSON Parser used in te marshaling process for parsing the response.
     */
    private final com.google.gson.Gson gson;

    /**
     * Creates a new {@link com.android.volley.Request} to return a list
     *
     * @param spec The GSON request configuration used in the generation of
     *                     the request.
     * @param responseClass The response type parameter's class.
     * @param responseListener A listener for this request
     */
    public GsonListRequest(final GsonRequestConfig spec, final Class<U> responseClass,
                           final ResponseListener<U> responseListener) {
        super(spec, responseClass, responseListener);

        //
        // Create the marshaling engine.
        //
        if (spec.gson == null) {
            // Without a configured builder a default parser is used; otherwise a parser is built
            // from the spec's builder.
            this.gson = new com.google.gson.Gson();
        } else {
            this.gson = spec.gson.create();
        }
    }

    /**
     * Parses the network response into the expected list.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected final com.android.volley.Response<U> parseNetworkResponse(final com.android.volley.NetworkResponse response) {
        com.android.volley.Response result = null;

        //
        // Nothing is parsed once the request is canceled.
        //
        if (!isCanceled()) {
            // A canceled request returns null.
            try {
                final String parsedCharset = com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers);
                // A non-blank spec encoding overrides the charset taken from the response headers.
                final String contentCharset = (!StringUtils.isBlank(spec.encoding))
                        ? spec.encoding : parsedCharset;
                final String json = new String(response.data, contentCharset);

                //
                // Description of the received content, not used any further.
                //
                new StringBuilder("Content for the request to ").append(getUrl()).append(":\n").append(json);

                //
                // We just want to handle the parsed response, this is why we
                // wrap our new response in a volley response.
                //
                // The list class the caller passed; a type token of U would capture only the type
                // variable.
                final Type parameterType = responseClass;
                result = com.android.volley.Response.success(
                        (U) gson.fromJson(json, parameterType),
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
                // Any other failure is also turned into a ParseError, so this method does not
                // throw.
                result = com.android.volley.Response.error(new ParseError(ex));
            }
        }

        return result;
    }
}
