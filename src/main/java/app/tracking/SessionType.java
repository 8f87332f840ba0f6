package app.tracking;

/**
 * Two session types; value gives the "<%s>" log prefix, while toString returns a wrapped form.
 */
public enum SessionType {
    SZM("SZM"), OEWA("OEWA");

    public final String value;

    SessionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "IOLSessionType{state='" + value + "'}";
    }
}
