/*
 * Consumer subtype with no extra methods, required by Publisher.connect.
 */
package reactive;

public interface ValueConsumer extends Consumer {
}
