package app.util

import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import java.util.TimerTask

/**
 * A timer task that fades out the onboarding notice on the UI thread.
 */
internal class PostToUiTimerTask(
    val activityRef: WeakReference<AppCompatActivity>,
    private val activity: AppCompatActivity
) : TimerTask() {
    override fun run() {
        val act = activityRef.get()
        if (act != null && !act.isFinishing) {
            act.runOnUiThread {
                FloatingAudioUiHelper.fadeOutOnboarding(
                    WeakReference(activity)
                )
            }
        }
    }
}
