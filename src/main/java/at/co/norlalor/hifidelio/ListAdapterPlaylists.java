/*
 * Shows playlist names as list rows, each with a play button and a delete button, and reuses
 * inflated rows through a ViewHolder stored in the view tag. Tapping a row opens a
 * PlaylistFragment for that name through main.setContent. The play button asks
 * PlayerFragment.hifidelio to play the playlist from entry 0. The delete button removes the
 * playlist on the device, removes it from the backing list and refreshes the list.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.Fragments.PlaylistFragment;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterPlaylists extends ArrayAdapter<String> {

	
	List<String> objects = new ArrayList<String>();
	LayoutInflater inflater = null;
	MainActivity main = null;
	
	public ListAdapterPlaylists(MainActivity main, Context applicationContext, List<String> objects) {
		super(applicationContext, R.layout.playlist_item, R.id.txt_playlist, objects);
		this.objects = objects;
		this.main = main;

		inflater = LayoutInflater.from(applicationContext);
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View cv = convertView;
		ViewHolder holder;

		if (cv == null) {
			// A row is inflated only when no recycled view is offered; otherwise the holder saved
			// in its tag gives the child views without new lookups.
			cv = inflater.inflate(R.layout.playlist_item, null);

			holder = new ViewHolder();
			holder.text = (TextView) cv.findViewById(R.id.txt_playlist);
			holder.play =  (ImageButton) cv.findViewById(R.id.imageButtonPlayPlaylist);
			holder.delete =  (ImageButton) cv.findViewById(R.id.imageButtonDeletePlaylist);
			cv.setTag(holder);
		} else {
			holder = (ViewHolder) cv.getTag();
		}
		
		// Listeners are set again on every bind because a recycled row can now show a different
		// position, and each listener captures the current position.
		cv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				main.setContent(new PlaylistFragment(main, objects.get(position)));

			}
		});

		holder.text.setText(objects.get(position));
		
		
		holder.play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlayerFragment.hifidelio.playPlaylist(objects.get(position), 0);
				
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlayerFragment.hifidelio.removePlaylist(objects.get(position));
				// objects is the same list handed to the superclass, so removing from it changes
				// the adapter's count, and notifyDataSetChanged redraws the rows.
				objects.remove(position);
				notifyDataSetChanged();
			}
		});
		
		return cv;
	}

    static class ViewHolder {
        TextView text;
        ImageButton delete;
        ImageButton play;
    }	
	
}
