package app.tracking;

import static app.tracking.TrackingTestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

// a plain Application until the manifest's MainApplication is in the build
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SzmSessionTest {
    @Before
    public void forgetEarlierSessions() throws Exception {
        TrackingTestState.reset();
    }

    /** MainApplication in later tests starts its session without a hybrid identifier, which must not change. */
    @After
    public void forgetThisSession() throws Exception {
        TrackingTestState.reset();
    }

    /** Started as MainApplication starts it; with fewer events than the default config's
     *  maxBulkEvents (5) nothing is sent, the event is archived in files/daltalix/events.dat. */
    @Test
    public void startedSessionArchivesEventsBelowTheBulkSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseSession session = BaseSession.getSession(SessionType.SZM);
        session.startSession(app, "appoffer", false, MessageKind.LIN);
        waitFor(session::isActive);
        assertTrue(session.isActive());
        assertEquals("appoffer", session.getOfferIdentifier());

        session.logEvent(new SessionEvent(SessionEvent.EventType.EnterForeground));
        File events = new File(app.getFilesDir(), "daltalix/events.dat");
        waitFor(() -> events.exists() && events.length() > 2);

        JSONArray stored = new JSONArray(new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, stored.length());
        assertEquals("application", stored.getJSONObject(0).getString("identifier"));
        assertEquals("enterForeground", stored.getJSONObject(0).getString("state"));
        assertTrue(new File(app.getFilesDir(), "daltalix/events.dat.crc").exists());
        // the bundled default was cached as the session's config
        assertTrue(new File(app.getFilesDir(), "daltalix/szm_config.json").exists());
    }

    /** A hybrid identifier and customer data given at the start go out with the library info. */
    @Test
    public void payloadCarriesTheHybridIdentifierAndCustomerData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SzmTracker session = (SzmTracker) BaseSession.getSession(SessionType.SZM);
        session.sendEvent(app, "appoffer", "hybrid", "customer", false, MessageKind.LIN);
        waitFor(session::isActive);

        JSONObject library = new PayloadBuilder(app, SessionType.SZM).addLibrary().build().getJSONObject("library");
        assertEquals("hybrid", library.getString("hybridIdentifier"));
        assertEquals("customer", library.getString("customerData"));
    }

    /** The web pages get the multi-identifier (library, client and user JSON) on the main thread,
     *  its quotes escaped for the page's script. */
    @Test
    public void multiIdentifierIsHandedOverEscaped() throws Exception {
        BaseSession session = BaseSession.getSession(SessionType.SZM);
        session.startSession(RuntimeEnvironment.getApplication(), "appoffer", false, MessageKind.LIN);
        waitFor(session::isActive);

        AtomicReference<String> identifier = new AtomicReference<>();
        session.requestMultiIdentifier(identifier::set);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return identifier.get() != null;
        });

        assertTrue(identifier.get().contains("\\\"offerIdentifier\\\":\\\"appoffer\\\""));
        JSONObject json = new JSONObject(identifier.get().replace("\\\"", "\""));
        assertTrue(json.has("client") && json.has("user"));
    }
}
