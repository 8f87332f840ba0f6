/*
 * Rebuilds a 16-character string from a fixed int table by visiting its four 4-entry blocks in a
 * permuted order and offsetting each entry; the single shared instance exposes only that one
 * method.
 */
package app.push;

import kotlin.jvm.internal.Intrinsics;

public final class StringTableHolder {

    public static final StringTableHolder instance = new StringTableHolder();

    /**
     * Output block k is read from source block charOrder[k], so block 0 comes from indices 4..7
     * and block 2 from indices 12..15.
     */
    private static final int[] charOrder = {1, 0, 3, 2};

    private static final int[] scrambledChars = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private StringTableHolder() {
    }

    // Joins the four 4-char blocks in charOrder's order, shifting each char code up by 3.
    public final String buildTableString() {
        // Only 16 characters are appended, so 392 is just the buffer's starting capacity.
        StringBuilder stringBuilder = new StringBuilder(392);
        for (int i = 0; i < 4; i++) {
            int i2 = charOrder[i] * 4;
            for (int i3 = i2; i3 < i2 + 4; i3++) {
                stringBuilder.append((char) (scrambledChars[i3] + 3));
            }
        }
        String sb = stringBuilder.toString();
        Intrinsics.checkNotNullExpressionValue(sb, "toString(...)");
        return sb;
    }
}
