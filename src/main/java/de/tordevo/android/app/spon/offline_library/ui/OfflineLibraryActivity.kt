/*
 * Shows downloaded offline publications in a swipeable list and reloads them from
 * PublicationDownloader on every resume and whenever a listener callback reports a change. An
 * onboarding-pending flag is read from saved state or intent extras before the base class is
 * created; it picks the layout and sends the home and navigation actions to an onboarding URL. All
 * background calls run in one main-thread coroutine scope, which is cancelled in onDestroy. A
 * reload during a swipe first ends the gesture with a synthetic touch-up, so the rebuilt list does
 * not act on a stale swipe. A top card switches auto-deletion of outdated publications on or off,
 * which schedules or cancels a worker.
 */
package de.tordevo.android.app.spon.offline_library.ui

import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import base.BaseActivity
import de.tordevo.android.app.spon.offline_library.DeleteOutdatedPublicationsWorker
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import library.OfflineLibraryAdapter
import library.OfflineLibraryListener
import transition.IntentFactory
import offline.publication.PublicationDownloader
import app.preferences.AppPreferences
import app.callbacks.PublicationHost
import app.util.ButtonStyler
import app.util.ScreenUtils
import app.util.ToastHelper
import app.util.UrlUtils

class OfflineLibraryActivity : BaseActivity(), OfflineLibraryListener, PublicationHost {

    /**
     * onCreate sets onboardingPending before calling super.onCreate, so the flag is already set if
     * the base class asks for the layout there.
     */
    override fun getLayoutResId(): Int {
        return if (onboardingPending) R.layout.activity_offline_library_no_toolbar else R.layout.activity_offline_library;
    }

    /**
     * While onboarding is pending, the home action opens the onboarding URL instead of the base
     * behaviour.
     */
    override fun onHomeClicked() {
        if (onboardingPending) {
            IntentFactory.openUrl(UrlUtils.getOnboardingUrl(), this)
        } else {
            super.onHomeClicked()
        }
    }

    override fun onNavigationClicked() {
        if (onboardingPending) {
            IntentFactory.openUrl(UrlUtils.getOnboardingUrl(), this)
        } else {
            super.onNavigationClicked()
        }
    }

    /**
     * Uses the main dispatcher because the coroutines update the adapter directly, and onDestroy
     * cancels the scope so later results never reach a destroyed activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: OfflineLibraryAdapter
    private lateinit var swipeBackground: ColorDrawable
    private lateinit var deleteIcon: Drawable

    /**
     * True only while the user is actively dragging a row; it is updated from onChildDraw during
     * swipe drawing.
     */
    private var isSwiping: Boolean = false
    /**
     * Set when a reload ends a swipe artificially, so the onSwiped that follows is ignored; a new
     * active swipe clears it.
     */
    private var resetPending = false

