/*
 * Backs a ViewPager with one fragment per row of a Cursor, keyed by the row's "_id" so that pages
 * survive a cursor change. init scans the cursor into itemPositions (id to position), and
 * instantiateItem records each new fragment's id in pageIds. getItemPosition joins the two maps,
 * so after swapCursor calls notifyDataSetChanged the pager keeps, moves or drops each page. The
 * adds and removes from instantiateItem and destroyItem collect in one FragmentTransaction that
 * finishUpdate commits and clears.
 */
package at.co.norlalor.hifidelio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * A PagerAdapter with one android.app.Fragment page per cursor row. getItem(Context, Cursor) makes
 * a page with the cursor on the page's row. Each page remembers its row's "_id", so after a new
 * cursor getItemPosition gives the row's new position, or POSITION_NONE when the row is gone.
 */
public abstract class CursorFragmentPagerAdapter extends PagerAdapter {
    private final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Opened lazily by the first add or remove of an update pass and set back to null by
     * finishUpdate; every item call between the two writes into it.
     */
    private FragmentTransaction currentTransaction = null;

    private Cursor cursor;
    /**
     * Set only when a non-null cursor is given; with a null cursor getCount reports 0.
     */
    private int rowIdColumn;

    /**
     * The row id of each page fragment in place.
     */
    private HashMap<Object, Long> pageIds = new HashMap<>();

    /**
     * The position of each row id in the current cursor.
     */
    private HashMap<Long, Integer> itemPositions = new HashMap<>();

    public CursorFragmentPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        this.context = context;
        this.fragmentManager = fm;
        init(cursor);
    }

    /**
     * Makes the page for the row the cursor stands on.
     */
    public abstract Fragment getItem(Context context, Cursor cursor);

    /**
     * Rebuilds itemPositions for the new cursor; with null the map stays empty, so every live page
     * then maps to POSITION_NONE. Example: rows with ids 7, 3 and 9 give {7→0, 3→1, 9→2}.
     */
    private void init(Cursor c) {
        cursor = c;
        itemPositions.clear();
        if (c == null)
            return;

        rowIdColumn = c.getColumnIndexOrThrow("_id");
        // The cursor is shared with other adapters, so its position is put back afterwards.
        int position = c.getPosition();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                itemPositions.put(c.getLong(rowIdColumn), c.getPosition());
                c.moveToNext();
            }
        }
        // This also restores a position of -1, the before-first position a fresh cursor starts at.
        c.moveToPosition(position);
    }

    @Override
    public int getCount() {
        if (cursor == null)
            return 0;
        return cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Changes the cursor and closes the old one.
     */
    public void changeCursor(Cursor c) {
        Cursor old = swapCursor(c);
        if (old != null)
            old.close();
    }

    /**
     * Changes the cursor without closing the old one, which is returned (null when the same cursor
     * is given again).
     */
    public Cursor swapCursor(Cursor c) {
        if (c == cursor)
            return null;

        Cursor old = cursor;
        init(c);
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getItemPosition(Object object) {
        // pageIds is keyed by the fragment object, so only pages made by instantiateItem and not
        // yet destroyed are known. Example: the page for id 3 sits at 1; in a new cursor with id 3
        // first, the result is 0, and with no id 3 it is POSITION_NONE, so the pager destroys the
        // page.
        Long id = pageIds.get(object);
        if (id != null) {
            Integer position = itemPositions.get(id);
            if (position != null)
                return position;
        }
        return POSITION_NONE;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null)
            currentTransaction = fragmentManager.beginTransaction();

        // The cursor must stand on the page's row both while getItem builds the fragment and when
        // its id is read just after.
        cursor.moveToPosition(position);
        Fragment fragment = getItem(context, cursor);
        pageIds.put(fragment, cursor.getLong(rowIdColumn));
        // The fragment goes into the pager's own container id, but it is only attached once
        // finishUpdate commits.
        currentTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null)
            currentTransaction = fragmentManager.beginTransaction();

        // Dropping the entry keeps pageIds from holding fragments that are gone.
        pageIds.remove(object);
        currentTransaction.remove((Fragment) object);
    }

    /**
     * Commits the pages added and removed since startUpdate. The transaction runs on the next pass
     * of the main looper, because the pager also updates while the fragment manager is busy (for
     * example when a loader delivers in onStart or the albums screen goes in onDestroy).
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view compared is the fragment's root, which exists only after the committed fragment
        // has created its view.
        return ((Fragment) object).getView() == view;
    }
}
