/*
 * Builds a settings screen for push topics arranged as a tree of groups, and redraws a single
 * LinearLayout each time the user moves between groups. onCreate registers a back callback and
 * reads the stored subscribed tags. If Play Services are usable, it then asks the settings loader
 * to call onPushSettingsLoaded, holding this activity only weakly. Each showGroup call first
 * removes every view whose id is listed in the view model, then adds new views and records their
 * ids through assignViewId. Switch changes stay as local values in the view model until onPause,
 * where they are merged with the stored tags and handed to PushTagManager.
 */
package de.tordevo.android.app.spon.push.settings

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.core.widget.NestedScrollView
import de.android.elffreunde.R
import de.tordevo.android.app.spon.application.MainApplication
import app.push.PlayServicesErrorDialog
import app.util.ToastHelper
import app.util2.FeatureFlags
import com.google.android.gms.common.GoogleApiAvailability
import de.tordevo.android.app.spon.push.fcm.PushSyncConstants
import de.tordevo.android.app.spon.push.fcm.PushTagManager
import prefs.PushPrefs
import pushsettings.PushSettingsGroup
import pushsettings.PushSettingsLoadedListener
import pushsettings.PushSettingsViewModel
import pushviews.DividerView
import pushviews.HeadlineView
import pushviews.InfoView
import pushviews.NotificationsDisabledBanner
import pushviews.OnLinkClickedListener
import pushviews.OnSwitchChangedListener
import pushviews.PushGroupLinkView
import pushviews.PushSwitchView
import pushviews.SpacerView
import pushviews.TopDividerView
import base.BaseActivity
import push.preferences.PushTopicType
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

/**
 * Acts as its own loaded listener, as the switch listener for topic tags and as the link listener
 * for sub-groups. The two root switches use the separate listener objects at the bottom instead.
 */