    private var onboardingPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state wins over intent extras. The namespaced key is checked first; after a
        // rotation only "onboardingPending" is present, so the second branch applies.
        val bundle = savedInstanceState ?: intent.extras
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_IS_ONBOARDING_PENDING)) {
            onboardingPending = bundle.getBoolean(BUNDLE_KEY_IS_ONBOARDING_PENDING)
        } else if (bundle != null && bundle.containsKey("onboardingPending")) {
            onboardingPending = bundle.getBoolean("onboardingPending")
        }
        // The flag must be set before this call, because the base class may build the layout from
        // it.
        super.onCreate(savedInstanceState)
        if (AppPreferences.isOfflinePublicationsAutoDeleteEnabled()) {
            deleteOutdatedIfEnabled()
        }
        applyFadeTransition(bundle)
        setUpRecyclerView()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the key that onSaveInstanceState writes, so the flag survives recreation even if
        // the base restore path runs later.
        if (savedInstanceState.containsKey("onboardingPending")) {
            onboardingPending = savedInstanceState.getBoolean("onboardingPending")
        }
    }

    override fun onResume() {
        super.onResume()
        FirebaseInAppMessaging.getInstance().triggerEvent("showOfflineLibIAM")
        // Reloading on each resume also picks up deletions made while the screen was hidden.
        loadPublications()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("onboardingPending", onboardingPending)
    }

    override fun onPublicationsChanged() {
        // Posting to the UI thread means the adapter is only changed there, whichever thread the
        // callback comes from.
        runOnUiThread { loadPublications() }
    }

    /**
     * Schedules the background worker and also refreshes at once. A failure is only logged and
     * leaves the list as it is.
     */
    private fun deleteOutdatedIfEnabled() {
        DeleteOutdatedPublicationsWorker.schedule(this)
        scope.launch {
            try {
                PublicationDownloader.refreshPublications()
            } catch (e1: Exception) {
                Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (outdated publications deletion): $e1")
            }
        }
    }

    /**
     * Removal runs in the activity scope; exceptions are logged and not shown to the user.
     */
    override fun deletePublication(publicationId: String) {
        scope.launch {
            try {
                PublicationDownloader.removePublication(publicationId)
            } catch (e3: Exception) {
                Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (deletion): $e3")
            }
        }
    }

    private fun applyFadeTransition(bundle: Bundle?) {
        // A missing fade key reads as false, so the default transition stays.
        if (bundle != null && bundle.getBoolean(MainApplication.getInstance().getTransitionFadeExtraKey())) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun setUpRecyclerView() {
        recyclerView = findViewById(R.id.offline_publications_list)
        adapter = OfflineLibraryAdapter(this, mutableListOf())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The directions given here are superseded by getMovementFlags, which decides per row.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun getMovementFlags(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                // Returning 0 for rows the adapter marks as swipe-disabled makes them immovable;
                // any other row can swipe toward either edge.
                val swipeDirection = swipeFlagsFor(holder.layoutPosition)
                return makeMovementFlags(0, swipeDirection)
            }

            private fun swipeFlagsFor(position: Int): Int {
                if (adapter.isSwipeDisabled(position)) {
                    return 0
                }
                return ItemTouchHelper.START or ItemTouchHelper.END
            }

            // Paints the delete strip under the row being dragged. Example: for a 200px row and a
            // 48px-high icon, iconMargin is (200-48)/2 = 76, so the icon spans top+76 to
            // bottom-76. The icon sits 30dp from the edge the swipe starts at.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    isSwiping = isCurrentlyActive
                    if (isSwiping) {
                        resetPending = false
                    }
                }

                // Created lazily on the first draw because the colour comes from the view's theme;
                // later draws reuse it.
                if (!this@OfflineLibraryActivity::swipeBackground.isInitialized) {
                    val background = MaterialColors.getColor(recyclerView, R.attr.colorInvariantSwipeDeleteBackground)
                    swipeBackground = ColorDrawable(background)
                }

                if (!this@OfflineLibraryActivity::deleteIcon.isInitialized) {
                    // The non-null assertion throws if the drawable cannot be loaded.
                    deleteIcon = ContextCompat.getDrawable(this@OfflineLibraryActivity, R.drawable.icon_delete)!!
                }

                val itemView = viewHolder.itemView
                val iconMargin: Int = (itemView.height - deleteIcon.intrinsicHeight) / 2
                val iconMarginDp = ScreenUtils.dpToPx(30f, this@OfflineLibraryActivity)

                if (dX > 0) {
                    swipeBackground.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)

                    deleteIcon.setBounds(itemView.left + iconMarginDp, itemView.top + iconMargin, itemView.left + iconMarginDp + deleteIcon.intrinsicWidth, itemView.bottom - iconMargin)
                } else {
                    swipeBackground.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)

                    deleteIcon.setBounds(itemView.right - iconMarginDp - deleteIcon.intrinsicWidth, itemView.top + iconMargin, itemView.right - iconMarginDp, itemView.bottom - iconMargin)
                }

                // Draw background and icon
                swipeBackground.draw(c)
                // The clip limits the icon to the uncovered strip, so it appears only as the row
                // slides away.
                c.save()
                if (dX > 0) {
                    c.clipRect(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
                } else {
                    c.clipRect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
                }
                deleteIcon.draw(c)
                c.restore()

                // Called last so the translated row is drawn on top of the background and icon.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Skips a swipe that cancelSwipeAndRefresh ended, because the adapter has since
                // been reloaded.
                if (resetPending) {
                    return
                }
                adapter.onItemSwiped(viewHolder)
            }
        })

        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun showErrorDialog() {
        // Avoids building a dialog for an activity that is already closing.
        if (isFinishing) return

        val builder = MaterialAlertDialogBuilder(this)
        val title: String = getString(R.string.offline_publications_error_title)
        val description: String = getString(R.string.offline_publications_error_description)
        builder.setTitle(title)
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(R.string.offline_publications_error_button_positive, DialogInterface.OnClickListener { dialog, which ->
                    finishOnClick(dialog, which)
                })
        val dialog: AlertDialog = builder.create()
        ButtonStyler.styleDialog(dialog)
    }

    private fun finishOnClick(dialog: DialogInterface, which: Int) {
        finish()
    }

    private fun loadPublications() {
        scope.launch {
            try {
                val publications = PublicationDownloader.getPublications()
                // Clearing first replaces the whole list rather than merging it; any exception
                // here leads to the error dialog.
                adapter.clear()
                adapter.setPublications(publications)
                cancelSwipeAndRefresh()
            } catch (e: kotlin.Exception) {
                Log.e("OfflineLibraryActivity", "Exception caught in OfflineLibraryActivity coroutine (initialization): $e")
                showErrorDialog()
            }
        }
    }

    private fun cancelSwipeAndRefresh() {
        // An active swipe would otherwise end on a row that the reload has replaced.
        if (isSwiping) {
            resetPending = true
            // Ends the running swipe gesture with a synthetic touch-up event
            val event = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 1.6842924E7f, 1.6842924E7f, 0)
            try {
                dispatchTouchEvent(event)
            } catch (e1: Exception) {
                Log.e("offline_publication_tag", "Exception when dispatching manual touch event: $e1")
            }
        }
        // A full refresh is needed because the whole data set was swapped.
        adapter.notifyDataSetChanged()
    }

    override fun onTopCardCheckedChanged(isChecked: Boolean) {
        // The preference is saved before acting on it.
        AppPreferences.setOfflinePublicationsAutoDeleteEnabled(isChecked)
        if (isChecked) {
            ToastHelper.showShortToast(this, R.string.offline_publications_top_card_checkbox_toast)
            // Turning the option on schedules the worker and reloads the list, so outdated items
            // disappear at once.
            deleteOutdatedIfEnabled()
            loadPublications()
        } else {
            // Turning it off cancels the unique work stored under this name; turning it on again
            // reschedules it through deleteOutdatedIfEnabled.
            WorkManager.getInstance(this).cancelUniqueWork("delete_outdated_publications_work")
        }
    }

    override fun onReloadRequested() {
        // Like onPublicationsChanged, the reload is posted to the UI thread.
        runOnUiThread { loadPublications() }
    }

    companion object {
        private const val BUNDLE_KEY_IS_ONBOARDING_PENDING = "bundle_key_is_onboarding_pending"
    }
}
