package banners;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import model.BannerNotification;

public final class BannerDaoImpl implements BannerDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<BannerNotification> insertAdapter;
    private final SharedSQLiteStatement updateStatement;
    private final SharedSQLiteStatement deleteAllStatement;

    public BannerDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<BannerNotification>(database) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `banner_notifications_table` (`banner_id`,`banner_type`,`auto_dismiss`,`auto_dismiss_seconds`,`text_field`,`timestamp_seconds`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, BannerNotification notification) {
                statement.bindString(1, notification.getId());
                statement.bindString(2, notification.getType());
                statement.bindLong(3, notification.isAutoDismiss() ? 1 : 0);
                statement.bindLong(4, notification.getDisplayDuration());
                statement.bindString(5, notification.getText());
                statement.bindLong(6, notification.getTimestampSeconds());
            }
        };

        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE banner_notifications_table SET banner_type = ?, auto_dismiss = ?, auto_dismiss_seconds = ?, text_field = ? WHERE banner_id = ?";
            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM banner_notifications_table";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public BannerNotification getCurrent() {
        // newest first; rows saved within the same second in the order they were written
        return queryOne(RoomSQLiteQuery.acquire("SELECT * FROM banner_notifications_table ORDER BY timestamp_seconds DESC, rowid DESC LIMIT 1", 0));
    }

    @Override
    public BannerNotification findById(String id) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM banner_notifications_table WHERE banner_id = ?", 1);
        statement.bindString(1, id);
        return queryOne(statement);
    }

    private BannerNotification queryOne(RoomSQLiteQuery statement) {
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new BannerNotification(
                    cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "banner_id")),
                    cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "banner_type")),
                    cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "auto_dismiss")) != 0,
                    cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "auto_dismiss_seconds")),
                    cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "text_field")),
                    cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "timestamp_seconds")));
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public void insert(BannerNotification bannerNotification) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(bannerNotification);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void update(String id, String type, boolean autoDismiss, int autoDismissSeconds, String text) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = updateStatement.acquire();
        statement.bindString(1, type);
        statement.bindLong(2, autoDismiss ? 1 : 0);
        statement.bindLong(3, autoDismissSeconds);
        statement.bindString(4, text);
        statement.bindString(5, id);
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            updateStatement.release(statement);
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            deleteAllStatement.release(statement);
        }
    }
}
