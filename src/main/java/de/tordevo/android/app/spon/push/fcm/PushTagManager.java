/*
 * Turns push-tag changes and FCM token events into WorkManager jobs that register tags with the
 * push backend. Callers pass new tag sources, default-tag choices or a fresh token, and the
 * methods merge these with tag and token state held in AppPreferences. They then pack the token,
 * tag list or previous token into worker input Data. Every request is enqueued under one unique
 * work name with APPEND_OR_REPLACE, so jobs run in call order, and a new request starts a fresh
 * chain if the earlier one failed or was cancelled. Where a method needs the stored token and none
 * exists, it skips the worker and shows a toast, sets a pending flag or does nothing.
 */
package de.tordevo.android.app.spon.push.fcm;

import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import de.android.elffreunde.R;
import de.tordevo.android.app.spon.application.MainApplication;
import de.tordevo.android.app.spon.push.fcm.PushSyncConstants.PushToastBehavior;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.preferences.AppPreferences;

import push.preferences.PushTopicType;

import app.util2.StringUtils;

import app.util.ToastHelper;

public final class PushTagManager {

   /**
    * Single shared instance; the static entry points call the private helpers through it.
    */
   public static final PushTagManager INSTANCE = new PushTagManager();

   private PushTagManager() {
   }

   // Editorial tags and sports tags count as related to each other.
   private final boolean isRelatedTag(String sourceId, PushTopicType pushSource) {
      // The prefix checks are case-sensitive. Any source type other than the three named ones
      // matches nothing.
      boolean isRelatedAuthor;
      if (pushSource == PushTopicType.EDITORIAL) {
         if (StringsKt.startsWith(sourceId, PushTopicType.SPORTS_TEAM.getPrefix(), false)) {
            isRelatedAuthor = true;
            return isRelatedAuthor;
         }

         isRelatedAuthor = StringsKt.startsWith(sourceId, PushTopicType.SPORTS_MATCH.getPrefix(), false);
      } else if (pushSource == PushTopicType.SPORTS_TEAM || pushSource == PushTopicType.SPORTS_MATCH) {
         isRelatedAuthor = StringsKt.startsWith(sourceId, PushTopicType.EDITORIAL.getPrefix(), false);
      } else {
         isRelatedAuthor = false;
      }

      return isRelatedAuthor;
   }

   // Adds or removes the test tag so that the list matches the test subscription setting.
   private final List<String> getReleaseTestTagSource(List<String> tags) {
      // Returns the input list itself when no change is needed. Otherwise it works on a copy, so
      // the caller's list is never modified.
      boolean subscribed = AppPreferences.isSubscribeEthinkingTest();
      boolean hasTestTag = containsTestTag(tags);
      if (subscribed) {
         if (hasTestTag) {
            return tags;
         }

         List<String> result = new ArrayList<>(tags);
         result.add("test_tag");
         return result;
      }

      if (hasTestTag) {
         List<String> result = new ArrayList<>(tags);
         result.remove("test_tag");
         return result;
      }

      return tags;
   }

   private final boolean containsTestTag(List<String> tags) {
      for (String tag : tags) {
         if (Intrinsics.areEqual("test_tag", tag)) {
            return true;
         }
      }

      return false;
   }

   // Keeps already stored tags of the related push sources.
   private final List<String> addRelatedTags(List<String> tagSourceIds, PushTopicType pushSource) {
      // Copying first keeps the caller's list unchanged. Stored tags of the same source type are
      // not carried over, so the new list replaces them. For example, an EDITORIAL sync keeps
      // stored sports-team and sports-match tags next to the given ids.
      List<String> tags = new ArrayList<>(tagSourceIds);
      for (String tag : (List<String>)AppPreferences.getSubscribedTags()) {
         if (isRelatedTag(tag, pushSource)) {
            tags.add(tag);
         }
      }

      return tags;
   }

