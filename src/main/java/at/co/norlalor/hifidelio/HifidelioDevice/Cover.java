/*
 * Fetches cover images over HTTP POST from scripts under a base address and fits them for display.
 * requestCover downloads the current song's cover on a new thread, downsamples it with
 * decodeSampledBitmapFromResourceMemOpt, trims a white frame with cropBorderFromBitmap, then
 * messages the handler, which puts currentCover into the app widget and the last ImageView passed
 * in. storeCover works on the calling thread and caches each album cover as a JPEG in the app's
 * private "cover" directory, named through fileEncode. It reads that file instead of the network
 * once it exists. Both paths share one HTTP client and fall back to the no_cover drawable.
 */
package at.co.norlalor.hifidelio.HifidelioDevice;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.CachedFileImageLoader;
import at.co.norlalor.hifidelio.PlayerAppWidget;
import at.co.norlalor.hifidelio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;

/**
 * Provides methods to get the cover of the current song and a cover for an album
 * */
public class Cover {
	 /**
	  * Decoded once, by the first Cover built, and shared by all instances; requestCover shows it
	  * when the download throws.
	  */
	 private static Bitmap emptyCover = null;
		/**
		 * The only message code handleMessage acts on; it is sent once per non-radio request,
		 * after success or failure.
		 */
		private static final int CURRENT_COVER_RECEIVED = 0;
		private static final int ALBUM_COVER_STORED = 1;
	    /**
	     * Written on the request thread and read in handleMessage on the handler's thread.
	     */
	    private Bitmap currentCover;
	    /**
	     * Holds the view from the latest requestCover call, so an older request that finishes late
	     * draws into the newer view.
	     */
	    private ImageView coverView;
	    private Handler handler;
	    private Bitmap albumCover;
	    
	    private DefaultHttpClient httpclient;
	    /**
	     * Script names are appended directly, so this must already end with the path separator.
	     */
	    private String address = "";
	    
