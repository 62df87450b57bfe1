/*
 * Keeps the songs and albums of one device, identified by a serial number, in two tables named
 * after it; each table is reached through its own helper. The constructor opens both tables and
 * registers this object with DatabaseContentProvider, so the provider's queries and inserts then
 * target these tables. Writes go through the create methods or through the transaction hooks used
 * by addSongs. Most reads return open cursors to the caller; getSongFileStringsFromAlbum and
 * getAlbumID close their own.
 */
package at.co.norlalor.hifidelio.database.songs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import at.co.norlalor.hifidelio.AlbumData;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;

import java.util.ArrayList;

public class SongDataSource {

    private String serialNumber;
    /**
     * These are the positions of song columns, named in the trailing comments, and they hold only
     * for cursors that return columns in this order.
     */
    public static final int SONG_COLUMN_ID = 0;  //_id
    public static final int SONG_COLUMN_ALBUM_ID = 1; //albumid
    public static final int SONG_COLUMN_TITLE = 2; //title
    public static final int SONG_COLUMN_FILE = 3; //file
    public static final int SONG_COLUMN_TRACK = 4; //track
    public static final int SONG_COLUMN_LAST_MODIFIED = 5; //lastmodified
    public static final int SONG_COLUMN_MUSICBRAINZ_TRACKID = 6; //musicbrainztrackid
    public static final int SONG_COLUMN_TIME = 7; //time
    public static final int SONG_COLUMN_POS = 8;  //pos
    public static final int SONG_ARTIST = 9;//artist
    public static final int SONG_ARTISTSORT = 10; //artistsort

    public static final int ALBUM_COLUMN_ID = 0;  //_id
    public static final int ALBUM_COLUMN_ALBUMARTIST = 1;  //albumartist
    public static final int ALBUM_COLUMN_ALBUM = 2;  //album
    public static final int ALBUM_COLUMN_ALBUM_ARTIST_SORT = 3;  //albumartistsort
    public static final int ALBUM_COLUMN_DATE = 4;  //date

    private SQLiteDatabase songDatabase;
    private SQLiteDatabase albumDatabase;
    private String tableNameSong;
    private String tableNameAlbum;
    private TableSong songDbHelper;
    private TableAlbum albumDbHelper;


    public SongDataSource(Context ctx, String sn) {
        // The names are wrapped in single quotes before being spliced into SQL, which SQLite
        // accepts as identifiers. For example, serial "ABC" gives 'ABC_songs' and 'ABC_albums'.
        tableNameSong = "'" + sn + "_songs'";
        tableNameAlbum = "'" + sn + "_albums'";
        serialNumber = sn;

        songDbHelper = new TableSong(ctx);
        songDbHelper.openTable(tableNameSong);
        albumDbHelper = new TableAlbum(ctx);
        albumDbHelper.openTable(tableNameAlbum);
        // Calling open here makes each new data source the provider's active one as soon as it is
        // built.
        open();
    }

    public String getTableNames(){
        return tableNameSong + "," + tableNameAlbum;
    }
    public String getTableNameAlbum(){
        return tableNameAlbum;
    }
    public String getTableNameSong(){
        return tableNameSong;
    }

    public void open() throws SQLException {
        songDatabase = songDbHelper.getDatabase();
        albumDatabase = albumDbHelper.getDatabase();
        // Because of this call, the provider always uses the most recently opened data source.
        DatabaseContentProvider.updateDB(this);
    }

    public void close() {
        songDatabase.close();
        albumDatabase.close();
    }

    public long createAlbum(String albumartist, String album, String albumartistsort, String date) {
        ContentValues values = new ContentValues();
        values.put("albumartist", albumartist);
        values.put("album", album);
        values.put("albumartistsort", albumartistsort);
        values.put("date", date);
        long insertId = albumDatabase.insert(tableNameAlbum, null, values);
        return insertId;
    }

    /**
     * Inserts the values unchanged, so their keys must be album column names. Returns the new row
     * id, or -1 on failure.
     */
    public long createAlbum( ContentValues values) {
        long insertId = albumDatabase.insert(tableNameAlbum, null, values);
        return insertId;
    }


