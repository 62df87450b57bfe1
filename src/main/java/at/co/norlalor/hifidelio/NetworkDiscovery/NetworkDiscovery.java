package at.co.norlalor.hifidelio.NetworkDiscovery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Class to handle discovery of nabucco servers in the network
 */
@SuppressLint("HandlerLeak")
public class NetworkDiscovery {
	private final String TAG = "NSD_DISCOVERY_TAG";
	/**
	 * All HTTP services on the local link are browsed; nabucco servers are picked out by name in
	 * the listener.
	 */
	private final String SERVICE_TYPE = "_http._tcp.local.";
	private final String SERVICE_NAME = "nabucco-web-interface";
	private volatile JmDNS jmDNS;
	private volatile Thread networkDiscoveryThread;
	private WifiManager.MulticastLock lock;
	private Context context;
	private ArrayList<DetailsListItem> details;
	private HashMap<String, String> serverNames;
	private Handler handler;

	/** The flag indicating if the discovery thread is running */
	private volatile boolean threadRunning = false;

	/** The flag to indicate a working wlan connection */
	private volatile boolean wifiConnection = false;

	/** The flag to indicate if the discovery should be stopped */
	private volatile boolean stopped = false;

	/** The IP address of the device found via WLAN */
	private InetAddress addr = null;

	/** The net-prefix found via WLAN */
	private InetAddress localAddress = null;

