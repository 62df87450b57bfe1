/*
 * Binds song rows for one album's list: each row shows column 2 as its title, and a tap opens a
 * popup that plays or queues the file path in column 3. The adapter starts empty and gets its rows
 * when a new cursor is passed to changeCursor.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.util.ArrayList;

public class CursorAdapterAlbumSong extends CursorAdapter {
    private LayoutInflater inflater;
    private Context context;

    public ArrayList<String> selectedFileName = new ArrayList<String>();

    public CursorAdapterAlbumSong(Context context, Cursor c) {
        super(context, c, false);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        TextView title;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // The view is inflated without a parent, and the holder caches the title view for
        // bindView.
        final View vi = inflater.inflate(R.layout.album_item, null);

        final ViewHolder holder = new ViewHolder();
        holder.title = (TextView) vi.findViewById(R.id.lblItem);

        vi.setTag(holder);

        return vi;
    }

    @Override
    public void bindView(final View vi, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) vi.getTag();
        holder.title.setText(cursor.getString(2));

        // The path is read at bind time and captured by the listener, because the shared cursor
        // moves to other rows afterwards.
        final String file = cursor.getString(3);
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(CursorAdapterAlbumSong.this.context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.play_add_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case R.id.action_add:
                                PlayerFragment.hifidelio.addSong(file);
                                break;
                            case R.id.action_play:
                                PlayerFragment.hifidelio.playSong(file);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * CursorAdapter.changeCursor closes the old cursor; the extra notify then forces the rows to
     * redraw.
     */
    @Override
    public void changeCursor(Cursor cursor)
    {
        super.changeCursor(cursor);
        notifyDataSetChanged();
    }
}
