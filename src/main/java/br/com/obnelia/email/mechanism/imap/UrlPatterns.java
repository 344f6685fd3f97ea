package br.com.obnelia.email.mechanism.imap;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Pattern used to find links in plain text email content.
 */
public final class UrlPatterns {

    /**
     * Web addresses with or without a scheme, for example "http://example.com/a?b=c" or
     * "www.example.com". A bare domain also matches the part of an email address after '@';
     * {@link HtmlConverter#linkify(String, StringBuffer)} skips those matches.
     */
    public static final Pattern PATTERN = Patterns.WEB_URL;

    private UrlPatterns() {
    }
}
