/*
 * Tests the launch screen's automatic connect to the stored address. Each test writes the last
 * address and the stay-connected setting into shared preferences, launches LaunchActivity, and
 * watches whether it starts MainActivity. When it connects, the started intent names MainActivity
 * and the app's device holds the test device's address. When the setting is off, or the address
 * gets no answer, the manual-IP button stays visible and nothing is started.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** With "stay in connection" set, the launch screen connects to the last IP by itself. */
public class StayConnectedTest extends DeviceTest {

    /**
     * commit writes synchronously, so both values are stored before the next launch reads them.
     * The address goes to LaunchActivity's own preference file, the flag to the default
     * preferences.
     */
    private static void remember(String lastIp, boolean stayConnected) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(LaunchActivity.PREF_NAME, Context.MODE_PRIVATE).edit().putString("lastIP", lastIp).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox_stay_in_connection", stayConnected).commit();
    }

    @Test
    public void connectsToTheLastIpByItself() {
        remember(device.getBaseUrl(), true);
        LaunchActivity launch = launch();
        idleUntil("MainActivity to start", () -> shadowOf(launch).peekNextStartedActivity() != null);
        // The peek in the wait leaves the intent queued; getNextStartedActivity takes it off, so
        // it is checked and then started once.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(device.getBaseUrl(), PlayerFragment.hifidelio.getDevice().getIp());
        // The intent the launch screen produced is started for real, so MainActivity comes up just
        // as the launch screen asked.
        start(MainActivity.class, next);
    }

    @Test
    public void staysOnTheLaunchScreenWithoutTheSettingOrWithoutAnAnswer() {
        remember(device.getBaseUrl(), false);
        LaunchActivity unset = launch();
        waitPastSplash();
        assertEquals(View.VISIBLE, unset.findViewById(R.id.imageButtonManualIp).getVisibility());
        assertNull(shadowOf(unset).getNextStartedActivity());

        // Second case: the setting is on, but the stored address is not the test device's, so no
        // reply to the attempt comes.
        remember("http://127.0.0.2/", true);
        LaunchActivity silent = launch();
        waitPastSplash();
        assertEquals(View.VISIBLE, silent.findViewById(R.id.imageButtonManualIp).getVisibility());
        assertNull(shadowOf(silent).getNextStartedActivity());
    }

    /** Runs the main looper for the splash time and a second more, so that any reply has arrived. */
    private static void waitPastSplash() {
        // Looper time is moved on in one step. The extra second of waiting gives a reply from
        // another thread time to arrive and be handled before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        long end = System.currentTimeMillis() + 1000;
        idleUntil("a second to pass", () -> System.currentTimeMillis() >= end);
    }
}
