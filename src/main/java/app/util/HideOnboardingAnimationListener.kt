/*
 * Sets the podcast onboarding view to GONE when an animation ends, looking it up through a weak
 * activity reference; start and repeat events are ignored.
 */
package app.util

import android.view.View
import android.view.animation.Animation
import androidx.appcompat.app.AppCompatActivity
import de.android.elffreunde.R
import java.lang.ref.WeakReference

/**
 * Hides the podcast onboarding view once the animation ends.
 */
class HideOnboardingAnimationListener(private val activityRef: WeakReference<AppCompatActivity>) :
    Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        // A collected activity or a missing view leaves nothing to hide.
        val activity = activityRef.get()
        val onboardingView = activity?.findViewById<View>(
            R.id.podcast_onboarding_view
        )
        onboardingView?.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
