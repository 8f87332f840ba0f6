/*
 * Constructs an i90 for the given context, settings and provider and calls b(listener) on it. This
 * happens directly on the calling thread unless two flag checks both hold, in which case an
 * AdInspectorTask is queued on eg0.b instead. The class also wraps a b3_2 whose a() supplies the
 * identifier.
 */
package app.ads;

import a4.b3_2;
import a4.w_2;

import android.content.Context;

import com.google.android.gms.internal.ads.eg0;
import com.google.android.gms.internal.ads.i90;
import com.google.android.gms.internal.ads.mu;
import com.google.android.gms.internal.ads.ts;

import t3.b_2;
import t3.f_2;

public class AdInspectorLauncher {

    private final b3_2 service;

    public AdInspectorLauncher(b3_2 service) {
        this.service = service;
    }

    public String getIdentifier() {
        return service.a();
    }

    public static void launch(final Context ctx, final b_2 settings,
                              final f_2 provider, final AdInspectorListener listener) {
        launchInternal(ctx, settings, provider, null, listener);
    }

    private static void launchInternal(
            final Context ctx,
            final b_2 settings,
            final f_2 provider,
            final String label,
            final AdInspectorListener listener) {

        // Runs first, so ts.a(ctx) has been called before the flag checks below read ts.ta.
        ts.a(ctx);

        if ((Boolean) mu.k.e() && (Boolean) w_2.c().a(ts.ta)) {
            eg0.b.execute(new AdInspectorTask(ctx, settings, provider, label, listener));
            return;
        }

        // A null provider passes null instead of calling provider.a().
        new i90(ctx, settings, provider == null ? null : provider.a(), label).b(listener);
    }

}
