package de.tordevo.android.app.spon.database;

import androidx.room.InvalidationTracker;

import b1.s_2;
import b1.u_2;

import banners.BannerDao;
import banners.BannerDaoImpl;

import d1.b_2;
import d1.d_2;

import de.tordevo.android.app.spon.audio.database.AudioDao;
import de.tordevo.android.app.spon.audio.database.AudioPlaylistDaoImpl;

import g1.g_2;
import g1.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.publications.PublicationDao;
import app.publications.PublicationDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile PublicationDao publicationDao;

  private volatile BannerDao bannerDao;

  private volatile AudioDao audioPlaylistDao;

  @Override
  public AudioDao audioPlaylistDao() {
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
  public BannerDao bannerDao() {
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
  protected InvalidationTracker g() {
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "publications_table","banner_notifications_table","audio_playlist_table");
  }

  @Override
  protected h_2 h(b1.h_2 configuration) {
    final u_2 _openCallback = new u_2(configuration, new u_2.b_2(5) {
      @Override
      public void a(g_2 db) {
        webui.B("CREATE TABLE IF NOT EXISTS `publications_table` (`publication_id` TEXT NOT NULL, `publication_issue` TEXT NOT NULL, `publication_volume` TEXT NOT NULL, `publication_title` TEXT NOT NULL, `publication_subtitle` TEXT NOT NULL, `periodical_id` TEXT NOT NULL, `periodical_title` TEXT NOT NULL, `url` TEXT NOT NULL, `title_image` TEXT NOT NULL, `publish_date` INTEGER NOT NULL, `save_time_seconds` INTEGER NOT NULL, `file_size_kb` INTEGER NOT NULL, `last_read_page_hash` TEXT NOT NULL, `last_reading_y_position` INTEGER NOT NULL, PRIMARY KEY(`publication_id`))");
        webui.B("CREATE TABLE IF NOT EXISTS `banner_notifications_table` (`banner_id` TEXT NOT NULL, `banner_type` TEXT NOT NULL, `auto_dismiss` INTEGER NOT NULL, `auto_dismiss_seconds` INTEGER NOT NULL, `text_field` TEXT NOT NULL, `timestamp_seconds` INTEGER NOT NULL, PRIMARY KEY(`banner_id`))");
        webui.B("CREATE TABLE IF NOT EXISTS `audio_playlist_table` (`audio_id` TEXT NOT NULL, `list_index` INTEGER NOT NULL, `url` TEXT NOT NULL, `download_url` TEXT NOT NULL, `download_state` TEXT NOT NULL, `audio_title` TEXT NOT NULL, `publication_name` TEXT NOT NULL, `poster_url` TEXT NOT NULL, `play_length_seconds` INTEGER NOT NULL, `current_position_seconds` INTEGER NOT NULL, `progress_state` TEXT NOT NULL, `file_size_kb` INTEGER NOT NULL, `is_audio_plus` INTEGER NOT NULL, `flags` TEXT NOT NULL, `completed_time_seconds` INTEGER NOT NULL, `chapter_marker_time_codes_seconds` TEXT, `chapter_marker_titles` TEXT, PRIMARY KEY(`audio_id`))");
        webui.B("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        webui.B("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a507936fdbee9c45e8f2bb76bd482818')");
      }

      @Override
      public void b(g_2 db) {
        webui.B("DROP TABLE IF EXISTS `publications_table`");
        webui.B("DROP TABLE IF EXISTS `banner_notifications_table`");
        webui.B("DROP TABLE IF EXISTS `audio_playlist_table`");
        List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.b(db);
          }
        }
      }

      @Override
      public void c(g_2 db) {
        List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.a(db);
          }
        }
      }

      @Override
      public void d(g_2 db) {
        AppDatabase_Impl.this.a = db;
        AppDatabase_Impl.this.w(db);
        List<? extends s_2.b_2> _callbacks = AppDatabase_Impl.this.h;
        if (_callbacks != null) {
          for (s_2.b_2 _callback : _callbacks) {
            _callback.c(db);
          }
        }
      }

      @Override
      public void e(g_2 db) {
      }

      @Override
      public void f(g_2 db) {
        b_2.b(db);
      }

      @Override
      public u_2.c_2 g(g_2 db) {
        final HashMap<String, d_2.a_2> _columnsPublicationsTable = new HashMap<String, d_2.a_2>(14);
        _columnsPublicationsTable.put("publication_id", new d_2.a_2("publication_id", "TEXT", true, 1, null, 1));
        _columnsPublicationsTable.put("publication_issue", new d_2.a_2("publication_issue", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_volume", new d_2.a_2("publication_volume", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_title", new d_2.a_2("publication_title", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publication_subtitle", new d_2.a_2("publication_subtitle", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("periodical_id", new d_2.a_2("periodical_id", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("periodical_title", new d_2.a_2("periodical_title", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("url", new d_2.a_2("url", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("title_image", new d_2.a_2("title_image", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("publish_date", new d_2.a_2("publish_date", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("save_time_seconds", new d_2.a_2("save_time_seconds", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("file_size_kb", new d_2.a_2("file_size_kb", "INTEGER", true, 0, null, 1));
        _columnsPublicationsTable.put("last_read_page_hash", new d_2.a_2("last_read_page_hash", "TEXT", true, 0, null, 1));
        _columnsPublicationsTable.put("last_reading_y_position", new d_2.a_2("last_reading_y_position", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPublicationsTable = new HashSet<>(0);
        final HashSet _indicesPublicationsTable = new HashSet<>(0);
        final d_2 _infoPublicationsTable = new d_2("publications_table", _columnsPublicationsTable, _foreignKeysPublicationsTable, _indicesPublicationsTable);
        final d_2 _existingPublicationsTable = d_2.a(db, "publications_table");
        if (!_infoPublicationsTable.equals(_existingPublicationsTable)) {
          return new u_2.c_2(false, "publications_table(de.tordevo.android.app.spon.offline_library.database.OfflinePublication).\n"
                  + " Expected:\n" + _infoPublicationsTable + "\n"
                  + " Found:\n" + _existingPublicationsTable);
        }
        final HashMap<String, d_2.a_2> _columnsBannerNotificationsTable = new HashMap<String, d_2.a_2>(6);
        _columnsBannerNotificationsTable.put("banner_id", new d_2.a_2("banner_id", "TEXT", true, 1, null, 1));
        _columnsBannerNotificationsTable.put("banner_type", new d_2.a_2("banner_type", "TEXT", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("auto_dismiss", new d_2.a_2("auto_dismiss", "INTEGER", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("auto_dismiss_seconds", new d_2.a_2("auto_dismiss_seconds", "INTEGER", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("text_field", new d_2.a_2("text_field", "TEXT", true, 0, null, 1));
        _columnsBannerNotificationsTable.put("timestamp_seconds", new d_2.a_2("timestamp_seconds", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysBannerNotificationsTable = new HashSet<>(0);
        final HashSet _indicesBannerNotificationsTable = new HashSet<>(0);
        final d_2 _infoBannerNotificationsTable = new d_2("banner_notifications_table", _columnsBannerNotificationsTable, _foreignKeysBannerNotificationsTable, _indicesBannerNotificationsTable);
        final d_2 _existingBannerNotificationsTable = d_2.a(db, "banner_notifications_table");
        if (!_infoBannerNotificationsTable.equals(_existingBannerNotificationsTable)) {
          return new u_2.c_2(false, "banner_notifications_table(de.tordevo.android.app.spon.banner_notification.database.BannerNotification).\n"
                  + " Expected:\n" + _infoBannerNotificationsTable + "\n"
                  + " Found:\n" + _existingBannerNotificationsTable);
        }
        final HashMap<String, d_2.a_2> _columnsAudioPlaylistTable = new HashMap<String, d_2.a_2>(17);
        _columnsAudioPlaylistTable.put("audio_id", new d_2.a_2("audio_id", "TEXT", true, 1, null, 1));
        _columnsAudioPlaylistTable.put("list_index", new d_2.a_2("list_index", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("url", new d_2.a_2("url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("download_url", new d_2.a_2("download_url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("download_state", new d_2.a_2("download_state", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("audio_title", new d_2.a_2("audio_title", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("publication_name", new d_2.a_2("publication_name", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("poster_url", new d_2.a_2("poster_url", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("play_length_seconds", new d_2.a_2("play_length_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("current_position_seconds", new d_2.a_2("current_position_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("progress_state", new d_2.a_2("progress_state", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("file_size_kb", new d_2.a_2("file_size_kb", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("is_audio_plus", new d_2.a_2("is_audio_plus", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("flags", new d_2.a_2("flags", "TEXT", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("completed_time_seconds", new d_2.a_2("completed_time_seconds", "INTEGER", true, 0, null, 1));
        _columnsAudioPlaylistTable.put("chapter_marker_time_codes_seconds", new d_2.a_2("chapter_marker_time_codes_seconds", "TEXT", false, 0, null, 1));
        _columnsAudioPlaylistTable.put("chapter_marker_titles", new d_2.a_2("chapter_marker_titles", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysAudioPlaylistTable = new HashSet<>(0);
        final HashSet _indicesAudioPlaylistTable = new HashSet<>(0);
        final d_2 _infoAudioPlaylistTable = new d_2("audio_playlist_table", _columnsAudioPlaylistTable, _foreignKeysAudioPlaylistTable, _indicesAudioPlaylistTable);
        final d_2 _existingAudioPlaylistTable = d_2.a(db, "audio_playlist_table");
        if (!_infoAudioPlaylistTable.equals(_existingAudioPlaylistTable)) {
          return new u_2.c_2(false, "audio_playlist_table(de.tordevo.android.app.spon.audio.database.AudioPlaylistEntry).\n"
                  + " Expected:\n" + _infoAudioPlaylistTable + "\n"
                  + " Found:\n" + _existingAudioPlaylistTable);
        }
        return new u_2.c_2(true, null);
      }
    }, "a507936fdbee9c45e8f2bb76bd482818", "cccad90806011d79af0e04aa1108b898");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a).d(configuration.b).c(_openCallback).b();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List j(Map autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PublicationDao.class, PublicationDaoImpl.emptyList());
    _typeConvertersMap.put(BannerDao.class, BannerDaoImpl.emptyList());
    _typeConvertersMap.put(AudioDao.class, AudioPlaylistDaoImpl.emptyList());
    return _typeConvertersMap;
  }
}
