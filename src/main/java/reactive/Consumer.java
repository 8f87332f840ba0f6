/*
 * Callback that receives each value as an untyped Object through onNext.
 */
package reactive;

public interface Consumer {
    void onNext(Object o);
}