    public long createSong(long albumid, String title, String file, String track, String lastmodified, String musicbid, int time, int pos, String artist, String artistsort, String subtitle) {
        ContentValues values = new ContentValues();
        values.put("albumid", albumid);
        values.put("title", title);
        values.put("file", file);
        values.put("track", track);
        values.put("lastmodified", lastmodified);
        values.put("musicbrainztrackid", musicbid);
        values.put("time", time);
        values.put("pos", pos);
        values.put("artist", artist);
        values.put("artistsort", artistsort);
        values.put("subtitle", subtitle);
        long insertId = songDatabase.insert(tableNameSong, null, values);
        return insertId;
    }

    public long createSong(ContentValues values) {
        long insertId = songDatabase.insert(tableNameSong, null, values);
        return insertId;
    }

    /**
     * The album id is fixed at -1, and the subtitle is built as artist, " - ", album, for example
     * "Artist - Album".
     */
    public long createSong(SongEntry entry) {
        return createSong(-1, entry.getTitle(), entry.getFilename(), entry.getTrack(), entry.getLastModified(), entry.getMusicbrainzTrackid(),
                entry.getTime(), entry.getPos(), entry.getArtist(), entry.getArtistSort(), entry.getArtist()+" - "+entry.getAlbum());
    }

    public void deleteSong(SongEntry entry) {
        long id = entry.getId();
        System.out.println("Comment deleted with id: " + id);
        songDatabase.delete(tableNameSong, "_id"
                + " = " + id, null);
    }

    /**
     * Returns one row per album artist with its album count, ordered by albumartistsort.
     */
    public Cursor getAllInterprets(){
        Cursor cursor = albumDatabase.rawQuery("SELECT albumartist, COUNT(album) FROM "+tableNameAlbum+" GROUP BY albumartist ORDER BY albumartistsort", null);
        return cursor;
    }

    /**
     * The term is wrapped in % on both sides, so "bea" matches any albumartistsort that contains
     * it. SQLite's LIKE ignores case for ASCII letters.
     */
    public Cursor searchInterprets(String search){
        Cursor cursor = albumDatabase.rawQuery("SELECT DISTINCT albumartistsort FROM "+tableNameAlbum+" WHERE albumartistsort LIKE ? ORDER BY albumartistsort", new String[]{"%"+search+"%"});
        return cursor;
    }

    public Cursor getAllAlbums() {
        Cursor cursor = albumDatabase.rawQuery("SELECT * FROM "+tableNameAlbum+" ORDER BY album", null);
        return cursor;
    }

