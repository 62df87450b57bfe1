/*
 * Checks how the app stores the device's music library. The first connection syncs it; later
 * status polls repeat the sync only when the device reports a newer db_update stamp; a tap on the
 * settings row forces it. A finished sync shows a "DB Updated" toast and stores the stamp in the
 * shared preferences under the device's serial, which storedStamp reads back. The last test drives
 * SongDataSource and DatabaseContentProvider directly, with no connection.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;
import at.co.norlalor.hifidelio.database.songs.SongDataSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The device's library is fetched and stored locally, and again only for a newer db_update or a tap
 * in settings, one sync at a time. */
public class LibrarySyncTest extends DeviceTest {
    /**
     * Serial under which the stamp is expected in the preferences. It is also given to
     * SongDataSource, where a non-empty serial makes the source valid.
     */
    static final String SERIAL = "SN-STANDIN-0001";

    /** Connects and waits for the first library sync to be stored. */
    static MainActivity connectAndSync(DeviceTest test) {
        // Toasts are reset first so that a "DB Updated" left over from an earlier test cannot end
        // the wait.
        ShadowToast.reset();
        MainActivity main = test.connect();
        idleUntil("the DB Updated toast", () -> ShadowToast.showedToast("DB Updated"));
        return main;
    }

    static long storedStamp(Context context) {
        // Returns -1 when no stamp is stored for the serial, so a sync that never finished fails
        // the equality checks instead of matching.
        return context.getSharedPreferences(LaunchActivity.PREF_NAME, Context.MODE_PRIVATE).getLong(SERIAL, -1);
    }

    @Test
    public void firstSystemReplySyncsTheLibraryAndSettingsForceItAgain() {
        MainActivity main = connectAndSync(this);
        assertEquals(1718000000L, storedStamp(main));
        ListView songs = main.findViewById(R.id.list_songs);
        // The song list fills asynchronously from the local store, so the test waits for all 11
        // songs of the device's library.
        idleUntil("the stored songs", () -> songs.getAdapter().getCount() == 11);

        ShadowToast.reset();
        ListView settings = SettingsTest.openSettings(main).getView().findViewById(android.R.id.list);
        idleUntil("the settings rows", () -> settings.getAdapter() != null && settings.getAdapter().getCount() > 0);
        // two taps with no idle between them (SettingsTest.click idles after each)
        int row = 0;
        // Walks the adapter until it finds the preference keyed btn_manual_music_update.
        // Non-preference items and other keys are skipped, so the test does not depend on the
        // row's position.
        while (!(settings.getAdapter().getItem(row) instanceof Preference)
                || !"btn_manual_music_update".equals(((Preference) settings.getAdapter().getItem(row)).getKey())) {
            row++;
        }
        settings.performItemClick(null, row, row);
        settings.performItemClick(null, row, row);
        idleUntil("the forced sync", () -> ShadowToast.showedToast("DB Updated"));
        // Waits until no sync is running, so both taps have been handled before the tables are
        // counted.
        idleUntil("the end of every sync", () -> PlayerFragment.hifidelio.getState() != Hifidelio.STATE_SYNCHRONIZE);
        assertEquals(1718000000L, storedStamp(main));
        // After two forced syncs the counts still equal one library (11 songs, 4 albums), so a
        // repeated sync leaves no second copy.
        assertEquals("a second tap stores the library twice", 11, rows(main, DatabaseContentProvider.CONTENT_URI_SONG));
        assertEquals(4, rows(main, DatabaseContentProvider.CONTENT_URI_ALBUM));
    }

    static int rows(Context context, Uri uri) {
        // The cursor is closed by try-with-resources; query is expected to return a cursor here,
        // not null.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void syncIsRepeatedOnlyForANewerDbUpdate() {
        MainActivity main = connectAndSync(this);
        ShadowToast.reset();
        // Idles for three seconds of wall-clock time so that several status polls pass. With the
        // stamp unchanged, none of them may sync.
        long end = System.currentTimeMillis() + 3000;
        idleUntil("several status polls", () -> System.currentTimeMillis() > end);
        assertFalse(ShadowToast.showedToast("DB Updated"));
        assertEquals(1718000000L, storedStamp(main));

        device.setDbUpdate(1718000500L);
        // The device is shared by all tests, so finally puts its stamp back even when the wait
        // fails.
        try {
            idleUntil("the sync for the newer stamp", () -> ShadowToast.showedToast("DB Updated"));
            assertEquals(1718000500L, storedStamp(main));
        } finally {
            device.setDbUpdate(1718000000L);
        }
    }

    @Test
    public void eachSourceKeepsItsTablesAndABatchIsStoredWhole() {
        Context context = RuntimeEnvironment.getApplication();
        SongDataSource unnamed = new SongDataSource(context, "");
        SongDataSource named = new SongDataSource(context, SERIAL);
        // An empty serial makes the source invalid. Its song query is still run and closed, to
        // show that it does not throw.
        assertFalse("a source without a serial number is synced", unnamed.isValid());
        assertTrue(named.isValid());
        unnamed.getAllSongs().close();

        // Three albums by two artists must give two interpret rows, so each artist is listed once.
        named.createAlbum("Band", "Record", "Band", "2001");
        named.createAlbum("Band", "Second", "Band", "2003");
        named.createAlbum("Duo", "Third", "Duo", "2005");
        try (Cursor artists = named.getAllInterprets()) {
            assertEquals(2, artists.getCount());
        }
        // The second entry carries a null title. The test expects the whole batch to be rejected:
        // addSongs returns 0 and no song row is stored.
        ArrayList<SongEntry> songs = new ArrayList<>(List.of(new SongEntry(1, "Band", "Record", "One", "a/1.flac", 60, "1", "1"),
                new SongEntry(1, "Band", "Record", null, "a/2.flac", 60, "2", "1")));
        assertEquals("songs of a rolled-back batch counted", 0, new DatabaseContentProvider().addSongs(songs));
        try (Cursor stored = named.getAllSongs()) {
            assertEquals(0, stored.getCount());
        }
    }
}