	    public Cover(String address) {
	    	// requestCover and storeCover run on their own threads and share this client, so its
	    	// connection manager must serve several threads at once.
	    	httpclient = new DefaultHttpClient(new PoolingClientConnectionManager(), new BasicHttpParams());
	    	this.address = address;
	    	// MainActivity.ctx must be set before the first Cover is constructed.
	    	if (emptyCover == null)
	    		emptyCover = BitmapFactory.decodeResource(MainActivity.ctx.getResources(), R.drawable.no_cover);
	    	
	    	// A Handler made without a Looper binds to the constructing thread's looper, so the
	    	// constructor must run on a thread with one for handleMessage to touch views there.
	    	handler = new Handler() {
	    		@Override
	    		public void handleMessage(android.os.Message msg) {
	    			switch (msg.what) {
	    			case CURRENT_COVER_RECEIVED:
	    				PlayerAppWidget.setBitmap(currentCover);
	    				coverView.setImageBitmap(currentCover);
	    				break;
	    			}
	    			super.handleMessage(msg);
	    		};
	    	};
	    }
	    
	    
	    /**
	     * Returns at once; for radio it shows the radio icon and clears the widget bitmap without
	     * any request.
	     */
	    public void requestCover(final ImageView imgView, boolean isRadio) {
    		
	    	if (isRadio) {
    			imgView.setImageResource(R.drawable.ic_radio);
    			PlayerAppWidget.setBitmap(null);
    		} 
	    	else {
    			
    			this.coverView = imgView;
    			// Views not yet measured report 0, so the floor gives 128 by 128; the decode then
    			// targets 192 by 192.
    			final int width = Math.max(imgView.getWidth(), 128);
    			final int height = Math.max(imgView.getHeight(), 128);
    			
    			Thread coverRequest = new Thread(new Runnable() {
    				public void run() { 
    					// Create the POST request
    			    	HttpPost httppost = new HttpPost(address + "cover.php");
    			    	httppost.setHeader("Content-type", "application/json");
    			
    			    	InputStream inputStream = null;
    			    	try {
    			    		HttpResponse response = httpclient.execute(httppost);           
    			    		HttpEntity entity = response.getEntity();
    			    		inputStream = entity.getContent();
    			
    			    		currentCover = decodeSampledBitmapFromResourceMemOpt(inputStream, (int)(width * 1.5), (int)(height * 1.5));
    			    		
    			    		// If decoding returned null, this call throws on it and the catch
    			    		// below supplies emptyCover.
    			    		currentCover = cropBorderFromBitmap(currentCover);
    			    		
    			    		if (currentCover == null)
    			    			currentCover = CachedFileImageLoader.getDefaultCover(MainActivity.ctx.getResources(),
    			    						 									 		   R.drawable.no_cover, 
    			    						 									 		   width, 
    			    						 									 		   height);
    			
    			
    			    	} catch(Exception e) {
    			    		currentCover = emptyCover;
    			    	} finally {
    			    		// Sent in every case, so the view always gets currentCover, whether
    			    		// decoded, default or emptyCover.
    			    		handler.sendEmptyMessage(CURRENT_COVER_RECEIVED);
    			    		if (inputStream != null) {
    			    			try {
    			    				inputStream.close();
    			    			} catch (Exception squish) {}
    			    		}
    			    	}
    				}
    			});
    			coverRequest.start();
    		}
    	}
	    
	    
	    /**
	     * Blocks on the network when the file is missing, so callers must not run it on the UI
	     * thread.
	     */
	    public Bitmap storeCover(String interpret, String album) {
	    	String interpret_ = interpret;
	    	String album_ = album;
	    	// If encoding throws, the raw name is kept in the query.
	    	try {
	    		interpret_ = URLEncoder.encode(interpret, "UTF-8");
	    	} catch (UnsupportedEncodingException e) {}
	    	try {
	    		album_ = URLEncoder.encode(album, "UTF-8");
	    	} catch (UnsupportedEncodingException e) {}
	    	
	    	ContextWrapper cw = new ContextWrapper(MainActivity.ctx.getApplicationContext());
	        File directory = cw.getDir("cover", Context.MODE_PRIVATE);
	        FileOutputStream out = null;
	        // The file name is built from the raw names, not the URL-encoded ones. When the file
	        // already exists, no request is made and the stored file is read instead.
	        File pictureFile = new File(directory + "/" + fileEncode(interpret + "_" + album) + ".jpg"); 
	        
	        if (!pictureFile.exists()) {
	        	Log.i("IMAGE LOADING", "Image for Album " + album + " " + interpret + "is loading..." );
	        	// The query uses the encoded names, so "AC/DC" is sent as "AC%2FDC".
	        	HttpPost httppost = new HttpPost(address + "cover.php?type=3&artist=" + interpret_ + "&album=" + album_);
		    	httppost.setHeader("Content-type", "application/json");
		    	InputStream inputStream = null;
		    	try {
		    		HttpResponse response = httpclient.execute(httppost);           
		    		 
		    		HttpEntity entity = response.getEntity();
		    		 
		    		inputStream = entity.getContent();
		    		try {
		    			albumCover = decodeSampledBitmapFromResourceMemOpt(inputStream, 300, 300);
		    			if (albumCover != null)
		    				albumCover = cropBorderFromBitmap(albumCover);
		    			
		    			// A crop result under two pixels tall counts as missing and is replaced by
		    			// no_cover.
		    			if (albumCover == null || albumCover.getHeight() < 2) 
		    				albumCover = BitmapFactory.decodeResource(MainActivity.ctx.getResources(), 
		    														  R.drawable.no_cover);
		    			
		    			try {
		    				out = new FileOutputStream(pictureFile);
	    		      
		    				// A failed compress deletes the file, so the next call downloads again
		    				// instead of reading a broken cache entry.
		    				if ( !albumCover.compress(Bitmap.CompressFormat.JPEG, 90, out) ) {
		    					out.close();
		    					pictureFile.delete();
		    		        }
		    		      
		    			} 
		    			catch (Exception e) {
		    				Log.e("PICTURE STORAGE", "Problems occured loading " + interpret + " - " + album 
		    									     + "\nError message: " + e.getMessage());
		    			}
		    			finally {
		    				// The handler's switch has no case for 101, so this message only
		    				// reaches super.handleMessage.
		    				handler.sendEmptyMessage(101);
		    				if (out != null){
		    					try {
		    						out.close();
		    					} catch (Exception squish) {}
		    				}
		    			}
		    		} catch (OutOfMemoryError e) {}
		    	}
		    	catch (Exception e) {
		    		Log.e("IMAGE LOADING ERROR", String.valueOf(e.getMessage()));
		    	} finally {
		    		if (inputStream != null) {
		    			try {
		    				inputStream.close();
		    			} catch (Exception squish) {}
		    		}
		    	}
	        } else {
	        	// A cached file is decoded at full size; decodeFile gives null if it cannot be
	        	// read.
	        	albumCover = BitmapFactory.decodeFile(pictureFile.getPath());
	        }
	        
	        // albumCover is a field, so when the request throws before it is set, the previous
	        // call's bitmap is returned.
	        return albumCover;
	    }
	    
