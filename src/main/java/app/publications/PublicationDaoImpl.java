/*
 * Room-backed implementation of PublicationDao that stores OfflinePublication rows in
 * publications_table. The constructor builds one insertion adapter and four shared statements on
 * the same database. Each operation acquires its statement, binds arguments by position, runs
 * inside a transaction and releases the statement in a finally block, so the statement goes back
 * even when execution throws. Insert, listing, id lookup and both deletes hand a Callable to
 * CoroutinesRoom.execute together with the caller's Continuation. updateLastReadPosition instead
 * runs synchronously on the calling thread.
 */
package app.publications;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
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

@SuppressWarnings("unchecked")
public final class PublicationDaoImpl implements PublicationDao {
    /**
     * Every adapter and statement created in the constructor is tied to this database, and all
     * queries and transactions run against it.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter<OfflinePublication> insertAdapter;
    private final SharedSQLiteStatement deleteAllStatement;
    private final SharedSQLiteStatement deleteByIdStatement;
    private final SharedSQLiteStatement deleteSavedBeforeStatement;
    private final SharedSQLiteStatement updateLastReadStatement;

    public PublicationDaoImpl(RoomDatabase database) {
        this.database = database;
        // Holds the compiled INSERT for reuse; bind fills the fourteen placeholders from one
        // publication on each insert.
        this.insertAdapter = new EntityInsertionAdapter<OfflinePublication>(database) {
            @Override
            protected String createQuery() {
                // INSERT OR REPLACE means a row that conflicts on a unique or primary-key
                // constraint is replaced instead of failing the insert, so saving the same
                // publication again overwrites the earlier row.
                return "INSERT OR REPLACE INTO `publications_table` (`publication_id`,`publication_issue`,`publication_volume`,`publication_title`,`publication_subtitle`,`periodical_id`,`periodical_title`,`url`,`title_image`,`publish_date`,`save_time_seconds`,`file_size_kb`,`last_read_page_hash`,`last_reading_y_position`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, OfflinePublication publication) {
                bindPublication(statement, publication);
            }

            // Placeholder indexes are 1-based and must follow the column list in createQuery:
            // strings go to positions 1 to 9 and 13, and the four ints are widened to long for 10
            // to 12 and 14. Reordering either side without the other writes values into the wrong
            // columns.
            protected void bindPublication(SupportSQLiteStatement statement, OfflinePublication publication) {
                statement.bindString(1, publication.getPublicationId());
                statement.bindString(2, publication.getPublicationIssue());
                statement.bindString(3, publication.getPublicationVolume());
                statement.bindString(4, publication.getPublicationTitle());
                statement.bindString(5, publication.getPublicationSubtitle());
                statement.bindString(6, publication.getPeriodicalId());
                statement.bindString(7, publication.getPeriodicalTitle());
                statement.bindString(8, publication.getUrl());
                statement.bindString(9, publication.getTitleImage());
                statement.bindLong(10, publication.getPublishDate());
                statement.bindLong(11, publication.getSaveTimeSeconds());
                statement.bindLong(12, publication.getFileSizeKb());
                statement.bindString(13, publication.getLastReadPageHash());
                statement.bindLong(14, publication.getLastReadingYPosition());
            }
        };

        // A SharedSQLiteStatement reuses one compiled statement while it is free, so every acquire
        // below is paired with a release in a finally block.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM publications_table";
            }
        };

        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM publications_table WHERE publication_id LIKE ?";
            }
        };

        this.deleteSavedBeforeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Strict less-than, so a row whose save time equals the bound value is kept.
                return "DELETE FROM publications_table WHERE save_time_seconds < ?";
            }
        };

        this.updateLastReadStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholders are bound in this order: hash, position, then the id matched in the
                // WHERE clause.
                return "UPDATE publications_table SET last_read_page_hash = ?, last_reading_y_position = ? WHERE publication_id LIKE ?";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    /**
     * Passing true asks Room to run the callable in a transaction, and the callable also opens its
     * own. setTransactionSuccessful before endTransaction commits the insert; an exception skips
     * it, so endTransaction rolls back.
     */
    @Override
    public Object insertPublication(final OfflinePublication publication, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    insertAdapter.insert((OfflinePublication)publication);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllPublications(Continuation continuation) {
        // Acquired outside the callable and released in the finally block after the cursor closes,
        // so each call to this method uses its own query object exactly once.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from publications_table ORDER BY save_time_seconds DESC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();

        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable() {
            @Override
            public List call() {
                Cursor cursor = DBUtil.query(database, _statement, false, null);
                List list;
                try {
                    // Column positions are looked up by name once, before the loop, so the column
                    // order that SELECT * returns does not matter. A missing column throws
                    // IllegalArgumentException before any row is read.
                    int _cursorIndexOfPublicationId = CursorUtil.getColumnIndexOrThrow(cursor, "publication_id");
                    int _cursorIndexOfPublicationIssue = CursorUtil.getColumnIndexOrThrow(cursor, "publication_issue");
                    int _cursorIndexOfPublicationVolume = CursorUtil.getColumnIndexOrThrow(cursor, "publication_volume");
                    int _cursorIndexOfPublicationTitle = CursorUtil.getColumnIndexOrThrow(cursor, "publication_title");
                    int _cursorIndexOfPublicationSubtitle = CursorUtil.getColumnIndexOrThrow(cursor, "publication_subtitle");
                    int _cursorIndexOfPeriodicalId = CursorUtil.getColumnIndexOrThrow(cursor, "periodical_id");
                    int _cursorIndexOfPeriodicalTitle = CursorUtil.getColumnIndexOrThrow(cursor, "periodical_title");
                    int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(cursor, "url");
                    int _cursorIndexOfTitleImage = CursorUtil.getColumnIndexOrThrow(cursor, "title_image");
                    int _cursorIndexOfPublishDate = CursorUtil.getColumnIndexOrThrow(cursor, "publish_date");
                    int _cursorIndexOfSaveTimeSeconds = CursorUtil.getColumnIndexOrThrow(cursor, "save_time_seconds");
                    int _cursorIndexOfFileSizeKb = CursorUtil.getColumnIndexOrThrow(cursor, "file_size_kb");
                    int _cursorIndexOfLastReadPageHash = CursorUtil.getColumnIndexOrThrow(cursor, "last_read_page_hash");
                    int _cursorIndexOfLastReadingYPosition = CursorUtil.getColumnIndexOrThrow(cursor, "last_reading_y_position");
                    // Pre-sized to the row count; an empty table yields an empty list, not null.
                    list = new ArrayList(cursor.getCount());

                    // Each row becomes a new OfflinePublication, and that constructor rejects null
                    // strings, so a NULL in any text column throws here.
                    while(cursor.moveToNext()) {
                        String publicationId = cursor.getString(_cursorIndexOfPublicationId);
                        String publicationIssue = cursor.getString(_cursorIndexOfPublicationIssue);
                        String publicationVolume = cursor.getString(_cursorIndexOfPublicationVolume);
                        String publicationTitle = cursor.getString(_cursorIndexOfPublicationTitle);
                        String publicationSubtitle = cursor.getString(_cursorIndexOfPublicationSubtitle);
                        String periodicalId = cursor.getString(_cursorIndexOfPeriodicalId);
                        String periodicalTitle = cursor.getString(_cursorIndexOfPeriodicalTitle);
                        String url = cursor.getString(_cursorIndexOfUrl);
                        String titleImage = cursor.getString(_cursorIndexOfTitleImage);
                        int publishDate = cursor.getInt(_cursorIndexOfPublishDate);
                        int saveTime = cursor.getInt(_cursorIndexOfSaveTimeSeconds);
                        int fileSize = cursor.getInt(_cursorIndexOfFileSizeKb);
                        String lastReadHash = cursor.getString(_cursorIndexOfLastReadPageHash);
                        int lastReadY = cursor.getInt(_cursorIndexOfLastReadingYPosition);
                        OfflinePublication publication = new OfflinePublication(
                                publicationId, publicationIssue, publicationVolume, publicationTitle,
                                publicationSubtitle, periodicalId, periodicalTitle, url, titleImage,
                                publishDate, saveTime, fileSize, lastReadHash, lastReadY
                        );
                        list.add(publication);
                    }
                } finally {
                    cursor.close();
                    _statement.release();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Returns the ids of rows saved strictly before the argument. Given rows saved at 100 and 200
     * and an argument of 150, only the first row's id comes back; an argument of 100 returns
     * neither.
     */
    @Override
    public Object getIdsSavedBefore(int unixSecondsNow, Continuation continuation) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT publication_id from publications_table WHERE save_time_seconds < ?", 1);
        _statement.bindLong(1, unixSecondsNow);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable() {
            @Override
            public List call() {
                Cursor cursor = DBUtil.query(database, _statement, false, null);
                List list;
                try {
                    list = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Index 0 works because the query selects only publication_id.
                        list.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                    _statement.release();
                }
                return list;
            }
        }, continuation);
    }

    /**
     * Blocks the calling thread, unlike the other methods. The assertion throws when the call
     * comes from a coroutine context inherited from a suspending Room transaction but runs off
     * that transaction's thread.
     */
    @Override
    public void updateLastReadPosition(String publicationId, String lastReadHash, int readingPosition) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = updateLastReadStatement.acquire();
        // If no row matches the id, the update changes nothing and raises no error; the
        // affected-row count is discarded.
        statement.bindString(1, lastReadHash);
        statement.bindLong(2, readingPosition);
        statement.bindString(3, publicationId);
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // The outer finally returns the shared statement even if beginTransaction or the
            // update throws.
            updateLastReadStatement.release(statement);
        }
    }

    /**
     * Deletes every row whose save_time_seconds is below the argument, inside a transaction, then
     * resumes with Unit; matching zero rows is not an error. getIdsSavedBefore uses the same
     * comparison, so calling it first with the same value lists exactly the ids this delete
     * removes, provided nothing writes in between.
     */
    @Override
    public Object deleteSavedBefore(final int unixSecondsNow, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement statement = deleteSavedBeforeStatement.acquire();
                statement.bindLong(1, (long)unixSecondsNow);

                Unit result;
                try {
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    deleteSavedBeforeStatement.release(statement);
                }

                return result;
            }
        }, continuation);
    }

    /**
     * Removes rows whose publication_id matches the bound value, using the same acquire,
     * transaction and release sequence as deleteSavedBefore.
     */
    @Override
    public Object deleteById(final String publicationId, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement statement = deleteByIdStatement.acquire();
                statement.bindString(1, publicationId);
                Unit result;
                try {
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        result = Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    deleteByIdStatement.release(statement);
                }

                return result;
            }
        }, continuation);
    }


}
