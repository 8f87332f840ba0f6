/*
 * Session for the OEWA type, held as one lazily created instance; every entry point ends in
 * BaseSession's initialize with this type.
 */
package app.tracking;

import android.content.Context;

class OewaSession extends BaseSession
{
    private static final SessionType TYPE = SessionType.OEWA;

    private static OewaSession instance;

    static BaseSession getInstance() {
        if (instance == null)
        {
            // Created on the first call and returned unchanged by every later call.
            instance = new OewaSession();
        }
        return instance;
    }

    /**
     * Initializes the session without re-tracking.
     */
    public void track (Context context, String siteId, String pixelParams, String attribute, boolean doNotTrackAppMeasurement, MessageKind logLevel)
    {
        // doReTrack is always false here; callers who need re-tracking use trackWithFlag directly.
        trackWithFlag(context, siteId, pixelParams, attribute, doNotTrackAppMeasurement, false, logLevel);
    }

    public void trackWithFlag (Context context, String siteId, String pixelParams, String attribute, boolean doNotTrackAppMeasurement, boolean doReTrack, MessageKind logLevel)
    {
        initialize(context, TYPE, siteId, pixelParams, attribute, doNotTrackAppMeasurement, doReTrack, logLevel
        );
    }

    @Override
    protected SessionType getSessionType()
    {
        return TYPE;
    }

    @Override
    public void startSession(Context context, String siteId, boolean doNotTrackAppMeasurement, MessageKind logLevel) {
        // Starting a session means tracking with no pixel parameters and no attribute.
        track(context, siteId, null, null, doNotTrackAppMeasurement, logLevel);
    }

}
