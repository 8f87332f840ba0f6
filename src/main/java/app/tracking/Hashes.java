/*
 * Hex MD5 and SHA-256 helpers over a string's default-charset bytes, plus a salted SHA-256. A null
 * input or a failed digest gives "" from the string helpers and null from the byte-array helpers,
 * never an exception.
 */
package app.tracking;

import java.security.MessageDigest;

abstract class Hashes {
    static String md5Hex(String input) {
        if (input == null) {
            return "";
        }

        byte[] md5Bytes = md5(input.getBytes());
        if (md5Bytes == null) {
            return "";
        }

        try {
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // %02x prints a byte by its unsigned value, so -1 becomes "ff" and each byte gives
                // exactly two lowercase hex characters: 32 for MD5 and 64 for SHA-256.
                hexString.append(String.format("%02x", md5Bytes[i]));
            }

            return hexString.toString();
        } catch (Exception exc) {
            Logger.error(exc + " while creating hex string from md5 hash: " + exc.getMessage());
        }

        return "";
    }

    static byte[] md5(byte[] input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input);

            return md5.digest();
        } catch (Exception exc) {
            Logger.error(exc + " when creating md5 hash: " + exc.getMessage());
        }

        return null;
    }

    static byte[] sha256(byte[] input) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(input);

            return sha256.digest();
        } catch (Exception exc) {
            Logger.error(exc + " when creating sha256 hash: " + exc.getMessage());
        }

        return null;
    }

    private static String sha256Hex(String input) {
        if (input == null) {
            return "";
        }
        byte[] sha256Bytes = sha256(input.getBytes());
        if (sha256Bytes == null) {
            return "";
        }

        try {
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < sha256Bytes.length; i++) {
                hexString.append(String.format("%02x", sha256Bytes[i]));
            }

            return hexString.toString();
        } catch (Exception exc) {
            Logger.error(exc + " while creating hex string from sha256 hash: " + exc.getMessage());
        }

        return "";
    }

    public static String hashSalted(String value) {
        if (value == null) {
            return "";
        }
        // The salt is the hex SHA-256 of the reversed input: for "abc" the result is
        // sha256Hex("abc" + sha256Hex("cba")). An empty input is still hashed.
        return sha256Hex(value + sha256Hex(new StringBuilder(value).reverse().toString()));
    }
}
