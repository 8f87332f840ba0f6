/*
 * Keeps the item list for the small home-screen widgets and draws it into each placed small
 * widget. A repeating alarm sends ACTION_LOAD_DATA broadcasts to SmallWidgetProvider. refresh()
 * then decides whether an update is due, marks the controller busy, draws the busy layout and
 * starts a LoadTask. The task reads the default feed or each selected feed off the main thread,
 * then sorts and trims the items. Back on the main thread the result is saved to or merged with
 * FeedItemsCache before endFetch() lowers the busy count and redraws. The item list, busy counter
 * and success flag are shared between these steps, and most access to them holds the controller's
 * monitor.
 */
package widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.util.UrlUtils;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.activities.SplashScreenActivity;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.widget.WidgetConfigurationActivity;
import de.tordevo.android.app.spon.widget.small_widget.SmallWidgetProvider;

import app.feed.WidgetConfigBase;
import app.feed.FeedItem;
import app.feed.FeedItemsCache;
import app.feed.FeedReader;
import app.feed.WidgetColorScheme;
import app.feed.WidgetHelper;
import app.feed.WidgetThemeStyler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.FeatureFlags;
import app.util2.NightModeUtils;

import transition.IntentFactory;
import transition.ShareTextPayload;

import app.preferences.AppPreferences;

public class SmallWidgetController extends WidgetConfigBase {

    /**
     * Log tag, also returned by getTag() so the static LoadTask logs under the same tag.
     */
    private static final String TAG = "a";
    /**
     * Time when widget data was loaded the last time. Used to decide whether
     * new data is to be loaded.
     */
    private long lastUpdate = 0;
    /**
     * List of items to be displayed in a widget.
     */
    private List items = new ArrayList();
    /**
     * Reports on the success of a widget feed refresh. A value of false indicates
     * problems, of true a valid feed loaded.
     */
    private boolean failed = true;
    /**
     * A counter for pending tasks so data isn't shown before all feeds are read.
     */
    private int busyCount = 0;
    /**
     * For numbering incoming items.
     */
    private int idCounter;

    /**
     * Seeds the list with one placeholder item so the widget has something to show before the
     * first fetch. Its headline is the widget_headline string and its summary is the home URL.
     * idCounter starts at 0, so the placeholder gets rank 0 and fetched items start at 1.
     */
    public SmallWidgetController(Context context) {
        Log.d(TAG, "New widget controller.");
        this.context = context;
        FeedItem item = new FeedItem();
        item.setKicker("");
        item.setHeadlineRaw(MainApplication.getInstance().getResources().getString(R.string.widget_headline));
        item.setCategory("");
        item.setSummary(UrlUtils.getHomeUrl());
        item.setRank(idCounter++);
        items.add(item);
    }

    /**
     * The label and meta lines are drawn 2 sp smaller than the headline, so with the default text
     * size of 14 they use 12.
     */
    private float getUpperTextSize() {
        float size = getTextSize();
        return size - 2f;
    }

    /**
     * Maps each selected feed, stored as a decimal index string, to its display name in the
     * rssFeeds array. A non-numeric entry throws NumberFormatException, and an index past the
     * array end throws ArrayIndexOutOfBoundsException. The result has one name per selection, in
     * selection order, and is passed to FeedItemsCache as the feed filter.
     */
    private final String[] getFeedNames() {
        String[] selectedFeeds = getSelectedFeeds();
        String[] names = context.getResources().getStringArray(R.array.rssFeeds);
        String[] selectedNames = new String[selectedFeeds.length];
        for (int i = 0; i < selectedFeeds.length; i++) {
            selectedNames[i] = names[Integer.parseInt(selectedFeeds[i])];
        }
        return selectedNames;
    }

    private WidgetColorScheme getBackgroundStyle() {
        return WidgetColorScheme.parse(AppPreferences.getWidgetConfigValue("widget_config_small_background"));
    }

