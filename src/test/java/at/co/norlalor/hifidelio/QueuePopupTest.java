/*
 * Tests the play-queue popup opened from the player bar. Queues are set on the device through
 * send, which posts the same ccom.php commands another remote would. The popup is then opened, and
 * the test waits until its list holds as many laid-out rows as the device's queue. Rows are taken
 * from the list's children, so they are the views the popup shows. A tap on a row plays that
 * position; its delete button removes the entry on the device, after which the popup must show the
 * reloaded queue.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;


import stubs.DeviceStandIn;

/** The play queue popup shows the device's queue, plays a tapped row and deletes a row. */
public class QueuePopupTest extends DeviceTest {

    /**
     * Library paths of three songs of one album; their queue positions follow the order in which
     * they are added.
     */
    private static final String FIRST = "Jörg Bäumler Trio/Nachtfahrt/01 Abendrot.flac";
    private static final String SECOND = "Jörg Bäumler Trio/Nachtfahrt/02 Über den Dächern.flac";
    private static final String THIRD = "Jörg Bäumler Trio/Nachtfahrt/03 Schneelicht.flac";

    @Test
    public void showsQueuePlaysTappedRowAndDeletesRow() throws IOException {
        // Clearing first leaves exactly these three songs at positions 0, 1 and 2.
        send(device, "clear");
        for (String file : List.of(FIRST, SECOND, THIRD)) {
            send(device, "add", file);
        }
        MainActivity main = connect();
        ListView queue = openQueue(main);
        assertEquals("Über den Dächern", title(queue, 1));
        assertEquals("Jörg Bäumler Trio - Nachtfahrt",
                ((TextView) row(queue, 1).findViewById(R.id.textView_actual_subtitle)).getText().toString());

        row(queue, 2).performClick();
        // The trailing comma keeps "song":2 from matching a position such as 20 or 25.
        idleUntil("position 2 to play", () -> device.getStatusJson().contains("\"song\":2,")
                && "play".equals(device.getPlayState()));

        row(queue, 0).findViewById(R.id.imageButton_delete).performClick();
        // The device's queue is checked first, then the popup's row count, because the popup shows
        // what it reloads from the device.
        idleUntil("the first entry to leave the device's queue", () -> device.getQueue().equals(List.of(SECOND, THIRD)));
        idleUntil("the popup to show two rows", () -> queue.getChildCount() == 2);
        assertEquals("Über den Dächern", title(queue, 0));

        // The popup and the device agree after a delete: the row now first plays what is now first.
        row(queue, 0).performClick();
        idleUntil("the former second song to play", () -> device.getStatusJson().contains("\"title\":\"Über den Dächern\""));
    }

    @Test
    public void reopenedPopupShowsTheQueueAsTheDeviceNowHoldsIt() throws IOException {
        MainActivity main = connect();
        openQueue(main);
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        // Closing the popup must dismiss it, so the next openQueue gets a new popup.
        popup.getContentView().findViewById(R.id.imageButtonClose_actual_Queque).performClick();
        assertFalse(popup.isShowing());

        // Another remote appends a song: the popup opened again lists it last.
        send(device, "add", THIRD);
        // openQueue reads the device's queue size only after the append, so it waits for the extra
        // row.
        ListView again = openQueue(main);
        assertEquals("Schneelicht", title(again, again.getCount() - 1));
    }

    /** Opens the popup from the player's queue button and waits for as many rows as the device's queue holds. */
    private static ListView openQueue(MainActivity main) {
        idleUntil("the player to show the device", () -> ((TextView) main.findViewById(R.id.txt_currently_playing))
                .getText().length() > 0);
        main.findViewById(R.id.imageButtonWidget).performClick();
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView queue = popup.getContentView().findViewById(R.id.listView_actual_queque);
        // The row count is read from the device when the popup opens. The wait needs both the
        // adapter count and the laid-out children, because row reads children.
        int rows = device.getQueue().size();
        idleUntil("the queue rows", () -> queue.getAdapter().getCount() == rows && queue.getChildCount() == rows);
        return queue;
    }

    private static View row(ListView queue, int position) {
        // Child index is the position minus the first visible position; only rows currently on
        // screen have a child.
        return queue.getChildAt(position - queue.getFirstVisiblePosition());
    }

    private static String title(ListView queue, int position) {
        return ((TextView) row(queue, position).findViewById(R.id.textView_actual_title)).getText().toString();
    }

    /** What another remote would send: ccom.php with the command and an optional argument. */
    static void send(DeviceStandIn to, String command, String... argument) throws IOException {
        // For example, send(device, "volume", "13") posts ccom.php?com=volume&arg1=argument=13.
        // The argument is URL-encoded as UTF-8, so spaces, slashes and umlauts in paths survive,
        // and only the first argument is used.
        String query = "ccom.php?com=" + command
                + (argument.length > 0 ? "&arg1=argument=" + URLEncoder.encode(argument[0], StandardCharsets.UTF_8) : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(to.getBaseUrl() + query).openConnection();
        connection.setRequestMethod("POST");
        // Any status other than 200 throws, naming the command and the status code.
        if (connection.getResponseCode() != 200) {
            throw new IOException(command + " refused: " + connection.getResponseCode());
        }
        // The response body is not read; its stream is only closed.
        connection.getInputStream().close();
    }
}
