/*
 * Downloads an XML country list on a background thread and fills two parallel lists, one of URLs
 * and one of names in the chosen language, where the same index refers to the same entry. Callers
 * construct it, call fetchXML, wait until inProgress turns false, then read getNames and getURLs.
 * parseXMLAndStoreIt walks the pull-parser events, bumping an index at every URL start tag and
 * storing text under that index. A failed download clears inProgress and shows a short toast on
 * the main thread.
 */
package at.co.norlalor.hifidelio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXMLContinent {

	private String xmlPath;
	private String language;
	private InputStream stream;
	private XmlPullParserFactory xmlFactoryObject;
	/**
	 * Written on the fetch thread and read from others, hence volatile. parseXMLAndStoreIt sets it
	 * to false on both success and error, fetchXML when the download fails.
	 */
	public volatile boolean inProgress = true;
	
	/**
	 * Filled on the fetch thread; entry i of countryNames belongs to entry i of countryURLs.
	 */
	private ArrayList<String> countryNames = null;
	private ArrayList<String> countryURLs = null;
	private static final String LOGTAG = "WebRadioCountry";

	
	// List Entry
	static private final String COUNTRY = "COUNTRY";
	static private final String URL = "URL";
	
	// Attributes
	static private final String NAME = "NAME";
	static private final String ID = "ID";
	
	public HandleXMLContinent(String xmlPath, String language) {
		this.xmlPath = xmlPath;
		this.language = language;
		
		countryNames = new ArrayList<String>();
		countryURLs = new ArrayList<String>();
	}
	
	public void parseXMLAndStoreIt(XmlPullParser xpp) {
		try {
	        int event = xpp.getEventType();
	        String CurTag = null;
	        // Starts at -1 so the first URL tag moves it to 0.
	        int index = -1;
	        while (event != XmlPullParser.END_DOCUMENT) {
	            switch (event) {
	                case XmlPullParser.START_DOCUMENT:
	                    Log.d(LOGTAG, "Start document");
	                    break;
	                case XmlPullParser.END_DOCUMENT:
	                    Log.d(LOGTAG, "End document");
	                    break;
	                case XmlPullParser.START_TAG:
	                    CurTag = xpp.getName();
	                    // Each URL start tag opens a new entry; a name read later in the same
	                    // entry lands at this same index.
	                    if(xpp.getName().equals(URL) ) {
	                    	index++;
	                    }
	                    break;
	                case XmlPullParser.TEXT:
	                    String s = xpp.getText();
	                    if(!xpp.isWhitespace()) {
	                    	// Whitespace-only text between tags is skipped above, so only real URL
	                    	// content is stored.
	                    	if(CurTag.equals(URL)) {
	                    		Log.d(LOGTAG, s+" added on "+index);
	                    		countryURLs.add(index, s);
	                    	}
	                    	// The name is taken from the tag whose name equals the language string
	                    	// passed to the constructor.
	                    	if(CurTag.equals(language)) {
	                    		Log.d(LOGTAG, s+" added on "+index);
	                    		countryNames.add(index, s);
	                    	}
	                    }
	                    break;
	            	}
	            event = xpp.next();
	        }
			// Cleared only after the loop reaches the end, so both lists are complete when a
			// waiting caller sees false.
			inProgress = false;
		} catch(Exception e) {
            e.printStackTrace();
            inProgress = false;
        }
    }
	
	/*
	 * Method that converts Stream to String
	 */
	private static String convertStreamToString(InputStream is)
	{
	    // The "\\A" delimiter makes the whole stream one token; an empty stream throws
	    // NoSuchElementException and yields "".
	    String s = "";
	    try {
	    	s = new Scanner(is).useDelimiter("\\A").next();
	    } catch (NoSuchElementException e) {
		    return s;
	    }

	    return s;
	}
	
	public void fetchXML() {
		// Network access is not allowed on Android's main thread, so the download and parse run
		// here.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try { 
					URL url = new URL(xmlPath);
					HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
					// Reading may wait 5 seconds and connecting 8 seconds before an exception ends
					// the fetch.
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(8000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Starts the query
					conn.connect();
					stream = conn.getInputStream();
	
					xmlFactoryObject = XmlPullParserFactory
					.newInstance();
					XmlPullParser myparser = xmlFactoryObject
					.newPullParser();
					myparser.setFeature(
							XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					// A null encoding lets the parser detect it from the document.
					myparser.setInput(stream, null);
			parseXMLAndStoreIt(myparser);
	
		} catch (Exception e) {
		// Cleared first so waiting callers stop even when no toast can be shown.
		inProgress = false;
		if(MainActivity.ctx != null) {
				// Toasts have to be shown on the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.ctx, "Error while parsing xml!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} finally {
			try {
				// The stream is closed whether parsing succeeded or failed; errors while closing
				// are ignored.
				if(stream != null) {
					stream.close();
				}
			} catch (IOException e2) {
					
			}
		}
			}
		});

		thread.start();
    }
	
	/**
	 * Returns the live list that the fetch thread fills.
	 */
	public ArrayList<String> getNames() {
		return countryNames;
	}
	
	public ArrayList<String> getURLs() {
		return countryURLs;
	}
}
