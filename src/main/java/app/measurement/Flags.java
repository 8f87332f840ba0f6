/*
 * Holds a shared Boolean default flag, which is false.
 */
package app.measurement;

public abstract class Flags {
    public static final Boolean FALSE = Boolean.FALSE;
    public static final Boolean DEFAULT_FLAG = FALSE;
}
