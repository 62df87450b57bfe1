/*
 * Lists the albums of one album artist in an expandable list whose children are each album's
 * songs. Loader GROUP_BY_ARTIST_REQUEST queries albums whose albumartist equals interpret,
 * optionally narrowed by an album-title filter. Loaders with larger ids load one album's songs,
 * given by the groupId argument, and attach them to the matching group. interpret comes from the
 * constructor or the saved "interpret" key and must be set before onActivityCreated starts the
 * album loader. Checkbox visibility is remembered and applied again to each new adapter.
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
import android.widget.ExpandableListView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.AlbumData;
import at.co.norlalor.hifidelio.CursorTreeAdapterAlbum;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;
import at.co.norlalor.hifidelio.database.songs.TableAlbum;
import at.co.norlalor.hifidelio.database.songs.TableSong;

import java.util.ArrayList;

public class InterpretsAlbumsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private ExpandableListView interpretsAlbumView;
	private LoaderManager loaderManager;
	private String interpret;
	/**
	 * Id 0 is the album query; every larger id is a per-album song loader.
	 */
	public static final int GROUP_BY_ARTIST_REQUEST = 0;
	private CursorTreeAdapterAlbum adapter;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	private MainActivity mainActivity = null;
	/**
	 * Kept on the fragment because the adapter is recreated in onActivityCreated; the flag is
	 * applied to the new one there.
	 */
	boolean checkboxIsVisible = false;

	private static ArrayList<AlbumData> interpretsAlbumList = new ArrayList<AlbumData>();

	/**
	 * The framework recreates fragments through this constructor. interpret then comes back from
	 * the saved state in onActivityCreated.
	 */
	public InterpretsAlbumsFragment()
	{
	}

	public InterpretsAlbumsFragment(String interpret)
	{
		this.interpret = interpret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("interpret", interpret);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_interprets_albums, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Restored before the title and the album query read it.
		if (savedInstanceState != null)
			this.interpret = savedInstanceState.getString("interpret");

		mainActivity = (MainActivity) getActivity();
        mainActivity.setTitle(this.interpret);
		mainActivity.setIcon(R.drawable.ic_action_interpret);
		setRetainInstance(true);

		this.interpretsAlbumView = (ExpandableListView) getView().findViewById(R.id.albumList2);
		this.interpretsAlbumView.setFastScrollEnabled(true);
		this.loaderManager = getLoaderManager();
		adapter = new CursorTreeAdapterAlbum(null, this.getActivity(), loaderManager, this);
		this.interpretsAlbumView.setAdapter(adapter);
		this.interpretsAlbumView.setClickable(true);

		// Must come after the adapter is created, since setCheckbox writes to it.
		if (checkboxIsVisible)
			this.setCheckbox(true);

		this.loaderCallbacks = this;
		this.loaderManager.initLoader(GROUP_BY_ARTIST_REQUEST, null, loaderCallbacks);
	}

	/**
	 * Dismisses any loading dialog, then switches to the info page for this artist; that
	 * fragment's constructor sets the activity title.
	 */
	public void btn_more_info_clicked()
	{
		// show ArtistInfoFragment
		ArtistInfoFragment fragment = new ArtistInfoFragment(mainActivity, interpret);
		mainActivity.dismissLoadingDialog();
		mainActivity.setContent(fragment);
	}

	public void setCheckbox(final boolean checkboxVisible)
	{
		checkboxIsVisible = checkboxVisible;
		adapter.setCheckboxVisibility(checkboxVisible);
	}

	public void setSearchFilter(final String newText)
	{
		final Bundle b = new Bundle();
		if (newText != null && newText.length() > 0)
		{
			b.putString("filter", newText);
		}
		final Loader<Cursor> loader = this.loaderManager.getLoader(GROUP_BY_ARTIST_REQUEST);
		// initLoader would keep an existing loader and ignore the new bundle, so a live loader is
		// restarted instead; null or empty text gives an unfiltered list.
		if (loader == null || loader.isReset())
		{
			this.loaderManager.initLoader(GROUP_BY_ARTIST_REQUEST, b, this);
		} else
		{
			this.loaderManager.restartLoader(GROUP_BY_ARTIST_REQUEST, b, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		Loader<Cursor> loader = null;
		String selectionAddition = "";
		// Without a filter only the artist is bound. With the filter "live" the selection becomes
		// "albumartist= ? AND album LIKE ?" with the arguments { interpret, "%live%" }.
		String[] selectionArgs = { this.interpret };

		// args is null on the initial load, which yields the artist's full album list.
		if (args != null)
		{
			// get filter string
			if (args.containsKey("filter"))
			{
				selectionAddition = " AND album LIKE ?";
				// Wrapped in % for a substring match of the album title: "abc" becomes "%abc%".
				selectionArgs = new String[] { this.interpret, "%" + args.getString("filter") + "%" };
			}
		}

		if (id == GROUP_BY_ARTIST_REQUEST)
		{
			final Uri uri = DatabaseContentProvider.CONTENT_URI_ALBUM;
			loader = new CursorLoader(this.getActivity().getApplicationContext(), uri, TableAlbum.PROJECTION, "albumartist= ?" + selectionAddition, selectionArgs,
					"album");
		} else if (id > GROUP_BY_ARTIST_REQUEST)
		{
			if (args.containsKey("groupId"))
			{
				int groupId = args.getInt("groupId");
				Uri uri = DatabaseContentProvider.CONTENT_URI_SONG_BY_ALBUM;
				uri = Uri.withAppendedPath(uri, "" + groupId);
				loader = new CursorLoader(this.getActivity().getApplicationContext(), uri, TableSong.PROJECTION, "albumid=?",
						new String[] { "" + groupId }, null);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
	{
		// Id 0 supplies the group cursor; larger ids supply one group's children.
		if (loader.getId() == GROUP_BY_ARTIST_REQUEST)
		{
			adapter.setGroupCursor(cursor);
		} else if (loader.getId() > GROUP_BY_ARTIST_REQUEST)
		{
			// An empty song cursor is ignored. Otherwise the second column gives the album id, and
			// a group position of -1 means that album is not listed, so nothing is attached.
			if (cursor.moveToFirst())
			{
				final int albumId = (int) cursor.getLong(1);
				final int groupPosition = adapter.getPositionById(albumId);
				if (groupPosition > -1)
				{
					adapter.setChildrenCursor(groupPosition, cursor);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		// Clears the adapter whichever loader was reset.
		adapter.changeCursor(null);
	}

	public ArrayList<Long> getSelectedInterpretsAlbums()
	{
		return adapter.getSelectedAlbumIDs();
	}
	
	public void selectAll()
	{
		adapter.selectAll();
	}
}
