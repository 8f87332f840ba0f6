/*
 * Runnable that carries the launch arguments to eg0.b and there performs the same i90 construction
 * that the launcher does inline.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.i90;

import t3.b_2;
import t3.f_2;

public final class AdInspectorTask implements Runnable {

    public final Context context;
    public final b_2 settings;
    public final f_2 provider;
    public final String label;
    public final AdInspectorListener listener;

    public AdInspectorTask(final Context ctx, final b_2 settings,
                           final f_2 provider, final String label,
                           final AdInspectorListener listener) {

        context = ctx;
        this.settings = settings;
        this.provider = provider;
        this.label= label;
        this.listener= listener;

    }

    @Override
    public final void run() {
        // Must mirror the direct path in AdInspectorLauncher.launchInternal, including the null
        // check on provider, so that both paths behave alike.
        new i90(context, settings, provider == null ? null : provider.a(),
                label).b(listener);
    }

}
