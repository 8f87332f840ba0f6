/*
 * Single-method contract that returns a name string from its implementer.
 */
package app.callbacks;

public interface NameProvider {
    String getName();
}
