/*
 * Covers the radio browser end to end. The class starts a StationDirectoryStandIn on port 0, reads
 * the bound port back with getPort, and points the JVM's http.proxyHost and http.proxyPort at it,
 * so the app's directory requests reach it. Tests tap pixels on the world map, walk from continent
 * to country to station, and check the device's queue, the player bar and the stored favourites;
 * others cover an offline tap, an unreachable directory and entity decoding in the two XML
 * parsers. The protected static helpers are shared with RadioFavouritesTest, and each one waits
 * until its screen is ready before it returns.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.Fragments.RadioCountriesFragment;
import at.co.norlalor.hifidelio.Fragments.RadioFragment;
import at.co.norlalor.hifidelio.Fragments.RadioSenderFragment;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import stubs.StationDirectoryStandIn;

/** The world map, a continent's countries, a country's stations, and playing a station on the device. */
public class RadioTest extends DeviceTest {
    /**
     * One directory serves every test in the class; it is started once before them and stopped
     * once after them.
     */
    protected static StationDirectoryStandIn directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        directory = new StationDirectoryStandIn(0);
        directory.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(directory.getPort()));
    }

    @AfterClass
    public static void stopDirectory() {
        // Clears the proxy before stopping the directory, so later test classes are not routed to
        // a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        directory.stop();
    }

    @Test
    public void stationFromTheMapPlaysOnTheDeviceAndBecomesAFavourite() {
        MainActivity main = connect();
        // openStations taps bitmap pixel (230, 45) and then picks Austria by name, so only the
        // country list's contents decide which row is used.
        ListView stations = openStations(main, 230, 45, "Austria");
        assertEquals("Alpine Wave FM", stations.getAdapter().getItem(0));
        stations.performItemClick(null, 0, 0);

        String url = "http://stream.stations.example/at-alpine-wave.mp3";
        // The queue must hold exactly this one URL, and the play state must be "play", before the
        // test goes on.
        idleUntil("the device to play the station", () -> device.getQueue().equals(List.of(url))
                && "play".equals(device.getPlayState()));
        TextView subtitle = main.findViewById(R.id.txt_subtitle);
        idleUntil("the station's name in the player bar", () -> subtitle.getText().toString().equals("Alpine Wave FM"));
        ImageView cover = main.findViewById(R.id.imageViewWidget);
        // getCreatedFromResId shows that the player bar's cover was loaded from the radio icon
        // resource.
        assertEquals(R.drawable.ic_radio, shadowOf(cover.getDrawable()).getCreatedFromResId());
        // Playing a station from the map also stores it, so the favourites screen must now list
        // it.
        assertEquals(List.of("Alpine Wave FM"), favourites(main));
    }

    @Test
    public void aStreamUrlWithASpacePlaysOnTheDevice() {
        connect();
        String url = "http://stream.stations.example/late night.mp3";
        // Calls the static player object directly, with no screen involved, so only the URL's path
        // to the device is tested.
        PlayerFragment.hifidelio.playRadio(url);
        // The device's queue must hold the URL exactly as given, space included.
        idleUntil("the device to play the stream", () -> device.getQueue().equals(List.of(url)));
    }

    @Test
    public void eachColouredAreaOpensItsContinentAndTheSeaNothing() {
        MainActivity main = connect();
        // bitmap x, y -> continent title and its first country (the map is 400 x 200 pixels)
        Object[][] areas = {
                {60, 40, "North America", "Canada"},     // green, left half
                {340, 140, "Australia", "Australia"},    // green, right of 76 %
                {110, 120, "South America", "Argentina"}, // yellow, below 45 %
                {200, 120, "Africa", "Kenya"},           // red
                {300, 50, "Asia", "Japan"}};             // blue
        // Each pass reopens the map through openCountries; openMap clicks the menu only when the
        // map is not already shown.
        for (Object[] area : areas) {
            ListView countries = openCountries(main, (Integer) area[0], (Integer) area[1]);
            assertEquals(area[2], main.getTitle().toString());
            assertEquals(area[3], countries.getAdapter().getItem(0));
        }
        // Pixel (5, 5) is a corner of the map, which is sea in the test's map, so the tap must
        // open nothing.
        openMap(main);
        tapMap(main, 5, 5);
        // Nothing is expected to happen, so the test idles for 1.5 seconds of wall-clock time and
        // then checks that the map is still shown.
        long end = System.currentTimeMillis() + 1500;
        idleUntil("a while", () -> System.currentTimeMillis() > end);
        assertTrue(content(main) instanceof RadioFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.contentLayout).getVisibility());
    }

    @Test
    public void aStationTappedTwiceIsStoredOnce() {
        MainActivity main = connect();
        // The country is found by name; item position 1 is Japan's second station. Tapping it
        // plays it and stores it as a favourite.
        openStations(main, 300, 50, "Japan").performItemClick(null, 1, 1);
        // After a station is tapped the app goes back to the map; the test waits for that before
        // opening the same station again.
        idleUntil("the map again", () -> content(main) instanceof RadioFragment);
        openStations(main, 300, 50, "Japan").performItemClick(null, 1, 1);
        idleUntil("the map again", () -> content(main) instanceof RadioFragment);
        // After the same station is tapped twice, exactly one entry is stored.
        assertEquals(List.of("Kyoto Koto Classics"), favourites(main));
    }

    @Test
    public void offlineAMapTapOffersTheWifiSettingsAndLoadsNothing() {
        MainActivity main = connect();
        openMap(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection when the map is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapMap(main, 230, 45);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_connection), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button must start the Wi-Fi settings; getNextStartedActivity
        // returns the intent the activity tried to start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(content(main) instanceof RadioFragment);
    }

    @Test
    public void anUnreachableDirectoryGivesEmptyListsAndAMessage() throws Exception {
        MainActivity main = connect();
        ListView countries = openCountries(main, 230, 45);
        // Binds port 0 to get a free port and closes it when the block ends, so proxy requests to
        // that port find nothing listening and are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            countries.performItemClick(null, 0, 0);
            // A failed station request must still leave an adapter, and that adapter must be
            // empty.
            idleUntil("no stations", () -> content(main) instanceof RadioSenderFragment
                    && stationList(main).getAdapter() != null && stationList(main).getAdapter().isEmpty());
            // Clears earlier toasts so that the check below sees only toasts shown after this
            // point.
            ShadowToast.reset();
            ListView none = openCountries(main, 230, 45);
            assertEquals(0, none.getAdapter().getCount());
            // A failed country request empties the list and shows the parser's error toast.
            idleUntil("the error message", () -> ShadowToast.showedToast("Error while parsing xml!"));
        } finally {
            // Restores the directory's port even when an assertion fails, so later tests in the
            // class still reach it.
            System.setProperty("http.proxyPort", String.valueOf(directory.getPort()));
        }
    }

    @Test
    public void anEscapedAmpersandStaysInItsNameOrUrl() throws Exception {
        // The parsers are built with a null first argument and fed by hand; with "EN" the country
        // names come from the <EN> elements.
        HandleXMLContinent continent = new HandleXMLContinent(null, "EN");
        // Each &amp; must be decoded to a single & in both the URL and the name.
        continent.parseXMLAndStoreIt(parser("<COUNTRIES><COUNTRY><URL>http://x/c?a=1&amp;b=2</URL>"
                + "<EN>Trinidad &amp; Tobago</EN></COUNTRY></COUNTRIES>"));
        assertEquals(List.of("http://x/c?a=1&b=2"), continent.getURLs());
        assertEquals(List.of("Trinidad & Tobago"), continent.getNames());
        HandleXMLSender sender = new HandleXMLSender(null);
        sender.parseXMLAndStoreIt(parser("<STATIONS><STATION><NAME>Rock &amp; Roll FM</NAME>"
                + "<URL>http://x/s?a=1&amp;b=2</URL></STATION></STATIONS>"));
        assertEquals(List.of("Rock & Roll FM"), sender.getNames());
        assertEquals(List.of("http://x/s?a=1&b=2"), sender.getURLs());
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /** Opens the radio screen from the menu (if needed), taps the map and opens the named country. */
    protected static ListView openStations(MainActivity main, int x, int y, String country) {
        ListView countries = openCountries(main, x, y);
        int position = 0;
        // Walks the country list until the item equals the name; the position found is then used
        // as both the position and the id of the click.
        while (!country.equals(countries.getAdapter().getItem(position))) {
            position++;
        }
        countries.performItemClick(null, position, position);
        // Stations load from the directory in the background, so the test waits for a non-empty
        // adapter and not just for the fragment.
        idleUntil("the stations of " + country, () -> content(main) instanceof RadioSenderFragment
                && stationList(main).getAdapter() != null && stationList(main).getAdapter().getCount() > 0);
        return stationList(main);
    }

    protected static ListView openCountries(MainActivity main, int x, int y) {
        openMap(main);
        tapMap(main, x, y);
        idleUntil("the countries", () -> content(main) instanceof RadioCountriesFragment
                && main.findViewById(R.id.listViewCountry) != null
                && ((ListView) main.findViewById(R.id.listViewCountry)).getAdapter() != null);
        return main.findViewById(R.id.listViewCountry);
    }

    /** Opens the map with the menu's radio row, unless it shows already. */
    protected static void openMap(MainActivity main) {
        if (!(content(main) instanceof RadioFragment)) {
            ((ListView) main.findViewById(R.id.listViewMenu)).performItemClick(null, 4, 4);
        }
        // tapMap maps points through the view's image matrix, so the view must be laid out first;
        // the wait therefore also requires a non-zero width.
        idleUntil("the map", () -> content(main) instanceof RadioFragment && mapView(main) != null && mapView(main).getWidth() > 0);
    }

    /** The names the favourites screen lists, opened with the map screen's favourites button. */
    protected static List<String> favourites(MainActivity main) {
        // The favourites button lives on the map screen, so the map is opened first.
        openMap(main);
        // the map screen's favourites button (fragment_radio: the map, then the button)
        ((android.view.ViewGroup) content(main).getView()).getChildAt(1).performClick();
        idleUntil("the favourites", () -> content(main) instanceof RadioSenderFragment && stationList(main) != null);
        List<String> names = new ArrayList<>();
        // The list is looked up again on each pass instead of being held in a local variable.
        for (int i = 0; i < stationList(main).getAdapter().getCount(); i++) {
            names.add((String) stationList(main).getAdapter().getItem(i));
        }
        return names;
    }

    /** Touches the map where the bitmap pixel (x, y) is drawn. */
    protected static void tapMap(MainActivity main, int x, int y) {
        ImageView world = mapView(main);
        float[] point = {x, y};
        // Converts bitmap pixels into view coordinates. For example, if the 400 x 200 bitmap is
        // drawn at twice its size with no offset, (230, 45) becomes (460, 90).
        world.getImageMatrix().mapPoints(point);
        // A single ACTION_DOWN is dispatched, with no up event, so the map must react to the touch
        // going down.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
        world.dispatchTouchEvent(down);
        // Returns the event to the MotionEvent pool once it has been dispatched.
        down.recycle();
    }

    protected static ImageView mapView(MainActivity main) {
        return main.findViewById(R.id.imageViewWorld);
    }

    protected static ListView stationList(MainActivity main) {
        return main.findViewById(R.id.listViewSender);
    }

    protected static Fragment content(MainActivity main) {
        // Whatever fragment currently fills the content layout; the helpers above decide which
        // screen is shown from its type.
        return main.getFragmentManager().findFragmentById(R.id.contentLayout);
    }
}
