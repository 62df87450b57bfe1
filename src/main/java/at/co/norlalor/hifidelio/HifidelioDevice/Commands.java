/*
 * Sends control requests to the device over HTTP, each on its own background thread, by posting to
 * address + "ccom.php?com=<command>". simpleCommand handles the argument-free and one-argument
 * commands and ignores the response. requestStats parses two temperatures into the stats field and
 * then notifies the Handler, after which getStats returns them. The playlist and speaker-volume
 * request methods only post their Handler message; the matching getters return fixed values.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Commands {

	private String address;
	private Handler handler;
	/**
	 * Written by the requestStats worker thread and read by getStats. It is null until the first
	 * successful stats response. Index 0 holds the "m/b temp" value and index 1 the "cpu temp"
	 * value.
	 */
	private double[] stats;

	public Commands(Handler handler, String address) {
		this.handler = handler;
		this.address = address;
	}

	public void requestPlaylist(String name) {
		handler.sendEmptyMessage(Hifidelio.PLAYLIST_NAME_RECEIVED);
	}

	public String getPlaylist() {
		return "";
	}

	public void requestSpeakerVolume() {
		handler.sendEmptyMessage(Hifidelio.SPEAKER_VOLUME_RECEIVED);
	}

	public int getSpeakerVolume() {
		return 0;
	}

	// ///////////////////////////////////////////////////////
	// simple commands (no return value, and just one argument:
	// ///////////////////////////////////////////////////////

	public void poweroff() {
		simpleCommand("poweroff", null);
	}

	public void r_start() {
		simpleCommand("r_start", null);
	}

	public void r_stop() {
		simpleCommand("r_stop", null);
	}

	public void reboot() {
		simpleCommand("reboot", null);
	}

	/**
	 * Uses the same "r_start" command as r_start() but passes the URL as its argument.
	 */
	public void p_radio(String URL) {
		simpleCommand("r_start", URL);
	}

	public void setSpeakerVolume(int volume) {
		// The int is sent as its decimal text, so 40 becomes "40".
		simpleCommand("setSpeakerVol", volume + "");
	}

	public void speaker(boolean power) {
		String arg = power ? "on" : "off";
		simpleCommand("speaker", arg);
	}

	public void ssh(boolean power) {
		String arg = power ? "on" : "off";
		simpleCommand("ssh", arg);
	}

	public void requestStats() {
		// Network I/O runs off the calling thread. The result comes back only through the stats
		// field and the STATS_RECEIVED message.
		Thread requestStats = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream is = null;

				String result = "";

				HttpParams httpParameters = new BasicHttpParams();
				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);
				// address is concatenated without a separator, so it must already end with "/" for
				// the path to be well-formed.
				HttpPost httppost = new HttpPost(address + "ccom.php?com=stats");
				httppost.setHeader("Content-type", "application/json");
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Rebuilds the body line by line with "\n" endings before JSON parsing.
						// The line breaks do not affect the JSONObject parse.
						sb.append(line + "\n");
					}
					result = sb.toString();
					JSONObject obj = new JSONObject(result);
					double[] newStats = new double[2];
					newStats[0] = obj.getDouble("m/b temp"); //yes, you have to check this string. spaces and upper or lowercase is important!
					newStats[1] = obj.getDouble("cpu temp");
					stats = newStats;
					// Sent only after both values are stored. A missing key throws before this
					// line, so stats is not replaced and no message is posted.
					handler.sendEmptyMessage(Hifidelio.STATS_RECEIVED);
					
				} catch (Exception e) {
					// Any failure, whether network, JSON syntax or a missing key, ends the thread
					// with no Handler message. A caller waiting for STATS_RECEIVED then gets
					// nothing, and stats keeps its previous value.
					return;

				} finally {
					try {

						if (is != null)
							is.close();
					} catch (Exception e) {
					}
					// Each call creates its own client, so its connection manager is shut down
					// here on every path, including the early return.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
		});
		requestStats.start();
	}
	
	/**
	 * Returns the array stored by the last successful requestStats, or null if none has succeeded
	 * yet. It should be read after STATS_RECEIVED arrives.
	 */
	public double[] getStats() {
		return stats;
	}

	/**
	 * Fire-and-forget request. The response is read fully but not used, and failures are dropped
	 * silently. The value is appended URL-encoded, e.g. setSpeakerVolume(40) posts
	 * "ccom.php?com=setSpeakerVol&arg1=argument=40".
	 */
	private void simpleCommand(final String simpleCommand, final String value) {
		Thread simpleCmd = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream is = null;

				String result = "";

				HttpParams httpParameters = new BasicHttpParams();
				DefaultHttpClient httpclient = new DefaultHttpClient(
						httpParameters);
				HttpPost httppost = null;
				// A null value means no "arg1" parameter. This is how poweroff, reboot, r_start
				// and r_stop are sent.
				if (value == null) {
					httppost = new HttpPost(address + "ccom.php?com="
							+ simpleCommand);
				} else {
					String arg = value;
					try {
						// If UTF-8 encoding is unavailable, the raw value is sent unencoded.
						arg = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					httppost = new HttpPost(address + "ccom.php?com="
							+ simpleCommand + "&arg1=argument=" + arg);
				}
				httppost.setHeader("Content-type", "application/json");
				try {
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					result = sb.toString();

				} catch (Exception e) {
					// Failures are dropped; the finally block still closes the stream and shuts
					// down the client.
					return;

				} finally {
					try {
						if (is != null)
							is.close();
					} catch (Exception e) {
					}
					httpclient.getConnectionManager().shutdown();
				}
			}
		});
		simpleCmd.start();
	}
}
