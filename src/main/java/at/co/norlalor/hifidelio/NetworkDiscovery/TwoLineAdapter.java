/*
 * Shows discovered servers in two-line rows while the discovery fills the shared details list from
 * another thread. The adapter's own rows start empty and are rebuilt from a snapshot of that list
 * on every notifyDataSetChanged. The shared list is never handed to ArrayAdapter.
 */
package at.co.norlalor.hifidelio.NetworkDiscovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The adapter of the devices list: each row shows the server name over its IP address.
 * The discovery thread rebuilds the details list, so the rows are a copy of it, taken on the UI
 * thread each time notifyDataSetChanged is called; the list view never sees the list change
 * between two notifications.
 */
public class TwoLineAdapter extends ArrayAdapter<DetailsListItem> {

	/** The list of discovered servers that the discovery fills */
	private ArrayList<DetailsListItem> details;

	private LayoutInflater inflater;

	/**
	 * Instantiates a new two line adapter.
	 *
	 * @param context the context
	 * @param details the list of discovered servers
	 */
	public TwoLineAdapter(Context context, ArrayList<DetailsListItem> details) {
		// super gets an empty list, not details, so there are no rows until the first
		// notifyDataSetChanged.
		super(context, android.R.layout.simple_list_item_2, new ArrayList<DetailsListItem>());
		this.details = details;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Takes the current details list into the rows, then notifies the observers.
	 */
	@Override
	public void notifyDataSetChanged() {
		// clear and add would notify on their own otherwise; super resets the flag
		setNotifyOnChange(false);
		// clear and add work on the adapter's private list; details itself is never changed here.
		clear();
		// toArray does not fail while the discovery thread changes the list, but may hold nulls then
		for (Object item : details.toArray()) {
			if (item != null) {
				add((DetailsListItem) item);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Inflated with the parent but not attached to it, so the list's layout params apply.
			row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		// getItem reads the snapshot, so position always lies within the row count the list view
		// was last told.
		DetailsListItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDetails());

		return row;
	}
}
