/*
 * Shows the album library in one of three interchangeable views: an expandable list whose children
 * are each album's songs, a grid, and a cover-flow pager. All three views are fed the same album
 * cursor from one loader. onActivityCreated builds the adapters, stores them in static fields and
 * starts the album loader. Loaders with ids above GROUP_REQUEST deliver one album's songs, which
 * go to that album's group in the list and to the album's cover-flow child adapter.
 * setSearchFilter reloads the albums with a substring filter, and every public helper needs
 * onActivityCreated to have run first, since the views and adapters are null until then.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.GridView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.CoverFlowAdapter;
import at.co.norlalor.hifidelio.CoverFlowItem;
import at.co.norlalor.hifidelio.CursorAdapterAlbum;
import at.co.norlalor.hifidelio.CursorTreeAdapterAlbum;
import at.co.norlalor.hifidelio.CustomViewPager;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;
import at.co.norlalor.hifidelio.database.songs.TableAlbum;
import at.co.norlalor.hifidelio.database.songs.TableSong;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private CustomViewPager albumViewCoverFlow;
    private GridView albumViewGrid;
    private ExpandableListView albumView;
    /**
     * Static, so every instance shares one cover-flow adapter; each onActivityCreated replaces it,
     * and the same holds for adapter and adapterList.
     */
    private static CoverFlowAdapter adapterCoverFlow;
    private LoaderManager loaderManager;
    /**
     * Points at the most recent instance; it is handed to the cover-flow adapter and used for the
     * initial album load.
     */
    private static LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private static CursorTreeAdapterAlbum adapter;
    private static CursorAdapterAlbum adapterList;
    /**
     * Cover size in pixels; -1 means not yet measured. Being static, it is measured once and
     * reused by later instances.
     */
    private static int size = -1;
    private MainActivity mainActivity;
    
    /**
     * Loader id of the album query; any larger id is treated as a per-album song loader.
     */
    public final static int GROUP_REQUEST = 1;
    public final static int LIST = 0;
    public final static int GRID = 1;
    public final static int FLOW = 2;
    /**
     * Static, so the chosen mode outlives the fragment and is applied again by onActivityCreated.
     */
    public static int actualView = LIST;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.startup_menu, menu);
    }

	/**
	 * Makes exactly one of the three views visible. A value other than LIST, GRID or FLOW is still
	 * stored in actualView but leaves visibility unchanged.
	 */
	public void setAlbumView(int active)
	{
		actualView = active;

		switch (active)
		{
			case AlbumsFragment.LIST:
				albumViewGrid.setVisibility(View.GONE);
				albumViewCoverFlow.setVisibility(View.GONE);
				albumView.setVisibility(View.VISIBLE);
				break;
			case AlbumsFragment.GRID:
				albumViewGrid.setVisibility(View.VISIBLE);
				albumViewCoverFlow.setVisibility(View.GONE);
				albumView.setVisibility(View.GONE);
				break;
			case AlbumsFragment.FLOW:
				albumViewGrid.setVisibility(View.GONE);
				albumViewCoverFlow.setVisibility(View.VISIBLE);
				albumView.setVisibility(View.GONE);
				break;
		}
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_albums, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);

		mainActivity = (MainActivity) getActivity();
		mainActivity.setTitle(R.string.left_album);
		mainActivity.setIcon(R.drawable.ic_action_album);
		this.albumView = (ExpandableListView) getView().findViewById(R.id.albumList);
		this.albumView.setFastScrollEnabled(true);
		this.albumViewGrid = (GridView) getView().findViewById(R.id.gridViewAlbum);
		this.albumViewGrid.setFastScrollEnabled(true);
		this.albumViewCoverFlow = (CustomViewPager) getView().findViewById(R.id.pager);
		// Keeps eight pages on each side of the current one alive, so several overlapping covers
		// can be drawn at once.
		this.albumViewCoverFlow.setOffscreenPageLimit(8);

		// cover size derived from the longer screen side, used as negative page margin
		if (size <= 0)
		{
			final WindowManager wm = (WindowManager) MainActivity.ctx.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final Point screensize = new Point();
			display.getSize(screensize);
			int width = Math.max(screensize.x, screensize.y);
			// Integer arithmetic: a 1080 x 1920 screen gives width 1920 and size 1920 * 7 / 12 =
			// 1120.
			size = (width) * 7 / 12;
		}

		AlbumsFragment.loaderCallbacks = this;
		this.loaderManager = this.getLoaderManager();

		// The adapters start without a cursor; onLoadFinished supplies the album cursor later.
		adapter = new CursorTreeAdapterAlbum(null, this.getActivity(), loaderManager, this);
		this.albumView.setAdapter(adapter);
		this.albumView.setClickable(true);
		this.albumView.setClipChildren(false);

		adapterList = new CursorAdapterAlbum(null, this.getActivity(), loaderManager, this);
		if (this.albumViewGrid.getAdapter() == null)
			this.albumViewGrid.setAdapter(adapterList);
		this.albumViewGrid.setClickable(true);
		this.albumViewGrid.setClipChildren(false);

		adapterCoverFlow = new CoverFlowAdapter(this.mainActivity, this.getFragmentManager(), null, albumViewCoverFlow, AlbumsFragment.loaderCallbacks);
		albumViewCoverFlow.setAdapter(adapterCoverFlow);
		// A negative margin as wide as a cover makes neighbouring pages overlap the centre one
		// instead of sitting beside it.
		albumViewCoverFlow.setPageMargin(-size);
		albumViewCoverFlow.setClipChildren(true);
		albumViewCoverFlow.setPageTransformer(false, pageTransformer);
		albumViewCoverFlow.setChildrenDrawingOrderEnabled(false);
		
		setAlbumView(AlbumsFragment.actualView);
		
		

		// Passes null args, so onCreateLoader builds an unfiltered album query.
		this.loaderManager.initLoader(GROUP_REQUEST, null, AlbumsFragment.loaderCallbacks);
	}

	@Override
	public void onDestroy()
	{
		// remove loaders
		adapter.changeCursor(null);

		// remove all views
        albumViewCoverFlow.removeAllViews();
		
		// Detaches the album cursor from the list, grid and cover-flow adapters, and drops the
		// pager and grid references.
		adapterCoverFlow.swapCursor(null);
		albumViewCoverFlow.removeAllViewsInLayout();
		albumViewCoverFlow.destroyDrawingCache();
		
		albumViewCoverFlow = null;
		
		adapterList.changeCursor(null);
		albumViewGrid.setAdapter(null);
		
		albumViewGrid = null;
		
		System.gc();
		super.onDestroy();

	}

	/**
	 * The info fragment is built with the no-argument constructor, so no artist name is passed to
	 * it; title only sets the activity title.
	 */
	public void btn_more_info_clicked(final String title)
	{
		// show ArtistInfoFragment
		ArtistInfoFragment fragment = new ArtistInfoFragment();
		mainActivity.setTitle(title);
		mainActivity.setContent(fragment);
	}

	/**
	 * Applies to the list and grid adapters only; the cover-flow adapter is not changed.
	 */
	public void setCheckbox(final boolean checkboxVisible)
	{
		adapter.setCheckboxVisibility(checkboxVisible);
		adapterList.setCheckboxVisibility(checkboxVisible);
	}

	public void setSearchFilter(final String newText)
	{
		// Turns any flipped cover back before the data under it changes.
		CoverFlowItem.flipAllBack();
		
		final Bundle b = new Bundle();
		if (newText != null && newText.length() > 0)
		{
			b.putString("filter", newText);
		}
		final Loader<Cursor> loader = this.loaderManager.getLoader(GROUP_REQUEST);
		// initLoader reuses a running loader and ignores new args, so an existing loader is
		// restarted to apply the filter; null or empty text sends an empty bundle, which loads all
		// albums.
		if (loader == null || loader.isReset())
		{
			this.loaderManager.initLoader(GROUP_REQUEST, b, this);
		} else
		{
			this.loaderManager.restartLoader(GROUP_REQUEST, b, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		Loader<Cursor> loader = null;
		
		// check for filter
		String filter = null;
		// args is null on the first load, so containsKey throws and the empty catch leaves filter
		// null.
		try
		{
			if (args.containsKey("filter"))
			{
				filter = args.getString("filter");
				// The filter "live" becomes "%live%", and that one value is bound to both the
				// album and the album-artist LIKE.
				filter = "%" + filter + "%";
			}
		} catch (Exception e)
		{
		}
		
		String selection = null;
		String[] selectionArgs = null;
		if (filter != null && filter.length() > 0)
		{
			selection = "album LIKE ? OR albumartist LIKE ?";
			selectionArgs = new String[] { filter, filter };
		}

		if (id == GROUP_REQUEST)
		{
			final Uri uri = DatabaseContentProvider.CONTENT_URI_ALBUM;
			loader = new CursorLoader(getActivity().getApplicationContext(), uri, TableAlbum.PROJECTION, selection, selectionArgs, "album");
			
		} else if (id > GROUP_REQUEST)
		{
			if (args.containsKey("groupId"))
			{
				int groupId = args.getInt("groupId");
				
				if (groupId < 0)
				{
					loader = null;
				} 
				else
				{
					Uri uri = DatabaseContentProvider.CONTENT_URI_SONG_BY_ALBUM;
					uri = Uri.withAppendedPath(uri, "" + groupId);
					loader = new CursorLoader(mainActivity.getApplicationContext(), uri, TableSong.PROJECTION, "albumid=?", new String[] { ""
							+ groupId }, "track");
				}
				
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
	{
		// Any id up to GROUP_REQUEST is taken as the album cursor and given to all three adapters.
		if (loader.getId() <= GROUP_REQUEST)
		{
			adapter.setGroupCursor(cursor);
			adapterList.setCursor(cursor);
			adapterCoverFlow.swapCursor(cursor);

            // Setting the adapter again makes the pager rebuild its pages from the new cursor; the
            // current index is read first and restored afterwards.
            int item = albumViewCoverFlow.getCurrentItem();
            albumViewCoverFlow.setAdapter(adapterCoverFlow);
            albumViewCoverFlow.setCurrentItem(item);
		}
		else
			if (loader.getId() > GROUP_REQUEST)
				if (!cursor.isClosed())
				if (cursor.moveToFirst())
					try
					{
						// The song cursor's second column holds the album id. It is mapped to a
						// group position, and -1 means that album is not in the current group
						// cursor. Any exception is discarded.
						final int albumId = (int) cursor.getLong(1);
						final int groupPosition = adapter.getPositionById(albumId);
						if (groupPosition > -1)
							adapter.setChildrenCursor(groupPosition, cursor);
						if (!cursor.isClosed())
							CoverFlowItem.getChildAdapter(albumId).changeCursor(cursor);
					} catch (final Exception e)
					{
					}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		// Clears all three adapters whichever loader was reset.
		try
		{
			adapter.changeCursor(null);
			adapterList.changeCursor(null);
			adapterCoverFlow.changeCursor(null);
		} catch (final Exception e)
		{
		}
	}

	/**
	 * Selections are not merged: the list's ids are used if there are any, otherwise the grid's,
	 * otherwise the cover flow's.
	 */
	public ArrayList<Long> getSelectedAlbumIds()
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		
		ids.addAll(adapter.getSelectedAlbumIDs());
		
		if (ids.size() <= 0)
			ids.addAll(adapterList.getSelectedAlbumIDs());
		
		if (ids.size() <= 0)
			ids.addAll(adapterCoverFlow.getSelectedAlbumIDs());
		
		return ids;
	}
	
	/**
	 * Marks every album as selected in all three views.
	 */
	public void selectAll()
	{
		adapter.selectAll();
		adapterList.selectAll();
		adapterCoverFlow.selectAll();
	}
	
	// cover flow effect: fade, scale and rotate pages by their distance from the centre
	private static ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer()
	{
		@Override
		public void transformPage(final View page, final float position)
		{
			// Runs on every scroll step, so a flipped cover turns back as soon as paging starts.
			CoverFlowItem.flipAllBack();
			
			// A page with zero width has not been laid out yet and stays hidden.
			if (page.getWidth() == 0)
				page.setAlpha(0);
			else
				if (position > 2 || position < -2)
					page.setAlpha(0);
				else
				{
					// position 0 gives n = 1: full alpha and scale, no padding, no rotation.
					// position 0.5 gives n = 0.5: alpha 0.5, scaleX 0.125, scaleY 0.75, 100 px
					// padding on each side and -30 degrees. position 1 gives n = 0: invisible.
					final float normalizedposition = Math.abs(Math.abs(position) - 1);

					// A page within 0.05 of the centre is drawn on top and recorded as
					// CoverFlowItem's current view.
					if (Math.abs(position) < 0.05)
					{
						page.bringToFront();
						CoverFlowItem.currentView = page;
					}
					
					page.setAlpha(normalizedposition);
					page.setScaleX(normalizedposition * normalizedposition * normalizedposition);
					page.setScaleY(0.5f + (normalizedposition / 2));
					page.setPadding((int) ((1 - normalizedposition) * 400 * (1 - normalizedposition)), 0, (int) ((1 - normalizedposition) * 400 * (1 - normalizedposition)), 0);
					page.setRotationY(-60 * position);
				}
		}
	};
	
}