    /**
     * Resolves a selected feed index to its relative URL in rssFeedsUrls, to which LoadTask
     * prepends the home URL. The same index parsing rules as in getFeedNames() apply.
     */
    private final String getFeedUrl(String feed) {
        String[] feedUrls = context.getResources().getStringArray(R.array.rssFeedsUrls);
        return feedUrls[Integer.parseInt(feed)];
    }

    /**
     * Defaults to true, so without a stored choice only the single default feed is read.
     */
    private boolean isAllFeeds() {
        return AppPreferences.getWidgetConfigBoolean("widget_config_all_feeds", true);
    }

    /**
     * Defaults to 20 items. A stored value that is not an integer throws NumberFormatException.
     */
    private int getMaxItems() {
        return Integer.parseInt(AppPreferences.getWidgetConfigValueOrDefault("widget_config_max_items", "20"));
    }

    /**
     * The request code keeps otherwise identical broadcasts apart. The timer uses 473761756 and
     * the error view's reload button uses 1004, so stopTimer() cancels only the timer's
     * PendingIntent. FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of
     * creating a second one.
     */
    private PendingIntent createActionIntent(String action, int code) {

        Intent intent = new Intent(context, SmallWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, code, intent, FeatureFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Flip interval for the ViewFlipper in milliseconds, 1000 by default.
     */
    private int getScrollInterval() {
        return Integer.parseInt(AppPreferences.getWidgetConfigValueOrDefault("widget_config_scroll_interval", "1000"));
    }

    /**
     * Minimum time between fetches in milliseconds, 300000 (five minutes) by default.
     */
    private int getUpdateInterval() {
        return Integer.parseInt(AppPreferences.getWidgetConfigValueOrDefault("widget_config_update_interval", "300000"));
    }

    /**
     * A lastUpdate of 0 means no fetch has started yet. Otherwise one second of slack lets an
     * alarm that fires slightly early still count. For example, with lastUpdate 10000 and interval
     * 300000, any time from 309000 on is due.
     */
    private boolean isUpdateDue(long time) {
        return (lastUpdate == 0 || (time >= (lastUpdate + getUpdateInterval()) - 1000));
    }

    private void logItems() {
        for (Object object : items) {
            FeedItem item = (FeedItem) object;
            Log.d(TAG, "Item: " + item);
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Called once per LoadTask from onPostExecute. It undoes the increment made in refresh(),
     * stores the outcome and redraws, which moves the widgets from the busy layout to the list or
     * the error layout.
     */
    private final synchronized void endFetch(boolean success) {
        busyCount--;
        failed = success;
        updateWidgets();
    }

    /**
     * The same index lookup as getFeedNames(), for one feed; it supplies each loaded item's
     * category.
     */
    private final String getFeedName(String feed) {
        String[] feedNames = context.getResources().getStringArray(R.array.rssFeeds);
        return feedNames[Integer.parseInt(feed)];
    }

    private float getTextSize() {
        return Float.parseFloat(AppPreferences.getWidgetConfigValueOrDefault("widget_config_textsize_small", "14"));
    }

    /**
     * Gets all widget items.
     *
     * @return The item list.
     */
    public synchronized List getItemsCopy() {
        // Returns a snapshot, so callers can iterate while a fetch swaps the list.
        return new ArrayList(items);
    }

    public synchronized boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Inverts the stored flag. It is true only after endFetch(false), and false while a fetch runs
     * because refresh() sets the flag to true.
     */
    public synchronized boolean hasFailed() {
        return !failed;
    }

    /**
     * Clearing lastUpdate makes the next refresh() due regardless of the interval. Restarting the
     * timer sends an immediate load broadcast.
     */
    public final synchronized void reset() {
        stopTimer();
        lastUpdate = 0;
        startTimer();
    }

    /**
     * Uses elapsedRealtime, which keeps counting during sleep and matches the ELAPSED_REALTIME
     * alarm. A fetch starts when dark mode changed or the interval has passed, and only when none
     * is running. busyCount and the flag are set before updateWidgets() so the busy layout is
     * drawn. lastUpdate is set before the task starts, so another fetch waits for the next
     * interval unless the task resets it.
     */
    public final synchronized void refresh() {
        long uptime = SystemClock.elapsedRealtime();
        if ((hasDarkModeChanged()) || (isUpdateDue(uptime))) {
            if (!isBusy()) {
                busyCount++;
                failed = true;
                updateWidgets();
                lastUpdate = uptime;
                new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d(TAG, "Fetching new data for small widget at " + uptime);
            } else {
                Log.d(TAG, "No update - busy");
            }
        } else {
            Log.d(TAG, "No update. Time: " + uptime + " - last update: " + lastUpdate);
        }
    }

    /**
     * Does nothing when no small widget is placed. The load broadcast is sent once right away, and
     * the repeating alarm first fires one interval later. If that immediate send throws
     * CanceledException, the first alarm is set to now instead.
     */
    public final synchronized void startTimer() {
        if (!WidgetHelper.hasSmallWidgets(context)) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent intent = createActionIntent("ACTION_LOAD_DATA", 473761756);
        long reporting = SystemClock.elapsedRealtime();

        long interval = getUpdateIntervalMillis();
        reporting += interval;
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            reporting = SystemClock.elapsedRealtime();
            Log.d(TAG, "initial feed loading failed for small widget: " + e.getMessage());
        }
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, reporting, interval, intent);
        Log.d(TAG, "Timer started.");
    }

    /**
     * Rebuilds the PendingIntent with the same action and request code as startTimer(), so it
     * matches the scheduled alarm. Cancelling both stops further load broadcasts.
     */
    public final synchronized void stopTimer() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = createActionIntent("ACTION_LOAD_DATA", 473761756);
        intent.cancel();
        alarmManager.cancel(intent);
        Log.d(TAG, "Timer stopped.");
    }

    /**
     * Chooses one of three layouts for every small widget id: the error layout after a failed
     * fetch, the busy layout while a fetch runs, and the item list otherwise. With no widget
     * placed, the id array is empty and nothing is drawn.
     */
    public synchronized void updateWidgets() {
        AppWidgetManager widgetManager = getWidgetManager();
        ComponentName componentName = new ComponentName(context, SmallWidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

        if (hasFailed()) {
            for (int appWidgetId : appWidgetIds) {
                Log.d(TAG, "Error 4x1 widget");
                RemoteViews errorView = new RemoteViews(context.getPackageName(), R.layout.appwidget_small_error);

                // Tapping reload sends the same ACTION_LOAD_DATA broadcast as the timer, under its
                // own request code.
                PendingIntent reloadIntent = createActionIntent("ACTION_LOAD_DATA", 1004);
                errorView.setOnClickPendingIntent(R.id.widget_reload, reloadIntent);

                Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
                PendingIntent configPendingIntent = PendingIntent.getActivity(context, 1005, configIntent, FeatureFlags.addImmutableFlag(0));
                errorView.setOnClickPendingIntent(R.id.widgetconfigarea, configPendingIntent);

                Intent appIntent = new Intent(context,
                        SplashScreenActivity.class);

                PendingIntent appPendingIntent = PendingIntent.getActivity(context, 1006, appIntent, FeatureFlags.addImmutableFlag(0));
                errorView.setOnClickPendingIntent(R.id.widgetapparea, appPendingIntent);

                WidgetThemeStyler.applySmallWidgetTheme(errorView, getBackgroundStyle());

                widgetManager.updateAppWidget(appWidgetId, errorView);
            }
        } else if (isBusy()) {
            for (int appWidgetId : appWidgetIds) {
                Log.d(TAG, "Busy 4x1 widget");
                RemoteViews busyView = new RemoteViews(context.getPackageName(), R.layout.appwidget_small_busy);

                Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
                PendingIntent configPendingIntent = PendingIntent.getActivity(context, 1005, configIntent,
                        FeatureFlags.addImmutableFlag(0));
                busyView.setOnClickPendingIntent(R.id.widgetconfigarea, configPendingIntent);

                Intent appIntent = new Intent(context,
                        SplashScreenActivity.class);
                PendingIntent appPendingIntent = PendingIntent.getActivity(context, 1006, appIntent,
                        FeatureFlags.addImmutableFlag(0));
                busyView.setOnClickPendingIntent(R.id.widgetapparea, appPendingIntent);

                WidgetThemeStyler.applySmallWidgetTheme(busyView, getBackgroundStyle());

                widgetManager.updateAppWidget(appWidgetId, busyView);
            }
        } else {
            List itemsCopy = getItemsCopy();
            for (int appWidgetId : appWidgetIds) {
                Log.d(TAG, "Update 4x1 widget");
                RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.appwidget_small);

                // The empty-state view is hidden only when there are items; otherwise it stays as
                // the layout defines it.
                if (itemsCopy != null && itemsCopy.size() > 0) {
                    widgetView.setViewVisibility(R.id.newsListEmpty_4_1, View.INVISIBLE);
                }
                // Removes earlier item views so repeated updates do not append duplicates to the
                // flipper.
                widgetView.removeAllViews(R.id.newsFlipper);

                for (Object f : itemsCopy) {
                    FeedItem item = (FeedItem) f;

                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.small_widget);
                    rv.setTextViewText(R.id.news_upper_headline, item.getGroupName());
                    rv.setTextViewText(R.id.newsHeadline, item.getHeadline());
                    rv.setTextViewText(R.id.newsMeta, item.getSubtitle());

                    float upperTextSize = getUpperTextSize();
                    float textSize = getTextSize();
                    rv.setTextViewTextSize(R.id.news_upper_headline, TypedValue.COMPLEX_UNIT_SP, upperTextSize);
                    rv.setTextViewTextSize(R.id.newsHeadline, TypedValue.COMPLEX_UNIT_SP, textSize);
                    rv.setTextViewTextSize(R.id.newsMeta, TypedValue.COMPLEX_UNIT_SP, upperTextSize);

                    // RemoteViews invokes ViewFlipper.setFlipInterval by name. The value is the
                    // same for every item and is simply reapplied on each pass.
                    widgetView.setInt(R.id.newsFlipper, "setFlipInterval", getScrollInterval());

                    // The summary holds the item's article URL. Items kept by loadFeeds() have a
                    // summary matching Patterns.WEB_URL, and the constructor's placeholder uses
                    // the home URL.
                    String url = item.getSummary();

                    boolean nightLayoutDesired = NightModeUtils.isNightModeEnabled(MainApplication.getInstance())
                            && (getBackgroundStyle() == WidgetColorScheme.CLASSIC) || (getBackgroundStyle() == WidgetColorScheme.SHADED);
                    // Only one of the day and night variants of the flag icon can become visible,
                    // and only for flagged items. The video symbol below follows the same rule.
                    if (nightLayoutDesired) {
                        rv.setViewVisibility(R.id.laterpayImage, View.GONE);
                        rv.setViewVisibility(R.id.night_laterpayImage, item.isFlagged() ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.laterpayImage, item.isFlagged() ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.night_laterpayImage, View.GONE);

                    }
                    if (nightLayoutDesired) {
                        rv.setViewVisibility(R.id.video_symbol, View.GONE);
                        rv.setViewVisibility(R.id.night_video_symbol, item.isVideo() ? View.VISIBLE : View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.video_symbol, item.isVideo() ? View.VISIBLE : View.GONE);
                        rv.setViewVisibility(R.id.night_video_symbol, View.GONE);
                    }

                    WidgetThemeStyler.applyHeadlineColors(rv, getBackgroundStyle());

                    // The extra parameter string is attached to the payload before IntentFactory
                    // builds the in-app intent for the article.
                    ShareTextPayload payload = new ShareTextPayload(url);
                    payload.setParams(new String[]{"sara_ref=re-in-app-wi"});
                    Intent intent = IntentFactory.createInternalIntent(payload, context);

                    // The item's rank is the request code, so each row gets its own PendingIntent.
                    // Two items with the same rank and matching intents would share one
                    // PendingIntent, and the later one's extras would replace the earlier's.
                    PendingIntent itemPending = PendingIntent.getActivity(context, item.getRank(), intent,
                            FeatureFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    rv.setOnClickPendingIntent(R.id.newsArea, itemPending);

                    // These handlers belong to the outer widget view, so they are reapplied on
                    // each pass through the item loop. They are not set at all when the list is
                    // empty.
                    Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
                    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 1005, configIntent,
                            FeatureFlags.addImmutableFlag(0));
                    widgetView.setOnClickPendingIntent(R.id.widgetconfigarea, configPendingIntent);

                    Intent appIntent = new Intent(context,
                            SplashScreenActivity.class);
                    PendingIntent appPendingIntent = PendingIntent.getActivity(context, 1006, appIntent,
                            FeatureFlags.addImmutableFlag(0));
                    widgetView.setOnClickPendingIntent(R.id.widgetapparea, appPendingIntent);

                    widgetView.addView(R.id.newsFlipper, rv);
                }

                // The theme is applied after all rows are added. The finished view then replaces
                // the widget's previous content.
                WidgetThemeStyler.applySmallWidgetTheme(widgetView, getBackgroundStyle());

                widgetManager.updateAppWidget(appWidgetId, widgetView);
            }
        }
    }

