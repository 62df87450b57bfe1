/*
 * Builds side-menu rows, each with an icon and a title taken from a MenuItem, and highlights the
 * row at selectedPosition. selectedPosition starts at 0, so the first row is highlighted until
 * setSelected picks another one.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
	private final Context context;
	private final ArrayList<MenuItem> menuItemArrayList;
	private int selectedPosition = 0;

	public MenuItemAdapter(Context context, ArrayList<MenuItem> menuItemArrayList) {

		super(context, R.layout.list_item_menu, menuItemArrayList);

		this.context = context;
		this.menuItemArrayList = menuItemArrayList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 1. Create inflater 
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2. Get rowView from inflater

		View rowView = inflater.inflate(R.layout.list_item_menu, parent, false);

		// 3. Get icon & title views from the rowView
		ImageView imgView = (ImageView) rowView.findViewById(R.id.item_list_image);
		TextView titleView = (TextView) rowView.findViewById(R.id.item_text_view_title);

		// 4. Set the icon and the text 
		imgView.setImageResource(menuItemArrayList.get(position).getIcon());
		titleView.setText(menuItemArrayList.get(position).getTitle());

		// 5. Highlight the selected row and return rowView
		if(selectedPosition == position) {
			rowView.setBackgroundResource(R.color.menu_button_selected);
		}
		return rowView;
	}
	
	public void setSelected(int selected) {
		selectedPosition = selected;
		// Redrawing re-inflates every visible row, which clears the old highlight and paints the
		// new one.
		notifyDataSetChanged();
	}
}
