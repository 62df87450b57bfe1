/*
 * Opens the playlists screen from the fourth row of the side menu and drives it. The list fills
 * from the device; tapping a playlist shows its songs, tapping a song plays the playlist from that
 * song, and each row's buttons delete or play its playlist. Rows are taken from the adapter with
 * getView rather than from the ListView's children, so they can be clicked without waiting for a
 * layout pass. The second test rebuilds the activity and checks that a playlist still opens.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The device's playlists; open one and play from a song, delete one, play one. */
public class PlaylistsTest extends DeviceTest {

    @Test
    public void opensPlaysAndDeletesPlaylists() {
        MainActivity main = connect();
        ListView menu = main.findViewById(R.id.listViewMenu);
        // Passing the row's view with position and id 3 runs the menu's item listener as a tap on
        // the playlists entry would.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        idleUntil("the device's playlists", () -> texts(main, R.id.txt_playlist).equals(List.of("Favourites", "Road Trip")));
        // Once the list is filled, the loading layout is gone and the title names the screen.
        assertEquals(View.GONE, main.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals("Playlists", main.getTitle().toString());

        row(main, 0).performClick();
        idleUntil("the songs of Favourites", () -> texts(main, R.id.txt_title).equals(List.of("Abendrot", "Lanterns", "Aurora")));
        assertEquals("Favourites", main.getTitle().toString());
        row(main, 1).performClick();
        // The whole playlist replaces the device's queue and playback starts at its second song,
        // index 1 in Favourites.
        idleUntil("Favourites playing from its second song", () -> "play".equals(device.getPlayState())
                && device.getQueue().equals(device.getPlaylists().get("Favourites"))
                && device.getStatusJson().contains("\"title\":\"Lanterns\""));

        // The home item returns from a playlist's songs to the list of playlists.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idleUntil("the playlists again", () -> texts(main, R.id.txt_playlist).size() == 2);
        // the first row goes; the row that moves up to its place acts on its own playlist
        row(main, 0).findViewById(R.id.imageButtonDeletePlaylist).performClick();
        // The row leaves the list at once, before the device confirms; the device side is awaited
        // next.
        assertEquals(List.of("Road Trip"), texts(main, R.id.txt_playlist));
        idleUntil("Favourites deleted on the device", () -> !device.getPlaylists().containsKey("Favourites"));
        row(main, 0).findViewById(R.id.imageButtonPlayPlaylist).performClick();
        idleUntil("Road Trip playing from its start", () -> device.getQueue().equals(device.getPlaylists().get("Road Trip"))
                && device.getStatusJson().contains("\"song\":0,") && "play".equals(device.getPlayState()));
    }

    @Test
    public void opensAPlaylistAfterTheScreenIsRebuilt() {
        MainActivity main = connect();
        ListView menu = main.findViewById(R.id.listViewMenu);
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 3);
        idleUntil("the device's playlists", () -> texts(main, R.id.txt_playlist).size() == 2);
        // rebuild makes a new activity. The new screen must load the playlists again and still
        // open one.
        MainActivity rebuilt = rebuild(main);
        idleUntil("the playlists again", () -> texts(rebuilt, R.id.txt_playlist).size() == 2);
        row(rebuilt, 0).performClick();
        idleUntil("the songs of Favourites", () -> texts(rebuilt, R.id.txt_title).size() == 3);
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listPlaylists);
    }

    private static View row(MainActivity main, int position) {
        ListView list = list(main);
        return list.getAdapter().getView(position, null, list);
    }

    /** The text of the given view in each row of the list on screen. */
    static List<String> texts(MainActivity main, int textId) {
        List<String> texts = new ArrayList<>();
        ListView list = list(main);
        // A list or adapter that is not there yet gives an empty list, so waits built on this
        // method keep polling instead of failing.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            // A row without the given view adds null, so the row count still matches the adapter.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }
}
