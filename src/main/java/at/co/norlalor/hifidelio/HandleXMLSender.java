/*
 * Downloads an XML document over HTTP on a background thread and collects the text of its NAME and
 * URL elements into two parallel lists. fetchXML opens a GET connection, builds a pull parser
 * without namespace handling over the response stream, and hands it to parseXMLAndStoreIt. Each
 * NAME start tag advances a shared index, so a NAME text and the URL text that follows it land at
 * the same position in both lists. inProgress starts true and is cleared when parsing reaches the
 * end of the document or when any exception is caught. getNames and getURLs return the live lists
 * that the worker thread fills.
 */
package at.co.norlalor.hifidelio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleXMLSender {
	
	private static final String LOGTAG = "WebRadioCountry";
	
	private XmlPullParserFactory xmlFactoryObject;
	
	private String xmlPath;
	
	/**
	 * Volatile, so another thread reading this flag sees the worker thread's write without further
	 * locking.
	 */
	public volatile boolean inProgress = true;
	
	private ArrayList<String> countryNames = null;
	
	private ArrayList<String> countryURLs = null;
	
	private static final String NAME = "NAME";
	
	private static final String URL = "URL";
	
	
	public HandleXMLSender(String xmlUrl) {
		
		this.xmlPath = xmlUrl;
		
		countryNames = new ArrayList<String>();
		countryURLs = new ArrayList<String>();
	}

	public  void parseXMLAndStoreIt(XmlPullParser myParser) {
		try {
			
			int event = myParser.getEventType();
			
			String CurTag = null;
			
			// ArrayList Index
			int index= -1;
			
			while (event != XmlPullParser.END_DOCUMENT)
			{
			 switch (event)
			 {
			  case XmlPullParser.START_DOCUMENT:
			      Log.d(LOGTAG, "Start document");
			      break;
			  case XmlPullParser.END_DOCUMENT:
				  Log.d(LOGTAG, "End document");
			      break;
			  case XmlPullParser.START_TAG:
		        // Holds the most recent start tag and is not reset by end tags, so the text that
		        // follows is attributed to this tag.
		        CurTag = myParser.getName();
		        
		        //Wenn ein neuer Country-Name gefunden wurde, so wir der Index erhöht!
		        if(myParser.getName().equals(NAME)) {
		        	index += 1;
		        }
		        
			    break;
			  case XmlPullParser.TEXT:
		    	  
		    	  String CurrentValue = myParser.getText();
		    	
				  // Skips the whitespace-only text between elements, which would otherwise be
				  // stored as empty entries.
				  if (!myParser.isWhitespace()) {

					 if(CurTag.equals(URL)) {
						 
						 Log.d(LOGTAG, CurrentValue + " added on " + index);

						 //Store URL to right country
						 countryURLs.add(index, CurrentValue);
					 }

					 if(CurTag.equals(NAME)) {
						 
						 Log.d(LOGTAG, CurrentValue + " added on " + index);
						 
						 //Store Country Name to right array index
						 countryNames.add(index, CurrentValue);
					 }
				 }
				 
				 
			      break;
			 }
			 
			 // next() joins text and entity references into one TEXT event and skips comments.
			 event = myParser.next();        
			}
			// Reached only after END_DOCUMENT, so the lists are complete once this flag is false
			// without an exception.
			inProgress = false;
		} catch (Exception e) {
			e.printStackTrace();
			inProgress = false;
		}
		
	}
	
	private static String convertStreamToString(InputStream is) {
	    try {
	        // The \A delimiter matches only at the start of input, so next() returns the whole
	        // stream; an empty stream throws and yields "".
	        return new Scanner(is).useDelimiter("\\A").next();
	    } catch (NoSuchElementException e) {
	        return "";
	    }
	}
	
	public void fetchXML() {
		// Network work runs on its own thread because Android rejects network calls on the main
		// thread.
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				 try {
			            URL url = new URL(xmlPath);
			            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			            conn.setReadTimeout(5000 /* milliseconds */);
			            conn.setConnectTimeout(8000 /* milliseconds */);
			            conn.setRequestMethod("GET");
			            conn.setDoInput(true);
			            conn.connect();
			            InputStream stream = conn.getInputStream();
			      
			            xmlFactoryObject = XmlPullParserFactory.newInstance();
			            XmlPullParser myparser = xmlFactoryObject.newPullParser();
			      
			            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			            // A null encoding lets the parser take the charset from the XML
			            // declaration.
			            myparser.setInput(stream, null);
			      
			            parseXMLAndStoreIt(myparser);
			      
			            stream.close();
				 } catch (Exception e) {
					// Connection or parser setup failures also clear the flag, so code waiting on
					// it does not wait forever.
					inProgress = false;
					// Toasts have to be shown on the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(MainActivity.ctx,"Error while parsing xml!", Toast.LENGTH_SHORT).show();
						}
					});
				 }
				
			}
		});
		thread.start();
	}
	
	public ArrayList<String> getNames() {
		return countryNames;
	}
	
	public ArrayList<String> getURLs() {
		return countryURLs;
	}
}
