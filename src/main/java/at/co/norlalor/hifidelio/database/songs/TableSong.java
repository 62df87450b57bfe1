/*
 * Manages a song table, named at run time, inside the same nabucco.db file used for albums, with
 * an integer column holding each song's album id. openTable must run before getDatabase returns a
 * handle: it stores the name, builds a CREATE TABLE IF NOT EXISTS statement for twelve columns,
 * closes any handle this instance opened earlier and opens a writable one on which it runs the
 * statement. Calling openTable again with another name moves this instance over to that table.
 */
package at.co.norlalor.hifidelio.database.songs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TableSong extends SQLiteOpenHelper {

    // Database table
    public static final String COLUMN_ID = "_id";
    /**
     * Holds the album row's id, but the create statement declares no foreign key, so the database
     * itself never checks this link.
     */
    public static final String COLUMN_ALBUM_ID = "albumid";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_TRACK = "track";
    public static final String COLUMN_LAST_MODIFIED = "lastmodified";
    public static final String COLUMN_MUSICBRAINZ_TRACKID = "musicbrainztrackid";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_POS = "pos";
    public static final String COLUMN_ARTIST = "artist";
    public static final String COLUMN_ARTISTSORT = "artistsort";
    public static final String COLUMN_SUBTITLE = "subtitle";

    private String tableName = "";

    // Database creation sql statement
    private String databaseCreate = "";

    /**
     * Lists all twelve columns in the order the create statement declares them.
     */
    public static String[] PROJECTION = new String[]{COLUMN_ID, COLUMN_ALBUM_ID, COLUMN_TITLE, COLUMN_FILE, COLUMN_TRACK, COLUMN_LAST_MODIFIED, COLUMN_MUSICBRAINZ_TRACKID, COLUMN_TIME, COLUMN_POS, COLUMN_ARTIST, COLUMN_ARTISTSORT, COLUMN_SUBTITLE};

    /**
     * Matches the name and version in TableAlbum, so both helpers work on one file.
     */
    private static final String DATABASE_NAME = "nabucco.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase database;
    private Context context;

    public TableSong(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only keeps the handle; the table is created later in openTable once its name is set.
        database = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only the table last named by openTable on this instance, then onCreate stores the
        // handle without recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public void openTable(String tableName) {
        this.tableName = tableName;
        // All columns except _id are not null, so an insert that leaves out any of the other
        // eleven values fails.
        databaseCreate = "create table if not exists " + tableName
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_ALBUM_ID + " integer not null, " + COLUMN_TITLE
                + " text not null, " + COLUMN_FILE + " text not null, " +
                COLUMN_TRACK + " integer not null, " +
                COLUMN_LAST_MODIFIED + " text not null, " +
                COLUMN_MUSICBRAINZ_TRACKID + " text not null, " +
                COLUMN_TIME + " integer not null, " +
                COLUMN_POS + " integer not null, " +
                COLUMN_ARTIST + " text not null, " +
                COLUMN_ARTISTSORT + " text not null, " +
                COLUMN_SUBTITLE + " text not null" +
                ");";
        // Closes only this instance's earlier handle; other instances keep their own.
        if (database != null) database.close();
        // Opens or creates nabucco.db, and runs onCreate or onUpgrade first when the file is new
        // or its version has changed.
        database = getWritableDatabase();
        database.execSQL(databaseCreate);
    }


    /**
     * Returns null until onCreate or openTable has stored a handle, and a closed handle if only an
     * earlier openTable call had set it.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

}
