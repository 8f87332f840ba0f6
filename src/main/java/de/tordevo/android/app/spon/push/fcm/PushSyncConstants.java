/*
 * Shared timing values, in milliseconds, for push-tag syncing: 30 minutes, 2 minutes, 30 days and
 * 6 hours, with two aliases reusing the first two.
 */
package de.tordevo.android.app.spon.push.fcm;

public abstract class PushSyncConstants {
   public static final Long PUSH_RETRY_PERIOD_MS = 1800000L;
   public static final Long TOKEN_RETRY_DELAY_MS = 120000L;
   public static final Long REFRESH_TOKEN_UPDATE_PERIOD_MS = 2592000000L;
   public static final Long FETCH_TAGS_UPDATE_PERIOD_MS = 21600000L;
   public static final Long DEFAULT_RETRY_PERIOD_MS = PUSH_RETRY_PERIOD_MS;
   public static final Long FETCH_TAGS_QUICK_RETRY_PERIOD_MS = TOKEN_RETRY_DELAY_MS;

   /**
    * With NEVER, a sync without a stored token stays silent; any other value shows the failure
    * toast.
    */
   public static enum PushToastBehavior {
      NEVER,
      ALWAYS,
      FAILURE_ONLY;

      private PushToastBehavior() {
      }
   }
}
