package br.com.obnelia.tools.communication.request;

/**
 * Defines a set of standard HTTP cookie attributes.
 */
public enum CookieAttribute {
    DOMAIN("Domain"),

    PATH("Path"),

    EXPIRES("Expires"),

    SECURE("Secure"),

    HTTP_ONLY("HttpOnly");

    public final String label;

    private CookieAttribute(final String label) {
        this.label = label;
    }

    /**
     * Gets the raw string label of the attribute.
     *
     * @return the raw string label of the attribute.
     */
    private String getLabel() {
        return label;
    }

    /**
     * Just forges from its label.
     *
     * @param label The attribute's label.
     * @return The {@link CookieAttribute} with the given label
     * or {@code null} if not found.
     */
    public static CookieAttribute fromLabel(final String label) {
        CookieAttribute result = null;
        final CookieAttribute[] cookieAttributes = CookieAttribute.values();
        // The search stops at the first match; matching ignores case, and an unknown or null label
        // returns null.
        for (int i = 0; i < cookieAttributes.length && result == null; i++) {
            final CookieAttribute each = cookieAttributes[i];
            // Just compare. If we're the chosen one, store the attribute.
            result = each.getLabel().equalsIgnoreCase(label) ? each : result;
        }

        return result;
    }
}
