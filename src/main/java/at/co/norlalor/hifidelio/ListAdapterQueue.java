/*
 * Shows the play queue as rows with the song title and an "artist - album" subtitle. Tapping a row
 * plays that queue position on PlayerFragment.hifidelio. The delete button removes the entry on
 * the device and from the backing list, then refreshes the rows.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;

import java.util.List;

public class ListAdapterQueue extends ArrayAdapter<SongEntry> {
	List<SongEntry> songs;
	int resource;
	Context context;
	LayoutInflater vi;

	public ListAdapterQueue(Context context, int resource, int textViewResourceId, List<SongEntry> objects) {
		super(context, resource, textViewResourceId, objects);
		songs = objects;
		this.resource = resource;
		this.context = context;
		vi = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		
		if (v == null) {
			// Inflates a new row only when no recycled view is given.
			v = vi.inflate(resource, null);
		}

		SongEntry p = getItem(position);

		if (p != null) {
			ImageButton btnDelete = (ImageButton) v.findViewById(R.id.imageButton_delete);
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					PlayerFragment.hifidelio.play(position);
				}
			});
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlayerFragment.hifidelio.delete(position);
					// songs is the list passed to the superclass, so this removal shrinks the
					// adapter, and notifyDataSetChanged redraws the rows with their new positions.
					songs.remove(position);
					notifyDataSetChanged();
				}
			});
			
			TextView title = (TextView) v.findViewById(R.id.textView_actual_title);
			TextView subtitle = (TextView) v.findViewById(R.id.textView_actual_subtitle);


			if (title != null){
				title.setText(p.getTitle());
			}
			if (subtitle != null) {
				// For artist A and album B the subtitle reads "A - B".
				subtitle.setText(p.getArtist() + " - " + p.getAlbum());
			}
		}
		return v;
	}
}
