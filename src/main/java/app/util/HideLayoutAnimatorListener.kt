/*
 * When the fade animation ends, hides the layout, clears the controller's dragging flag and fade
 * animator, and asks FloatingAudioUiHelper to stop audio while the activity is alive and not
 * finishing.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.playlist.AudioController
import app.callbacks.AudioUiHelperPartner
import java.lang.ref.WeakReference

internal class HideLayoutAnimatorListener(
    val layout: RelativeLayout,
    val controller: AudioController,
    val activityRef: WeakReference<AppCompatActivity>
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        layout.visibility = View.GONE
        controller.dragging = false
        controller.fadeAnimator = null
        val activity = activityRef.get()
        if (activity != null && !activity.isFinishing) {
            // The activity must implement AudioUiHelperPartner, or this cast throws.
            FloatingAudioUiHelper.requestAudioStop(activity as AudioUiHelperPartner)
        }
    }
}
