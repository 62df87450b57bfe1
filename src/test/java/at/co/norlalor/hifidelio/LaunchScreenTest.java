/*
 * Drives the launcher activity through Robolectric in one test whose steps build on each other's
 * screen state. It first checks that the package's launch intent resolves to LaunchActivity, then
 * builds the activity from that very intent. It lets the main looper run past the splash, and only
 * then expects the action buttons. The help overlay is opened and dismissed before the Wi-Fi
 * button is pressed, so each assertion sees the screen exactly as the step before left it.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

/** The launcher activity from the manifest: its splash, help overlay and Wi-Fi settings button. */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    @Test
    public void splashThenButtonsHelpOverlayAndWifiSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume. The visibilities checked next are therefore those
        // of the freshly shown splash, before any delayed work has run.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.progressBarLaunch).getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.imageButtonHelp).getVisibility());

        // idleFor runs every main-looper task due within the next 3100 ms. This covers the splash
        // delay after which the progress bar goes and the three buttons appear; a shorter wait
        // would leave the progress bar visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, launch.findViewById(R.id.progressBarLaunch).getVisibility());
        for (int id : new int[]{R.id.imageButtonManualIp, R.id.imageButtonWifiSettings, R.id.imageButtonHelp}) {
            assertEquals(View.VISIBLE, launch.findViewById(id).getVisibility());
        }

        launch.findViewById(R.id.imageButtonHelp).performClick();
        TextView help = launch.findViewById(R.id.hifidelioTextView);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.arrow2).getVisibility());
        ShadowLegacyTypeface face = Shadow.extract(help.getTypeface());
        // The legacy typeface shadow keeps the asset path the font was loaded from, so only the
        // end of that path is compared.
        assertTrue(face.getFontDescription().getFamilyName().endsWith("fonts/segoepr.ttf"));
        launch.findViewById(R.id.dismissbtn).performClick();
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(View.GONE, launch.findViewById(R.id.arrow).getVisibility());

        launch.findViewById(R.id.imageButtonWifiSettings).performClick();
        // The button starts an activity instead of changing a view, so the check reads the intent
        // recorded by the activity's shadow.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());
    }
}
