/*
 * One-argument function whose apply may throw NoSuchAlgorithmException.
 */
package functional;

import java.security.NoSuchAlgorithmException;

public interface ThrowingFunction {

    Object apply(Object value) throws NoSuchAlgorithmException;
}
