/*
 * Maps either an issue id or a bottom menu item id to the same "bottom_magazine" key, and returns
 * null for anything else.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import de.android.elffreunde.R;

public final class BottomMenuKeys {
    public static final BottomMenuKeys instance = new BottomMenuKeys();

    private BottomMenuKeys() {
        // no-op
    }

    public static final String getMagazineKeyForIssue(String issueId) {
        String BOTTOM_MAGAZINE = "bottom_magazine";
        // areEqual tolerates a null issueId, which simply yields null.
        if (Intrinsics.areEqual("elf_11freunde_issue", issueId)) {
            return BOTTOM_MAGAZINE;
        }
        return null;
    }

    public static final String getMagazineKeyForMenuId(int menuItemId) {
        String BOTTOM_MAGAZINE = "bottom_magazine";
        if (menuItemId == R.id.bottom_action_magazine) {
            return BOTTOM_MAGAZINE;
        }
        return null;
    }
}
