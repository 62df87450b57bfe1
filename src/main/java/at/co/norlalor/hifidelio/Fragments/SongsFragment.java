/*
 * Lists songs from the app's content provider in a fast-scrolling ListView, using a CursorLoader
 * sorted by title. setSearchFilter reloads the query with a LIKE filter on title and subtitle.
 * Each finished cursor is passed to the adapter. The adapter also handles the optional checkboxes,
 * select-all and returning the selected files.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.CursorAdapterSongs;
import at.co.norlalor.hifidelio.HifidelioDevice.SongEntry;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;

import java.util.ArrayList;

public class SongsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView songView;
	private LoaderManager loaderManager;

	public static final int SONG_REQUEST = 0;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

	private static ArrayList<SongEntry> songList = new ArrayList<SongEntry>();

	/**
	 * Static, so it is shared by all instances; each onActivityCreated replaces it with a new one.
	 */
	private static CursorAdapterSongs adapter;

	/**
	 * Remembered across view recreation (the instance is retained), so the checkboxes come back in
	 * onActivityCreated.
	 */
	boolean checkboxIsVisible = false;

	public SongsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//fills the fragment with the xml layout
		View rootView = inflater.inflate(R.layout.fragment_songs, container, false);
		return rootView;
	}


	/**
	 * sets retainInstance to true on this Fragment, sets the title to left_songs and the icon to ic_action_song
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setTitle(R.string.left_songs);
		mainActivity.setIcon(R.drawable.ic_action_song);

		//set the song list as the list of the fragment
		songView = (ListView) getView().findViewById(R.id.list_songs);
		songView.setFastScrollEnabled(true);

		//init the loader manager
		loaderManager = getLoaderManager();

		//initialize the cursor adapter
		adapter = new CursorAdapterSongs(getActivity(), null);

		//set adapter to list
		songView.setAdapter(adapter);

		//init the loader
		loaderCallbacks = this;
		// Without arguments the first load is unfiltered; if a loader with this id already exists,
		// it is reused.
		loaderManager.initLoader(SONG_REQUEST, null, loaderCallbacks);
		if(checkboxIsVisible)
			setCheckbox(true);
	}

	public void setCheckbox(boolean show) {
		checkboxIsVisible = show;
		adapter.setCheckboxVisibility(show);
	}

	public void setSearchFilter(String newText) {

		Bundle bundle = new Bundle();

		// Null or empty text leaves the bundle without "filter", so the reload shows all songs.
		if(newText != null && newText.length() > 0) {
			bundle.putString("filter", newText);
		}



		Loader<Cursor> loader = loaderManager.getLoader(SONG_REQUEST);
		// restartLoader is needed for a live loader because initLoader would keep the old query
		// and ignore the new bundle.
		if(loader == null || loader.isReset()) {
			loaderManager.initLoader(SONG_REQUEST, bundle, this);
		} else {
			loaderManager.restartLoader(SONG_REQUEST, bundle, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		String selection = null;
		String[] selectionArgs = null;

		if (args != null && args.containsKey("filter")) {
			String filter = args.getString("filter");

			if (filter.length() > 0) {
				// For example, "love" becomes "%love%", matching anywhere in the title or
				// subtitle; the same value fills both placeholders.
				filter = "%" + filter + "%";

				selectionArgs = new String[] {filter, filter};
				selection = "title LIKE ? OR subtitle LIKE ?";
			}
		}

		if (id == SONG_REQUEST) {
			Uri uri = DatabaseContentProvider.CONTENT_URI_SONG;
			String[] projection = {"_id", "title", "file", "subtitle", "time"};
			// Any id other than SONG_REQUEST leaves cursorLoader null.
			cursorLoader = new CursorLoader(getActivity().getApplicationContext(), uri, projection, selection, selectionArgs, "title");
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == SONG_REQUEST) {
			// changeCursor also closes the previous cursor.
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter stops using data that is about
		// to be closed.
		adapter.changeCursor(null);
	}

	public void selectAll() {
		adapter.selectAll();
	}

	public ArrayList<String> getSelectedSongs() {
		return adapter.getSelectedFiles();
	}

}
