/*
 * When the collapse animation ends, clears the dragging flag and collapse animator of the
 * activity's AudioController and, unless the activity is finishing, shows the audio bottom sheet.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.AudioUiHelperPartner
import java.lang.ref.WeakReference

/**
 * Clears the controller's animation state once the animation ends.
 */
internal class ResetAnimatorListener(val activityRef: WeakReference<AppCompatActivity>) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        // Nothing happens once the activity is collected; the activity must implement
        // AudioUiHelperPartner.
        val activity = activityRef.get() ?: return
        val controller = (activity as AudioUiHelperPartner).getAudioController()
        controller.dragging = false
        controller.collapseAnimator = null
        if (!activity.isFinishing) {
            FloatingAudioUiHelper.showAudioBottomSheet(activity)
        }
    }
}
