/*
 * Base class for tests that run the app against a DeviceStandIn. One is started per class on a
 * port the system picks and kept in the static device, which subclasses and their static helpers
 * read. The content provider is set up before each test. Every activity started through start is
 * remembered, so closeApp can pause, stop and destroy it and then stop a still-running
 * PlayerFragment.hifidelio. idleUntil is the only way to wait: it advances the main looper and
 * real time together, so Robolectric's queued work and the app's background threads both make
 * progress.
 */
package at.co.norlalor.hifidelio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import at.co.norlalor.hifidelio.Activities.LaunchActivity;
import at.co.norlalor.hifidelio.Activities.MainActivity;
import at.co.norlalor.hifidelio.Fragments.PlayerFragment;
import at.co.norlalor.hifidelio.database.songs.DatabaseContentProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DeviceStandIn;

/** Runs the app against the device stand-in, started once per test class on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    /**
     * Static so that class-level hooks and static helpers can reach it; withOwnDevice swaps it out
     * for the length of a body.
     */
    protected static DeviceStandIn device;
    /**
     * Controllers of the activities started in the current test, in start order; closeApp tears
     * them down in that order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startDevice() throws Exception {
        // Port 0 lets the system choose; connect reads the chosen port back through getPort.
        device = new DeviceStandIn("127.0.0.1", 0);
        device.start();
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    /** As on a phone, the app's content provider exists before its first activity. */
    @Before
    public void createProvider() {
        Robolectric.setupContentProvider(DatabaseContentProvider.class, DatabaseContentProvider.PROVIDER_NAME);
    }

    @After
    public void closeApp() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // PlayerFragment.hifidelio is static and outlives the destroyed activities. It is stopped
        // here only once it has system data; otherwise it is left alone.
        if (PlayerFragment.hifidelio != null && PlayerFragment.hifidelio.hasSystemData()) {
            PlayerFragment.hifidelio.stop();
        }
    }

    /** Runs body against a stand-in of its own, which it may stop or power off; the shared one is back afterwards. */
    protected static void withOwnDevice(ThrowingRunnable body) throws Throwable {
        // The shared device is put back in finally, so a body that fails or stops its own device
        // still leaves later tests the class's device.
        DeviceStandIn shared = device;
        device = new DeviceStandIn("127.0.0.1", 0);
        try {
            device.start();
            body.run();
        } finally {
            device.stop();
            device = shared;
        }
    }

    /** Runs the main looper, its clock following real time, until the condition holds, failing after 20 s. */
    protected static void idleUntil(String what, BooleanSupplier done) {
        // The condition is checked before each step, so one that already holds returns without
        // idling. Each round advances the looper clock 20 ms and sleeps 20 ms, so about 1000
        // rounds fit in the 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so it comes back visible and
        // ready for clicks.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Rebuilds the screen, as a rotation does, and returns the new activity. */
    protected static MainActivity rebuild(MainActivity main) {
        // The new instance is read from the static MainActivity.mainActivity. It was not made
        // through start, so it is not in started and closeApp does not tear it down.
        main.recreate();
        idleUntil("the screen rebuilt", main::isDestroyed);
        return MainActivity.mainActivity;
    }

    protected LaunchActivity launch() {
        return start(LaunchActivity.class, null);
    }

    /** Connects by IP from the launch screen and starts the MainActivity it opens. */
    protected MainActivity connect() {
        LaunchActivity launch = launch();
        // Skips the launch screen's UI and passes host and port straight in, since the shared
        // device listens on a chosen port, not 80.
        launch.startMainActivity(null, "127.0.0.1:" + device.getPort());
        idleUntil("MainActivity to start", () -> shadowOf(launch).peekNextStartedActivity() != null);
        return start(MainActivity.class, shadowOf(launch).getNextStartedActivity());
    }
}
