/*
 * Mutable holder for one channel's ID, name, description, importance and silent flag.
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
     * Defaults to false. The initializer makes the channel silent when it is true and gives it the
     * bundled alarm sound when it is false.
     */
    private boolean silent;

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

    public final boolean isSilent() {
        return this.silent;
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

    public final void setSilent(boolean z) {
        this.silent = z;
    }
}
