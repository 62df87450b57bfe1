/*
 * Drives the favourites screen the way a user does: each test connects through the base class,
 * opens the favourites from the action bar, adds stations through the add dialog and reads the
 * listed names back from the station list's adapter. The first test checks that newer favourites
 * come first, and that tapping one queues its stream on the device and names it in the player bar.
 * The second pushes the activity's saved state through a parcel and checks that a rebuilt activity
 * lists the same order. The helpers reuse RadioTest's view lookups, so both classes depend on the
 * same layout ids.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.RadioFragment;
import at.co.norlalor.hifidelio.Fragments.RadioSenderFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The radio favourites from the action bar, adding one by name and link, playing one. */
public class RadioFavouritesTest extends DeviceTest {

    @Test
    public void addedFavouritesShowNewestFirstAndPlay() {
        MainActivity main = connect();
        openFavouritesFromActionBar(main);
        // A fresh connection must list no favourites, so the order checks below see only the two
        // stations added here.
        assertEquals(List.of(), names(main));
        addFavourite(main, "Danube Classic", "http://stream.stations.example/at-danube-classic.mp3");
        addFavourite(main, "Koala Beat", "http://stream.stations.example/au-koala-beat.mp3");
        // Newest first: Koala Beat was added second and so sits at position 0.
        assertEquals(List.of("Koala Beat", "Danube Classic"), names(main));

        // Reopening the screen builds the list again, and the order must survive that.
        openFavouritesFromActionBar(main);
        assertEquals(List.of("Koala Beat", "Danube Classic"), names(main));
        // With newest first, position 1 is Danube Classic, the station added first.
        RadioTest.stationList(main).performItemClick(null, 1, 1);
        // idleUntil keeps idling until both the play state and the queue hold, since the device's
        // state changes only after the app's request has gone through.
        idleUntil("the device to play the favourite", () -> "play".equals(device.getPlayState())
                && device.getQueue().equals(List.of("http://stream.stations.example/at-danube-classic.mp3")));
        TextView subtitle = main.findViewById(R.id.txt_subtitle);
        idleUntil("the station's name in the player bar", () -> subtitle.getText().toString().equals("Danube Classic"));
    }

    @Test
    public void favouritesComeBackInOrderWhenTheSystemRecreatesTheApp() {
        MainActivity main = connect();
        openFavouritesFromActionBar(main);
        addFavourite(main, "Danube Classic", "http://stream.stations.example/at-danube-classic.mp3");
        addFavourite(main, "Koala Beat", "http://stream.stations.example/au-koala-beat.mp3");

        // the saved state goes through a parcel and the framework rebuilds the fragments from it
        Bundle state = new Bundle();
        // Runs the activity's save callback as the framework would, so the bundle holds whatever
        // the activity and its fragments put in it.
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        // setup with the restored bundle takes the new activity through its start-up callbacks, so
        // the fragments are rebuilt from the saved state rather than created fresh.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel));
        idleUntil("the favourites", () -> RadioTest.stationList(again.get()) != null);
        assertEquals(List.of("Koala Beat", "Danube Classic"), names(again.get()));
        // Takes the rebuilt activity through to destroy, so it does not stay alive after the test.
        again.pause().stop().destroy();
    }

    /** Opens the radio screen from the menu, then the favourites with the action bar's button. */
    private static void openFavouritesFromActionBar(MainActivity main) {
        RadioTest.openMap(main);
        shadowOf(main).clickMenuItem(R.id.action_radio_favourite);
        // Waits for an adapter as well as the list, because names() reads the adapter directly and
        // would fail on a null one.
        idleUntil("the favourites", () -> RadioTest.content(main) instanceof RadioSenderFragment
                && RadioTest.stationList(main) != null && RadioTest.stationList(main).getAdapter() != null);
    }

    private static void addFavourite(MainActivity main, String name, String link) {
        shadowOf(main).clickMenuItem(R.id.add_favourite);
        // The add menu item opens a dialog; getLatestDialog returns the newest one shown, which is
        // that dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextLink)).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the list has taken in the new favourite before the caller reads
        // it or adds the next one.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> names(MainActivity main) {
        ListView list = RadioTest.stationList(main);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is cast to String, so the adapter must hold plain station names; any other
            // item type fails the test here.
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }
}
