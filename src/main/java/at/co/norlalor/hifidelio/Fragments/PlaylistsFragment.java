/*
 * Fills a list view with playlist names from the device and offers an options menu.
 * onActivityCreated sets the activity's title and icon, binds an adapter to the playlistItems list
 * and shows the loading dialog. It then asks PlayerFragment.hifidelio.getPlaylists to fill that
 * same list through the adapter, so PlayerFragment.hifidelio must already be set.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.ListAdapterPlaylists;
import at.co.norlalor.hifidelio.R;

import java.util.ArrayList;

/**
 * Lists playlist names. onActivityCreated takes main from the activity it is shown in, as a
 * retained or recreated instance outlives the one it was made for.
 */
public class PlaylistsFragment extends Fragment {
	public ListView playlistsView;
	private ListAdapterPlaylists adapter;
	private MainActivity main = null;
	/**
	 * One list owned by the fragment is shared by the adapter and the getPlaylists request, so the
	 * names the request adds reach the list view.
	 */
	private ArrayList<String> playlistItems = new ArrayList<String>();

	public PlaylistsFragment() {

	}

	public PlaylistsFragment(MainActivity mainActivity) {
		main = mainActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		return inflater.inflate(R.layout.fragment_playlists, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only this fragment's menu items, not those added by earlier
		// screens.
		menu.clear();
		inflater.inflate(R.menu.startup_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// Any exception from setHasOptionsMenu is swallowed, and setup goes on without a menu.
		try {
			setHasOptionsMenu(true);
		} catch (Exception e) {
		}

		main = (MainActivity) getActivity();
		main.setTitle(getResources().getString(R.string.left_playlists));
		main.setIcon(R.drawable.ic_action_playlist);

		adapter = new ListAdapterPlaylists(main, getActivity(), playlistItems);

		playlistsView = (ListView) getView().findViewById(R.id.listPlaylists);
		playlistsView.setAdapter(adapter);
		main.showLoadingDialog();
		PlayerFragment.hifidelio.getPlaylists(playlistItems, adapter, main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_playlist:
			Toast.makeText(getActivity().getApplicationContext(),
					"Delete Clicked", Toast.LENGTH_LONG).show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
