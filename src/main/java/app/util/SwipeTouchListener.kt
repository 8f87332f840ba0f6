package app.util

import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.AudioUiHelperPartner
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * This class implements OnTouchListener to let the user drag the given view horizontally.
 * A tap animates the view to the bottom, a swipe animates it to the edge in the swipe
 * direction, otherwise the view is moved back to its saved position.
 */
class SwipeTouchListener internal constructor(
    private val activityRef: WeakReference<AppCompatActivity>,
    private val view: View
) :
    View.OnTouchListener {
    private var startRawX = 0f
    private var startViewX = 0

    override fun onTouch(v1: View, event: MotionEvent): Boolean {
        val activity = activityRef.get() ?: return false
        val controller = (activity as AudioUiHelperPartner).getAudioController()

        if (controller.dragging) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                FloatingAudioUiHelper.resetVelocityTracker(activity)
                controller.velocityTracker?.addMovement(event)
                startViewX = view.x.roundToInt()
                startRawX = event.rawX
            }

            MotionEvent.ACTION_UP -> {
                val currentRawX = event.rawX
                val swipeToLeft = currentRawX < startRawX
                val tap = abs(startRawX - currentRawX) < 10f
                val swipeState =
                    FloatingAudioUiHelper.computeSwipeDirection(activity)
                if (tap) {
                    FloatingAudioUiHelper.animateFloatingToBottom(activityRef)
                } else if (swipeState == FloatingAudioUiHelper.SwipeDirection.TRUE) {
                    FloatingAudioUiHelper.animateFloatingToEdge(activityRef, swipeToLeft)
                }
                if (!tap && swipeState == FloatingAudioUiHelper.SwipeDirection.FALSE) {
                    view.alpha = 1f
                    FloatingAudioUiHelper.animateFloatingXToSaved(activity)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                controller.velocityTracker?.addMovement(event)
                // Move the view only once the drag distance exceeds the threshold
                val dx = (event.rawX - startRawX).toInt()
                val newX = startViewX + dx
                if (abs(startViewX - newX) > 10f) {
                    view.x = newX.toFloat()
                    view.alpha =
                        FloatingAudioUiHelper.computeSwipeAlpha(startViewX.toFloat(), newX.toFloat())
                }
            }
        }

        return false
    }
}
