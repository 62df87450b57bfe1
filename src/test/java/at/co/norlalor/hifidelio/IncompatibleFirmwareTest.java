/*
 * Checks the firmware gate at connect. With the device at 1.3.0, MainActivity shows the
 * incompatible-version dialog, and its Update button installs the newer firmware. At 1.3.4 no
 * dialog appears.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import at.co.norlalor.hifidelio.Activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A device firmware below 1.3.4 makes MainActivity offer the update, which installs the newer firmware. */
public class IncompatibleFirmwareTest extends DeviceTest {

    @Test
    public void oldFirmwareOffersTheUpdateAndItsButtonInstallsIt() {
        // The device is shared across the class, and the other test leaves it at 1.4.2, so each
        // test sets its own version before connect.
        device.setFirmwareVersion("1.3.0");
        MainActivity main = connect();
        // The offer is already showing when connect returns.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.incompatible_version_title), shadowOf(offer).getTitle().toString());
        assertEquals(main.getString(R.string.update), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // SettingsTest.idle is called before followInstall starts reading the shown steps.
        SettingsTest.idle();
        List<String> shown = SettingsTest.followInstall();
        // Unlike the settings path, only installing and waiting for reboot are required here.
        assertTrue(shown.toString(), shown.containsAll(List.of("Installing", "Waiting for reboot")));
        assertEquals(main.getString(R.string.success), shown.get(shown.size() - 1));
        assertEquals("1.4.2", device.getFirmwareVersion());
    }

    @Test
    public void version134IsCompatible() {
        device.setFirmwareVersion("1.3.4");
        connect();
        SettingsTest.idle();
        // At 1.3.4 no alert dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
