/*
 * Two widget size constants, with their entries cached once in a static Kotlin EnumEntries list.
 */
package app.feed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WidgetSize {
    SMALL,
    LARGE;

    private static final EnumEntries<WidgetSize> ENTRIES;
    static {
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
