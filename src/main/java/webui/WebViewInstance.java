/*
 * Names six web view slots: five top-level slots numbered 1 to 5 and one lower-level slot with
 * index -1. Each slot has its own string key for its stored state.
 */
package webui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WebViewInstance {
    TOP_LEVEL_WEB_VIEW_01("topWebView01State", true, 1),
    TOP_LEVEL_WEB_VIEW_02("topWebView02State", true, 2),
    TOP_LEVEL_WEB_VIEW_03("topWebView03State", true, 3),
    TOP_LEVEL_WEB_VIEW_04("topWebView04State", true, 4),
    TOP_LEVEL_WEB_VIEW_05("topWebView05State", true, 5),
    /**
     * An index of -1 with topLevel false sets this slot apart from the numbered top-level ones.
     */
    LOWER_LEVEL_WEB_VIEW("lowerWebViewState", false, -1);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int index;
    private final String stateKey;
    private final boolean topLevel;

    WebViewInstance(String stateKey, boolean topLevel, int index) {
        this.stateKey = stateKey;
        this.topLevel = topLevel;
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    public final String getStateKey() {
        return this.stateKey;
    }

    public final boolean isTopLevel() {
        return this.topLevel;
    }
}
