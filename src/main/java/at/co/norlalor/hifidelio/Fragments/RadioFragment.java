/*
 * Shows a world map image and turns a tap on it into a continent, then loads that continent's
 * station list off the main thread and opens a country list fragment. A tap is mapped from view
 * coordinates to bitmap pixels, the pixel's colour picks a group of continents, and the tap's
 * relative position picks one continent within that group. A background thread fills the static
 * handleXmlContinent and the title field, then a Handler on the main thread reads both to build
 * the RadioCountriesFragment. The options menu leads to favourites, which are read from the radio
 * database and shown in a RadioSenderFragment.
 */
package at.co.norlalor.hifidelio.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.HandleXMLContinent;
import at.co.norlalor.hifidelio.R;
import at.co.norlalor.hifidelio.database.radio.IRadioDataSource;
import at.co.norlalor.hifidelio.database.radio.IRadioEntry;

import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends Fragment {

    /**
     * Bundle keys under which RadioSenderFragment stores its title, station names and URLs in its
     * arguments.
     */
    public static final String ITEMS = "at.co.norlalor.aidaapp.MainActivity.ITEMS";
    public static final String URLS = "at.co.norlalor.aidaapp.MainActivity.URLS";
    public static final String TITLE = "at.co.norlalor.aidaapp.MainActivity.TITLE";

    private MainActivity mainActivity = null;

    /**
     * Written by the worker thread that a tap starts, and read by the main-thread Handler once
     * that thread's message arrives; each tap replaces it.
     */
    public static HandleXMLContinent handleXmlContinent;
    public static ArrayList<String> listContent;
    private String title;

    /**
     * Indexed by the region's ordinal, like continentNames, so each ordinal used must be below 6
     * and must match the order of the continent_names array.
     */
    private String[] continentURLs = new String[6];
    private String[] continentNames;

    ImageButton btn_left_play;
    ImageView world;
    boolean left_btn_play = false;
    public Context context = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_radio, container, false);
        } catch (Exception e) {

        }
        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.radio_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // openFavourites uses the fragment's view and mainActivity, so it runs only while the
            // fragment is attached.
            case R.id.action_radio_favourite:
                if (getActivity() != null)
                    openFavourites(getView());
                break;
        }
        // The result comes from super, which returns false by default, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        // 'Fragment.setRetainInstance' must be set to 'true' to allow the Fragment to retain its instance across activity re-creations e.g. due to a device orientation change.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // mainActivity and context are set before the touch listener is attached, because the
        // listener and openFavourites both rely on them.
        this.mainActivity = (MainActivity) getActivity();
        context = getActivity();

        this.mainActivity.setTitle(this.mainActivity.getString(R.string.left_internetradio));
        this.mainActivity.setIcon(R.drawable.ic_action_radio);


        // Das sind die vordefinierten URLs, für jeden Kontinent eine
        for (int i = 0; i < continentURLs.length; i++)
            continentURLs[i] = "http://www.stations.example/radio/" + (i + 1) + ".xml";
        continentNames = getResources().getStringArray(R.array.continent_names);

        super.onActivityCreated(savedInstanceState);


        // getView() returns the layout inflated in onCreateView, which the framework calls before
        // onActivityCreated.
        world = (ImageView) getView().findViewById(R.id.imageViewWorld);
        world.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                // Only the down event is handled and returns true, which also keeps the rest of
                // the gesture coming to this listener; those later events return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Touch coordinates on the view
                    float touchX = event.getX();
                    float touchY = event.getY();
                    float[] touchPoint = {touchX, touchY};

                    int touchedX;
                    int touchedY;

                    // Map the touch point into the coordinates of the image
                    Matrix invertMatrix = new Matrix();
                    ((ImageView) v).getImageMatrix().invert(invertMatrix);
                    // Inverting the image matrix undoes the ImageView's scaling and offset, so a
                    // view point becomes a bitmap pixel: with the image drawn at 2x scale and no
                    // offset, a touch at (200, 100) maps to (100, 50).
                    invertMatrix.mapPoints(touchPoint);
                    touchedX = (int) touchPoint[0];
                    touchedY = (int) touchPoint[1];

                    Drawable imgDrawable = ((ImageView) v).getDrawable();
                    // The map drawable must be a BitmapDrawable, both for this cast and for
                    // reading pixel colours.
                    Bitmap bitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                    //Limit x, y range within bitmap
                    if (touchedX < 0) {
                        // A touch outside the drawn image, such as in a letterbox margin, is
                        // clamped to the nearest edge pixel so getPixel gets coordinates inside
                        // the bitmap.
                        touchedX = 0;
                    } else if (touchedX > bitmap.getWidth() - 1) {
                        touchedX = bitmap.getWidth() - 1;
                    }

                    if (touchedY < 0) {
                        touchedY = 0;
                    } else if (touchedY > bitmap.getHeight() - 1) {
                        touchedY = bitmap.getHeight() - 1;
                    }

                    // Relative position within the bitmap
                    double percentX = (double) touchedX / (bitmap.getWidth() - 1);
                    // Each coordinate becomes a fraction from 0 to 1 of the last pixel index: in a
                    // bitmap 1001 pixels wide, x 500 gives 500 / 1000 = 0.5.
                    double percentY = (double) touchedY / (bitmap.getHeight() - 1);

                    int touchedRGB = bitmap.getPixel(touchedX, touchedY);

                    IRadioDataSource.regions continent = getContinent(touchedRGB, percentX, percentY);
                    // A null region while online does nothing, but the touch still counts as
                    // handled. Offline, the else branch shows the no-connection dialog whether or
                    // not a region was found.
                    if (continent != null && mainActivity.isOnline()) {

                        mainActivity.showLoadingDialog();

                        final IRadioDataSource.regions selectedContinent = continent;

                        // Created on the main thread inside onTouch, so handleMessage runs there
                        // and may change the content. It reads title and handleXmlContinent, which
                        // the worker sets before it sends the message.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                RadioCountriesFragment radioContinent = new RadioCountriesFragment(title, handleXmlContinent.getNames(), handleXmlContinent.getURLs());
                                mainActivity.setContent(radioContinent);

                                super.handleMessage(msg);
                            }
                        };

                        new Thread(new Runnable() {
                            public void run() {

                                // The same ordinal picks both the URL and the title, so the
                                // fetched list and its heading belong to one region.
                                int index = selectedContinent.ordinal();

                                handleXmlContinent = new HandleXMLContinent(continentURLs[index], context.getResources().getString(R.string.language));
                                handleXmlContinent.fetchXML();

                                while (handleXmlContinent.inProgress) ;

                                title = continentNames[index];

                                // title is assigned before the message is sent, so handleMessage
                                // sees this region's name.
                                handler.sendEmptyMessage(0);
                            }
                        }).start();
                    } else if (!mainActivity.isOnline()) {
                        MainActivity.showNoConnectionDialog(context);
                    }
                    handled = true;

                }
                return handled;
            }


            // Each colour channel is divided by 32 to give a bucket from 0 to 7, so small shading
            // differences still match. For example, red 100, green 170 and blue 40 give buckets 3,
            // 5 and 1, which take the first branch. Where one colour covers several continents,
            // the tap's position separates them.
            private IRadioDataSource.regions getContinent(int touchedRGB, double percentX, double percentY) {
                IRadioDataSource.regions continent = null;
                int B = (touchedRGB) & 0xFF;
                int G = (touchedRGB >> 8) & 0xFF;
                int R = (touchedRGB >> 16) & 0xFF;
                B = B / 32;
                G = G / 32;
                R = R / 32;

                // Nordamerika, Asien & Australien
                if ((R == 3) && (G == 5) && (B == 1)) {
                    // Within this colour, x below 0.5 gives North America, x above 0.76 gives
                    // Australia, and the range between gives Asia; x 0.8 therefore gives
                    // Australia.
                    continent = (percentX < 0.5) ? IRadioDataSource.regions.NORTH_AMERICA : (percentX > (0.76)) ? IRadioDataSource.regions.AUSTRALIA : IRadioDataSource.regions.ASIA;
                }

                // Europa & Südamerika
                else if ((R == 7) && (G == 6) && (B == 0)) {
                    // y above 0.45 gives South America; any other y gives Europe.
                    continent = (percentY > (0.45)) ? IRadioDataSource.regions.SOUTH_AMERICA : IRadioDataSource.regions.EUROPE;
                }

                // Afrika
                else if ((R == 6) && (G == 1) && (B == 0)) {
                    continent = IRadioDataSource.regions.AFRICA;
                }

                // Asien
                else if ((R == 2) && (G == 4) && (B == 6)) {
                    continent = IRadioDataSource.regions.ASIA;
                }

                return continent;
            }
        });


    }

    /**
     * Reads every stored entry and closes the source before building the lists, keeping each name
     * and its URL at the same position. The favourites title makes RadioSenderFragment treat the
     * list as favourites, which reverses it and enables adding stations. Any exception is caught
     * here.
     */
    public void openFavourites(View view) {
        try {
            IRadioDataSource iRadioDataSource = new IRadioDataSource(view.getContext());
            iRadioDataSource.open();
            List<IRadioEntry> favs = iRadioDataSource.getAllEntries();
            iRadioDataSource.close();

            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();

            for (IRadioEntry currentEntry : favs) {
                names.add(currentEntry.getName());
                urls.add(currentEntry.getUrl());
            }

            RadioSenderFragment senderList = new RadioSenderFragment(mainActivity.getResources().getString(R.string.favourite_radios), names, urls);
            mainActivity.setContent(senderList);
        } catch (Exception ex) {

        }


    }

}
