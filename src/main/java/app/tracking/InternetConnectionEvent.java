/*
 * Event for network connectivity changes, with type internetConnection and the connection state's
 * string as its name; the shorter constructors pass null for the arguments they omit.
 */
package app.tracking;

import java.util.Map;

class InternetConnectionEvent extends Event {
    public enum ConnectionState {
        Established("established"),
        Lost("lost"),
        SwitchedInterface("switchedInterface");
        private final String value;

        ConnectionState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public InternetConnectionEvent(ConnectionState connectionState) {
        this(connectionState, null, null);
    }

    public InternetConnectionEvent(ConnectionState connectionState, String category, String comment) {
        this(connectionState, category, comment, null);
    }

    public InternetConnectionEvent(ConnectionState connectionState, String category, String comment, Map customParameters) {
        setEventType(getEventType());
        // A null connectionState throws NullPointerException here.
        setEventName(connectionState.getValue());
        setComment(comment);
        // The setters sanitize their input; null category and comment are stored as null, and null
        // custom parameters stay unset.
        setCategory(category);
        setCustomParameters(customParameters);
    }

    @Override
    public String getEventType() {
        return "internetConnection";
    }
}
