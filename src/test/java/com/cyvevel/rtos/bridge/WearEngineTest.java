package com.cyvevel.rtos.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WearEngineTest {
    private static final byte[] ICON = "icon".getBytes(StandardCharsets.UTF_8);

    private static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] jsonPackage(String name, byte[] icon) throws Exception {
        return Bridge.pkg("manifest.json", json("{\"package\":\"" + name + "\",\"icon\":\"/res/icon.png\"}"),
                "res/icon.png", icon);
    }

    /**
     * The install.stage names of one job, in order.
     */
    private static List<String> stages(Bridge bridge, JSONObject job) throws Exception {
        var stages = new ArrayList<String>();
        for (Object data : bridge.events("install.stage"))
            if (((JSONObject) data).getString("id").equals(job.getString("id"))) stages.add(((JSONObject) data).getString("stage"));
        return stages;
    }

    @Test
    public void connectOn262AnswersInfoAndLink() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            assertEquals(262, bridge.status().getInt("protocol"));
            assertEquals(1, bridge.events("connect.bound").size());
            var info = bridge.execute("{\"command\":\"info\"}");
            assertEquals(2006002, info.getJSONObject("result").getInt("version"));
            assertTrue(bridge.execute("{\"command\":\"link\"}").getJSONObject("result").getBoolean("connected"));
        }
    }

    @Test
    public void installTakesTheIconFirstThenCheckAndLaunchFindThePackage() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            assertFalse(bridge.execute("{\"command\":\"check\",\"package\":\"a.b\"}").getJSONObject("result").getBoolean("installed"));
            assertEquals("failed", bridge.execute("{\"command\":\"launch\",\"package\":\"a.b\"}").getString("state"));

            bridge.upload("a.pkg", jsonPackage("a.b", ICON));
            var install = bridge.execute("{\"command\":\"install\",\"file\":\"a.pkg\"}");
            assertEquals("success", install.getString("state"));
            assertEquals(List.of("prepare_icon", "send_icon", "install_package"), stages(bridge, install));

            assertTrue(bridge.execute("{\"command\":\"check\",\"package\":\"a.b\"}").getJSONObject("result").getBoolean("installed"));
            assertEquals("success", bridge.execute("{\"command\":\"launch\",\"package\":\"a.b\"}").getString("state"));
        }
    }

    @Test
    public void installReadsACompiledManifestAndAnUploadedIcon() throws Exception {
        var manifest = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(0x0168B5AE).position(16);
        for (String text : new String[]{"c.d", "name", "1.0", "icon.png"})
            manifest.putShort((short) text.length()).put(json(text));
        try (var bridge = Bridge.connected(2006002, "{}")) {
            bridge.upload("c.pkg", Bridge.pkg("manifest.json", manifest.array(), "icon.png", ICON));
            bridge.upload("i.png", ICON);
            var install = bridge.execute("{\"command\":\"install\",\"file\":\"c.pkg\",\"iconFile\":\"i.png\"}");
            assertEquals("c.d", install.getJSONObject("result").getString("package"));
        }
    }

    @Test
    public void badPackagesFailTheirJobBeforeAnythingIsSent() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            bridge.upload("dup.pkg", Bridge.pkg("manifest.json", json("{\"package\":\"a.b\",\"icon\":\"i\"}"), "i", ICON, "/i", ICON));
            bridge.upload("name.pkg", jsonPackage("nodots", ICON));
            for (String file : new String[]{"dup.pkg", "name.pkg"}) {
                var job = bridge.execute("{\"command\":\"install\",\"file\":\"" + file + "\"}");
                assertEquals("failed", job.getString("state"));
                assertEquals(List.of("prepare_icon"), stages(bridge, job));
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void installFailsWhenThePackageIconIsNoImage() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            bridge.upload("a.pkg", jsonPackage("a.b", ICON));
            var job = bridge.execute("{\"command\":\"install\",\"file\":\"a.pkg\"}");
            assertTrue(job.getString("result").contains("Icon is not an image"));
            assertEquals(List.of("prepare_icon"), stages(bridge, job));
        }
    }

    @Test
    public void messageRpcAndLogsReachTheWatch() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            assertEquals("success", bridge.execute("{\"command\":\"message\",\"message\":\"hi\"}").getString("state"));
            assertEquals(List.of("hi"), bridge.events("watch.message"));
            var rpc = bridge.execute("{\"command\":\"rpc\",\"method\":\"get_info\",\"params\":\"{\\\"k\\\":1}\"}");
            assertEquals(1, rpc.getJSONObject("result").getJSONObject("params").getInt("k"));
            assertEquals("failed", bridge.execute("{\"command\":\"rpc\",\"method\":\"m\",\"params\":\"[\"}").getString("state"));
            bridge.execute("{\"command\":\"logs\"}");
            assertEquals(1, bridge.events("watch.log").size());
        }
    }

    @Test
    public void sendFileTransfersAnUpload() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            assertEquals("failed", bridge.execute("{\"command\":\"send-file\",\"file\":\"f.txt\",\"remote\":\"/user/f.txt\"}").getString("state"));
            bridge.upload("f.txt", json("data"));
            var job = bridge.execute("{\"command\":\"send-file\",\"file\":\"f.txt\",\"remote\":\"/user/f.txt\"}");
            assertEquals(200, job.getJSONObject("result").getInt("code"));
            assertEquals("/user/f.txt", job.getJSONObject("result").getString("remote"));
        }
    }

    @Test
    public void disconnectLeavesCommandsUnbound() throws Exception {
        try (var bridge = Bridge.connected(2006002, "{}")) {
            bridge.call("POST", "/disconnect", null);
            Bridge.await(() -> bridge.status().getString("state").equals("disconnected") ? true : null);
            assertTrue(bridge.execute("{\"command\":\"info\"}").getString("result").contains("Bind the service first"));
        }
    }

    @Test
    public void disconnectDuringRegistrationKeepsTheConnectionDropped() throws Exception {
        var application = RuntimeEnvironment.getApplication();
        var standIn = WatchStandIn.register(application, 2006002);
        var held = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        // Holds the last registration (code 10 on 262) until the disconnect has run.
        var slow = new Binder() {
            {
                attachInterface(null, WearEngine.OLD);
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == 10) {
                    held.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RemoteException();
                    }
                }
                return standIn.transact(code, data, reply, flags);
            }
        };
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WearEngine.ACTION).setComponent(WatchStandIn.SERVICE), WatchStandIn.SERVICE, slow);
        try (var bridge = new Bridge()) {
            bridge.call("POST", "/connect", "{}");
            Bridge.await(() -> held.getCount() == 0 ? true : null);
            bridge.call("POST", "/disconnect", null);
            Bridge.await(() -> bridge.status().getString("state").equals("disconnected") ? true : null);
            release.countDown();
            assertTrue(bridge.execute("{\"command\":\"info\"}").getString("result").contains("Bind the service first"));
            assertEquals("disconnected", bridge.status().getString("state"));
            assertTrue(bridge.events("connect.bound").isEmpty());
        }
    }

    @Test
    public void protocol263RefusesMessagesAndInstallsWithoutAuthorization() throws Exception {
        try (var bridge = Bridge.connected(2006003, "{\"appId\":\"app\",\"license\":\"any\"}")) {
            assertEquals(263, bridge.status().getInt("protocol"));
            assertEquals(List.of(false), bridge.events("watch.auth"));
            assertEquals(2006003, bridge.execute("{\"command\":\"info\"}").getJSONObject("result").getInt("version"));
            assertTrue(bridge.execute("{\"command\":\"message\",\"message\":\"hi\"}").getString("result").contains("authorization"));
            bridge.upload("a.pkg", jsonPackage("a.b", ICON));
            var install = bridge.execute("{\"command\":\"install\",\"file\":\"a.pkg\"}");
            assertEquals("failed", install.getString("state"));
            assertEquals(List.of("prepare_icon"), stages(bridge, install));
        }
    }
}
