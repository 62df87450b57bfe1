/*
 * Sets the device's queue through the same HTTP commands another remote would send, connects the
 * app, and creates a home-screen widget through Robolectric's ShadowAppWidgetManager. getViewFor
 * is called again for every check, so each check sees the widget's latest update rather than a
 * stale view. The first test checks title, subtitle, cover and play icon, then presses the
 * widget's buttons and waits until device and widget agree. The second plays a stream, checks the
 * station's name and radio icon, then closes the app and checks the widget's empty state.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows what plays, sends play/pause, next and previous, and opens the app. */
public class PlayerWidgetTest extends DeviceTest {

    /**
     * A stream URL rather than a library file; for it the widget is expected to show a station
     * name.
     */
    private static final String STATION = "http://stream.stations.example/mx-sierra-son.mp3";

    @Test
    public void showsWhatPlaysAndControlsTheDevice() throws IOException {
        // Clearing first leaves exactly two songs, so position 0 is the first one and
        // next/previous move between them.
        QueuePopupTest.send(device, "clear");
        QueuePopupTest.send(device, "add", "Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac");
        QueuePopupTest.send(device, "add", "Jörg Bäumler Trio/Nachtfahrt/02 Über den Dächern.flac");
        QueuePopupTest.send(device, "play", "0");
        MainActivity main = connect();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        int id = widgets.createWidget(PlayerAppWidget.class, R.layout.player_app_widget);

        idleUntil("the title", () -> text(widgets.getViewFor(id), R.id.widgetTitle).equals("Abendrot"));
        assertEquals("Nachtfahrt - Jörg Bäumler Trio", text(widgets.getViewFor(id), R.id.widgetSubtitle));
        idleUntil("the fetched cover", () -> cover(widgets.getViewFor(id)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover(widgets.getViewFor(id)).getDrawable()).getBitmap().getWidth() == 128);
        // While the device plays, the button shows the pause icon; after a pause it must turn to
        // the play icon.
        idleUntil("the pause icon", () -> icon(widgets.getViewFor(id), R.id.widgetButtonPlay) == R.drawable.ic_action_pause);

        widgets.getViewFor(id).findViewById(R.id.widgetButtonPlay).performClick();
        idleUntil("the device to pause", () -> "pause".equals(device.getPlayState()));
        idleUntil("the play icon", () -> icon(widgets.getViewFor(id), R.id.widgetButtonPlay) == R.drawable.ic_action_play);
        widgets.getViewFor(id).findViewById(R.id.widgetButtonPlay).performClick();
        idleUntil("the device to play again", () -> "play".equals(device.getPlayState()));

        widgets.getViewFor(id).findViewById(R.id.widgetButtonNext).performClick();
        idleUntil("the next title", () -> text(widgets.getViewFor(id), R.id.widgetTitle).equals("Über den Dächern"));
        widgets.getViewFor(id).findViewById(R.id.widgetButtonPrev).performClick();
        idleUntil("the previous title", () -> text(widgets.getViewFor(id), R.id.widgetTitle).equals("Abendrot"));

        // A tap on the widget's root starts LaunchActivity; the intent is recorded on the
        // application's shadow.
        widgets.getViewFor(id).findViewById(R.id.widget).performClick();
        Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void showsStationWithRadioIconAndClearsWhenTheAppCloses() throws IOException {
        QueuePopupTest.send(device, "clear");
        QueuePopupTest.send(device, "add", STATION);
        QueuePopupTest.send(device, "play", "0");
        // Starting through LaunchActivity keeps an ActivityController, so the test can pause, stop
        // and destroy MainActivity itself.
        LaunchActivity launch = launch();
        launch.startMainActivity(null, "127.0.0.1:" + device.getPort());
        idleUntil("MainActivity to start", () -> shadowOf(launch).peekNextStartedActivity() != null);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launch).getNextStartedActivity()).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.get()));
        int id = widgets.createWidget(PlayerAppWidget.class, R.layout.player_app_widget);

        idleUntil("the station's name", () -> text(widgets.getViewFor(id), R.id.widgetSubtitle).equals("Sierra Son"));
        assertEquals(R.drawable.ic_radio, icon(widgets.getViewFor(id), R.id.imageViewCoverWidget));

        // Paused, the app polls every 5 s; the reply still on its way is taken before the app closes.
        app.pause();
        // One wall-clock second of idling lets a poll reply still in flight arrive before the app
        // stops.
        long end = System.currentTimeMillis() + 1000;
        idleUntil("a second", () -> System.currentTimeMillis() > end);
        app.stop().destroy();
        // Runs the work queued by stop and destroy, which resets the widget.
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(id);
        // After the app closes, the widget shows the platform's untitled and unknown-name strings
        // and the no_cover image.
        assertEquals(app.get().getString(android.R.string.untitled), text(widget, R.id.widgetTitle));
        assertEquals(app.get().getString(android.R.string.unknownName), text(widget, R.id.widgetSubtitle));
        assertEquals(R.drawable.no_cover, icon(widget, R.id.imageViewCoverWidget));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static ImageView cover(View widget) {
        return widget.findViewById(R.id.imageViewCoverWidget);
    }

    private static int icon(View widget, int id) {
        // Reads the resource id the image's drawable was created from, so icons can be compared by
        // resource.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
