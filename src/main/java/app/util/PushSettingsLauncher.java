/*
 * Starts PushSettingsOptionsActivity from the given activity through IntentFactory, passing null
 * for the optional arguments.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import androidx.appcompat.app.AppCompatActivity;

import de.tordevo.android.app.spon.activities.PushSettingsOptionsActivity;

import transition.IntentFactory;

public final class PushSettingsLauncher {
    public static final PushSettingsLauncher instance = new PushSettingsLauncher();

    private PushSettingsLauncher() {
        // no-op
    }

    public final void openPushSettings(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        IntentFactory.startActivityForClass(
                activity,
                PushSettingsOptionsActivity.class,
                null,
                4,
                null
        );
    }
}
