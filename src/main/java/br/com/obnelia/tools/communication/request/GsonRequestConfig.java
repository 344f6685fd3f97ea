package br.com.obnelia.tools.communication.request;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Customizable HTTP request parameter accumulator
 * for our processor.
 */
public final class GsonRequestConfig
        extends RequestParams {

    /**
     * The marshaling engine builder used in response parsing
     */
    public com.google.gson.GsonBuilder gson;

    /**
     * Creates a new configuration without a custom GSON builder.
     *
     * @param verb The HTTP verb comprising this request.
     * @param endpoint The server's endpoint.
     * @param params The set of parameters of the request.
     */
    public GsonRequestConfig(final HttpMethod verb, final String endpoint,
                             final List<NameValuePair> params) {
        super(verb, endpoint, params);
    }

    /**
     * Just restores the state of our HTTP outgoing request.
     *
     * @param verb The HTTP verb comprising this request.
     * @param endpoint The server's endpoint.
     * @param params The set of parameters of the request.
     * @param gson The custom {@link com.google.gson.GsonBuilder} to be used in
     *                the marshaling process.
     */
    private GsonRequestConfig(final HttpMethod verb, final String endpoint,
                              final List<NameValuePair> params,
                              final com.google.gson.GsonBuilder gson) {
        super(verb, endpoint, params);

        this.gson = gson;
    }

    /**
     * Gets the set custom GSON configuration to parse the JSON
     *
     * @return custom the GSON parser configuration
     */
    private com.google.gson.GsonBuilder getConfig() {
        return gson;
    }

    /**
     * Sets new GSON object responsible to objectify the JSON
     * @param gson The {@link com.google.gson.GsonBuilder} that will be set.
     */
    private void setGson(final com.google.gson.GsonBuilder gson) {
        this.gson = gson;
    }

    /**
     * Creates a new HTTP request parameter object without a custom
     * GSON builder.
     *
     * @param verb The HTTP verb to be considered in the request.
     * @param endpoint The request's protocol, authority and path.
     * @param params The set of parameters of the request.
     * @param payLoad The payload of the request.
     * @param criteria The value assigned to {@code requestId}.
     * @return A fully-functional, ready-to-fly
     * {@link RequestParams}.
     */
    private static GsonRequestConfig create(final HttpMethod verb, final String endpoint,
                                            final List<NameValuePair> params, final Object payLoad,
                                            final int criteria) {
        //
        // Create a new request parameter object.
        //
        final GsonRequestConfig request = new GsonRequestConfig(verb, endpoint, params);
        request.payload = payLoad;
        request.requestId = criteria;

        // A null builder makes the requests use a default parser.
        request.gson = null;

        //
        // If we have both, carry the content body to our request spec,
        // so we can use it in forging the requests.
        //
        if (StringUtils.isNotBlank(null) && StringUtils.isNotBlank(null)) {
            final RequestBody requestBody = new RequestBody();
            requestBody.content = null;
            requestBody.contentType = null;
            request.listener = requestBody;
        }

        return request;
    }

    /**
     * Creates a new HTTP request parameter object with the given
     * cookies and GSON builder.
     *
     * @param verb The HTTP verb to be considered in the request.
     * @param endpoint The request's protocol, authority and path.
     * @param params The set of parameters of the request.
     * @param cookies A set of zero or more cookies to be added to the request.
     * @param payLoad The payload of the request.
     * @param criteria The value assigned to {@code requestId}.
     * @param gson the GSON builder to be used in the objectification
     * @return A fully-functional, ready-to-fly
     * {@link RequestParams}.
     */
    private static GsonRequestConfig createWithParams(final HttpMethod verb,
                                                      final String endpoint,
                                                      final List<NameValuePair> params,
                                                      final List<NameValuePair> cookies,
                                                      final Object payLoad,
                                                      final int criteria,
                                                      final com.google.gson.GsonBuilder gson) {
        //
        // Create a new request parameter object.
        //
        final GsonRequestConfig request = new GsonRequestConfig(verb, endpoint, params);
        request.payload = payLoad;
        request.requestId = criteria;

        request.gson = gson;

        //
        // If we have both, carry the content body to our request spec,
        // so we can use it in forging the requests.
        //
        if (StringUtils.isNotBlank(null) && StringUtils.isNotBlank(null)) {
            final RequestBody requestBody = new RequestBody();
            requestBody.content = null;
            requestBody.contentType = null;
            request.listener = requestBody;
        }

        //
        // If we can accept cookies, just add them to the side of our request.
        //
        if (cookies != null) {
            // A null cookie list adds no cookies; each pair becomes one cookie with its name and
            // value.
            for (final NameValuePair eachCookie : cookies) {
                request.addCookie(eachCookie.name, eachCookie.value);
            }
        }

        return request;
    }
}
