/*
 * Builds a settings screen for push topic subscriptions from a tree of PushPreferenceGroup nodes,
 * showing one group per activity instance and opening a new instance for each sub-group row. The
 * top-level launch checks Play services, shows a progress dialog and requests subscriptions in the
 * background; the callback builds the views on the UI thread, marks groups and items that hold
 * subscribed tokens, and removes stored keys for tokens no longer enabled. Each toggle is written
 * to AppPreferences at once, keyed by item key or group screen key, and that store is the state
 * all screens share. When the root screen pauses, or any screen after onLeaveScreen or
 * onCloseScreen, the enabled tokens are collected and sent through PushTagManager.
 */
package de.tordevo.android.app.spon.push;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseActivity;

import app.util2.FeatureFlags;

import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.layout.BoldFontSpan;
import de.tordevo.android.app.spon.layout.RegularFontSpan;
import de.tordevo.android.app.spon.push.fcm.PushSyncConstants;
import de.tordevo.android.app.spon.push.fcm.PushTagManager;

import app.push.PlayServicesErrorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import push.preferences.PushPreferenceBase;
import push.preferences.PushPreferenceGroup;
import push.preferences.PushPreferenceItem;
import push.preferences.PushTopicType;

import com.google.android.gms.common.GoogleApiAvailability;

import app.preferences.AppPreferences;

import subscriptions.PushSettings;
import subscriptions.SubscriptionListener;

import com.google.android.material.color.MaterialColors;

import app.util.ToastHelper;

import preference.BasePreference;
import preference.CheckPreference;
import preference.GroupPreference;
import preference.HeaderPreference;
import preference.SwitchPreference;

/**
 * Activity-based approach for displaying a settings screen for editorial push subscriptions.
 */