    protected final AppWidgetManager getWidgetManager() {
        return AppWidgetManager.getInstance(context);
    }

    /**
     * Loads the Widget-Feeds.
     */
    private static class LoadTask extends AsyncTask<String, Void, List> {

        /**
         * A weak reference lets the controller be garbage collected while a fetch is running. Both
         * callbacks then get null and stop.
         */
        WeakReference owner;

        LoadTask(SmallWidgetController widget) {
            this.owner = new WeakReference(widget);
        }

        /**
         * Reads the single default feed or each selected feed in turn. It keeps only items not
         * already collected whose summary is a web URL; duplicates are detected with
         * List.contains, so FeedItem's equals decides. Each kept item gets the channel or feed
         * name as category and the next rank from the controller's counter. Any exception ends
         * collection, and the items gathered before it are still returned.
         */
        private List loadFeeds(SmallWidgetController controller) {
            List items = new ArrayList();
            try {
                if (controller.isAllFeeds()) {
                    String feed = UrlUtils.getHomeUrl() + MainApplication.getInstance().getProperty("widget_default_feed_relative_url");
                    Log.d(getTag(), "Collecting data from: " + feed);
                    FeedReader parser = new FeedReader(feed);
                    List currentItems = parser.readItems();
                    Log.d(getTag(), "Received " + currentItems.size() + " item(s).");
                    for (Object l : currentItems) {
                        FeedItem item = (FeedItem) l;
                        if ((!items.contains(l)) && (item.getSummary() != null) && (Patterns.WEB_URL.matcher(item.getSummary())).matches()) {
                            item.setCategory(controller.context.getResources().getString(R.string.widget_default_channel_name));
                            item.setRank(controller.idCounter++);
                            items.add(l);
                        }
                    }
                } else {
                    // Selected feeds are read in selection order. An item already found in an
                    // earlier feed keeps that feed's category, because the later copy fails the
                    // contains check.
                    for (int i = 0; i < controller.getSelectedFeeds().length; i++) {
                        String feed = UrlUtils.getHomeUrl() + controller.getFeedUrl(controller.getSelectedFeeds()[i]);
                        Log.d(getTag(), "Collecting data from: " + feed);
                        FeedReader parser = new FeedReader(feed);
                        List currentItems = parser.readItems();
                        Log.d(getTag(), "Received " + currentItems.size() + " item(s).");
                        for (Object l : currentItems) {
                            FeedItem item = (FeedItem) l;
                            if ((!items.contains(l)) && (item.getSummary() != null) && (Patterns.WEB_URL.matcher(item.getSummary())).matches()) {
                                item.setCategory(controller.getFeedName(controller.getSelectedFeeds()[i]));
                                item.setRank(controller.idCounter++);
                                items.add(l);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(getTag(), "Error while collecting data: " + e);
            }
            return items;
        }

        /**
         * Returns an empty list when the controller is gone. Otherwise it sorts by FeedItem's
         * natural ordering and keeps the first maxItems entries: 35 items with the default 20
         * yield the first 20, and 7 items yield all 7. subList returns a view backed by the sorted
         * list.
         */
        @Override
        protected List doInBackground(String... feed) {

            Log.d(getTag(), "doInBackground");

            SmallWidgetController controller = (SmallWidgetController) owner.get();

            if (controller == null) {
                return new ArrayList();
            }

            List items = loadFeeds(controller);

            Collections.sort(items);

            Log.d(getTag(), "List contains " + items.size() + " item(s).");
            int maxItems = controller.getMaxItems();
            return items.subList(0, ((maxItems > items.size()) ? items.size() : maxItems));
        }


        /**
         * Runs on the main thread. A full result of exactly maxItems items is saved to
         * FeedItemsCache. A shorter one is merged with cached items up to maxItems, filtered by
         * the selected feed names, or by none when all feeds are shown. An empty result keeps the
         * current list if it holds more than one item, so the lone constructor placeholder does
         * not count; otherwise the task falls back to the cache.
         */
        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);

            SmallWidgetController controller = (SmallWidgetController) owner.get();

            if (controller == null) {
                return;
            }

            boolean success = true;
            if ((result != null) && (result.size() > 0)) {
                Log.d(getTag(), "Replacing list.");

                if (result.size() == controller.getMaxItems()) {
                    FeedItemsCache.saveSmallItems(result);
                } else {
                    String[] feeds = controller.isAllFeeds() ? null : controller.getFeedNames();
                    result = FeedItemsCache.mergeSmallItems(result, controller.getMaxItems(), feeds);
                }

                synchronized (controller) {
                    // The old list is cleared before the swap, so any holder of the previous
                    // reference sees it empty. Copies from getItemsCopy() are unaffected.
                    controller.items.clear();
                    controller.items = result;
                }
                Log.d(getTag(), "Widget data now: " + (controller.getItemsCopy().size()) + " item(s).");
                controller.logItems();
            } else if ((controller.items != null) && (controller.items.size() > 1)) {
                Log.d(getTag(), "Preserved old list containing " + controller.getItemsCopy().size() + " item(s).");
            } else {
                String[] feeds = controller.isAllFeeds() ? null : controller.getFeedNames();
                synchronized (controller) {
                    controller.items = FeedItemsCache.loadSmallItems(controller.getMaxItems(), feeds);
                }
                if (controller.items.size() > 0) {
                    Log.d(getTag(), "Preserved list from shared preferences, containing " + controller.getItemsCopy().size() + " item(s).");
                } else {
                    Log.e(getTag(), "Neither new nor cached widget data could be loaded.");
                    // With neither fresh nor cached data, lastUpdate is reset so the next
                    // refresh() fetches at once. Setting success to false makes endFetch() draw
                    // the error layout.
                    controller.lastUpdate = 0;
                    success = false;
                }
            }
            // Every branch above ends here, balancing the increment made in refresh().
            controller.endFetch(success);
        }
    }
}
