/*
 * Polls the device's status by reading JSON from a status script on a worker thread and storing
 * each value in a field. The values are then bundled into a HifidelioState, and STATUS_RECEIVED is
 * sent to the caller's handler. isLocked keeps a new request from starting while one is still
 * running, and it is cleared on both the success and the failure path. Callers request a poll,
 * wait for the message, and then read getHifidelioState or the individual getters.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class StateCommand {
	
	private String address;
	private Handler handler;
	
	/**
	 * Filled from the reply's "command" key.
	 */
	private String command;
	
	private int volume;
	private int repeat;
	private int random;
	private int single;
	private int consume;
	private int playlist;
	private int playlistlength;
	private int xfade;
	private long db_update;
	private double mixrampdb;
	private String diskstate;
	private String mixrampdelay;
	private String state;
	private boolean rplay;
	private String title;
	private String artist;
	private String album;
	private boolean isRadio;
	/**
	 * Empty unless the reply has a "name" key, which also sets isRadio.
	 */
	private String name = "";
	private int time;
	private double elapsed;
	
	/**
	 * Null until the first request succeeds; a failed request leaves the previous snapshot in
	 * place.
	 */
	private HifidelioState status;
	
	/**
	 * True from the start of a request thread until that thread either finishes or fails.
	 */
	private volatile boolean isLocked = false;
	
	public StateCommand(String address, Handler handler) {
		this.address = address;
		this.handler = handler;
	}
	
	/**
	 * A thread object is built on every call but started only when no request is running; the
	 * result arrives later through STATUS_RECEIVED.
	 */
	public void requestHifidelioState() {	
		final Thread statusCommand = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	InputStream inputStream = null;
	        	String result = null;
	        	
	        	try {
		        	String url = address+"stat.php";
		    		URL statusURL = new URL(url);
		    		HttpURLConnection urlConnection = (HttpURLConnection) statusURL.openConnection();
		    		// Connecting, and waiting for the reply, each give up after 5000 ms, and the
		    		// failure lands in the catch below.
		    		urlConnection.setConnectTimeout(5000);
		    		urlConnection.setReadTimeout(5000);
		    		// Opens the connection and throws on a failed connection or either 5000 ms
		    		// timeout, sending control to the catch.
		    		inputStream = urlConnection.getInputStream();
		    		
		            // json is UTF-8 by default
		            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		            StringBuilder sb = new StringBuilder();

		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            result = sb.toString();
		            JSONObject jObject = new JSONObject(result);
		            
		            volume = ConfigCommands.tryGetIntFromJSON(jObject, "volume");
		            repeat = ConfigCommands.tryGetIntFromJSON(jObject, "repeat");
		            random = ConfigCommands.tryGetIntFromJSON(jObject, "random");
		            single = ConfigCommands.tryGetIntFromJSON(jObject, "single");
		            consume = ConfigCommands.tryGetIntFromJSON(jObject, "consume");
		            playlist = ConfigCommands.tryGetIntFromJSON(jObject, "playlist");
		            playlistlength = ConfigCommands.tryGetIntFromJSON(jObject, "playlistlength");
		            xfade = ConfigCommands.tryGetIntFromJSON(jObject, "xfade");
		            mixrampdb = ConfigCommands.tryGetDoubleFromJSON(jObject, "mixrampdb");
		            mixrampdelay = ConfigCommands.tryGetStringFromJSON(jObject, "mixrampdelay");
		            state = ConfigCommands.tryGetStringFromJSON(jObject, "state");
		            rplay = ConfigCommands.tryGetBooleanFromJSON(jObject, "rplay");
		            diskstate = ConfigCommands.tryGetStringFromJSON(jObject, "diskstate");
		            db_update = ConfigCommands.tryGetLongFromJSON(jObject, "db_update");
		            command = ConfigCommands.tryGetStringFromJSON(jObject, "command");
		            // Missing title, artist or album keys fall back to "" rather than failing the
		            // whole poll.
		            try {
		            	title = jObject.getString("title");
		            } catch(JSONException e) {
		            	title = "";
		            }
		            try {
		            	artist = jObject.getString("artist");
		            } catch(JSONException e) {
		            	artist = "";
		            }
		            try {
		            	album = jObject.getString("album");
		            } catch(JSONException e) {
		            	album = "";
		            }
		            try {
		            	// The reply's "totaltime" key fills time, and a missing key gives 0.
		            	time = jObject.getInt("totaltime");
		            } catch(JSONException e) {
		            	time = 0;
		            }
		            try {
		            	elapsed = jObject.getDouble("elapsed");
		            } catch(JSONException e) {
		            	elapsed = 0;
		            }
		            // isRadio depends only on the key being present: a reply carrying "name", even
		            // an empty one, marks radio, while a reply without it gives name "" and
		            // isRadio false.
		            try {
		            	name = jObject.getString("name");
		            	isRadio = true;
		            } catch(JSONException e) {
		            	name = "";
		            	isRadio = false;
		            }
		            
		            status = new HifidelioState(volume, repeat, random, 
		            		single, consume, playlist, playlistlength, 
		            		xfade, db_update, mixrampdb, diskstate, 
		            		command, mixrampdelay, state, rplay, title, artist, album, time, elapsed, isRadio, name);
		            // Unlocked before the message is sent, so a handler reacting to
		            // STATUS_RECEIVED can start the next poll straight away.
		            isLocked = false;
		            handler.sendEmptyMessage(Hifidelio.STATUS_RECEIVED);
	        	} catch (Exception e) {
		        	// No message is sent on failure; fields assigned before the exception keep
		        	// their new values, while status keeps the old snapshot.
		        	isLocked = false;
		        } finally {
		            try{if(inputStream != null)inputStream.close();}catch(Exception e){}
		        }
	        }
	    });
		// Only a caller that finds the flag clear starts the thread; other calls return without
		// effect.
		if(!isLocked) {
			isLocked = true;
			statusCommand.start();
		}
	}
	
	/**
	 * Returns null before the first successful poll.
	 */
	public HifidelioState getHifidelioState() {
		return status;
	}

	/**
	 * The individual getters return the most recently stored field values, which can be ahead of
	 * the snapshot returned by getHifidelioState after a failed poll.
	 */
	public int getVolume() {
		return volume;
	}

	public int getRepeat() {
		return repeat;
	}

	public int getRandom() {
		return random;
	}

	public int getSingle() {
		return single;
	}

	public int getConsume() {
		return consume;
	}

	public int getPlaylist() {
		return playlist;
	}

	public int getPlaylistLength() {
		return playlistlength;
	}

	public int getXfade() {
		return xfade;
	}

	public double getMixrampdb() {
		return mixrampdb;
	}

	public String getMixrampdelay() {
		return mixrampdelay;
	}

	public String getState() {
		return state;
	}

	public boolean getRplay() {
		return rplay;
	}

	public String getDiskstate() {
		return diskstate;
	}

	public long getDb_update() {
		return db_update;
	}

	public String getCommand() {
		return command;
	}

}
