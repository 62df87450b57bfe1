/*
 * Runs the launch screen that finds a device and connects to it. Network discovery gets the shared
 * handler and the `details` list. A message on that handler refreshes the adapter, and the
 * adapter's observer opens or closes the devices dialog. A device can also be reached through a
 * manually typed IP or the auto-connect preference. Each connection path builds the static
 * `PlayerFragment.hifidelio` and saves a normalized address under "lastIP". It then starts
 * `MainActivity` from the main thread. The static `lastIp` is shared with the rest of the app and
 * is rewritten on each successful connection and in `onDestroy`.
 */
package at.co.norlalor.hifidelio.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.ConfigCommands;
import at.co.norlalor.hifidelio.HifidelioDevice.Hifidelio;
import at.co.norlalor.hifidelio.NetworkDiscovery.DetailsListItem;
import at.co.norlalor.hifidelio.NetworkDiscovery.DevicesDialog;
import at.co.norlalor.hifidelio.NetworkDiscovery.NetworkDiscovery;
import at.co.norlalor.hifidelio.NetworkDiscovery.StaticIpDialog;
import at.co.norlalor.hifidelio.NetworkDiscovery.TwoLineAdapter;
import at.co.norlalor.hifidelio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LaunchActivity  extends Activity {

    private Handler handler;
    private NetworkDiscovery nsd;
    public static at.co.norlalor.hifidelio.HifidelioDevice.System actualSystemInfo;
    private ImageButton hifidelio;
    private ImageButton manualIP;
    private ImageButton wifiSettings;
    private ImageButton help;
    private StaticIpDialog ipDialog;
    private DevicesDialog devicesDialog;
    private TwoLineAdapter adapter;
    private ArrayList<DetailsListItem> details;
    private Context context;
    /**
     * True while the devices dialog was opened by the adapter observer. It is reset in onPause so
     * that the dialog opens again automatically once discovery refills the list.
     */
    private boolean shown;
    private ProgressBar launchProgress;
    /**
     * Delay in milliseconds between onStart and the option buttons replacing the progress bar.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Set once MainActivity has been launched, so that onResume brings the option buttons back
     * instead of leaving the spinner from showLoading on screen.
     */
    private boolean optionRequire = false;
    private ConfigCommands conf;
    public static String lastIp = ""; //NOT NULL!!!
    public static HashMap<String,Long> db_updates = new HashMap<String,Long>(); //TODO: clear list
    private Button btnDismiss;
    private TextView hifidelioView;
    private TextView ipView;
    private TextView wifiView;
    private ImageView imgViewArrow;
    private ImageView imgViewArrow1;
    private ImageView imgViewArrow2;

    /**
     * Name of the private preferences file that holds the "lastIP" entry.
     */
    public static final String PREF_NAME = "LaunchPreferences";

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        context = this;
        // Publishes this activity as the static context on MainActivity.
        MainActivity.ctx = context;


        // get references
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // message 0: the discovery changed the list of devices
                adapter.notifyDataSetChanged();
            }
        };
        hifidelio = (ImageButton) findViewById(R.id.imageButtonHifidelio);
        manualIP = (ImageButton) findViewById(R.id.imageButtonManualIp);
        wifiSettings = (ImageButton) findViewById(R.id.imageButtonWifiSettings);
        launchProgress = (ProgressBar) findViewById(R.id.progressBarLaunch);
        help = (ImageButton) findViewById(R.id.imageButtonHelp);
        // temporary hide (show later with a delay)
        showLoading();

        // the list of devices and ips in network
        details = new ArrayList<DetailsListItem>();
        adapter = new TwoLineAdapter(context, details);
        shown = false;

        // check whether device is in landscape of portrait orientation
        boolean isLandscape = false;
        // The orientation is passed to both dialogs, which take it as a constructor argument.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }

        // initiate nsd (network service discovery) with handler
        nsd = new NetworkDiscovery(handler, details, context);
        // nsd listview with estimated devices under menu button
        devicesDialog = new DevicesDialog(this, hifidelio, adapter, isLandscape);
        // special dialog to set static IP
        String ipPre = nsd.networkPrefix();
        ipDialog = new StaticIpDialog(this, manualIP, isLandscape, ipPre);

        // reposition shown dialogs when the global layout changes
        View main = findViewById(R.id.RelativeLayoutLaunch);
        // On every global layout pass, each dialog that is currently visible is updated against
        // its anchor button.
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (devicesDialog.isShown()) {
                            devicesDialog.update(hifidelio);
                        }
                        if (ipDialog.isShown()){
                            ipDialog.update(manualIP);
                        }
                    }
                });

        // catch notification to change list in nsd listview
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                // if data was empty, but now new data was found, then show dialog
                if (!shown && !adapter.isEmpty()) {
                    shown = true;
                    devicesDialog.show();
                }
                // if data was set but is now empty remove dialog
                else if (shown && adapter.isEmpty()) {
                    shown = false;
                    devicesDialog.hide();
                }
            }

        });

        // This file holds the saved IP, while the auto-connect checkbox is read from the default
        // shared preferences just below.
        SharedPreferences preferences = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        //Check SharedPreferences if automatically connect
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("checkbox_stay_in_connection", false)) {
            lastIp = preferences.getString("lastIP", "");
            // Only SYSTEM_RECEIVED is handled. Any other message falls through to the default
            // handling.
            Handler communication = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        case Hifidelio.SYSTEM_RECEIVED:
                            //Take System Data to create HifidelioDevice Object
                            at.co.norlalor.hifidelio.HifidelioDevice.System system = conf.getSystem();
                            // The received System is passed in, unlike the manual-IP path, which
                            // passes null.
                            PlayerFragment.hifidelio = new Hifidelio(lastIp, preferences, system);
                            // A null view is passed, which is fine because startMainActivity(View)
                            // never reads its argument.
                            startMainActivity(null);
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // conf is assigned before requestSystem is called, so the handler above can read it
            // with conf.getSystem().
            conf = new ConfigCommands(communication, lastIp);
            conf.requestSystem();
        }
        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The help-overlay views are looked up on the first click. From then on these
                // fields are non-null, which showLoading relies on before hiding them.
                hifidelioView = (TextView) findViewById(R.id.hifidelioTextView);
                ipView = (TextView) findViewById(R.id.ipTextView);
                wifiView = (TextView) findViewById(R.id.wifiTextView);
                // Set font Type "Segoepr.ttf"
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/segoepr.ttf");
                hifidelioView.setTypeface(font);
                ipView.setTypeface(font);
                wifiView.setTypeface(font);
                btnDismiss = (Button) findViewById(R.id.dismissbtn);
                imgViewArrow = (ImageView) findViewById(R.id.arrow);
                imgViewArrow1 = (ImageView) findViewById(R.id.arrow1);
                imgViewArrow2 = (ImageView) findViewById(R.id.arrow2);
                hifidelioView.setVisibility(View.VISIBLE);
                ipView.setVisibility(View.VISIBLE);
                btnDismiss.setTypeface(font);
                wifiView.setVisibility(View.VISIBLE);
                btnDismiss.setVisibility(View.VISIBLE);
                imgViewArrow.setVisibility(View.VISIBLE);
                imgViewArrow1.setVisibility(View.VISIBLE);
                imgViewArrow2.setVisibility(View.VISIBLE);
                // dismiss/close button
                btnDismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hifidelioView.setVisibility(View.GONE);
                        ipView.setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                        btnDismiss.setVisibility(View.GONE);
                        imgViewArrow.setVisibility(View.GONE);
                        imgViewArrow1.setVisibility(View.GONE);
                        imgViewArrow2.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        nsd.startDiscovery();
        super.onStart();
        // use Handler to delay launch menu
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                showOptions();
            }

        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check if coming back to this activity
        if (optionRequire) {
            optionRequire = false;
            showOptions();
        }

        if (nsd != null) {
            nsd.startDiscovery();
        }
    }

    @Override
    protected void onPause() {
        // Both dialogs are hidden and shown is reset, so the observer can reopen the devices
        // dialog after resuming. Exceptions from ending discovery are swallowed so that onPause
        // always reaches super.onPause.
        devicesDialog.hide();
        ipDialog.hide();
        shown = false;
        if (nsd != null) {
            try {
                nsd.endDiscovery();
            } catch (Exception io) {
                // ignored
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (nsd != null) {
            try {
                nsd.endDiscovery();
            } catch (Exception io) {
                // ignored
            }
        }
        //Save to SharedPreferences the last connected IP
        SharedPreferences preferences = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(!lastIp.startsWith("http://")){
            lastIp = "http://" + lastIp;
        }
        if(!lastIp.endsWith("/")){
            lastIp += "/";
        }
        editor.putString("lastIP", lastIp);
        // commit writes synchronously, so the value is stored before the activity finishes being
        // destroyed.
        editor.commit();
        super.onDestroy();
    }

    /**
     * Show option buttons
     */
    public void showOptions(){
        // The inverse of showLoading for the three buttons and the progress bar. The help overlay
        // keeps whatever visibility it has.
        launchProgress.setVisibility(View.GONE);
        manualIP.setVisibility(View.VISIBLE);
        wifiSettings.setVisibility(View.VISIBLE);
        help.setVisibility(View.VISIBLE);
    }

    /**
     * Hide option buttons
     */
    public void showLoading(){
        launchProgress.setVisibility(View.VISIBLE);
        manualIP.setVisibility(View.GONE);
        wifiSettings.setVisibility(View.GONE);
        help.setVisibility(View.GONE);
        // The overlay fields stay null until help has been clicked once, so they are only hidden
        // after that.
        if(hifidelioView != null){
            hifidelioView.setVisibility(View.GONE);
            ipView.setVisibility(View.GONE);
            wifiView.setVisibility(View.GONE);
            btnDismiss.setVisibility(View.GONE);
            imgViewArrow.setVisibility(View.GONE);
            imgViewArrow1.setVisibility(View.GONE);
            imgViewArrow2.setVisibility(View.GONE);
        }
    }

    /**
     * Method to show the result list on click.
     * @param view the source view of the click
     */
    public void imageButtonClicked(View view) {
        // Toggles the dialog without touching shown. After a manual hide, the observer does not
        // reopen it until the list has become empty and then filled again.
        if (devicesDialog.isShown()) {
            devicesDialog.hide();
        } else {
            devicesDialog.show();
        }
    }

    /**
     * Method to start the main activity after pressing the start button
     * @param view the source view of the click
     */
    public void startMainActivity(View view) {
        // The worker thread only posts back to handler, so MainActivity is started on the main
        // thread. optionRequire is set there so that returning to this screen restores the
        // options.
        showLoading();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(i);
                        optionRequire = true;
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Method to start the android settings.
     * @param view the source view of the click
     */
    public void wifiSettings(View view) {
        // The view's own context is used to launch the system Wi-Fi settings screen.
        Context context = view.getContext();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Method to open the ip address input dialog.
     * @param view
     */
    public void openInputDialog(View view) {
        // The dialog is given the manualIP button and the network prefix at construction.
        ipDialog.show();
    }

    /**
     * Method to start the next activity, where the connection is made.
     * @param ipAddress the ip address to connect to
     */
    public void startMainActivity(final View view, final String ipAddress) {
        // Hifidelio.isAvailable is called off the main thread. The result is handed back through
        // handler with a 1 ms delay, so everything that follows runs on the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean available = Hifidelio.isAvailable(ipAddress);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (available) {
                            SharedPreferences preferences = getSharedPreferences(PREF_NAME,
                                    Context.MODE_PRIVATE);
                            // Built with a null System, unlike the auto-connect path, and given
                            // the raw address rather than the normalized one.
                            PlayerFragment.hifidelio =  new Hifidelio(ipAddress, preferences, null);
                            PlayerFragment.hifidelio.waitForSystemUpdate();
                            lastIp = ipAddress;
                            SharedPreferences.Editor editor = preferences.edit();
                            if(!lastIp.startsWith("http://")){
                                lastIp = "http://" + lastIp;
                            }
                            if(!lastIp.endsWith("/")){
                                lastIp += "/";
                            }
                            editor.putString("lastIP", lastIp);
                            editor.commit();
                            // Calls the one-argument overload, which shows loading and starts
                            // MainActivity.
                            startMainActivity(view);
                        } else {
                            // On failure, a toast with the invalid_ip string is shown and the
                            // option buttons come back so the user can retry.
                            Toast.makeText(context, getString(R.string.invalid_ip), Toast.LENGTH_LONG).show();
                            showOptions();
                        }
                    }
                }, 1);
            }
        });
        t.start();
    }


}
