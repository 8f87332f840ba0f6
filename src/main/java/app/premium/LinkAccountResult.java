/*
 * Outcomes of account linking; NO_RESULT marks that no outcome has been recorded yet.
 */
package app.premium;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LinkAccountResult {
    NO_RESULT,
    SUCCESS,
    ERROR;

    private static final EnumEntries entries
            = EnumEntriesKt.enumEntries(values());
}
