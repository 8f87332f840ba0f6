/*
 * Supplies the Room database for three tables (publications, banner notifications and an audio
 * playlist) by creating their schema, checking the tables on disk against the expected columns,
 * and handing out one DAO per table. Room calls createOpenHelper, whose delegate creates the
 * tables, validates them and reacts to open, create and destructive-migration events. On each
 * open, onOpen stores the connection and starts the invalidation tracker built by
 * createInvalidationTracker. The three DAO getters share this object as their lock and create each
 * DAO lazily, passing the database itself to its constructor.
 */
package de.tordevo.android.app.spon.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import banners.BannerDao;
import banners.BannerDaoImpl;

import de.tordevo.android.app.spon.audio.database.AudioDao;
import de.tordevo.android.app.spon.audio.database.AudioPlaylistDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.publications.PublicationDao;
import app.publications.PublicationDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so that the unlocked first read in its getter sees a fully built
   * instance that another thread published under the lock.
   */
  private volatile PublicationDao publicationDao;

  private volatile BannerDao bannerDao;

  private volatile AudioDao audioPlaylistDao;

  @Override
  public AudioDao audioPlaylistDao() {
    // This fast path skips locking once the DAO exists. The second null check inside the lock
    // stops two threads that both saw null from building two instances.
    if (audioPlaylistDao != null) {
      return audioPlaylistDao;
    } else {
      synchronized(this) {
        if(audioPlaylistDao == null) {
          audioPlaylistDao = new AudioPlaylistDaoImpl(this);
        }
        return audioPlaylistDao;
      }
    }
  }

  @Override
  public BannerDao bannerNotificationDao() {
    // This uses the same double-checked creation as audioPlaylistDao, locking on this database
    // object.
    if (bannerDao != null) {
      return bannerDao;
    } else {
      synchronized(this) {
        if(bannerDao == null) {
          bannerDao = new BannerDaoImpl(this);
        }
        return bannerDao;
      }
    }
  }

  @Override
  public PublicationDao contentDao() {
    // This uses the same double-checked creation, so at most one publication DAO exists per
    // database instance.
    if (publicationDao != null) {
      return publicationDao;
    } else {
      synchronized(this) {
        if(publicationDao == null) {
          publicationDao = new PublicationDaoImpl(this);
        }
        return publicationDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty. Only the three named tables are
    // watched, so a table added to the schema must also be listed here or its observers never hear
    // of changes.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "publications_table","banner_notifications_table","audio_playlist_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 5. Room compares the hash stored in room_master_table
    // with the first string passed after this delegate, so that string and the literal written in
    // createAllTables must stay equal.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every column is NOT NULL except the two chapter marker columns of the audio table. These
        // definitions must match onValidateSchema column by column, including type and
        // nullability, or validation fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `publications_table` (`publication_id` TEXT NOT NULL, `publication_issue` TEXT NOT NULL, `publication_volume` TEXT NOT NULL, `publication_title` TEXT NOT NULL, `publication_subtitle` TEXT NOT NULL, `periodical_id` TEXT NOT NULL, `periodical_title` TEXT NOT NULL, `url` TEXT NOT NULL, `title_image` TEXT NOT NULL, `publish_date` INTEGER NOT NULL, `save_time_seconds` INTEGER NOT NULL, `file_size_kb` INTEGER NOT NULL, `last_read_page_hash` TEXT NOT NULL, `last_reading_y_position` INTEGER NOT NULL, PRIMARY KEY(`publication_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `banner_notifications_table` (`banner_id` TEXT NOT NULL, `banner_type` TEXT NOT NULL, `auto_dismiss` INTEGER NOT NULL, `auto_dismiss_seconds` INTEGER NOT NULL, `text_field` TEXT NOT NULL, `timestamp_seconds` INTEGER NOT NULL, PRIMARY KEY(`banner_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `audio_playlist_table` (`audio_id` TEXT NOT NULL, `list_index` INTEGER NOT NULL, `url` TEXT NOT NULL, `download_url` TEXT NOT NULL, `download_state` TEXT NOT NULL, `audio_title` TEXT NOT NULL, `publication_name` TEXT NOT NULL, `poster_url` TEXT NOT NULL, `play_length_seconds` INTEGER NOT NULL, `current_position_seconds` INTEGER NOT NULL, `progress_state` TEXT NOT NULL, `file_size_kb` INTEGER NOT NULL, `is_audio_plus` INTEGER NOT NULL, `flags` TEXT NOT NULL, `completed_time_seconds` INTEGER NOT NULL, `chapter_marker_time_codes_seconds` TEXT, `chapter_marker_titles` TEXT, PRIMARY KEY(`audio_id`))");
        // The master table keeps one row under a fixed id. INSERT OR REPLACE overwrites that row,
        // so running this again still leaves exactly one identity row.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a507936fdbee9c45e8f2bb76bd482818')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the three entity tables are dropped, not room_master_table. Each registered
        // callback is then told that a destructive migration happened.
        db.execSQL("DROP TABLE IF EXISTS `publications_table`");
        db.execSQL("DROP TABLE IF EXISTS `banner_notifications_table`");
        db.execSQL("DROP TABLE IF EXISTS `audio_playlist_table`");
        List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // This runs once the tables exist on a new file and forwards the first-creation event to
        // every registered callback.
        List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored and the tracker initialised before any callback runs, so
        // queries and observers set up in a callback work against the opened database.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // FTS sync triggers are removed before migration steps run.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The capacity of 14 equals the column count. In each Column, the boolean is NOT NULL and
        // the next number is the column's position in the primary key: 1 for publication_id and 0
        // for all others.
        final HashMap<String, TableInfo.Column> _columnsPublicationsTable = new HashMap<String, TableInfo.Column>(14);
        _columnsPublicationsTable.put("publication_id", new TableInfo.Column("publication_id", "TEXT", true, 1, null, 1));
        _columnsPublicationsTable.put("publication_issue", new TableInfo.Column("publication_issue", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_volume", new TableInfo.Column("publication_volume", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_title", new TableInfo.Column("publication_title", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_subtitle", new TableInfo.Column("publication_subtitle", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("periodical_id", new TableInfo.Column("periodical_id", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("periodical_title", new TableInfo.Column("periodical_title", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("title_image", new TableInfo.Column("title_image", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publish_date", new TableInfo.Column("publish_date", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("save_time_seconds", new TableInfo.Column("save_time_seconds", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("file_size_kb", new TableInfo.Column("file_size_kb", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("last_read_page_hash", new TableInfo.Column("last_read_page_hash", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("last_reading_y_position", new TableInfo.Column("last_reading_y_position", "INTEGER", true, 0, null, 1));
        // Because these sets are empty, the table must have no foreign keys and no indices to
        // compare equal.
        final HashSet _foreignKeysPublicationsTable = new HashSet<>(0);
        final HashSet _indicesPublicationsTable = new HashSet<>(0);
        final TableInfo _infoPublicationsTable = new TableInfo("publications_table", _columnsPublicationsTable, _foreignKeysPublicationsTable, _indicesPublicationsTable);
        // TableInfo.read builds the same kind of description from the live table's SQLite
        // metadata, so equals compares the real table with the expected one.
        final TableInfo _existingPublicationsTable = TableInfo.read(db, "publications_table");
        // The first mismatching table ends validation, and later tables go unchecked. For example,
        // if the file stored last_reading_y_position as TEXT, the expected INTEGER column differs,
        // so the result is invalid and its message holds both the Expected and Found dumps.
        if (!_infoPublicationsTable.equals(_existingPublicationsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "publications_table(de.tordevo.android.app.spon.offline_library.database.OfflinePublication).\n"
                  + " Expected:\n" + _infoPublicationsTable + "\n"
                  + " Found:\n" + _existingPublicationsTable);
        }
        // The capacity of 6 matches the banner table's six columns, and banner_id is its only
        // primary key column.
        final HashMap<String, TableInfo.Column> _columnsBannerNotificationsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsBannerNotificationsTable.put("banner_id", new TableInfo.Column("banner_id", "TEXT", true, 1, null, 1));
        _columnsBannerNotificationsTable.put("banner_type", new TableInfo.Column("banner_type", "TEXT", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("auto_dismiss", new TableInfo.Column("auto_dismiss", "INTEGER", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("auto_dismiss_seconds", new TableInfo.Column("auto_dismiss_seconds", "INTEGER", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("text_field", new TableInfo.Column("text_field", "TEXT", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("timestamp_seconds", new TableInfo.Column("timestamp_seconds", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysBannerNotificationsTable = new HashSet<>(0);
        final HashSet _indicesBannerNotificationsTable = new HashSet<>(0);
        final TableInfo _infoBannerNotificationsTable = new TableInfo("banner_notifications_table", _columnsBannerNotificationsTable, _foreignKeysBannerNotificationsTable, _indicesBannerNotificationsTable);
        final TableInfo _existingBannerNotificationsTable = TableInfo.read(db, "banner_notifications_table");
        if (!_infoBannerNotificationsTable.equals(_existingBannerNotificationsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "banner_notifications_table(de.tordevo.android.app.spon.banner_notification.database.BannerNotification).\n"
                  + " Expected:\n" + _infoBannerNotificationsTable + "\n"
                  + " Found:\n" + _existingBannerNotificationsTable);
        }
        // The capacity of 17 matches the audio table's columns. The two chapter marker columns use
        // notNull false, matching their nullable TEXT definitions in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsAudioPlaylistTable = new HashMap<String, TableInfo.Column>(17);
        _columnsAudioPlaylistTable.put("audio_id", new TableInfo.Column("audio_id", "TEXT", true, 1, null, 1));
        _columnsAudioPlaylistTable.put("list_index", new TableInfo.Column("list_index", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("download_url", new TableInfo.Column("download_url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("download_state", new TableInfo.Column("download_state", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("audio_title", new TableInfo.Column("audio_title", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("publication_name", new TableInfo.Column("publication_name", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("poster_url", new TableInfo.Column("poster_url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("play_length_seconds", new TableInfo.Column("play_length_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("current_position_seconds", new TableInfo.Column("current_position_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("progress_state", new TableInfo.Column("progress_state", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("file_size_kb", new TableInfo.Column("file_size_kb", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("is_audio_plus", new TableInfo.Column("is_audio_plus", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("flags", new TableInfo.Column("flags", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("completed_time_seconds", new TableInfo.Column("completed_time_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("chapter_marker_time_codes_seconds", new TableInfo.Column("chapter_marker_time_codes_seconds", "TEXT", false, 0, null, 1));
        _columnsAudioPlaylistTable.put("chapter_marker_titles", new TableInfo.Column("chapter_marker_titles", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAudioPlaylistTable = new HashSet<>(0);
        final HashSet _indicesAudioPlaylistTable = new HashSet<>(0);
        final TableInfo _infoAudioPlaylistTable = new TableInfo("audio_playlist_table", _columnsAudioPlaylistTable, _foreignKeysAudioPlaylistTable, _indicesAudioPlaylistTable);
        final TableInfo _existingAudioPlaylistTable = TableInfo.read(db, "audio_playlist_table");
        if (!_infoAudioPlaylistTable.equals(_existingAudioPlaylistTable)) {
          return new RoomOpenHelper.ValidationResult(false, "audio_playlist_table(de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry).\n"
                  + " Expected:\n" + _infoAudioPlaylistTable + "\n"
                  + " Found:\n" + _existingAudioPlaylistTable);
        }
        // This is reached only when all three tables matched their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a507936fdbee9c45e8f2bb76bd482818", "cccad90806011d79af0e04aa1108b898");
    // The helper is built through the configuration's factory, so whichever SQLite implementation
    // was configured receives this callback and the configured file name.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // This deletes all rows from the three tables but keeps the tables themselves. The false flag
    // tells Room that no foreign key handling is needed.
    performClear(false, "publications_table", "banner_notifications_table", "audio_playlist_table");
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    // A new empty list is returned because this schema declares no automatic migrations.
    return new ArrayList<>();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // The set is empty because no automatic migration needs a spec class.
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface is mapped to the converter classes its implementation reports through a
    // static method. Room uses this map to check that the required converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PublicationDao.class, PublicationDaoImpl.emptyList());
    _typeConvertersMap.put(BannerDao.class, BannerDaoImpl.emptyList());
    _typeConvertersMap.put(AudioDao.class, AudioPlaylistDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
