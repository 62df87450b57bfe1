package at.co.norlalor.hifidelio.NetworkDiscovery;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.R;

/**
 * Shows a dialog to type in an IP address.
 */
public class StaticIpDialog {

	/** Handle to the ip input */
	private EditText ipInput;

	/** The ok button */
	private Button ok;

	/** The popup window which contains the dialog */
	private PopupWindow window;

	/** The trigger view using to launch the popup */
	private View triggerView;

	/** A handle to the activity */
	private LaunchActivity launchActivity;

	/** The flag to indicate if the popup is showed */
	private boolean isShown = false;

	/** The activity is currently in landscape or portrait mode */
	private boolean isLandscape;

	/** The Constant windowManager */
	protected final WindowManager windowManager;

	/** The width of the view in pixel */
	private int width = 0;

	/** The height of the view in pixel */
	private int height = 0;

	/** The flag indicating if the input is a valid IP */
	private boolean isValidIP = false;

	/**
	 * Instantiates a new static ip dialog.
	 *
	 * @param launchActivity the launch activity
	 * @param triggerView the trigger view
	 * @param isLandscape the is landscape
	 * @param ipPre the ip pre
	 */
	public StaticIpDialog(LaunchActivity launchActivity, View triggerView, boolean isLandscape, String ipPre){
		this.triggerView = triggerView;
		this.isLandscape = isLandscape;
		this.launchActivity = launchActivity;

		window = new PopupWindow(triggerView.getContext());
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
		window.setTouchable(true);
		window.setBackgroundDrawable(triggerView.getResources().getDrawable(android.R.drawable.alert_light_frame));

		windowManager = (WindowManager)  this.triggerView.getContext().getSystemService(Context.WINDOW_SERVICE);

		// inflate view
		View popupView = View.inflate(triggerView.getContext(), R.layout.ip_input, null);

		// OK button
		ok = (Button) popupView.findViewById(R.id.buttonOK);
		// OK stays disabled until the input filter sees four dotted parts.
		ok.setEnabled(false);
		isValidIP = false;
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				startStaticIP(ipInput.getText().toString());
			}
		});

		// EditText listeners
		ipInput = (EditText) popupView.findViewById(R.id.editTextIp);
		ipInput.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL with ACTION_DOWN is the Enter key; every editor action is consumed.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if(isValidIP)
					{
						startStaticIP(v.getText().toString());
					}
				}
				return true;
			}
		});
		InputFilter[] filters = new InputFilter[] {
				new InputFilter()
				{
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {
						// end > start means text is being inserted; deletions always disable OK,
						// even if the remaining text still has four parts.
						if(end > start)
						{
							String destTxt = dest.toString();
							// The text as it would read after the edit, e.g. "192.168.1" plus "."
							// at the end gives "192.168.1.".
							String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
							// Accepts any prefix of a dotted quad: up to four groups of 1-3
							// digits, a trailing dot allowed; returning "" rejects the insertion.
							if (!resultingTxt.matches ("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
								return "";
							} else {
								// split drops a trailing empty part, so "192.168.1." has 3 parts
								// and keeps OK disabled.
								String[] splits = resultingTxt.split("\\.");
								if(splits.length == 4)
								{
									ok.setEnabled(true);
									isValidIP = true;
								} else{
									ok.setEnabled(false);
									isValidIP = false;
								}
								for (int i=0; i<splits.length; i++) {
									// Parts have at most 3 digits, so parsing cannot overflow;
									// "256" rejects the insertion.
									if(Integer.valueOf(splits[i]) > 255) {
										return "";
									}
								}
							}
						} else {
							ok.setEnabled(false);
							isValidIP = false;
						}
						// null keeps the inserted text unchanged.
						return null;
					}
				}
		};
		ipInput.setFilters(filters);

		window.setContentView(popupView);

		float scale = triggerView.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding, e.g. density 2.0 gives 150 x 540 px.
		height = (int) (75 * scale + 0.5f);
		width = (int) (270 * scale + 0.5f);

		window.setWidth(width);
		window.setHeight(height);

		window.setTouchable(true);
		window.setFocusable(true);
		// Touches outside do not close the dialog.
		window.setOutsideTouchable(false);


		// Keeps isShown in step when the popup is closed without hide(), e.g. by the back key.
		window.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isShown = false;
			}

		});
	}

	/**
	 * Start the nabucco client with the specified IP
	 * @param ipAddress	the nabucco server IP
	 */
	private void startStaticIP(final String ipAddress) {
		// The main activity starts one second after the loading view is shown.
		hide();
		launchActivity.showLoading();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				launchActivity.startMainActivity(triggerView, ipAddress);
			}
		}, 1000);
	}

	/**
	 * Shows the dialog.
	 */
	public void show() {
		isShown = true;

		// Show depending on orientation at the correct side of the trigger view
		int[] location = new int [2];
		triggerView.getLocationOnScreen(location);

		// Show depending on orientation
		if(isLandscape)
		{
			// Landscape: to the left of the trigger, centred on it vertically.
			window.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0] - window.getWidth(), location[1] + triggerView.getHeight()/2 - window.getHeight()/2);
		} else {
			// Portrait: centred horizontally, with its top one popup height below the trigger's
			// bottom edge.
			window.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0]+triggerView.getWidth()/2 - window.getWidth()/2, location[1] + triggerView.getHeight() + window.getHeight());
		}
	}

	/**
	 * Checks if the dialog is already shown.
	 *
	 * @return if the dialog is displayed
	 */
	public boolean isShown(){
		return isShown;
	}

	/**
	 * Hides the dialog.
	 */
	public void hide(){
		// Clearing the text runs the input filter with no inserted characters, which disables OK.
		ipInput.setText("");
		dismiss();
	}

	/**
	 * Dismiss the dialog
	 * Sets dialog shown flag to false and closes the PopupWindow.
	 */
	private void dismiss(){
		isShown = false;
		window.dismiss();
	}

	/**
	 * Updates the dialog.
	 *
	 * @param triggerView the trigger view
	 */
	public void update(View triggerView){
		this.triggerView = triggerView;

		int xoff = -width;
		int yoff = -height + this.triggerView.getHeight()/2;

		if(isShown){
			window.update(triggerView, xoff, yoff, width, height);
			show();
			window.update();
		}
	}

}
