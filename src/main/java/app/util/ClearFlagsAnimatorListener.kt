/*
 * Clears the dragging flag and slide animator of an AudioController when an animation ends. It
 * reaches the controller through a weak reference, so a collected controller is simply skipped.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.playlist.AudioController
import java.lang.ref.WeakReference

/**
 * Clears the controller's animation flags once the hide animation ends.
 */
internal class ClearFlagsAnimatorListener(val controllerRef: WeakReference<AudioController>) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        val controller = controllerRef.get()
        controller?.dragging = false
        controller?.slideAnimator = null
    }
}
