/*
 * Branch node of the preference tree. It holds children in a sorted map, links to its parent and
 * may carry a screen key. addPreference builds every map key with a counter prefix, so iteration
 * follows insertion order. It also gives item children a back-reference to this group and their
 * map key.
 */
package push.preferences;

import java.util.SortedMap;
import java.util.TreeMap;

public class PushPreferenceGroup extends PushPreferenceBase {

    private PushPreferenceGroup parent;
    private int childCount;
    private SortedMap children;
    private boolean screenEnabled;
    private String screenKey;
    private boolean hidden;

    public PushPreferenceGroup(PushPreferenceGroup parent, String name, boolean screenEnabled, boolean hidden) {
        super(name);
        this.childCount = 0;
        this.children = new TreeMap();
        this.screenKey = null;

        this.parent = parent;
        this.screenEnabled = screenEnabled;
        this.hidden = hidden;

        if (screenEnabled) {
            // The screen key is a fixed prefix plus the group name, and it stays null when screens
            // are disabled.
            this.screenKey = "push_screen_enable+++" + name;
        }
    }

    public void addPreference(String itemKey, PushPreferenceBase item) {
        // Prefix the key with the last three digits of the counter so the sorted map keeps insertion order.
        String uKey = "000" + this.childCount;
        // Keeps the last three characters of "000"+counter. Example: counter 7 gives "0007", then
        // "007", then "007>token". Order follows insertion for the first 1000 children.
        String sKey =  new StringBuilder(uKey).reverse().substring(0, 3);
        sKey = new StringBuilder(sKey).reverse().append(">").append(itemKey).toString();
        this.children.put(sKey, item);
        if (item instanceof PushPreferenceItem) {
            ((PushPreferenceItem)item).setGroup(this);
            ((PushPreferenceItem)item).setKey(sKey);
        }
        this.childCount++;
    }

    public int getChildCount() {
        // Counts map entries rather than reading the insertion counter.
        return this.children.size();
    }

    public SortedMap getChildren() {
        return this.children;
    }

    public PushPreferenceGroup getParent() {
        return this.parent;
    }

    public String getScreenKey() {
        return this.screenKey;
    }

    public boolean isRoot() {
        return this.parent == null;
    }

    public boolean isScreenEnabled() {
        return this.screenEnabled;
    }

    public boolean isVisible() {
        return !this.hidden;
    }

    @Override
    public String toString() {
        return "PushPreferenceGroup: " + this.name;
    }
}
