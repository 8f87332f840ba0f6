package app.widget.large;

/**
 * How the large widget shows its rows: text only, with a small image or with a large image. The
 * values are those of the image-size setting (R.array.widgetImageSizeValues, same order).
 */
public enum WidgetDisplayMode {
    NONE("none"),
    SMALL("small"),
    LARGE("large");

    private final String value;

    WidgetDisplayMode(final String value) {
        this.value = value;
    }

    /**
     * @return the mode stored under the given setting value; an unset or unknown value gives the
     * small image, the setting's default.
     */
    public static WidgetDisplayMode fromValue(final String value) {
        for (WidgetDisplayMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return SMALL;
    }
}
