package app.widget.large;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * Tells the launcher that the list data of the given widgets changed, so their remote views
 * factory runs onDataSetChanged and redraws the rows.
 */
public class DownloadResult implements Runnable {
    private final int[] appWidgetIds;
    private final Context context;
    private final int viewId;

    public DownloadResult(final int[] appWidgetIds, final Context context, final int viewId) {
        this.appWidgetIds = appWidgetIds;
        this.context = context;
        this.viewId = viewId;
    }

    @Override
    public void run() {
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, viewId);
    }
}
