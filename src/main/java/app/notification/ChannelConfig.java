/*
 * Mutable holder for one channel's ID, name, description, importance and sound flag.
 * NotificationChannels fills it through setters, and the initializer reads it.
 */
package app.notification;

/**
 * Provides configuration for an app's notification channel.
 */
public final class ChannelConfig {
    private String description;
    private String id;
    /**
     * NotificationManager importance level, passed unchanged to the created channel.
     */
    private int importance;
    private CharSequence name;
    /**
     * Defaults to false. The initializer reads it to choose between a silent channel and the
     * bundled alarm sound.
     */
    private boolean soundEnabled;

    public final String getDescription() {
        return this.description;
    }

    public final String getId() {
        return this.id;
    }

    public final int getImportance() {
        return this.importance;
    }

    public final CharSequence getName() {
        return this.name;
    }

    public final boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    public final void setId(String str) {
        this.id = str;
    }

    public final void setImportance(int i) {
        this.importance = i;
    }

    public final void setName(CharSequence charSequence) {
        this.name = charSequence;
    }

    public final void setSoundEnabled(boolean z) {
        this.soundEnabled = z;
    }
}
