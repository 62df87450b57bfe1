/*
 * Manages an album table, named at run time, inside the SQLite file nabucco.db. openTable must be
 * called before the table or its handle can be used: it stores the name, builds a CREATE TABLE IF
 * NOT EXISTS statement with five columns and runs it on a writable handle, which getDatabase then
 * returns. getContentURI turns the same stored name into a content URI under a fixed authority.
 */
package at.co.norlalor.hifidelio.database.songs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class TableAlbum extends SQLiteOpenHelper {

    // Database table
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ALBUMARTIST = "albumartist";
    public static final String COLUMN_ALBUM = "album";
    public static final String COLUMN_ALBUM_ARTIST_SORT = "albumartistsort";
    public static final String COLUMN_DATE = "date";
    public static final String AUTHORITY = "at.co.norlalor.hifidelio";

    /**
     * Stays empty until openTable sets it; getContentURI and onUpgrade both read it.
     */
    private String tableName = "";

    // Database creation sql statement
    private String databaseCreate = "";

    /**
     * Lists all five columns in the order the create statement declares them.
     */
    public static String[] PROJECTION = new String[]{COLUMN_ID, COLUMN_ALBUMARTIST, COLUMN_ALBUM, COLUMN_ALBUM_ARTIST_SORT, COLUMN_DATE};

    /**
     * TableSong uses the same file name and version, so both helpers open the same database file.
     */
    private static final String DATABASE_NAME = "nabucco.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase database;

    public TableAlbum(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Only keeps the handle: no table is created here, because the table name is known only
        // after openTable has run.
        this.database = database;

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table last named by openTable on this instance, then calls onCreate, which
        // only stores the handle.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public void openTable(String tableName) {
        this.tableName = tableName;
        // Every column except _id is not null, so an insert must supply albumartist, album,
        // albumartistsort and date.
        databaseCreate = "create table if not exists " + tableName
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_ALBUMARTIST + " text not null, " + COLUMN_ALBUM
                + " text not null, " + COLUMN_ALBUM_ARTIST_SORT + " text not null, " +
                COLUMN_DATE + " text not null" +
                ");";
        // getWritableDatabase opens or creates nabucco.db and calls onCreate or onUpgrade first
        // when the file is new or its version differs.
        database = getWritableDatabase();
        database.execSQL(databaseCreate);
    }

    public Uri getContentURI() {
        Uri uri;
        // A name shorter than two characters, such as the initial empty name before openTable
        // runs, gives null.
        if (tableName.length() < 2) uri = null;
        else {
            // Drops the first and last character of the table name, so "abcd" gives "bc".
            uri = Uri.parse("content://" + AUTHORITY + "/nabucco/" + tableName.substring(1, tableName.length() - 1));
            Log.d("URI", uri.toString());
        }
        return uri;
    }

    /**
     * Returns null until onCreate or openTable has stored a handle.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }
}