public class PushSettingsActivity extends BaseActivity implements SubscriptionListener, SwitchPreference.OnSwitchChangeListener,
        CheckPreference.OnCheckChangedListener, GroupPreference.OnScreenClickListener {

    private static final String TAG = "PushSettingsActivity";

    /**
     * Top of the preference tree: on sub-screens it comes from the repository in onCreate,
     * otherwise it is taken from the first group passed to onSubscriptionsLoaded.
     */
    private PushPreferenceGroup rootGroup = null;
    /**
     * Group this instance displays; it equals rootGroup only on the top screen, and that equality
     * decides whether onPause and onSwitchChanged sync tags.
     */
    private PushPreferenceGroup startGroup = null;
    /**
     * Subscribed tokens used to mark items as on; onSubscriptionsLoaded reloads it from
     * AppPreferences, and it is passed on to sub-screens as an ArrayList extra.
     */
    private List pushSubscriptions = null;

    /**
     * Set only by addOreoSettingsRow on the root screen from API 26 on; while null,
     * setOreoTitleEnabled does nothing.
     */
    LinearLayout oreoSettingsLayout = null;

    // Legacy sound and vibration switches
    private SwitchPreference soundPreference = null;
    /**
     * Both legacy switches are created only on the root screen before API 26 and stay null
     * elsewhere, so every use checks them for null first.
     */
    private SwitchPreference vibrationPreference = null;

    /**
     * Header row whose title shows the count of active tokens in startGroup.
     */
    private HeaderPreference headerPreference = null;

    /**
     * Holds the root group's master switch only; addGroupViews builds a local switch of the same
     * name for every group but stores it here only for the root.
     */
    private SwitchPreference masterSwitch = null;

    /**
     * Set once a non-null group has been loaded; onPause syncs nothing before that.
     */
    private boolean subscriptionsLoaded = false;
    /**
     * Set by onLeaveScreen or onCloseScreen so that a sub-screen also syncs tags when it pauses.
     */
    private boolean screenChanged = false;

    /**
     * Null whenever no dialog is showing; showProgressDialog relies on that to avoid stacking
     * dialogs.
     */
    private ProgressDialog progressDialog = null;
    private AsyncTask loadTask;

    @Override
    public int getLayoutResId() {
        return de.android.elffreunde.R.layout.activity_push_settings;
    }

    // A group with a master switch is only enabled while that switch is on.
    private boolean isGroupEnabled(PushPreferenceGroup group) {
        // A group without a master switch (isScreenEnabled false) always counts as enabled.
        if (group.isScreenEnabled()) {
            return isMasterOn(group);
        } else return true;
    }

    /**
     * Target of the Play services error dialog's click callback; any click closes the screen
     * because nothing can load without the services.
     */
    private void finishOnDialogClick(DialogInterface di,int i) {
        finish();
    }

    /**
     * Recursively sets each item's checked state to whether its token is in pushSubscriptions. A
     * visible group is a single-item wrapper shown as one check row in its parent's list, so the
     * master switch that governs it is its parent's. For example, with pushSubscriptions holding
     * only token "a", item "a" is set on and item "b" off, unless the governing master is off;
     * then the whole subtree is left unchanged.
     */
    private void applyPreferenceStates(PushPreferenceGroup group) {

        PushPreferenceGroup checkGroup;

        if (group.isVisible()) {
            checkGroup = group.getParent();
        } else {
            checkGroup = group;
        }

        if (!checkGroup.isScreenEnabled() || isMasterOn(checkGroup)) {
            for (PushPreferenceBase child : (Collection<PushPreferenceBase>) group.getChildren().values()) {
                if (child instanceof PushPreferenceGroup) {
                    applyPreferenceStates((PushPreferenceGroup) child);
                } else {
                    PushPreferenceItem item = (PushPreferenceItem) child;
                    if (pushSubscriptions.contains(item.getToken())) {
                        setPreferenceValue(item,true);
                    } else {
                        setPreferenceValue(item,false);
                    }
                }
            }
        }
    }

    /**
     * Runs on the AsyncTask's background thread; the weak reference lets the activity be garbage
     * collected, so the result may arrive when no screen is left to receive it.
     */
    private void registerListener() {
        WeakReference listener = new WeakReference(this);
        getSubscriptionManager().requestSubscriptions(listener);
    }

    // Method to set the preference state, whether it is currently visible or not
    private void setPreferenceValue(PushPreferenceBase preference, boolean state) {

        // Updates the row on this screen if one is bound to the model; otherwise the value goes
        // straight to AppPreferences under the group's screen key or the item's key, and a screen
        // built later reads it from there.
        if (preference != null) {
            BasePreference pref = findPreferenceView(preference);
            if (pref != null) {
                Log.d(TAG, "Preference visible. Set value to: " + state);
                if (pref instanceof SwitchPreference) {
                    ((SwitchPreference) pref).setChecked(state);
                }
                if (pref instanceof CheckPreference) {
                    ((CheckPreference) pref).setChecked(state);
                }
            } else {
                String preferenceKey = "";
                if (preference instanceof PushPreferenceGroup) {
                    preferenceKey = ((PushPreferenceGroup)preference).getScreenKey();
                    Log.d(TAG, "Preference not visible. Storing preference key: " + preferenceKey + " - value: " + state);
                } else {
                    preferenceKey = ((PushPreferenceItem)preference).getKey();
                }
                AppPreferences.setPushPreferenceBoolean(preferenceKey,state);
            }
        }
    }

    private void setChildrenEnabled(boolean enabled) {
        // Only direct children of settings_view are visited, so separators and other plain views
        // are skipped by the BasePreference check.
        LinearLayout settingsView = (LinearLayout) findViewById(de.android.elffreunde.R.id.settings_view);
        if (settingsView != null) {
            for (int i=0;i<settingsView.getChildCount();i++) {
                View preferenceView = settingsView.getChildAt(i);
                if (preferenceView instanceof BasePreference) {
                    BasePreference childPreference = (BasePreference)preferenceView;
                    if (childPreference instanceof SwitchPreference && ((SwitchPreference) childPreference).isMasterSwitch()) {
                        // master switches stay enabled
                    } else {
                        // We have to disable the group, do this either on the check preference or the group preference.
                        if (enabled) {
                            childPreference.enableChildren();
                        } else {
                            childPreference.disableChildren();
                        }

                    }
                }
            }
        }
    }

    private void showProgressDialog() {

        // Makes repeated calls harmless: while a dialog is showing, no second one is created.
        if (progressDialog != null) {
            return;
        }

        // A dialog is not opened for an activity that is already closing.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this, de.android.elffreunde.R.style.CustomAppTheme_ProgressDialog);

            CharSequence titleText = new BoldFontSpan(getString(de.android.elffreunde.R.string.push_configure));
            progressDialog.setTitle(titleText);

            CharSequence messageText = new RegularFontSpan(getString(de.android.elffreunde.R.string.push_please_wait));
            progressDialog.setMessage(messageText);

            progressDialog.setIndeterminate(true);
            // Cancelling with back closes the whole screen, since it has nothing to show until
            // subscriptions arrive.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            progressDialog.show();
        }
    }


    private void dismissProgressDialog() {
        // Clearing the field lets a later showProgressDialog create a fresh dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void refreshAllViews() {
        // Order matters: applyGroupSettings first switches on and stores the masters of groups
        // holding subscriptions, so applyPreferenceStates then finds those masters on and checks
        // the items; stale keys are pruned before the counts are taken.
        applyGroupSettings(rootGroup);
        applyPreferenceStates(rootGroup);
        cleanupStalePreferences();
        updateSubscriptionDescriptions(startGroup);
    }

    /**
     * On recreation the saved state replaces the intent extras; onSaveInstanceState stores
     * startingGroupName, so a recreated screen with a loaded group also takes the sub-screen path
     * below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }

        if (extras != null) {
            String startingGroupName = extras.getString("startingGroupName");
            Log.d(TAG, "startingGroupName: " + startingGroupName);

            // Sub-screen path: the tree is already in the repository, so views are built at once
            // without the dialog and with success false, which skips refreshAllViews. A null
            // lookup result makes onSubscriptionsLoaded show a failure toast and finish.
            if (startingGroupName != null) {
                rootGroup = getSubscriptionManager().getRootGroup();
                startGroup = (PushPreferenceGroup) getSubscriptionManager().findPreferenceByName(startingGroupName);
                pushSubscriptions = extras.getStringArrayList("pushsubscriptions");

                onSubscriptionsLoaded(startGroup,false);
            }
        }

        // rootGroup is still null only on a fresh top-level launch without a starting group.
        if (rootGroup == null) {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainApplication.getInstance().getApplicationContext());
            // 0 is the Play services success result code; any other code shows the platform error
            // dialog instead of loading.
            if (resultCode == 0) {
                showProgressDialog();

                loadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {
                            // keeps the progress dialog visible for a moment
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // onDestroy cancels with interruption, which can end the sleep early; the
                        // check then keeps a closed screen from requesting subscriptions.
                        if (!isCancelled()) {
                            registerListener();
                        }
                        return null;
                    }
                }.execute();
            } else {
                PlayServicesErrorDialog.showErrorDialog(this, resultCode,
                        this::finishOnDialogClick,false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling and dismissing here keeps the background request from starting after
        // destruction and keeps the dialog window from staying attached to a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including home or up, simply closes this screen.
        Log.d(TAG, "Item selected: " + item.getItemId());
        finish();
        return true;
    }

    protected Intent createSettingsIntent() {
        // Sub-screens are opened through this intent, so overriding it changes which activity
        // class shows them.
        return new Intent(this, PushSettingsActivity.class);
    }

    /**
     * Add the views for the passed group.
     */
    private void addGroupViews(PushPreferenceGroup group) {
        // Builds the rows for one group into settings_view: an optional master switch, root-only
        // sound and vibration or system-settings rows, a header, one row per child, then a
        // trailing spacer. A child group that is visible is collapsed into a check row for its
        // first item; any other child group becomes a row that opens a new screen. Child rows are
        // disabled while the group's own master switch is off.
        LinearLayout preferenceContainer = findViewById(de.android.elffreunde.R.id.settings_view);

        SwitchPreference masterSwitch = createMasterSwitch(group, getString(de.android.elffreunde.R.string.push_activate));
        // A master switch row appears only for a group that has a screen key and is not a
        // collapsed single-item wrapper.
        if (!group.isVisible() && group.isScreenEnabled()) {
            preferenceContainer.addView(masterSwitch);
        }

        if (group.isRoot()) {
            this.masterSwitch = masterSwitch;
            if (FeatureFlags.isBeforeApi26()) {
                soundPreference = createLegacySwitch(getString(de.android.elffreunde.R.string.legacy_push_sound_settings_title),
                        getString(de.android.elffreunde.R.string.legacy_push_sound_settings_description),
                        "push_play_sound");
                vibrationPreference = createLegacySwitch(getString(de.android.elffreunde.R.string.legacy_push_vibration_settings_title),
                        getString(de.android.elffreunde.R.string.legacy_push_vibration_settings_description),
                        "push_vibrate");

                preferenceContainer.addView(soundPreference);
                getLayoutInflater().inflate(de.android.elffreunde.R.layout.dotted_line_separator,
                        preferenceContainer);
                preferenceContainer.addView(vibrationPreference);

                soundPreference.setChecked(AppPreferences.isC2dmSoundEnabled());
                vibrationPreference.setChecked(AppPreferences.isC2dmVibrateEnabled());
                
            }
            else {
                addOreoSettingsRow(preferenceContainer);
            }

            // Before API 26 the legacy switches follow the master switch; from API 26 on they are
            // null, so the system-settings row is dimmed or restored instead.
            if (masterSwitch.isSwitchChecked() && soundPreference != null && vibrationPreference != null) {
                soundPreference.enableChildren();
                vibrationPreference.enableChildren();
            }
            else if (soundPreference != null && vibrationPreference != null) {
                soundPreference.disableChildren();
                vibrationPreference.disableChildren();
            }
            else if (masterSwitch.isSwitchChecked()) {
                setOreoTitleEnabled(true);
            }
            else {
                setOreoTitleEnabled(false);
            }
        }

        headerPreference = createHeaderPreference(null);
        preferenceContainer.addView(headerPreference);

        int counter = -1;
        int numberOfChildren = group.getChildren().size();
        // Separator example: with three children, counter runs 0, 1, 2 and a dotted line is added
        // after the first two rows but not after the last; a single child gets none.
        for (String key : (Set<String>) group.getChildren().keySet()) {

            counter += 1;
            PushPreferenceBase child = (PushPreferenceBase) group.getChildren().get(key);

            if (child instanceof PushPreferenceItem) {
                PushPreferenceItem childItem = (PushPreferenceItem) child;
                // The enabled flag comes from this screen's group, not from the child, so every
                // row is dimmed while this group's master switch is off.
                preferenceContainer.addView(createItemPreference(childItem,isGroupEnabled(group)));
            } else {
                PushPreferenceGroup childGroup = (PushPreferenceGroup) child;
                // Check if group only contains one single subject.
                if (childGroup.isVisible()) {
                    // firstKey requires the children map to be sorted; a visible group is rendered
                    // only through its first child.
                    String onlyChildKey = (String)childGroup.getChildren().firstKey();
                    PushPreferenceItem childItem = (PushPreferenceItem)childGroup.getChildren().get(onlyChildKey);
                    preferenceContainer.addView(createItemPreference(childItem,isGroupEnabled(group)));
                } else {
                    preferenceContainer.addView(createGroupPreference(childGroup,isGroupEnabled(group)));
                }
            }

            if (counter < (numberOfChildren - 1) && numberOfChildren > 1) {
                getLayoutInflater().inflate(de.android.elffreunde.R.layout.dotted_line_separator, preferenceContainer);
            }
        }

        getLayoutInflater().inflate(de.android.elffreunde.R.layout.settings_separator_big_invisible, preferenceContainer);
    }

    private void addOreoSettingsRow(LinearLayout parent) {

        // With attachToRoot true, inflate returns the parent container, so the lookups below
        // search the whole container for the row's views.
        View oreoLayout = getLayoutInflater().inflate(de.android.elffreunde.R.layout.oreo_push_settings, parent,true);
        TextView settingsText = oreoLayout.findViewById(de.android.elffreunde.R.id.oreo_push_settings_title);
        settingsText.setText(getText(de.android.elffreunde.R.string.oreo_push_settings_title));

        TextView settingsDescription = oreoLayout.findViewById(de.android.elffreunde.R.id.oreo_push_settings_description);
        settingsDescription.setText(getText(de.android.elffreunde.R.string.oreo_push_settings_description));

        oreoSettingsLayout = oreoLayout.findViewById(de.android.elffreunde.R.id.oreo_push_settings_layout);
        oreoSettingsLayout.setClickable(true);
        oreoSettingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // These are the string forms of the platform's app notification settings action
                // and app package extra, opening the system page for this package.
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);
            }
        });
    }

    private boolean isSupportedSubscription(String tag) {
        // Limits cleanup to tags of this screen's content type: the editorial screen checks only
        // the editorial prefix, any other type checks the two sports prefixes.
        if (getContentType() == PushTopicType.EDITORIAL) {
            return tag.startsWith(PushTopicType.EDITORIAL.getPrefix());
        } else {
            return tag.startsWith(PushTopicType.SPORTS_TEAM.getPrefix()) ||
                    tag.startsWith(PushTopicType.SPORTS_MATCH.getPrefix());
        }
    }

    /**
     * Hook for the content type; it chooses the tag prefixes kept by cleanup and the source passed
     * to every tag sync.
     */
    protected PushTopicType getContentType() {
        return PushTopicType.EDITORIAL;
    }

    /**
     * Hook for the repository that supplies the tree, item lookups, enabled tokens and the
     * subscription request.
     */
    protected PushSettings getSubscriptionManager() {
        return MainApplication.getInstance().getEditorialRepository();
    }

    // Turns on every group in the tree that holds an active subscription.
    private void applyGroupSettings(PushPreferenceGroup group) {
        // Each group is handled before its sub-groups, walking the whole tree depth first.
        enableIfActive(group);

        for (PushPreferenceBase item : (Collection<PushPreferenceBase>) group.getChildren().values()) {
            if (item instanceof PushPreferenceGroup) {
                applyGroupSettings((PushPreferenceGroup) item);
            }
        }
    }

    /**
     * Removes stored push preference keys whose tag is not among the repository's enabled tokens.
     * Only keys with '>' as the fourth character are treated as item keys, and the text after it
     * is the tag; for example "abc>x.1" yields tag "x.1", is skipped when "x.1" lacks a supported
     * prefix, and is removed when "x.1" is not enabled.
     */
    private void cleanupStalePreferences() {
        List<String> activeSubscriptions = getSubscriptionManager().getEnabledTokens();
        Map pushPreferences = AppPreferences.getAllPushPreferences();
        Set<String> preferenceKeys = pushPreferences.keySet();

        for (String key : preferenceKeys) {
            // This evaluation is based on the common push item prefix
            if (key.length() > 3 && key.substring(3, 4).equals(">")) {
                String subscription = key.substring(4);
                if (!isSupportedSubscription(subscription)) {
                    continue;
                }
                if (!activeSubscriptions.contains(subscription)) {
                    Log.d(TAG, "cleanupScreenStatePreferences: removing preference "
                            + key + " for subscription " + subscription);
                    AppPreferences.removePushPreference(key);
                }
            }
        }
    }

    /**
     * Linear scan of the rows on this screen, matching by equals on the bound model; null means
     * the target has no row here, as for items on other screens.
     */
    private BasePreference findPreferenceView(PushPreferenceBase target) {

        LinearLayout preferenceContainer = findViewById(de.android.elffreunde.R.id.settings_view);
        if (preferenceContainer != null) {
            for (int i = 0; i < preferenceContainer.getChildCount(); i++) {
                View preferenceView = preferenceContainer.getChildAt(i);
                if (preferenceView instanceof BasePreference) {
                    BasePreference basePreference = (BasePreference) preferenceView;
                    if (basePreference.getPreference() != null && basePreference.getPreference().equals(target)) {
                        return basePreference;
                    }
               }
                
            }
        }

        return null;
    }

    /**
     * Looks only at direct item children, not nested groups, and as it goes sets each subscribed
     * item on, so calling it changes stored state as well as returning whether any item matched.
     */
    private boolean groupContainsActiveSubscription(PushPreferenceGroup group) {
        boolean overallResult = false;

        for (PushPreferenceBase child : (Collection<PushPreferenceBase>) group.getChildren().values()) {
            if (child instanceof PushPreferenceItem) {
                if (pushSubscriptions.contains(((PushPreferenceItem) child).getToken())) {
                    Log.d(TAG, "Group " + group.getName() + " contains subscription " + ((PushPreferenceItem) child).getToken());
                    overallResult = true;
                    setPreferenceValue(child, true);
                }
            }
        }
        return overallResult;
    }

    private boolean isMasterOn(PushPreferenceGroup group) {

        // Master state is read from the group's screen key, the same key createMasterSwitch and
        // onSwitchChanged use.
        return AppPreferences.isPushPreferenceEnabled(group.getScreenKey());
    }

    private boolean isPreferenceOn(String preferenceKey) {

        // Used with a raw children-map key instead of an item's own key.
        return AppPreferences.isPushPreferenceEnabled(preferenceKey);
    }

    private boolean isItemOn(PushPreferenceItem item) {

        return AppPreferences.isPushPreferenceEnabled(item.getKey());
    }

    private void enableGroup(PushPreferenceGroup group) {

        Log.d(TAG, "Enabling group: " + group.getName());
        if (group.isScreenEnabled()) {
            Log.d(TAG, "Group has master switch: " + group.getScreenKey() + " - We turn it on.");
            setPreferenceValue(group,true);

            AppPreferences.setPushPreferenceBoolean(group.getScreenKey(),true);
        }

        if (!group.isRoot()) {
            enableGroup(group.getParent());
        }
    }

    private void enableIfActive(PushPreferenceGroup group) {

        PushPreferenceGroup checkGroup;

        if (group.isVisible()) {
            checkGroup = group.getParent();
        } else {
            checkGroup = group;
        }

        if (groupContainsActiveSubscription(group)) {
            Log.d(TAG,"This group contains active subscriptions: " + checkGroup.getName());
            enableGroup(checkGroup);
        }
    }

    private void applyMasterToggle(boolean state) {
        // Called only on the root screen. Turning the master on sends all tokens collected from
        // the tree; turning it off sends an empty list. The ALWAYS behavior is passed so feedback
        // is shown for either result.
        if (soundPreference != null && vibrationPreference != null) {
            if (state) {
                soundPreference.enableChildren();
                vibrationPreference.enableChildren();
            } else {
                soundPreference.disableChildren();
                vibrationPreference.disableChildren();
            }
        } else {
            setOreoTitleEnabled(state);
        }
        List<String> activeTags = state ? collectActiveTags(rootGroup, null) : new ArrayList<>();
        PushTagManager.syncTagsForSources(activeTags,
               this.getContentType(), PushSyncConstants.PushToastBehavior.ALWAYS);
    }

    private void setOreoTitleEnabled(boolean enabled) {

        // Colors come from theme attributes; when disabled, title and description share the same
        // dim color.
        if (oreoSettingsLayout != null) {
            oreoSettingsLayout.setEnabled(enabled);

            TextView settingsText = oreoSettingsLayout.findViewById(de.android.elffreunde.R.id.oreo_push_settings_title);
            TextView settingsDescription = oreoSettingsLayout.findViewById(de.android.elffreunde.R.id.oreo_push_settings_description);

            int enabledTextColor = MaterialColors.getColor(settingsText, de.android.elffreunde.R.attr.colorLessDarkText);
            int disabledTextColor = MaterialColors.getColor(settingsText, de.android.elffreunde.R.attr.colorLessBrightText);
            int enabledDescriptionTextColor = MaterialColors.getColor(settingsText, de.android.elffreunde.R.attr.colorLeastBrightText);

            if (enabled) {
                settingsText.setTextColor(enabledTextColor);
                settingsDescription.setTextColor(enabledDescriptionTextColor);
            } else {
                settingsText.setTextColor(disabledTextColor);
                settingsDescription.setTextColor(disabledTextColor);
            }
        }
    }

    /**
     * Collects all enabled push items to a list of subscription tags. Does not add duplicates.
     */
    private List collectActiveTags(PushPreferenceGroup group, List tagList) {
        // Insertion order follows the children maps, and each contains check is a linear scan. A
        // null group only logs and returns the list it was given, or a new empty list.
        if (tagList == null) {
            tagList = new ArrayList();
        }

        if (group != null) {
            for (String key : (Set<String>) group.getChildren().keySet()) {
                PushPreferenceBase child = (PushPreferenceBase) group.getChildren().get(key);

                // A group whose master is off contributes nothing, including its nested groups, so
                // switching a master off drops its whole subtree from the result.
                if (group.isScreenEnabled() && !isMasterOn(group)) {
                  continue;
                }
                    
                if (child instanceof PushPreferenceItem) {
                    PushPreferenceItem childItem = (PushPreferenceItem) child;
                    if (isItemOn(childItem)) {
                        String subscription = childItem.getToken();
                        if (!tagList.contains(subscription)) {
                            tagList.add(subscription);
                        }
                    }
                } else {
                    PushPreferenceGroup subGroup = (PushPreferenceGroup) child;
                    if (subGroup.isVisible()) {
                        String onlyChildKey = (String)subGroup.getChildren().firstKey();
                        PushPreferenceItem childItem = (PushPreferenceItem)subGroup.getChildren().get(onlyChildKey);
                        if (isPreferenceOn(onlyChildKey)) {
                            String subscription = childItem.getToken();
                            if (!tagList.contains(subscription)) {
                                tagList.add(subscription);
                            }
                        }
                    } else {
                        tagList = collectActiveTags(subGroup, tagList);
                    }
                }
            }
        } else {
            Log.i(TAG,"Group is null.");
        }

        return tagList;
    }

    private void updateSubscriptionDescriptions(PushPreferenceGroup group) {

        int subscriptionCount;
        String message;

        // The header shows the count for the displayed group and each group row shows the count
        // for its own group, counting distinct tokens. For example, two enabled items give "2
        // ausgewählt" and none gives "keine ausgewählt".
        if (group != null && headerPreference != null) {
            subscriptionCount = collectActiveTags(group, null).size();
            message = subscriptionCount == 0 ? "keine ausgewählt" : subscriptionCount + " ausgewählt";
            headerPreference.setTitle(message);
        }

        LinearLayout settingsView = (LinearLayout) findViewById(de.android.elffreunde.R.id.settings_view);
        if (settingsView != null) {
            for (int i=0;i<settingsView.getChildCount();i++) {
                View preferenceView = settingsView.getChildAt(i);
                if (preferenceView instanceof GroupPreference) {
                    GroupPreference groupPreference = (GroupPreference)preferenceView;
                    subscriptionCount = collectActiveTags((PushPreferenceGroup)groupPreference.getPreference(), null).size();
                    message = subscriptionCount == 0 ? "keine ausgewählt" : subscriptionCount + " ausgewählt";
                    groupPreference.setDescription(message);
                }
            }
        }
    }

    private HeaderPreference createHeaderPreference(String header) {
        // The header starts with the null title passed in; updateSubscriptionDescriptions fills in
        // the count later.
        HeaderPreference preference = new HeaderPreference(this);
        preference.setTitle(header);
        return preference;
    }

    private CheckPreference createCheckPreference(PushPreferenceItem item) {

        // The initial checked state comes from the stored item key, and bind wires the row back to
        // onCheckChanged.
        CheckPreference checkPreference = new CheckPreference(this);
        checkPreference.setTitle(item.getName());
        checkPreference.setDescription(item.getDescription());

        checkPreference.setChecked(AppPreferences.isPushPreferenceEnabled(item.getKey()));

        checkPreference.bind(item, this);
        return checkPreference;
    }

    private CheckPreference createItemPreference(PushPreferenceItem item, boolean itemStatus) {

        CheckPreference checkPreference = createCheckPreference(item);

        // A row under a switched-off master is built disabled but keeps its stored checked state.
        if (!itemStatus) checkPreference.disableChildren();

        return checkPreference;
    }

    private GroupPreference createGroupPreference(PushPreferenceGroup group, boolean groupStatus) {

        GroupPreference groupPreference = new GroupPreference(this);
        groupPreference.setTitle(group.getName());
        groupPreference.setDescription(null);
        // The description starts null and is filled with the count by
        // updateSubscriptionDescriptions.
        groupPreference.bind(group, this);

        if (!groupStatus) groupPreference.disableChildren();

        return groupPreference;
    }

    private SwitchPreference createMasterSwitch(PushPreferenceGroup group,String title) {
        // Its checked state comes from the group's screen key; binding the group is what lets
        // onSwitchChanged find that key again.
        SwitchPreference masterSwitch = new SwitchPreference(this);
        masterSwitch.setTitle(title);
        masterSwitch.setDescription(null);
        masterSwitch.setMasterSwitch(true);

        boolean state = AppPreferences.isPushPreferenceEnabled(group.getScreenKey());
        masterSwitch.setChecked(state);

        masterSwitch.bind(group,this);

        Log.d(TAG, "Creating master switch for key: " + group.getScreenKey() + " - value: " + state);
        return masterSwitch;
    }

    private SwitchPreference createLegacySwitch(String title, String description, String preferenceKey) {

        // Not bound to any group, so onSwitchChanged reads its stored key instead; the listener is
        // set directly because bind is not used.
        SwitchPreference legacySwitch = new SwitchPreference(this);
        legacySwitch.setTitle(title);
        legacySwitch.setDescription(description);
        legacySwitch.setKey(preferenceKey);
        legacySwitch.setMasterSwitch(false);
        legacySwitch.setChecked(AppPreferences.isPushPreferenceEnabled(preferenceKey));

        legacySwitch.setListener(this);
        return legacySwitch;
    }

    @Override
    public void onLeaveScreen() {
        // Lets onPause sync tags even on a sub-screen, whose startGroup is not the root.
        screenChanged = true;

        super.onLeaveScreen();
    }

    @Override
    public void onCloseScreen() {
        screenChanged = true;

        super.onCloseScreen();
    }

    @Override
    protected void onResume() {
        // Counts are refreshed on return because a sub-screen may have changed stored values.
        super.onResume();
        updateSubscriptionDescriptions(startGroup);
    }

    /**
     * The display name goes under startingGroupName because onCreate and findPreferenceByName look
     * groups up by it; the cast requires the subscription list to be an ArrayList.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String displayName = startGroup != null ? startGroup.getDisplayName() : null;
        String titleText = startGroup != null ? startGroup.getName() : null;
        outState.putString("startingGroupName",displayName);

        outState.putString("screenTitle",titleText);

        outState.putStringArrayList("pushsubscriptions", (ArrayList<String>) pushSubscriptions);
    }

    /**
     * Syncs only after loading, and only on the root screen or after a screen change. The legacy
     * switches are stored first. Tokens are collected only when the root master is on or the
     * screen changed; otherwise an empty list is sent. With FAILURE_ONLY, feedback appears only on
     * failure.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (subscriptionsLoaded && (rootGroup.equals(startGroup) || screenChanged)) {

            // Store the value to the shared preferences, if available
            if (soundPreference != null) {
                if (soundPreference.isSwitchChecked()) {
                    AppPreferences.enableC2dmSound();
                } else {
                    AppPreferences.disableC2dmSound();
                }
            }
            if (vibrationPreference != null) {
                if (vibrationPreference.isSwitchChecked()) {
                    AppPreferences.enableC2dmVibrate();
                } else {
                    AppPreferences.disableC2dmVibrate();
                }
            }

            Log.d(TAG, "Submitting subscriptions to eThinking push.delivery.");
            List<String> activeTags = new ArrayList<>();
            if ((masterSwitch != null && masterSwitch.isSwitchChecked())  || screenChanged) {
               activeTags = collectActiveTags(rootGroup, null);
            }
            PushTagManager.syncTagsForSources(activeTags, this.getContentType(),
                    PushSyncConstants.PushToastBehavior.FAILURE_ONLY);
        }
    }

    /*********************************************************************************/
    /** Callback Methods                                                            **/
    /*********************************************************************************/

    /**
     * Called when either the subscription fails or succeeds.
     *
     * @param group default group
     */
    @Override
    public void onSubscriptionsRetrieved(PushPreferenceGroup group) {
        // Unlike the sub-screen path in onCreate, passing true runs refreshAllViews after the
        // views are built.
        onSubscriptionsLoaded(group, true);
    }

    private void onSubscriptionsLoaded(PushPreferenceGroup group, boolean success) {

        // Views may only be touched on the main thread, and the callback thread is not fixed, so
        // the work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (group != null) {

                    Log.d(TAG,"Subscriptions received. Root: " + group.getName());
                    // A sub-screen already has the root from the repository, so only a top-level
                    // load sets it here.
                    if (rootGroup == null) {
                        rootGroup = group;
                    }
                    startGroup = group;

                    subscriptionsLoaded = true;
                    pushSubscriptions = AppPreferences.getSubscribedTags();
                    addGroupViews(startGroup);
                    if (success) refreshAllViews();
                    dismissProgressDialog();
                } else {
                    Log.e(TAG,"Unable to get subscriptions.");
                    ToastHelper.showShortToast(PushSettingsActivity.this.getApplicationContext(), de.android.elffreunde.R.string.push_failure_configure);
                    PushSettingsActivity.this.finish();
                }
            }
        });
    }

    /**
     * Called when a switch preference changes.
     *
     * @param state true if on, false if off
     */
    @Override
    public void onSwitchChanged(SwitchPreference preference, boolean state) {
        // Master switches are keyed by their group's screen key and legacy switches by their own
        // key. Comparing with the stored value first ignores events that do not change anything.
        // Only a master change updates counts and row states, and only the root master also syncs
        // tags immediately.
        Log.d(TAG, "Custom preference switch change (" + preference.getTitle() + "): " + state);

        String preferenceKey;
        if (preference.isMasterSwitch()) {
            preferenceKey = preference.getPreference().getScreenKey();
        } else {
            preferenceKey = preference.getKey();
        }

        if (AppPreferences.isPushPreferenceEnabled(preferenceKey) != state) {
            Log.d(TAG, "New value for this switch: " + state);

            AppPreferences.setPushPreferenceBoolean(preferenceKey,state);

            if (preference.isMasterSwitch()) {
                updateSubscriptionDescriptions(startGroup);
                setChildrenEnabled(state);
                if (rootGroup.equals(startGroup)) {
                    applyMasterToggle(state);
                }
            }
        } else {
            Log.d(TAG, "No change detected for this switch.");
        }
    }

    /**
     * Called when a group preference is clicked.
     */
    @Override
    public void onScreenClicked(GroupPreference groupPreference) {
        // Opens a new instance for the clicked group, passing the display name for the lookup, the
        // name as the title and the current subscription list.
        Log.d(TAG, "Custom preference screen click (" + groupPreference.getTitle() + "), switch to group: " + groupPreference.getPreference().getName());

        Intent intent = createSettingsIntent();
        intent.putExtra("startingGroupName", groupPreference.getPreference().getDisplayName());
        intent.putExtra("screenTitle",groupPreference.getPreference().getName());
        intent.putExtra("pushsubscriptions", (ArrayList<String>) pushSubscriptions);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Called when a check preference changes.
     */
    @Override
    public void onCheckChanged(CheckPreference checkPreference, boolean checked) {
        // The same token can appear under several groups, so every item sharing it gets the new
        // value and they stay in step. Tags are not synced here; that happens in onPause.
        Log.d(TAG, "Custom preference check box change (" + checkPreference.getTitle() + "): " + checked);

        PushPreferenceItem preferenceItem = checkPreference.getPreference();

        List<PushPreferenceItem> pushItems = getSubscriptionManager().getItemsForToken(preferenceItem.getToken());
        for (PushPreferenceItem item : pushItems) {
            AppPreferences.setPushPreferenceBoolean(item.getKey(),checked);
        }

        updateSubscriptionDescriptions(startGroup);
    }
}
