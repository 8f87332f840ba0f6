/*
 * Singleton that fetches feed items for the large home-screen widget and renders each widget as an
 * error, busy or content layout. getInstance builds it and, when large widgets exist, starts a
 * repeating alarm that broadcasts ACTION_LOAD_DATA to LargeWidgetProvider. refreshFeeds starts a
 * FeedLoadTask only when forced, when dark mode changed or when the interval has passed, counting
 * it in pendingLoads. The task fetches and trims items in the background; onPostExecute merges
 * them with, or falls back to, FeedItemsCache, then setLoading decrements the counter and calls
 * updateWidgets. Most shared fields are guarded by the instance lock.
 */
package app.widget.large;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;

import app.util.UrlUtils;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.activities.SplashScreenActivity;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.widget.WidgetConfigurationActivity;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetProvider;
import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetRemoteViewsService;

import app.feed.FeedItem;
import app.feed.FeedItemsCache;
import app.feed.FeedReader;
import app.feed.WidgetConfigBase;
import app.feed.WidgetColorScheme;
import app.feed.WidgetHelper;
import app.feed.WidgetThemeStyler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.preferences.AppPreferences;
import app.util2.FeatureFlags;

/**
 * Controls the data download and display of the large widget content.
 * <p>
 * The controller starts a timer for data refresh and updates the widget views.
 * The controller can refresh data on user demand.
 */
