/*
 * Drives the launch screen's manual-IP popup. openIpPopup waits past the splash and opens the
 * popup, and type feeds characters one at a time so the field's input filter judges every
 * keystroke. A reachable address opens MainActivity and is stored under lastIP. An address with
 * nothing behind it shows the invalid-IP toast and brings the buttons back. The filter and the
 * enabling of OK are checked keystroke by keystroke, deletion included.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStandIn;

/** Connecting by a typed IP from the launch screen's manual-IP popup. */
public class ConnectByIpTest extends DeviceTest {

    /** Waits out the splash, opens the manual-IP popup with its button and gives the popup. */
    private static PopupWindow openIpPopup(LaunchActivity launch) {
        // Advances the main looper's clock by 3.1 s so the splash is over before the manual-IP
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        launch.findViewById(R.id.imageButtonManualIp).performClick();
        // Robolectric records the popups the application shows; the latest one is the popup just
        // opened.
        PopupWindow popup = shadowOf(launch.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Types the text one key at a time, each going through the field's input filter. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    @Test
    public void typedReachableIpOpensMainActivityAndIsStored() throws Exception {
        // The typed address carries no port, so a DeviceStandIn must listen on port 80. connect()
        // avoids this by adding the shared device's port. It is stopped in finally, so the port is
        // freed even when an assertion fails.
        DeviceStandIn port80 = new DeviceStandIn("127.0.0.1", 80);
        port80.start();
        try {
            LaunchActivity launch = launch();
            View popup = openIpPopup(launch).getContentView();
            type(popup.findViewById(R.id.editTextIp), "127.0.0.1");
            popup.findViewById(R.id.buttonOK).performClick();
            // The progress bar is visible straight after OK, while the address is still being
            // checked.
            assertEquals(View.VISIBLE, launch.findViewById(R.id.progressBarLaunch).getVisibility());

            idleUntil("MainActivity to start", () -> shadowOf(launch).peekNextStartedActivity() != null);
            Intent next = shadowOf(launch).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // What is stored is a URL with scheme and trailing slash, not the typed text.
            assertEquals("http://127.0.0.1/", launch.getSharedPreferences(LaunchActivity.PREF_NAME,
                    Context.MODE_PRIVATE).getString("lastIP", null));
            // Starting the opened MainActivity through start registers it, so closeApp tears it
            // down.
            start(MainActivity.class, next);
        } finally {
            port80.stop();
        }
    }

    @Test
    public void ipFieldTakesOnlyDottedPartsUpTo255AndOkNeedsFourParts() {
        View popup = openIpPopup(launch()).getContentView();
        EditText ip = popup.findViewById(R.id.editTextIp);
        View ok = popup.findViewById(R.id.buttonOK);

        // Trace: the letter and the dash are rejected, and so is a dot right after a dot, leaving
        // "127.0.1". That is only three parts, so OK stays off.
        type(ip, "12a7.0-..1");
        assertEquals("127.0.1", ip.getText().toString());
        assertFalse(ok.isEnabled());
        // A trailing dot gives a fourth part that is still empty, which is not enough.
        type(ip, ".");
        assertFalse(ok.isEnabled());
        // The 2 and the 5 are accepted, giving 25. The 6 would make 256, above 255, so it is
        // dropped. With four non-empty parts, OK turns on.
        type(ip, "256");
        assertEquals("127.0.1.25", ip.getText().toString());
        assertTrue(ok.isEnabled());
        // Appending 5 gives 255, the largest part the filter lets through.
        type(ip, "5");
        assertEquals("127.0.1.255", ip.getText().toString());
        assertTrue(ok.isEnabled());

        // Removing "255" leaves "127.0.1." with an empty fourth part, so OK turns off again;
        // deleting is checked as well as typing.
        ip.getText().delete(ip.length() - 3, ip.length());
        assertFalse(ok.isEnabled());
    }

    @Test
    public void unreachableIpShowsInvalidIpToastAndTheButtonsAgain() {
        LaunchActivity launch = launch();
        View popup = openIpPopup(launch).getContentView();
        // Nothing in these tests listens on 127.0.0.2.
        type(popup.findViewById(R.id.editTextIp), "127.0.0.2");
        popup.findViewById(R.id.buttonOK).performClick();
        // The manual-IP button is hidden while the address is being tried.
        assertEquals(View.GONE, launch.findViewById(R.id.imageButtonManualIp).getVisibility());

        idleUntil("the invalid-IP toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(launch.getString(R.string.invalid_ip), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.imageButtonManualIp).getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.progressBarLaunch).getVisibility());
        // The failed attempt started no activity.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }
}
