/*
 * Turns a string into its lowercase hexadecimal MD5 digest. The text is encoded as UTF-8 and
 * hashed with MessageDigest, then each byte is formatted by ByteToHexFormatter and the pieces are
 * joined with no separator.
 */
package app.measurement;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.collections.ArraysKt;

public final class Md5Hasher {
    public static final Md5Hasher INSTANCE = new Md5Hasher();

    private Md5Hasher() {
    }

    public final String md5Hex(String input) throws NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(input, "<this>");
        return hash("MD5", input);
    }

    private final String hash(String algorithm, String input) throws NoSuchAlgorithmException {
        Charset charset = Charsets.UTF_8;
        byte[] bytes = input.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // MessageDigest.getInstance throws NoSuchAlgorithmException for an unavailable algorithm
        // name, which is why both methods declare it.
        byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
        Intrinsics.checkNotNullExpressionValue(digest, "getInstance(type)\n      \u2026gest(input.toByteArray())");
        String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", ByteToHexFormatter.INSTANCE);
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        // ByteToHexFormatter yields uppercase pairs, so this lowercases them under Locale.ROOT. An
        // MD5 digest is always 16 bytes, so the result always has 32 characters, even for empty
        // input.
        String lowerCase = hex.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(locale)");
        return lowerCase;
    }
}
