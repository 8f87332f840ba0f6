/*
 * Kinds of push topics the subscription manager can load, each carrying a short prefix string.
 * lookup holds the Kotlin entries list built from values().
 */
package push.preferences;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PushTopicType {

    EDITORIAL("elf_"),
    SPORTS_TEAM("te"),
    SPORTS_MATCH("ma");

    private static final EnumEntries lookup;

    static {
        lookup = EnumEntriesKt.enumEntries(values());
    }

    private final String prefix;

    private PushTopicType(String prefix) {
        this.prefix = prefix;
    }

    public final String getPrefix() {
        return this.prefix;
    }
}
