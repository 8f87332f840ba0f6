package model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A banner stored in `banner_notifications_table` until BannerNotificationManager shows it.
 * [text] holds "#xOx#"-separated `name=value` entries (e.g. `audioAmount=3`), [timestampSeconds]
 * the epoch seconds it was saved at.
 */
@Entity(tableName = "banner_notifications_table")
data class BannerNotification(
    @PrimaryKey @ColumnInfo(name = "banner_id") val id: String,
    @ColumnInfo(name = "banner_type") val type: String,
    @ColumnInfo(name = "auto_dismiss") val isAutoDismiss: Boolean,
    @ColumnInfo(name = "auto_dismiss_seconds") val displayDuration: Int,
    @ColumnInfo(name = "text_field") val text: String,
    @ColumnInfo(name = "timestamp_seconds") val timestampSeconds: Int
)
