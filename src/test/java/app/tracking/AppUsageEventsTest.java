package app.tracking;

import static app.tracking.TrackingTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.activities.MainContentActivity;
import de.tordevo.android.app.spon.activities.SplashScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** The app's own way: the manifest's MainApplication starts the SZM session, the launcher routes to the
 *  main screen, and each time the main screen goes to the background the stand-in receives a batch. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageEventsTest {
    /** Runs before this test's MainApplication starts its session: the sessions of earlier tests live in statics. */
    @BeforeClass
    public static void forgetEarlierSessions() throws Exception {
        TrackingTestState.reset();
    }

    private static List<String> states(JSONArray events) throws Exception {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            states.add(events.getJSONObject(i).getString("state"));
        }
        return states;
    }

    @Test
    public void backgroundSendsTheBatchAndAConnectivityChangeGoesWithTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // TCF does not apply here, so every event passes the consent filter
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 0).commit();
        StubServer server = StubServer.startFor(app.getString(R.string.daltalix_szm_event_url));
        TrackingRoutes routes = TrackingRoutes.register(server, "szm");
        File stored = new File(app.getFilesDir(), "daltalix/events.dat");
        try {
            // the splash screen finishes in onCreate with the intent for the main screen
            Robolectric.buildActivity(SplashScreenActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().destroy();
            // the tracking thread runs its tasks in the order the app queues them: the main screen's start queues the
            // session start and the foreground one after the other, so the thread takes them up once both are queued
            ShadowLooper tracking = shadowOf(BaseSession.getTrackingThread().getLooper());
            tracking.idle();
            tracking.pause();
            ActivityController<MainContentActivity> main = Robolectric.buildActivity(MainContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            tracking.idle();
            tracking.unPause();

            main.pause().stop();
            waitFor(() -> routes.batches().size() == 1 && stored.length() == 2);
            assertEquals(Arrays.asList("start", "enterForeground", "enterBackground"), states(routes.batches().get(0).getJSONArray("events")));

            main.restart().resume();
            // the foreground's event is logged before the network changes
            tracking.idle();
            // the first broadcast gives the state, the next one is a change
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop();
            waitFor(() -> routes.batches().size() == 2);
            assertEquals(Arrays.asList("enterForeground", "established", "enterBackground"), states(routes.batches().get(1).getJSONArray("events")));
        } finally {
            server.stop();
        }
    }
}