   public static final void syncTagsForSources(List<String> tagSourceIds, PushTopicType pushSource, PushToastBehavior toastBehavior) {
      PushTagManager manager = INSTANCE;
      // Related stored tags are merged in before the test tag is adjusted, so the test-tag rule
      // applies to the final list.
      List<String> tags = manager.getReleaseTestTagSource(manager.addRelatedTags(tagSourceIds, pushSource));
      // The joined string is used only for the log line; tags a and b give "a#b#".
      StringBuilder builder = new StringBuilder();

      for (String tag : tags) {
         builder.append(tag);
         builder.append("#");
      }

      String token = AppPreferences.getNewC2dmToken();
      Log.d("FCM_LOGGING", "syncPushTagsBasedOnTagSourceIds: " + builder + " for token: " + token);
      // With no token, no work is queued and the tag change is not sent.
      if (StringUtils.isNullOrEmpty(token)) {
         if (toastBehavior != PushToastBehavior.NEVER) {
            ToastHelper.showShortToast(MainApplication.getInstance(), R.string.push_failure_configure);
         }
      } else {
         Data.Builder inputData = new Data.Builder();
         inputData.putString("fcm_device_token", token);
         inputData.putString("toast_behavior", toastBehavior.name());
         // The full merged list goes to the absolute worker as the complete tag set for this
         // token.
         inputData.putStringArray("tag_source_ids", tags.toArray(new String[0]));
         OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterAbsolutePushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
         WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
      }
   }

   public final void updatePushTags(List<Pair<String, Boolean>> pushTags) {
      // Every tag is recorded as handled, and its flag sorts it into one of the two pending lists.
      // For example, (x,true) and (y,false) give handled [x,y], onboarding [x] and
      // not-to-be-subscribed [y].
      List handledDefaultPushTags = new ArrayList();
      List pendingOnboardingTags = new ArrayList();
      List pendingNotToBeSubscribedTags = new ArrayList();

      for (Pair<String, Boolean> pair : pushTags) {
         handledDefaultPushTags.add(pair.getFirst());
         if ((Boolean)pair.getSecond()) {
            pendingOnboardingTags.add(pair.getFirst());
         } else {
            pendingNotToBeSubscribedTags.add(pair.getFirst());
         }
      }

      AppPreferences.addHandledDefaultPushTags(handledDefaultPushTags);
      AppPreferences.setPushPendingOnboardingTags(pendingOnboardingTags);
      AppPreferences.setPushPendingNotToBeSubscribedTags(pendingNotToBeSubscribedTags);
      String token = AppPreferences.getNewC2dmToken();
      // Without a token, the pending flag defers registration until
      // registerInitialDefaultTagsIfPending receives a token.
      if (StringUtils.isNullOrEmpty(token)) {
         AppPreferences.setPushInitialDefaultTagsPending(true);
      } else {
         registerInitialDefaultTags(token);
      }

   }

   public final boolean refreshPushTagsFromApi() {
      Log.d("FCM_LOGGING", "#refreshPushTagsBasedOnDeviceTokenFromApi");
      long refreshTokenTimestamp = AppPreferences.getNextFcmTokenRefreshTimestamp();
      long currentTimestamp = System.currentTimeMillis();
      // Zero means no schedule exists yet. The first call only sets the refresh time 30 days ahead
      // and queues nothing.
      if (refreshTokenTimestamp == 0L) {
         AppPreferences.setNextFcmTokenRefreshTimestamp(currentTimestamp + PushSyncConstants.REFRESH_TOKEN_UPDATE_PERIOD_MS.longValue());
         return false;
      } else if (currentTimestamp <= refreshTokenTimestamp) {
         return false;
      } else {
         Log.d("FCM_LOGGING", "#refreshPushTagsBasedOnDeviceTokenFromApi - passed time check");
         String cachedToken = AppPreferences.getNewC2dmToken();
         Data.Builder inputData = new Data.Builder();
         // Only the cached token is passed in; the worker receives no new token.
         inputData.putString("previous_token", cachedToken);
         OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RefreshFcmTokenWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
         WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
         // Returns true only when the refresh job was queued.
         return true;
      }
   }

   public final void registerDefaultTagsForExistingToken() {
      Log.d("FCM_LOGGING", "#registerDefaultTagsForExistingToken");
      long DEFAULT_TAGS_NEXT_PUSH_UPDATE_TS = AppPreferences.getNextPushUpdateTimestamp();
      long currentTimestamp = System.currentTimeMillis();
      // On the first call, the next update is only scheduled 6 hours ahead. Later calls queue work
      // once that time has passed and a token is stored.
      if (DEFAULT_TAGS_NEXT_PUSH_UPDATE_TS == 0L) {
         AppPreferences.setNextPushUpdateTimestamp(currentTimestamp + PushSyncConstants.FETCH_TAGS_UPDATE_PERIOD_MS.longValue());
      } else if (currentTimestamp > DEFAULT_TAGS_NEXT_PUSH_UPDATE_TS) {
         Log.d("FCM_LOGGING", "#registerDefaultTagsForExistingToken - passed time check");
         String token = AppPreferences.getNewC2dmToken();
         if (!StringUtils.isNullOrEmpty(token)) {
            Data.Builder inputData = new Data.Builder();
            inputData.putString("fcm_device_token", token);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterDefaultPushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
            WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
         }
      }

   }

