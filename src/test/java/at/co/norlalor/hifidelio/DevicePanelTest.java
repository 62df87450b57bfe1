/*
 * Exercises the menu's device panel against the device: the hostname and polled state icon, eject
 * emptying the queue, and the info popup with its pie chart and disk shares. It also covers the
 * shut-down dialog, whose neutral, negative and positive buttons restart, cancel or power off.
 * answers probes the device directly with a stats command, and icon reads which drawable resource
 * an ImageView shows. pollers finds threads running code in MenuFragment's nested classes, so a
 * rebuilt screen can be checked for a leftover poller. idleFor keeps the looper running for a set
 * span of real time.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.MenuFragment;
import at.co.norlalor.hifidelio.Fragments.PieChart;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DeviceStandIn;

/** The menu's device panel - name and polled state icon, eject, shut down or restart, disk usage. */
public class DevicePanelTest extends DeviceTest {

    @Test
    public void showsDeviceEjectsRestartsAndDrawsDiskUsage() throws IOException {
        // A song is queued first so the eject has something to clear.
        QueuePopupTest.send(device, "add", "Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac");
        MainActivity main = connect();
        TextView name = main.findViewById(R.id.textView_hifidelio_connection);
        ImageView state = main.findViewById(R.id.imageViewDeviceState);
        idleUntil("the hostname", () -> name.getText().toString().equals("Wohnzimmer"));
        // The icon is set by polling, so the test waits for it instead of asserting it at once.
        idleUntil("the online icon", () -> icon(state) == R.drawable.ic_state_online);

        main.findViewById(R.id.imageButton_eject).performClick();
        idleUntil("the eject to empty the queue", () -> device.getQueue().isEmpty());

        main.findViewById(R.id.imageButton_hifidelio_info).performClick();
        PopupWindow info = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(info.isShowing());
        LinearLayout graphic = info.getContentView().findViewById(R.id.popup_linear_layout_graphic);
        // The chart is added after the usage data arrives, as the graphic layout's only child.
        idleUntil("the pie chart", () -> graphic.getChildCount() == 1);
        assertTrue(graphic.getChildAt(0) instanceof PieChart);
        // device.json: free 412000, music 58000, system 2000, data 6000, as shares of 1000 in that order.
        assertArrayEquals(new int[] { 862, 121, 4, 13 }, PlayerFragment.hifidelio.getDiskUsage());
        info.getContentView().findViewById(R.id.imageButtonClose_hifidelio_info).performClick();
        assertFalse(info.isShowing());

        main.findViewById(R.id.imageButton_shutDown).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button restarts: the icon must first turn not-connected while the device is
        // down and then online again, so polling has to carry on through the outage.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil("the offline icon while it restarts", () -> icon(state) == R.drawable.ic_state_not_connected);
        idleUntil("the online icon once it is back", () -> icon(state) == R.drawable.ic_state_online);
    }

    @Test
    public void shutDownPowersOffOnlyWhenConfirmed() throws Throwable {
        // Powering off would leave the shared device refusing every request for the rest of the
        // class, so this test gets a device of its own.
        withOwnDevice(() -> {
            MainActivity main = connect();
            ImageView state = main.findViewById(R.id.imageViewDeviceState);
            idleUntil("the online icon", () -> icon(state) == R.drawable.ic_state_online);

            main.findViewById(R.id.imageButton_shutDown).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // After cancel, a second of running with the device still answering shows that no
            // shutdown was sent.
            idleFor(1000);
            assertTrue("cancel sends nothing", answers(device));

            main.findViewById(R.id.imageButton_shutDown).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil("the offline icon", () -> icon(state) == R.drawable.ic_state_not_connected);
            // Three more seconds after the offline icon, the device still refusing is taken to
            // mean it powered off rather than restarted.
            idleFor(3000);
            assertFalse("powered off, not restarting", answers(device));
        });
    }

    @Test
    public void aRebuiltScreenKeepsOneStatePoller() {
        // Poller threads alive before connecting are recorded, including ones left from earlier
        // tests, so only new ones count. After the rebuild, exactly one new poller must remain.
        Set<Thread> before = pollers();
        rebuild(connect());
        idleUntil("the old screen's poller to end", () -> {
            Set<Thread> started = pollers();
            started.removeAll(before);
            return started.size() == 1;
        });
    }

    /** The live threads running the menu's state polling loop. */
    private static Set<Thread> pollers() {
        Set<Thread> threads = new HashSet<>();
        // A snapshot of all live threads; any thread with a frame in a class named
        // MenuFragment$..., meaning a nested or anonymous class of it, counts as a poller.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(MenuFragment.class.getName() + "$"))) {
                threads.add(thread);
            }
        });
        return threads;
    }

    /** Whether the device answers ccom.php (it refuses everything while off or restarting). */
    private static boolean answers(DeviceStandIn d) {
        try {
            // Any IOException counts as not answering, so a refused connection and other I/O
            // failures look the same.
            QueuePopupTest.send(d, "stats");
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    private static void idleFor(long millis) {
        // Built on idleUntil, so the looper keeps running in 20 ms steps during the wait.
        // idleUntil fails after 20 s, so millis must stay below 20000.
        long end = System.currentTimeMillis() + millis;
        idleUntil(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable was created from, which is compared with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