    /**
     * Returns the first matching _id, or -1 when no row matches or the query throws. The id is
     * read with getInt, so it is limited to the int range.
     */
    public long getAlbumID(String album, String artist){
        long id = -1;
        try {
            Cursor cursor = albumDatabase.rawQuery("SELECT _id FROM " + tableNameAlbum + " WHERE album = ? AND albumartist = ?", new String[]{album, artist});
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return id;
    }

    public Cursor getAlbumsFromInterpret(String interpret){
        Cursor cursor = albumDatabase.rawQuery("SELECT DISTINCT album FROM "+tableNameAlbum+" WHERE albumartist = ?", new String[]{String.valueOf(interpret)});
        return cursor;
    }

    public Cursor getAlbumIDsFromInterpret(String interpret){
        Cursor cursor = albumDatabase.rawQuery("SELECT DISTINCT _id FROM "+tableNameAlbum+" WHERE albumartist = ?", new String[]{String.valueOf(interpret)});
        return cursor;
    }

    /**
     * Builds one "albumartist = ?" term per artist and joins them with OR. For example, two
     * artists give "albumartist = ? OR albumartist = ?" with two bound values.
     */
    public Cursor getAlbumIDsFromInterprets(ArrayList<String> interprets){
        StringBuffer sb = new StringBuffer();
        String[] args = new String[interprets.size()];
        for(int i=0;i<interprets.size();i++){
            sb.append("albumartist = ?");
            args[i] = String.valueOf(interprets.get(i));
            if (i<interprets.size()-1) {
                sb.append(" OR ");
            }
        }
        Cursor cursor = albumDatabase.rawQuery("SELECT DISTINCT _id FROM "+tableNameAlbum+" WHERE "+sb.toString(), args);
        return cursor;
    }

    public Cursor getSongsFromAlbum(int albumId){
        // Reads through the helper's readable database rather than songDatabase. The album id is
        // spliced into the SQL as a number.
        SQLiteDatabase db = songDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM "+tableNameSong+" WHERE albumid = "+albumId, null);
        return cursor;
    }

    public Cursor getSongFilesFromAlbum(int albumId){
        SQLiteDatabase db = songDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT file FROM "+tableNameSong+" WHERE albumid = "+albumId, null);
        return cursor;
    }

    /**
     * Collects every file path of the album and closes the cursor. An album with no songs gives an
     * empty list.
     */
    public ArrayList<String> getSongFileStringsFromAlbum(long albumId){
        SQLiteDatabase db = songDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT file FROM "+tableNameSong+" WHERE albumid = "+albumId, null);
        ArrayList<String> songFiles = new ArrayList<String>();
        if (cursor.moveToFirst()){
            while (!cursor.isAfterLast()) {
                songFiles.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return songFiles;
    }

    public Cursor getAllSongs(){
        return getAllSongs("title");
    }
    public Cursor getAllSongs(String sort){
        Cursor cursor = songDatabase.query(tableNameSong, TableSong.PROJECTION, null, null, null, null, sort);
        return cursor;
    }

    /**
     * Position 0 becomes the id, and positions 2 and 3 become AlbumData's next two arguments; in
     * the album layout above, those are album and albumartistsort.
     */
    public static AlbumData cursorToAlbumEntry(Cursor cursor) {
        long id = cursor.getLong(0);
        AlbumData album = new AlbumData(id, cursor.getString(2), cursor.getString(3));
        return album;
    }

    /**
     * Removes all rows but keeps both tables.
     */
    public void clearAll(){
        songDatabase.execSQL("DELETE FROM "+tableNameSong+";");
        albumDatabase.execSQL("DELETE FROM "+tableNameAlbum+";");
    }

    public Cursor search(String search) {
        String commandSong = "title LIKE ?";
        Cursor cursor = songDatabase.rawQuery("SELECT * FROM "+ tableNameSong + " WHERE "+commandSong+ " ORDER BY title", new String[]{"%"+search+"%"});
        return cursor;
    }

    public Uri getAlbumContentURI() {
        return albumDbHelper.getContentURI();
    }

    /**
     * Reports whether this data source was built for the given serial number.
     */
    public boolean hasSerialnumber(String serialnumber){
        return serialNumber.equals(serialnumber);
    }

    /**
     * DatabaseContentProvider.query runs every query on this album-helper database, including
     * queries on the song table.
     */
    public SQLiteDatabase getReadableDatabase() {
        return albumDbHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase(){
        return albumDbHelper.getWritableDatabase();
    }

    /**
     * These three methods wrap the song database's transaction calls so that
     * DatabaseContentProvider.addSongs can batch inserts in the order begin, mark successful, end.
     */
    public void beginSongsTransaction() {
        songDatabase.beginTransaction();
    }

    public void setSongsTransactionSuccessful() {
        songDatabase.setTransactionSuccessful();
    }

    public void endSongsTransaction() {
        songDatabase.endTransaction();
    }

    public long insertSong(ContentValues value) {
        return songDatabase.insert(tableNameSong, null, value);
    }

    /**
     * False only for a data source built with an empty serial number, such as the one
     * DatabaseContentProvider.onCreate creates.
     */
    public boolean isValid() {
        return !tableNameSong.equals("'_songs'");
    }

    /**
     * The statement runs on songDatabase, so it takes part in a transaction opened by
     * beginSongsTransaction.
     */
    public SQLiteStatement compileSongsStatement(String sql) {
        return songDatabase.compileStatement(sql);
    }
}
