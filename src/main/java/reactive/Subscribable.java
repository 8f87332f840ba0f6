/*
 * Contract for objects that register a Subscriber through subscribe.
 */
package reactive;

public interface Subscribable {
    void subscribe(Subscriber s);
}
