/*
 * Feeds a pager with one CoverFlowItem fragment per album row of a cursor and keeps the selection
 * state those fragments share. Each item gets the shared image loader, the current checkbox
 * visibility and the adapter's own selectedAlbums list object. After selection or visibility
 * changes, notifyCoverFlow wakes any thread waiting on this adapter's monitor. An AlphabetIndexer
 * over the cursor's third column maps letter sections to positions and must receive each new
 * cursor through setCursor.
 */
package at.co.norlalor.hifidelio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;

import java.util.ArrayList;

public class CoverFlowAdapter extends CursorFragmentPagerAdapter {
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    /**
     * Static, so each new adapter replaces the loader that all items created afterwards receive.
     */
    private static CachedFileImageLoader imageLoader;

    /**
     * Static and reset to GONE by every constructor, so a new adapter starts with checkboxes
     * hidden.
     */
    private static int checkboxVisibility = View.GONE;

    private ArrayList<Long> selectedAlbums = new ArrayList<>();

    private CustomViewPager pager;

    private AlphabetIndexer alphabetIndexer;

    public CoverFlowAdapter(Context context, FragmentManager fm, Cursor c, CustomViewPager pager, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
        super(context, fm, c);

        this.loaderCallbacks = loaderCallbacks;
        imageLoader = new CachedFileImageLoader(context);

        // index on the cursor's third column
        alphabetIndexer = new AlphabetIndexer(c, 2, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        alphabetIndexer.setCursor(c);

        checkboxVisibility = View.GONE;

        this.pager = pager;
    }

    @Override
    public Fragment getItem(Context context, Cursor cursor) {
        Log.d("GET_ITEM", cursor.getPosition()+"");
        // Each call builds a new fragment from the cursor's current row.
        CoverFlowItem fragment = new CoverFlowItem(loaderCallbacks);
        fragment.init(imageLoader, checkboxVisibility, selectedAlbums, cursor);
        return fragment;
    }

    public int getPositionForSection(int section) {
        return alphabetIndexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        // Any exception from the indexer yields section 0.
        int out = 0;
        try{
            out = alphabetIndexer.getSectionForPosition(position);
        } catch(Exception e){}

        return out;
    }

    public void setCursor(Cursor c) {
        super.changeCursor(c);
        // The indexer holds its own cursor reference, so it must switch together with the
        // adapter's cursor.
        alphabetIndexer.setCursor(c);
        notifyDataSetChanged();
    }

    public Object[] getSections() {
        return alphabetIndexer.getSections();
    }

    public void setCheckboxVisibility(boolean value) {
        int curCb = value ? View.VISIBLE : View.GONE;

        if (curCb != checkboxVisibility) {
            checkboxVisibility = curCb;
            notifyCoverFlow();
        }
    }

    public void selectAll() {
        Cursor c = getCursor();
        // Reset selected albums array list, so an empty cursor leaves none selected
        selectedAlbums.clear();
        if (c.moveToFirst()) {
            // Loop through all albums in the cursor and add the ids to the arraylist
            while (!c.isAfterLast()) {
                // Column 0 holds the album id; the list is cleared first, so repeated calls add no
                // duplicates.
                long albumId = c.getLong(0);
                selectedAlbums.add(albumId);
                c.moveToNext();
            }
        }
        // Notify CoverFlowItems to load new checkbox states
        notifyCoverFlow();
    }

    public void deselectAll() {
        // Reset selected albums arraylist
        selectedAlbums.clear();
        // Notify CoverFlowItems to load new checkbox states
        notifyCoverFlow();
    }

    public ArrayList<Long> getSelectedAlbumIDs() {
        return selectedAlbums;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 95% of the pager width, leaving part of the neighbouring page visible.
        return 0.95f;
    }

    public void notifyCoverFlow(){
        // notifyAll requires holding this adapter's monitor, hence the synchronized block.
        synchronized (this) {
            notifyAll();
        }
    }

    public void setNewInstances(CustomViewPager pager, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
        this.pager = pager;
        this.loaderCallbacks = loaderCallbacks;
        notifyDataSetChanged();
    }
}
