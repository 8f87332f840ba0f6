/*
 * Static accessors over Android SharedPreferences, where each getter reads one key with a fixed
 * default and each setter writes one key and commits with apply(). Most values live in a default
 * store whose name is the package name plus PreferencesBase.Keys.postfix(); push switches, widget
 * feed items and widget configuration each use their own package-prefixed store, and hasAuthId
 * reads a separately named store. Tag lists are saved as a single "#"-joined string and split back
 * on "#" when read. Every call resolves its store through MainApplication.getInstance(), so the
 * application instance must exist before any method here runs.
 */
package app.preferences;

import prompt.AppRatingStatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.audio.AudioRequest;
import utils.ListMatcher;

import de.tordevo.android.app.spon.application.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.PreferencesBase;
import app.util2.StringUtils;

public abstract class AppPreferences extends PreferencesBase {

	/**
	 * apply() updates the in-memory value at once and writes to disk in the background, so a read
	 * straight after this call already sees the new timestamp.
	 */
	public static void setUpdateBillingTimestamp(final long date) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("update_billing_timestamp", date);
		e.apply();
	}

	/**
	 * An unset timestamp reads as 0, the epoch, which compares as earlier than any real time
	 * value.
	 */
	public static long getUpdateBillingTimestamp() {
		return getDefaultPreferences().getLong("update_billing_timestamp", 0);
	}

	/**
	 * The constant's name is stored, not its ordinal, so reordering the enum keeps stored values
	 * readable; a null argument throws NullPointerException at name().
	 */
	public static void setAppRatingStatus(final AppRatingStatus appRatingStatus) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("app_rating_dialog_status", appRatingStatus.name());
		e.apply();
	}

	public static AppRatingStatus getAppRatingStatus() {
		final String rawStatus = getDefaultPreferences().getString("app_rating_dialog_status", null);
		if (rawStatus == null)
			return AppRatingStatus.UNINITIALIZED;
		// valueOf throws IllegalArgumentException for a name that matches no constant, e.g. one
		// stored before a constant was renamed; that case falls back to UNINITIALIZED, just like a
		// missing value.
		try {
			return AppRatingStatus.valueOf(rawStatus);
		} catch (IllegalArgumentException ignored) {
			return AppRatingStatus.UNINITIALIZED;
		}
	}

	public static void setAppRatingDialogTimestamp(final long date) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("app_rating_dialog_timestamp", date);
		e.apply();
	}

	public static long getAppRatingDialogTimestamp() {
		return getDefaultPreferences().getLong("app_rating_dialog_timestamp", 0);
	}

	/**
	 * Push switches sit in their own store under keys chosen by the caller; any key never written
	 * reads as false.
	 */
	public static void setPushPreferenceBoolean(final String key, final boolean value) {
		final SharedPreferences.Editor e = getPushScreenPreferences().edit();
		e.putBoolean(key, value);
		e.apply();
	}

	public static boolean isPushPreferenceEnabled(final String key) {
		return getPushScreenPreferences().getBoolean(key, false);
	}

	public static void removePushPreference(final String key) {
		final SharedPreferences.Editor e = getPushScreenPreferences().edit();
		e.remove(key);
		e.apply();
	}

	/**
	 * Returns every entry of the push store; Android documents that the returned map must not be
	 * modified.
	 */
	public static Map<String, ?> getAllPushPreferences() {
		return getPushScreenPreferences().getAll();
	}

	/**
	 * Expects a string that is already "#"-joined, since getSubscribedTags splits the stored value
	 * on "#".
	 */
	public static void setSubscribedTags(final String value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("subscribed_tags", value);
		e.apply();
	}

	public static List<String> getSubscribedTags() {
		final String value = getDefaultPreferences().getString("subscribed_tags", null);
		// split drops trailing empty strings, so "a#b#" gives [a, b], but "a##b" keeps the empty
		// middle entry, and "" gives [""], which hasTags treats as no tags.
		final String[] tags = (value != null) ? value.split("#") : null;
		// Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add to or
		// remove from the result.
		return (hasTags(tags)) ? new ArrayList<>(Arrays.asList(tags)) : new ArrayList<>();
	}

	public static void setPushTagsForRegisterWorker(final List<String> tags) {
		// A null list stores null, which reads back as absent, and an empty list joins to "",
		// which hasTags rejects; both come back as an empty list.
		final String tagsJoined = (tags != null) ? String.join("#", tags) : null;
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("push_tags_for_register_absolute_push_tags_worker", tagsJoined);
		e.apply();
	}

	public static List<String> getPushTagsForRegisterWorker() {
		final String tagsJoined = getDefaultPreferences().getString("push_tags_for_register_absolute_push_tags_worker", null);
		final String[] tags = (tagsJoined != null) ? tagsJoined.split("#") : null;
		return (hasTags(tags)) ? new ArrayList<>(Arrays.asList(tags)) : new ArrayList<>();
	}

	// A single empty entry (from splitting an empty string) counts as no tags
	private static boolean hasTags(final String[] tags) {
		return (tags != null) && !(tags.length == 1 && tags[0].isEmpty());
	}

	public static void setPushInitialDefaultTagsPending(boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("push_is_initial_default_tags_pending", value);
		e.apply();
	}

	public static boolean isPushInitialDefaultTagsPending() {
		return getDefaultPreferences().getBoolean("push_is_initial_default_tags_pending", false);
	}

	public static void setHasSeenPushPermissionDialog(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("has_seen_push_permission_dialog", value);
		e.apply();
	}

	public static boolean hasSeenPushPermissionDialog() {
		return getDefaultPreferences().getBoolean("has_seen_push_permission_dialog", false);
	}

	/**
	 * Builds the same text as String.join("#", tags); a null list throws NullPointerException, and
	 * an empty list stores "", which getPushPendingOnboardingTags reads back as an empty list.
	 */
	public static void setPushPendingOnboardingTags(List<String> tags) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			sb.append(tags.get(i));
			if (i < (tags.size() - 1)) {
				sb.append("#");
			}
		}

		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("push_pending_onboarding_tags", sb.toString());
		e.apply();
	}

	/**
	 * Same joining as the onboarding tags, stored under its own key and read back by
	 * getPushPendingNotToBeSubscribedTags.
	 */
	public static void setPushPendingNotToBeSubscribedTags(List<String> tags) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			sb.append(tags.get(i));
			if (i < (tags.size() - 1)) {
				sb.append("#");
			}
		}

		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("push_pending_not_to_be_subscribed_tags", sb.toString());
		e.apply();
	}

	/**
	 * Merges into the stored list rather than replacing it: existing tags keep their order and new
	 * ones are appended.
	 */
	public static void addHandledDefaultPushTags(List<String> tags) {
		final List<String> seen = getHandledDefaultPushTags();
		final List<String> toStore = new ArrayList<>(seen);
		for (final String tag : tags) {
			// The check runs against toStore, which already holds the tags added earlier in this
			// loop, so a tag repeated in the argument is stored once, e.g. stored [a] plus [b, a,
			// b] gives a#b.
			if (!ListMatcher.containsEntry(tag, toStore)) {
				toStore.add(tag);
			}
		}

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < toStore.size(); i++) {
			sb.append(toStore.get(i));
			if (i < (toStore.size() - 1)) {
				sb.append("#");
			}
		}

		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("handled_default_push_tags", sb.toString());
		e.apply();
	}

	public static void setNextFcmTokenRefreshTimestamp(long timestamp) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("next_fcm_token_refresh_timestamp", timestamp);
		e.apply();
	}

	public static long getNextFcmTokenRefreshTimestamp() {
		return getDefaultPreferences().getLong("next_fcm_token_refresh_timestamp", 0);
	}

	public static void setNextPushUpdateTimestamp(long timestamp) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("next_push_update_timestamp", timestamp);
		e.apply();
	}

	public static long getNextPushUpdateTimestamp() {
		return getDefaultPreferences().getLong("next_push_update_timestamp", 0);
	}

	/**
	 * One-way flag; no method here ever writes it back to false.
	 */
	public static void markFcmTokenSeen() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("fcm_has_seen_fcm_token", true);
		e.apply();
	}

	public static boolean hasSeenFcmToken() {
		return getDefaultPreferences().getBoolean("fcm_has_seen_fcm_token", false);
	}

	/**
	 * Defaults to "" rather than null, so callers can compare the result without a null check.
	 */
	public static String getFirebaseInAppMessageId() {
		return getDefaultPreferences().getString("firebase_in_app_message_id", "");
	}

	public static void setFirebaseInAppMessageId(String inAppMessageId) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("firebase_in_app_message_id", inAppMessageId);
		e.apply();
	}

	public static void setHasSeenOnboardingAppStart(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("has_seen_onboarding_app_start", value);
		e.apply();
	}

	public static boolean hasSeenOnboardingAppStart() {
		return getDefaultPreferences().getBoolean("has_seen_onboarding_app_start",false);
	}

	/**
	 * Unlike getSubscribedTags, this reader drops every empty entry, so "a##b" gives [a, b] and an
	 * unset key gives an empty list.
	 */
	public static List<String> getHandledDefaultPushTags() {
		final List<String> result = new ArrayList<>();

		final String value = getDefaultPreferences().getString("handled_default_push_tags", "");
		if (!value.isEmpty()) {
			for (final String tag : value.split("#")) {
				if (!tag.isEmpty()) {
					result.add(tag);
				}
			}
		}

		return result;
	}

	/**
	 * Same parsing as getHandledDefaultPushTags, applied to the value written by
	 * setPushPendingOnboardingTags.
	 */
	public static List<String> getPushPendingOnboardingTags() {
		final List<String> result = new ArrayList<>();

		final String value = getDefaultPreferences().getString("push_pending_onboarding_tags", "");
		if (!value.isEmpty()) {
			for (final String tag : value.split("#")) {
				if (!tag.isEmpty()) {
					result.add(tag);
				}
			}
		}

		return result;
	}

	/**
	 * Same parsing again, for the value written by setPushPendingNotToBeSubscribedTags.
	 */
	public static List<String> getPushPendingNotToBeSubscribedTags() {
		final List<String> result = new ArrayList<>();

		final String value = getDefaultPreferences().getString("push_pending_not_to_be_subscribed_tags", "");
		if (!value.isEmpty()) {
			for (final String tag : value.split("#")) {
				if (!tag.isEmpty()) {
					result.add(tag);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing is stored; its writer is setNewC2dmToken, further down.
	 */
	public static String getNewC2dmToken() {
		return getDefaultPreferences().getString("new_c2dm_token", null);
	}

	// --- FONT SIZE ---

	public static void setFontSize(final String fontSize) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("font_size", fontSize);
		e.apply();
	}

	/**
	 * Returns null when unset, so the caller picks the default size.
	 */
	public static String getFontSize() {
		return getDefaultPreferences().getString("font_size", null);
	}

	// --- Install Referrer ---

	public static void setInstallReferrer(final String value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("install_referrer", value);
		e.apply();
	}

	public static String getInstallReferrer() {
		return getDefaultPreferences().getString("install_referrer", null);
	}

	public static void setInstallReferrerInfoStored(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("is_install_referrer_info_stored", value);
		e.apply();
	}

	public static boolean isInstallReferrerInfoStored() {
		return getDefaultPreferences().getBoolean("is_install_referrer_info_stored", false);
	}

	// Counts number of stored Install Referrer, for sanity check

	public static void incrementInstallReferrerSanityCounter() {
		// An unset counter reads as 0, so the first call stores 1.
		final int value = getInstallReferrerSanityCounter() + 1;
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("install_referrer_sanity_counter", value);
		e.apply();
	}

	public static int getInstallReferrerSanityCounter() {
		return getDefaultPreferences().getInt("install_referrer_sanity_counter", 0);
	}

	// Counter for push notification permission dialog

	public static boolean incrementAndCheckPushPermissionDialogCounter() {
		// -1 marks a counter that has never been reset: until resetPushPermissionDialogCounter
		// stores 0, every call returns false and writes nothing.
		final int current = getDefaultPreferences().getInt("push_permission_dialog_counter", -1);
		if (current == -1) {
			return false;
		}

		final int updated = current + 1;
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("push_permission_dialog_counter", updated);
		e.apply();

		// After a reset, calls store 1, 2, 3 and so on; the fifth call stores 5 and returns false,
		// and the sixth stores 6 and returns true. The count keeps growing, so the result stays
		// true until the next reset.
		return (updated > 5);
	}

	public static void resetPushPermissionDialogCounter() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("push_permission_dialog_counter", 0);
		e.apply();
	}

	// --- WIDGET ---

	public static void setSmallWidgetFeedItems(final List<String> serializedFeedItems) {
		// One key per index, all written through a single editor so they apply together; keys at
		// indexes at or beyond the list size, left by a longer earlier list, are not removed.
		final SharedPreferences.Editor e = getWidgetCachePreferences().edit();
		for (int i = 0; i < serializedFeedItems.size(); i++) {
			e.putString("small_widget_feed_item_" + i, serializedFeedItems.get(i));
		}
		e.apply();
	}

	/**
	 * Returns null for an index that was never written.
	 */
	public static String getSmallWidgetFeedItem(final int index) {
		return getWidgetCachePreferences().getString("small_widget_feed_item_" + index, null);
	}

	public static void setLargeWidgetFeedItems(final List<String> serializedFeedItems) {
		final SharedPreferences.Editor e = getWidgetCachePreferences().edit();
		for (int i = 0; i < serializedFeedItems.size(); i++) {
			e.putString("large_widget_feed_item_" + i, serializedFeedItems.get(i));
		}
		e.apply();
	}

	public static String getLargeWidgetFeedItem(final int index) {
		return getWidgetCachePreferences().getString("large_widget_feed_item_" + index, null);
	}

	/**
	 * The store name is the package name with the suffix appended directly, with no separator
	 * between them.
	 */
	private static SharedPreferences getPushScreenPreferences() {
		return MainApplication.getInstance().getSharedPreferences(MainApplication.getInstance().getPackageName() + "push_screen_preferences", Context.MODE_PRIVATE);
	}

	private static SharedPreferences getWidgetCachePreferences() {
		return MainApplication.getInstance().getSharedPreferences(MainApplication.getInstance().getPackageName() + "widget_cache_name_postfix", Context.MODE_PRIVATE);
	}

	/**
	 * The key name comes from PreferencesBase.Keys.baseKey(), the same call the setter uses, so
	 * both resolve to the same entry.
	 */
	public static String getBaseKeyValue() {
		return getDefaultPreferences().getString(PreferencesBase.Keys.baseKey(), null);
	}

	public static void setBaseKeyValue(final String baseKeyValue) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString(PreferencesBase.Keys.baseKey(), baseKeyValue);
		e.apply();
	}

	public static boolean isBaseFlagEnabled() {
		return getDefaultPreferences().getBoolean(PreferencesBase.Keys.baseFlag(), false);
	}

	public static void setBaseFlagValue(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean(PreferencesBase.Keys.baseFlag(), value);
		e.apply();
	}

	// --- ETHINKING ---

	public static boolean isSubscribeEthinkingTest() {
		return getDefaultPreferences().getBoolean("subscribe_ethinking_test", false);
	}

	public static void setSubscribeEthinkingTest(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("subscribe_ethinking_test", value);
		e.apply();
	}

	// --- AUDIO ---

	public static boolean isOfflineAudioAutoDownloadEnabled() {
		return getDefaultPreferences().getBoolean("offline_audio_auto_download_enabled", false);
	}

	public static void setOfflineAudioAutoDownloadEnabled(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("offline_audio_auto_download_enabled", value);
		e.apply();
	}

	public static boolean isAudioDeleteAlertEnabled() {
		return getDefaultPreferences().getBoolean("is_audio_delete_alert_enabled", true);
	}

	public static void setAudioDeleteAlertEnabled(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("is_audio_delete_alert_enabled", value);
		e.apply();
	}

	public static void setWasAudioDownloadWorkCancelled(final boolean wasCancelled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("was_audio_download_work_cancelled", wasCancelled);
		e.apply();
	}

	public static boolean isWasAudioDownloadWorkCancelled() {
		return getDefaultPreferences().getBoolean("was_audio_download_work_cancelled", false);
	}

	// Stored as six separator-joined fields, read back in the same order
	public static void setCachedOnDestroyAudioRequest(final AudioRequest audioRequest) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();

		// Storing null through putString acts like removing the key, so the getter afterwards
		// returns null.
		if (audioRequest != null) {
			// Fields are written as text in the order id, title, url, imageUrl, subtitle, offline;
			// a null field becomes the text "null", and offline becomes "true" or "false".
			final String data = audioRequest.getId() + "OV=I=XseparatorX=I=VO" + audioRequest.getTitle() + "OV=I=XseparatorX=I=VO" + audioRequest.getUrl() + "OV=I=XseparatorX=I=VO" + audioRequest.getImageUrl() + "OV=I=XseparatorX=I=VO" + audioRequest.getSubtitle() + "OV=I=XseparatorX=I=VO" + audioRequest.isOffline();
			e.putString("cached_on_destroy_audio_request", data);
		} else {
			e.putString("cached_on_destroy_audio_request", null);
		}

		e.apply();
	}

	public static AudioRequest getCachedOnDestroyAudioRequest() {
		final String data = getDefaultPreferences().getString("cached_on_destroy_audio_request", null);
		try {
			// When nothing usable is stored, null is returned without building a request.
			if (!StringUtils.isNullOrEmpty(data)) {
				final AudioRequest audioRequest = new AudioRequest();
				// A value split into fewer than six parts throws ArrayIndexOutOfBoundsException at
				// a missing index; the catch below logs it and null is returned.
				final String[] array = data.split("OV=I=XseparatorX=I=VO");
				audioRequest.setId(array[0]);
				audioRequest.setTitle(array[1]);
				audioRequest.setUrl(array[2]);
				audioRequest.setImageUrl(array[3]);
				audioRequest.setSubtitle(array[4]);
				// parseBoolean gives true only for "true" in any letter case; any other text gives
				// false.
				audioRequest.setOffline(Boolean.parseBoolean(array[5]));
				return audioRequest;
			}
		} catch (Exception e) {
			Log.e("logging_audio", "Error retrieving cached-on-destroy-AudioRequest: " + e);
		}
		return null;
	}

	public static void setHasSeenPodcastOnboarding(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("has_seen_podcast_onboarding", value);
		e.apply();
	}

	public static boolean hasSeenPodcastOnboarding() {
		return getDefaultPreferences().getBoolean("has_seen_podcast_onboarding",false);
	}

	public static void setHasSeenAudioSkipAlert(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("has_seen_audio_skip_alert", value);
		e.apply();
	}

	public static boolean hasSeenAudioSkipAlert() {
		return getDefaultPreferences().getBoolean("has_seen_audio_skip_alert", false);
	}

	// --- DARK MODE ---

	public static void setDarkModeCurrentSetting(final String value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("dark_mode_current_setting", value);
		e.apply();
	}

	public static String getDarkModeCurrentSetting() {
		// An unset value reads as "dark_mode_system".
		return getDefaultPreferences().getString("dark_mode_current_setting", "dark_mode_system");
	}

	public static boolean hasSeenDarkModeNotSupportedDialog() {
		return getDefaultPreferences().getBoolean("dark_mode_has_seen_not_supported_dialog", false);
	}

	public static void setHasSeenDarkModeNotSupportedDialog(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("dark_mode_has_seen_not_supported_dialog", value);
		e.apply();
	}

	public static long getAutoImagesDeleteAllTimestamp() {
		return getDefaultPreferences().getLong("auto_images_delete_all_timestamp", 0);
	}

	public static void setAutoImagesDeleteAllTimestamp(final long timestamp) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("auto_images_delete_all_timestamp", timestamp);
		e.apply();
	}

	public static long getAudiosAutoDeleteTimestamp() {
		return getDefaultPreferences().getLong("audios_auto_delete_timestamp", 0);
	}

	public static void setAudiosAutoDeleteTimestamp(final long timestamp) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("audios_auto_delete_timestamp", timestamp);
		e.apply();
	}

	// --- Google Play Services ---

	public static boolean isPlayServicesUpdateCheckEnabled() {
		// Defaults to true, so the check stays on until it is explicitly disabled.
		return getDefaultPreferences().getBoolean("pref_play_services_update_check_enabled_002", true);
	}

	public static void setPlayServicesUpdateCheckEnabled(final boolean value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("pref_play_services_update_check_enabled_002", value);
		e.apply();
	}

	public static int getPrefsVersionCode() {
		// Returns 0 when never stored; the name getter below returns "" in the same case.
		return getDefaultPreferences().getInt("PREFS_VERSION_CODE_KEY", 0);
	}

	public static void setPrefsVersionCode(final int value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("PREFS_VERSION_CODE_KEY", value);
		e.apply();
	}

	public static String getPrefsVersionName() {
		return getDefaultPreferences().getString("PREFS_VERSION_NAME_KEY", "");
	}

	public static void setPrefsVersionName(final String value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("PREFS_VERSION_NAME_KEY", value);
		e.apply();
	}

	public static void setNewC2dmToken(final String value) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("new_c2dm_token", value);
		e.apply();
	}

	/**
	 * Sound and vibrate both read as true when unset, so enable calls store the same value the
	 * absent state already reports.
	 */
	public static void disableC2dmSound() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("c2dm_sound", false);
		e.apply();
	}

	public static void enableC2dmSound() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("c2dm_sound", true);
		e.apply();
	}

	public static void disableC2dmVibrate() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("c2dm_vibrate", false);
		e.apply();
	}

	public static void enableC2dmVibrate() {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("c2dm_vibrate", true);
		e.apply();
	}

	public static boolean isC2dmVibrateEnabled() {
		return getDefaultPreferences().getBoolean("c2dm_vibrate", true);
	}

	public static boolean isC2dmSoundEnabled() {
		return getDefaultPreferences().getBoolean("c2dm_sound", true);
	}

	public static void removeBottomNavigationBadge(final String removeBadgeName) {
		// Android requires that the set returned by getStringSet is not modified, so a fresh set
		// is built and written back. Removing a name that is not present rewrites the same
		// contents, and an unset key ends up stored as an empty set.
		final Set<String> badges = getDefaultPreferences().getStringSet("bottom_navigation_badges", null);
		final Set<String> buffer = new HashSet<>();

		if (badges != null) {
			for (final String badge : badges) {
				if (!removeBadgeName.equals(badge)) {
					buffer.add(badge);
				}
			}
		}

		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putStringSet("bottom_navigation_badges", buffer);
		e.apply();
	}

	/**
	 * The stored set is copied before adding, for the same reason as above; adding a name that is
	 * already present leaves the set unchanged.
	 */
	public static void addBottomNavigationBadge(final String addBadgeName) {
		final Set<String> badges = getDefaultPreferences().getStringSet("bottom_navigation_badges", null);
		final Set<String> buffer = new HashSet<>();

		if (badges != null) {
			buffer.addAll(badges);
		}
		buffer.add(addBadgeName);

		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putStringSet("bottom_navigation_badges", buffer);
		e.apply();
	}

	public static Set<String> getBottomNavigationBadges() {
		final Set<String> stringSet = getDefaultPreferences().getStringSet("bottom_navigation_badges", null);
		if (stringSet != null) {
			// Returns the stored instance itself, not a copy, so callers must not modify it.
			return stringSet;
		} else {
			return new HashSet<>();
		}
	}

	public static void setOfflinePublicationsAutoDeleteEnabled(boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("offline_publications_auto_delete_enabled", enabled);
		e.apply();
	}

	public static void setOfflinePublicationsReadingPositionEnabled(boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("offline_publications_reading_position_enabled", enabled);
		e.apply();
	}

	public static boolean isOfflinePublicationsReadingPositionEnabled() {
		// Reading position defaults to true, while auto delete below defaults to false.
		return getDefaultPreferences().getBoolean("offline_publications_reading_position_enabled", true);
	}

	public static boolean isOfflinePublicationsAutoDeleteEnabled() {
		return getDefaultPreferences().getBoolean("offline_publications_auto_delete_enabled", false);
	}

	public static Boolean isDevCacheBusterEnabled() {
		return getDefaultPreferences().getBoolean("dev_cache_buster_enabled_763292", false);
	}

	public static void setDevCacheBusterEnabled(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("dev_cache_buster_enabled_763292", enabled);
		e.apply();
	}

	public static String getDevHomeUrl() {
		return getDefaultPreferences().getString("dev_home_url", "");
	}

	public static void setDevHomeUrl(final String url) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("dev_home_url", url);
		e.apply();
	}

	public static String getDevCmBaseUrl() {
		return getDefaultPreferences().getString("dev_cm_base_url", "");
	}

	public static void setDevCmBaseUrl(final String url) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("dev_cm_base_url", url);
		e.apply();
	}

	public static boolean isPlaylistSyncEnabled() {
		return getDefaultPreferences().getBoolean("playlist_sync_enabled", false);
	}

	public static void setPlaylistSyncEnabled(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("playlist_sync_enabled", enabled);
		e.apply();
	}

	public static long getPlaylistSyncTimestamp() {
		return getDefaultPreferences().getLong("playlist_sync_timestamp", 0);
	}

	public static void setPlaylistSyncTimestamp(final long timestamp) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putLong("playlist_sync_timestamp", timestamp);
		e.apply();
	}

	public static String getPlaylistSyncUuid() {
		return getDefaultPreferences().getString("playlist_sync_uuid", null);
	}

	public static void setPlaylistSyncUuid(final String uuid) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putString("playlist_sync_uuid", uuid);
		e.apply();
	}

	public static boolean isC2dmEnabled() {
		return getDefaultPreferences().getBoolean("c2dm", false);
	}

	public static void setC2dmEnabled(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("c2dm", enabled);
		e.apply();
	}

	public static int getC2dmHash() {
		return getDefaultPreferences().getInt("c2dm.hash", 0);
	}

	public static void setC2dmHash(final int hash) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("c2dm.hash", hash);
		e.apply();
	}

	public static int getDevVersionCode() {
		return getDefaultPreferences().getInt("dev_version_code_287543446", 0);
	}

	public static void setDevVersionCode(final int versionCode) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putInt("dev_version_code_287543446", versionCode);
		e.apply();
	}

	public static boolean isPersonalizeDev() {
		return getDefaultPreferences().getBoolean("personalize_dev_01289385834509", false);
	}

	public static void setPersonalizeDev(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("personalize_dev_01289385834509", enabled);
		e.apply();
	}

	public static boolean isPersonalizeIqdDev() {
		return getDefaultPreferences().getBoolean("personalize_iqd_dev_55321753903327", false);
	}

	public static void setPersonalizeIqdDev(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("personalize_iqd_dev_55321753903327", enabled);
		e.apply();
	}

	public static boolean isWebviewDebuggingEnabled() {
		return getDefaultPreferences().getBoolean("webview_debugging_enabled_73478563", false);
	}

	public static void setWebviewDebuggingEnabled(final boolean enabled) {
		final SharedPreferences.Editor e = getDefaultPreferences().edit();
		e.putBoolean("webview_debugging_enabled_73478563", enabled);
		e.apply();
	}

	/**
	 * Only changes to the widget-config store, such as those from setWidgetConfig, reach this
	 * listener; Android holds listeners weakly, so the caller must keep its own reference.
	 */
	public static void registerWidgetConfigListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getWidgetConfigPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	public static void unregisterWidgetConfigListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getWidgetConfigPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	public static void setWidgetConfig(final String key, final String value) {
		final SharedPreferences.Editor e = getWidgetConfigPreferences().edit();
		e.putString(key, value);
		e.apply();
	}

	public static String getWidgetConfigValue(final String key) {
		// Passes null as the default, so an unset key returns null.
		return getWidgetConfigValueOrDefault(key, null);
	}

	public static String getWidgetConfigValueOrDefault(final String key, String defaultValue) {
		return getWidgetConfigPreferences().getString(key, defaultValue);
	}

	public static boolean getWidgetConfigBoolean(final String key, boolean defaultValue) {
		return getWidgetConfigPreferences().getBoolean(key, defaultValue);
	}

	/**
	 * The store is looked up by name on every call; Android returns the same instance for the same
	 * name, so all methods here share one in-memory copy.
	 */
	private static SharedPreferences getDefaultPreferences() {
		return MainApplication.getInstance().getSharedPreferences(MainApplication.getInstance().getPackageName() + PreferencesBase.Keys.postfix(), Context.MODE_PRIVATE);
	}

	private static SharedPreferences getWidgetConfigPreferences() {
		return MainApplication.getInstance().getSharedPreferences(MainApplication.getInstance().getPackageName() + "_widget_config", Context.MODE_PRIVATE);
	}

	public static boolean hasAuthId() {
		// Reads a store named directly, without the package-name prefix; the result is true when
		// StringUtils.isNullOrEmpty rejects the stored authId.
		return !StringUtils.isNullOrEmpty(MainApplication.getInstance().getSharedPreferences("11f_settings", Context.MODE_PRIVATE).getString("authId", null));
	}

}
