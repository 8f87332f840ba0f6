package offline.publication

import app.util2.SessionInfo

/**
 * Retention of the offline publications.
 */
object DeviceInfo {

    // 30 days in seconds
    private const val RETENTION_PERIOD_SECONDS = 30 * 24 * 60 * 60

    /**
     * The cutoff in Unix seconds: publications saved before it are outdated.
     */
    fun getRetentionSeconds(): Int = SessionInfo.getCurrentTimeSeconds() - RETENTION_PERIOD_SECONDS
}