   /**
    * Queues the default-tag worker for the given token right away, without checking any timestamp
    * or stored token.
    */
   public static final void registerInitialDefaultTags(String fcmDeviceToken) {
      Log.d("FCM_LOGGING", "#registerInitialDefaultTags");
      Data.Builder inputData = new Data.Builder();
      inputData.putString("fcm_device_token", fcmDeviceToken);
      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterDefaultPushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
      WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
   }

   public static final boolean registerInitialDefaultTagsIfPending(String fcmDeviceToken) {
      if (AppPreferences.isPushInitialDefaultTagsPending()) {
         Log.d("FCM_LOGGING", "#registerInitialDefaultTagsIfPending (yes)");
         // Stores the token and clears the flag before queueing, so a repeated call returns false
         // and queues nothing more.
         AppPreferences.setNewC2dmToken(fcmDeviceToken);
         AppPreferences.markFcmTokenSeen();
         AppPreferences.setPushInitialDefaultTagsPending(false);
         Data.Builder inputData = new Data.Builder();
         inputData.putString("fcm_device_token", fcmDeviceToken);
         OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterDefaultPushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
         WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
         return true;
      } else {
         Log.d("FCM_LOGGING", "#registerInitialDefaultTagsIfPending (no)");
         return false;
      }
   }

   public static final void syncPushTagsForDeviceToken(String fcmDeviceToken) {
      Log.d("FCM_LOGGING", "#syncPushTagsBasedOnDeviceToken: " + fcmDeviceToken);
      String cachedToken = AppPreferences.getNewC2dmToken();
      boolean firstSync = !AppPreferences.hasSeenFcmToken();
      // Nothing happens when the token matches the cached one and a token has been seen before. A
      // first sync proceeds even if the token is unchanged.
      if (!Intrinsics.areEqual(fcmDeviceToken, cachedToken) || firstSync) {
         AppPreferences.setNewC2dmToken(fcmDeviceToken);
         if (firstSync) {
            AppPreferences.markFcmTokenSeen();
         }

         // A previous non-empty token means its tags are moved to the new token. Without one, tags
         // are fetched fresh for the new token. For example, cached "a" and new "b" queue the
         // relocate worker with both.
         if (!StringUtils.isNullOrEmpty(cachedToken)) {
            Data.Builder inputData = new Data.Builder();
            inputData.putString("fcm_device_token", fcmDeviceToken);
            inputData.putString("previous_token", cachedToken);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RelocatePushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
            WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
         } else {
            Data.Builder inputData = new Data.Builder();
            inputData.putString("fcm_device_token", fcmDeviceToken);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RefreshPushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
            WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
         }

      }
   }

   public static final void toggleTestTagSubscription(boolean subscribe) {
      Log.d("FCM_LOGGING", "toggleTestTagSubscription: " + subscribe);
      String token = AppPreferences.getNewC2dmToken();
      if (StringUtils.isNullOrEmpty(token)) {
         ToastHelper.showShortToast(MainApplication.getInstance(), R.string.dev_settings_test_push_register_failure);
      } else {
         // Unlike syncTagsForSources, this sends only the test tag with a REG or UREG operation to
         // the relative worker, leaving the other tags untouched.
         String[] tagSourceIds = new String[]{"test_tag"};
         Data.Builder inputData = new Data.Builder();
         inputData.putString("fcm_device_token", token);
         inputData.putStringArray("tag_source_ids", tagSourceIds);
         if (subscribe) {
            inputData.putString("operation", "REG");
         } else {
            inputData.putString("operation", "UREG");
         }

         OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RegisterRelativePushTagsWorker.class).setInputData(inputData.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
         WorkManager.getInstance(MainApplication.getInstance()).enqueueUniqueWork("mutually_exclusive_push_delivery_work", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
      }
   }
}
