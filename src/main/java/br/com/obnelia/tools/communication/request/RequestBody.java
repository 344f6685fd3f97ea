package br.com.obnelia.tools.communication.request;

/**
 * Representation of an HTTP request body.
 */
public final class RequestBody {

    /**
     * The content type of the HTTP request body,
     * ie. {@code application/json}.
     */
    public String contentType;

    /**
     * The reference to the content of the HTTP
     * request body.
     */
    public String content;

    /**
     * Just sets the content of the request's body.
     *
     * @param content The request's body.
     */
    private void setContent(final String content) {
        // BaseRequest uses the body only when both content and contentType are non-blank.
        this.content = content;
    }

    /**
     * Sets the content type of the request's body.
     *
     * @param contentType The request's body content type.
     */
    private void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    /**
     * The request's body content.
     *
     * @return the request's body content or
     * {@code null} if not set.
     */
    private String getContent() {
        return content;
    }

    /**
     * The request's body content type.
     *
     * @return the request's body content type or
     * {@code null} if not set.
     */
    private String getContentType() {
        return contentType;
    }
}
