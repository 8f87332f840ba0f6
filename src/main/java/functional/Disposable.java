/*
 * Single-method handle whose cancel() stops the associated work.
 */
package functional;

public interface Disposable {
    void cancel();
}
