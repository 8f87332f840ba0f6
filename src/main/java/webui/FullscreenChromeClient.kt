/*
 * Shows the custom views that web content asks for, such as fullscreen video, by attaching them to
 * the activity's decor FrameLayout, and puts back the earlier system UI flags when they are
 * hidden. onShowCustomView stores the view, its callback and the current flags, and
 * onHideCustomView undoes those steps. Both call BaseActivity hooks before and after the change.
 * Apart from that, the swipe-refresh spinner is stopped once page progress reaches 99.
 */
package webui

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.ref.WeakReference
import base.BaseActivity

class FullscreenChromeClient(activity: Activity, private val swipeRefreshLayout: SwipeRefreshLayout) : WebChromeClient()
{

	/**
	 * Held weakly so the client does not keep the activity alive; each step reads it again and is
	 * skipped if it has been cleared.
	 */
	private val activityRef: WeakReference<Activity> = WeakReference(activity)
	private var customView: View? = null
	private var customViewCallback: CustomViewCallback? = null
	/**
	 * Read from the decor view before going fullscreen and written back in onHideCustomView; stays
	 * 0 if the decor view is not a FrameLayout.
	 */
	private var systemUiVisibility = 0

	override fun onHideCustomView() {
		val v = activityRef.get()?.window?.decorView as? FrameLayout
		v?.let { it.removeView(customView) }
		customView = null
		v?.let { it.setSystemUiVisibility(systemUiVisibility) }
		activityRef.get()?.let { (it as BaseActivity).onCustomViewRemoved() }
		customViewCallback!!.onCustomViewHidden()
		customViewCallback = null
		activityRef.get()?.let { (it as BaseActivity).afterCustomViewHidden() }
	}

	override fun onProgressChanged(view: WebView, newProgress: Int)
	{
		super.onProgressChanged(view, newProgress)

		// Hide the spinner as soon as the webView is 'nearly' done
		if (newProgress >= 99)
		{
			swipeRefreshLayout.isRefreshing = false
		}
	}

	override fun onShowCustomView(paramView: View, paramCustomViewCallback: CustomViewCallback) {
		// A show request while a view is already attached only removes that view; the new view is
		// not shown.
		if (customView != null)
		{
			onHideCustomView()
			return
		}
		activityRef.get()?.let { (it as BaseActivity).beforeCustomViewShown() }
		val v = activityRef.get()?.window?.decorView as? FrameLayout
		customView = paramView
		v?.let { systemUiVisibility = it.systemUiVisibility }
		activityRef.get()?.let { (it as BaseActivity).onCustomViewShowing() }
		customViewCallback = paramCustomViewCallback
		v?.addView(customView, FrameLayout.LayoutParams(-1, -1))
		// immersive fullscreen with hidden status and navigation bars
		v?.systemUiVisibility = 3846
	}

	companion object
}
