package br.com.obnelia.email.send;

/**
 * Holds the parameters of a send request.
 */
public final class SendRequest {
    /**
     * The text.
     */
    public String text;
    /**
     * The title.
     */
    public String title;
    /**
     * The extra information.
     */
    public String extra;
    /**
     * Getters and setters.
     */

    private String getText() {
        return text;
    }

    private void setText(final String text) {
        this.text = text;
    }

    private String getTitle() {
        return title;
    }

    private void setTitle(final String title) {
        this.title = title;
    }

    private String getExtra() {
        return extra;
    }

    private void setExtra(final String extra) {
        this.extra = extra;
    }
}
