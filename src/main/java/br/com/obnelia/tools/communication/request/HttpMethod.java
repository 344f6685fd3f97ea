package br.com.obnelia.tools.communication.request;

/**
 * A simple enumerator of the supported HTTP methods.
 */
public enum HttpMethod {
    /**
     * The GET HTTP method, resources are obtained through the URL.
     */
    GET(0),

    /**
     * The POST HTTP method, publishes information to the server.
     */
    POST(1);

    /**
     * This code is passed as the request method to the superclass constructor in BaseRequest.
     */
    final int code;

    private HttpMethod(final int code) {
        this.code = code;
    }

    /**
     * Gets the integer code associated with the HTTP method.
     * 
     * @return the integer code associated with the HTTP method.
     */
    private int getCode() {
        return code;
    }
}