class PushSettingsActivity : BaseActivity(), PushSettingsLoadedListener, OnSwitchChangedListener,
    OnLinkClickedListener {
    /**
     * Added disabled in initBackCallback and handed out through getBackCallback. It only
     * intercepts back once something enables it.
     */
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Snapshot of the stored tags, taken once in onCreate. bindSwitchState treats it as the
     * baseline and syncTags starts from it, so local edits are layered on top and the snapshot
     * itself is never changed.
     */
    private var subscribedTags: List<String>? = null
    /**
     * Vertical offset saved when a sub-group is opened and reapplied when back returns to the
     * parent group.
     */
    private var scrollPosition = 0

    /**
     * Filled lazily by getScrollView.
     */
    private var scrollView: NestedScrollView? = null

    private val viewModel by viewModels<PushSettingsViewModel>()

    /**
     * With an empty back stack, the callback disables itself before dispatching back again;
     * otherwise the dispatcher would call this same callback and back would never leave the
     * screen. Otherwise it pops the previous group key and redraws it with restoreScroll true.
     */
    private fun initBackCallback() {
        backCallback = onBackPressedDispatcher.addCallback(this, false) {
            if (viewModel.isBackStackEmpty()) {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            } else {
                val groupKey = viewModel.popPreviousGroupKey()
                viewModel.setCurrentGroupKey(groupKey)
                showGroup(groupKey, true)
            }
        }
    }

    override fun getBackCallback(): OnBackPressedCallback? {
        return backCallback
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_push_settings
    }

    /**
     * After a configuration change, the next back navigation scrolls to the top instead of to the
     * old offset.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        scrollPosition = 0
    }

    /**
     * The tag snapshot is taken before checkPlayServices, which may start loading settings;
     * bindSwitchState reads subscribedTags when that result arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getActivitySetup().applyTo(this)

        initBackCallback()
        subscribedTags = PushPrefs.getSubscribedPushTags()
        checkPlayServices()
    }

    /**
     * The merged tag list is sent on every pause, not only when the screen is closed.
     */
    override fun onPause() {
        super.onPause()
        syncTags()
    }

    override fun onResume() {
        super.onResume()
        // Only the root group on API 26+ can show the banner, so its visibility is refreshed here
        // to reflect changes made in system settings while away. The ?. covers a layout without a
        // view of that id.
        if (viewModel.getCurrentGroupKey() == "root_group" && FeatureFlags.isApi26OrLater()) {
            val notificationSwitchBanner = findViewById<View>(R.id.banner_system_notification)
            notificationSwitchBanner?.visibility =
                if (notificationsEnabled()) View.GONE else View.VISIBLE
        }
    }

    /**
     * A null result or a cached result is handled as a failure: a toast is shown and the screen
     * closes. With fresh data, a current group key already held by the view model is kept;
     * otherwise the tree's own key becomes current.
     */
    override fun onPushSettingsLoaded(settings: PushSettingsGroup?, fromCache: Boolean) {
        // The loader holds only a weak reference, so the result may arrive while the activity is
        // already finishing; no views are touched then.
        if (isFinishing) {
            return
        }
        Log.d("FCM_LOGGING", "onPushSettingsLoaded: $settings, $fromCache")
        if (settings != null && !fromCache) {
            findViewById<View>(R.id.loadingMask).visibility = View.GONE
            viewModel.setPushSettings(settings)
            var currentGroup = viewModel.getCurrentGroupKey()
            if (currentGroup.isNullOrEmpty()) {
                currentGroup = settings.key
                viewModel.setCurrentGroupKey(currentGroup)
            }
            showGroup(currentGroup, false)
        } else {
            Log.e("FCM_LOGGING", "Unable to get subscriptions; closing settings screen.")
            ToastHelper.showShortToast(this, R.string.information_no_network)
            finish()
        }
    }

    /**
     * Visibility is decided once at insertion; onResume updates it later.
     */
    private fun addNotificationBanner(parent: LinearLayout) {
        val notificationBanner = NotificationsDisabledBanner(this).apply {
            visibility = if (notificationsEnabled()) View.GONE else View.VISIBLE
            assignViewId(this)
        }
        parent.addView(notificationBanner)
    }

    /**
     * Used only in the root group below API 26. Both switches read from and write to PushPrefs
     * directly through their own listeners rather than the local-change map, so they never reach
     * syncTags. Each checked state is set before its listener is attached, so the initial value is
     * not reported as a change.
     */
    private fun addRootSwitches(parent: LinearLayout) {
        val divider = TopDividerView(this)
        assignViewId(divider)
        parent.addView(divider)

        val generalSwitch = PushSwitchView(this).apply {
            setTitle(getString(R.string.push_general_headline))
            setDescription(getString(R.string.push_general_text))
            assignViewId(this)
        }
        parent.addView(generalSwitch)
        generalSwitch.isChecked = PushPrefs.isGeneralPushEnabled()
        generalSwitch.setOnSwitchChangedListener(primarySwitchListener)

        val alertSwitch = PushSwitchView(this).apply {
            setTitle(getString(R.string.push_breaking_headline))
            setDescription(getString(R.string.push_breaking_text))
            assignViewId(this)
        }
        parent.addView(alertSwitch)
        alertSwitch.isChecked = PushPrefs.isBreakingPushEnabled()
        alertSwitch.setOnSwitchChangedListener(secondarySwitchListener)

        val bottomDivider = DividerView(this)
        assignViewId(bottomDivider)
        parent.addView(bottomDivider)
    }

    private fun notificationsEnabled(): Boolean {
        return (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }

    /**
     * Any nonzero status shows the Play Services error dialog, whose click handler closes the
     * activity. The loader receives a WeakReference so a pending load does not keep this activity
     * reachable.
     */
    private fun checkPlayServices() {
        val playServicesStatus =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainApplication.getInstance().applicationContext)
        // 0 means Play Services are available
        if (playServicesStatus == 0) {
            MainApplication.getInstance().getPushSettingsLoader().load(WeakReference(this))
        } else {
            PlayServicesErrorDialog.showErrorDialog(
                this,
                playServicesStatus,
                DialogInterface.OnClickListener { _, _ -> finish() },
                false
            )
        }
    }

    /**
     * removes all programmatically added views
     */
    private fun removeDynamicViews(parent: LinearLayout) {
        // Switch and link views are released before removal. The id list is then cleared, so the
        // next assignViewId calls start from an empty list.
        for (viewId in viewModel.getDynamicViewIds()) {
            val view = parent.findViewById<View>(viewId)
            if (view is PushSwitchView) {
                view.release()
            }
            if (view is PushGroupLinkView) {
                view.release()
            }
            parent.removeView(view)
        }
        viewModel.getDynamicViewIds().clear()
    }

    /**
     * A view added without this call would not be found by removeDynamicViews and would survive
     * group changes.
     */
    private fun assignViewId(view: View) {
        val id = View.generateViewId()
        view.id = id
        viewModel.getDynamicViewIds().add(id)
    }

    /**
     * Adds, in order: headline; root-only banner or switches; the empty notice for sports matches;
     * tag switches; root-only spacer and topics headline; then sub-group links. Only back
     * navigation passes restoreScroll as true.
     */
    private fun showGroup(groupKey: String, restoreScroll: Boolean) {
        val parent = findViewById<LinearLayout>(R.id.push_layout)
        removeDynamicViews(parent)

        val pushGroup = viewModel.findGroup(groupKey)

        // heading of group
        val groupHeadline = HeadlineView(this).apply {
            // Non-root titles are uppercased with Locale.ROOT, so the result does not depend on
            // the device locale. For a group that is not found, the headline is null.
            val headline = if (groupKey == "root_group") getString(
                R.string.push_users_bar
            ) else pushGroup?.title?.uppercase(Locale.ROOT)
            setHeadline(headline)
            assignViewId(this)
        }
        parent.addView(groupHeadline)

        if (groupKey == "root_group") {
            if (FeatureFlags.isApi26OrLater()) {
                // display notification banner in root group, if applicable
                addNotificationBanner(parent)
            } else {
                // display global switches in root group
                addRootSwitches(parent)
            }
        }

        // A group that is not found also counts as empty, because both null-safe checks then yield
        // null, and isNullOrEmpty is true for null.
        if (groupKey == "sports_matches_group" && pushGroup?.tags.isNullOrEmpty() && pushGroup?.subGroups
                .isNullOrEmpty()
        ) {
            // display information banner in the sports matches group when it has no entries
            InfoView(this).apply {
                setInfoText(getString(R.string.push_empty_myteams))
                assignViewId(this)
            }.also { parent.addView(it) }
        }

        // leafs of group
        pushGroup?.tags?.let { pushTags ->
            for ((i, tag) in pushTags.withIndex()) {
                val tagSwitch = PushSwitchView(this).apply {
                    setPushSettingsTagKey(tag.key)
                    setTitle(tag.title)
                    setDescription(tag.description)
                    assignViewId(this)
                }
                parent.addView(tagSwitch)

                // The state is bound before the listener is attached, so restoring it does not
                // record a local change.
                bindSwitchState(tagSwitch, tag.key)

                tagSwitch.setOnSwitchChangedListener(this)
                // With 3 tags, indexes 0 and 1 get a divider after them and index 2 does not.
                // Sub-group links below follow the same rule.
                if (i < pushTags.size - 1) {
                    val divider = DividerView(this).apply {
                        assignViewId(this)
                    }
                    parent.addView(divider)
                }
            }
        }

        if (groupKey == "root_group") {
            // empty spacer view, between cluster of simple push and cluster of grouped push
            SpacerView(this).apply {
                assignViewId(this)
            }.also { parent.addView(it) }

            HeadlineView(this).apply {
                setHeadline(getString(R.string.push_topics))
                assignViewId(this)
            }.also { parent.addView(it) }
        }

        // nested groups
        pushGroup?.subGroups?.let { linksMap ->
            val linksList = linksMap.values.sortedWith(GroupComparator())
            // Sub-groups come from a map and are shown sorted by ascending position.
            for ((i, linkedGroup) in linksList.withIndex()) {
                val groupLink = PushGroupLinkView(this).apply {
                    setPushSettingsGroupKey(linkedGroup.key)
                    setTitle(linkedGroup.title)
                    setDescription(linkedGroup.description)
                    assignViewId(this)
                }
                parent.addView(groupLink)
                groupLink.setOnLinkClickedListener(this)
                if (i < linksList.size - 1) {
                    val divider = DividerView(this).apply {
                        assignViewId(this)
                    }
                    parent.addView(divider)
                }
            }
        }

        // restore the saved scroll position when navigating back, otherwise scroll to top
        val goal = if (restoreScroll) scrollPosition else 0
        // Posted, so the scroll runs after the rebuilt content has been laid out.
        getScrollView().post {
            getScrollView().scrollTo(0, goal)
        }
    }

    /**
     * Priority is local edit, then snapshot, then false. For example, key "x" is in the snapshot
     * but was switched off locally, so it shows as off.
     */
    private fun bindSwitchState(toggle: PushSwitchView, leafKey: String) {
        if (viewModel.hasLocalChange(leafKey)) {
            val changedValue = viewModel.getLocalValue(leafKey)
            Log.d("FCM_LOGGING", "setting switch $leafKey to locally changed value: $changedValue")
            toggle.isChecked = changedValue
        } else if (subscribedTags?.contains(leafKey) == true) {
            Log.d("FCM_LOGGING", "setting switch $leafKey to subscribed value (true)")
            toggle.isChecked = true
        } else {
            Log.d("FCM_LOGGING", "setting switch $leafKey to default value (false)")
            toggle.isChecked = false
        }
    }

    /**
     * For example, snapshot [a, b] with local a=false and c=true gives [b, c]. A local value that
     * already matches the snapshot changes nothing. subscribedTags is not updated, so each pause
     * recomputes from the same snapshot plus all local changes and sends the full list.
     */
    private fun syncTags() {
        val updatedTags = ArrayList<String>()
        subscribedTags?.let { updatedTags.addAll(it) }
        for (editedPushTag in viewModel.getChangedTagKeys()) {
            val changedValue = viewModel.getLocalValue(editedPushTag)
            if (changedValue && !updatedTags.contains(editedPushTag)) {
                Log.d("FCM_LOGGING", "adding push tag $editedPushTag to updated list")
                updatedTags.add(editedPushTag)
            } else if (!changedValue && updatedTags.contains(editedPushTag)) {
                Log.d("FCM_LOGGING", "removing push tag $editedPushTag from updated list")
                updatedTags.remove(editedPushTag)
            }
        }

        PushTagManager.syncTagsForSources(
            updatedTags,
            PushTopicType.EDITORIAL,
            PushSyncConstants.PushToastBehavior.FAILURE_ONLY
        )
    }

    /**
     * Stored only in the view model; nothing is sent until onPause.
     */
    override fun onTagSwitchChanged(pushSettingsTagKey: String, checked: Boolean) {
        viewModel.setLocalValue(pushSettingsTagKey, checked)
    }

    /**
     * The scroll offset and current key are saved before switching, so the back callback can
     * restore both.
     */
    override fun onGroupLinkClicked(pushSettingsGroupKey: String) {
        scrollPosition = getScrollView().scrollY
        val storable = viewModel.getCurrentGroupKey()
        viewModel.pushToBackStack(storable)
        viewModel.setCurrentGroupKey(pushSettingsGroupKey)
        showGroup(pushSettingsGroupKey, false)
    }

    /**
     * Looked up once and cached. The !! throws if the layout has no view with this id.
     */
    private fun getScrollView(): NestedScrollView {
        if (scrollView == null) {
            scrollView = findViewById<NestedScrollView>(R.id.pushScrollView)
        }
        return scrollView!!
    }

    /**
     * Orders sub-groups by ascending position. sortedWith is stable, so groups with equal
     * positions keep their map iteration order.
     */
    class GroupComparator : Comparator<PushSettingsGroup> {
        override fun compare(a: PushSettingsGroup, b: PushSettingsGroup) = compareValues(a.position, b.position)
    }

    /**
     * Tied to the general-push switch in the root group. The tag key argument is ignored.
     */
    private val primarySwitchListener = object : OnSwitchChangedListener {
        override fun onTagSwitchChanged(pushSettingsTagKey: String, checked: Boolean) {
            if (checked) {
                PushPrefs.enableGeneralPush()
            } else {
                PushPrefs.disableGeneralPush()
            }
        }
    }

    /**
     * Tied to the breaking-news switch in the root group. The tag key argument is ignored.
     */
    private val secondarySwitchListener = object : OnSwitchChangedListener {
        override fun onTagSwitchChanged(pushSettingsTagKey: String, checked: Boolean) {
            if (checked) {
                PushPrefs.enableBreakingPush()
            } else {
                PushPrefs.disableBreakingPush()
            }
        }
    }

}
