/*
 * Shows one list row per artist, taken from a cursor whose column 1 holds the name and column 2
 * the album count, and lets the user tick rows. newView builds each row and caches its widgets in
 * a ViewHolder, and bindView fills the row and wires its click, info and checkbox listeners. The
 * AlphabetIndexer backs fast scrolling and must be re-pointed whenever changeCursor swaps the
 * data. Ticked rows are kept by name in selectedArtists, which selectAll, deselectAll and the
 * checkbox listeners all edit, and checkbox visibility is a static value shared by every instance.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Fragments.InterpretsFragment;

import java.util.ArrayList;

public class CursorAdapterArtist extends CursorAdapter implements SectionIndexer {
	/**
	 * Static, so all artist adapters share it; the constructor resets it to GONE, so creating a
	 * new adapter hides the checkboxes of any older one too.
	 */
	private static int checkboxVisibility = View.GONE;
	static class ViewHolder {
		TextView interpret, subtitle;
		ImageButton infoButton;
		CheckBox check;
	}
	
	private Context context;
	private LayoutInflater inflater;
	private static CachedFileImageLoader imageLoader;
	private String album, albums;
	private AlphabetIndexer alphabetIndexer;
	private ArrayList<Long> selectedAlbums = new ArrayList<Long>();
	/**
	 * Holds artist titles, not ids; callers of getSelectedArtists get this same list, so they see
	 * later changes.
	 */
	private ArrayList<String> selectedArtists = new ArrayList<String>();

	
	@SuppressWarnings("deprecation")
	public CursorAdapterArtist(Context context, Cursor c) {
		super(context, c, false);
		
		inflater = LayoutInflater.from(context);
		this.context = context;
		album = context.getResources().getString(R.string.album);
		albums = context.getResources().getString(R.string.albums);
		
		// Section 0 is "#" and 1..26 are the letters; the indexer looks at the first letter of
		// column 1 and expects the cursor to be sorted by that column.
		alphabetIndexer = 
				new AlphabetIndexer(c, 1, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		alphabetIndexer.setCursor(c);
		
		checkboxVisibility = View.GONE;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		//Inflate with interpret_item layout
		View vi = inflater.inflate(R.layout.interpret_item, null);
		ViewHolder holder = new ViewHolder();
		
		//Link holder items to layout values
		holder.interpret = (TextView) vi.findViewById(R.id.txt_title_interpret); // title
		holder.subtitle = (TextView) vi.findViewById(R.id.txt_subtitle_interpret); // subtitle
		holder.check = (CheckBox) vi.findViewById(R.id.checkBox_interpret);
		holder.infoButton = (ImageButton) vi.findViewById(R.id.imageButtonArtistInfo);
		
		vi.setTag(holder);//Store holder in view
		
		return vi;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		final String title = cursor.getString(1);
		final int count = cursor.getInt(2);
		
		final String subtitle;
		// A count of 1 gives "1 " plus the singular string; 0 or 3 give "0 "/"3 " plus the plural
		// string.
		if(count == 1) {
			subtitle = count+ " " + album;
		}
		else {
			subtitle = count+ " " +albums;
		}
		final ViewHolder holder = (ViewHolder) view.getTag();
		// New listeners are built on every bind because a recycled row must act on the title it
		// now shows, captured here as a final local.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InterpretsFragment.inflateAlbumLayout(title);
			}
		});
		
		holder.interpret.setText(title);
		holder.subtitle.setText(subtitle);
		holder.infoButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InterpretsFragment.inflateArtistInfo(title);
			}
			
		});
		
		// The old listener is cleared first; otherwise setChecked below would fire a listener
		// still bound to the row's previous title and change that title's selection.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setVisibility(checkboxVisibility);
		
		if(checkboxVisibility == View.VISIBLE) {
			//Restore selection state form ArrayList
			holder.check.setChecked(selectedArtists.contains(title));
			//SetCheckedChangeListener to update lists if user clicks on checkbox
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking adds the title once; unchecking removes it only while the box is
					// clickable, so a programmatic uncheck on a non-clickable box keeps the
					// selection.
					if(isChecked) {//Check if checked
						//Add title to selection list
						if(!selectedArtists.contains(title)) {
							selectedArtists.add(title);
						}
					}
					else {
						//Check if remove is allowed
						if(buttonView.isClickable()) {
							//Remove title from selection list
							selectedArtists.remove(title);
						}
					}
				}
			});
		}
	}
	
	
	public int getPositionForSection(int section) {
		return alphabetIndexer.getPositionForSection(section);
	}
	
	public int getSectionForPosition(int position) {
		int out = 0;
		try{
			// Any exception from the indexer is swallowed and section 0 ("#") is returned.
			out = alphabetIndexer.getSectionForPosition(position);
		}catch(Exception e) {
			
		}
		return out;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Without this the indexer would keep reading the old, now closed cursor.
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
		// The list is only redrawn when the value really changes, so repeated calls with the same
		// flag cost nothing.
		if(vis != checkboxVisibility) {
			checkboxVisibility = vis;
			notifyDataSetChanged();
		}
	}
	
	public void selectAll() {
		Cursor c = getCursor();
		// An empty cursor skips the loop; titles are merged into the existing selection and the
		// cursor is left past its last row.
		if(c.moveToFirst()) {
			while(!c.isAfterLast()) {
				//Get title of item
				String title = c.getString(1);
				//Add title to selected item list (not added twice)
				if(!selectedArtists.contains(title))
					selectedArtists.add(title);
				c.moveToNext();
			}
		}
		
		//Refresh list
		notifyDataSetChanged();
	}
	
	/**
	 * Rows are redrawn so every visible checkbox shows unchecked.
	 */
	public void deselectAll() {
		//Clear selection list
		selectedArtists.clear();
		//Refresh list
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getSelectedArtists() {
		return selectedArtists;
	}
}
