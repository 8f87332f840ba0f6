/*
 * Reports whether any widget instances are placed for the large or the small widget provider. It
 * asks the AppWidgetManager for the widget ids bound to that provider's component, and each check
 * logs the count it finds.
 */
package app.feed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

public final class WidgetHelper {
   public static final WidgetHelper INSTANCE = new WidgetHelper();
   private static final String TAG = "WidgetHelper";

   /**
    * A null context returns false, and a null id array from the manager counts as zero widgets.
    */
   public static final boolean hasLargeWidgets(final Context context) {
      if (context == null) {
         return false;
      }
      // The component names the provider class, so only widgets of that size are counted.
      final ComponentName cn = new ComponentName(context, LargeWidgetProvider.class);
      final var appWidgetManager = AppWidgetManager.getInstance(context);
      final var remaining = appWidgetManager.getAppWidgetIds(cn);
      final var widgetsLeft = remaining != null ? remaining.length : 0;
      Log.d(TAG, "large widgets left: " + widgetsLeft);
      return widgetsLeft > 0;
   }

   public static final boolean hasSmallWidgets(final Context context) {
      if (context == null) {
         return false;
      }

      final ComponentName cn = new ComponentName(context, SmallWidgetProvider.class);
      final var appWidgetManager = AppWidgetManager.getInstance(context);
      final var remaining = appWidgetManager.getAppWidgetIds(cn);
      final var widgetsLeft = remaining != null ? remaining.length : 0;
      Log.d(TAG, "small widgets left: " + widgetsLeft);
      return widgetsLeft > 0;
   }

   private WidgetHelper() {}
}
