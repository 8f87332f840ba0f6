/*
 * Keeps a Context and prepares a Lazy lookup of the secure android_id setting. The lookup reads
 * the setting through the context's ContentResolver when getAndroidId first requests the lazy value.
 */
package app.measurement;

import android.content.Context;
import android.provider.Settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class AndroidIdProvider {
    private final Context context;
    private final Lazy androidId;

    public AndroidIdProvider(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        final class AndroidIdLookup extends Lambda<String> implements Function0<String> {
            AndroidIdLookup() {
                super(0);
            }

            @Override
            public final String invoke() {
                // Settings.Secure.getString returns null when the setting has no value. The
                // context is reached through the static getContext accessor.
                return Settings.Secure.getString(AndroidIdProvider.getContext(AndroidIdProvider.this).getContentResolver(), "android_id");
            }
        }
        this.androidId = LazyKt.lazy(new AndroidIdLookup());
    }

    public final String getAndroidId() {
        return (String) this.androidId.getValue();
    }

    public static final Context getContext(AndroidIdProvider provider) {
        return provider.context;
    }
}
