package br.com.obnelia.email.application;

/**
 * Keys de Extras usados em chamadas de Intents
 */
public final class ExtraKeys {

    // Comscore secret, as character codes (placeholder)
    public static final int[] ENCODED_CHARS = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    /**
     * Keys used to pass extras between Intents. The values carry the package prefix so they do not
     * clash with other keys.
     */
    public static final String EXTRA_EXTERNAL_WEBVIEW_OMNITURE = "br.com.obnelia.email.extra.EXTRA_EXTERNAL_WEBVIEW_OMNITURE";
    public static final String EXTRA_CONTENT_ITEM = "br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM";
}
