package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HifidelioDevice.Cover;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** Job 10: albums as an expandable list or a grid, with covers kept locally, played, queued and searched. */
public class AlbumsTest extends DeviceTest {
    private static final List<String> PAPER_LANTERNS = List.of("Simon & Clara/Paper Lanterns/01 Harbour Song.flac",
            "Simon & Clara/Paper Lanterns/02 Lanterns.flac", "Simon & Clara/Paper Lanterns/03 Tide.flac");


    /** Opens the albums screen from the menu and waits for its list. */
    static ExpandableListView openAlbums(MainActivity main, int albums) {
        ((ListView) main.findViewById(R.id.listViewMenu)).performItemClick(null, 0, 0);
        idleUntil("the albums screen", () -> main.findViewById(R.id.albumList) != null);
        ExpandableListView list = main.findViewById(R.id.albumList);
        idleUntil("the albums", () -> list.getExpandableListAdapter().getGroupCount() == albums);
        return list;
    }

    static View group(ExpandableListView list, int position) {
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    static String albumTitle(View group) {
        return ((TextView) group.findViewById(R.id.album_title)).getText().toString();
    }

    @Test
    public void showsPlaysAndSearchesAlbums() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        ExpandableListView list = openAlbums(main, 4);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("Aurora Suite", albumTitle(group(list, 0)));
        View paper = group(list, 3);
        assertEquals("Paper Lanterns", albumTitle(paper));
        assertEquals("Simon & Clara", ((TextView) paper.findViewById(R.id.album_interpret)).getText().toString());

        // covers: fetched from the device and kept in the app's cover folder
        File cover = new File(main.getDir("cover", Context.MODE_PRIVATE), Cover.fileEncode("Simon & Clara_Paper Lanterns") + ".jpg");
        ImageView image = paper.findViewById(R.id.imageViewAlbum);
        idleUntil("the stored cover", () -> cover.length() > 0 && image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.no_cover);

        // songs load per album
        idleUntil("the songs of Paper Lanterns", () -> adapter.getChildrenCount(3) == 3);
        View song = adapter.getChildView(3, 1, false, null, list);
        assertEquals("Lanterns", ((TextView) song.findViewById(R.id.lblItem)).getText().toString());

        paper.findViewById(R.id.imageButtonPlayAlbum).performClick();
        idleUntil("the album playing", () -> device.getQueue().equals(PAPER_LANTERNS) && "play".equals(device.getPlayState()));
        group(list, 1).findViewById(R.id.imageButtonAddToQueue).performClick();
        idleUntil("Nachtfahrt queued after it", () -> device.getQueue().size() == 6
                && device.getQueue().get(3).equals("Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac"));
        SongsTest.tapAndPick(song, R.id.action_play);
        idleUntil("the song playing alone", () -> device.getQueue().equals(List.of(PAPER_LANTERNS.get(1))));

        // the action bar's view toggle
        shadowOf(main).clickMenuItem(R.id.gridView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridViewAlbum).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        shadowOf(main).clickMenuItem(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());

        SongsTest.search(main, "simon");
        idleUntil("the albums of Simon & Clara", () -> adapter.getGroupCount() == 2);
        SongsTest.search(main, "nacht");
        idleUntil("the album Nachtfahrt", () -> adapter.getGroupCount() == 1);
        assertEquals("Nachtfahrt", albumTitle(group(list, 0)));
    }
}