public class WidgetDataStore
        extends WidgetConfigBase
{
    private static final String TAG = "b";
    /**
     * Created by getInstance and cleared by teardown; both are static synchronized, so they share
     * the class lock.
     */
    private static WidgetDataStore instance;

    /**
     * elapsedRealtime of the last fetch start; 0 means no fetch yet and makes isUpdateDue true.
     * reset and a load that yields no data both set it back to 0.
     */
    private long lastUpdateTime = 0L;
    /**
     * Items currently shown; getItems hands out copies, so readers are not affected when
     * onPostExecute replaces this list.
     */
    private List<FeedItem> items = new ArrayList<>();

    /**
     * Once true, startTimer no longer sends ACTION_LOAD_DATA immediately and only schedules the
     * repeat.
     */
    private boolean initialLoadDone = false;
    /**
     * Rank counter shared by all loads; it only increases in this class, so every fetched item
     * gets a higher rank than any item fetched before it.
     */
    private int loadedCount = 0;

    /**
     * Outcome of the last finished load; hasError returns its inverse, and updateWidgets checks it
     * before the busy state.
     */
    private boolean noError = true;
    /**
     * Loads started but not yet finished: refreshFeeds increments it, setLoading decrements it,
     * and isBusy stops a second load from starting while it is above 0.
     */
    private int pendingLoads = 0;



    /**
     * Stores the context in the field inherited from WidgetConfigBase; the timer is started
     * afterwards by getInstance, not here.
     */
    private WidgetDataStore(final Context context)
    {
        Log.d(TAG, "New widget controller.");
        this.context = context;
    }


    /**
     * Only the context of the first call is kept; later calls return the existing instance and
     * ignore the context they pass.
     */
    public static synchronized WidgetDataStore getInstance(final Context context)
    {
        if (instance == null)
        {
            Log.d(TAG, "init new LargeWidgetController");
            instance = new WidgetDataStore(context);
            instance.startTimer();
        }
        return instance;
    }

    /**
     * Selected feed ids are decimal index strings into R.array.rssFeeds, e.g. ids 2 and 5 give the
     * names at indices 2 and 5. A non-numeric id throws NumberFormatException and an id past the
     * end of the array throws ArrayIndexOutOfBoundsException.
     */
    private final String[] getFeedNames()
    {
        final String[] selectedFeeds = getSelectedFeeds();
        final String[] channels = context.getResources().getStringArray(R.array.rssFeeds);
        final String[]  names = new String[selectedFeeds.length];
        for (int i = 0; i < selectedFeeds.length; i++)
        {
            names[i] = channels[Integer.parseInt(selectedFeeds[i])];
        }
        return names;
    }

    /**
     * Uses the same index as getFeedTitle, so R.array.rssFeedsUrls must stay in the same order as
     * R.array.rssFeeds.
     */
    private final String getFeedUrl(String uid) {
        final String[] channelUrls = context.getResources().getStringArray(R.array.rssFeedsUrls);

        return channelUrls[Integer.parseInt(uid)];
    }

    /**
     * Defaults to true, so an unconfigured widget reads the single default feed.
     */
    private boolean isAllFeeds()
    {
        return AppPreferences.getWidgetConfigBoolean("widget_config_all_feeds", true);
    }

    /**
     * Defaults to 20; a stored value that is not a plain integer throws NumberFormatException.
     */
    private int getMaxItems()
    {
        String limitMax = AppPreferences.getWidgetConfigValueOrDefault("widget_config_max_items", "20");
        return Integer.parseInt(limitMax);
    }

    /**
     * Builds an explicit broadcast to LargeWidgetProvider. FLAG_UPDATE_CURRENT reuses a matching
     * PendingIntent, so startTimer and stopTimer, which pass the same action and id, get the same
     * one, and the cancel in stopTimer matches the scheduled alarm.
     */
    private PendingIntent createActionIntent(final String action, int id) {
        Intent intent = new Intent(
                context,
                LargeWidgetProvider.class);
        intent.setAction(action);

        return PendingIntent.getBroadcast(
                context,
                id,
                intent,
                FeatureFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Read from the widget configuration on every call, so a changed setting applies at the next
     * render.
     */
    public synchronized WidgetDisplayMode getImageSize()
    {
        return WidgetDisplayMode.fromValue(AppPreferences.getWidgetConfigValue("widget_config_image_size"));
    }

    public synchronized WidgetColorScheme getBackground() {
        return WidgetColorScheme.parse(AppPreferences.getWidgetConfigValue("widget_config_large_background"));
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock while a load swaps the list.
     */
    public synchronized List<FeedItem> getItems()
    {
        return new ArrayList<>(items);
    }

    /**
     * Interval in milliseconds; the default of 300000 is five minutes.
     */
    private int getUpdateInterval()
    {
        String limitMax = AppPreferences.getWidgetConfigValueOrDefault("widget_config_update_interval", "300000");
        return Integer.parseInt(limitMax);
    }

    /**
     * Due one second before the full interval: with lastUpdateTime 10000 and the default 300000,
     * any time from 309000 on is due.
     */
    private boolean isUpdateDue(long time)
    {
        return lastUpdateTime == 0 || time >= lastUpdateTime + getUpdateInterval() - 1000;
    }

    public synchronized boolean isBusy()
    {
        return pendingLoads > 0;
    }

    public synchronized boolean hasError()
    {
        return !noError;
    }

    private void logItems()
    {
        for (FeedItem item : items)
        {
            Log.d(TAG, "Item: " + item);
        }
    }

    /**
     * Schedules the refresh of the news list views after a short delay.
     */
    private void scheduleRefresh(int[] appWidgetIds)
    {
        // A fresh single-thread executor per call runs DownloadResult for the newsList view after
        // 200 ms. Calling shutdown right after scheduling still lets that delayed task run,
        // because a ScheduledThreadPoolExecutor by default executes delayed tasks that are already
        // queued, and the thread ends afterwards.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        DownloadResult download = new DownloadResult(appWidgetIds, context, R.id.newsList);
        scheduledExecutorService.schedule(download, 200, TimeUnit.MILLISECONDS);
        scheduledExecutorService.shutdown();
    }

    /**
     * Each widget gets the busy layout with a settings button and an app-launch area, styled with
     * the configured background.
     */
    private void showBusy(int[] appWidgetIds)
    {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        RemoteViews rv = null;
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_large_busy);

            Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // config only
            PendingIntent configPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            1002,
                            configIntent,
                            FeatureFlags.addImmutableFlag(0));
            rv.setOnClickPendingIntent(R.id.widgetsettings, configPendingIntent);

            // start app
            Intent intent = new Intent(context, SplashScreenActivity.class);
            PendingIntent startAppPendingIntent = PendingIntent.getActivity(
                    context,
                    1006,
                    intent,
                    FeatureFlags.addImmutableFlag(0));
            rv.setOnClickPendingIntent(R.id.widgetapparea, startAppPendingIntent);

            WidgetThemeStyler.applyLargeWidgetTheme(rv, getBackground());
        }

        mgr.updateAppWidget(appWidgetIds, rv);
    }

    /**
     * Fills each widget with the news list and its buttons, then schedules the list refresh for
     * all of them.
     */
    private void showContent(int[] appWidgetIds)
    {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        String interval = AppPreferences.getWidgetConfigValueOrDefault("widget_config_update_interval", "-1");

        // -1 is the default when no update interval has been stored; this treats that as an
        // unconfigured widget and leaves the views unchanged.
        if( Integer.parseInt(interval) != -1 ) {
            Log.d(TAG, "showContent: updating " + appWidgetIds.length + " widget(s).");
            for (int i = 0; i < appWidgetIds.length; i++) {
                // setup adapter
                Intent adapterIntent = new Intent(
                        context,
                        LargeWidgetRemoteViewsService.class);
                adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

                // Setting the intent's own URI as its data makes the adapter intent differ for
                // each widget id, because intent matching ignores extras but compares data.
                adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
                RemoteViews rv =
                        new RemoteViews(context.getPackageName(), R.layout.appwidget_large);
                rv.setRemoteAdapter(R.id.newsList, adapterIntent);
                rv.setEmptyView(R.id.newsList, R.id.newsListEmpty);

                // intent template
                Intent tmpl = new Intent();
                tmpl.setPackage(context.getPackageName());
                // Request codes are spaced per widget, 1007 for the first and 1017 for the second,
                // and the intent is mutable so list rows can fill in their own extras.
                PendingIntent tmplPendingIntent = PendingIntent.getActivity(
                        context,
                        1007 + 10 * i,
                        tmpl,
                        FeatureFlags.addMutableFlag(
                                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_COMPONENT));

                rv.setPendingIntentTemplate(R.id.newsList, tmplPendingIntent);

                // reload
                PendingIntent reloadIntent = createActionIntent("ACTION_LOAD_DATA_FORCE", 23456);
                rv.setOnClickPendingIntent(R.id.widgetrefresh, reloadIntent);

                // config
                Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent configPendingIntent =
                        PendingIntent.getActivity(
                                context,
                                1002,
                                configIntent,
                                FeatureFlags.addImmutableFlag(0));
                rv.setOnClickPendingIntent(R.id.widgetconfigarea, configPendingIntent);

                // start app
                Intent intent = new Intent(context, SplashScreenActivity.class);
                PendingIntent startAppPendingIntent = PendingIntent.getActivity(
                        context,
                        1006,
                        intent,
                        FeatureFlags.addImmutableFlag(0));
                rv.setOnClickPendingIntent(R.id.widgetapparea, startAppPendingIntent);

                WidgetThemeStyler.applyLargeWidgetTheme(rv, getBackground());

                mgr.updateAppWidget(appWidgetIds[i], rv);
            }
            // Runs once, after every widget has its views, with the full id array.
            scheduleRefresh(appWidgetIds);
        } else {
            Log.d(TAG, "showContent: no configuration - skipping update.");
        }
    }

    /**
     * Each widget gets the error layout, whose reload button broadcasts ACTION_RESET_WIDGETS, plus
     * settings and app-launch targets.
     */
    private void showError(int[] appWidgetIds)
    {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        RemoteViews rv = null;
        for (int i = 0; i < appWidgetIds.length; i++) {

            rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_large_error);

            PendingIntent tmplPendingIntent = createActionIntent("ACTION_RESET_WIDGETS", 1007);
            rv.setOnClickPendingIntent(R.id.mmWidgetReload, tmplPendingIntent);

            Intent configIntent = new Intent(context, WidgetConfigurationActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // config only
            PendingIntent configPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            1002,
                            configIntent,
                            FeatureFlags.addImmutableFlag(0));
            rv.setOnClickPendingIntent(R.id.widgetsettings, configPendingIntent);

            // start app
            Intent intent = new Intent(context, SplashScreenActivity.class);
            PendingIntent startAppPendingIntent = PendingIntent.getActivity(
                    context,
                    1006,
                    intent,
                    FeatureFlags.addImmutableFlag(0));
            rv.setOnClickPendingIntent(R.id.widgetapparea, startAppPendingIntent);

            WidgetThemeStyler.applyLargeWidgetTheme(rv, getBackground());
        }
        mgr.updateAppWidget(appWidgetIds, rv);
    }

    /**
     * Stops the alarm before dropping the instance, so the next getInstance builds a fresh store
     * and starts a new timer. A FeedLoadTask that is still running holds only a weak reference to
     * the old store.
     */
    public static synchronized void teardown()
    {
        // ensure instance variable is also cleared on real teardown
        if (instance != null)
        {
            Log.d(TAG, "tearing down large controller");
            instance.stopTimer();
            instance = null;
        }
    }

    /**
     * Clearing lastUpdateTime makes the next refreshFeeds call fetch regardless of the interval.
     * initialLoadDone is left as it is, so after the first start the restarted alarm fires from
     * now, without an immediate send.
     */
    public final synchronized void reset()
    {
        stopTimer();
        lastUpdateTime = 0L;
        startTimer();
    }

    /**
     * Not forced: fetches only if dark mode changed or the interval has passed.
     */
    public final void refresh()
    {
        refreshFeeds(false);
    }

    /**
     * refreshes all feeds
     */
    public final synchronized void refreshFeeds(boolean forcedReload)
    {
        // elapsedRealtime keeps counting during sleep and is unaffected by wall-clock changes,
        // which matches the ELAPSED_REALTIME alarms.
        long now = SystemClock.elapsedRealtime();

        if (forcedReload
                || hasDarkModeChanged()
                || isUpdateDue(now))
        {
            // At most one load runs at a time; a refresh requested while busy is dropped, not
            // queued.
            if (!isBusy())
            {
                // The counter is incremented and the error cleared before updateWidgets, so a
                // forced reload shows the busy layout: updateWidgets checks hasError first, then
                // isBusy.
                pendingLoads++;
                noError = true;

                if (forcedReload) {
                    updateWidgets();
                }
                Log.d(TAG, "Fetching new data for widgets at " + formatTime(now));
                // Set when the fetch starts, not when it ends, so the interval counts from the
                // start.
                lastUpdateTime = now;
                new FeedLoadTask(this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                );
            }
            else
            {
                Log.d(TAG, "No update - busy");
            }
        }
        else
        {
            Log.d(TAG, "No update. Time: " + formatTime(now)
                    + " - last update: " + formatTime(lastUpdateTime));
        }
    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep the store alive;
     * each step checks for a cleared reference first.
     */
    private static class FeedLoadTask
            extends AsyncTask<String, Void, List<FeedItem>>
    {
        private WeakReference<WidgetDataStore> controllerRef;

        FeedLoadTask(WidgetDataStore controller)
        {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        protected List<FeedItem> doInBackground(String... params)
        {
            Log.d(TAG, "doInBackground");
            WidgetDataStore controllerInstance = controllerRef.get();
            if (controllerInstance == null)
            {
                return new ArrayList<>();
            }

            // Sorted by FeedItem's natural order, then cut to getMaxItems: 35 items with a max of
            // 20 leave the first 20, and 12 items leave all 12. subList returns a view of
            // newItems.
            List<FeedItem> newItems = fetchItems(controllerInstance);
            Collections.sort(newItems);
            Log.d(TAG, "List contains " + newItems.size() + " item(s).");

            int max = controllerInstance.getMaxItems();

            return newItems.subList(0, max > newItems.size() ? newItems.size() : max);
        }

        private List<FeedItem> fetchItems(WidgetDataStore instance)
        {
            List<FeedItem> newItems = new ArrayList<>();
            try
            {
                // All-feeds mode reads one default feed whose relative URL comes from the
                // application properties; otherwise each selected feed is read in order.
                if (instance.isAllFeeds())
                {
                    String url = UrlUtils.getHomeUrl() +
                            MainApplication.getInstance().getProperty("widget_default_feed_relative_url");
                    FeedReader reader;

                    Log.d(TAG, "Collecting data from: " + url);
                    reader = new FeedReader(url);
                    List<FeedItem> items = reader.readItems();
                    Log.d(TAG, "Received " + items.size() + " item(s).");
                    for (FeedItem item: items)
                    {
                        // Keeps an item only if no equal item was collected already and its whole
                        // summary matches a web URL; kept items get a category and the next rank.
                        if (!newItems.contains(item)
                                && item.getSummary() != null
                                && Patterns.WEB_URL.matcher(item.getSummary()).matches())
                        {
                            item.setCategory(
                                    instance
                                            .context
                                            .getResources()
                                            .getString(
                                                    R.string.widget_default_channel_name));
                            item.setRank(instance.loadedCount++);
                            newItems.add(item);
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < instance.getSelectedFeeds().length; i++)
                    {
                        String url = UrlUtils.getHomeUrl() +
                                instance.getFeedUrl(instance.getSelectedFeeds()[i]);

                        FeedReader reader;

                        Log.d(TAG, "Collecting data from: " + url);
                        reader = new FeedReader(url);
                        List<FeedItem> items = reader.readItems();
                        Log.d(TAG, "Received " + items.size() + " item(s).");
                        for (FeedItem item : items)
                        {
                            if (!newItems.contains(item)
                                    && item.getSummary() != null
                                    && Patterns.WEB_URL.matcher(item.getSummary()).matches())
                            {
                                // The category is the title of the feed being read, looked up by
                                // the same index as its URL.
                                item.setCategory(instance.getFeedTitle(instance.getSelectedFeeds()[i]));
                                item.setRank(instance.loadedCount++);
                                newItems.add(item);
                            }
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                // Any failure ends collection but keeps the items gathered so far, so a feed
                // failing after others still yields a partial list.
                Log.e(TAG, "Error while collecting data: " + exception);
            }

            return newItems;
        }

        /**
         * Runs on the main thread. If the new result is empty and the store holds at most one
         * item, the cache is loaded, and an empty cache counts as failure. A non-empty result
         * replaces the list. Otherwise the current list stays.
         */
        @Override
        protected void onPostExecute(List<FeedItem> feedItems)
        {
            super.onPostExecute(feedItems);

            WidgetDataStore controllerInstance = controllerRef.get();
            if (controllerInstance == null)
            {
                return;
            }

            boolean success = true;

            // make sure to show old cached items when a new list could not be loaded
            if ((feedItems == null || feedItems.size() <= 0)
                    && (controllerInstance.items == null
                    || controllerInstance.items.size() <= 1))
            {
                String[] names = !controllerInstance.isAllFeeds()
                        ? controllerInstance.getFeedNames() : null;
                synchronized (controllerInstance)
                {
                    controllerInstance.items = FeedItemsCache.loadLargeItems(
                            controllerInstance.getMaxItems(),
                            names);
                }
                if (controllerInstance.items.size() > 0)
                {
                    Log.d(TAG, "Preserved list from shared preferences, containing "
                            + controllerInstance.getItems().size() + " item(s).");
                }
                else
                {
                    success = false;
                    Log.e(TAG, "Neither new nor cached widget data could be loaded.");
                    // Zeroing lastUpdateTime makes the next refreshFeeds call due at once, so a
                    // failed load is retried without waiting a full interval.
                    controllerInstance.lastUpdateTime = 0L;
                }
            }
            else if (feedItems != null && feedItems.size() > 0)
            {
                Log.d(TAG, "Replacing list.");
                // The result is already trimmed to the maximum, so a different size means fewer
                // items than wanted: with a max of 20, a result of 12 goes through mergeLargeItems
                // with the cache, while exactly 20 are saved to it as they are.
                if (feedItems.size() != controllerInstance.getMaxItems())
                {
                    String[] names = !controllerInstance.isAllFeeds()
                            ? controllerInstance.getFeedNames() : null;
                    feedItems = FeedItemsCache.mergeLargeItems(
                            feedItems,
                            controllerInstance.getMaxItems(),
                            names);
                }
                else
                {
                    FeedItemsCache.saveLargeItems(feedItems);
                }
                synchronized (controllerInstance)
                {
                    // Clears the old list object before replacing it; readers hold copies from
                    // getItems, so they are unaffected.
                    controllerInstance.items.clear();
                    controllerInstance.items = feedItems;
                }
                Log.d(TAG, "Widget data now: " + controllerInstance.items.size() + " item(s).");
                controllerInstance.logItems();
            }
            else
            {
                Log.d(TAG, "Preserved old list containing " +
                        controllerInstance.items.size() + " item(s).");
            }

            // Always reached, even when the old list was kept, so pendingLoads drops back and the
            // widgets are redrawn.
            controllerInstance.setLoading(success);
        }
    }

    public final synchronized void startTimer()
    {
        // With no large widgets placed, no alarm is set.
        if (!WidgetHelper.hasLargeWidgets(context))
        {
            return;
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Same action and id as in stopTimer, so both refer to the same PendingIntent.
        PendingIntent pendingIntent = createActionIntent("ACTION_LOAD_DATA", 473761844);

        if (initialLoadDone)
        {
            // load widget data repeatedly at the configured interval
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    getUpdateIntervalMillis(),
                    pendingIntent);
        }
        else
        {
            // trigger the first load immediately, then repeat after one interval
            try
            {
                // The first start sends the load broadcast at once; the finally block marks the
                // initial load done even if the send was cancelled, so it is not attempted again
                // here.
                pendingIntent.send();
            }
            catch (PendingIntent.CanceledException exception)
            {
                Log.d(TAG, "initial feed loading failed for large widget: " + exception.getMessage());
            }
            finally
            {
                initialLoadDone = true;
            }

            // The first repeat comes one interval from now, since the immediate send already
            // covered the current time.
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + getUpdateIntervalMillis(),
                    getUpdateIntervalMillis(),
                    pendingIntent);
        }
        Log.d(TAG, "Timer started. Now loading data.");
    }

    public final synchronized void stopTimer()
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createActionIntent("ACTION_LOAD_DATA", 473761844);

        // Cancels both the PendingIntent itself and the alarm; this matches only because
        // createActionIntent builds the same action and id as in startTimer.
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "Timer stopped.");
    }


    public synchronized void updateWidgets()
    {
        AppWidgetManager widgetManager = getWidgetManager();
        int[] widgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(context, LargeWidgetProvider.class));

        // Error takes precedence over busy, and busy over content.
        if (hasError())
        {
            Log.d(TAG, "Error large widget");
            showError(widgetIds);
        }
        else if (isBusy())
        {
            Log.d(TAG, "Busy large widget");
            showBusy(widgetIds);
        }
        else
        {
            Log.d(TAG, "Updating " + widgetIds.length + " large widgets");
            showContent(widgetIds);
        }
    }

    /**
     * Called from onPostExecute once per started load, so each decrement pairs with the increment
     * in refreshFeeds.
     */
    private final synchronized void setLoading(boolean noError)
    {
        pendingLoads--;
        this.noError = noError;
        updateWidgets();
    }

    /**
     * Same index lookup into R.array.rssFeeds as getFeedNames, for a single feed id.
     */
    private final String getFeedTitle(String uid)
    {
        String[] channels = context.getResources().getStringArray(R.array.rssFeeds);
        return channels[Integer.parseInt(uid)];
    }



    protected final AppWidgetManager getWidgetManager()
    {
        return AppWidgetManager.getInstance(context);
    }


    /**
     * Used only in log messages; formats the millisecond value as hours, minutes and seconds.
     */
    private final String formatTime(long timeInMillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return DateFormat.format("HH:mm:ss", calendar).toString();
    }
}
