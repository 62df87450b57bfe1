/*
 * Binds a list of SongEntry to song_item rows for one device playlist. Each row shows title,
 * subtitle and formatted time. Tapping a row asks the device to play the named playlist from that
 * row's index. The adapter holds the very list the caller refills, so notifyDataSetChanged is
 * enough after a refill.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;

import java.util.List;

/**
 * Shows the songs of one device playlist, a row per song. Tapping a row plays the playlist from
 * that position.
 */
public class ListAdapterPlaylist extends ArrayAdapter<SongEntry> {
	List<SongEntry> songs;
	String playlistName;
	LayoutInflater inflater;

	public ListAdapterPlaylist(Context context, List<SongEntry> songs, String playlistName) {
		// ArrayAdapter gets the same list, which backs getItem and getCount; songs refers to that
		// list too.
		super(context, R.layout.song_item, R.id.txt_title, songs);
		this.songs = songs;
		this.playlistName = playlistName;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			// Inflated without a parent, so the root's XML layout params are not applied.
			v = inflater.inflate(R.layout.song_item, null);
			// The song row's selection checkbox has no use here.
			CheckBox check = (CheckBox) v.findViewById(R.id.checkBox_song);
			if (check != null) {
				check.setVisibility(View.GONE);
			}
		}

		SongEntry song = getItem(position);

		// Set again on every bind so that a recycled row uses its current position.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The row index is sent as the playlist position, so the list order must match the
				// playlist's order on the device.
				PlayerFragment.hifidelio.playPlaylist(playlistName, position);
			}
		});

		TextView title = (TextView) v.findViewById(R.id.txt_title);
		TextView subtitle = (TextView) v.findViewById(R.id.txt_subtitle);
		TextView time = (TextView) v.findViewById(R.id.txt_time);

		title.setText(song.getTitle());
		subtitle.setText(song.getSubtitle());
		time.setText(CursorAdapterSongs.intToTimeString(song.getTime()));

		return v;
	}
}
