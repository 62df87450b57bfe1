/*
 * Shows album and artist cover bitmaps in ImageViews. It looks first in an in-memory LRU cache
 * keyed by the cover's file, then on disk, then asks PlayerFragment.hifidelio.storeCover or
 * downloads from a URL on a background AsyncTask. displayImage and displayArtistImage build the
 * file path, record it against the view in imageViews, show a shared default cover and start a
 * loader task. That task checks the mapping again before and after loading, so a view rebound to
 * another file in the meantime is left alone. The context, default bitmap and minimum size are
 * static and shared by all instances.
 */
package at.co.norlalor.hifidelio;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.Cover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CachedFileImageLoader {
    public Cover cover;
    /**
     * Every constructor call overwrites this, so the newest instance's context is the one all
     * instances and the static helpers use for resources.
     */
    public static Context context;

    /**
     * Built once by getDefaultCover and then returned to every caller, whatever size it asks for.
     */
    private static Bitmap defaultBitmap=null;
    /**
     * Wraps defaultBitmap; it is the first layer of each transition and what a view shows when a
     * load yields nothing.
     */
    private static Drawable defaultDrawable=null;

    /**
     * Minimum decode size for album covers; AlbumLoaderTask raises it to the largest view size
     * seen, so it only grows, e.g. a 200x150 view after a 64x64 start makes later requests at
     * least 200x150.
     */
    private static int stdWidth = 64;
    private static int stdHeight = 64;

    /**
     * Maps each ImageView to the file it should currently show; weak keys let discarded views drop
     * out, and the synchronized wrapper matters because loader tasks read it from background
     * threads.
     */
    private Map imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, File>());

    /**
     * Keyed by File, whose equals compares paths, so a File rebuilt from the same path string
     * finds the same entry.
     */
    private LruCache<File, Bitmap> memoryCache;
    private final int cacheSize;

    public CachedFileImageLoader(Context context) {
        CachedFileImageLoader.context = context;
        // maxMemory is in bytes and dividing by 1024 gives kilobytes, the unit sizeOf returns;
        // e.g. a 64 MB heap gives 65536 KB and a 4096 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        cacheSize = maxMemory / 16;

        memoryCache = new LruCache<File, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(File picture, Bitmap bitmap) {
                // Weighs each entry by its bitmap's size in kilobytes, so the limit is measured in
                // memory rather than entry count.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void displayImage(File directory, String interpret, String album, ImageView imageView) {
        // reset memory cache if too much data is cached
        if (imageViews.size() > cacheSize / 6 * 5) {
            // The threshold uses integer division on cacheSize: with 4096 it is 682 * 5 = 3410, so
            // past 3410 tracked views all mappings and cached bitmaps are dropped.
            imageViews.clear();
            memoryCache.evictAll();
            System.gc();
        }

        // Album covers live at directory/encoded(interpret_album).jpg; the same File is the memory
        // cache key and the imageViews tag, so the three must match.
        File picture = new File(directory + "/" + Cover.fileEncode(interpret + "_" + album) + ".jpg");

        // Registering before loading makes any older task bound to this view see a different file
        // and discard its result.
        imageViews.put(imageView, picture);

        // use drawable from memory cache if available
        if (picture != null) {
            Bitmap bitmap = memoryCache.get(picture);

            // A cached bitmap counts only with positive sides; otherwise the default cover is
            // shown and the file is loaded again.
            if (bitmap != null && bitmap.getHeight()>0 && bitmap.getWidth()>0) {
                imageView.setImageBitmap(bitmap);
            } else {
                // set default drawable while loading albumCover
                imageView.setImageBitmap(getDefaultCover(context.getResources(), R.drawable.no_cover, imageView.getWidth(), imageView.getHeight()));

                // The task gets the interpret and album so it can call storeCover when the file is
                // not on disk yet.
                loadAlbumCover(picture, interpret, album, imageView);
            }
        }
    }

    /**
     * imageUrl is the URL fetched when the artist picture is neither in memory nor on disk.
     */
    public void displayArtistImage(String imageUrl, String artist, ImageView imageView) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // Artist pictures always go to the app's private "cover" directory, named after the
        // encoded artist, whatever directory callers use for album covers.
        File directory = cw.getDir("cover", Context.MODE_PRIVATE);

        File picture = new File(directory + "/" + Cover.fileEncode(artist) + ".jpg");
        imageViews.put(imageView, picture);

        if (picture != null) {
            Bitmap bitmap = memoryCache.get(picture);

            if (bitmap != null && bitmap.getHeight()>0 && bitmap.getWidth()>0) {
                imageView.setImageBitmap(bitmap);
            } else {
                // set default drawable while loading albumCover
                imageView.setImageBitmap(getDefaultCover(context.getResources(), R.drawable.no_cover, imageView.getWidth(), imageView.getHeight()));

                // The URL is only fetched if the task finds no file on disk.
                loadArtistCover(picture, imageUrl, artist, imageView);
            }
        }
    }

    private void loadAlbumCover(File picture, String interpret, String album, ImageView imageView) {
        AlbumLoaderTask albumLoaderTask = new AlbumLoaderTask(imageView);

        // The File is passed as its path string because the task takes only String parameters;
        // doInBackground rebuilds the File from it.
        albumLoaderTask.execute(picture+"", interpret, album);
    }

    private void loadAlbumCover(File picture, String interpret, String album, ImageView imageView, String ref) {
        AlbumLoaderTask albumLoaderTask = new AlbumLoaderTask(imageView);
        
        //Start load AsyncTask
        albumLoaderTask.execute(picture+"", interpret, album, ref);
    }

    private void loadArtistCover(File picture, String imageUrl, String artist, ImageView imageView) {
        ArtistLoaderTask artistLoaderTask = new ArtistLoaderTask(imageView);

        artistLoaderTask.execute(picture+"", imageUrl, artist);
    }



    /**
     * Pairs a view with the file it was asked to show, so imageViewReused can tell whether the
     * view still wants that file.
     */
    public class ImageToLoad {
        public File location;
        public ImageView imageView;

        public ImageToLoad(File picture, ImageView imageView) {
            this.location = picture;
            this.imageView = imageView;
        }
    }
    
    /**
     * Loads one album cover off the UI thread, caches it, and hands a cross-fade from the default
     * cover to onPostExecute.
     */
    class AlbumLoaderTask extends AsyncTask<String, Void, TransitionDrawable> {
        private File picture = null;
        private Drawable drawable = null;
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private ImageToLoad albumToLoad;

        public AlbumLoaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected TransitionDrawable doInBackground(String... params) {
            int width;
            int height;

            picture = new File(params[0]);
            Bitmap bitmap = null;

            ImageView imageView = imageViewReference.get();
            albumToLoad = new ImageToLoad(picture, imageView);

            // Checking before decoding skips the work when the view has meanwhile been bound to
            // another cover.
            if (!imageViewReused(albumToLoad)) {
                // scale images to the view size, at least the standard size
                width = Math.max(imageView.getWidth(), stdWidth);
                height = Math.max(imageView.getHeight(), stdHeight);
                stdWidth = width;
                stdHeight = height;

                // An existing file is decoded at the view size; a missing one is requested from
                // storeCover with interpret and album, and only a result with positive sides is
                // scaled to exactly width by height, ignoring its aspect ratio.
                if (picture.exists())
                    bitmap = decodeSampledBitmapFile(picture, width, height);
                else {
                    bitmap = PlayerFragment.hifidelio.storeCover(params[1], params[2]);

                    // if something was returned, scale to correct size
                    if(bitmap!=null && bitmap.getHeight()>0 && bitmap.getWidth()>0)
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }

                if(bitmap != null) {
                    // Cached even when it came from storeCover, so the next displayImage for this
                    // cover is served from memory.
                    memoryCache.put(picture, bitmap);

                    // create BitmapDrawable out of bitmap and add it to the transition argument
                    Drawable[] drawables = new Drawable[2];
                    if(defaultDrawable==null)
                        defaultDrawable = new BitmapDrawable(context.getResources(), defaultBitmap);
                    drawables[0] = defaultDrawable;
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    drawables[1] = drawable;

                    // Layer 0 is the default cover and layer 1 the loaded one.
                    TransitionDrawable td = new TransitionDrawable(drawables);
                    // Enable cross fade from one drawable to another
                    td.setCrossFadeEnabled(true);

                    return td;
                } else return null;
            } return null;
        }

        @Override
        protected void onPostExecute(TransitionDrawable td) {
            // Runs on the UI thread and re-checks the mapping, since the view may have been
            // rebound while loading; a null result leaves the default cover shown.
            if (!imageViewReused(albumToLoad)) {
                if(td!=null) {
                    albumToLoad.imageView.setImageDrawable(drawable);
                    albumToLoad.imageView.setVisibility(View.VISIBLE);
                    td.startTransition(1);
                } else albumToLoad.imageView.setImageDrawable(defaultDrawable);

                super.onPostExecute(td);
            }
        }
    }
    
    /**
     * Loads an artist picture like AlbumLoaderTask does, but with a fixed 128-pixel minimum and,
     * when no file exists, a download from the given URL.
     */
    class ArtistLoaderTask extends AsyncTask<String, Void, TransitionDrawable> {
        private File picture = null;
        private Drawable drawable = null;
        private final WeakReference<ImageView> imageViewReference;
        private ImageToLoad imageToLoad;

        public ArtistLoaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected TransitionDrawable doInBackground(String... params) {
            int width;
            int height;

            picture = new File(params[0]);
            Bitmap bitmap = null;

            ImageView imageView = imageViewReference.get();
            imageToLoad = new ImageToLoad(picture, imageView);

            if (!imageViewReused(imageToLoad)) {
                // scale images to the view size, at least 128 pixels
                width = Math.max(imageView.getWidth(), 128);
                // Unlike album covers, this minimum is not stored back, so artist loads never
                // change stdWidth or stdHeight.
                height = Math.max(imageView.getHeight(), 128);

                if (picture.exists())
                    bitmap = decodeSampledBitmapFile(picture, width, height);
                else {
                    bitmap = getImageFromUrl(params[1], params[2]);

                    // if something was returned, scale to correct size
                    if(bitmap!=null && bitmap.getHeight()>0 && bitmap.getWidth()>0)
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }

                if(bitmap != null) {
                    memoryCache.put(picture, bitmap);

                    // create BitmapDrawable out of bitmap and add it to the transition argument
                    Drawable[] drawables = new Drawable[2];
                    // This task does not create defaultDrawable; it relies on the getDefaultCover
                    // call in displayArtistImage having built it.
                    drawables[0] = defaultDrawable;
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    drawables[1] = drawable;

                    TransitionDrawable td = new TransitionDrawable(drawables);
                    // Enable cross fade from one drawable to another
                    td.setCrossFadeEnabled(true);

                    return td;
                } else return null;
            } return null;
        }

        /**
         * Downloads and decodes the image at urlString, falls back to the bundled no_cover picture
         * when nothing decodes, and writes the result as the artist's JPEG so later loads find it
         * on disk. URL and I/O errors are swallowed; the return is then null if they came before
         * decoding.
         */
        private Bitmap getImageFromUrl(String urlString, String artist) {

            Bitmap bmp = null;
            try {
                // Load data from url (connect manually)
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream in = connection.getInputStream();
                // Decoded with a 300x300 target by Cover's sampling helper.
                bmp = Cover.decodeSampledBitmapFromResourceMemOpt(in, 300, 300);
                in.close();
                connection.disconnect();
                // if no cover was found use the default no_cover
                if(bmp == null || bmp.getHeight()==0)
                    bmp = BitmapFactory.decodeResource(MainActivity.ctx.getResources(), R.drawable.no_cover);

                // Only the width is checked and the target is a fixed square, e.g. a 600x400
                // result becomes 300x300.
                if(bmp.getWidth()>300)
                    bmp = Bitmap.createScaledBitmap(bmp, 300, 300, true);

                // store cover
                FileOutputStream out = null;
                try {
                    ContextWrapper cw = new ContextWrapper(MainActivity.ctx.getApplicationContext());
                    File directory = cw.getDir("cover", Context.MODE_PRIVATE);

                    File picture = new File(directory + "/" + Cover.fileEncode(artist) + ".jpg");
                    out = new FileOutputStream(picture);
                    // When compress reports failure the partial file is deleted, so a broken JPEG
                    // is not later taken for a stored picture.
                    if(!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        out.close();
                        picture.delete();

                    }
                } catch (Exception e) {
                    // Storage failures are only logged; the downloaded bitmap is still returned
                    // and shown.
                    Log.e("PICTURE STORAGE", "Problems occured loading " + urlString + "\nError message: " + e.getMessage());
                } finally {
                    try{
                    if(out!=null){
                        out.close();
                    }
                    } catch(Exception e){}
                }
            } catch (MalformedURLException e) {

            } catch (IOException e) {
            }

            return bmp;

        }

        @Override
        protected void onPostExecute(TransitionDrawable td) {
            if (!imageViewReused(imageToLoad)) {
                if(td!=null) {
                    imageToLoad.imageView.setImageDrawable(drawable);
                    imageToLoad.imageView.setVisibility(View.VISIBLE);
                    td.startTransition(1);
                } else imageToLoad.imageView.setImageDrawable(defaultDrawable);

                super.onPostExecute(td);
            }
        }
    }

    /**
     * True when the view has no recorded file or now maps to another one, meaning this task's
     * result is for an outdated request.
     */
    private boolean imageViewReused(ImageToLoad photoToLoad) {
        File tag = (File) imageViews.get(photoToLoad.imageView);
        return tag == null || !tag.equals(photoToLoad.location);
    }

    /**
     * Any exception, such as a missing file, is logged and turns into a null result, which the
     * tasks treat as no cover.
     */
    public static Bitmap decodeSampledBitmapFile(File picture, int reqWidth, int reqHeight) {
        Bitmap bitmap;
        try {
            InputStream is;
            // decode bitmap with inSampleSize set
            is = new FileInputStream(picture.getPath());
            bitmap = Cover.decodeSampledBitmapFromResourceMemOpt(is, reqWidth, reqHeight);
            is.close();
        } catch (Exception e) {
            bitmap = null;
            Log.e("BITMAP ERROR", e.getMessage());
        }

        return bitmap;
    }

    /**
     * The first call decodes the resource twice, first only its bounds to pick inSampleSize, then
     * the sampled pixels; that bitmap is kept and returned on all later calls whatever resId or
     * size is passed.
     */
    public static Bitmap getDefaultCover(Resources res, int resId, int reqWidth, int reqHeight) {
        // create default bitmap. set defaultBitmap whenever not equal to null and return in every further call
        if(defaultBitmap!=null) {
            return defaultBitmap;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // A view not yet laid out reports width 0, which calculateInSampleSize turns into a
            // sample size of 2.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            defaultBitmap = BitmapFactory.decodeResource(res, resId, options);

            if(defaultDrawable==null)
                defaultDrawable = new BitmapDrawable(context.getResources(), defaultBitmap);

            return defaultBitmap;
        }
    }

    /**
     * Returns 2 when either requested side is 0, 1 when the image already fits, otherwise the
     * larger rounded side ratio; e.g. a 1000x600 image for 200x200 gives max(round(3.0),
     * round(5.0)) = 5.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;

        if(reqWidth!=0 && reqHeight!=0) {
            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and width
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Choose the larger ratio as inSampleSize value
                inSampleSize = Math.max(heightRatio, widthRatio);
            } else {
                inSampleSize = 1;
            }
        }

        return inSampleSize;
    }

    /**
     * Recycles the cached bitmap and drops its entry; when nothing is cached, get returns null and
     * the exception is swallowed.
     */
    public void remove(File albumImage) {
        try {
            memoryCache.get(albumImage).recycle();
            memoryCache.remove(albumImage);
        } catch(Exception e){}
    }
}
