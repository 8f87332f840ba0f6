/*
 * Formats one byte as two uppercase hexadecimal digits. It is exposed as a one-argument function
 * so Md5Hasher can pass it as the per-byte transform.
 */
package app.measurement;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

final class ByteToHexFormatter extends Lambda implements Function1 {
    public static final ByteToHexFormatter INSTANCE = new ByteToHexFormatter();

    ByteToHexFormatter() {
        super(1);
    }

    public final CharSequence formatByte(byte b) {
        StringCompanionObject companionObject = StringCompanionObject.INSTANCE;
        String format = "%02X";
        // %02X prints a Byte as unsigned and zero-padded, so -1 becomes FF and 10 becomes 0A.
        String formatted = String.format(format, Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(format, *args)");
        return formatted;
    }

    @Override
    public Object invoke(Object o) {
        // The element arrives boxed as a Number and is narrowed with byteValue before formatting.
        return formatByte(((Number) o).byteValue());
    }
}
