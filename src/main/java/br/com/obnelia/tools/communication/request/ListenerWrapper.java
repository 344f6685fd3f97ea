package br.com.obnelia.tools.communication.request;

import br.com.obnelia.tools.communication.request.exception.UOLRequestException;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * A wrapper for responses listeners, which stops forwarding the calls
 * once its request is canceled.
 * 
 * @param <T> the expected response type.
 */
public final class ListenerWrapper<T> implements ResponseListener<T> {

    /**
     * The forwarded response listener.
     */
    private final ResponseListener<T> listener;

    /**
     * {@code true} when the response was received.
     */
    public boolean delivered;

    /**
     * A {@link com.android.volley.Request} instance to be canceled with the service
     * life-cycle.
     */
    public com.android.volley.Request<T> request;

    /**
     * Creates a new instance wrapping the given listener.
     * 
     * @param listener the response's listener.
     */
    public ListenerWrapper(final ResponseListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public T parseResponse(final T response) {
        // Forward only while the request is not canceled.
        return (!isCanceled() && listener != null) ? listener.parseResponse(response) : response;
    }

    /**
     * Every callback marks the wrapper delivered even when the request was canceled and the call
     * is not forwarded.
     */
    @Override
    public void onSuccess(final T result, final List<Cookie> cookies,
            final Map<String, String> headers) {
        // We'll mark this wrapper as delivered.
        delivered = true;

        // Now the real constraint for forwarding the call!
        if (!isCanceled() && listener != null) {
            listener.onSuccess(result, cookies, headers);
        }
    }

    @Override
    public void onError(final int statusCode, final UOLRequestException e) {
        // We'll mark this wrapper as delivered.
        delivered = true;

        // Now the real constraint for forwarding the call!
        if (!isCanceled() && listener != null) {
            listener.onError(statusCode, e);
        }
    }

    @Override
    public void onStart() {
        // We'll mark this wrapper as delivered.
        delivered = true;

        // Now the real constraint for forwarding the call!
        if (!isCanceled() && listener != null) {
            listener.onStart();

            //
            // Flag the request once the call was forwarded.
            //
            if (request != null) {
                // The request flag is set only after onStart was forwarded to a live listener.
                request.markDelivered();
            }
        }
    }

    /**
     * Tells whether a response was received.
     * 
     * @return {@code true} if the response was received, {@code false}
     *         otherwise.
     */
    private boolean isDelivered() {
        return delivered;
    }

    /**
     * Forces this wrapper to be declared as delivered.
     */
    private void markDelivered() {
        delivered = true;
    }

    /**
     * Sets a {@link com.android.volley.Request} instance to be canceled.
     * 
     * @param request the request to be canceled.
     */
    private void setRequest(final com.android.volley.Request<T> request) {
        this.request = request;
    }

    /**
     * Checks via request if the listener must be called or not.
     * 
     * @return {@code true} if the request was canceled, {@code false}
     *         otherwise.
     */
    private boolean isCanceled() {
        // Without a request set, the wrapper is never treated as canceled.
        return (request != null && request.isCanceled());
    }
}
