/*
 * Measures the real layouts after syncing the library, visiting the player bar, album list,
 * settings and radio map in turn on one activity. Each view of interest goes to assertShown with a
 * minimum width in dp. assertShown fails if the view is hidden, clipped by its parents or the
 * window, narrower than the minimum (or than its text, for a TextView), or reaching past the
 * window's right edge.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * An upright phone at Robolectric's default 320 x 470 dp: the player bar, the album rows, the
 * settings titles and the radio map are shown whole and wide enough to read.
 * Native graphics, so that texts are measured as on a phone.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortraitLayoutTest extends DeviceTest {

    @Test
    public void jobsViewsFitAnUprightPhone() {
        // The library is synced first, so the album list has rows to measure.
        MainActivity main = LibrarySyncTest.connectAndSync(this);
        // Waits for a title, so the text widths measured below are those of real content.
        idleUntil("the title of what plays", () -> ((TextView) main.findViewById(R.id.txt_currently_playing)).length() > 0);
        for (int id : new int[] {R.id.txt_currently_playing, R.id.txt_subtitle, R.id.progressBarTime, R.id.seekBarVolume}) {
            assertShown(main.findViewById(id), 60);
        }
        for (int id : new int[] {R.id.txt_currently_playing_actual_time, R.id.txt_currently_playing_duration, R.id.imageButtonWidget,
                R.id.btnPlayWidget, R.id.btn_shuffle, R.id.btn_repeat, R.id.btn_consume}) {
            assertShown(main.findViewById(id), 24);
        }

        ExpandableListView albums = AlbumsTest.openAlbums(main, 4);
        idleUntil("the album rows on screen", () -> albums.getChildCount() > 0);
        for (int id : new int[] {R.id.album_title, R.id.album_interpret, R.id.imageButtonPlayAlbum}) {
            // The play button needs 24 dp; the album title and artist need 100 dp.
            assertShown(albums.getChildAt(0).findViewById(id), id == R.id.imageButtonPlayAlbum ? 24 : 100);
        }

        PreferenceFragment settings = SettingsTest.openSettings(main);
        ListView rows = settings.getView().findViewById(android.R.id.list);
        idleUntil("the settings rows on screen", () -> rows.getChildCount() > 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(android.R.id.title);
            // Only rows whose title is shown and whose bottom lies within the list are checked.
            // Rows cut off by the list's bottom edge would fail the clipping check without being a
            // layout fault.
            if (title != null && title.isShown() && rows.getChildAt(i).getBottom() <= rows.getHeight()) {
                assertShown(title, 100);
            }
        }

        RadioTest.openMap(main);
        assertShown(RadioTest.mapView(main), 200);
    }

    /** The view is drawn whole inside the window, at least minDp wide (a text: or as wide as its text). */
    private static void assertShown(View view, int minDp) {
        Rect visible = new Rect();
        String name = view.getResources().getResourceEntryName(view.getId());
        // getGlobalVisibleRect is false when no part of the view lies on screen.
        assertTrue(name + " is hidden", view.isShown() && view.getGlobalVisibleRect(visible));
        // A visible rectangle the same size as the view means neither parents nor the window clip
        // it.
        assertTrue(name + " is cut", visible.width() == view.getWidth() && visible.height() == view.getHeight());
        // The minimum is converted from dp to pixels by the density: 60 dp is 60 px at density 1
        // and 120 px at density 2.
        float min = minDp * view.getResources().getDisplayMetrics().density;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text narrower than the minimum passes when the view fits it; a label measuring 40
            // px needs only 40 px even under a 100 dp minimum.
            min = Math.min(min, text.getPaint().measureText(text.getText().toString()));
        }
        assertTrue(name + " is " + view.getWidth() + " px wide", view.getWidth() >= min);
        assertTrue(name + " lies past the window's edge", visible.right <= view.getRootView().getWidth());
    }
}
