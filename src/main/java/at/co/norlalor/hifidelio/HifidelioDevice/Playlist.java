/*
 * Fetches the device's play queue over HTTP on background threads and turns each JSON entry into a
 * SongEntry. readPlaylist does the request and parsing for both entry points. requestPlayQueue
 * swaps its result into newSongList, which getList then returns. setPlayqueue copies the result
 * into a caller-owned list on the handler's thread. The handler built in the constructor refreshes
 * the attached adapter whenever PLAY_QUEUE_RECEIVED arrives, and it has no adapter until
 * setPlayqueue has run.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.os.Handler;
import android.os.Message;

import at.co.norlalor.hifidelio.ListAdapterQueue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {
	
	/**
	 * Assigned in the constructor, so messages and posted runnables run on the thread that
	 * constructed this Playlist.
	 */
	private Handler handler;
	private String address;
	/**
	 * Volatile so getList on another thread sees the list the worker assigned; the reference is
	 * replaced as a whole, never mutated in place.
	 */
	private volatile ArrayList<SongEntry> newSongList = new ArrayList<SongEntry>();
	private ListAdapterQueue adapter;
	
	public Playlist(String address, Handler handler) {
		this.address = address;
		// A no-argument Handler binds to the Looper of the constructing thread, so construction
		// must happen on a thread that has one, usually the UI thread.
		this.handler = new Handler()
		{
			@Override
	        public void handleMessage(Message msg)
	        {
				switch(msg.what) {
				case Hifidelio.PLAY_QUEUE_RECEIVED:
					// no adapter is attached until setPlayqueue has been called
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				}
				super.handleMessage(msg);
	        }
	    };
	}
	
	/**
	 * Returns at once, and getList keeps returning the previous list until the worker thread
	 * finishes and swaps in the new one.
	 */
	public void requestPlayQueue() {
		final Thread playQueue = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	// A fresh list is assigned in one step, so a reader sees either the old list or
	        	// the complete new one, never a half-filled list.
	        	newSongList = readPlaylist();
	        }
	    });
		playQueue.start();
	}
	
	/**
	 * The queue is read on the worker thread, and the caller's list, which backs the adapter, is
	 * cleared and refilled on the handler's thread, so it keeps its old entries until then.
	 * Message 2 then asks the handler to refresh the adapter.
	 */
	public void setPlayqueue(ArrayList<SongEntry> songs, ListAdapterQueue adapter) {
		// Stored before the thread starts so the handler can already notify this adapter when the
		// refill message arrives.
		this.adapter = adapter;
		final Thread playQueue = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	final ArrayList<SongEntry> readSongs = readPlaylist();
	        	// The worker only reads; touching the adapter-backed list is deferred to the
	        	// handler's thread through this post.
	        	handler.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			// If the request failed, readSongs is empty and the caller's list ends up
	        			// empty rather than keeping stale entries.
	        			songs.clear();
	        			for(SongEntry song: readSongs) {
	        				songs.add(song);
	        			}
	        			handler.sendEmptyMessage(Hifidelio.PLAY_QUEUE_RECEIVED);
	        		}
	        	});
	        }
	    });
		playQueue.start();
	}
	
	/**
	 * Returns the shared reference itself, initially an empty list, so later requests do not
	 * change a list a caller already holds.
	 */
	public ArrayList<SongEntry> getList() {
		return newSongList;
	}
	
	/**
	 * Returns a non-null list on every path: all entries on success, and on a failure only those
	 * parsed before it, so an unreachable device yields an empty list.
	 */
	private ArrayList<SongEntry> readPlaylist() {
		ArrayList<SongEntry> playlist = new ArrayList<SongEntry>();
		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
        // The address is used as a plain prefix, so it has to end with a path separator for the
        // script name to be appended correctly.
        HttpPost httppost = new HttpPost(address+"plist.php");
        httppost.setHeader("Content-type", "application/json");
        InputStream inputStream = null;
        String result = null;
                
        try {
            HttpResponse response = httpclient.execute(httppost);           
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines; the JSON parser treats them as whitespace, so
                // the document parses the same.
                sb.append(line + "\n");
            }
            result = sb.toString();
            JSONObject jObject = new JSONObject(result);
            // A reply without a "playlist" array throws here, and the outer catch returns the
            // still-empty list.
            JSONArray jArray = jObject.getJSONArray("playlist");
            for(int i=0; i<jArray.length(); i++) {
            	try {
            	JSONObject oneObject = jArray.getJSONObject(i);
            	String file = ConfigCommands.tryGetStringFromJSON(oneObject, "file");
            	String lastModified = ConfigCommands.tryGetStringFromJSON(oneObject, "last-modified");
            	int time = ConfigCommands.tryGetIntFromJSON(oneObject, "time");
            	String album = ConfigCommands.tryGetStringFromJSON(oneObject, "album");
            	String disc = ConfigCommands.tryGetStringFromJSON(oneObject, "disc");
            	String albumArtist = ConfigCommands.tryGetStringFromJSON(oneObject, "albumartist");
            	String albumArtistSort = ConfigCommands.tryGetStringFromJSON(oneObject, "albumartistsort");
            	String date = ConfigCommands.tryGetStringFromJSON(oneObject, "date");
            	String musicbrainzAlbumArtistid = ConfigCommands.tryGetStringFromJSON(oneObject, "musicbrainz_albumartistid");
            	String musicbrainzAlbumid = ConfigCommands.tryGetStringFromJSON(oneObject, "musicbrainz_albumid");
            	String title = ConfigCommands.tryGetStringFromJSON(oneObject, "title");
            	String artist = ConfigCommands.tryGetStringFromJSON(oneObject, "artist");
            	String track = ConfigCommands.tryGetStringFromJSON(oneObject, "track");
            	String artistSort = ConfigCommands.tryGetStringFromJSON(oneObject, "artistsort");
            	String musicbrainzArtistid = ConfigCommands.tryGetStringFromJSON(oneObject, "musicbrainz_artistid");
            	String musicbrainzTrackid = ConfigCommands.tryGetStringFromJSON(oneObject, "musicbrainz_trackid");
            	int pos = ConfigCommands.tryGetIntFromJSON(oneObject, "pos");
            
            	// The first argument is the albumId, set to -1 here; the remaining values are
            	// passed in the constructor's order, not the order they were read.
            	SongEntry newSong = new SongEntry(-1, albumArtist, album, title, file, disc, track, lastModified, 
            			artist, artistSort, albumArtistSort, date, musicbrainzAlbumArtistid, musicbrainzAlbumid, 
            			musicbrainzArtistid, musicbrainzTrackid, time, pos);
            	playlist.add(newSong);
            	
        		// Sent once per parsed entry, so the handler may refresh the adapter several times
        		// during one read.
        		handler.sendEmptyMessage(Hifidelio.PLAY_QUEUE_RECEIVED);
            	} catch(JSONException je) {
            		// skip malformed entries
            	}
            }
            return playlist;
        } catch (Exception e) {
        } finally {
            // Closing errors are swallowed so they cannot replace the list being returned.
            try{if(inputStream != null)inputStream.close();}catch(Exception e){}
        }
        return playlist;
	}
	
}
