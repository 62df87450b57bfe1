/*
 * Exposes the song and album tables of the current SongDataSource through content URIs, so cursors
 * handed out are refreshed through notifyChange. The data source sits in a static field: onCreate
 * sets one built with an empty serial number, and each SongDataSource replaces it through updateDB
 * when it opens. Queries map album, artist and song URIs to table reads. Inserts go to createAlbum
 * or createSong and return a URI ending in the new row id. addSongs skips the resolver and writes
 * a batch of songs in one transaction.
 */
package at.co.norlalor.hifidelio.database.songs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.AlbumData;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;

import java.util.ArrayList;

public class DatabaseContentProvider extends ContentProvider {
    public static final String PROVIDER_NAME = "at.co.norlalor.hifidelio";

    public static final int ALBUM = 10;
    public static final int ALBUM_ID = 11;
    public static final int ARTIST = 20;
    public static final int ARTIST_ID = 21;
    public static final int SONG = 30;
    public static final int SONG_ID = 31;
    public static final int SONG_BY_ALBUM = 32;

    public static final Uri CONTENT_URI_ALBUM = Uri.parse("content://"
            + PROVIDER_NAME + "/album");
    public static final Uri CONTENT_URI_ALBUM_ID = Uri.parse("content://"
            + PROVIDER_NAME + "/album/#");
    public static final Uri CONTENT_URI_ARTIST = Uri.parse("content://"
            + PROVIDER_NAME + "/artist");
    public static final Uri CONTENT_URI_ARTIST_ID = Uri.parse("content://"
            + PROVIDER_NAME + "/artist/#");
    public static final Uri CONTENT_URI_SONG = Uri.parse("content://"
            + PROVIDER_NAME + "/song");
    public static final Uri CONTENT_URI_SONG_ID = Uri.parse("content://"
            + PROVIDER_NAME + "/song/#");
    public static final Uri CONTENT_URI_SONG_BY_ALBUM = Uri.parse("content://"
            + PROVIDER_NAME + "/song/album/#");
    /**
     * A '#' matches one numeric segment, so "song/album/7" yields SONG_BY_ALBUM, and any
     * unregistered path yields NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "album", ALBUM);
        uriMatcher.addURI(PROVIDER_NAME, "album/#", ALBUM_ID);
        uriMatcher.addURI(PROVIDER_NAME, "artist", ARTIST);
        uriMatcher.addURI(PROVIDER_NAME, "artist/#", ARTIST_ID);
        uriMatcher.addURI(PROVIDER_NAME, "song", SONG);
        uriMatcher.addURI(PROVIDER_NAME, "song/#", SONG_ID);
        uriMatcher.addURI(PROVIDER_NAME, "song/album/#", SONG_BY_ALBUM);
    }

    /**
     * It is static so that SongDataSource.open can swap the active data source through updateDB,
     * and every instance then reads the new tables.
     */
    private static SongDataSource database;
    private ContentResolver resolver = null;
    /**
     * Holds the last URI returned by addAlbum or addSong, which update() notifies observers about.
     */
    private Uri uri = null;
    private static Context context;

    @Override
    public boolean onCreate() {
        database = new SongDataSource(getContext(), "");
        context = getContext();
        resolver = context.getContentResolver();
        return true;
    }

    /**
     * SongDataSource.open calls this. It falls back to MainActivity.ctx when onCreate has not yet
     * set the context.
     */
    public static void updateDB(SongDataSource actdb) {
        database = actdb;
        if (context == null) {
            context = MainActivity.ctx;
        }
    }

