package banner

/**
 * An activity that shows the banners BannerNotificationManager stores (MediaHandlingActivity and the
 * main screen built on it); workers and AudioSyncManager ask the current activity to show them.
 */
interface BannerNotificationDisplayer {
    // shows the current stored banner; a showing one is replaced only if enforced or of the same notification id
    fun showBanner(animationType: AnimationType, isAnimated: Boolean, text: String?)

    // the key under which BannerNotificationManager keeps this displayer's banner view
    val bannerId: String

    // after a banner was closed or one of its links was used
    fun onBannerAction(followUpAction: BannerAction)

    // hides the banner after the given seconds
    fun startSleepTimer(delaySeconds: Int)

    // the "retry" link of a failed publication download
    fun enqueueDownload(url: String?, metaUrl: String?)

    // the "retry" link of failed audio downloads
    fun retryAudioDownloads()

    // opens the audio playlist
    fun openPlaylist()

    fun navigateToOfflineLibrary()
}
