/*
 * Two-argument function taking and returning untyped Object values.
 */
package functional;

public interface BinaryFunction {
    Object apply(Object first, Object second);
}
