/*
 * Stores and reads audio playlist entries in the SQLite table audio_playlist_table through Room,
 * turning each AudioPlaylistEntry into a 17-column row and back. Write methods bind values into a
 * reusable insert or update adapter, or into a shared single-purpose statement, and run it inside
 * a transaction on Room's coroutine transaction dispatcher. Read methods bind a pooled query on
 * the calling thread, run it on Room's query dispatcher, and rebuild entries from the cursor
 * column by column. Enum states and chapter lists pass through one shared AudioDatabaseConverter
 * in both directions, and the boolean flag through a 1/0 mapping, so the write and read paths must
 * stay exact inverses. All database methods except isAudioInDatabase return their result through
 * Room's coroutine support via the Continuation; isAudioInDatabase queries synchronously on the
 * caller's thread.
 */
package de.tordevo.android.app.spon.audio.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * All fields are final and set in the constructor, and every adapter and statement they hold is
 * tied to the one RoomDatabase passed in, so one instance serves all calls against that database.
 */
public final class AudioPlaylistDaoImpl implements AudioDao {
  /**
   * Every adapter, shared statement and pooled query below runs against this database, and each
   * write method opens and closes its transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * Turns a list of entries into INSERT OR REPLACE rows; insertAudios is its only user.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAudioPlaylistEntry;

  /**
   * Writes whole entries back over their existing rows, keyed by audio_id; updateAudios is its
   * only user.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAudioPlaylistEntry;

  /**
   * Each SharedSQLiteStatement compiles its SQL once and lends the compiled statement out between
   * acquire and release, so a method must rebind every placeholder on each call, because old
   * bindings can still be present, and must release it when done.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Used by deleteOutdatedEntries; its WHERE clause is the same as the one in
   * getOutdatedAudiosIds, so for equal arguments both pick the same rows.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteCompletedBeforeSeconds;

  /**
   * Used by deleteAllAudios and holds an unconditional delete with nothing to bind.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Used by updateProgressState and touches the state column only, leaving the completion time
   * alone.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgressState;

  /**
   * Used by updateProgress; setting state and completion time in a single UPDATE means no reader
   * can see one column changed without the other.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgressAndCompletedTime;

  /**
   * Used by updateCurrentPosition and the only write path for the position column besides full
   * inserts and updates.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCurrentPosition;

  /**
   * Used by updateDownloadState; the value it stores is what the three download-state queries
   * filter on.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadState;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFileSize;

  private final AudioDatabaseConverter __audioDatabaseConverter = new AudioDatabaseConverter();

  /**
   * Only builds the adapters and statement holders; their SQL is compiled lazily the first time a
   * method acquires them, so constructing the DAO touches no table.
   */
  public AudioPlaylistDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioPlaylistEntry = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // The column list and the 17 placeholders are positional: bind below must fill indexes 1
        // to 17 in exactly this order, so adding or moving a column means editing both. OR REPLACE
        // makes SQLite delete any existing row that violates a uniqueness constraint with the new
        // values and then write the new row, so re-inserting an entry whose key is already stored
        // overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `audio_playlist_table` (`audio_id`,`list_index`,`url`,`download_url`,`download_state`,`audio_title`,`publication_name`,`poster_url`,`play_length_seconds`,`current_position_seconds`,`progress_state`,`file_size_kb`,`is_audio_plus`,`flags`,`completed_time_seconds`,`chapter_marker_time_codes_seconds`,`chapter_marker_titles`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement __statement, final Object __item) {
        // The adapter is untyped, so a list element that is not an AudioPlaylistEntry fails here
        // with ClassCastException, inside insertAudios' transaction, which then rolls back.
        final AudioPlaylistEntry __value = (AudioPlaylistEntry) __item;
        // Android's bindString rejects null, so audio id, url, download url, title, publication
        // name, poster url and flags must all be non-null; only the converted columns 5, 11, 16
        // and 17 have a branch that writes SQL NULL.
        __statement.bindString(1, __value.getAudioId());
        // Int values are widened to 64-bit for SQLite and read back with getInt, so they
        // round-trip unchanged within int range.
        __statement.bindLong(2, __value.getListIndex());
        __statement.bindString(3, __value.getUrl());
        __statement.bindString(4, __value.getDownloadUrl());
        // Download state is stored as the converter's string form; when the converter returns null
        // the column gets SQL NULL instead of making bindString throw.
        final String _tmp = __audioDatabaseConverter.fromDownloadState(__value.getDownloadState());
        if (_tmp == null) {
          __statement.bindNull(5);
        } else {
          __statement.bindString(5, _tmp);
        }
        __statement.bindString(6, __value.getAudioTitle());
        __statement.bindString(7, __value.getPublicationName());
        __statement.bindString(8, __value.getPosterUrl());
        __statement.bindLong(9, __value.getPlayLengthSeconds());
        __statement.bindLong(10, __value.getCurrentPositionSeconds());
        // Same null handling as column 5; the string written here is what updateProgressState,
        // getProgressState and the outdated-entry filters compare against, so every path must use
        // fromPlaybackState and toPlaybackState.
        final String _tmp_1 = __audioDatabaseConverter.fromPlaybackState(__value.getProgressState());
        if (_tmp_1 == null) {
          __statement.bindNull(11);
        } else {
          __statement.bindString(11, _tmp_1);
        }
        __statement.bindLong(12, __value.getFileSizeKb());
        // SQLite has no boolean type: true is stored as 1 and false as 0, and every reader in this
        // class treats any nonzero value as true.
        final int _tmp_2 = __value.isAudioPlus() ? 1 : 0;
        __statement.bindLong(13, _tmp_2);
        __statement.bindString(14, __value.getFlags());
        __statement.bindLong(15, __value.getCompletedTimeSeconds());
        // Chapter time codes and titles live in two separate string columns serialized by the
        // converter and are rebuilt independently on read; nothing in this class checks that the
        // two lists have the same length.
        final String _tmp_3 = __audioDatabaseConverter.chapterMarkerTimeCodesToString(__value.getChapterMarkerTimeCodesSeconds());
        if (_tmp_3 == null) {
          __statement.bindNull(16);
        } else {
          __statement.bindString(16, _tmp_3);
        }
        final String _tmp_4 = __audioDatabaseConverter.chapterMarkerTitlesToString(__value.getChapterMarkerTitles());
        if (_tmp_4 == null) {
          __statement.bindNull(17);
        } else {
          __statement.bindString(17, _tmp_4);
        }
      }
    };
    // Unlike the insert adapter, this one never creates rows; it only overwrites rows that already
    // exist for an entry's audio_id.
    this.__updateAdapterOfAudioPlaylistEntry = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT makes a constraint violation throw from this statement; since
        // updateAudios never reaches setTransactionSuccessful in that case, the whole batch rolls
        // back. The 18th placeholder is the WHERE key, and an entry whose audio_id has no row
        // changes nothing and raises no error.
        return "UPDATE OR ABORT `audio_playlist_table` SET `audio_id` = ?,`list_index` = ?,`url` = ?,`download_url` = ?,`download_state` = ?,`audio_title` = ?,`publication_name` = ?,`poster_url` = ?,`play_length_seconds` = ?,`current_position_seconds` = ?,`progress_state` = ?,`file_size_kb` = ?,`is_audio_plus` = ?,`flags` = ?,`completed_time_seconds` = ?,`chapter_marker_time_codes_seconds` = ?,`chapter_marker_titles` = ? WHERE `audio_id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement __statement, final Object __item) {
        // Positions 1 to 17 repeat the insert binding exactly, so any change to one bind method
        // needs the same change in the other or rows written by the two paths will differ.
        final AudioPlaylistEntry __value = (AudioPlaylistEntry) __item;
        __statement.bindString(1, __value.getAudioId());
        __statement.bindLong(2, __value.getListIndex());
        __statement.bindString(3, __value.getUrl());
        __statement.bindString(4, __value.getDownloadUrl());
        final String _tmp = __audioDatabaseConverter.fromDownloadState(__value.getDownloadState());
        if (_tmp == null) {
          __statement.bindNull(5);
        } else {
          __statement.bindString(5, _tmp);
        }
        __statement.bindString(6, __value.getAudioTitle());
        __statement.bindString(7, __value.getPublicationName());
        __statement.bindString(8, __value.getPosterUrl());
        __statement.bindLong(9, __value.getPlayLengthSeconds());
        __statement.bindLong(10, __value.getCurrentPositionSeconds());
        final String _tmp_1 = __audioDatabaseConverter.fromPlaybackState(__value.getProgressState());
        if (_tmp_1 == null) {
          __statement.bindNull(11);
        } else {
          __statement.bindString(11, _tmp_1);
        }
        __statement.bindLong(12, __value.getFileSizeKb());
        final int _tmp_2 = __value.isAudioPlus() ? 1 : 0;
        __statement.bindLong(13, _tmp_2);
        __statement.bindString(14, __value.getFlags());
        __statement.bindLong(15, __value.getCompletedTimeSeconds());
        final String _tmp_3 = __audioDatabaseConverter.chapterMarkerTimeCodesToString(__value.getChapterMarkerTimeCodesSeconds());
        if (_tmp_3 == null) {
          __statement.bindNull(16);
        } else {
          __statement.bindString(16, _tmp_3);
        }
        final String _tmp_4 = __audioDatabaseConverter.chapterMarkerTitlesToString(__value.getChapterMarkerTitles());
        if (_tmp_4 == null) {
          __statement.bindNull(17);
        } else {
          __statement.bindString(17, _tmp_4);
        }
        // The entry's own audio_id is bound both as column 1 and as the WHERE key, so this update
        // rewrites a row's values but always keeps it under the same id.
        __statement.bindString(18, __value.getAudioId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matching uses SQL LIKE rather than =, so in SQLite any % or _ in the bound audioId acts
        // as a wildcard and ASCII letters compare case-insensitively by default; one call can
        // therefore remove more than one row.
        final String _query = "DELETE FROM audio_playlist_table WHERE audio_id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCompletedBeforeSeconds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Comparison is strict: with seconds 1000, a matching row completed at 999 is deleted and
        // one at 1000 is kept. A NULL state binding never equals anything in SQL, so it deletes
        // nothing.
        final String _query = "DELETE FROM audio_playlist_table WHERE progress_state = ? AND completed_time_seconds < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the playlist table goes, whatever its state.
        final String _query = "DELETE FROM audio_playlist_table";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches audio_id with exact =, unlike the delete-by-id statement, and changes one
        // column; completed_time_seconds and everything else keep their values.
        final String _query = "UPDATE audio_playlist_table SET progress_state = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressAndCompletedTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders run state, completed time, then id, and updateProgress binds them as 1, 2
        // and 3 in that order.
        final String _query = "UPDATE audio_playlist_table SET progress_state = ?, completed_time_seconds = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCurrentPosition = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Position is the only column written; play length and progress state are not touched or
        // checked.
        final String _query = "UPDATE audio_playlist_table SET current_position_seconds = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the converted download state for one exact audio_id.
        final String _query = "UPDATE audio_playlist_table SET download_state = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFileSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the size value exactly as the caller passes it, with no conversion.
        final String _query = "UPDATE audio_playlist_table SET file_size_kb = ? WHERE audio_id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts every entry of the list in one transaction: either all rows are written or, if any
   * cast, bind or insert throws, none are. An empty list just opens and commits an empty
   * transaction.
   */
  @Override
  public Object insertAudios(final List audios, final Continuation $completion) {
    // Passing true runs the callable on Room's transaction dispatcher instead of the caller's
    // thread; the suspended caller resumes with Unit once the transaction ends.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter acquires its compiled statement, binds and executes it once per element,
          // and releases it itself, so no acquire or release is needed here.
          __insertionAdapterOfAudioPlaylistEntry.insert(audios);
          // Marking success before endTransaction is what commits; an exception skips this line,
          // so endTransaction in the finally block rolls everything back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Overwrites every entry by its audio_id in one transaction; entries with no stored row are
   * skipped silently, and the changed-row count handleMultiple returns is discarded.
   */
  @Override
  public Object updateAudios(final List audios, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple binds and runs the UPDATE once per list element, reusing the adapter's
          // single compiled statement.
          __updateAdapterOfAudioPlaylistEntry.handleMultiple(audios);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes all rows whose audio_id matches audioId as a LIKE pattern, inside one transaction;
   * when nothing matches the call still succeeds.
   */
  @Override
  public Object deleteAudioById(final String audioId, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before binding because the shared holder may hand back the
        // same compiled instance other calls used, and release must come after the transaction, in
        // the outer finally, so it runs even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        // A null audioId makes bindString throw here, before any transaction is opened.
        _stmt.bindString(1, audioId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed; this method ignores it, so
            // callers cannot learn whether anything was deleted.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement to its holder lets the next call reuse the compiled SQL; the
          // nesting of the two finally blocks ensures the transaction ends before the release.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Removes entries in the given progress state whose completion time is below seconds; seconds is
   * compared raw with completed_time_seconds, so it must use the same clock and unit as the
   * completedTime values given to updateProgress.
   */
  @Override
  public Object deleteOutdatedEntries(final int seconds, final PlaybackState state,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCompletedBeforeSeconds.acquire();
        // If the converter returns null the state is bound as NULL, and since progress_state =
        // NULL is never true in SQL, the delete then removes nothing.
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(state);
        if (_tmp == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, _tmp);
        }
        // The cutoff is bound as a 64-bit integer; the column values it is compared to come from
        // int fields.
        _stmt.bindLong(2, seconds);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteCompletedBeforeSeconds.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the table in one transaction; afterwards getAllAudios returns an empty list and the
   * single-row lookups return null.
   */
  @Override
  public Object deleteAllAudios(final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // With no bindings, the only step between acquire and release is running the
            // statement.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets only progress_state for the exact audioId; an unknown id updates zero rows without error.
   * A null converted state stores SQL NULL, which getProgressState later passes to
   * toPlaybackState.
   */
  @Override
  public Object updateProgressState(final String audioId, final PlaybackState progressState,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgressState.acquire();
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(progressState);
        if (_tmp == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, _tmp);
        }
        // audioId is bound last because it fills the WHERE placeholder, which follows the SET
        // placeholder in the SQL.
        _stmt.bindString(2, audioId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateProgressState.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Writes state and completion time together in one statement; those are the two values
   * getOutdatedAudiosIds and deleteOutdatedEntries filter on, so a row given completedTime 5000
   * and the matching state is picked by a cleanup with seconds 6000, since 5000 < 6000, but kept
   * by one with seconds 5000.
   */
  @Override
  public Object updateProgress(final String audioId, final PlaybackState progressState,
      final int completedTime, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgressAndCompletedTime.acquire();
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(progressState);
        if (_tmp == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, _tmp);
        }
        // Index 2 is the completion time and index 3 the WHERE key, following the placeholder
        // order in the SQL.
        _stmt.bindLong(2, completedTime);
        _stmt.bindString(3, audioId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateProgressAndCompletedTime.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Stores the playback position for one exact audioId; getCurrentPosition reads the same column
   * back. The value is written unchecked, so a position past play_length_seconds or a negative one
   * is kept as given.
   */
  @Override
  public Object updateCurrentPosition(final String audioId, final int position,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCurrentPosition.acquire();
        // Position fills the SET placeholder at index 1 and the id the WHERE placeholder at index
        // 2.
        _stmt.bindLong(1, position);
        _stmt.bindString(2, audioId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateCurrentPosition.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Sets download_state for one exact id; the string written here is what
   * getAudioIdsSlatedForDownload, getFailedDownloadAudioIds and getNotDownloadAudioIds compare
   * against, so all of them go through fromDownloadState.
   */
  @Override
  public Object updateDownloadState(final String audioId, final DownloadState downloadState,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadState.acquire();
        // A state the converter maps to null stores SQL NULL, and such a row can never be found
        // again by the equality filters of the download-state queries.
        final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
        if (_tmp == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, _tmp);
        }
        _stmt.bindString(2, audioId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateDownloadState.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Overwrites file_size_kb for one exact id with the given int; zero and negative values are
   * stored as passed.
   */
  @Override
  public Object updateFileSize(final String audioId, final int fileSize,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileSize.acquire();
        _stmt.bindLong(1, fileSize);
        _stmt.bindString(2, audioId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateFileSize.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Loads one full entry by exact audio_id, or null when no row matches. The argument is bound on
   * the calling thread before dispatch, so only the query and the mapping run on Room's executor.
   */
  @Override
  public Object getPlaylistEntry(final String id, final Continuation $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE audio_id = ?";
    // RoomSQLiteQuery.acquire takes a query object from Room's shared pool with room for one
    // argument; it goes back to the pool in the finally block after the cursor closes and must not
    // be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal is handed to CoroutinesRoom.execute, which cancels it when the awaiting coroutine
    // is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs the read outside any transaction, on Room's query dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AudioPlaylistEntry>() {
      @Override
      public AudioPlaylistEntry call() throws Exception {
        // The false argument returns the cursor directly instead of copying its rows into memory
        // first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read, because SELECT *
          // fixes no order in this code; a missing column throws IllegalArgumentException at this
          // point.
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "list_index");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = CursorUtil.getColumnIndexOrThrow(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = CursorUtil.getColumnIndexOrThrow(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_titles");
          final AudioPlaylistEntry _result;
          // Only the first row is read; any further rows the cursor might hold are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpAudioId;
            _tmpAudioId = _cursor.getString(_cursorIndexOfAudioId);
            final int _tmpListIndex;
            _tmpListIndex = _cursor.getInt(_cursorIndexOfListIndex);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
            final String _tmpDownloadState;
            // Converted columns are checked with isNull first so a SQL NULL reaches the converter
            // as null rather than as a string, leaving it to decide which enum value, if any, that
            // becomes.
            if (_cursor.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
            }
            final DownloadState _tmpDownloadState_1;
            _tmpDownloadState_1 = __audioDatabaseConverter.toDownloadState(_tmpDownloadState);
            final String _tmpAudioTitle;
            _tmpAudioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
            final String _tmpPublicationName;
            _tmpPublicationName = _cursor.getString(_cursorIndexOfPublicationName);
            final String _tmpPosterUrl;
            _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            final int _tmpPlayLengthSeconds;
            _tmpPlayLengthSeconds = _cursor.getInt(_cursorIndexOfPlayLengthSeconds);
            final int _tmpCurrentPositionSeconds;
            _tmpCurrentPositionSeconds = _cursor.getInt(_cursorIndexOfCurrentPositionSeconds);
            final String _tmpProgressState;
            if (_cursor.isNull(_cursorIndexOfProgressState)) {
              _tmpProgressState = null;
            } else {
              _tmpProgressState = _cursor.getString(_cursorIndexOfProgressState);
            }
            final PlaybackState _tmpProgressState_1;
            _tmpProgressState_1 = __audioDatabaseConverter.toPlaybackState(_tmpProgressState);
            final int _tmpFileSizeKb;
            _tmpFileSizeKb = _cursor.getInt(_cursorIndexOfFileSizeKb);
            final boolean _tmpIsAudioPlus;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAudioPlus);
            // Reverses the 1/0 encoding of the write path: 0 gives false, and 1 or any other
            // nonzero value gives true.
            _tmpIsAudioPlus = _tmp != 0;
            final String _tmpFlags;
            _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
            final int _tmpCompletedTimeSeconds;
            _tmpCompletedTimeSeconds = _cursor.getInt(_cursorIndexOfCompletedTimeSeconds);
            final String _tmpChapterMarkerTimeCodes;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTimeCodesSeconds)) {
              _tmpChapterMarkerTimeCodes = null;
            } else {
              _tmpChapterMarkerTimeCodes = _cursor.getString(_cursorIndexOfChapterMarkerTimeCodesSeconds);
            }
            final ArrayList<Integer> _tmpChapterMarkerTimeCodesSeconds;
            // Rebuilds the ArrayList of time codes from the string chapterMarkerTimeCodesToString
            // wrote; the two converter methods must stay inverses or stored chapters will change
            // on a round trip.
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.chapterMarkerTimeCodesSecondsFromString(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.chapterMarkerTitlesFromString(_tmpChapterTitles);
            // Arguments follow the same 17-column order used by the insert and update bindings,
            // from audio id through chapter titles.
            _result = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
          } else {
            // A missing id yields null rather than an exception, so callers must check the result.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, on success and on exception
          // alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every entry sorted by list_index ascending; rows sharing a list_index come back in an
   * order SQLite does not fix. An empty table yields an empty list, never null.
   */
  @Override
  public Object getAllAudios(final Continuation $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table ORDER BY list_index ASC";
    // Zero arguments are reserved, so nothing is bound before dispatch.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "list_index");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = CursorUtil.getColumnIndexOrThrow(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = CursorUtil.getColumnIndexOrThrow(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_titles");
          // getCount sizes the list up front: for a table of 3 rows the ArrayList starts with
          // capacity 3 and never has to grow.
          final List<AudioPlaylistEntry> _result = new ArrayList<AudioPlaylistEntry>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once, including
          // the first, and stops after the last.
          while (_cursor.moveToNext()) {
            final AudioPlaylistEntry _item;
            final String _tmpAudioId;
            _tmpAudioId = _cursor.getString(_cursorIndexOfAudioId);
            final int _tmpListIndex;
            _tmpListIndex = _cursor.getInt(_cursorIndexOfListIndex);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
            final String _tmpDownloadState;
            if (_cursor.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
            }
            final DownloadState _tmpDownloadState_1;
            _tmpDownloadState_1 = __audioDatabaseConverter.toDownloadState(_tmpDownloadState);
            final String _tmpAudioTitle;
            _tmpAudioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
            final String _tmpPublicationName;
            _tmpPublicationName = _cursor.getString(_cursorIndexOfPublicationName);
            final String _tmpPosterUrl;
            _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            final int _tmpPlayLengthSeconds;
            _tmpPlayLengthSeconds = _cursor.getInt(_cursorIndexOfPlayLengthSeconds);
            final int _tmpCurrentPositionSeconds;
            _tmpCurrentPositionSeconds = _cursor.getInt(_cursorIndexOfCurrentPositionSeconds);
            final String _tmpProgressState;
            if (_cursor.isNull(_cursorIndexOfProgressState)) {
              _tmpProgressState = null;
            } else {
              _tmpProgressState = _cursor.getString(_cursorIndexOfProgressState);
            }
            final PlaybackState _tmpProgressState_1;
            _tmpProgressState_1 = __audioDatabaseConverter.toPlaybackState(_tmpProgressState);
            final int _tmpFileSizeKb;
            _tmpFileSizeKb = _cursor.getInt(_cursorIndexOfFileSizeKb);
            final boolean _tmpIsAudioPlus;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAudioPlus);
            _tmpIsAudioPlus = _tmp != 0;
            final String _tmpFlags;
            _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
            final int _tmpCompletedTimeSeconds;
            _tmpCompletedTimeSeconds = _cursor.getInt(_cursorIndexOfCompletedTimeSeconds);
            final String _tmpChapterMarkerTimeCodes;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTimeCodesSeconds)) {
              _tmpChapterMarkerTimeCodes = null;
            } else {
              _tmpChapterMarkerTimeCodes = _cursor.getString(_cursorIndexOfChapterMarkerTimeCodesSeconds);
            }
            final ArrayList<Integer> _tmpChapterMarkerTimeCodesSeconds;
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.chapterMarkerTimeCodesSecondsFromString(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.chapterMarkerTitlesFromString(_tmpChapterTitles);
            // Each row gets a new AudioPlaylistEntry; the list keeps the list_index order from the
            // query.
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns full AudioPlaylistEntry rows, not bare ids, for every row whose download_state equals
   * the converted state, in no guaranteed order since the query has no ORDER BY.
   */
  @Override
  public Object getAudioIdsSlatedForDownload(final DownloadState downloadState, final Continuation $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding happens before dispatch; a state the converter maps to null is bound as NULL, and
    // download_state = NULL is never true in SQL, so the result is then an empty list.
    final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "list_index");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = CursorUtil.getColumnIndexOrThrow(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = CursorUtil.getColumnIndexOrThrow(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_titles");
          final List<AudioPlaylistEntry> _result = new ArrayList<AudioPlaylistEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AudioPlaylistEntry _item;
            final String _tmpAudioId;
            _tmpAudioId = _cursor.getString(_cursorIndexOfAudioId);
            final int _tmpListIndex;
            _tmpListIndex = _cursor.getInt(_cursorIndexOfListIndex);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
            final String _tmpDownloadState;
            if (_cursor.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
            }
            final DownloadState _tmpDownloadState_1;
            _tmpDownloadState_1 = __audioDatabaseConverter.toDownloadState(_tmpDownloadState);
            final String _tmpAudioTitle;
            _tmpAudioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
            final String _tmpPublicationName;
            _tmpPublicationName = _cursor.getString(_cursorIndexOfPublicationName);
            final String _tmpPosterUrl;
            _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            final int _tmpPlayLengthSeconds;
            _tmpPlayLengthSeconds = _cursor.getInt(_cursorIndexOfPlayLengthSeconds);
            final int _tmpCurrentPositionSeconds;
            _tmpCurrentPositionSeconds = _cursor.getInt(_cursorIndexOfCurrentPositionSeconds);
            final String _tmpProgressState;
            if (_cursor.isNull(_cursorIndexOfProgressState)) {
              _tmpProgressState = null;
            } else {
              _tmpProgressState = _cursor.getString(_cursorIndexOfProgressState);
            }
            final PlaybackState _tmpProgressState_1;
            _tmpProgressState_1 = __audioDatabaseConverter.toPlaybackState(_tmpProgressState);
            final int _tmpFileSizeKb;
            _tmpFileSizeKb = _cursor.getInt(_cursorIndexOfFileSizeKb);
            final boolean _tmpIsAudioPlus;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAudioPlus);
            // Nonzero means true, matching the 1/0 encoding of the write path.
            _tmpIsAudioPlus = _tmp_1 != 0;
            final String _tmpFlags;
            _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
            final int _tmpCompletedTimeSeconds;
            _tmpCompletedTimeSeconds = _cursor.getInt(_cursorIndexOfCompletedTimeSeconds);
            final String _tmpChapterMarkerTimeCodes;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTimeCodesSeconds)) {
              _tmpChapterMarkerTimeCodes = null;
            } else {
              _tmpChapterMarkerTimeCodes = _cursor.getString(_cursorIndexOfChapterMarkerTimeCodesSeconds);
            }
            final ArrayList<Integer> _tmpChapterMarkerTimeCodesSeconds;
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.chapterMarkerTimeCodesSecondsFromString(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.chapterMarkerTitlesFromString(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs the same query as getAudioIdsSlatedForDownload: which rows come back depends only on the
   * state the caller passes, and like that method it returns full entries rather than ids.
   */
  @Override
  public Object getFailedDownloadAudioIds(final DownloadState downloadState, final Continuation $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "list_index");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = CursorUtil.getColumnIndexOrThrow(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = CursorUtil.getColumnIndexOrThrow(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_titles");
          // The result keeps the cursor's order, which the query does not fix.
          final List<AudioPlaylistEntry> _result = new ArrayList<AudioPlaylistEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AudioPlaylistEntry _item;
            final String _tmpAudioId;
            _tmpAudioId = _cursor.getString(_cursorIndexOfAudioId);
            final int _tmpListIndex;
            _tmpListIndex = _cursor.getInt(_cursorIndexOfListIndex);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
            final String _tmpDownloadState;
            if (_cursor.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
            }
            final DownloadState _tmpDownloadState_1;
            _tmpDownloadState_1 = __audioDatabaseConverter.toDownloadState(_tmpDownloadState);
            final String _tmpAudioTitle;
            _tmpAudioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
            final String _tmpPublicationName;
            _tmpPublicationName = _cursor.getString(_cursorIndexOfPublicationName);
            final String _tmpPosterUrl;
            _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            final int _tmpPlayLengthSeconds;
            _tmpPlayLengthSeconds = _cursor.getInt(_cursorIndexOfPlayLengthSeconds);
            final int _tmpCurrentPositionSeconds;
            _tmpCurrentPositionSeconds = _cursor.getInt(_cursorIndexOfCurrentPositionSeconds);
            final String _tmpProgressState;
            if (_cursor.isNull(_cursorIndexOfProgressState)) {
              _tmpProgressState = null;
            } else {
              _tmpProgressState = _cursor.getString(_cursorIndexOfProgressState);
            }
            final PlaybackState _tmpProgressState_1;
            _tmpProgressState_1 = __audioDatabaseConverter.toPlaybackState(_tmpProgressState);
            final int _tmpFileSizeKb;
            _tmpFileSizeKb = _cursor.getInt(_cursorIndexOfFileSizeKb);
            final boolean _tmpIsAudioPlus;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsAudioPlus);
            _tmpIsAudioPlus = _tmp_1 != 0;
            final String _tmpFlags;
            _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
            final int _tmpCompletedTimeSeconds;
            _tmpCompletedTimeSeconds = _cursor.getInt(_cursorIndexOfCompletedTimeSeconds);
            final String _tmpChapterMarkerTimeCodes;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTimeCodesSeconds)) {
              _tmpChapterMarkerTimeCodes = null;
            } else {
              _tmpChapterMarkerTimeCodes = _cursor.getString(_cursorIndexOfChapterMarkerTimeCodesSeconds);
            }
            final ArrayList<Integer> _tmpChapterMarkerTimeCodesSeconds;
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.chapterMarkerTimeCodesSecondsFromString(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.chapterMarkerTitlesFromString(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns full entries whose download_state equals either of two states. Passing the same state
   * twice behaves like a single-state query, and if one state converts to null only the other can
   * match.
   */
  @Override
  public Object getNotDownloadAudioIds(final DownloadState firstState,
      final DownloadState secondState,
      final Continuation $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ? OR download_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromDownloadState(firstState);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // The second placeholder is bound at index 2; acquire above reserved exactly two argument
    // slots, one for each state.
    _argIndex = 2;
    final String _tmp_1 = __audioDatabaseConverter.fromDownloadState(secondState);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp_1);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "list_index");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = CursorUtil.getColumnIndexOrThrow(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = CursorUtil.getColumnIndexOrThrow(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = CursorUtil.getColumnIndexOrThrow(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = CursorUtil.getColumnIndexOrThrow(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_marker_titles");
          // Rows matching either state come back together in cursor order, with no grouping by
          // state.
          final List<AudioPlaylistEntry> _result = new ArrayList<AudioPlaylistEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AudioPlaylistEntry _item;
            final String _tmpAudioId;
            _tmpAudioId = _cursor.getString(_cursorIndexOfAudioId);
            final int _tmpListIndex;
            _tmpListIndex = _cursor.getInt(_cursorIndexOfListIndex);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
            final String _tmpDownloadState;
            if (_cursor.isNull(_cursorIndexOfDownloadState)) {
              _tmpDownloadState = null;
            } else {
              _tmpDownloadState = _cursor.getString(_cursorIndexOfDownloadState);
            }
            final DownloadState _tmpDownloadState_1;
            _tmpDownloadState_1 = __audioDatabaseConverter.toDownloadState(_tmpDownloadState);
            final String _tmpAudioTitle;
            _tmpAudioTitle = _cursor.getString(_cursorIndexOfAudioTitle);
            final String _tmpPublicationName;
            _tmpPublicationName = _cursor.getString(_cursorIndexOfPublicationName);
            final String _tmpPosterUrl;
            _tmpPosterUrl = _cursor.getString(_cursorIndexOfPosterUrl);
            final int _tmpPlayLengthSeconds;
            _tmpPlayLengthSeconds = _cursor.getInt(_cursorIndexOfPlayLengthSeconds);
            final int _tmpCurrentPositionSeconds;
            _tmpCurrentPositionSeconds = _cursor.getInt(_cursorIndexOfCurrentPositionSeconds);
            final String _tmpProgressState;
            if (_cursor.isNull(_cursorIndexOfProgressState)) {
              _tmpProgressState = null;
            } else {
              _tmpProgressState = _cursor.getString(_cursorIndexOfProgressState);
            }
            final PlaybackState _tmpProgressState_1;
            _tmpProgressState_1 = __audioDatabaseConverter.toPlaybackState(_tmpProgressState);
            final int _tmpFileSizeKb;
            _tmpFileSizeKb = _cursor.getInt(_cursorIndexOfFileSizeKb);
            final boolean _tmpIsAudioPlus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsAudioPlus);
            _tmpIsAudioPlus = _tmp_2 != 0;
            final String _tmpFlags;
            _tmpFlags = _cursor.getString(_cursorIndexOfFlags);
            final int _tmpCompletedTimeSeconds;
            _tmpCompletedTimeSeconds = _cursor.getInt(_cursorIndexOfCompletedTimeSeconds);
            final String _tmpChapterMarkerTimeCodes;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTimeCodesSeconds)) {
              _tmpChapterMarkerTimeCodes = null;
            } else {
              _tmpChapterMarkerTimeCodes = _cursor.getString(_cursorIndexOfChapterMarkerTimeCodesSeconds);
            }
            final ArrayList<Integer> _tmpChapterMarkerTimeCodesSeconds;
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.chapterMarkerTimeCodesSecondsFromString(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.chapterMarkerTitlesFromString(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns only the audio_id of the rows deleteOutdatedEntries would remove for the same seconds
   * and state, so a caller can act on those ids before deleting them; the two calls run as
   * separate operations, so rows can change in between.
   */
  @Override
  public Object getOutdatedAudiosIds(final int seconds, final PlaybackState state,
      final Continuation $completion) {
    // A single-column select, so the loop reads column 0 directly and needs no lookup by column
    // name.
    final String _sql = "SELECT audio_id from audio_playlist_table WHERE progress_state = ? AND completed_time_seconds < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromPlaybackState(state);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    // With seconds 1000, ids of matching rows completed at 999 or earlier are returned, never a
    // row completed at exactly 1000.
    _statement.bindLong(_argIndex, seconds);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // The audio_id is read as the only column; an empty result gives an empty list, never
            // null.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns the stored position for an exact audio_id, or null both when no row exists and when
   * the column holds SQL NULL; callers cannot tell those two cases apart from the result.
   */
  @Override
  public Object getCurrentPosition(final String audioId, final Continuation $completion) {
    final String _sql = "SELECT current_position_seconds FROM audio_playlist_table WHERE audio_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, audioId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // isNull is checked first because getInt cannot express SQL NULL, and the boxed
            // Integer result lets NULL come back as null.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Reads one state by exact id; null is returned directly when no row exists, while a present
   * row, even one holding NULL, goes through toPlaybackState, so that converter decides what a
   * stored NULL becomes.
   */
  @Override
  public Object getProgressState(final String audioId, final Continuation $completion) {
    final String _sql = "SELECT progress_state FROM audio_playlist_table WHERE audio_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, audioId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlaybackState>() {
      @Override
      public PlaybackState call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final PlaybackState _result;
          if (_cursor.moveToFirst()) {
            final String _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(0);
            }
            // The same converter the write path uses turns the stored string back into a
            // PlaybackState.
            _result = __audioDatabaseConverter.toPlaybackState(_tmp);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Blocking, unlike every other query here: it runs on the calling thread and returns whether any
   * row has exactly this audio_id.
   */
  @Override
  public boolean isAudioInDatabase(final String audioId) {
    // EXISTS always yields exactly one row holding 1 or 0, and SQLite can stop scanning at the
    // first match, so this is cheaper than loading the entry.
    final String _sql = "SELECT EXISTS(SELECT * FROM audio_playlist_table WHERE audio_id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, audioId);
    // Room throws here if the call comes from inside a suspending transaction, where a blocking
    // DAO call is not allowed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // 1 means a matching row exists; 0 means none.
        _result = _tmp != 0;
      } else {
        // Only reached if the cursor has no row at all; absence is then reported as false.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO needs no extra type converters to be registered.
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList is immutable, so callers must not add to the returned list.
    return Collections.emptyList();
  }
}
