package br.com.obnelia.email.mechanism.imap;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to convert plain text and styled text email content to HTML.
 */
public final class HtmlConverter {

    /**
     * Only '\n' is stripped; a trailing "\r\n" keeps its '\r' once the '\n' is gone.
     */
    private static final char NEWLINE = '\n';
    private static final int EXTRA_CAPACITY = 512;

    /**
     * Adds HTML links to raw text.
     */
    public static void linkify(final String text, final StringBuffer sb) {
        // Bitcoin URIs are wrapped in anchor tags first.
        String processedText = text.replaceAll("bitcoin:[1-9a-km-zA-HJ-NP-Z]{27,34}(\\?[a-zA-Z0-9$\\-_.+!*'(),%:@&=]*)?",
                "<a href=\"$0\">$0</a>");

        // Matches also hit text already wrapped by the bitcoin step above, since the scan runs on
        // the rewritten text.
        final Matcher matcher = UrlPatterns.PATTERN.matcher(processedText);
        while (matcher.find()) {
            final int startPos = matcher.start();

            // A match right after '@' is the domain half of an email address, so it is copied
            // through without a link.
            if ((startPos == 0) || (startPos > 0) && (processedText.charAt(startPos - 1) != '@')) {
                // Not an email address, check if it has a scheme
                if (matcher.group().indexOf(':') > 0) {
                    // Has a scheme, just leave it as is
                    matcher.appendReplacement(sb, "<a href=\"$0\">$0</a>");
                } else {
                    matcher.appendReplacement(sb, "<a href=\"http://$0\">$0</a>");
                }
            } else {
                // "$0" writes the match back unchanged so appendReplacement still advances past
                // it.
                matcher.appendReplacement(sb, "$0");
            }
        }

        // Copies the text after the last match; without it everything past the final URL would be
        // lost.
        matcher.appendTail(sb);
    }

    /**
     * Converts plain text to HTML.
     *
     * @param in
     *            the plain text to process
     *
     * @return the HTML
     */
    private static String toHtml(final String in) {
        // Encoding runs before linkify, so the anchors added afterwards are not escaped, and '&'
        // inside URLs reaches the href as "&amp;".
        final String htmlEncoded = TextUtils.htmlEncode(in);

        // The extra room covers the anchor markup; it only sets the starting size, and the buffer
        // still grows past it.
        final StringBuffer sb = new StringBuffer(htmlEncoded.length() + EXTRA_CAPACITY);
        linkify(htmlEncoded, sb);

        // "a\r\nb" and "a\nb" both become "a<br>\r\nb". "&apos;" is rewritten as "&#39;", the
        // numeric form that HTML 4 also reads.
        return sb.toString().replaceAll("\r?\n", "<br>\r\n").replace("&apos;", "&#39;");
    }

    /**
     * Remove trailing newlines from the specified string.
     *
     * @param s
     *            the string to process
     *
     * @return the stripped string
     */
    public static CharSequence trimTrailingNewlines(CharSequence s) {
        // Null and empty input come back as given, so a null never reaches length().
        if (StringUtils.isNoneEmpty(s)) {
            while (s.length() > 0 && s.charAt(s.length() - 1) == NEWLINE) {
                s = s.subSequence(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     *
     * Converts a {@link android.text.Spanned} to an HTML text where Android
     * specific styled content has been replaced with HTML equivalents and any
     * newlines have been parsed and replaced with {@code <br/>} tag.
     */
    public static String spannedToHtml(final Spannable text) {

        // Works on a copy so the caller's Spannable keeps its spans and text.
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        final StyleSpan[] allStyleSpans = builder.getSpans(0, builder.length(), StyleSpan.class);
        // Spans are walked from last to first, so tags inserted at later offsets do not shift
        // spans not yet processed. The end insert adds the open tag's length because the open tag
        // now sits before it; "ab" bold 0..2 gives "<b>ab</b>".
        for (int i = allStyleSpans.length - 1; i >= 0; --i) {
            final StyleSpan span = allStyleSpans[i];
            final int spanStart = builder.getSpanStart(span);
            final int spanEnd = builder.getSpanEnd(span);
            builder.removeSpan(span);
            // Spans carrying both bold and italic in one style get no tags here.
            if (span.getStyle() == Typeface.BOLD) {
                builder.insert(spanStart, "<b>");
                builder.insert(spanEnd + "<b>".length(), "</b>");
            } else if (span.getStyle() == Typeface.ITALIC) {
                builder.insert(spanStart, "<i>");
                builder.insert(spanEnd + "<i>".length(), "</i>");
            }
        }
        final UnderlineSpan[] allUnderlineSpans = builder.getSpans(0, builder.length(), UnderlineSpan.class);
        for (int i = allUnderlineSpans.length - 1; i >= 0; --i) {
            final UnderlineSpan span = allUnderlineSpans[i];
            final int spanStart = builder.getSpanStart(span);
            final int spanEnd = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.insert(spanStart, "<u>");
            builder.insert(spanEnd + "<u>".length(), "</u>");
        }
        final URLSpan[] allUrlSpans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (int i = allUrlSpans.length - 1; i >= 0; --i) {
            final URLSpan span = allUrlSpans[i];
            final int spanStart = builder.getSpanStart(span);
            final int spanEnd = builder.getSpanEnd(span);
            builder.removeSpan(span);
            // The URL goes into the attribute as is, with no escaping of quotes.
            String hrefString = "<a href=\"" + span.getURL() + "\">";
            builder.insert(spanStart, hrefString);
            builder.insert(spanEnd + hrefString.length(), "</a>");
        }

        replaceNewlines(builder, "<br/>");

        return builder.toString();
    }

    /**
     * Walks backwards so that each replacement, which is longer than the '\n' it replaces, does
     * not move characters still to be checked.
     */
    private static void replaceNewlines(final SpannableStringBuilder builder, final String replacement) {
        for (int i = builder.length() - 1; i >= 0; --i) {
            if (builder.charAt(i) == '\n') {
                builder.replace(i, i + 1, replacement);
            }
        }
    }
}
