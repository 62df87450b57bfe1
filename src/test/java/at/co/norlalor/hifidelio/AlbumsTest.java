/*
 * Checks the albums screen against the synced library: four albums with titles and artists, covers
 * fetched and kept in the app's private cover folder, songs loaded per album, play and queue
 * buttons that change the device's queue, the list, grid and flow views, and search. Separate
 * tests cover cropping an all-white cover, the album provider's sort by album artist, and
 * CachedFileImageLoader's memory cache. openAlbums, group and albumTitle are shared with
 * ArtistsTest, whose artist screen uses the same album rows.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.AlbumsFragment;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.Cover;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Albums as an expandable list or a grid, with covers kept locally, played, queued and searched. */
public class AlbumsTest extends DeviceTest {
    /**
     * Paths of the three Paper Lanterns songs in track order, as the device's queue should hold
     * them.
     */
    private static final List<String> PAPER_LANTERNS = List.of("Simon & Clara/Paper Lanterns/01 Harbour Song.flac",
            "Simon & Clara/Paper Lanterns/02 Lanterns.flac", "Simon & Clara/Paper Lanterns/03 Tide.flac");


    /** Opens the albums screen from the menu and waits for its list. */
    static ExpandableListView openAlbums(MainActivity main, int albums) {
        ((ListView) main.findViewById(R.id.listViewMenu)).performItemClick(null, 0, 0);
        // A click with no view still reaches the menu's listener, and position 0 is the albums
        // entry.
        idleUntil("the albums screen", () -> main.findViewById(R.id.albumList) != null);
        ExpandableListView list = main.findViewById(R.id.albumList);
        // Waiting on the group count as well as the view makes sure the adapter already holds the
        // expected albums.
        idleUntil("the albums", () -> list.getExpandableListAdapter().getGroupCount() == albums);
        return list;
    }

    static View group(ExpandableListView list, int position) {
        // Builds a fresh, collapsed group row; reading its views leaves the list on screen
        // untouched.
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
        // The cover counts as loaded once the file is non-empty and the image holds a bitmap not
        // created from the no_cover placeholder.
        idleUntil("the stored cover", () -> cover.length() > 0 && image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.no_cover);

        // songs load per album
        idleUntil("the songs of Paper Lanterns", () -> adapter.getChildrenCount(3) == 3);
        View song = adapter.getChildView(3, 1, false, null, list);
        assertEquals("Lanterns", ((TextView) song.findViewById(R.id.lblItem)).getText().toString());

        paper.findViewById(R.id.imageButtonPlayAlbum).performClick();
        // Playing an album replaces the queue with its songs and sets the play state to play.
        idleUntil("the album playing", () -> device.getQueue().equals(PAPER_LANTERNS) && "play".equals(device.getPlayState()));
        group(list, 1).findViewById(R.id.imageButtonAddToQueue).performClick();
        // Queueing appends: 3 Paper Lanterns songs plus 3 Nachtfahrt songs make 6, with Nachtfahrt
        // starting at index 3.
        idleUntil("Nachtfahrt queued after it", () -> device.getQueue().size() == 6
                && device.getQueue().get(3).equals("Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac"));
        SongsTest.tapAndPick(song, R.id.action_play);
        // Playing a single song replaces the queue with just that song, Lanterns at index 1.
        idleUntil("the song playing alone", () -> device.getQueue().equals(List.of(PAPER_LANTERNS.get(1))));

        // the action bar's view toggle
        shadowOf(main).clickMenuItem(R.id.gridView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridViewAlbum).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        ((AlbumsFragment) main.getFragmentManager().findFragmentById(R.id.contentLayout)).setAlbumView(AlbumsFragment.FLOW);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        shadowOf(main).clickMenuItem(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());

        SongsTest.search(main, "simon");
        // Search matches artist names as well: simon leaves the two Simon & Clara albums, and
        // nacht leaves only Nachtfahrt.
        idleUntil("the albums of Simon & Clara", () -> adapter.getGroupCount() == 2);
        SongsTest.search(main, "nacht");
        idleUntil("the album Nachtfahrt", () -> adapter.getGroupCount() == 1);
        assertEquals("Nachtfahrt", albumTitle(group(list, 0)));
    }

    /** An all-white cover from the device is cropped to a picture that is still inside it. */
    @Test
    public void anAllWhiteCoverCropsToAPicture() {
        connect();
        Bitmap white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // An image that is nothing but white must still crop to a bitmap of positive size.
        Bitmap cropped = new Cover(device.getBaseUrl()).cropBorderFromBitmap(white);
        assertTrue(cropped.getWidth() > 0 && cropped.getHeight() > 0);
    }

    @Test
    public void storedAlbumsSortByTheirArtist() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        // while a sync runs, the provider drops the sort order
        idleUntil("the end of the sync", () -> PlayerFragment.hifidelio.getState() != Hifidelio.STATE_SYNCHRONIZE);
        List<String> artists = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_ALBUM,
                new String[] {"albumartist"}, null, null, "albumartistsort")) {
            while (c.moveToNext()) {
                artists.add(c.getString(0));
            }
        }
        assertEquals(List.of("Jörg Bäumler Trio", "Simon & Clara", "Simon & Clara", "The Meridian Ensemble"), artists);
    }

    /** Two 300 x 300 covers stay in the loader's memory cache until one is removed. */
    @Test
    public void coversStayInMemoryUntilRemoved() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        CachedFileImageLoader loader = new CachedFileImageLoader(main);
        File dir = main.getDir("cover", Context.MODE_PRIVATE);
        for (String album : List.of("Paper Lanterns", "Northbound")) {
            ImageView view = new ImageView(main);
            // Sizes each view to 300 x 300 before its cover is requested.
            view.layout(0, 0, 300, 300);
            loader.displayImage(dir, "Simon & Clara", album, view);
            idleUntil("the cover of " + album, () -> resId(view) != R.drawable.no_cover);
        }
        ImageView again = new ImageView(main);
        loader.displayImage(dir, "Simon & Clara", "Paper Lanterns", again);
        // The check runs with no idling, so a real cover here can only have come from the memory
        // cache.
        assertNotEquals("from memory at once", R.drawable.no_cover, resId(again));
        loader.remove(new File(dir, Cover.fileEncode("Simon & Clara_Paper Lanterns") + ".jpg"));
        loader.displayImage(dir, "Simon & Clara", "Paper Lanterns", again);
        // After remove, the same call shows no_cover first, which shows the entry has left the
        // memory cache.
        assertEquals("loaded again after remove", R.drawable.no_cover, resId(again));
    }

    private static int resId(ImageView view) {
        // Robolectric records the resource a bitmap was decoded from, which tells the no_cover
        // placeholder apart from a real cover.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }
}
