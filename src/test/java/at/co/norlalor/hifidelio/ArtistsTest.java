/*
 * Walks the artists screen against the synced library: three album artists with their album
 * counts, a search on their names, an artist's albums in albumList2 with their own search, and the
 * artist info page with its texts and image. It then saves the activity's state while the info
 * page is open over the albums screen. It checks that both screens come back in a new activity
 * built from that state, and that the page's albums button still works after the screen is
 * rebuilt.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.InterpretsAlbumsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/** Album artists with album counts, searched; an artist opens its albums and its info page. */
public class ArtistsTest extends DeviceTest {


    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsSearchesAndOpensArtists() {
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        ((ListView) main.findViewById(R.id.listViewMenu)).performItemClick(null, 2, 2);
        idleUntil("the artists screen", () -> main.findViewById(R.id.list_interprets) != null);
        ListView artists = main.findViewById(R.id.list_interprets);
        idleUntil("the artists", () -> artists.getAdapter().getCount() == 3);
        View simon = artists.getAdapter().getView(1, null, artists);
        assertEquals("Simon & Clara", text(simon, R.id.txt_title_interpret));
        // Album counts use the singular for one: 2 albums, 1 album.
        assertEquals("2 albums", text(simon, R.id.txt_subtitle_interpret));
        assertEquals("1 album", text(artists.getAdapter().getView(0, null, artists), R.id.txt_subtitle_interpret));

        SongsTest.search(main, "ensemble");
        idleUntil("the one match", () -> artists.getAdapter().getCount() == 1);
        assertEquals("The Meridian Ensemble", text(artists.getAdapter().getView(0, null, artists), R.id.txt_title_interpret));
        // An empty search brings back the full list.
        SongsTest.search(main, "");
        idleUntil("all artists again", () -> artists.getAdapter().getCount() == 3);

        // the artist's albums, the same album rows as the albums screen
        artists.getAdapter().getView(1, null, artists).performClick();
        idleUntil("the artist's albums", () -> main.findViewById(R.id.albumList2) != null);
        ExpandableListView albums = main.findViewById(R.id.albumList2);
        // Simon & Clara has two albums, Northbound listed before Paper Lanterns.
        idleUntil("two albums", () -> albums.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Northbound", AlbumsTest.albumTitle(AlbumsTest.group(albums, 0)));
        assertEquals("Paper Lanterns", AlbumsTest.albumTitle(AlbumsTest.group(albums, 1)));
        SongsTest.search(main, "paper");
        idleUntil("the album found", () -> albums.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Paper Lanterns", AlbumsTest.albumTitle(AlbumsTest.group(albums, 0)));
        SongsTest.search(main, "");
        idleUntil("both albums again", () -> albums.getExpandableListAdapter().getGroupCount() == 2);
        // Northbound's 2 songs load after the groups, so they are waited for separately.
        idleUntil("the album's songs", () -> albums.getExpandableListAdapter().getChildrenCount(0) == 2);

        // the info page, and its albums button
        main.onNavigateUp();
        idleUntil("the artists again", () -> main.findViewById(R.id.list_interprets) != null);
        // The artists list is looked up again after going up, instead of reusing the earlier
        // reference.
        ListView again = main.findViewById(R.id.list_interprets);
        idleUntil("the artists", () -> again.getAdapter() != null && again.getAdapter().getCount() == 3);
        // The info button inside the row opens the artist page instead of the albums.
        again.getAdapter().getView(1, null, again).findViewById(R.id.imageButtonArtistInfo).performClick();
        idleUntil("the artist page", () -> main.findViewById(R.id.textViewArtistDetails) != null
                && text(main.findViewById(android.R.id.content), R.id.textViewArtistDetails).equals("Folk duo, Bristol"));
        View page = main.findViewById(android.R.id.content);
        assertEquals("Simon & Clara", text(page, R.id.TextViewArtistName));
        // 5 songs: 3 on Paper Lanterns plus 2 on Northbound.
        assertEquals("5 songs", text(page, R.id.textViewArtistSongCount));
        assertEquals("Two voices and two guitars; songs about harbours and the north.", text(page, R.id.textViewArtistText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contentLayout).getVisibility());
        ImageView image = main.findViewById(R.id.imageViewArtist);
        idleUntil("the artist image", () -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.no_cover);
        main.findViewById(R.id.buttonAlbum).performClick();
        idleUntil("the artist's albums from the page", () -> main.findViewById(R.id.albumList2) != null);

        // the info page from the artist's albums; then both screens come back from the saved state
        ((InterpretsAlbumsFragment) main.getFragmentManager().findFragmentById(R.id.contentLayout)).btn_more_info_clicked();
        idleUntil("the artist page from the albums", () -> main.findViewById(R.id.textViewArtistDetails) != null
                && text(main.findViewById(android.R.id.content), R.id.textViewArtistDetails).equals("Folk duo, Bristol"));
        Bundle saved = new Bundle();
        // The saved bundle carries the fragment state, and setup(saved) builds a second activity
        // from it.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(saved);
        View restoredPage = restored.get().findViewById(android.R.id.content);
        idleUntil("the restored artist page", () -> text(restoredPage, R.id.textViewArtistDetails).equals("Folk duo, Bristol"));
        // Going up from the restored page must lead to the restored albums list with its two
        // albums.
        restored.get().onNavigateUp();
        idleUntil("the restored albums", () -> restored.get().findViewById(R.id.albumList2) != null && ((ExpandableListView)
                restored.get().findViewById(R.id.albumList2)).getExpandableListAdapter().getGroupCount() == 2);
        // The restored activity is torn down so that only main is left for the rebuild check.
        restored.pause().stop().destroy();

        // the page's albums button after the screen is rebuilt, e.g. on rotation
        MainActivity rebuilt = rebuild(main);
        // buttonAlbum is tapped as soon as rebuild returns, so the rebuilt activity must already
        // show the artist page.
        rebuilt.findViewById(R.id.buttonAlbum).performClick();
        idleUntil("the artist's albums after the rebuild", () -> rebuilt.findViewById(R.id.albumList2) != null);
    }
}
