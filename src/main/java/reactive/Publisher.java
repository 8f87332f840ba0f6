/*
 * Contract for sources that attach a ValueConsumer through connect.
 */
package reactive;

public interface Publisher {
    void connect(ValueConsumer c);
}
