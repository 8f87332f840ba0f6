/*
 * Mutable bean holding the content of one push notification: title, description, link, two image
 * addresses, subscription and a sound flag. Equality, hashing and text output all cover all seven
 * fields. Every field starts as null or false and is filled only through the setters.
 */
package push.preferences;

import kotlin.jvm.internal.Intrinsics;

public final class PushNotification {
    private String title;
    private String description;
    private String url;
    private String largeImage;
    private String smallImage;
    private String subscription;
    private boolean sound;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only an object of exactly this class can be equal; a subclass instance fails the class
        // comparison.
        if (o != null && Intrinsics.areEqual(PushNotification.class, o.getClass())) {
            PushNotification pushNotification = (PushNotification) o;
            String str = this.title;
            // Each string field follows the same two-step rule. The fields are equal when both are
            // null, or when both are non-null and equal. A non-null value against null fails
            // areEqual, and a null value against non-null hits the inner return false.
            if (str == null || Intrinsics.areEqual(str, pushNotification.title)) {
                if (str == null && pushNotification.title != null) {
                    return false;
                }
                String str2 = this.description;
                if (str2 == null || Intrinsics.areEqual(str2, pushNotification.description)) {
                    if (str2 == null && pushNotification.description != null) {
                        return false;
                    }
                    String str3 = this.url;
                    if (str3 == null || Intrinsics.areEqual(str3, pushNotification.url)) {
                        if (str3 == null && pushNotification.url != null) {
                            return false;
                        }
                        String str4 = this.largeImage;
                        if (str4 == null || Intrinsics.areEqual(str4, pushNotification.largeImage)) {
                            if (str4 == null && pushNotification.largeImage != null) {
                                return false;
                            }
                            String str5 = this.smallImage;
                            if (str5 == null || Intrinsics.areEqual(str5, pushNotification.smallImage)) {
                                if (str5 == null && pushNotification.smallImage != null) {
                                    return false;
                                }
                                String str6 = this.subscription;
                                // The same null-aware rule for subscription, written as one
                                // combined condition.
                                if ((str6 == null || Intrinsics.areEqual(str6, pushNotification.subscription)) && (str6 != null || pushNotification.subscription == null)) {
                                    boolean z = this.sound;
                                    // Matching flags are equal (both true here, both false on the
                                    // next line), and differing flags return false.
                                    if (z && pushNotification.sound) {
                                        return true;
                                    }
                                    return (z || pushNotification.sound) ? false : true;
                                }
                                return false;
                            }
                            return false;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getLargeImage() {
        return this.largeImage;
    }

    public final String getSmallImage() {
        return this.smallImage;
    }

    public final String getSubscription() {
        return this.subscription;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isSound() {
        return this.sound;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    public final void setSound(boolean z) {
        this.sound = z;
    }

    public final void setLargeImage(String str) {
        this.largeImage = str;
    }

    public final void setSmallImage(String str) {
        this.smallImage = str;
    }

    public final void setSubscription(String str) {
        this.subscription = str;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    @Override
    public final int hashCode() {
        // Folds the seven fields with multiplier 31 in the same order equals checks them. Null
        // strings count as 0, and the flag uses Boolean's hash (1231 for true, 1237 for false).
        return (((((((((((((0 * 31) + (this.title == null ? 0 : this.title.hashCode())) * 31) + (this.description == null ? 0 : this.description.hashCode())) * 31) + (this.url == null ? 0 : this.url.hashCode())) * 31) + (this.largeImage == null ? 0 : this.largeImage.hashCode())) * 31) + (this.smallImage == null ? 0 : this.smallImage.hashCode())) * 31) + (this.subscription != null ? this.subscription.hashCode() : 0)) * 31) + Boolean.valueOf(this.sound).hashCode();
    }

    @Override
    public String toString() {
        // Starts with Object's default class-and-hash text, then adds one line per field with
        // labels right-aligned to the longest label.
        return super.toString() + "\n        title: " + this.title + "\n  description: " + this.description + "\n          url: " + this.url + "\n  large image: " + this.largeImage + "\n  small image: " + this.smallImage + "\n subscription: " + this.subscription + "\n        sound: " + this.sound;
    }
}
