package de.tordevo.android.app.spon.audio.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import ae.d_2;

import b1.j_2;
import b1.k_2;
import b1.s_2;
import b1.v_2;
import b1.y_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import wd.p_2;

public final class AudioPlaylistDaoImpl implements AudioDao {
  private final s_2 __db;

  private final k_2 __insertionAdapterOfAudioPlaylistEntry;

  private final j_2 __updateAdapterOfAudioPlaylistEntry;

  private final y_2 __preparedStmtOfDeleteById;

  private final y_2 __preparedStmtOfDeleteCompletedBeforeSeconds;

  private final y_2 __preparedStmtOfDeleteAll;

  private final y_2 __preparedStmtOfUpdateProgressState;

  private final y_2 __preparedStmtOfUpdateProgressAndCompletedTime;

  private final y_2 __preparedStmtOfUpdateCurrentPosition;

  private final y_2 __preparedStmtOfUpdateDownloadState;

  private final y_2 __preparedStmtOfUpdateFileSize;

  private final AudioDatabaseConverter __audioDatabaseConverter = new AudioDatabaseConverter();

  public AudioPlaylistDaoImpl(final s_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioPlaylistEntry = new k_2(__db) {
      @Override
      protected String e() {
        return "INSERT OR REPLACE INTO `audio_playlist_table` (`audio_id`,`list_index`,`url`,`download_url`,`download_state`,`audio_title`,`publication_name`,`poster_url`,`play_length_seconds`,`current_position_seconds`,`progress_state`,`file_size_kb`,`is_audio_plus`,`flags`,`completed_time_seconds`,`chapter_marker_time_codes_seconds`,`chapter_marker_titles`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void i(final g1.k_2 __statement, final Object __item) {
        final AudioPlaylistEntry __value = (AudioPlaylistEntry) __item;
        __statement.C(1, __value.getAudioId());
        __statement.W(2, __value.getListIndex());
        __statement.C(3, __value.getUrl());
        __statement.C(4, __value.getDownloadUrl());
        final String _tmp = __audioDatabaseConverter.fromDownloadState(__value.getDownloadState());
        if (_tmp == null) {
          __statement.x0(5);
        } else {
          __statement.C(5, _tmp);
        }
        __statement.C(6, __value.getAudioTitle());
        __statement.C(7, __value.getPublicationName());
        __statement.C(8, __value.getPosterUrl());
        __statement.W(9, __value.getPlayLengthSeconds());
        __statement.W(10, __value.getCurrentPositionSeconds());
        final String _tmp_1 = __audioDatabaseConverter.fromPlaybackState(__value.getProgressState());
        if (_tmp_1 == null) {
          __statement.x0(11);
        } else {
          __statement.C(11, _tmp_1);
        }
        __statement.W(12, __value.getFileSizeKb());
        final int _tmp_2 = __value.isAudioPlus() ? 1 : 0;
        __statement.W(13, _tmp_2);
        __statement.C(14, __value.getFlags());
        __statement.W(15, __value.getCompletedTimeSeconds());
        final String _tmp_3 = __audioDatabaseConverter.chapterMarkerTimeCodesToString(__value.getChapterMarkerTimeCodesSeconds());
        if (_tmp_3 == null) {
          __statement.x0(16);
        } else {
          __statement.C(16, _tmp_3);
        }
        final String _tmp_4 = __audioDatabaseConverter.chapterMarkerTitlesToString(__value.getChapterMarkerTitles());
        if (_tmp_4 == null) {
          __statement.x0(17);
        } else {
          __statement.C(17, _tmp_4);
        }
      }
    };
    this.__updateAdapterOfAudioPlaylistEntry = new j_2(__db) {
      @Override
      protected String e() {
        return "UPDATE OR ABORT `audio_playlist_table` SET `audio_id` = ?,`list_index` = ?,`url` = ?,`download_url` = ?,`download_state` = ?,`audio_title` = ?,`publication_name` = ?,`poster_url` = ?,`play_length_seconds` = ?,`current_position_seconds` = ?,`progress_state` = ?,`file_size_kb` = ?,`is_audio_plus` = ?,`flags` = ?,`completed_time_seconds` = ?,`chapter_marker_time_codes_seconds` = ?,`chapter_marker_titles` = ? WHERE `audio_id` = ?";
      }

      @Override
      protected void i(final g1.k_2 __statement, final Object __item) {
        final AudioPlaylistEntry __value = (AudioPlaylistEntry) __item;
        __statement.C(1, __value.getAudioId());
        __statement.W(2, __value.getListIndex());
        __statement.C(3, __value.getUrl());
        __statement.C(4, __value.getDownloadUrl());
        final String _tmp = __audioDatabaseConverter.fromDownloadState(__value.getDownloadState());
        if (_tmp == null) {
          __statement.x0(5);
        } else {
          __statement.C(5, _tmp);
        }
        __statement.C(6, __value.getAudioTitle());
        __statement.C(7, __value.getPublicationName());
        __statement.C(8, __value.getPosterUrl());
        __statement.W(9, __value.getPlayLengthSeconds());
        __statement.W(10, __value.getCurrentPositionSeconds());
        final String _tmp_1 = __audioDatabaseConverter.fromPlaybackState(__value.getProgressState());
        if (_tmp_1 == null) {
          __statement.x0(11);
        } else {
          __statement.C(11, _tmp_1);
        }
        __statement.W(12, __value.getFileSizeKb());
        final int _tmp_2 = __value.isAudioPlus() ? 1 : 0;
        __statement.W(13, _tmp_2);
        __statement.C(14, __value.getFlags());
        __statement.W(15, __value.getCompletedTimeSeconds());
        final String _tmp_3 = __audioDatabaseConverter.chapterMarkerTimeCodesToString(__value.getChapterMarkerTimeCodesSeconds());
        if (_tmp_3 == null) {
          __statement.x0(16);
        } else {
          __statement.C(16, _tmp_3);
        }
        final String _tmp_4 = __audioDatabaseConverter.chapterMarkerTitlesToString(__value.getChapterMarkerTitles());
        if (_tmp_4 == null) {
          __statement.x0(17);
        } else {
          __statement.C(17, _tmp_4);
        }
        __statement.C(18, __value.getAudioId());
      }
    };
    this.__preparedStmtOfDeleteById = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM audio_playlist_table WHERE audio_id LIKE ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCompletedBeforeSeconds = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM audio_playlist_table WHERE progress_state = ? AND completed_time_seconds < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM audio_playlist_table";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressState = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE audio_playlist_table SET progress_state = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgressAndCompletedTime = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE audio_playlist_table SET progress_state = ?, completed_time_seconds = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCurrentPosition = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE audio_playlist_table SET current_position_seconds = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadState = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE audio_playlist_table SET download_state = ? WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFileSize = new y_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE audio_playlist_table SET file_size_kb = ? WHERE audio_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List audios, final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        __db.e();
        try {
          __insertionAdapterOfAudioPlaylistEntry.j(audios);
          __db.D();
          return p_2.a;
        } finally {
          __db.i();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateAll(final List audios, final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        __db.e();
        try {
          __updateAdapterOfAudioPlaylistEntry.k(audios);
          __db.D();
          return p_2.a;
        } finally {
          __db.i();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String audioId, final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfDeleteById.b();
        _stmt.C(1, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfDeleteById.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteCompletedBefore(final int seconds, final PlaybackState state,
      final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfDeleteCompletedBeforeSeconds.b();
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(state);
        if (_tmp == null) {
          _stmt.x0(1);
        } else {
          _stmt.C(1, _tmp);
        }
        _stmt.W(2, seconds);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfDeleteCompletedBeforeSeconds.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfDeleteAll.b();
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfDeleteAll.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateProgressState(final String audioId, final PlaybackState progressState,
      final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfUpdateProgressState.b();
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(progressState);
        if (_tmp == null) {
          _stmt.x0(1);
        } else {
          _stmt.C(1, _tmp);
        }
        _stmt.C(2, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfUpdateProgressState.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateProgressAndCompletedTime(final String audioId, final PlaybackState progressState,
      final int completedTime, final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfUpdateProgressAndCompletedTime.b();
        final String _tmp = __audioDatabaseConverter.fromPlaybackState(progressState);
        if (_tmp == null) {
          _stmt.x0(1);
        } else {
          _stmt.C(1, _tmp);
        }
        _stmt.W(2, completedTime);
        _stmt.C(3, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfUpdateProgressAndCompletedTime.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateCurrentPosition(final String audioId, final int position,
      final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfUpdateCurrentPosition.b();
        _stmt.W(1, position);
        _stmt.C(2, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfUpdateCurrentPosition.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateDownloadState(final String audioId, final DownloadState downloadState,
      final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfUpdateDownloadState.b();
        final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
        if (_tmp == null) {
          _stmt.x0(1);
        } else {
          _stmt.C(1, _tmp);
        }
        _stmt.C(2, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfUpdateDownloadState.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateFileSize(final String audioId, final int fileSize,
      final d_2 $completion) {
    return b1.f_2.b(__db, true, new Callable<p_2>() {
      @Override
      public p_2 call() throws Exception {
        final g1.k_2 _stmt = __preparedStmtOfUpdateFileSize.b();
        _stmt.W(1, fileSize);
        _stmt.C(2, audioId);
        try {
          __db.e();
          try {
            _stmt.G();
            __db.D();
            return p_2.a;
          } finally {
            __db.i();
          }
        } finally {
          __preparedStmtOfUpdateFileSize.h(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final d_2 $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE audio_id = ?";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    _statement.C(_argIndex, id);
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<AudioPlaylistEntry>() {
      @Override
      public AudioPlaylistEntry call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = d1.a_2.e(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = d1.a_2.e(_cursor, "list_index");
          final int _cursorIndexOfUrl = d1.a_2.e(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = d1.a_2.e(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = d1.a_2.e(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = d1.a_2.e(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = d1.a_2.e(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = d1.a_2.e(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = d1.a_2.e(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = d1.a_2.e(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = d1.a_2.e(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = d1.a_2.e(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = d1.a_2.e(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = d1.a_2.e(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = d1.a_2.e(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = d1.a_2.e(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = d1.a_2.e(_cursor, "chapter_marker_titles");
          final AudioPlaylistEntry _result;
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
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.toChapterMarkerTimeCodes(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.toChapterMarkerTitles(_tmpChapterTitles);
            _result = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final d_2 $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table ORDER BY list_index ASC";
    final v_2 _statement = v_2.h(_sql, 0);
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = d1.a_2.e(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = d1.a_2.e(_cursor, "list_index");
          final int _cursorIndexOfUrl = d1.a_2.e(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = d1.a_2.e(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = d1.a_2.e(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = d1.a_2.e(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = d1.a_2.e(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = d1.a_2.e(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = d1.a_2.e(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = d1.a_2.e(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = d1.a_2.e(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = d1.a_2.e(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = d1.a_2.e(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = d1.a_2.e(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = d1.a_2.e(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = d1.a_2.e(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = d1.a_2.e(_cursor, "chapter_marker_titles");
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
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.toChapterMarkerTimeCodes(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.toChapterMarkerTitles(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object findByDownloadState(final DownloadState downloadState, final d_2 $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ?";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
    if (_tmp == null) {
      _statement.x0(_argIndex);
    } else {
      _statement.C(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = d1.a_2.e(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = d1.a_2.e(_cursor, "list_index");
          final int _cursorIndexOfUrl = d1.a_2.e(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = d1.a_2.e(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = d1.a_2.e(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = d1.a_2.e(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = d1.a_2.e(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = d1.a_2.e(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = d1.a_2.e(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = d1.a_2.e(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = d1.a_2.e(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = d1.a_2.e(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = d1.a_2.e(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = d1.a_2.e(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = d1.a_2.e(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = d1.a_2.e(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = d1.a_2.e(_cursor, "chapter_marker_titles");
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
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.toChapterMarkerTimeCodes(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.toChapterMarkerTitles(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByDownloadState(final DownloadState downloadState, final d_2 $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ?";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromDownloadState(downloadState);
    if (_tmp == null) {
      _statement.x0(_argIndex);
    } else {
      _statement.C(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = d1.a_2.e(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = d1.a_2.e(_cursor, "list_index");
          final int _cursorIndexOfUrl = d1.a_2.e(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = d1.a_2.e(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = d1.a_2.e(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = d1.a_2.e(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = d1.a_2.e(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = d1.a_2.e(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = d1.a_2.e(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = d1.a_2.e(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = d1.a_2.e(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = d1.a_2.e(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = d1.a_2.e(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = d1.a_2.e(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = d1.a_2.e(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = d1.a_2.e(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = d1.a_2.e(_cursor, "chapter_marker_titles");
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
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.toChapterMarkerTimeCodes(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.toChapterMarkerTitles(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByDownloadStates(final DownloadState firstState,
      final DownloadState secondState,
      final d_2 $completion) {
    final String _sql = "SELECT * FROM audio_playlist_table WHERE download_state = ? OR download_state = ?";
    final v_2 _statement = v_2.h(_sql, 2);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromDownloadState(firstState);
    if (_tmp == null) {
      _statement.x0(_argIndex);
    } else {
      _statement.C(_argIndex, _tmp);
    }
    _argIndex = 2;
    final String _tmp_1 = __audioDatabaseConverter.fromDownloadState(secondState);
    if (_tmp_1 == null) {
      _statement.x0(_argIndex);
    } else {
      _statement.C(_argIndex, _tmp_1);
    }
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<List<AudioPlaylistEntry>>() {
      @Override
      public List<AudioPlaylistEntry> call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAudioId = d1.a_2.e(_cursor, "audio_id");
          final int _cursorIndexOfListIndex = d1.a_2.e(_cursor, "list_index");
          final int _cursorIndexOfUrl = d1.a_2.e(_cursor, "url");
          final int _cursorIndexOfDownloadUrl = d1.a_2.e(_cursor, "download_url");
          final int _cursorIndexOfDownloadState = d1.a_2.e(_cursor, "download_state");
          final int _cursorIndexOfAudioTitle = d1.a_2.e(_cursor, "audio_title");
          final int _cursorIndexOfPublicationName = d1.a_2.e(_cursor, "publication_name");
          final int _cursorIndexOfPosterUrl = d1.a_2.e(_cursor, "poster_url");
          final int _cursorIndexOfPlayLengthSeconds = d1.a_2.e(_cursor, "play_length_seconds");
          final int _cursorIndexOfCurrentPositionSeconds = d1.a_2.e(_cursor, "current_position_seconds");
          final int _cursorIndexOfProgressState = d1.a_2.e(_cursor, "progress_state");
          final int _cursorIndexOfFileSizeKb = d1.a_2.e(_cursor, "file_size_kb");
          final int _cursorIndexOfIsAudioPlus = d1.a_2.e(_cursor, "is_audio_plus");
          final int _cursorIndexOfFlags = d1.a_2.e(_cursor, "flags");
          final int _cursorIndexOfCompletedTimeSeconds = d1.a_2.e(_cursor, "completed_time_seconds");
          final int _cursorIndexOfChapterMarkerTimeCodesSeconds = d1.a_2.e(_cursor, "chapter_marker_time_codes_seconds");
          final int _cursorIndexOfChapterMarkerTitles = d1.a_2.e(_cursor, "chapter_marker_titles");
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
            _tmpChapterMarkerTimeCodesSeconds = __audioDatabaseConverter.toChapterMarkerTimeCodes(_tmpChapterMarkerTimeCodes);
            final String _tmpChapterTitles;
            if (_cursor.isNull(_cursorIndexOfChapterMarkerTitles)) {
              _tmpChapterTitles = null;
            } else {
              _tmpChapterTitles = _cursor.getString(_cursorIndexOfChapterMarkerTitles);
            }
            final ArrayList<String> _tmpChapterMarkerTitles;
            _tmpChapterMarkerTitles = __audioDatabaseConverter.toChapterMarkerTitles(_tmpChapterTitles);
            _item = new AudioPlaylistEntry(_tmpAudioId,_tmpListIndex,_tmpUrl,_tmpDownloadUrl,_tmpDownloadState_1,_tmpAudioTitle,_tmpPublicationName,_tmpPosterUrl,_tmpPlayLengthSeconds,_tmpCurrentPositionSeconds,_tmpProgressState_1,_tmpFileSizeKb,_tmpIsAudioPlus,_tmpFlags,_tmpCompletedTimeSeconds,_tmpChapterMarkerTimeCodesSeconds,_tmpChapterMarkerTitles);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCompletedIdsBefore(final int seconds, final PlaybackState state,
      final d_2 $completion) {
    final String _sql = "SELECT audio_id from audio_playlist_table WHERE progress_state = ? AND completed_time_seconds < ?";
    final v_2 _statement = v_2.h(_sql, 2);
    int _argIndex = 1;
    final String _tmp = __audioDatabaseConverter.fromPlaybackState(state);
    if (_tmp == null) {
      _statement.x0(_argIndex);
    } else {
      _statement.C(_argIndex, _tmp);
    }
    _argIndex = 2;
    _statement.W(_argIndex, seconds);
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCurrentPosition(final String audioId, final d_2 $completion) {
    final String _sql = "SELECT current_position_seconds FROM audio_playlist_table WHERE audio_id = ?";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    _statement.C(_argIndex, audioId);
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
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
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public Object getProgressState(final String audioId, final d_2 $completion) {
    final String _sql = "SELECT progress_state FROM audio_playlist_table WHERE audio_id = ?";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    _statement.C(_argIndex, audioId);
    final CancellationSignal _cancellationSignal = d1.b_2.a();
    return b1.f_2.a(__db, false, _cancellationSignal, new Callable<PlaybackState>() {
      @Override
      public PlaybackState call() throws Exception {
        final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
        try {
          final PlaybackState _result;
          if (_cursor.moveToFirst()) {
            final String _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(0);
            }
            _result = __audioDatabaseConverter.toPlaybackState(_tmp);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.q();
        }
      }
    }, $completion);
  }

  @Override
  public boolean exists(final String audioId) {
    final String _sql = "SELECT EXISTS(SELECT * FROM audio_playlist_table WHERE audio_id = ?)";
    final v_2 _statement = v_2.h(_sql, 1);
    int _argIndex = 1;
    _statement.C(_argIndex, audioId);
    __db.d();
    final Cursor _cursor = d1.b_2.c(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.q();
    }
  }

  // This DAO needs no extra type converters to be registered.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
