/*
 * Serializable base for preference tree nodes. It keeps an internal name plus an optional display
 * name.
 */
package push.preferences;

import java.io.Serializable;

public abstract class PushPreferenceBase implements Serializable {

    protected String displayName;
    protected String name;

    public PushPreferenceBase(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        String str = this.displayName;
        // Falls back to the internal name whenever no display name has been set.
        return str == null ? this.name : str;
    }

    public String getName() {
        return this.name;
    }

    public void setDisplayName(String str) {
        this.displayName = str;
    }
}
