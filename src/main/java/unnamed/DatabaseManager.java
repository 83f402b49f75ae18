/*
 * Lazily opens one shared writable SQLite database and keeps it in static fields, so every DAO and
 * repository works on the same connection. Call getDatabase before beginTransaction or
 * endTransaction, because those two do nothing unless an open database is held. The nested helper
 * creates the playlist table, the playlist-song link table and the video table the first time the
 * database file is made, at schema version 1.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;

    /**
     * Also reopens when the held database was closed elsewhere. If opening throws, the error is
     * only printed and whatever was held before is returned, which may be null or closed.
     */
    public synchronized static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            try {
                helper = new DatabaseHelper(context);
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return database;
    }

    public static void beginTransaction() {
        if (database != null && database.isOpen()) {
            database.beginTransaction();
        }
    }
    /**
     * Marks the transaction successful with no condition, so everything run between begin and end
     * is committed.
     */
    public static void endTransaction() {
        if (database != null && database.isOpen()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "vData", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PlaylistDao.createTable(db);
            PlaylistSongDao.createTable(db);
            VideoDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
