/*
 * Tests the song list in MainActivity against the test device, after a library sync. Each test
 * waits until the list's rows read as the expected titles. It then either taps rows to play or
 * queue songs and checks the device's queue and play state, or types into the action bar search
 * field and checks the filtered rows and fast-scroll positions. Rows are read by asking the list's
 * adapter to build each row afresh, so the helpers see the bound text without scrolling. The
 * static helpers keep no state, but search needs an ActionMenuView holding the search item, and
 * tapAndPick needs the tap to open a popup.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** All songs by title, searched on title and subtitle, with fast scroll; a tap plays or queues a song. */
public class SongsTest extends DeviceTest {


    /** Opens the action bar's search field and types the text into it. */
    static void search(MainActivity main, String text) {
        // The search item comes from the menu of the first ActionMenuView under the window's decor
        // view, and it is expanded before its field gets the text.
        MenuItem item = actionBarMenu(main.getWindow().getDecorView()).findItem(R.id.search);
        // The query is set with submit false, so the following waits rely on the list filtering as
        // the text changes, with no submit.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /** The menu the action bar shows. */
    static Menu actionBarMenu(View view) {
        // Depth-first over the children in index order: the first ActionMenuView found wins, and
        // null comes back when the tree holds none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** The bound row at a position, as the list shows it. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a new row on every call, so any
        // position can be read whether or not the list has laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row and picks play or add in the popup it opens. */
    static void tapAndPick(View row, int action) {
        row.performClick();
        // The newest popup must be showing and hold exactly two entries. Its listener is then
        // called directly with the chosen item, as a pick in the shown popup would call it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        assertEquals(2, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txt_title)).getText().toString();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter each time, so after a search it follows the filtered
        // list, not the eleven stored songs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(title(list, i));
        }
        return titles;
    }

    /**
     * All eleven stored titles in the order the list must show them. The row indexes below rely on
     * it: 0 is Abendrot and 9 is Tide.
     */
    private static final List<String> BY_TITLE = List.of("Abendrot", "Aurora", "Finale", "Harbour Song", "Lanterns",
            "Northbound", "Prelude", "Quiet Streets", "Schneelicht", "Tide", "Über den Dächern");

    @Test
    public void listsSearchesAndPlaysSongs() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        ListView songs = main.findViewById(R.id.list_songs);
        // The comparison is retried until the list shows exactly these titles in this order,
        // because the rows appear only once the sync has stored them.
        idleUntil("the stored songs by title", () -> titles(songs).equals(BY_TITLE));
        View first = row(songs, 0);
        // The subtitle joins album and artist with " - "; Abendrot's queue path below holds both
        // as folders.
        assertEquals("Nachtfahrt - Jörg Bäumler Trio", ((TextView) first.findViewById(R.id.txt_subtitle)).getText().toString());

        // Playing row 9 must leave Tide as the only queue entry, so play replaces the queue rather
        // than adding to it.
        tapAndPick(row(songs, 9), R.id.action_play);
        idleUntil("Tide playing alone", () -> device.getQueue().equals(List.of("Simon & Clara/Paper Lanterns/03 Tide.flac"))
                && "play".equals(device.getPlayState()));
        // Add must append Abendrot behind Tide and keep the existing entry first.
        tapAndPick(row(songs, 0), R.id.action_add);
        idleUntil("Abendrot queued after it", () -> device.getQueue().equals(List.of(
                "Simon & Clara/Paper Lanterns/03 Tide.flac", "Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac")));

        // Only Aurora holds "aurora" in its title, so Finale and Prelude are expected to match
        // through their subtitles, giving three rows in title order.
        search(main, "aurora");
        idleUntil("the title and subtitle matches", () -> songs.getAdapter().getCount() == 3);
        assertEquals(List.of("Aurora", "Finale", "Prelude"), titles(songs));
        search(main, "");
        idleUntil("all songs again", () -> songs.getAdapter().getCount() == 11);
    }

    @Test
    public void fastScrollSectionsFollowTheListAfterASearch() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        ListView songs = main.findViewById(R.id.list_songs);
        idleUntil("the stored songs by title", () -> titles(songs).equals(BY_TITLE));
        CursorAdapterSongs adapter = (CursorAdapterSongs) songs.getAdapter();
        // The section index is taken from the full list, where T starts at Tide, position 9. The
        // same index is reused on the filtered adapter below, so it must still name T there.
        int sectionT = Arrays.asList(adapter.getSections()).indexOf("T");
        assertEquals(9, adapter.getPositionForSection(sectionT));

        search(main, "simon");
        idleUntil("the songs of Simon & Clara", () -> songs.getAdapter().getCount() == 5);
        // After the filter leaves the five Simon & Clara songs, that section must point at
        // position 4 of the shorter list, not at 9.
        assertEquals(4, ((CursorAdapterSongs) songs.getAdapter()).getPositionForSection(sectionT));
    }
}
