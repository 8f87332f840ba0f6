/*
 * Untyped boolean test on a single value, used as a filter.
 */
package functional;

public interface Predicate {
    boolean test(Object value);
}
