package app.url

/** The catalogue endpoints that Android Auto browses (templates: %1s periodical / issue id, %2s volume). */
interface UrlWrapper {
    fun getClipsUrl(): String
    fun getTtsArticlesUrl(): String
    fun getPodcastsUrl(): String
    fun getPeriodicalsUrl(): String
    fun getPeriodicalIssuesUrl(): String
    fun getIssueClipsUrl(): String
    fun getLatestIssuesUrl(): String
}
