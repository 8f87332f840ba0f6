package preferences;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Remembers the activity that was resumed last, for MainApplication.getCurrentActivity(). The
 * reference is dropped as soon as that activity pauses or is destroyed, so callers never get a
 * screen that is no longer in front.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private Activity activity;

    public Activity getActivity() {

        return activity;
    }

    private void clearIfCurrent(Activity leavingActivity) {

        if (activity == leavingActivity) {
            activity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity startedActivity) {

    }

    @Override
    public void onActivityResumed(Activity resumedActivity) {

        activity = resumedActivity;
    }

    @Override
    public void onActivityPaused(Activity pausedActivity) {

        clearIfCurrent(pausedActivity);
    }

    @Override
    public void onActivityStopped(Activity stoppedActivity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity destroyedActivity) {

        clearIfCurrent(destroyedActivity);
    }
}