	/**
	 * The ServiceListener which listens on new or removed nabucco servers
	 * Any change rebuilds the details list and notifies the handler
	 */
	private ServiceListener serviceListener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent event) {
			// Only services whose name contains SERVICE_NAME are resolved; the resolution arrives
			// later in serviceResolved.
			if (event.getName().contains(SERVICE_NAME)) {
				Log.d(TAG, "Service added! ");
				jmDNS.requestServiceInfo(event.getType(), event.getName());
			}
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			Log.d(TAG, "Service resolved! ");

			// The whole list is rebuilt from JmDNS's current view rather than appending the single
			// event, so a server resolved twice appears once.
			ServiceInfo[] infos = jmDNS.list(SERVICE_TYPE);

			// details is the list the UI shows; the new items are collected here on the JmDNS thread
			// and handed to the UI thread, which is then told to refresh by message 0.
			final ArrayList<DetailsListItem> found = new ArrayList<DetailsListItem>();
			// collect all nabucco services found in the network
			for (ServiceInfo info : infos) {
				if (info.getQualifiedName().contains(SERVICE_NAME) && info.getInetAddresses().length > 0) {
					// Only the first address of a service is used; a service without one yet is skipped.
					String ipAddress = info.getInetAddresses()[0].getHostAddress();

					// sync service name and ip address in first mapping
					String name = info.getServer();
					// A host like "box.local." becomes "box" and is remembered for its IP; without
					// that suffix the remembered name is used, which is null for an unseen IP.
					int idx = name.indexOf(".local.");
					if(idx > 0)
					{
						name = name.substring(0, idx);
						serverNames.put(ipAddress, name);
					} else {
						name = serverNames.get(ipAddress);
					}

					DetailsListItem item = new DetailsListItem(name, ipAddress);
					found.add(item);
				}
			}
			show(found);
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			Log.d(TAG, "Service removed!");
			// Same rebuild as in serviceResolved; the removed service no longer appears in the
			// JmDNS listing, so it drops out.
			ServiceInfo[] infos = jmDNS.list(SERVICE_TYPE);

			final ArrayList<DetailsListItem> found = new ArrayList<DetailsListItem>();
			// collect all nabucco services still found in the network
			for (ServiceInfo info : infos) {
				if (info.getQualifiedName().contains(SERVICE_NAME) && info.getInetAddresses().length > 0) {
					String ipAddress = info.getInetAddresses()[0].getHostAddress();

					// sync service name and ip address in first mapping
					String name = info.getServer();
					int idx = name.indexOf(".local.");
					if(idx > 0)
					{
						name = name.substring(0, idx);
						serverNames.put(ipAddress, name);
					} else {
						name = serverNames.get(ipAddress);
					}

					DetailsListItem item = new DetailsListItem(name, ipAddress);
					found.add(item);
				}
			}
			show(found);
		}
	};

	/** Hands the servers found on the JmDNS thread to the UI thread's list, then asks it to refresh. */
	private void show(final ArrayList<DetailsListItem> found) {
		handler.post(new Runnable() {
			public void run() {
				details.clear();
				details.addAll(found);
			}
		});
		handler.sendEmptyMessage(0);
	}

	/**
	 * Constructs the network discover service.
	 * @param handler	the UI-handler, handling messages from the discovery thread
	 * @param list		the data-structure holding all discovered items
	 * @param context	the context to obtain WLAN Manager
	 */
	public NetworkDiscovery(Handler handler, ArrayList<DetailsListItem> list, Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		int ipAddress = wm.getConnectionInfo().getIpAddress();

		byte[] byteaddr = new byte[] { (byte) (ipAddress & 0xff),
				(byte) (ipAddress >> 8 & 0xff),
				(byte) (ipAddress >> 16 & 0xff),
				(byte) (ipAddress >> 24 & 0xff) };

		try {
			this.localAddress = InetAddress.getByAddress(byteaddr);
		} catch (UnknownHostException ex) {
			this.localAddress = null;
		}


		this.context = context;
		this.details = list;
		this.serverNames = new HashMap<String, String>();
		this.handler = handler;
	}

	/**
	 * Starts network discovery.
	 */
	public void startDiscovery() {
		// Cleared first so a thread started after endDiscovery does not exit its loop at once.
		stopped = false;
		if (!threadRunning) {
			networkDiscoveryThread = new Thread(new Runnable() {
				public void run() {
					details.clear();
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// Create discovery lock
					lock = wifi.createMulticastLock("mylockthereturn");
					lock.setReferenceCounted(true);
					lock.acquire();
					int wifistate = wifi.getWifiState();
					WifiInfo info = wifi.getConnectionInfo();
					int ipAddress = info.getIpAddress();
					// The dialog is posted to the UI handler because this runs on the discovery
					// thread; discovery still continues if an address exists.
					if( (wifistate != WifiManager.WIFI_STATE_ENABLED) && (wifistate != WifiManager.WIFI_STATE_ENABLING) )
					{
						Log.e(TAG,"NO WIFI CONNECTION!");
						handler.postDelayed(new Runnable(){

							@Override
							public void run() {
								MainActivity.showNoConnectionDialog(context);
								wifiConnection = false;
							}

						}, 10);
					}

					// An address of 0 means no IP is assigned; the thread then ends without JmDNS,
					// and threadRunning stays true until endDiscovery.
					if(ipAddress != 0)
					{
						wifiConnection = true;

						// convert integer ip address to byte array
						byte[] byteaddr = new byte[] { (byte) (ipAddress & 0xff),
								(byte) (ipAddress >> 8 & 0xff),
								(byte) (ipAddress >> 16 & 0xff),
								(byte) (ipAddress >> 24 & 0xff) };
						try {
							addr = InetAddress.getByAddress(byteaddr);
							Log.i(TAG, "IP Address:" + addr.getHostAddress());
						} catch (UnknownHostException e) {
							Log.d(TAG, e + "");
						}
						try {
							// Binding JmDNS to the WLAN address makes it listen on that interface.
							jmDNS = JmDNS.create(addr);
							jmDNS.addServiceListener(SERVICE_TYPE,
									serviceListener);
						} catch (IOException e) {
							Log.e(TAG, e + "");
						}

						// polling for termination; a thread replaced by a later startDiscovery ends too
						while(!stopped && networkDiscoveryThread == Thread.currentThread())
						{
							try
							{
								Thread.sleep(1000);
							} catch(InterruptedException ex){ };
						}
					}
				}
			});
			threadRunning = true;
			networkDiscoveryThread.start();
		}
	}

	/**
	 * Ends the network discover by terminating the discovery thread.
	 */
	public void endDiscovery() {
		stopped = true;
		// jmDNS is only set up when a wifi connection was found and JmDNS could be created
		if(wifiConnection && jmDNS != null)
		{
			jmDNS.removeServiceListener(SERVICE_TYPE, serviceListener);
			try {
				jmDNS.close();
			} catch (IOException e) {
			}
		}
		if (lock != null) {
			lock.release();
		}
		// Allows the next startDiscovery to spawn a new thread.
		threadRunning = false;
	}

	/**
	 * Gets the current network prefix.
	 *
	 * @return the network prefix
	 */
	public String networkPrefix(){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		int ipAddress = info.getIpAddress();

		byte[] byteaddr = new byte[] { (byte) (ipAddress & 0xff),
				(byte) (ipAddress >> 8 & 0xff),
				(byte) (ipAddress >> 16 & 0xff),
				(byte) (ipAddress >> 24 & 0xff) };

		try {
			localAddress = InetAddress.getByAddress(byteaddr);
		} catch (UnknownHostException ex) {
			return "";
		}
		return localAddress.getHostAddress();
	}
}
