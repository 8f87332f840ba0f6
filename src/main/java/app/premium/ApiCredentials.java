/*
 * Assembles a 32-character string from an int table. Each of the eight entries in order selects a
 * group of four table entries, and each entry is lowered by five before being appended as a char.
 */
package app.premium;

import kotlin.jvm.internal.Intrinsics;

public final class ApiCredentials {

    public static final ApiCredentials INSTANCE = new ApiCredentials();

    // Characters shifted up by five, stored in groups of four
    private static final int[] encodedChars = {
            93, 93, 93, 93, 93, 93, 93, 93,
            93, 93, 93, 93, 93, 93, 93, 93,
            93, 93, 93, 93, 93, 93, 93, 93,
            93, 93, 93, 93, 93, 93, 93, 93
    };

    // Indices mapping each group of four characters to its position so that the
    // decoder reconstructs the original order
    private static final int[] order = {
            2, 4, 3, 6, 5, 7, 0, 1
    };

    public final String buildText() {
        final StringBuilder builder = new StringBuilder(392);

        // Output order follows order, not table position: order[0] is 2, so the first four chars
        // come from table entries 8 to 11.
        for (int i = 0; i < order.length; i++) {
            int index = order[i];
            for (int j = index * 4; j < index * 4 + 4; j++) {
                builder.append((char) (encodedChars[j] - 5));
            }
        }
        String result = builder.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    private ApiCredentials() {
    }
}
