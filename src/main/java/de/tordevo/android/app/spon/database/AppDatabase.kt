/*
 * Provides one process-wide Room database that exposes three DAOs and upgrades older on-disk
 * schemas step by step up to version 5. getDatabase uses double-checked locking on a volatile
 * field: the first caller builds the database under the companion's lock with all four migrations
 * registered, and later callers get the cached instance without taking the lock. The four
 * migrations shown only create a table or add columns.
 */
package de.tordevo.android.app.spon.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import de.tordevo.android.app.spon.audio.database.AudioDao
import banners.BannerDao
import app.publications.PublicationDao

abstract class AppDatabase : RoomDatabase()
{
    abstract fun contentDao(): PublicationDao
    abstract fun bannerNotificationDao(): BannerDao
    abstract fun audioPlaylistDao(): AudioDao

    companion object
    {
        // Volatile, so an instance written inside the synchronized block is seen by threads that
        // read it on the lock-free path.
        @Volatile private var INSTANCE: AppDatabase? = null
        fun getDatabase(context: Context): AppDatabase
        {
            // Fast path: once built, the instance is returned without locking.
            return INSTANCE ?: synchronized(this) {
                // another thread may have built it while this one waited
                INSTANCE?.let { return it }
                // Initialize all migrations
                val MIGRATION_1_2 = object : Migration(1, 2)
                {
                    override fun migrate(database: SupportSQLiteDatabase)
                    {
                        // Version 2 introduces the playlist table keyed by audio_id, with every
                        // column NOT NULL.
                        database.execSQL("CREATE TABLE `audio_playlist_table`(`audio_id` TEXT NOT NULL, `list_index` INTEGER NOT NULL, `url` TEXT NOT NULL, `download_url` TEXT NOT NULL, `download_state` TEXT NOT NULL, `audio_title` TEXT NOT NULL, `publication_name` TEXT NOT NULL, `poster_url` TEXT NOT NULL, `play_length_seconds` INTEGER NOT NULL, `current_position_seconds` INTEGER NOT NULL, `progress_state` TEXT NOT NULL, `file_size_kb` INTEGER NOT NULL, `is_audio_plus` INTEGER NOT NULL, `completed_time_seconds` INTEGER NOT NULL, PRIMARY KEY(`audio_id`))")
                    }
                }
                val MIGRATION_2_3 = object : Migration(2, 3)
                {
                    override fun migrate(database: SupportSQLiteDatabase)
                    {
                        // SQLite only allows adding a NOT NULL column when it has a non-null
                        // default, so rows that already exist get the empty-string default.
                        database.execSQL("ALTER TABLE `audio_playlist_table` ADD COLUMN `flags` TEXT NOT NULL DEFAULT ''")
                    }
                }
                val MIGRATION_3_4 = object : Migration(3, 4)
                {
                    override fun migrate(database: SupportSQLiteDatabase)
                    {
                        // Both chapter columns are nullable, so existing rows simply hold NULL.
                        database.execSQL("ALTER TABLE `audio_playlist_table` ADD COLUMN `chapter_marker_time_codes_seconds` TEXT DEFAULT NULL")
                        database.execSQL("ALTER TABLE `audio_playlist_table` ADD COLUMN `chapter_marker_titles` TEXT DEFAULT NULL")
                    }
                }
                val MIGRATION_4_5 = object : Migration(4, 5)
                {
                    override fun migrate(database: SupportSQLiteDatabase)
                    {
                        // As with flags, each NOT NULL column needs a default so rows already in
                        // the table stay valid.
                        database.execSQL("ALTER TABLE `publications_table` ADD COLUMN `last_read_page_hash` TEXT NOT NULL DEFAULT ''")
                        database.execSQL("ALTER TABLE `publications_table` ADD COLUMN `last_reading_y_position` INTEGER NOT NULL DEFAULT 0")
                    }
                }

                // The application context is used so the long-lived singleton keeps no reference
                // to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5
                ).build()
                // Published only after build() succeeds, so other threads never see a half-built
                // instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
