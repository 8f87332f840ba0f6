/*
 * Shows a full-width banner in a PopupWindow, either dropped below an anchor view or pinned to the
 * top of the anchor's window. Callers chain configure, which dismisses any visible banner, stores
 * the anchor and inflates the layout, and then call show, which builds the popup and posts its
 * display to the anchor. About 100 ms after display, the animation is cleared and the popup
 * updated.
 */
package banner

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

class BannerView {
    private var contentView: View? = null
    private var anchorView: View? = null
    private var popupWindow: PopupWindow? = null
    private var visible = false
    private var dropDown = false
    var text: String? = null
    var animationStyle: Int? = null

    fun getContentView(): View? = contentView

    fun isVisible(): Boolean = visible

    // Clears the animation shortly after showing so later updates don't re-animate
    private fun scheduleAnimationRemoval() {
        // With no Looper given, the Handler binds to the current thread, which is the anchor's UI
        // thread because this runs from the posted showPopupWindow.
        val mHandler = Handler()
        mHandler.postDelayed({removeAnimation(this)}, 100.toLong())
    }

    private fun inflateContent(id: Int, activity: Activity?) {
        if(activity != null){
            val inflater = activity.layoutInflater
            // With a null root, the layout's root layout params are not applied; if activity is
            // null, contentView keeps its previous value.
            contentView = inflater.inflate(id, null)
        }
    }

    fun dismiss() {
        try {
            popupWindow?.dismiss()
            visible = false
            dropDown = false
        } catch (e: Exception) {
            Log.e("NotificationBanner", e.toString())
        }
    }

    fun configure(view: View?, activity: Activity?, contentViewId: Int, dropDown: Boolean): BannerView {
        if (isVisible()) {
            dismiss()
        }

        anchorView = view
        inflateContent(contentViewId, activity)
        this.dropDown = dropDown
        return this
    }

    fun show() {
        visible = true
        popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false)
        if(animationStyle != null){
            popupWindow!!.animationStyle = animationStyle!!
        }else {
            // PopupWindow treats -1 as its default animation, while 0, set later by
            // removeAnimation, means no animation.
            popupWindow!!.animationStyle = -1
        }
        // This throws if configure was never called with a non-null anchor.
        anchorView!!.post {
            showPopupWindow(this)
        }
    }

    companion object {
        private fun removeAnimation(banner: BannerView) {
            try {
                banner.animationStyle = 0
                if (banner.popupWindow != null) {
                    banner.popupWindow!!.animationStyle = 0
                    banner.popupWindow!!.update()
                }
            } catch (e: Exception) {
                Log.d("NotificationBanner", "removeAnimation exception")
            }

        }

        private fun showPopupWindow(banner: BannerView) {
            if (banner.dropDown) {
                banner.popupWindow!!.showAsDropDown(banner.anchorView, 0, 0)
            } else {
                banner.popupWindow!!.showAtLocation(banner.anchorView, Gravity.TOP, 0, 0)
            }
            banner.scheduleAnimationRemoval()
        }

    }
}
