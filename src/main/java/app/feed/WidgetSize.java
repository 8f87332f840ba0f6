package app.feed;

public enum WidgetSize {
    SMALL,
    LARGE;

    private static final de.a_2 ENTRIES;
    static {
        ENTRIES = de.b_2.a(values());
    }
}
