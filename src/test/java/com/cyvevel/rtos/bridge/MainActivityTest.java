package com.cyvevel.rtos.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import java.net.ConnectException;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBridgeAndTheStopActionEndsIt() throws Exception {
        try (var bridge = new Bridge()) {
            assertEquals(43, bridge.token.length());
            assertEquals(200, bridge.call("GET", "/status", null).status());
            assertEquals(1, bridge.events("bridge.started").size());

            BridgeStart.stop(bridge.controller);
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18765).close());
            assertTrue(shadowOf(bridge.controller.get()).isStoppedBySelf());
            assertThrows(IllegalStateException.class, () -> bridge.controller.get().engine.connect(new JSONObject()));
        }
    }

    @Test
    public void buttonsOpenTheScreenshotToolAndTheHealthApp() throws Exception {
        try (var bridge = new Bridge()) {
            var main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((Button) Bridge.text(main, "手表截屏")).performClick();
            var opened = shadowOf(main).getNextStartedActivity();
            assertEquals(UiToolsActivity.class.getName(), opened.getComponent().getClassName());

            var tools = Robolectric.buildActivity(UiToolsActivity.class, opened).setup().get();
            var health = (Button) Bridge.text(tools, "打开运动健康");
            health.performClick();
            assertEquals("请先安装并配对运动健康", ShadowToast.getTextOfLatestToast());
            WatchStandIn.register(RuntimeEnvironment.getApplication(), 2006002);
            health.performClick();
            Intent launch = shadowOf(tools).getNextStartedActivity();
            assertEquals(WatchStandIn.HEALTH, launch.getComponent().getPackageName());
        }
    }
}
