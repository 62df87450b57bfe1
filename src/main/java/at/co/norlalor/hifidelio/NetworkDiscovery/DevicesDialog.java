package at.co.norlalor.hifidelio.NetworkDiscovery;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.R;

/**
 * The Class DevicesDialog.  Shows all nabucco servers listening in the network
 */
public class DevicesDialog {

	/** Handle to the list view */
	private ListView listView;

	/** Button to close popup */
	private ImageButton closeButton;

	/** The popup window which contains the dialog */
	private PopupWindow window;

	/** The trigger view using to launch the popup */
	private View triggerView;

	/** The TwoLineAdapter that holds the items */
	private TwoLineAdapter adapter;

	/** The flag to indicate if the popup is showed */
	private boolean isShown = false;

	/** The activity is currently in landscape or portrait mode */
	private boolean isLandscape;

	/** The Constant windowManager. */
	protected final WindowManager windowManager;

	/**
	 * Instantiates a new devices dialog.
	 *
	 * @param launchActivity the launch activity
	 * @param triggerView the trigger view
	 * @param adapter the adapter
	 * @param isLandscape the landscape mode
	 */
	public DevicesDialog(final LaunchActivity launchActivity, final View triggerView, TwoLineAdapter adapter, boolean isLandscape)
	{
		this.triggerView = triggerView;
		this.isLandscape = isLandscape;
		this.adapter = adapter;

		window = new PopupWindow(triggerView.getContext());
		window.setTouchable(true);
		window.setBackgroundDrawable(null);

		windowManager = (WindowManager)  this.triggerView.getContext().getSystemService(Context.WINDOW_SERVICE);
		// Popup view
		View popupView = View.inflate(triggerView.getContext(), R.layout.devices_popup, null);

		listView = (ListView) popupView.findViewById(R.id.listViewDevices);
		closeButton = (ImageButton) popupView.findViewById(R.id.imageButtonClose);

		// Triples the list's left inset; the other three insets are passed through as read.
		listView.setPadding(listView.getPaddingLeft()*3, listView.getPaddingTop(), listView.getPaddingRight(), listView.getPaddingBottom());
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("DEVICES_DIALOG", "clicked!");

				// Closes the popup before the loading view appears and the main activity is
				// started.
				hide();
				launchActivity.showLoading();
				// The adapter item at the clicked position is a DetailsListItem, and its details
				// value is the server target passed on.
				launchActivity.startMainActivity(triggerView, DevicesDialog.this.adapter.getItem(position).getDetails());
			}
		});
		listView.setClickable(true);

		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		window.setContentView(popupView);
		// Closing by back or an outside touch also counts as hidden.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isShown = false;
			}
		});

		// calculate size of dialog
		WindowManager wm = (WindowManager) this.triggerView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		int width;
		int height;
		if(isLandscape)
		{
			// in landscape mode the dialog is shown to the right of the trigger and should occupy 40% of the width
			width = (int)(screenWidth*0.4) - this.triggerView.getWidth();
			height = (int)(screenHeight*0.9);
		} else {
			// Portrait uses 90% of the width and 45% of the height, e.g. 720x1280 gives 648x576
			// px.
			width = (int)(screenWidth*0.9);
			height = (int)(screenHeight*0.45);
		}
		window.setWidth(width);
		window.setHeight(height);

		// Focusable so the popup receives key input such as back; outside touches reach the popup
		// window.
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * Shows the dialog.
	 */
	public void show() {
		isShown = true;

		int[] location = new int [2];
		triggerView.getLocationOnScreen(location);

		// Show depending on orientation at the correct side of the trigger view
		if(isLandscape)
		{
			// Showing in landscape mode
			window.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0]+triggerView.getWidth(), location[1] + triggerView.getHeight()/2 - window.getHeight()/2);
		} else {
			// Show in portrait mode
			window.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0]+triggerView.getWidth()/2 - window.getWidth()/2, location[1]-window.getHeight());
		}
	}

	/**
	 * Checks if the dialog is already shown.
	 *
	 * @return if the dialog is shown
	 */
	public boolean isShown() {
		return isShown;
	}

	/**
	 * Hides the dialog.
	 */
	public void hide() {
		isShown = false;
		window.dismiss();
	}

	/**
	 * Updates the dialog.
	 *
	 * @param triggerView the trigger view
	 */
	public void update(View triggerView){
		// The new trigger is kept even when hidden, so the next show() positions against it.
		this.triggerView = triggerView;
		if(this.isShown)
		{
			show();
		}
	}
}
