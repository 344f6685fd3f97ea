/*
 * Serializable carrier of a page URL passed in intent extras; callers set only the public url
 * field, and the other fields and accessors are private.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import java.io.Serializable;

public final class ExternalContentItem implements Serializable
{
    /**
     * A fixed serial version keeps deserialization working across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String url;
    private String title;
    private String description;
    private String cachedUrl;

    private String getCachedUrl()
    {
        return this.cachedUrl;
    }

    private void setCachedUrl(String cachedUrl)
    {
        this.cachedUrl = cachedUrl;
    }

    private String getUrl()
    {
        return this.url;
    }

    private void setUrl(String url)
    {
        this.url = url;
    }

    private String getTitle()
    {
        return this.title;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    private String getDescription()
    {
        return this.description;
    }

    private void setDescription(String description)
    {
        this.description = description;
    }
}
