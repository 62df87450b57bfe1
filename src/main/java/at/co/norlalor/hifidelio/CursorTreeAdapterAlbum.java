package at.co.norlalor.hifidelio;

import android.app.LoaderManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorTreeAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.io.File;
import java.util.ArrayList;

/** 
 * Manages data shown in album groups and their songs
 */
public class CursorTreeAdapterAlbum extends CursorTreeAdapter implements SectionIndexer{

	/**
	 * Group cursor columns are 0 album id, 1 interpret and 2 album title.
	 */
	static class GroupViewHolder {
		ImageView albumImage;
		ImageButton play, add;
		TextView title, subtitle, songCount;
		CheckBox check;
	}
	
	static class ChildViewHolder {
		TextView title;
	}
	
	//Class fields
	private Context context;
	private LayoutInflater layoutInflater;
	private LoaderManager loaderManager;
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * Maps album id to group position. It is filled each time getChildrenCursor runs for a group.
	 */
	public SparseIntArray groupMap = new SparseIntArray();
	/**
	 * Static and shared. When false, every position maps to section 0 and there is a single empty
	 * section.
	 */
	public static boolean sorted = true;

	private AlphabetIndexer alphabetIndexer;
	private static CachedFileImageLoader imageLoader;
	/**
	 * Public and static, so every album adapter and outside code share this value. Each
	 * constructor resets it to GONE.
	 */
	public static int checkboxVisibility = View.GONE;
	private ArrayList<Long> selectedAlbums = new ArrayList<Long>();
	
	
	@SuppressWarnings("deprecation")
	// Constructor
	public CursorTreeAdapterAlbum(Cursor cursor, Context context, LoaderManager loaderManager, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
		super(cursor, context, false);
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		imageLoader = new CachedFileImageLoader(context);
		this.loaderManager = loaderManager;
		this.loaderCallbacks = loaderCallbacks;
		
		// Indexed on column 2, the album title, unlike the artist and song lists, which use column
		// 1.
		alphabetIndexer = 
				new AlphabetIndexer(cursor, 2, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		alphabetIndexer.setCursor(cursor);
		
		CursorTreeAdapterAlbum.checkboxVisibility = View.GONE;
	}
	
	/**
	 * Returns null, so no children are attached here. They come from the loader started below,
	 * whose id is the album id + 2 (album 5 uses loader 7). Any other loader on this manager with
	 * an id of 2 or more could collide with a group.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		
		//Get Position of group within cursor
		int groupPos = groupCursor.getPosition();
		//Get group id from cursor
		int groupId = groupCursor.getInt(0);
		
		//Initialize new bundle to store loader parameters
		Bundle args = new Bundle();
		//Store group position into bundle
		args.putInt("groupPos", groupPos);
		//Store group id into bundle
		args.putInt("groupId", groupId);
		
		//Store group id and position in SparseIntArray
		groupMap.put(groupId, groupPos);
		
		//Start or restart the child loader of this group (loader id is group id + 2)
		Loader<Cursor> loader = loaderManager.getLoader(groupId+2);
		// An existing loader is restarted so the new args take effect. initLoader would reuse the
		// existing loader and ignore them.
		if (loader != null && !loader.isReset()) {
			loaderManager.restartLoader(groupId+2, args, loaderCallbacks);
		} else {
			loaderManager.initLoader(groupId+2, args, loaderCallbacks);

		}
		
		return null;
	}
	
	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		//Inflate view for group
		View vi = layoutInflater.inflate(R.layout.album_group, null);
		
		//Initialize holder instance
		GroupViewHolder holder = new GroupViewHolder();
		
		//Link holder items to album_group layout values
		holder.albumImage = (ImageView) vi.findViewById(R.id.imageViewAlbum); // albumImage
		holder.play = (ImageButton) vi.findViewById(R.id.imageButtonPlayAlbum); // play
		holder.add = (ImageButton) vi.findViewById(R.id.imageButtonAddToQueue); // add
		holder.check = (CheckBox) vi.findViewById(R.id.checkBox_album);
		holder.title = (TextView) vi.findViewById(R.id.album_title); // title
		holder.subtitle = (TextView) vi.findViewById(R.id.album_interpret); // subtitle
		holder.songCount = (TextView) vi.findViewById(R.id.album_number_of_songs); // songCount
		
        
        vi.setTag(holder);//Store holder in view
		
		return vi;
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		//Inflate view for child
		View vi = layoutInflater.inflate(R.layout.album_item, null);
		
		//Initialize new holder instance
		ChildViewHolder holder = new ChildViewHolder();
		
		//Link holder items to album_item layout values
		holder.title = (TextView) vi.findViewById(R.id.lblItem); // title
        
        vi.setTag(holder);//Store holder in view
		
		return vi;
	}
	
	/**
	 * Cover images are looked up in the app's private "cover" directory by interpret and album
	 * title.
	 */
	@Override
	protected void bindGroupView(View vi, Context context, Cursor cursor, boolean isExpanded) {
		
		//Get holder from view
		GroupViewHolder holder = (GroupViewHolder) vi.getTag();
		//Get values from cursor
		final String album = cursor.getString(2); //albumTitle
		final String interpret = cursor.getString(1); //interpret
		
		//Set values in holder
		holder.title.setText(album);
		holder.subtitle.setText(interpret);
				
		//Display album image
		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
		// Create image path
        File dir = cw.getDir("cover", Context.MODE_PRIVATE);
		imageLoader.displayImage(dir, interpret, album, holder.albumImage);
		
		//Get id of album in cursor (column zero)
		final long albumId = cursor.getLong(0);
		//Set click listeners for play and add buttons
		holder.play.setFocusable(false);
		// Both buttons are set non-focusable so the group row itself still receives clicks and
		// expand taps.
		holder.play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Play album
				PlayerFragment.hifidelio.playAlbum(albumId, 0);	
			}
			
		});
		holder.add.setFocusable(false);
		holder.add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Add album to queue
				PlayerFragment.hifidelio.addAlbum(albumId);
			}
		});
		
		//Get position of current element
        int groupPosition = cursor.getPosition();
        //Call expanded event to prepare data set
        super.onGroupExpanded(groupPosition);
        
        // The old listener is removed first, so restoring the checked state of a recycled row
        // cannot change another album's selection.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setVisibility(checkboxVisibility);
        
        if(checkboxVisibility == View.VISIBLE) {
	        //Restore selection state form ArrayList
	        holder.check.setChecked(selectedAlbums.contains(albumId));
	        //SetCheckedChangeListener to update lists if user clicks on checkbox
	        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// albumId is a primitive long, so the remove call below resolves to
					// remove(Object) with a boxed Long, not remove(int index).
					if(isChecked) {//Check if checked
						//Add id to selection list
						if(!selectedAlbums.contains(albumId)) {
							selectedAlbums.add(albumId);
						}
					}
					else {
						//Check if remove is allowed
						if(buttonView.isClickable()) {
							//Remove id from selection list
							selectedAlbums.remove(albumId);
						}
					}
				}
			});
        }
	}

	@Override
	protected void bindChildView(View vi, final Context context, Cursor cursor, boolean isLastChild) {
		
		//Get holder from view
		ChildViewHolder holder = (ChildViewHolder) vi.getTag();
		//Get value from cursor
		holder.title.setText(cursor.getString(2)); //title
		// Child cursor columns are 2 the song title and 3 the file passed to playSong or addSong.
		final String file = cursor.getString(3);
		
		vi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(CursorTreeAdapterAlbum.this.context, v);
			    MenuInflater inflater = popup.getMenuInflater();
			    inflater.inflate(R.menu.play_add_menu, popup.getMenu());
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()) {
						case R.id.action_play:
							PlayerFragment.hifidelio.playSong(file);
							break;
						case R.id.action_add:
							PlayerFragment.hifidelio.addSong(file);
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
	 * When not sorted, every section starts at position 0.
	 */
	public int getPositionForSection(int section) {
		return !sorted ? 0 : alphabetIndexer.getPositionForSection(section);
	}
	
	public int getSectionForPosition(int position) {
		// out stays 0 when not sorted or when the indexer throws.
		int out = 0;
		try{
			if(sorted)
				out = alphabetIndexer.getSectionForPosition(position);
		}catch(Exception e) {
			
		}
		return out;
	}
	
	/**
	 * The indexer must follow the new group cursor, or sections point into the old one.
	 */
	@Override
	public void setGroupCursor(Cursor cursor) {
		super.setGroupCursor(cursor);
		alphabetIndexer.setCursor(cursor);
	}

	@Override
	public Object[] getSections() {
		return !sorted ? new Object[1] :alphabetIndexer.getSections();
	}
	
	public void setCheckboxVisibility(boolean visibility) {
		int vis;
		if(visibility) {
			vis = View.VISIBLE;
		}
		else {
			vis = View.GONE;
		}
		if(vis != checkboxVisibility) {
			checkboxVisibility = vis;
			// false keeps the child cursors, so rows redraw without releasing the loaded songs.
			notifyDataSetChanged(false);
		}
	}
	
	//Overwrite for stable ids
	@Override
    public boolean hasStableIds(){
        return true;
    }
 
	//Childs are selectable
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
	
	
	
	/**
	 * Returns the position recorded in getChildrenCursor. Unknown ids give 0, which is the same as
	 * the first group.
	 */
	public int getPositionById(int albumId) {
		return groupMap.get(albumId);
	}
	
	/**
	 * Rebuilds the selection from the cursor, so the list holds each album id once. An empty cursor
	 * leaves none selected.
	 */
	public void selectAll() {
		Cursor c = getCursor();
		//Clear list
		selectedAlbums.clear();
		if(c.moveToFirst()) {
			while(!c.isAfterLast()) {
				//Get id of item
				long albumId = c.getLong(0);
				//Add id to selected item list
				selectedAlbums.add(albumId);
				c.moveToNext();
			}
		}
		
		//Refresh list
		notifyDataSetChanged(false);
	}
	
	public void deselectAll() {
		//Clear selection list
		selectedAlbums.clear();
		//Refresh list
		notifyDataSetChanged(false);
	}
	
	/**
	 * Returns the adapter's own list, so changes made by the caller change the selection.
	 */
	public ArrayList<Long> getSelectedAlbumIDs() {
		return selectedAlbums;
	}
}