	    /**
	     * Turns a string into a file name: control and non-ASCII characters, '/', '?', '|', '\',
	     * '%' and a leading '.' become "%" plus hex, spaces and other dots become '_', and '&'
	     * becomes "AND". For example ".A B" gives "%2eA_B".
	     */
	    public static String fileEncode(String path)
	    {
	        StringBuilder buf = new StringBuilder();
	        for (int i = 0; i < path.length(); i++)
	        {
	            char ch = path.charAt(i);
	            if (ch < 0x20 || ch >= 0x7f
	                || ch == '/' 
	                || ch == '?' || ch == '|' || ch == '\\' 
	                || (ch == '.' && i == 0) 
	                || ch == '%') 
	            {
	                buf.append('%');
	                // Pads codes below 0x10 to two hex digits, so a tab becomes "%09".
	                if (ch < 0x10)
	                    buf.append('0');
	                buf.append(Integer.toHexString(ch));
	            } 
	            else if (ch == 228) { //ä
	            	buf.append("ae");
	            }
	            else if (ch == 246) {  //ö
	            	buf.append("oe");
	            }
	            else if (ch == 252) {  //ü
	            	buf.append("ue");
	            }
	            else if (ch == 196) {  //Ä
	            	buf.append("Ae");
	            }
	            else if (ch == 214) {  //Ö
	            	buf.append("Oe");
	            }
	            else if (ch == 220) {  //Ü
	            	buf.append("Ue");
	            }
	            else if (ch == 38) { // &
	            	buf.append("AND");
	            }
	            else if (ch == ' ' || ch == '.') 
	                buf.append('_');
	            else 
	                buf.append(ch);
	        }
	        return buf.toString();
	    }



