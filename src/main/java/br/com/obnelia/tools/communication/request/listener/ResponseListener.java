/*
 * Callback contract for a request: it can transform the parsed body, and it reports start, failure
 * with the request id, or success with cookies and headers.
 */
package br.com.obnelia.tools.communication.request.listener;

import br.com.obnelia.tools.communication.request.exception.UOLRequestException;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public interface ResponseListener<T> {

    /**
     * StringRequest passes the trimmed, decoded body here and uses the returned value as the
     * success result.
     */
    T parseResponse(T response);

    void onStart();

    void onError(final int requestId, UOLRequestException e);

    void onSuccess(T response, List<Cookie> cookies,
                   Map<String, String> headers);

}
