/*
 * Builds the side menu of the main screen and keeps its device status display current.
 * onActivityCreated looks up views in the host activity, so the activity layout must already be in
 * place. It wires six list entries to MainActivity's start methods, the eject and power buttons to
 * PlayerFragment.hifidelio, and an info button that opens a disk usage popup. A background thread
 * polls the device state and posts drawable ids to a main-thread Handler, which refreshes the
 * title and state icon. The static title and selectedPosition outlive instances, and onDetach
 * stops the thread by clearing poller.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.MenuItem;
import at.co.norlalor.hifidelio.MenuItemAdapter;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;

import java.util.ArrayList;

public class MenuFragment extends Fragment {
	LinearLayout linear;
    Context context;
	private ImageButton buttonEject;
	private ImageButton buttonPower;
    private ListView listViewMenu;
	private View lastView = null;
	/**
	 * Static, assigned in onActivityCreated and used by the list clicks and the power dialog to
	 * reach the host activity.
	 */
	private static MainActivity main;
	/**
	 * Static so setTitle works before any view exists; it is shown in onActivityCreated and again
	 * on every poll message, so a later change appears within one poll interval.
	 */
	private static String title = "";
    private MenuItemAdapter adapter;
    private TextView nameTextView = null;
	MenuFragment menuFragment;
	/**
	 * Static so the highlighted entry is restored into a new adapter when the fragment's views are
	 * rebuilt.
	 */
	public static int selectedPosition = 0;
    private ImageView deviceState = null;
    /** The state polling thread of the current attachment; onDetach clears it. */
    private volatile Thread poller = null;
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		menuFragment = this;
		
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        return rootView;
    }
	
	@Override
	 public void onResume()
	 {
		if (lastView != null)
			lastView.setBackgroundResource(R.color.menu_button_selected);	    	
		super.onResume();
	 }

    public static void setTitle(String str){
    	title = str;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // A retained instance keeps its fields across configuration changes, but this method still
        // runs for each new activity, so each run starts a fresh poller and replaces the old one.
        setRetainInstance(true);

        nameTextView = (TextView)getActivity().findViewById(R.id.textView_hifidelio_connection);
        nameTextView.setText(title);
        listViewMenu = (ListView) getActivity().findViewById(R.id.listViewMenu);
		super.onActivityCreated(savedInstanceState);
		main = (MainActivity) this.getActivity();
		
	    buttonEject = (ImageButton)getActivity().findViewById(R.id.imageButton_eject);
	    buttonEject.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
	    	PlayerFragment.hifidelio.eject();
		  }
	    });
		buttonPower = (ImageButton)getActivity().findViewById(R.id.imageButton_shutDown);
	    buttonPower.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.action_shut_down)).setMessage(getString(R.string.action_shut_down)+"...")
			
			  .setPositiveButton(R.string.action_shut_down, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
			        PlayerFragment.hifidelio.shutDown();
				  }
			  })
			  .setNeutralButton(R.string.action_restart, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
			        
					PlayerFragment.hifidelio.restart();
				  }
			  })
			  .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
			        // Aktion beim Abbruch
				  }
			  });
					
			    // The platform title divider only exists after show(), so its colour can only be
			    // changed from here on.
			    final Dialog d = builder.show();
				Resources res = main.getResources();
				int appColor = res.getColor(R.color.hifideliotheme_color);
				// Returns 0 if the platform has no such id, which makes findViewById give null;
				// the check below covers that case.
				int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
				View titleDivider = d.findViewById(titleDividerId);
				
				if (titleDivider != null)
				{
					titleDivider.setBackgroundColor(appColor);
				}
		    
		  }
	    });

        deviceState = (ImageView) getActivity().findViewById(R.id.imageViewDeviceState);

        // Created on the main thread, so handleMessage may touch views; msg.what carries a
        // drawable id, and a non-positive value only refreshes the title.
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                nameTextView.setText(title);
                if (msg.what > 0) deviceState.setImageResource(msg.what);
                super.handleMessage(msg);
            }
        };
        // A new thread for each attachment. Once onDetach clears poller or a newer attachment
        // replaces it, the loop ends after its current sleep.
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleep is updateMult times 100 ms: offline 5000 ms, online 1000 ms, connecting or
                // synchronizing 500 ms; a state matching no case sends nothing and keeps the
                // previous interval, 100 ms on the first pass.
                int updateMult = 1;
                // Loops only while it is still the current poller, so clearing or replacing the
                // field ends an older thread after its sleep.
                while (poller == Thread.currentThread()){
                    switch (PlayerFragment.hifidelio.getState()) {
                        case Hifidelio.STATE_OFFLINE:
                            h.sendEmptyMessage(R.drawable.ic_state_not_connected); //not connected
                            updateMult = 50;
                            break;
                        case Hifidelio.STATE_ONLINE:
                            h.sendEmptyMessage(R.drawable.ic_state_online); //online
                            updateMult = 10;
                            break;
                        case Hifidelio.STATE_CONNECTING:
                            h.sendEmptyMessage(R.drawable.ic_state_connecting); //connecting
                            updateMult = 5;
                            break;
                        case Hifidelio.STATE_SYNCHRONIZE:
                            h.sendEmptyMessage(R.drawable.ic_state_synchronize); //synchronize
                            updateMult = 5;
                            break;
                    }
                    // An interrupt just cuts the sleep short; the loop condition still decides
                    // whether to continue.
                    try {
                        Thread.sleep(updateMult*100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        poller.start();

        // The order here must match the positions handled in the click switch, 0 to 5.
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(new MenuItem(R.drawable.ic_menu_album, getString(R.string.left_album)));
		items.add(new MenuItem(R.drawable.ic_menu_song, getString(R.string.left_songs)));
		items.add(new MenuItem(R.drawable.ic_menu_interpret, getString(R.string.left_interprets)));
		items.add(new MenuItem(R.drawable.ic_menu_playlist, getString(R.string.left_playlists)));
		items.add(new MenuItem(R.drawable.ic_menu_radio, getString(R.string.left_internetradio)));
		items.add(new MenuItem(R.drawable.ic_menu_setting, getString(R.string.left_settings)));

        adapter = new MenuItemAdapter(getActivity(), items);
        adapter.notifyDataSetChanged();
        adapter.setSelected(selectedPosition);
		listViewMenu.setAdapter(adapter);
        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions outside 0 to 5 start nothing, but are still stored as selected below.
				switch (position) {
					case 0: {
						main.startAlbums();
						break;
					}
					case 1: {
						main.startSongs();
						break;
					}
					case 2: {
						main.startInterprets();
						break;
					}
					case 3: {
						main.startPlaylists();
						break;
					}
					case 4: {
						main.startRadio();
						break;
					}
					case 5: {
						main.startSettings();
						break;
					}
				}
                selectedPosition = position;
                adapter.setSelected(selectedPosition);
			}
		});
		
		// Unlike the other views, this button is looked up in the fragment's own view.
		ImageButton imageButtonHifidelioInfo = (ImageButton) this.getView().findViewById(R.id.imageButton_hifidelio_info);
		imageButtonHifidelioInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// inflate the layout of the popup window
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            View popupView = inflater.inflate(R.layout.popup_hifidelio_info,  
	                    (ViewGroup) v.findViewById(R.id.panel_hifidelio_info));  
	             
	            // create the popup window
	            int width = 300;  
	            int height = 370;  
	            // The popup is created focusable and shown centred horizontally over the
	            // fragment's view.
	            final PopupWindow popup = new PopupWindow(popupView, width, height, true);  
	            popup.showAtLocation(getView(), Gravity.CENTER_HORIZONTAL, 0, 0);

                // The chart and the close listener are set up only when a DISC_USAGE_INFO_RECEIVED
                // message arrives; until then the close button does nothing.
                final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if(msg.what == Hifidelio.DISC_USAGE_INFO_RECEIVED) {
                                int[] values = PlayerFragment.hifidelio.getDiskUsage();
                                final PieChart p = new PieChart(getActivity(), values);
                                // Overwritten on each reply, so the field always refers to the
                                // most recent popup's chart container.
                                linear = (LinearLayout) popup.getContentView().findViewById(R.id.popup_linear_layout_graphic);
                                linear.addView(p);
                                ImageButton closeHifidelioInfo = (ImageButton)popup.getContentView().findViewById(R.id.imageButtonClose_hifidelio_info);
                                closeHifidelioInfo.setOnClickListener(new View.OnClickListener() {	
                                    @Override
                                    public void onClick(View v) {
                                        popup.dismiss();
                                    }
                                });
                            }
                            super.handleMessage(msg);
                        }
                };
                // The reply comes back through the handler above, on the main thread.
                PlayerFragment.hifidelio.requestDiskUsage(handler);
	            
	          

	        }
	    });
	}

    @Override
    public void onDetach() {
        // Ends the polling loop after its current sleep, which can take up to 5 s while offline.
        poller = null;
        super.onDetach();
    }
}
