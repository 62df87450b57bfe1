/*
 * Shows one list row per song from a cursor (column 1 title, 2 file path, 3 subtitle, 4 length in
 * seconds), with a popup to play or queue the song and optional checkboxes for multi-select.
 * newView inflates a row and caches its widgets in a ViewHolder; bindView fills them and attaches
 * listeners for the file path of that row. Selection is tracked by file path in selectedFileName,
 * which the checkbox listener, selectAll and deselectAll edit, and which is redrawn through
 * notifyDataSetChanged. The AlphabetIndexer on column 1 feeds fast scrolling and is kept in step
 * with the cursor in changeCursor; checkbox visibility is static and shared by every instance.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.util.ArrayList;

public class CursorAdapterSongs extends CursorAdapter implements SectionIndexer{

	static class ViewHolder {
		TextView title, subtitle, time;
		CheckBox check;
	}
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Static, so one value serves all song adapters; the constructor resets it to GONE.
	 */
	private static int checkboxVisibility = View.GONE;
	private AlphabetIndexer alphabetIndexer;
	/**
	 * Keyed by file path; public and also returned as the same list by getSelectedFiles.
	 */
	public ArrayList<String> selectedFileName = new ArrayList<String>();
	
	public CursorAdapterSongs(Context context, Cursor c) {
		super(context, c, false);
		
		inflater = LayoutInflater.from(context);
		this.context = context;
		alphabetIndexer = 
				new AlphabetIndexer(c, 1, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		alphabetIndexer.setCursor(c);
		
		checkboxVisibility = View.GONE;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//Inflate with song_item layout
		this.context = context;
		View vi = inflater.inflate(R.layout.song_item, null);
		ViewHolder holder = new ViewHolder();
		
		//Link holder items to layout values
		holder.title = (TextView) vi.findViewById(R.id.txt_title); // title
		holder.subtitle = (TextView) vi.findViewById(R.id.txt_subtitle); // subtitle
		holder.time = (TextView) vi.findViewById(R.id.txt_time);
		holder.check = (CheckBox) vi.findViewById(R.id.checkBox_song);
		
		vi.setTag(holder);//Store holder in view
		
		return vi;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		//Get holder from view and initialize holder values from cursor
		ViewHolder holder = (ViewHolder) view.getTag();
		// The file path is both the selection key and what the popup hands to the player, so it is
		// captured as a final local for the listeners.
		final String file = cursor.getString(2);
		
		// String.valueOf turns a null column into the text "null" instead of passing null to
		// setText.
		holder.title.setText(String.valueOf(cursor.getString(1)));
		holder.subtitle.setText(String.valueOf(cursor.getString(3)));
		// Column 4 is read as whole seconds, e.g. 245 shows as "4:05".
		holder.time.setText(intToTimeString(cursor.getInt(4)));
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the adapter's context field, which newView refreshes with the context it
				// was given.
				PopupMenu popup = new PopupMenu(CursorAdapterSongs.this.context, v);
			    MenuInflater inflater = popup.getMenuInflater();
			    inflater.inflate(R.menu.play_add_menu, popup.getMenu());
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// action_play starts the song at once, action_add queues it; true is
						// returned for any item, marking the click as handled.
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
		
		// Cleared before setChecked so a listener left on a recycled row cannot edit the selection
		// of the file it showed before.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setVisibility(checkboxVisibility);
		
		if(checkboxVisibility == View.VISIBLE) {
			//Restore selection state form ArrayList
			holder.check.setChecked(selectedFileName.contains(file));
			//SetCheckedChangeListener to update lists if user clicks on checkbox
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking adds the path once; unchecking removes it only while the box is
					// clickable.
					if(isChecked) {//Check if checked
						//Add file to selection list
						if(!selectedFileName.contains(file)) {
							selectedFileName.add(file);
						}
					}
					else {
						//Check if remove is allowed
						if(buttonView.isClickable()) {
							//Remove file from selection list
							selectedFileName.remove(file);
						}
					}
				}
			});
		}
	}
	
	public static String intToTimeString(int time) {
		// Minutes are not capped and there is no hour field: 59 gives "0:59", 125 gives "2:05",
		// 3600 gives "60:00".
		return String.format("%d:%02d", time/60, time%60);
	}
	
	public int getPositionForSection(int section) {
		return alphabetIndexer.getPositionForSection(section);
	}
	
	public int getSectionForPosition(int position) {
		int out = 0;
		try{
			// Any indexer exception falls back to section 0.
			out = alphabetIndexer.getSectionForPosition(position);
		}catch(Exception e) {
			
		}
		return out;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Points the indexer at the new cursor so section lookups match the rows shown.
		alphabetIndexer.setCursor(cursor);
	}

	@Override
	public Object[] getSections() {
		return alphabetIndexer.getSections();
	}
	
	public void setCheckboxVisibility(boolean visibility) {
		int vis;
		if(visibility) {
			vis = View.VISIBLE;
		}
		else {
			vis = View.GONE;
		}
		// Redraws only when visibility actually changes.
		if(vis != checkboxVisibility) {
			checkboxVisibility = vis;
			notifyDataSetChanged();
		}
	}
	
	public void selectAll() {
		Cursor c = getCursor();
		// Adds each path in the cursor once; an empty cursor adds nothing but the list is still
		// refreshed.
		if(c.moveToFirst()) {
			while(!c.isAfterLast()) {
				//Get file of item
				String file = c.getString(2);
				//Add file to selected item list (not added twice)
				if(!selectedFileName.contains(file))
					selectedFileName.add(file);
				c.moveToNext();
			}
		}
		
		//Refresh list
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the selection and redraws every checkbox as unchecked.
	 */
	public void deselectAll() {
		//Clear selection list
		selectedFileName.clear();
		//Refresh list
		notifyDataSetChanged();
	}
	
	public ArrayList<String> getSelectedFiles() {
		return selectedFileName;
	}
}
