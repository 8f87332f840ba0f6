/*
 * Normalizes caller strings before they are stored. applyMode computes the value for a mode and
 * reports through a callback whether it changed. sanitize logs a mode-specific warning only when
 * it did, and sanitizeMap applies the same to every key and value of a map.
 */
package app.tracking;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ParameterSanitizer sanitizes parameters like the properties and the custom parameters.
 * LENGTH cuts values to 255 characters.
 * ALPHANUMERIC_LENGTH replaces all characters outside A-Za-z0-9,/_- and cuts values to 255 characters.
 * DEFAULT leaves values unchanged.
 */
abstract class ParameterSanitizer {
    /**
     * Matches a whole value of allowed characters up to 255 long; a longer value fails even if
     * every character is allowed, and replaceForbidden then cuts it.
     */
    private static final Pattern allowedPattern = Pattern.compile("[a-zA-Z0-9,/_-]{0,255}");

    interface SanitizeCallback {
        void onAltered(boolean accuracy, String original, String altered);
    }

    enum SanitizeMode {
        LENGTH,
        DEFAULT,
        ALPHANUMERIC_LENGTH
    }

    private static String buildWarning(final String name, final String original, final String altered, final SanitizeMode mode) {
        StringBuilder builder = new StringBuilder();

        if (mode == SanitizeMode.LENGTH) {
            builder.append("Provided argument '").append(name).append("' is too long! ")
                    .append("'").append(name).append("' has been altered to match valid length 255. ")
                    .append("Original string: '").append(original).append("' ")
                    .append("Altered string: '").append(altered).append("'.");
        } else if (mode == SanitizeMode.ALPHANUMERIC_LENGTH) {
            builder.append("Provided argument '").append(name).append("' is too long or contains forbidden characters. ")
                    .append("Only [a-zA-Z0-9,/_-]{0,255} characters are allowed.")
                    .append("'").append(name).append("' has been altered to match valid length 255. ")
                    .append("Original string: '").append(original).append("' ")
                    .append("Altered string: '").append(altered).append("'.");
        } else {
            builder.append("Provided argument '").append(name).append("' contains illegal characters or is too long! ")
                    .append("Valid strings match the pattern [a-zA-Z0-9,/_-]{0,255}. ")
                    .append("'").append(name).append("' has been altered to match valid characters. ")
                    .append("Original string: '").append(original).append("' ")
                    .append("Altered string: '").append(altered).append("'.");
        }

        return builder.toString();
    }

    static String sanitize(final String value, final String name, final SanitizeMode mode) {

        // The callback runs on every call; the warning is built and logged only when the value
        // actually changed.
        String result = applyMode(value, mode, new SanitizeCallback() {
            @Override
            public void onAltered(boolean accuracy, String original, String altered) {
                if (accuracy == true) {
                    Logger.warn(buildWarning(name, original, altered, mode));
                }
            }
        });

        return result;
    }

    static Map sanitizeMap(final Map map, final String name, final SanitizeMode mode) {
        // Only LENGTH builds a new map; any other mode returns the caller's map itself.
        Map result = map;
        if (mode == SanitizeMode.LENGTH) {
            Map localMap = new HashMap();
            // Entries are cast to String pairs; keys that become equal after being cut to 255
            // characters collapse into one entry, and the later one in iteration order wins.
            Set<Map.Entry<String, String>> entrySet = map.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = sanitize(entry.getKey(), name + " CustomKey", mode);
                String value = sanitize(entry.getValue(), name + " CustomValue", mode);
                localMap.put(key, value);
            }
            result = localMap;
        }
        return result;
    }

    private static boolean acceptAny(String value) {
        return true;
    }

    private static boolean isWithinLength(String value) {
        // Null counts as within length, so it is never truncated.
        return value == null || value.length() <= 255;
    }

    private static boolean isAllowed(String value) {
        // Null counts as allowed and passes through unchanged.
        return value == null || (value != null && allowedPattern.matcher(value).matches());
    }

    private static String truncate(String value) {
        // The caller must ensure the value is longer than 255 characters.
        return value.substring(0, 255);
    }

    private static String identity(String value) {
        return value;
    }

    private static final Pattern forbiddenPattern = Pattern.compile("[^a-zA-Z0-9,/_-]");

    private static String replaceForbidden(String value) {
        // Example: "a b!" becomes "a.b."; each forbidden character maps to one dot, so only the
        // 255 cut can change the length.
        String replaced = forbiddenPattern.matcher(value).replaceAll(".");
        if (replaced.length() > 255) {
            replaced = replaced.substring(0, 255);
        }
        return replaced;
    }

    private static String applyMode(String value, final SanitizeMode mode, final SanitizeCallback callback) {

        boolean altered = false;
        String result = value;

        // Example: a 300-character value becomes its first 255 characters and is marked altered.
        if (mode == SanitizeMode.LENGTH && !isWithinLength(value)) {
            result = truncate(value);
            altered = true;
        }

        // ALPHANUMERIC_LENGTH checks and rewrites the original value; LENGTH and DEFAULT fall to
        // the acceptAny branch, which accepts everything, so LENGTH keeps its truncation and
        // DEFAULT returns the value unchanged.
        if (mode == SanitizeMode.ALPHANUMERIC_LENGTH) {
            if (!isAllowed(value)) {
                result = replaceForbidden(value);
                altered = true;
            }
        } else if (!acceptAny(value)) {

            result = identity(value);
            altered = true;
        }

        if (callback != null) {
            callback.onAltered(altered, value, result);
        }

        return result;
    }


}
