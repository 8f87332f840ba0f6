/*
 * Leaf of the preference tree: a named push topic with a token, an optional description and a
 * default-enabled flag. Group and key start null and are set by PushPreferenceGroup.addPreference
 * when the item is added. The token is set by whoever builds the item.
 */
package push.preferences;

public class PushPreferenceItem extends PushPreferenceBase {
    private boolean defaultEnabled;
    private PushPreferenceGroup group;
    private String description = null;
    private String key = null;
    private String token = null;

    public PushPreferenceItem(String name, boolean defaultEnabled) {
        super(name);
        this.group = null;
        this.defaultEnabled = defaultEnabled;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKey() {
        return this.key;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * The manager uses this flag to decide which tokens go into the enabled token string.
     */
    public boolean isDefaultEnabled() {
        return this.defaultEnabled;
    }

    public void setDescription(String str) {
        this.description = str;
    }

    public void setGroup(PushPreferenceGroup ppg) {
        this.group = ppg;
    }

    public void setKey(String str) {
        this.key = str;
    }

    public void setToken(String str) {
        this.token = str;
    }

    @Override
    public String toString() {
        return "PushPreferenceItem: " + this.name;
    }
}
