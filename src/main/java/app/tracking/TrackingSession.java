/*
 * Runs one tracking session. Events are built with the current consent string, kept in an
 * in-memory JSON array, mirrored to a persistent archive, and sent in batches by an
 * EventDispatcher on its own thread. Most operations are posted as a SafeRunnable to the shared
 * tracking thread instead of running on the caller's thread, so the cached events, config and
 * dispatch state are handled from that thread. initialize must run first: it starts that thread,
 * creates the archive and queues the first config load, and the dispatch and logging tasks read
 * the config. When the config enables TCF auto processing, changes to the TCF shared preferences
 * are debounced and turned into a hex consent string for each configured vendor.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

class TrackingSession {

    private final Context context;
    private final String appId;
    private final String sessionKey;
    private final SessionType sessionType;
    private final EventStore_Legacy eventStore;
    private final ConnectivityReceiver connectivityReceiver;
    private final Handler mainHandler;
    private final SharedPreferences prefs;
    /**
     * Held in a field so that the same listener instance is registered and unregistered;
     * SharedPreferences keeps its listeners only weakly, so this reference also keeps the listener
     * alive.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = this::handlePrefChange;
    /**
     * Null until the task queued by reloadConfig has run; the dispatch and logging tasks
     * dereference it, so they must be queued after initialize.
     */
    private ConfigFile config;
    /**
     * Persistent event store; null before initialize and set back to null when a loaded config
     * disables persistence, so every use checks for null first.
     */
    private EventStore2 archive;
    private String userPrivacy;
    private MessageKind privacySetting;
    /**
     * Cleared by the first onEnterForeground, which therefore skips the config reload that later
     * foreground entries make.
     */
    private boolean firstStart = true;
    private boolean tcfAutoProcessing = false;
    private TcfStatus tcfStatus = TcfStatus.SUCCESS;
    /**
     * Ten zeros, used as the consent whenever auto processing is off or no TCF consent has been
     * generated.
     */
    private String defaultConsent = "0000000000";
    /**
     * Generated consent: "01" followed by four hex digits for each configured vendor. It is null
     * when auto processing is off, when there is no TC string, or when the policy version is
     * missing or invalid.
     */
    private String tcfConsent = null;
    /**
     * False until restartSession runs; while it is false, the dispatch and event logging tasks
     * drop their work.
     */
    private boolean sessionActive = false;
    /**
     * Records a forced dispatch that arrived while another dispatch was running, so that
     * onDispatchComplete can start it afterwards.
     */
    private boolean pendingForceDispatch = false;
    /**
     * The last scheduled debounced TCF refresh, kept so that a newer preference change can cancel
     * it.
     */
    private Runnable pendingPrefsRefresh;

    /**
     * Non-null while a dispatch is in flight; it blocks further dispatches until
     * onDispatchComplete or mergeAndDispatch resets it from a queued task.
     */
    private Thread dispatchThread = null;

    /**
     * Events waiting to be sent. A batch taken for sending replaces this with a new array instead
     * of clearing it in place.
     */
    private JSONArray cachedEvents = new JSONArray();

    /**
     * Only sets up fields; the tracking thread, the archive and the config come later, from
     * initialize.
     */
    public TrackingSession(Context context, SessionType sessionType, String appId, String sessionKey, String userPrivacy, MessageKind privacySetting) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sessionType = sessionType;
        this.context = context;
        this.appId = appId;
        this.sessionKey = sessionKey;
        this.userPrivacy = userPrivacy;
        this.privacySetting = privacySetting;
        this.eventStore = new EventStore_Legacy(sessionType);
        this.connectivityReceiver = new ConnectivityReceiver(sessionType);
        // TCF data is read from the app's default shared preferences, which is also where the
        // change listener is registered.
        prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The lock covers only the post call; the runnable itself runs later on the tracking thread.
     */
    private synchronized void enqueue(SafeRunnable runnable) {
        BaseSession.getTrackingThread().post(runnable);
    }

    // force for immediate dispatch
    private void scheduleDispatch(final boolean force) {
        // Dispatches started from here let the dispatcher use its cache; only the forced
        // redispatch in mergeAndDispatch passes false.
        dispatchEvents(force, true);
    }

    /**
     * Decides on the tracking thread whether to send the cached events, then hands one batch to an
     * EventDispatcher running on a new thread.
     */
    private void dispatchEvents(final boolean force, final boolean useCache) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                if (!sessionActive) {
                    Logger.debug(String.format("<%s> Sending events aborted. Reason: IOLSession has been terminated!", sessionType.value));
                    return;
                }
                // Only one dispatch may run at a time. A forced request that arrives now is
                // remembered and replayed by onDispatchComplete.
                if (dispatchThread != null) {
                    Logger.debug(String.format("<%s> Sending events aborted! Reason: still running another dispatch process!", sessionType.value));
                    if (force) {
                        pendingForceDispatch = true;
                        Logger.debug(String.format("<%s> Force is true. Sending events when the current dispatch is complete.", sessionType.value));
                    }
                    return;
                }
                // An empty cache also cancels any remembered forced dispatch.
                if (cachedEvents.length() == 0) {
                    pendingForceDispatch = false;
                    Logger.info(String.format("<%s> Sending events aborted! Reason: no events to send!", sessionType.value));
                    return;
                }
                // check if enough events have been collected
                if (!force) {
                    // Without force, sending waits for a full bulk. With maxBulkEvents at 20, 19
                    // cached events return here and 20 go on.
                    if (cachedEvents.length() < config.getMaxBulkEvents()) {
                        Logger.debug(String.format(
                            Locale.getDefault(),
                            "<%s> Sending events aborted! Reason: number of collected events(%d) is less than maxBulkEvents(%d)",
                            sessionType.value,
                            cachedEvents.length(),
                            config.getMaxBulkEvents()
                        ));
                        return;
                    }
                    // While offline, a backlog larger than one bulk is held back unless it is an
                    // exact multiple of the bulk size. With a bulk of 20, 45 events return here,
                    // but 40 go on through consent filtering and then stop at the connectivity
                    // check below.
                    if (cachedEvents.length() > config.getMaxBulkEvents() && !NetworkUtils.isConnected(context) && cachedEvents.length() % config.getMaxBulkEvents() != 0) {
                        Logger.debug(String.format("<%s> Sending events aborted. Reason: no internet connection!", sessionType.value));
                        return;
                    }
                }

                final EventCounter eventCounter = EventCounter.load(context, sessionType);

                // size before filtering, used to count the dropped events
                final long eventCounterFold = cachedEvents.length();

                // Both the tagged and the filtered arrays are written back to cachedEvents, so
                // events removed by the consent filter stay removed even when a later check aborts
                // the send.
                final JSONArray mappedEvents = ConsentTagger.tagEvents(cachedEvents, config.getConsent());
                cachedEvents = mappedEvents;

                final JSONArray filteredEvents = ConsentFilter.filterByConsent(mappedEvents, prefs, config.getTcfVendors());
                cachedEvents = filteredEvents;

                // For example, 25 events with 3 filtered out leave 22 in the cache and add 3 to
                // the dropped count.
                final long rejectedByConsent = eventCounterFold - cachedEvents.length();
                if (rejectedByConsent > 0) {
                    eventCounter.addDroppedEvents(rejectedByConsent);
                }

                // check if all events were rejected
                if (cachedEvents.length() == 0) {
                    pendingForceDispatch = false;
                    Logger.info(String.format("<%s> Sending events aborted! Reason: no events to send!", sessionType.value));
                    return;
                }

                // When offline after filtering, the filtered events stay cached and any remembered
                // forced dispatch is dropped.
                if (!NetworkUtils.isConnected(context)) {
                    pendingForceDispatch = false;
                    Logger.debug(String.format("<%s> Sending events aborted. Reason: no internet connection!", sessionType.value));
                    return;
                }

                // The batch is detached from the cache, so events logged in the meantime collect
                // in a new array. The archive keeps a copy in its sending slot, so that
                // reenqueueStalledEvents can merge an unfinished batch back during initialize.
                final JSONArray events = cachedEvents;
                cachedEvents = new JSONArray();
                if (archive != null) {
                    archive.storeSending(events, config);
                }
                // The dispatcher runs off the tracking thread; dispatchThread stays set until
                // onDispatchComplete or mergeAndDispatch clears it.
                dispatchThread = new Thread(new EventDispatcher(context, events, sessionType, useCache));
                dispatchThread.start();
            }
        });
    }

    /**
     * Merges the given events into the cached events.
     *
     * @param events JSON array that represents the events to merge.
     */
    void reenqueueEvents(JSONArray events) {
        // Puts events back without forcing a new dispatch; the merge still ends the current
        // dispatch by clearing dispatchThread.
        mergeAndDispatch(events, false);
    }

    /**
     * Merges the given events into the cached events, stores them and optionally dispatches them.
     *
     * @param events JSON array that represents the events to merge.
     */
    void mergeAndDispatch(final JSONArray events, final boolean force) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // An empty array skips only the merge; the archive update, the cleanup of the
                // sending slot and the dispatch reset below still happen.
                if (events.length() > 0) {
                    DebugLog.logInfo("Cached: " + cachedEvents.length() + " events.");
                    DebugLog.logInfo("Reenqueued: " + events.length() + " events.");
                    cachedEvents = JsonMerger.concat(events, cachedEvents);
                    DebugLog.logInfo("Merged: " + cachedEvents.length() + " events.");
                    DebugLog.logInfo("Events: " + cachedEvents.toString());
                }
                // The archive's main store is overwritten with the merged cache, and the sending
                // copy is dropped because its events are now part of the cache.
                if (archive != null) {
                    archive.storeEvents(cachedEvents, config);
                    if (archive.hasSending()) {
                        archive.clearSending();
                    }
                }
                // the current dispatch is finished
                dispatchThread = null;

                // The forced redispatch passes useCache false and runs as a new task after this
                // one, by which time dispatchThread is null.
                if (force) {
                    dispatchEvents(true, false);
                }
            }
        });
    }

    /**
     * Recovers a batch left in the archive's sending slot by a dispatch whose completion was never
     * recorded, by merging that batch into the cache.
     */
    private void reenqueueStalledEvents() {

        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                Logger.verbose("Checking for stalled events.");

                if (archive == null || !archive.hasSending()) {
                    Logger.verbose("No stalled events found.");
                    return;
                }
                JSONArray stalledEvents = archive.loadSendingEvents(sessionType);
                DebugLog.logInfo("Cached: " + cachedEvents.length() + " events.");
                Logger.verbose("Reenqueued " + stalledEvents.length() + " stalled events.");
                cachedEvents = JsonMerger.concat(stalledEvents, cachedEvents);
                DebugLog.logInfo("Merged: " + cachedEvents.length() + " events.");
                // Clearing the slot after merging keeps the same batch from being merged a second
                // time.
                archive.clearSending();
            }
        });
    }


    /**
     * Called after a dispatch has finished.
     * Clears the stored events and the events being sent.
     */
    void onDispatchComplete() {
        // Replaces the archived events with what is cached now, which no longer includes the batch
        // just sent, and then drops the sending copy.
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // store the remaining cached events to replace the archived events
                if (archive != null) {
                    archive.storeEvents(cachedEvents, config);
                    archive.clearSending();
                }
                // if a forced dispatch was requested during the last dispatch, dispatch again
                if (pendingForceDispatch) {
                    pendingForceDispatch = false;
                    Logger.debug("Sending events again, because there was a force dispatch during the last dispatch.");
                    // scheduleDispatch only queues the dispatch, so it runs after dispatchThread
                    // has been cleared below.
                    scheduleDispatch(true);
                }
                // finish current event posting
                dispatchThread = null;
            }
        });
    }

    /**
     * Initializes and starts necessary native components as soon as the system is ready.
     */
    void initialize() {
        // Starts the shared tracking thread if needed; the startup steps below run on that thread.
        if (!BaseSession.getTrackingThread().isStarted()) {
            BaseSession.getTrackingThread().start();
        }
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // A missing bundled default config is fatal. The exception is thrown from the
                // queued task, so it does not reach the caller of initialize.
                if (!ConfigFile.hasDefaultConfig(context, sessionType)) {
                    throw new RuntimeException("The DaltaLix default config file could not be found! Please make sure you included the DaltaLix Library correctly (see Integration Guide)!");
                }
                archive = new EventStore2(context);
                connectivityReceiver.onLoad(context);
                ConfigLoader.initConfigCache(context, sessionType);
                // Both calls only queue further tasks, in this order: the stalled events are
                // merged first, then the session restart queues the config reload and a forced
                // dispatch.
                reenqueueStalledEvents();
                restartSession();
            }
        });
    }

    /**
     * Writes the whole cache to the archive from a later task, so events put into the cache before
     * that task runs are included.
     */
    private void archiveEvents() {
         enqueue(new SafeRunnable() {
             @Override
             public void execute() {
                 // archive is not available before initialization
                 if (archive == null) {
                     return;
                 }
                 DebugLog.logVerbose("Archiving events: " + cachedEvents.length() + "\n" + cachedEvents.toString());
                 archive.storeEvents(cachedEvents, config);
            }
        });
    }

    private void unarchiveEvents() {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // archive is not available before initialization
                if (archive == null) {
                    return;
                }
                // Nothing is loaded unless a config enables persistence; the config is null until
                // the reloadConfig task has run.
                if (config == null || !config.isPersistenceEnabled()) {
                    return;
                }
                // do not load events from archive while events are still in memory
                if (cachedEvents != null && cachedEvents.length() > 0) {
                    Logger.verbose(cachedEvents.length() + " cached events still in memory");
                    return;
                }
                cachedEvents = archive.loadEvents(sessionType);
                if (cachedEvents.length() > 0) {
                    Logger.verbose("Unarchived " + cachedEvents.length() + " cached events");
                }
            }
        });
    }

    /**
     * Logs the number of cached events.
     */
    private void logCachedEventCount() {
        // In release builds nothing is queued.
        if (BuildConfig.DEBUG) {
            enqueue(new SafeRunnable() {
                @Override
                public void execute() {
                    if (cachedEvents != null) {
                        DebugLog.logVerbose("Cached events: " + cachedEvents.length());
                    }
                }
            });
        }
    }

    /**
     * Saves the legacy event store's state on the tracking thread; restoreQueueState reads it back
     * when the app returns to the foreground.
     */
    private void persistQueueState() {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                eventStore.persist(context);
            }
        });
    }

    /**
     * Marks the session active, then queues a config reload and, after it, a forced dispatch, so
     * the dispatch sees the newly loaded config.
     */
    public void restartSession() {
        if (!sessionActive) {
            Logger.info(String.format("<%s> IOLSession has been restarted.", sessionType.value + " -> privacySetting: " + privacySetting));
            sessionActive = true;
        }
        Logger.debug("Checking config onStartSession");
        reloadConfig();
        scheduleDispatch(true);
    }

    /**
     * Forces sending regardless of bulk size; the checks for an inactive session, a running
     * dispatch, an empty cache and connectivity still apply.
     */
    public void dispatchEventsNow() {
        scheduleDispatch(true);
    }

    public void updateUserPrivacy(String value) {
        setUserPrivacy(value);
    }

    /**
     * Makes the same choice as buildAndLogEvent: the generated TCF consent when auto processing is
     * on and a consent exists, otherwise the ten-zero default.
     */
    String getEffectiveConsent() {
        if (tcfAutoProcessing && tcfConsent != null) {
            return tcfConsent;
        }
        return defaultConsent;
    }

    public String getPrivacyValue() {
        return getUserPrivacy();
    }

    Context getContext() {
        return context;
    }

    String getSessionKey() {
        return sessionKey;
    }

    public String getAppId() {
        return appId;
    }

    MessageKind getPrivacySetting() {
        return privacySetting;
    }

    /**
     * userPrivacy and privacySetting are written under the instance lock, unlike the state that
     * lives on the tracking thread.
     */
    private synchronized String getUserPrivacy() {
        return userPrivacy;
    }

    private synchronized void setUserPrivacy(String userPrivacy) {
        this.userPrivacy = userPrivacy;
    }

    private synchronized void setPrivacySetting(MessageKind privacySetting) {
        this.privacySetting = privacySetting;
    }

    /**
     * Called after every config load, so the listener registration follows the config flag each
     * time.
     */
    private void setTcfAutoProcessing(boolean value) {
        tcfAutoProcessing = value;
        if (value) {
            Logger.debug("Automatic processing of TCF data has been enabled.");
        }
        updatePrefsListener();
    }

    private void updatePrefsListener() {
        if (tcfAutoProcessing) {
            // Applies the current preferences at once, because the listener only reports later
            // changes.
            applyTcfConsent(prefs);
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        } else {
            // Turning processing off drops the generated consent, so events fall back to the
            // ten-zero default.
            tcfConsent = null;
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    // debounces TCF preference changes by one second
    private void scheduleTcfRefresh(SharedPreferences prefs) {
        // Cancelling the earlier callback means that a burst of writes, for example four keys
        // saved 100 ms apart, produces one refresh, one second after the last write.
        if (pendingPrefsRefresh != null) {
            mainHandler.removeCallbacks(pendingPrefsRefresh);
        }
        // The refresh fires on the main looper, and onPreferencesChanged then moves the parsing
        // onto the tracking thread.
        pendingPrefsRefresh = () -> onPreferencesChanged(prefs);
        mainHandler.postDelayed(pendingPrefsRefresh, 1000);
    }

    private void handlePrefChange(SharedPreferences prefs, String key) {
        // A null key, which Android passes when the preferences are cleared, is ignored.
        if (key == null) {
            return;
        }
        // Only these four keys trigger a refresh. A change to one of the other TCF keys alone,
        // such as the legitimate-interest strings, is picked up only at the next refresh or config
        // load.
        if (key.equals("IABTCF_TCString") ||
            key.equals("IABTCF_PurposeConsents") ||
            key.equals("IABTCF_VendorConsents") ||
            key.equals("IABTCF_PolicyVersion")) {
            scheduleTcfRefresh(prefs);
        }
    }

    private void onPreferencesChanged(SharedPreferences prefs) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                applyTcfConsent(prefs);
            }
        });
    }

    /**
     * Non-Blocking method to fetch the multiIdentifier and call listener function.
     * The listener is always called, with "{}" if the value could not be resolved.
     *
     * @param listener method to call when value has been fetched
     */
    public void requestMultiIdentifier(BaseSession.IdentifierListener listener) {
        fetchMultiIdentifier(listener);
    }

    private void fetchMultiIdentifier(BaseSession.IdentifierListener listener) {
        enqueue(new SafeRunnable() {
            // Created when the runnable is built, on the caller's thread, and bound to the main
            // looper, so the listener always runs on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute() {
                // Starts as "{}" so that the listener still gets a value when building the payload
                // throws.
                String multiIdentifier = "{}";
                try {
                    PayloadBuilder builder = new PayloadBuilder(context, sessionType);
                    builder.addLibrary()
                        .addClient()
                        .addUser();
                    String jsonString = builder.getPayload().toString();
                    // Puts a backslash before each double quote, so {"a":1} becomes {\"a\":1}.
                    multiIdentifier = jsonString.replaceAll("\\\"", "\\\\\"");
                } catch (Exception e) {
                    Logger.error(e + " while creating multiIdentifier: " + e.getMessage());
                }
                final String finalMultiIdentifier = multiIdentifier;
                handler.post(() -> {
                    listener.onIdentifier(finalMultiIdentifier);
                });
            }
        });
    }

    /**
     * Log which indicates the start of a session.
     */
    public void logSessionStart() {
        // Goes through logEvent, which queues two more tasks before the event reaches the cache.
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                logEvent(new SessionEvent(SessionEvent.EventType.Start));
            }
        });
    }

    /**
     * Log which indicates that the app has been minimized.
     * Please note that this log will force the library to dispatch events.
     */
    public void onEnterBackground() {
        // Saves the legacy store state and then logs a forced background event, so moving to the
        // background triggers a forced dispatch.
        persistQueueState();
        final SessionEvent event = new SessionEvent(SessionEvent.EventType.EnterBackground);
        buildAndLogEvent(event, true);
    }

    /**
     * Log which indicates this app returns to foreground.
     */
    public void onEnterForeground() {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // Each call here only queues a task, so the tasks run after this one in this
                // order: unarchive, the archived-events check, the config reload, the foreground
                // event, and then the legacy store restore.
                unarchiveEvents();
                loadAndDispatchCached();
                // The first foreground entry skips the reload; later entries reload only while the
                // session is active.
                if (firstStart) {
                    firstStart = false;
                } else if (sessionActive) {
                    reloadConfig();
                }
                logEvent(new SessionEvent(SessionEvent.EventType.EnterForeground));
                restoreQueueState();
            }
        });
    }

    private void reloadConfig() {
        enqueue(new SafeRunnable() {

            @Override
            public void execute() {
                // Loads through ConfigLoader on every call, and the result replaces config for all
                // later tasks.
                config = ConfigLoader.loadConfig(context, sessionType);
                setTcfAutoProcessing(config.isTcfAutoProcessingEnabled());
                // Turning persistence off discards the archive reference, and only initialize
                // creates a new one.
                if (!config.isPersistenceEnabled()) {
                    archive = null;
                }
                Logger.info("Using config: " + config);
            }
        });
    }

    /**
     * Every code resets the config expiry date. C2 and C3 both delete the cached config; C2 then
     * uses the bundled default, while C3 loads again through ConfigLoader. Other codes keep the
     * current config.
     */
    void processCode(final ConfigCode code) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                DebugLog.logInfo("IOLSession starts processing code: " + String.valueOf(code));
                Date expirationDate = ConfigLoader.ConfigExpiry.resetExpiry(context, sessionType);
                Logger.debug(String.valueOf(code) + ": Resetting config expiration date to " + DateFormatter.format(expirationDate));
                if (code == ConfigCode.C2) {
                    // The config must already be loaded here, because it is dereferenced for
                    // logging before it is deleted.
                    Logger.debug(String.valueOf(code) + ": Deleted current cached config: " + config.getVersion());
                    DebugLog.logInfo(String.valueOf(code) + ": Deleted config json\n" + config.toString());
                    ConfigFile.deleteCachedConfig(context, sessionType);
                    config = ConfigFile.readDefault(context, sessionType);
                    Logger.debug(String.valueOf(code) + ": Using default config: " + config.getVersion());
                    DebugLog.logInfo(String.valueOf(code) + ": Default config json\n" + config.toString());
                } else if (code == ConfigCode.C3) {
                    Logger.debug(String.valueOf(code) + ": Deleted current cached config: " + config.getVersion());
                    DebugLog.logInfo(String.valueOf(code) + ": Deleted config json\n" + config.toString());
                    ConfigFile.deleteCachedConfig(context, sessionType);
                    config = ConfigLoader.loadConfig(context, sessionType);
                    Logger.debug(String.valueOf(code) + ": Using config: " + config.getVersion());
                    DebugLog.logInfo(String.valueOf(code) + ": Config json\n" + config.toString());
                }
                // Runs for every code, so the preference listener matches whichever config is now
                // in use.
                setTcfAutoProcessing(config.isTcfAutoProcessingEnabled());
            }
        });
    }

    private void restoreQueueState() {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                eventStore.restore(context);
            }
        });
    }

    private void loadAndDispatchCached() {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // archive is not available before initialization
                if (archive == null) {
                    return;
                }
                if (config == null || !config.isPersistenceEnabled()) {
                    return;
                }
                // The archived events are loaded only to check that some exist; they are not put
                // into the cache here, which is the job of unarchiveEvents.
                JSONArray events = archive.loadEvents(sessionType);
                if (events == null || events.length() <= 0) {
                    return;
                }
                // Queues a forced dispatch of the in-memory cache.
                dispatchEventsNow();
            }
        });
    }

    public void updatePrivacySetting(MessageKind value) {
        setPrivacySetting(value);
    }

    /**
     * A value stored under the key with a non-string type yields "" and marks the processing data
     * as invalid, instead of throwing.
     */
    private String getStringPrefSafe(SharedPreferences prefs, String key) {
        String value = "";
        try {
            value = prefs.getString(key, "");
        } catch (ClassCastException e) {
            tcfStatus = TcfStatus.INVALID_PROCESSING_DATA;
            Logger.warn("TCF2.0 data found, but not valid or consistent. Please check CMP implementation.");
        }
        return value;
    }

    /**
     * Unlike the safe variant, a non-string value throws ClassCastException to the caller.
     */
    private String getStringPref(SharedPreferences prefs, String key) {
        return prefs.getString(key, "");
    }

    /**
     * Turns a string of digits into a list of their values, so "1011" gives [1, 0, 1, 1]. A
     * character that is not a digit is skipped after its stack trace is printed, so later
     * positions shift left; null gives an empty list.
     */
    private List parseDigits(String digitString) {
        List digits = new ArrayList<Integer>();
        if (digitString == null) {
            return digits;
        }
        for (int i = 0; i < digitString.length(); i++) {
            String digit = String.valueOf(digitString.charAt(i));
            try {
                digits.add(Integer.valueOf(digit));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return digits;
    }

    /**
     * ORs two 0/1 lists position by position, padding the shorter one with zeros: [1,0,0] and
     * [0,1] give [1,1,0]. Any value other than 1 counts as 0.
     */
    private List combineBits(List l1, List l2) {
        List result = new ArrayList<Integer>();
        int maxLen = Math.max(l1.size(), l2.size());
        for (int i = 0; i < maxLen; i++) {
            int i1 = getListValueOrZero(l1, i);
            int i2 = getListValueOrZero(l2, i);
            int combined = orBits(i1, i2);
            result.add(combined);
        }
        return result;
    }

    private int getListValueOrZero(List list, Integer idx) {
        return idx < list.size() && idx >= 0 ? (int) list.get(idx) : 0;
    }

    private int orBits(Integer i1, Integer i2) {
        return i1 == 1 || i2 == 1 ? 1 : 0;
    }

    /**
     * Purpose bits fill from bit 0 upward and special-feature bits start at bit 10; the sum is
     * printed as at least four uppercase hex digits. Purposes [1,1] and features [0,1] give 1 + 2
     * + 2048 = 2051, printed as 0803.
     */
    private String buildHexBitmask(List l1, List l2) {
        long b1 = (long) computeBitmask(l1, 0);
        long b2 = (long) computeBitmask(l2, 10);
        return String.format("%04X", b1 + b2);
    }

    /**
     * Vendor ids are 1-based positions in the consent string: vendor 3 is read from the third
     * character. Ids below 1, ids past the end of the string, and a null string all count as no
     * consent.
     */
    private boolean hasConsentFlag(int vendorId, String vendorConsents) {
        int idx = vendorId - 1;
        if (idx < 0 || vendorConsents == null || idx >= vendorConsents.length()) {
            return false;
        }
        return String.valueOf(vendorConsents.charAt(idx)).equals("1");
    }

    /**
     * Adds 2 to the power of index plus offset for each entry equal to 1, so with offset 10, [0,1]
     * gives 2048.
     */
    private double computeBitmask(List l, Integer offset) {
        int result = 0;

        for (int i = 0; i < l.size(); i++) {
            int x = (int) l.get(i);
            if (x == 1)
                result = (int) (result + Math.pow(2, i + offset));
        }
        return result;
    }

    private void applyTcfConsent(SharedPreferences prefs) {
        // The status is reset at the start of each run; the safe reads below can set it to invalid
        // processing data.
        tcfStatus = TcfStatus.SUCCESS;
        String tcString = getStringPref(prefs, "IABTCF_TCString");
        // An empty or missing TC string clears the generated consent.
        if (tcString.length() == 0) {
            tcfConsent = null;
            return;
        }
        Logger.debug("TCF2.0 consent data changed, updating IO TCF consent.");
        int version;
        try {
            // A policy version that is not an integer is reported as invalid precondition data and
            // clears the consent.
            version = prefs.getInt("IABTCF_PolicyVersion", 0);
        } catch (ClassCastException e) {
            tcfStatus = TcfStatus.INVALID_PRECONDITION_DATA;
            Logger.warn("TCF2.0 data found, but not valid or consistent. Please check CMP implementation.");
            tcfConsent = null;
            return;
        }
        // Versions below 2, including a missing key read as 0, clear the consent.
        if (version < 2) {
            Logger.warn("No valid TCF2.0 data found.");
            tcfConsent = null;
            return;
        }
        List configuredVendors = config.getTcfVendors();
        // With no configured vendors, the previous consent is left as it is, unlike the early
        // returns above.
        if (configuredVendors.size() == 0) {
            Logger.warn("No TCF vendors present to perform automatic processing.");
            return;
        }
        String vendorConsents = getStringPrefSafe(prefs, "IABTCF_VendorConsents");
        String vendorLIs = getStringPrefSafe(prefs, "IABTCF_VendorLegitimateInterests");
        String purposeConsents = getStringPrefSafe(prefs, "IABTCF_PurposeConsents");
        String purposeLIs = getStringPrefSafe(prefs, "IABTCF_PurposeLegitimateInterests");
        String specialFeatures = getStringPrefSafe(prefs, "IABTCF_SpecialFeaturesOptIns");
        generateTcfConsent(tcString, configuredVendors, vendorConsents, vendorLIs, purposeConsents, purposeLIs, specialFeatures);
    }

    private void logEventInternal(final EventPayload payload, final boolean force) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // if session has been terminated, no more events will be sent
                if (!sessionActive) {
                    Logger.info(String.format("<%s> Event \"%s.%s\" is not logged because IOLSession has been terminated.", sessionType.toString(), payload.getSourceId(), payload.getSourceType()));
                    return;
                }
                // Events that the config disables are dropped before they reach the cache.
                if (!config.isEventAllowed(payload.getSourceId(), payload.getSourceType())) {
                    Logger.logEventDisabled(sessionType, payload);
                    return;
                }
                // When immediate sending is configured, each event is cached and archived
                // regardless of session type or connectivity.
                if (config.shouldSendImmediately()) {
                    cachedEvents.put(payload.getJson());
                    archiveEvents();
                    Logger.logEvent(sessionType, payload);
                } else {
                    final EventCounter eventCounter = EventCounter.load(context, sessionType);
                    switch (sessionType) {
                        case SZM:
                            // When offline, SZM events are only logged and not cached, but the
                            // archive is still rewritten with the current cache.
                            if (!NetworkUtils.isConnected(context)) {
                                // szm reduced mode
                                Logger.logEvent(sessionType, payload);
                            } else {
                                cachedEvents.put(payload.getJson());
                                Logger.logEvent(sessionType, payload);
                            }
                            archiveEvents();
                            break;
                        case OEWA:
                            // When offline, OEWA events are counted as dropped and are neither
                            // cached nor archived; online OEWA events are cached but not archived
                            // here.
                            if (!NetworkUtils.isConnected(context)) {
                                // oewa discard mode
                                eventCounter.addDroppedEvents(1);
                                break;
                            }
                            cachedEvents.put(payload.getJson());
                            Logger.logEvent(sessionType, payload);
                            break;
                    }
                }
                if (BuildConfig.DEBUG) {
                    logCachedEventCount();
                }
                // The dispatch task is queued behind this one; without force it waits for a full
                // bulk.
                scheduleDispatch(force);
            }
        });
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Builds the payload for the given event with the current consent and logs it.
     *
     * @param event The event to be logged.
     * @param force Whether the events shall be dispatched immediately.
     */
    public void buildAndLogEvent(final Event event, final boolean force) {
        enqueue(new SafeRunnable() {
            @Override
            public void execute() {
                // The consent and status are read on the tracking thread when the payload is
                // built, not when the event was logged; the TCF status is reported only while auto
                // processing is on.
                final EventPayload eventPayload = SessionFactory.create(
                    context,
                    event,
                    // only "0000000000" or the generated tcfConsent is used
                    tcfAutoProcessing && tcfConsent != null ? tcfConsent : defaultConsent,
                    tcfAutoProcessing ? tcfStatus : TcfStatus.SUCCESS
                );
                logEventInternal(eventPayload, force);
            }
        });
    }

    public void logEvent(final Event event) {
        buildAndLogEvent(event, false);
    }

    /**
     * Builds the consent as "01" plus four hex digits for each configured vendor, in config order.
     * A vendor gets purpose bits from the purpose consent and legitimate-interest strings only
     * where its own flag is 1 in the matching vendor string; special features apply to every
     * vendor.
     */
    private void generateTcfConsent(String tcString, List configuredVendors, String vendorConsents, String vendorLIs, String purposeConsents, String purposeLIs, String specialFeatures) {
        if (configuredVendors == null || configuredVendors.size() == 0) {
            return;
        }
        String prefix = "01";

        StringBuilder tcfBuilder = new StringBuilder();
        tcfBuilder.append(prefix);
        // For example, vendor 3 with a consent flag of 1, purposes "101", no legitimate interest
        // and features "1" gets 1 + 4 + 1024 = 1029, or 0405, so the result is 010405.
        for (Integer vendor : (List<Integer>) configuredVendors) {
            List pc = new ArrayList<Integer>();
            List pli = new ArrayList<Integer>();
            if (hasConsentFlag(vendor, vendorConsents)) {
                pc = parseDigits(purposeConsents);
            }
            if (hasConsentFlag(vendor, vendorLIs)) {
                pli = parseDigits(purposeLIs);
            }
            List sf = parseDigits(specialFeatures);
            List purposeAggr = combineBits(pc, pli);
            String vendorBitmask = buildHexBitmask(purposeAggr, sf);
            tcfBuilder.append(vendorBitmask);
        }
        // Hex letters are lowercased, so 0A1F becomes 0a1f; Locale.ROOT keeps the result the same
        // under any device locale.
        String resultConsents = tcfBuilder.toString().toLowerCase(Locale.ROOT);
        Logger.info("Automatic consent generation: TCString: " + tcString + " => IO TCF consent: " + resultConsents);
        // Only stored here; the new consent is used from the next payload that is built.
        tcfConsent = resultConsents;
    }
}
