/*
 * No-argument source of an untyped value on each call.
 */
package functional;

public interface Supplier {
    Object get();
}
