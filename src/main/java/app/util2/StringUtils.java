/*
 * Small string helpers: null/empty and blank checks, random uppercase alphanumeric text, set
 * membership, keeping the first or last 100 characters, and extracting an id from a download url.
 * The log-oriented aliases near the end all return truncate's result. tailLast100 is an instance
 * method reached through INSTANCE.
 */
package app.util2;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class StringUtils {

    public static final StringUtils INSTANCE = new StringUtils();

    private StringUtils() {}

    public static String randomAlphanumeric(int length) {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        while (length-- != 0) {
            // Math.random() is below 1, so the index runs from 0 to 35, always within the
            // 36-character alphabet. A length of 0 gives "".
            int character = (int)(Math.random()*36);
            sb.append(chars.charAt(character));
        }
        return sb.toString();
    }

    public static String randomString(final int length) {
        return randomAlphanumeric(length);
    }

    public static boolean isNullOrEmpty(final String text) {
        return (text == null || text.length() == 0);
    }

    public static boolean isEmpty(final String text) {
        return isNullOrEmpty(text);
    }

    public static boolean containsString(final Set<String> stringSet, final String text) {
        Intrinsics.checkNotNullParameter(stringSet, "stringSet");

        for (final String elem : stringSet)  {
            // Null elements are skipped, so a null text never matches, even when the set contains
            // null.
            if (elem != null) {
                if (Intrinsics.areEqual(elem, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Trims the specified string to 100 chars max.
     */
    public static String truncate(final String string){
        // Keeps the first min(length, 100) characters, so a 250-character string becomes its first
        // 100. Null and "" are returned as given.
        if (!StringUtils.isNullOrEmpty(string))
            return string.substring(0, kotlin.ranges.RangesKt.coerceAtMost(string.length(), 100));
        return string;
    }

    public static boolean isBlank(final String text) {
        // Unlike isNullOrEmpty, whitespace-only text counts: "  " is blank but not empty.
        return (text == null || text.trim().length() == 0);
    }

    /**
     * The id a download url names: its last path segment without the file extension, or null for no url.
     */
    public static String extractId(final String url) {
        if (isNullOrEmpty(url)) return null;
        String segment = url;
        if (segment.contains("?")) segment = segment.substring(0, segment.indexOf("?"));
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        if (segment.contains(".")) segment = segment.substring(0, segment.indexOf("."));
        // A url ending in '/' or a name that starts with '.' leaves an empty segment, which
        // becomes null.
        return isNullOrEmpty(segment) ? null : segment;
    }

    // log and crash-report texts are trimmed like truncate()
    public static String sanitize(final String string) { return truncate(string); }

    public static String escapeForLog(final String string) { return truncate(string); }

    public static String toLogString(final String string) { return truncate(string); }

    public static String formatMessage(final String string) { return truncate(string); }

    public static String prepareMessage(final String string) { return truncate(string); }

    /**
     * Returns the last 100 characters
     */
    public String tailLast100(final String input) {
        if (!StringUtils.isNullOrEmpty(input)) {
            // The start index is length-100, clamped at 0. A 250-character input starts at 150 and
            // returns its last 100 characters, while shorter input is returned whole.
            int startIndex = kotlin.ranges.RangesKt.coerceAtLeast(0, input.length() - 100);
            return input.substring(startIndex);
        }
        return input;
    }
}
