package app.bridge

import app.url.UrlWrapper
import app.util.UrlUtils

/** The Android Auto endpoints from the app's URL configuration. */
class AutoEndpointProvider : UrlWrapper {
    override fun getClipsUrl(): String = UrlUtils.getAutoCurrentEntriesUrl()
    override fun getTtsArticlesUrl(): String = UrlUtils.getAutoTtsArticlesUrl()
    override fun getPodcastsUrl(): String = UrlUtils.getAutoPodcastsUrl()
    override fun getPeriodicalsUrl(): String = UrlUtils.getAutoPeriodicalsUrl()
    override fun getPeriodicalIssuesUrl(): String = UrlUtils.getAutoPeriodicalVolumesUrl()
    override fun getIssueClipsUrl(): String = UrlUtils.getAutoSingleIssueUrl()
    override fun getLatestIssuesUrl(): String = UrlUtils.getAutoLatestIssuesUrl()
}
