/*
 * Checks that the albums screen's cover flow adapter says where each page it already made belongs
 * after its data changes. The test connects, waits for the library sync and opens the albums from
 * the menu. It then makes all four pages the way a pager does, between startUpdate and
 * finishUpdate. Next it narrows and widens the albums with a search filter, and positions reads
 * getItemPosition for each kept page.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.AlbumsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The albums screen's cover flow pager: after its cursor changes, each page's position follows its
 * album's row, and a page whose row is gone has none.
 */
public class CoverFlowPagerTest extends DeviceTest {

    @Test
    public void pagesFollowTheirAlbumsWhenTheCursorChanges() {
        MainActivity main = connect();
        ListView songs = main.findViewById(R.id.list_songs);
        // The song list reaching 11 rows is the sign that the library sync has finished.
        idleUntil("the synced library", () -> songs.getAdapter().getCount() == 11);
        ListView menu = main.findViewById(R.id.listViewMenu);
        // Menu item 0 opens the albums screen; performItemClick needs a row view, which is made
        // here from the adapter.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idleUntil("the albums", () -> main.findViewById(R.id.albumList) != null
                && ((ExpandableListView) main.findViewById(R.id.albumList)).getExpandableListAdapter().getGroupCount() == 4);
        CustomViewPager pager = main.findViewById(R.id.pager);
        CoverFlowAdapter flow = (CoverFlowAdapter) pager.getAdapter();
        assertEquals(4, flow.getCount());

        // one page per album (Aurora Suite, Nachtfahrt, Northbound, Paper Lanterns), made as the pager makes them
        List<Object> pages = new ArrayList<>();
        // A pager calls startUpdate, instantiateItem and finishUpdate in this order. The idle
        // afterwards lets posted work run before any positions are read.
        flow.startUpdate(pager);
        for (int i = 0; i < 4; i++) {
            pages.add(flow.instantiateItem(pager, i));
        }
        flow.finishUpdate(pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 1, 2, 3), positions(flow, pages));

        AlbumsFragment albums = (AlbumsFragment) main.getFragmentManager().findFragmentById(R.id.contentLayout);
        // "North" leaves only the third album, so its page moves to 0. The other three report
        // POSITION_NONE, which tells a pager to drop those pages.
        albums.setSearchFilter("North");
        idleUntil("the filtered albums", () -> flow.getCount() == 1);
        assertEquals(List.of(PagerAdapter.POSITION_NONE, PagerAdapter.POSITION_NONE, 0, PagerAdapter.POSITION_NONE),
                positions(flow, pages));

        // Clearing the filter must map the pages made earlier back to their old positions instead
        // of reporting them gone.
        albums.setSearchFilter("");
        idleUntil("all albums again", () -> flow.getCount() == 4);
        assertEquals(List.of(0, 1, 2, 3), positions(flow, pages));
    }

    /**
     * One getItemPosition result per page, in the order the pages were made.
     */
    private static List<Integer> positions(CoverFlowAdapter flow, List<Object> pages) {
        List<Integer> positions = new ArrayList<>();
        for (Object page : pages) {
            positions.add(flow.getItemPosition(page));
        }
        return positions;
    }
}