    /**
     * Does nothing until addAlbum or addSong has stored a URI.
     */
    public void update() {
        if (context != null && uri != null) {
            resolver.notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // While the player is synchronizing, any requested sort is dropped and rows come back
        // unsorted.
        if (PlayerFragment.hifidelio.getState() == Hifidelio.STATE_SYNCHRONIZE) {
            sortOrder = null;
        }
        // The suffix is appended after the caller's order term, so "title" becomes "title COLLATE
        // NOCASE ASC", a case-insensitive ascending sort.
        if (sortOrder != null && sortOrder.length()>0) {
            sortOrder += " COLLATE NOCASE ASC";
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // A selection with no arguments is dropped entirely, so only parameterised selections
        // filter rows.
        if (selectionArgs == null || selectionArgs.length == 0) {
            selection = null;
            selectionArgs = null;
        }

        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case ALBUM:
                queryBuilder.setTables(database.getTableNameAlbum());
                cursor = queryBuilder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Artist rows come from the album table grouped by albumartist, which gives one row
            // per artist.
            case ARTIST:
                queryBuilder.setTables(database.getTableNameAlbum());
                cursor = queryBuilder.query(database.getReadableDatabase(), projection, selection, selectionArgs, "albumartist", null, sortOrder);
                break;
            case SONG:
                queryBuilder.setTables(database.getTableNameSong());
                cursor = queryBuilder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // This is handled exactly like SONG, so which album's songs come back depends only on
            // the selection and its arguments.
            case SONG_BY_ALBUM:
                queryBuilder.setTables(database.getTableNameSong());
                cursor = queryBuilder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // ALBUM_ID, ARTIST_ID, SONG_ID and unmatched URIs return null.
            default:
                return null;
        }
        // Ties the cursor to the request URI, so a notifyChange on that URI (as insert sends)
        // makes observers reload.
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public long addAlbum(AlbumData album){
        if (resolver==null) {
            resolver = context.getContentResolver();
        }

        // Going through the resolver makes insert run and notify observers. The id is parsed from
        // the last segment of the returned URI, so ".../album/42" gives 42 and a failed insert
        // gives -1.
        uri = resolver.insert(DatabaseContentProvider.CONTENT_URI_ALBUM, album.toContentValues());
        return Integer.parseInt(uri.getLastPathSegment());
    }

    public long addSong(SongEntry song){
        if (resolver==null) {
            resolver = context.getContentResolver();
        }

        uri = resolver.insert(DatabaseContentProvider.CONTENT_URI_SONG, song.toContentValues());

        return Integer.parseInt(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri created_uri = null;
        switch (uriMatcher.match(uri)) {
            case ALBUM:
                id = database.createAlbum(values);
                break;
            case SONG:
                id = database.createSong(values);
                break;
            default:
                return created_uri;
        }
        // Observers of the inserted URI are told to reload. An album insert also notifies the
        // artist URI, because artist listings are read from the album table.
        MainActivity.ctx.getContentResolver().notifyChange(uri, null);
        if (uri.getLastPathSegment().equals("album")) {
            MainActivity.ctx.getContentResolver().notifyChange(CONTENT_URI_ARTIST, null);
        }
        // The id is appended even when it is -1 from a failed insert.
        created_uri = Uri.withAppendedPath(uri, id+"");
        return created_uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Looks up the album by title and artist and creates it when absent; getAlbumID returns -1
     * both when there is no row and on an error. Repeated calls with the same pair therefore
     * return one id.
     */
    public long getAlbumId(String album, String artist, String albumSort){
        long id = database.getAlbumID(album, artist);
        if (id<0){
            id = addAlbum(new AlbumData(-1, album, artist));
        }
        return id;
    }

    /**
     * Writes straight to the song database with one compiled statement inside one transaction, and
     * notifies no observers. The columns lastmodified, musicbrainztrackid, time and pos are fixed
     * at 0. Returns the number of inserts with a positive row id, or 0 for an empty list.
     */
    public long addSongs(ArrayList<SongEntry> songs) {
        long numberOfSuccess = 0;
        SQLiteStatement sqlst = null;
        if (songs.size() == 0) {
            return 0;
        }
        try {
            String sql = "insert into " + database.getTableNameSong() +
                    " (albumid, title, file, track, artist, artistsort, subtitle, lastmodified, musicbrainztrackid, time, pos) values (" +
                    "?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0);";
            database.beginSongsTransaction();
            sqlst = database.compileSongsStatement(sql);
            for (SongEntry song : songs) {
                sqlst.bindLong(1, song.getAlbumId());
                sqlst.bindString(2, song.getTitle());
                sqlst.bindString(3, song.getFilename());
                sqlst.bindString(4, song.getTrack());
                sqlst.bindString(5, song.getArtist());
                sqlst.bindString(6, song.getArtistSort());
                sqlst.bindString(7, song.getSubtitle());
                long rowId = sqlst.executeInsert();
                // Resets every parameter to null before the next song is bound.
                sqlst.clearBindings();
                if (rowId > 0) {
                    ++numberOfSuccess;
                }
            }
            // Without this mark, endSongsTransaction rolls back every insert in the batch.
            database.setSongsTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is rolled back, so no song was stored.
            numberOfSuccess = 0;
            Log.e("SQLST ERROR", e + "");
        }finally {
            if (sqlst != null) sqlst.close();
            // Ends the transaction on both the success and the failure path; it commits only when
            // it was marked successful.
            database.endSongsTransaction();
        }

        return numberOfSuccess;
    }

}
