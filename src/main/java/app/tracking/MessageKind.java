/*
 * Three message kinds, each holding its lowercase string in value.
 */
package app.tracking;

public enum MessageKind {
    ACK("ack"),
    LIN("lin"),
    PIO("pio");

    public final String value;

    MessageKind(String value) {
        this.value = value;
    }
}
