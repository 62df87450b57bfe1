/*
 * Fills a grid with album cells, each showing title, artist and cover, a play button that opens a
 * play-or-add popup, and an optional selection checkbox. Selection is kept as a list of album ids
 * that selectAll, deselectAll and the checkboxes edit. Section indexing comes from an
 * AlphabetIndexer over the title column and only takes effect while CursorTreeAdapterAlbum.sorted
 * is true. checkboxVisibility is static, so it is shared by every instance and reset to GONE by
 * each constructor.
 */
package at.co.norlalor.hifidelio;

import android.app.LoaderManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.io.File;
import java.util.ArrayList;

public class CursorAdapterAlbum extends CursorAdapter implements SectionIndexer {
    private LayoutInflater inflater;
    private Context context;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    public static int checkboxVisibility = View.GONE;
    private ArrayList<Long> selectedAlbums = new ArrayList<>();
    private LoaderManager loaderManager;
    /**
     * Static, so each new adapter replaces the loader used by all instances.
     */
    private static CachedFileImageLoader imageLoader;

    private AlphabetIndexer alphabetIndexer;

    public CursorAdapterAlbum(Cursor cursor, Context context,
                              LoaderManager loaderManager, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
        super(context, cursor, false);

        this.context = context;

        inflater = LayoutInflater.from(context);
        imageLoader = new CachedFileImageLoader(context);

        this.loaderManager = loaderManager;
        this.loaderCallbacks = loaderCallbacks;

        // Indexes column 2, the album title, into sections "#" followed by A to Z.
        alphabetIndexer = new AlphabetIndexer(cursor, 2, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        alphabetIndexer.setCursor(cursor);

        checkboxVisibility = View.GONE;
    }

    /**
     * Same loader-id scheme as CoverFlowItem.getSongCursor (groupId + 2, restart if already
     * running). The method always returns null, and the songs arrive through loaderCallbacks.
     */
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        int groupPos = groupCursor.getPosition();

        int groupId = groupCursor.getInt(0);

        Bundle b = new Bundle();

        b.putInt("groupPos", groupPos);
        b.putInt("groupId", groupId);

        Loader<Cursor> l = loaderManager.getLoader(groupId + 2);

        if (l == null || l.isReset())
            loaderManager.initLoader(groupId + 2, b, loaderCallbacks);
        else
            loaderManager.restartLoader(groupId + 2, b, loaderCallbacks);

        return null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View vi = inflater.inflate(R.layout.album_grid_group, null);

        GroupViewHolder holder = new GroupViewHolder();
        holder.albumImage = (ImageView) vi.findViewById(R.id.imageViewAlbum);
        holder.play = (ImageButton) vi.findViewById(R.id.imageButtonPlayAlbum);
        holder.check = (CheckBox)vi.findViewById(R.id.checkBox_album);

        holder.title = (TextView) vi.findViewById(R.id.album_title);
        holder.subtitle = (TextView) vi.findViewById(R.id.album_interpret);
        holder.songCount = (TextView) vi.findViewById(R.id.album_number_of_songs);

        // The holder is stored as the tag so bindView can reuse these lookups when a cell is
        // recycled.
        vi.setTag(holder);

        return vi;
    }

    static class GroupViewHolder {
        TextView title;
        TextView subtitle;
        TextView songCount;
        ImageButton play;
        ImageView albumImage;
        CheckBox check;
    }

    public void bindView(final View vi, Context context, final Cursor cursor) {
        GroupViewHolder holder = (GroupViewHolder)vi.getTag();

        final String album = cursor.getString(2);
        final String interpret = cursor.getString(1);

        holder.title.setText(album);
        holder.subtitle.setText(interpret);
        // Covers come from the app-private "cover" directory, resolved against the application
        // context.
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir("cover", Context.MODE_PRIVATE);

        imageLoader.displayImage(directory, interpret, album, holder.albumImage);

        // Captured as a final local so the popup and checkbox listeners keep this row's id after
        // the cursor moves on.
        final long albumId = cursor.getLong(0);

        // A focusable child inside a list row would take the row's item clicks, so the button is
        // made non-focusable.
        holder.play.setFocusable(false);
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(CursorAdapterAlbum.this.context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.play_add_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_add:
                                PlayerFragment.hifidelio.addAlbum(albumId);
                                break;
                            case R.id.action_play:
                                PlayerFragment.hifidelio.playAlbum(albumId, 0);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // The listener is cleared before setChecked so that rebinding a recycled cell does not
        // change the selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(checkboxVisibility);
        if (checkboxVisibility == View.VISIBLE) {
            holder.check.setChecked(selectedAlbums.contains(albumId));
            holder.check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!selectedAlbums.contains(albumId))
                            selectedAlbums.add(albumId);
                    } else {
                        // Removes the id by value (boxed Long), and only while the box is
                        // clickable.
                        if (buttonView.isClickable())
                            selectedAlbums.remove(albumId);
                    }
                }
            });
        }
    }

    @Override
    public int getPositionForSection(int i) {
        // When unsorted, every section maps to position 0.
        return !CursorTreeAdapterAlbum.sorted ? 0 : alphabetIndexer.getPositionForSection(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        if (!CursorTreeAdapterAlbum.sorted)
            return 0;
        try {
            // Any exception from the indexer falls back to section 0.
            return alphabetIndexer.getSectionForPosition(i);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Swaps the cursor (CursorAdapter.changeCursor closes the old one) and points the indexer at
     * the same cursor so sections match the rows.
     */
    public void setCursor(Cursor cursor)
    {
            super.changeCursor(cursor);
            alphabetIndexer.setCursor(cursor);
    }

    @Override
    public Object[] getSections() {
        // Returning null when unsorted gives the list no section labels.
        return !CursorTreeAdapterAlbum.sorted ? null : alphabetIndexer.getSections();
    }

    /**
     * The list is redrawn only when the visibility actually changes, and any exception from the
     * refresh is swallowed.
     */
    public void setCheckboxVisibility(boolean visible)
    {
        int vis = visible ? View.VISIBLE : View.GONE;
        if (vis != checkboxVisibility) {
            checkboxVisibility = vis;
            try {
                notifyDataSetChanged();
            } catch(Exception e) {}
        }
    }

    /**
     * Replaces the selection with every album id in cursor order. An empty cursor leaves none
     * selected and still refreshes.
     */
    public void selectAll() {
        Cursor c = getCursor();
        selectedAlbums.clear();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                long albumId = c.getLong(0);
                selectedAlbums.add(albumId);
                c.moveToNext();
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedAlbums.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list that the checkboxes and selectAll modify, not a copy.
     */
    public ArrayList<Long> getSelectedAlbumIDs()
    {
        return selectedAlbums;
    }
}
