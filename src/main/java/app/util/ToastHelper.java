/*
 * Shows short or long toasts from string resources with optional format arguments. The text is
 * wrapped in a RegularFontSpan before display.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.widget.Toast;

import de.tordevo.android.app.spon.layout.RegularFontSpan;

/**
 * Zentrale Komponente zur Anzeige von Toasts.
 */
public final class ToastHelper {

    public static final ToastHelper instance = new ToastHelper();

    public static final void showShortToast(Context context, int messageResId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        instance.showToast(context, messageResId, Toast.LENGTH_SHORT, formatArgs);
    }

    public static final void show(Context context, int messageResId) {
        // Delegates with no format arguments, so the resource string is shown as is.
        showShortToast(context, messageResId);
    }

    public static final void showLongToast(Context context, int messageResId, Object... formatArgs) {
        Intrinsics.checkNotNullParameter(formatArgs, "formatArgs");
        instance.showToast(context, messageResId, Toast.LENGTH_LONG, formatArgs);
    }

    private void showToast(Context context, int messageResId, int toastDuration, Object... formatArgs) {
        // getString fills the format arguments into the resource string; with a null context the
        // message stays null and is passed on as is.
        String message = (context != null) ? context.getString(messageResId, formatArgs) : null;
        Toast.makeText(context, new RegularFontSpan(message), toastDuration).show();
    }

    private ToastHelper() {
        // no-op
    }
}
