/*
 * Drives MainActivity against the device to add songs, albums and artists to playlists through the
 * action bar's add menu. Each test connects and waits until the songs list shows all 11 synced
 * songs, then opens the add submenu, whose first item starts a new playlist and whose later items
 * are the device's playlists. Picking an item puts the current screen's rows into checkbox mode
 * under a custom action bar. Select all or single checks, followed by done, send the chosen songs,
 * and each test waits until the device's playlist holds the expected paths in order. The helpers
 * find rows by their shown text and hand menu items to the activity as the framework would.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The action bar's add menu puts the current list in checkbox mode; done adds the chosen songs to a playlist. */
public class AddToPlaylistTest extends DeviceTest {

    @Test
    public void addsAllSongsToAnExistingPlaylist() {
        MainActivity main = connect();
        waitForLibrary(main);
        ListView songs = main.findViewById(R.id.list_songs);
        // Snapshot taken before the add: the expected result is this list with the 11 songs
        // appended, so the existing entries must stay first.
        List<String> before = device.getPlaylists().get("Road Trip");

        SubMenu add = openAddMenu(main);
        // Item 0 creates a new playlist and the device's playlists follow it, so index 2 here is
        // Road Trip.
        assertEquals(List.of("New playlist", "Favourites", "Road Trip"), titles(add));
        pick(main, add.getItem(2));
        // getView with no recycled view builds a fresh row from the adapter's current state, so
        // the row shows whether checkbox mode is on.
        View row = songs.getAdapter().getView(0, null, songs);
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkBox_song).getVisibility());
        ActionBar bar = main.getActionBar();
        // In selection mode the action bar drops its title for the custom view that holds select
        // all and done.
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME, bar.getDisplayOptions());

        bar.getCustomView().findViewById(R.id.button_select_all).performClick();
        bar.getCustomView().findViewById(R.id.imageButton_selection_done).performClick();
        List<String> expected = new ArrayList<>(before);
        for (int i = 0; i < 11; i++) {
            // Column 2 of each song cursor is read as the song's path on the device, so all 11
            // songs are expected in list order after the old entries.
            expected.add(((Cursor) songs.getAdapter().getItem(i)).getString(2));
        }
        idleUntil("all songs added to Road Trip", () -> device.getPlaylists().get("Road Trip").equals(expected));
        // After done the list leaves checkbox mode and the action bar gets its title back.
        assertEquals(View.GONE, songs.getAdapter().getView(0, null, songs).findViewById(R.id.checkBox_song).getVisibility());
        assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions());
    }

    @Test
    public void albumsOfTheAlbumsListAndOfAnArtistResolveToTheirSongs() {
        MainActivity main = connect();
        waitForLibrary(main);
        List<String> expected = new ArrayList<>(device.getPlaylists().get("Favourites"));
        openScreen(main, 0);
        ExpandableListView albums = main.findViewById(R.id.albumList);
        // All 4 albums must be in the adapter before albumRow searches it for Northbound.
        idleUntil("the albums", () -> albums.getExpandableListAdapter() != null
                && albums.getExpandableListAdapter().getGroupCount() == 4);
        // Item 1 is Favourites, as the title check in the first test shows.
        pick(main, openAddMenu(main).getItem(1));
        // Checking one album is expected to add all of its songs, in track order.
        check(albumRow(albums, "Northbound"), R.id.checkBox_album);
        done(main);
        expected.addAll(List.of("Simon & Clara/Northbound/01 Northbound.flac", "Simon & Clara/Northbound/02 Quiet Streets.flac"));
        idleUntil("Northbound added to Favourites", () -> device.getPlaylists().get("Favourites").equals(expected));

        openScreen(main, 2);
        ListView artists = main.findViewById(R.id.list_interprets);
        idleUntil("the artists", () -> artists.getAdapter() != null && artists.getAdapter().getCount() == 3);
        // The artist's row opens that artist's albums in a second list, albumList2, with its
        // single album.
        artistRow(artists, "Jörg Bäumler Trio").performClick();
        idleUntil("the artist's albums", () -> main.findViewById(R.id.albumList2) != null
                && ((ExpandableListView) main.findViewById(R.id.albumList2)).getExpandableListAdapter().getGroupCount() == 1);
        pick(main, openAddMenu(main).getItem(1));
        main.getActionBar().getCustomView().findViewById(R.id.button_select_all).performClick();
        done(main);
        expected.addAll(List.of("Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac",
                "Jörg Bäumler Trio/Nachtfahrt/02 Über den Dächern.flac", "Jörg Bäumler Trio/Nachtfahrt/03 Schneelicht.flac"));
        idleUntil("Nachtfahrt added to Favourites", () -> device.getPlaylists().get("Favourites").equals(expected));
    }

    @Test
    public void newPlaylistFromAnArtistAfterACancelledOne() {
        MainActivity main = connect();
        waitForLibrary(main);
        openScreen(main, 2);
        ListView artists = main.findViewById(R.id.list_interprets);
        idleUntil("the artists", () -> artists.getAdapter() != null && artists.getAdapter().getCount() == 3);

        // The first attempt is cancelled in the name dialog; the artist rows must then stay out of
        // checkbox mode.
        pick(main, openAddMenu(main).getItem(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dialog's click handling before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, artistRow(artists, "Simon & Clara").findViewById(R.id.checkBox_interpret).getVisibility());

        pick(main, openAddMenu(main).getItem(0));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Süß & Salzig");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        check(artistRow(artists, "Simon & Clara"), R.id.checkBox_interpret);
        done(main);
        // Waiting for all 5 songs first keeps the ordered comparison below from running while
        // songs are still being added.
        idleUntil("the new playlist with the artist's songs", () -> device.getPlaylists().containsKey("Süß & Salzig")
                && device.getPlaylists().get("Süß & Salzig").size() == 5);
        // Songs arrive per album, Paper Lanterns before Northbound, each in track order.
        assertEquals(List.of("Simon & Clara/Paper Lanterns/01 Harbour Song.flac", "Simon & Clara/Paper Lanterns/02 Lanterns.flac",
                "Simon & Clara/Paper Lanterns/03 Tide.flac", "Simon & Clara/Northbound/01 Northbound.flac",
                "Simon & Clara/Northbound/02 Quiet Streets.flac"), device.getPlaylists().get("Süß & Salzig"));
    }

    private static void waitForLibrary(MainActivity main) {
        ListView songs = main.findViewById(R.id.list_songs);
        // 11 rows means the synced library has reached the songs list.
        idleUntil("the synced library in the songs list", () -> songs.getAdapter().getCount() == 11);
    }

    /** Taps an entry of the side menu (0 albums, 1 songs, 2 artists, 3 playlists). */
    private static void openScreen(MainActivity main, int position) {
        ListView menu = main.findViewById(R.id.listViewMenu);
        // A freshly built row, with the position also used as the id, reaches the menu's item
        // click listener as a tap would; idling then runs what the click queued on the main
        // looper.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View albumRow(ExpandableListView albums, String title) {
        ExpandableListAdapter adapter = albums.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Builds each group row anew and matches on its title text; the first album with that
            // title is returned.
            View row = adapter.getGroupView(i, false, null, albums);
            if (((TextView) row.findViewById(R.id.album_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        // A missing row fails the test here instead of leaving a null to trip over later.
        throw new AssertionError("no album " + title);
    }

    private static View artistRow(ListView artists, String name) {
        for (int i = 0; i < artists.getAdapter().getCount(); i++) {
            View row = artists.getAdapter().getView(i, null, artists);
            if (((TextView) row.findViewById(R.id.txt_title_interpret)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no artist " + name);
    }

    private static void check(View row, int checkBoxId) {
        CheckBox box = row.findViewById(checkBoxId);
        // The checkbox must be visible before it is clicked, which shows the screen is in
        // selection mode.
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
    }

    private static void done(MainActivity main) {
        main.getActionBar().getCustomView().findViewById(R.id.imageButton_selection_done).performClick();
    }

    /**
     * Taps the action bar's add item: startup_menu as the action bar holds it, the item handed to the
     * activity as the framework does; returns its submenu once the device's playlists are in it.
     */
    static SubMenu openAddMenu(MainActivity main) {
        // A PopupMenu's Menu is a real menu to inflate startup_menu into; the anchor only has to
        // be some view of the activity.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.contentLayout)).getMenu();
        main.getMenuInflater().inflate(R.menu.startup_menu, menu);
        MenuItem add = menu.findItem(R.id.add);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, add);
        // More than one item means at least one device playlist has joined the New playlist item.
        idleUntil("the device's playlists in the add menu", () -> add.getSubMenu().size() > 1);
        return add.getSubMenu();
    }

    static void pick(MainActivity main, MenuItem item) {
        // The same entry point the framework uses for an options item; idling runs the work the
        // selection queued on the main looper.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in menu order, so comparing lists checks the order too.
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
}
