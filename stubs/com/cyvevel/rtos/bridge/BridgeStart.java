/*
 * STAND-IN for the phone: Robolectric is the Android host here, so this class does the host's part
 * of starting the app and nothing more. It registers the watch-companion stand-in, launches
 * MainActivity as the launcher does, creates BridgeService from the intent that MainActivity
 * started, as the system would, prints the port and the token, and keeps the main looper running
 * in real time so that a computer can use the local API until the time is up. Then it sends the
 * notification's 停止 action and prints the journal's events.
 *
 * mvn -q test -Dtest=BridgeStart -Dbridge.seconds=300 -Dwear.version=2006002
 *
 * Its name keeps it out of the default test run. The tests start the app through launch() too.
 */
package com.cyvevel.rtos.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public final class BridgeStart {
    /**
     * Launches the app's launcher activity and creates the service that it started.
     */
    static ServiceController<BridgeService> launch() {
        var application = RuntimeEnvironment.getApplication();
        var launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        var started = shadowOf(application).getNextStartedService();
        // The system creates the service that the intent names; here only BridgeService exists.
        if (started == null || !started.getComponent().getClassName().equals(BridgeService.class.getName()))
            throw new IllegalStateException("MainActivity did not start BridgeService: " + started);
        return Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
    }

    /**
     * Sends the intent behind the notification's 停止 action to the service.
     */
    static void stop(ServiceController<BridgeService> controller) {
        var manager = controller.get().getSystemService(NotificationManager.class);
        var action = shadowOf(manager).getNotification(1).actions[0];
        controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void run() throws Exception {
        WatchStandIn.register(RuntimeEnvironment.getApplication(),
                Integer.getInteger("wear.version", 2006002));
        var controller = launch();
        var service = controller.get();
        var token = Files.readString(service.getFilesDir().toPath().resolve("bridge-token"));
        System.out.println("Bridge API on 127.0.0.1:18765, token " + token);
        System.out.println("curl -H 'Authorization: Bearer " + token + "' http://127.0.0.1:18765/status");
        long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("bridge.seconds", 300)).toNanos();
        while (System.nanoTime() < end) {
            // The looper's clock moves with the wall clock, so the engine's timers fire on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        stop(controller);
        System.out.println(service.journal.events(0).toString(2));
    }
}
