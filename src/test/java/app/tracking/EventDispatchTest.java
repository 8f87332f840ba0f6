package app.tracking;

import static app.tracking.TrackingTestState.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import de.android.elffreunde.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import stubserver.TrackingRoutes;

// a plain Application: the test starts the session and calls onEnterBackground itself;
// AppUsageEventsTest goes the app's own way (MainApplication, the main screen to the background)
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventDispatchTest {
    private Application app;
    private StubServer server;
    private TrackingRoutes routes;

    @Before
    public void startServer() throws Exception {
        TrackingTestState.reset();
        app = RuntimeEnvironment.getApplication();
        // TCF does not apply here, so every event passes the consent filter
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 0).commit();
        server = StubServer.startFor(app.getString(R.string.daltalix_szm_event_url));
        routes = TrackingRoutes.register(server, "szm");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONArray stored() {
        try {
            return new JSONArray(new String(Files.readAllBytes(new File(app.getFilesDir(), "daltalix/events.dat").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private BaseSession startWithOneEventAndGoToBackground() throws Exception {
        BaseSession session = BaseSession.getSession(SessionType.SZM);
        session.startSession(app, "appoffer", false, MessageKind.LIN);
        waitFor(session::isActive);
        session.logEvent(new SessionEvent(SessionEvent.EventType.EnterForeground));
        session.session.onEnterBackground();
        return session;
    }

    @Test
    public void aServerErrorKeepsTheEventsForTheNextDispatch() throws Exception {
        routes.setEventStatus(500);
        startWithOneEventAndGoToBackground();
        waitFor(() -> routes.batches().size() == 1 && stored() != null && stored().length() == 2);
        Thread.sleep(500);

        // stored again for a later dispatch, not sent a second time at once
        assertEquals(1, routes.batches().size());
        assertEquals(2, stored().length());
        // the config request named the shipped default's version: answered 304, nothing changed
        assertEquals(1, server.received("/szm/appcfg.php").size());
    }
}