	    /**
	     * Reads the whole stream into memory, decodes only the bounds, then decodes again with a
	     * power-of-two sample size. It returns null for tiny bodies or on any exception or
	     * OutOfMemoryError.
	     */
	    public static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int reqWidth, int reqHeight) {
	    	 
	    	int maxWidth = Math.max(reqWidth, 128);
	    	int maxHeight = Math.max(reqHeight, 128);
	    	
	        byte[] byteArr = new byte[0];
	        byte[] buffer = new byte[1024];
	        int len;
	        int count = 0;

	        try {
	                while ((len = inputStream.read(buffer)) > -1) {
	                    if (len != 0) {
	                        if(count + len > byteArr.length) {
	                            // Grows to twice the needed size, so the array's length can exceed
	                            // count, the number of bytes actually filled.
	                            byte[] newbuf = new byte[(count + len) * 2];
	                            java.lang.System.arraycopy(byteArr, 0, newbuf, 0, count);
	                            byteArr = newbuf;
	                        }

	                        java.lang.System.arraycopy(buffer, 0, byteArr, count, len);
	                        count += len;
	                    }
	                }
	                
	                // Checks capacity, not count: a 600-byte body read in one chunk gives a
	                // 1200-byte array and passes, while 400 bytes gives 800 and returns null.
	                if (byteArr.length < 1000)
	                	return null;
	                
	                final BitmapFactory.Options options = new BitmapFactory.Options();
	                // This pass only fills outWidth and outHeight; no pixels are allocated.
	                options.inJustDecodeBounds = true;
	                BitmapFactory.decodeByteArray(byteArr, 0, count, options);
	                
	                options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
	                
	                // Decode bitmap with inSampleSize set
	                options.inJustDecodeBounds = false;
	                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            
	                return BitmapFactory.decodeByteArray(byteArr, 0, count, options);
	        } catch (Exception exc) {
		    	Log.e("BITMAP ERROR", String.valueOf(exc.getMessage()));
		    } catch (OutOfMemoryError out) {
		    	Log.e("OUTOFMEMORY", out.getMessage());
		    }
		    
		    return null;
	    }
	    
	    /**
	     * Doubles the factor while both halved dimensions divided by it stay above the request.
	     * For a 1000 by 1000 image and 192 by 192: 500 > 192 gives 2, 250 > 192 gives 4, 125
	     * stops, so 4 is returned and the image decodes at 250 by 250.
	     */
	    public static int calculateInSampleSize(
	             BitmapFactory.Options options, int reqWidth, int reqHeight) {
	         // Raw height and width of image
	         final int height = options.outHeight;
	         final int width = options.outWidth;
	         int inSampleSize = 1;
	
	         // Images already within the request keep factor 1 and are never upscaled.
	         if (height > reqHeight || width > reqWidth) {
	
	             // Calculate ratios of height and width to requested height and width
	             final int halfHeight = height / 2;
	             final int halfWidth = width / 2;
	
	             // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	             // height and width larger than the requested height and width.
	             while ((halfHeight / inSampleSize) > reqHeight
	                     && (halfWidth / inSampleSize) > reqWidth) {
	                 inSampleSize *= 2;
	             }
	         }
	         return inSampleSize;   
	     }
	    
	    // Crops a white border from the bitmap, using the same border width on every side
	    public Bitmap cropBorderFromBitmap(Bitmap bmp) {
	    	// The result is one margin used on all four sides. It starts at the largest margin that
	    	// still leaves a pixel, top sets it, and each later scan only looks inside it, so it can
	    	// only shrink and the crop stays inside the image.
	    	int border = 0;
	    	int width = bmp.getWidth();
	    	int height = bmp.getHeight();
	    	int i = 0;
	    	int j = 0;
	    	
	    	// Holds every pixel, width times height ints, alongside the bitmap itself.
	    	int pixels[] = new int[width * height];
	    	
	    	int cropper = Color.WHITE;
	    	
	    	bmp.getPixels(pixels, 0, width, 0, 0, width, height);
	    	
	    	// top
	    	border = (Math.min(width, height) - 1) / 2;
	    	// The first non-white pixel's index divided by width is its row; with width 100, index
	    	// 350 gives a border of 3.
	    	for (i = 0; i < width * border; ++i) {
	    		if (pixels[i] != cropper && !sameColor(cropper, pixels[i])) {
	    			border = i/width;
	    			break;
	    		}
	    	}
	    	
	    	// bottom
	    	for (i = width * height - 1; i >= width * (height - border); --i) {
	    		// Measures the row distance up from the bottom edge, so a mismatch in the last row
	    		// gives 0.
	    		if (pixels[i] != cropper && !sameColor(cropper, pixels[i])) {
	    			border = (height - 1 - i/width);
	    			break;
	    		}
	    	}
	    	
	    	// left
	    	for (i = 0; i < border; ++i) {
	    		for (j = 0; j < height; ++j) {
	    			// Setting border to i also ends the outer loop, since the next i fails i <
	    			// border.
	    			if (pixels[width * j + i] != cropper && !sameColor(cropper, pixels[width * j + i])) {
	    				border = i;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	// right
	    	for (i = width - 1; i >= width - border; --i) {
	    		for (j = 0; j < height; ++j) {
	    			// As on the left, the new border makes the outer condition fail on the next
	    			// column.
	    			if (pixels[width * j + i] != cropper && !sameColor(cropper, pixels[width * j + i])) {
	    				border = width - 1 - i;
	    				break;
	    			}
	    		}
	    	}
	    	
	    	java.lang.System.gc();
	    	
	    	// Leaves five pixels of frame on wide borders: 20 becomes 15, while 10 or less is cut
	    	// fully.
	    	if (border > 10)
	    		border -= 5;
	    	
	    	// The crop is centred, with the same border taken from the x and y origin and twice
	    	// from each size.
	    	return Bitmap.createBitmap(bmp, border, border, width - border * 2, height - border * 2);
	    }
	    
	    /**
	     * Compares the low three bytes of each colour by squared distance and ignores alpha.
	     * Against white, 0xFFF0F0F0 differs by 15 per channel, 675 in total, so it does not match;
	     * a difference of 9 per channel gives 243 and matches.
	     */
	    private boolean sameColor(int color1, int color2) {
	    	long r1 = color1 & 0xff;
	    	long g1 = (color1 >> 8) & 0xff;
	    	long b1 = (color1 >> 16) & 0xff;
	    	
	    	long r2 = color2 & 0xff;
	    	long g2 = (color2 >> 8) & 0xff;
	    	long b2 = (color2 >> 16) & 0xff;
	    	
	    	return ((((r2 - r1) * (r2 - r1))+ ((g2 - g1) * (g2 - g1)) + ((b2 - b1) * (b2 - b1))) < 300);
	    }	
}
