package app.tracking;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// a plain Application until the manifest's MainApplication is in the build
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsentFilterTest {
    private static JSONArray events(String... consents) throws Exception {
        JSONArray events = new JSONArray();
        for (String consent : consents) {
            events.put(new JSONObject().put("identifier", "application").put("consent", consent));
        }
        return events;
    }

    @Test
    public void keepsOnlyEventsWhoseVendor730SegmentHasPurposes1And8() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // vendors 730 then 755: "01" + 4 hex digits per vendor; 0081 sets bits 0 and 7
        JSONArray kept = ConsentFilter.filterByConsent(events("0100810000", "0100010081", ""), prefs, Arrays.asList(730, 755));
        assertEquals(2, kept.length());
        assertEquals("0100810000", kept.getJSONObject(0).getString("consent"));
        assertEquals("", kept.getJSONObject(1).getString("consent"));
    }

    @Test
    public void withoutGdprEveryEventPassesWithTheFixedConsent() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        JSONArray kept = ConsentFilter.filterByConsent(events("0100010081"), prefs, Arrays.asList(730, 755));
        assertEquals(1, kept.length());
        assertEquals("0303FF03FF", kept.getJSONObject(0).getString("consent"));
    }
}
