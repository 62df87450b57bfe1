/*
 * Lists album artists, each with an album count, from a single loader on the artist content URI,
 * optionally filtered by a substring of the artist name. Static helpers open an artist's album
 * list or info page. The adapter and the activity reference are static and are set in
 * onActivityCreated, so the inflateArtistInfo helper and the instance methods work only after an
 * instance has reached that point. Checkbox visibility is remembered across view rebuilds.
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
import at.co.norlalor.hifidelio.CursorAdapterArtist;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;

import java.util.ArrayList;

public class InterpretsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private ListView interpretsView;
	private LoaderManager loaderManager;
	/**
	 * Replaced on each onActivityCreated; setCheckbox, selectAll and getSelectedArtists all act on
	 * the latest one.
	 */
	private static CursorAdapterArtist adapter;
	/**
	 * The only id this fragment loads; onCreateLoader returns null for any other.
	 */
	private static final int ARTIST_REQUEST = 0;
	private boolean checkboxIsVisible = false;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * Static so inflateArtistInfo can reach the activity. It is only set in onActivityCreated, so
	 * that helper needs an instance created first.
	 */
	private static MainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_interprets, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity)getActivity();
		// Retained, so checkboxIsVisible survives a configuration change and is applied again
		// below.
		setRetainInstance(true);			
        mainActivity.setIcon(R.drawable.ic_action_interpret);
		mainActivity.setTitle(mainActivity.getString(R.string.left_interprets));
		
		adapter = new CursorAdapterArtist(this.getActivity(), null);
		this.interpretsView = (ListView) getView().findViewById(R.id.list_interprets);
		this.interpretsView.setFastScrollEnabled(true);

		
		this.loaderManager = this.getLoaderManager();
		this.interpretsView.setAdapter(adapter);
		this.loaderCallbacks = this;
		this.loaderManager.initLoader(ARTIST_REQUEST, null, this.loaderCallbacks);
		
		// Applied after the adapter exists, since setCheckbox writes to it.
		if (checkboxIsVisible)
			this.setCheckbox(true);
	}

	public void setCheckbox(final boolean checkboxVisible)
	{
		checkboxIsVisible = checkboxVisible;
		adapter.setCheckboxVisibility(checkboxVisible);
	}

	public static void inflateAlbumLayout(String artist)
	{
		InterpretsAlbumsFragment interpretsAlbums = new InterpretsAlbumsFragment(artist);
		// The shown activity: the artist page also calls this, and outlives the one in mainActivity.
		MainActivity.mainActivity.setContent(interpretsAlbums);
	}

	public static void inflateArtistInfo(String interpret)
	{
		// The loading dialog stays up until ArtistInfoFragment's handler receives the info and
		// dismisses it.
		mainActivity.showLoadingDialog();
		ArtistInfoFragment fragment = new ArtistInfoFragment(mainActivity, interpret);
		mainActivity.setContent(fragment);			
	}

	public void setSearchFilter(final String newText)
	{
		final Bundle b = new Bundle();
		if (newText != null && newText.length() > 0)
		{
			b.putString("filter", newText);
		}
		final Loader<Cursor> loader = this.loaderManager.getLoader(ARTIST_REQUEST);
		// A running loader would ignore new args under initLoader, so it is restarted; null or
		// empty text removes the filter.
		if (loader == null || loader.isReset())
		{
			this.loaderManager.initLoader(ARTIST_REQUEST, b, this);
		} else
		{
			this.loaderManager.restartLoader(ARTIST_REQUEST, b, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		Loader<Cursor> loader = null;
		String[] selArg = null;
		String sel = null;
		if (args != null)
		{
			// get filter string
			if (args.containsKey("filter"))
			{
				final String filter = args.getString("filter");
				// An empty filter adds no selection. "be" becomes "%be%" and matches any artist
				// name containing it.
				if (filter.length() > 0)
				{
					selArg = new String[] { "%" + filter + "%" };
					sel = "albumartist LIKE ?";
				}
			}
		}
		if (id == ARTIST_REQUEST)
		{
			final Uri uri = DatabaseContentProvider.CONTENT_URI_ARTIST;
			// The third column is the count of album values returned with each row.
			final String[] projection = new String[] { "_id", "albumartist", "COUNT(album)" };
			loader = new CursorLoader(this.getActivity().getApplicationContext(), uri, projection, sel, selArg, "albumartist");
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
	{
		// Only the artist loader's cursor is used; any other id is ignored.
		if (loader.getId() == ARTIST_REQUEST)
		{
			adapter.changeCursor(data);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		// Detaches the cursor when the loader is reset.
		adapter.changeCursor(null);
	}

	public void selectAll()
	{
		adapter.selectAll();
	}
	
	public ArrayList<String> getSelectedArtists()
	{
		// Returns the artist names currently selected in the adapter.
		return adapter.getSelectedArtists();
	}
}
