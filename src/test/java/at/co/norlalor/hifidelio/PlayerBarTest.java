/*
 * Runs the player bar against the device. Its title, subtitle, cover and times follow the status
 * the app polls, and its buttons, toggles and volume slider send commands the device's state then
 * reflects. The second test stops and at once restarts polling on the shared
 * PlayerFragment.hifidelio, and checks that status still arrives. The third test runs StateCommand
 * alone against a socket that accepts connections but never answers.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.HifidelioDevice.StateCommand;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The player bar follows the device status and sends its controls. */
public class PlayerBarTest extends DeviceTest {

    @Test
    public void showsStatusAndControlsPlayback() {
        MainActivity main = connect();
        TextView title = main.findViewById(R.id.txt_currently_playing);
        TextView subtitle = main.findViewById(R.id.txt_subtitle);
        idleUntil("the first song", () -> title.getText().toString().equals("Abendrot"));
        assertEquals("Nachtfahrt - Jörg Bäumler Trio", subtitle.getText().toString());
        ImageView cover = main.findViewById(R.id.imageViewWidget);
        // A bitmap that was not created from the no_cover resource shows that a fetched cover has
        // replaced the default image.
        idleUntil("the cover from cover.php", () -> cover.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.no_cover);

        main.findViewById(R.id.btnPlayWidget).performClick();
        idleUntil("playing", () -> "play".equals(device.getPlayState()));
        TextView elapsed = main.findViewById(R.id.txt_currently_playing_actual_time);
        TextView remaining = main.findViewById(R.id.txt_currently_playing_duration);
        idleUntil("time to advance", () -> !elapsed.getText().toString().equals("0:00"));
        // The bar's maximum is the duration in milliseconds: 312000 ms is 5:12. Once at least a
        // second has played, the remaining time starts with "-5:".
        assertEquals(312000, ((ProgressBar) main.findViewById(R.id.progressBarTime)).getMax());
        assertTrue(remaining.getText().toString().startsWith("-5:"));

        // nextSong is static and is called with no view.
        MainActivity.nextSong(null);
        idleUntil("the next song", () -> !title.getText().toString().equals("Abendrot"));
        main.findViewById(R.id.btn_shuffle).performClick();
        main.findViewById(R.id.btn_repeat).performClick();
        main.findViewById(R.id.btn_consume).performClick();
        // The pattern expects the four flags in exactly this order in the device's status JSON.
        // Single stays 0 because no single toggle is pressed.
        idleUntil("shuffle, repeat and consume on", () -> device.getStatusJson()
                .matches(".*\"repeat\":1,\"random\":1,\"single\":0,\"consume\":1.*"));

        SeekBar volume = main.findViewById(R.id.seekBarVolume);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(volume).getOnSeekBarChangeListener();
        // While the slider is held, setProgress leaves the device at its volume of 40; only
        // onStopTrackingTouch sends 72.
        slider.onStartTrackingTouch(volume);
        volume.setProgress(72);
        assertEquals(40, device.getVolume());
        slider.onStopTrackingTouch(volume);
        idleUntil("volume sent on release", () -> device.getVolume() == 72);
    }

    /** As when the activity is made anew: the old one's onDestroy stops the polling and the new one starts it at once. */
    @Test
    public void pollingGoesOnWhenStartedRightAfterAStop() throws Exception {
        MainActivity main = connect();
        SeekBar volume = main.findViewById(R.id.seekBarVolume);
        // Secondary progress mirrors the device's volume. Waiting for it first shows that polling
        // ran before the stop.
        idleUntil("the device volume", () -> volume.getSecondaryProgress() == device.getVolume());
        PlayerFragment.hifidelio.stopUpdate();
        PlayerFragment.hifidelio.startUpdatePlayer();
        QueuePopupTest.send(device, "volume", "13");
        idleUntil("the volume another remote set", () -> volume.getSecondaryProgress() == 13);
        // Puts the shared device back at volume 40, the value the first test expects.
        QueuePopupTest.send(device, "volume", "40");
    }

    /** A device that takes a status request but never answers it holds up no later request. */
    @Test
    public void anUnansweredStatusRequestHoldsUpNoLaterOne() throws Exception {
        // Port 0 binds a free loopback port. The socket accepts connections but never reads or
        // writes, so a request to it gets no reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            StateCommand state = new StateCommand("http://127.0.0.1:" + silent.getLocalPort() + "/", new Handler(Looper.getMainLooper()));
            state.requestHifidelioState();
            try (Socket unanswered = silent.accept()) {
                // The first request stays open for 6.5 s. The second must still reach the socket
                // within the 5 s accept timeout; otherwise accept throws SocketTimeoutException
                // and the test fails.
                Thread.sleep(6500);
                state.requestHifidelioState();
                silent.setSoTimeout(5000);
                silent.accept().close();
            }
        }
    }
}
