/*
 * Pauses the large widget's refresh timer while the screen is off and resumes it when the screen
 * comes back on, by enqueuing timer actions to LargeWidgetJobIntentService.
 */
package app.widget.large;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.tordevo.android.app.spon.widget.large_widget.LargeWidgetJobIntentService;

public class ScreenStateReceiver
        extends BroadcastReceiver
{
    private static final String TAG = "WidgetScreenMonitoring";


    /**
     * Sets an explicit component for LargeWidgetJobIntentService, so the action is delivered to
     * that service instead of being resolved by intent filter.
     */
    private static void sendAction(final Context context, final String action)
    {
        ComponentName cn = new ComponentName(context.getPackageName(),
                LargeWidgetJobIntentService.class.getName());
        Intent i = new Intent();
        i.setAction(action);
        LargeWidgetJobIntentService.enqueue(context, i.setComponent(cn));
    }


    private final void startTimer(final Context context)
    {
        Log.d(TAG, "startTimer: starting.");
        sendAction(context, "ACTION_START_TIMER");
    }

    private final void stopTimer(final Context context)
    {
        Log.d(TAG, "stopTimer: stopping.");
        sendAction(context, "ACTION_STOP_TIMER");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Any other broadcast action is ignored; the two checks cannot both match, since an intent
        // carries only one action.
        if (Intent.ACTION_SCREEN_OFF.equals(action))
        {
            Log.d(TAG, "Screen off.");
            stopTimer(context);
        }
        if (Intent.ACTION_SCREEN_ON.equals(action))
        {
            Log.d(TAG, "Screen on.");
            startTimer(context);
        }
    }
}
