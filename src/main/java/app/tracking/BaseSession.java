/*
 * Tracks whether the app is in the foreground and passes activity lifecycle changes to the SZM and
 * OEWA session singletons. Each singleton wraps one TrackingSession, which initialize creates.
 * Both subclasses share one static set of activity lifecycle callbacks. These count started
 * activities, skipping stops and starts caused by the configuration changes in configChangeFlags,
 * and call logSessionStart, onEnterForeground and onEnterBackground on each initialized session.
 * Work for the composite lifecycle listener is posted to one lazily created TrackingThread. Until
 * initialize has run for a type, that type's getters and logEvent only log a warning and return a
 * default.
 */
package app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseSession {
    /**
     * Created on first use by getTrackingThread and shared by both session types through
     * runOnTrackingThread.
     */
    protected static TrackingThread trackingThread;
    /**
     * Set by the first initialize call that has a context; later calls keep that Application even
     * if they pass another context.
     */
    private static Application application;
    /**
     * Defaults to the build's debug flag; setDebug and each initialize call overwrite it for the
     * whole process.
     */
    static boolean debugEnabled = BuildConfig.DEBUG;
    protected TrackingSession session;
    /**
     * Static, so logSessionStart fires once per process, on the first counted activity start, not
     * once per session instance.
     */
    private static boolean firstStart = true;
    /**
     * Number of started activities, not counting restarts caused by configuration changes; going
     * from 0 to 1 marks foreground, and going from 1 to 0 marks background.
     */
    private static int activityCount = 0;

    /**
     * Configuration-change flag values; an activity whose changing configurations match either one
     * is treated as being recreated, not as leaving.
     */
    private static final int[] configChangeFlags = new int[]{
            64,
            128
    };

    /**
     * Holds activity instances recreated after a matching configuration change, from
     * onActivityCreated until onActivityStarted removes them, so their start is not counted.
     */
    private static List resumedActivities = Collections.synchronizedList(new ArrayList());

    private static final CompositeLifecycleListener lifecycleHandler = new CompositeLifecycleListener();

    /**
     * Counted stops and counted starts must stay paired, or activityCount drifts. Example: A
     * starts (count 1); it rotates, so stop skips the decrement; saveInstanceState writes the
     * flags; onActivityCreated lists the new instance; its start removes it and leaves the count
     * at 1.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only a restored bundle can carry the flags written by onActivitySaveInstanceState,
            // so a fresh launch is counted normally.
            if (savedInstanceState != null) {
                int flags = savedInstanceState.getInt("flag_configuration_changes", 0);
                if (FlagUtils.anyFlagMatches(configChangeFlags, flags)) {
                    resumedActivities.add(activity);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A recreated instance is removed from the list instead of being counted, which
            // matches onActivityStopped skipping the decrement for the old instance.
            if (!resumedActivities.contains(activity)) {
                if (firstStart) {
                    firstStart = false;
                    for (SessionType sessionType : (List<SessionType>) getInitializedTypes()) {
                        BaseSession session = BaseSession.getSession(sessionType);
                        session.session.logSessionStart();
                    }
                }

                // First counted activity after launch or after the background: each initialized
                // session is told before onForeground posts lifecycleHandler.onStop to the
                // tracking thread.
                if (activityCount == 0) {
                    for (SessionType sessionType : (List<SessionType>) getInitializedTypes()) {
                        BaseSession session = BaseSession.getSession(sessionType);
                        session.session.onEnterForeground();
                    }

                    onForeground();
                }

                activityCount += 1;
            } else {
                resumedActivities.remove(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // No decrement while the activity stops for a matching configuration change, because
            // its replacement's start will not increment.
            if (!FlagUtils.anyFlagMatches(configChangeFlags, activity.getChangingConfigurations())) {
                activityCount -= 1;
                // Last counted activity stopped: each initialized session enters the background,
                // then lifecycleHandler.onStart is posted to the tracking thread.
                if (activityCount == 0) {
                    for (SessionType sessionType : (List<SessionType>) getInitializedTypes()) {
                        BaseSession session = BaseSession.getSession(sessionType);
                        session.session.onEnterBackground();
                    }
                    stopLifecycleHandler();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Stores the changing configurations only when they match, so onActivityCreated can
            // recognise the recreated instance.
            if (FlagUtils.anyFlagMatches(configChangeFlags, activity.getChangingConfigurations())) {
                outState.putInt("flag_configuration_changes", activity.getChangingConfigurations());
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Lists sessions whose TrackingSession exists, active or not, in fixed order SZM then OEWA;
     * lifecycle calls go to these, while getActiveTypes also requires isSessionActive.
     */
    private static List getInitializedTypes() {
        List result = new ArrayList();
        if (SzmTracker.getInstance().session != null) {
            result.add(SessionType.SZM);
        }
        if (OewaSession.getInstance().session != null) {
            result.add(SessionType.OEWA);
        }
        return result;
    }

    private static void startLifecycleHandler() {
        // Posts lifecycleHandler.onPause with the stored application; reached at the end of every
        // initialize call.
        runOnTrackingThread(new SafeRunnable() {

            @Override
            public void execute() {
                lifecycleHandler.onPause(application);
            }
        });
    }

    /**
     * Synchronized on the class, so the lazy creation in getTrackingThread and the post happen
     * under one lock.
     */
    protected static synchronized void runOnTrackingThread(SafeRunnable runnable) {
        getTrackingThread().post(runnable);
    }

    private static void stopLifecycleHandler() {
        // Posts lifecycleHandler.onStart; reached when activityCount drops to 0.
        runOnTrackingThread(new SafeRunnable() {

            @Override
            public void execute() {
                lifecycleHandler.onStart(application);
            }
        });
    }

    private static void resumeLifecycleHandler() {
        // Posts lifecycleHandler.onStop; reached through onForeground when activityCount rises
        // from 0.
        runOnTrackingThread(new SafeRunnable() {
             @Override
             public void execute() {
                lifecycleHandler.onStop(application);
            }
        });
    }

    private void registerCallbacks() {
        // Unregistering first means repeated initialize calls, from either subclass, leave exactly
        // one registration of the shared static callbacks.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void setLogging(boolean enabled) {
        TrackingSettings.setLoggingEnabled(enabled);
    }

    static void logToSessions(Event event) {
        // Sends only to active sessions, so inactive ones are skipped silently and never print
        // logEvent's message.
        for (SessionType sessionType : (List<SessionType>) getActiveTypes()) {
            BaseSession session = BaseSession.getSession(sessionType);
            session.logEvent(event);
        }
    }

    static void onForeground() {
        resumeLifecycleHandler();
    }

    public static List getActiveTypes() {
        List result = new ArrayList();
        // The null check comes first because session stays null until initialize runs for that
        // type.
        if (SzmTracker.getInstance().session != null && SzmTracker.getInstance().session.isSessionActive()) {
            result.add(SessionType.SZM);
        }
        if (OewaSession.getInstance().session != null && OewaSession.getInstance().session.isSessionActive()) {
            result.add(SessionType.OEWA);
        }
        return result;
    }

    public static BaseSession getSession(SessionType sessionType) {
        // Any type other than OEWA, including null, maps to the SZM tracker.
        if (sessionType == SessionType.OEWA) {
            return OewaSession.getInstance();
        } else {
            return SzmTracker.getInstance();
        }
    }

    protected abstract SessionType getSessionType();

    protected static TrackingThread getTrackingThread() {
        // Constructing the thread does not start it.
        if (trackingThread == null) {
            trackingThread = new TrackingThread();
        }
        return trackingThread;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * Synchronized on this session object; returns the customer data stored in TrackingSession
     * through getPrivacyValue.
     */
    private synchronized String loadCustomerData() {
        return session.getPrivacyValue();
    }

    String getHybridIdentifier() {
        if (isActive()) {
            return session.getSessionKey();
        }
        // Returns an empty string when inactive, while getPrivacySetting below returns null
        // instead.
        Logger.warn(String.format("<%s> Can't get hybridIdentifier because IOLSession has not been initialised or has been terminated.", getSessionType().value));
        return "";
    }

    MessageKind getPrivacySetting() {
        if (isActive()) {
            return session.getPrivacySetting();
        } else {
            Logger.warn(String.format("<%s> Can't get privacySetting because IOLSession has not been initialised or has been terminated", getSessionType().value));
            return null;
        }
    }


    public void requestMultiIdentifier(BaseSession.IdentifierListener listener) {
        // Without an active session the listener is never called; only a warning is logged.
        if (isActive()) {
            session.requestMultiIdentifier(listener);
        } else {
            Logger.warn(String.format("<%s> Can't get requestMultiIdentifier because IOLSession has not been initialised or has been terminated.", getSessionType().value));
        }
    }

    /**
     * getConsent() returns the current consent string or null if there is no session
     */
    public String getConsent() {
        // Checks only that a TrackingSession exists, not isSessionActive, so a session that
        // reports itself inactive still returns its effective consent.
        if (session != null) {
            return session.getEffectiveConsent();
        }
        Logger.error(String.format("<%s> Consent could not be get because the session is not active. Please start session first. Returning default value.", getSessionType().value));
        return null;
    }

    public String getCustomerData() {
        if (isActive()) {
            return loadCustomerData();
        }
        Logger.warn(String.format("<%s> Can't get customer data because IOLSession has not been initialised or has been terminated.", getSessionType().value));
        return "";
    }

    public String getOfferIdentifier() {
        if (isActive()) {
            return session.getAppId();
        }
        Logger.warn(String.format("<%s> Can't get offerIdentifier because IOLSession has not been initialised or has been terminated.", getSessionType().value));
        return "";
    }

    public boolean isActive() {
        // Both checks are needed: session is null before initialize, and isSessionActive covers a
        // session that exists but reports itself inactive.
        return this.session != null && this.session.isSessionActive();
    }

    protected synchronized void initialize(Context context, SessionType sessionType, String offerIdentifier, String hybridIdentifier, String customerData, boolean debug, boolean logging, MessageKind privacySetting) {
        // Only the first call needs a context; a context that is not an Application fails the cast
        // with ClassCastException.
        if (application == null) {
            if (context != null) {
                application = (Application) context;
            } else {
                throw new IllegalArgumentException("The context must not be null when initializing IOLSession. Either Provide the ApplicationContext or call IOLSession.init(Context) first.");
            }
        }

        registerCallbacks();

        Logger.setContext(application);

        // LENGTH mode cuts each value to 255 characters and passes null through, so the identity
        // comparison below uses the cut values.
        offerIdentifier = ParameterSanitizer.sanitize(offerIdentifier, "offerIdentifier", ParameterSanitizer.SanitizeMode.LENGTH);
        hybridIdentifier = ParameterSanitizer.sanitize(hybridIdentifier, "hybridIdentifier", ParameterSanitizer.SanitizeMode.LENGTH);
        customerData = ParameterSanitizer.sanitize(customerData, "customerData", ParameterSanitizer.SanitizeMode.LENGTH);

        // The first call for this instance creates the TrackingSession; later calls update it in
        // place.
        if (this.session == null) {
            this.session = new TrackingSession(application, sessionType, offerIdentifier, hybridIdentifier, customerData, privacySetting);
            Logger.debug(String.format("IOLSession with IOLSessionType %s initialized", sessionType));
            Logger.info("DaltaLix library version: 2.4.0(706)");
            Logger.info("DaltaLix build type: release");
        } else {
            // These updates are applied before the identity check, so they stay in effect even
            // when it throws; logging, debug, session.initialize and the lifecycle post are then
            // skipped.
            this.session.updateUserPrivacy(customerData);
            this.session.updatePrivacySetting(privacySetting);
            // TextUtils.equals treats two nulls as equal, so initializing again with the same null
            // identifier passes.
            if (!TextUtils.equals(offerIdentifier, this.session.getAppId()) || !TextUtils.equals(hybridIdentifier, this.session.getSessionKey())) {
                throw new IllegalArgumentException("offerIdentifier or hybridIdentifier must not change");
            }
        }

        // debugEnabled is static, so the last initialize call of either subclass sets it for both.
        setLogging(logging);
        setDebug(debug);
        // Runs on every call, including when an existing session is initialized again.
        this.session.initialize();

        startLifecycleHandler();
    }

    public abstract void startSession(Context context, final String offerIdentifier, boolean logging, MessageKind privacySetting);

    public void logEvent(Event event) {
        // Inactive sessions drop the event after logging its type and name.
        if (isActive()) {
            this.session.logEvent(event);
        } else {
            Logger.info(String.format("<%s> Can't log event \"%s.%s\" because IOLSession has not been initialised or has been terminated.", getSessionType().value, event.eventType, event.eventName));
        }
    }

    public interface SessionListener {
    }

    public interface IdentifierListener {
        void onIdentifier(String identifier);
    }

    /**
     * One handler thread for all posted lifecycle work; start replaces the handler with one bound
     * to this thread's own looper.
     */
    static final class TrackingThread extends HandlerThread {
        private Handler handler;

        TrackingThread() {
            super("TrackingThread");
        }

        private Handler getHandler() {
            if (this.handler == null) {
                handler = new Handler(Looper.myLooper());
            }
            return handler;
        }

        synchronized void post(SafeRunnable runnable) {
            getHandler().post(runnable);
        }

        public boolean isStarted() {
            // Returns true once start has been called, even after the thread has finished, because
            // its state is then TERMINATED rather than NEW.
            return isAlive() || getState() != Thread.State.NEW;
        }

        @Override
        public void start() {
            try {
                super.start();
                // HandlerThread.getLooper waits until the started thread has prepared its looper,
                // so later posts run on this thread.
                handler = new Handler(getLooper()); //we need to recreate the handler to really use the thread
            } catch (IllegalThreadStateException e) {
                // A second start throws IllegalThreadStateException before the handler is
                // replaced, so it is logged and the existing handler is kept.
                Logger.error("Please report the following stacktrace to DaltaLix.\n");
                Logger.error(this.toString() + " TrackingThread has already been started. This is not intended use and should not happen.\n");
                Logger.error("DaltaLix library version 2.4.0(706)\n");
            } catch (Exception e) {
                // Other failures are swallowed and printed only in debug mode.
                if (BaseSession.isDebug()) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + "_STATE[" + getState() + "]";
        }
    }
}
