/*
 * Shows the songs of one named device playlist, reusing the playlists layout. onActivityCreated
 * sets the activity's title and icon, binds a ListAdapterPlaylist over the fragment's own songs
 * list, shows the loading dialog and asks the device for the playlist. The reply later fills that
 * same list.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;
import at.co.norlalor.hifidelio.ListAdapterPlaylist;
import at.co.norlalor.hifidelio.R;

import java.util.ArrayList;

/**
 * Lists the songs of one device playlist. main and the playlist name must be supplied through the
 * constructor, because onActivityCreated dereferences them.
 */
public class PlaylistFragment extends Fragment {
	public ListView playlistView;
	private ListAdapterPlaylist adapter;
	private MainActivity main = null;
	private String name = null;
	/**
	 * The one list shared by the adapter and the device request; it is filled in place, never
	 * replaced, so the adapter keeps seeing it.
	 */
	private ArrayList<SongEntry> songs = new ArrayList<SongEntry>();

	public PlaylistFragment() {

	}

	public PlaylistFragment(MainActivity mainActivity, String name) {
		main = mainActivity;
		this.name = name;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The playlists layout is reused: its list shows the songs here.
		return inflater.inflate(R.layout.fragment_playlists, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A retained instance keeps main, name and songs across configuration changes instead of
		// being rebuilt.
		setRetainInstance(true);

		main.setTitle(name);
		main.setIcon(R.drawable.ic_action_playlist);

		adapter = new ListAdapterPlaylist(getActivity(), songs, name);

		playlistView = (ListView) getView().findViewById(R.id.listPlaylists);
		playlistView.setAdapter(adapter);
		// Shown before the request starts so that the request's completion can dismiss it.
		main.showLoadingDialog();
		// Requires PlayerFragment.hifidelio to be set. songs and adapter are passed so that the
		// results fill the list already attached to the view.
		PlayerFragment.hifidelio.getPlaylist(name, songs, adapter, main);
	}

}
