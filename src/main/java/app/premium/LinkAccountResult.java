/*
 * Outcomes of account linking; NO_RESULT marks that no outcome has been recorded yet.
 */
package app.premium;

import de.a_2;
import de.b_2;

public enum LinkAccountResult {
    NO_RESULT,
    SUCCESS,
    ERROR;

    private static final a_2 entries
            = b_2.a(values());
}
