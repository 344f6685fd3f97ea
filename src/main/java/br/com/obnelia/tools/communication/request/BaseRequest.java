package br.com.obnelia.tools.communication.request;

import android.net.Uri;

import br.com.obnelia.tools.communication.request.exception.UOLRequestException;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;
import br.com.obnelia.tools.communication.request.util.RequestUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;

/**
 * Base class for prepared HTTP requests.
 *
 * @param <T> the expected type of the response.
 */
public abstract class BaseRequest<T>
        extends com.android.volley.Request<T> {

    /**
     * The specification used to generate the request.
     */
    final RequestParams spec;

    /**
     * A set of HTTP headers received with the response.
     */
    private final Map<String, String> headers;

    /**
     * A set of cookies received from the server.
     */
    private final List<Cookie> cookies;

    /**
     * The class of the expected result.
     */
    final Class<T> responseClass;

    /**
     * The request body.
     */
    public RequestBody requestBody;

    /**
     * A listener for the request.
     */
    final ResponseListener<T> listener;

    /**
     * Creates a new instance and register the {@link ResponseListener}.
     *
     * @param spec The specification used to generate the request.
     * @param responseClass The class of the expected result.
     * @param responseListener A listener for the request.
     */
    public BaseRequest(final RequestParams spec, final Class<T> responseClass,
                       final ResponseListener<T> responseListener) {
        // Instantiate the generic super class.
        super(spec.config.code,
                buildUrl(spec.config, spec.endpoint, spec.getParams(), spec.sortOnRead),
                new ErrorHandler<>(responseListener));

        // Store the response class.
        this.responseClass = responseClass;

        // Remember to save the spec, since we'll need
        // it later, if the request is to be retried.
        this.spec = spec;

        // The payload is the tag that cancelAll looks for.
        setTag(spec.payload);

        // Remember to register the listener.
        this.listener = responseListener;

        // Initialize the header map.
        headers = new LinkedHashMap<>();

        // Also initialize our cookie list.
        cookies = new ArrayList<>();

        //
        // Now setup the due timeout, if it was provided...
        //
        if (spec.timeout != null && spec.timeout > 0) {
            // The timeout is in milliseconds; requestId is the request's sequence number and plays
            // no part in it. The request is retried once.
            setRetryPolicy(new com.android.volley.DefaultRetryPolicy(spec.timeout,
                    1, 1.0F));
        }
    }

    /**
     * Builds the headers sent with the request: the inherited ones, the
     * user agent and the cookies of the spec.
     */
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        final Map<String, String> result = new HashMap<String, String>();

        // Prepare for some base content.
        final Map<String, String> globalHeaders = super.getHeaders();
        // Inherited headers go in first so the user agent and cookies set below replace any with
        // the same name.
        if (globalHeaders != null) {
            result.putAll(globalHeaders);
        }

        //
        // Remember to set the user agent, if it was provided...
        //
        if (spec.url != null) {
            // The User-Agent header takes its value from spec.url.
            result.put("User-Agent", spec.url);
        }

        //
        // Now let's update our cookies...
        //
        if (!Collections.unmodifiableList(spec.cookies).isEmpty()) {
            // For each single cookie...
            for (final Cookie eachCookie : Collections.unmodifiableList(spec.cookies)) {
                final StringBuilder cookieLine = new StringBuilder();
                cookieLine.append(eachCookie.getName()).append("=").append(eachCookie.getValue());

                // Prepare the required line for parsing.
                if (eachCookie.getDomain() != null) {
                    // The Domain, Path, Expires and Secure attributes are appended in the
                    // Set-Cookie style, e.g. "a=1; Domain=x; Path=/".
                    cookieLine.append("; ")
                            .append(CookieAttribute.DOMAIN.label)
                            .append("=")
                            .append(eachCookie.getDomain());
                }

                // Prepare the required line for parsing.
                if (eachCookie.getPath() != null) {
                    cookieLine.append("; ")
                            .append(CookieAttribute.PATH.label)
                            .append("=")
                            .append(eachCookie.getPath());
                }

                // Prepare the required line for parsing.
                if (eachCookie.getExpiryDate() != null) {
                    cookieLine.append("; ")
                            .append(CookieAttribute.EXPIRES.label).append("=")
                            .append(DateUtils.formatDate(eachCookie.getExpiryDate()));
                }

                // Prepare the required line for parsing.
                if (eachCookie.isSecure()) {
                    cookieLine.append("; ")
                            .append(CookieAttribute.SECURE.label);
                }

                // Each cookie overwrites the single "Cookie" entry, so only the last cookie in the
                // list is sent.
                result.put("Cookie", cookieLine.toString());
            }
        }

        //
        // Just return the calculated headers.
        //
        return result;
    }

    /**
     * Gets the content type of the body, taken from the request body when
     * it has both content and content type.
     */
    @Override
    public final String getBodyContentType() {
        // Both the content and its type must be non-blank; otherwise the inherited content type is
        // used.
        if (this.requestBody != null && StringUtils.isNotBlank(this.requestBody.content)
                && StringUtils.isNotBlank(this.requestBody.contentType)) {
            return buildContentType();
        }

        return super.getBodyContentType();
    }

    /**
     * Builds the content type of the request body with the UTF-8 charset.
     *
     * @return the content type of the request body.
     */
    private String buildContentType() {
        final StringBuilder result = new StringBuilder();
        // The charset is always UTF-8, matching toUtf8Bytes, e.g.
        // "application/json;charset=UTF-8".
        result.append(requestBody.contentType).append(";").append("charset=UTF-8");

        return result.toString();
    }

    /**
     * Gets the body of a POST request; other methods have no body.
     */
    @Override
    public final byte[] getBody() throws AuthFailureError {
        byte[] result = null;

        // Only POST has a body; GET returns null because its parameters go into the URL instead.
        if (spec.config == HttpMethod.POST) {
            //
            // We'll use the request body we have, if any...
            //
            if (requestBody != null && StringUtils.isNotBlank(requestBody.content)) {
                // An explicit body takes precedence over the form parameters.
                result = toUtf8Bytes(requestBody.content);
            } else {
                //
                // We then use a two-step strategy for getting the body.
                // First, we analyze the posted parameters for a key
                // duplicity found.
                //
                if (hasDuplicateKeys()) {
                    //
                    // When we have duplicates, we can't use the super.
                    // getBody() because it works on the parameter map.
                    //
                    // To make it simple, we'll use the duplication-tolerant
                    // encoding to fill up our body.
                    //
                    result = encodeParams(spec.getParams());
                } else {
                    //
                    // Just let the super do its thing.
                    //
                    result = super.getBody();
                }
            }
        }

        return result;
    }

    /**
     * Sets a {@link RequestBody} for this request. If this is not {@code null},
     * this body will be used when encoding the request.
     *
     * @param requestBody the request's {@link RequestBody} to be considered
     *                    during encoding.
     */
    private void setRequestBody(final RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Gets the request's {@link RequestBody} instance (if exists).
     *
     * @return this request's {@link RequestBody} instance.
     */
    private RequestBody getRequestBody() {
        return requestBody;
    }

    /**
     * Gets the response class.
     *
     * @return The INSTANCE of the response class.
     */
    private Class<T> getResponseClass() {
        return responseClass;
    }

    /**
     * Delivers the parsed response, with the received cookies and headers,
     * to the listener.
     */
    @Override
    protected final void deliverResponse(final T response) {
        if (listener != null) {
            // The listener receives read-only views of the cookies and headers collected during
            // parsing.
            listener.onSuccess(response,
                    Collections.unmodifiableList(cookies),
                    Collections.unmodifiableMap(headers));
        }
    }

    /**
     * Gets the request parameters as a map.
     */
    @Override
    protected final Map<String, String> getParams() {
        //
        // The parameters are only given as a map when there are
        // no duplicate keys.
        //
        return (!hasDuplicateKeys() && spec.getParams() != null)
                ? RequestUtils.toMap(spec.getParams()) : null;
    }

    /**
     * Handy method for storing HTTP headers into the private {@link #headers}
     * map, so we can deliver them to the user in the listener.
     *
     * @param response The current response to be parsed by the {@link com.android.volley.Request}.
     */
    protected final void storeResponseHeaders(final com.android.volley.NetworkResponse response) {
        //
        // Store the headers.
        //
        if (response.headers != null) {
            // Headers accumulate across calls; a repeated name keeps the last value.
            headers.putAll(response.headers);
        }

        //
        // Parses out the cookies and keep them in memory... then sent
        // them along with our delivery of the response.
        //
        if (response.headers != null) {
            // The response keeps one value per header name, so only the last Set-Cookie arrives.
            final List<Header> allHeaders = new ArrayList<>();
            for (final Map.Entry<String, String> eachHeader : response.headers.entrySet()) {
                allHeaders.add(new BasicHeader(eachHeader.getKey(), eachHeader.getValue()));
            }
            final List<Cookie> parsedCookies = RequestUtils.parseSetCookieHeaders(allHeaders.toArray(new Header[0]));
            cookies.addAll(parsedCookies);
        }
    }

    /**
     * Helper method for building a full-fledged URL, web-safe
     * for the current set of parameters.
     *
     * @param method The method being used by the request.
     * @param url The current URL.
     * @param params The parameters to be used for encoding
     *               the query to be appended to the given URL.
     * @param sort {@code true} to sort the parameters by name, {@code false}
     *             to keep the same order.
     * @return A full-fledged URL, web-safe for the given method,
     * URL and set of parameters.
     */
    private static String buildUrl(final HttpMethod method, final String url,
                                   final List<NameValuePair> params, final boolean sort) {
        // Only GET appends the parameters as a query; POST keeps the URL and sends them in the
        // body.
        return (method == HttpMethod.GET) ? RequestUtils.appendQuery(url, params, sort) : url;
    }

    /**
     * Wrapper for getting the request's char set.
     *
     * @return The char set being used in this request.
     */
    private String getCharset() {
        return spec.encoding;
    }

    /**
     * Wrapper for getting the request's listener.
     *
     * @return The listener being used in this request.
     */
    private ResponseListener<T> getListener() {
        return listener;
    }

    /**
     * Determines (in set time) if the 'params' set has duplicate keys or not.
     *
     * @return {@code true} if there are duplicate keys, {@code false} otherwise.
     */
    private boolean hasDuplicateKeys() {
        boolean result = false;
        final List<NameValuePair> params = spec.getParams();
        if (params != null) {
            final Set<String> foundKeys = new HashSet<>();

            // Run through the controlled list in random-access.
            for (int i = 0; i < params.size() && !result; i++) {
                final String eachKey = params.get(i).name;
                result = foundKeys.contains(eachKey);
                foundKeys.add(eachKey);
            }
        }

        return result;
    }

    /**
     * Simply builds a URL-encoded string with tolerance for duplicate keys.
     *
     * @return The encoded string, using UTF-8... as usual.
     */
    private static byte[] encodeParams(List<NameValuePair> duplicateParameters) {
        final StringBuilder result = new StringBuilder();

        // Visit all values and append "key=value".
        for (final Iterator<NameValuePair> iterator = duplicateParameters.iterator(); iterator.hasNext(); ) {
            final NameValuePair eachParameter = iterator.next();
            // Names and values are percent-encoded, e.g. a value "a b" becomes "a%20b".
            result.append(Uri.encode(eachParameter.name, "UTF-8"));
            result.append("=");
            result.append(Uri.encode(eachParameter.value, "UTF-8"));

            // Append "&" if needed.
            if (iterator.hasNext()) {
                // The separator goes only between pairs, so an empty list gives an empty body.
                result.append("&");
            }
        }

        //
        // Just convert the string.
        //
        return toUtf8Bytes(result.toString());
    }

    /**
     * Helper method for converting a string value to byte array
     * in the UTF-8 charset.
     *
     * @param value The string to be converted.
     * @return A UTF-8 byte array with the encoded string.
     */
    private static byte[] toUtf8Bytes(final String value) {
        byte[] result;
        try {
            result = value.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException eex) {
            // An unsupported charset yields an empty body instead of an exception.
            result = new byte[0];
        }

        return result;
    }

    /**
     * Internal class which implements a straightforward handler for
     * the errors found through our http requests.
     *
     * @param <T> The expected type of the callback.
     */
    private static final class ErrorHandler<T>
            implements com.android.volley.Response.ErrorListener {

        /**
         * An optional listener for the functional scope.
         */
        private final ResponseListener<T> listener;

        /**
         * Instantiates our error handler.
         *
         * @param listener The listener which will be called if
         *                 an error occurs.
         */
        ErrorHandler(final ResponseListener<T> listener) {
            this.listener = listener;
        }

        /**
         * Forwards the error to the listener.
         */
        @Override
        public final void onErrorResponse(final VolleyError error) {
            if (listener != null) {
                // Timeouts are reported through their own callback,
                // every other error through onError().
                if (error instanceof TimeoutError) {
                    // A timeout calls onStart, not onError.
                    listener.onStart();
                } else {
                    // -1 stands for errors with no network response, so no HTTP status is
                    // available.
                    final int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    listener.onError(statusCode, new UOLRequestException(error));
                }
            }
        }
    }
}
