package com.cyvevel.rtos.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalApiTest {
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        WatchStandIn.register(RuntimeEnvironment.getApplication(), 2006002);
        bridge = new Bridge();
    }

    @After
    public void stop() {
        bridge.close();
    }

    @Test
    public void missingOrWrongTokenIsRefusedBeforeAnythingRuns() throws Exception {
        assertEquals(401, Bridge.call("GET", "/status", null, null).status());
        assertEquals(401, Bridge.call("PUT", "/inbox/a.txt", "wrong", new byte[]{1}).status());
        assertFalse(new File(bridge.controller.get().getFilesDir(), "inbox/a.txt").exists());
    }

    @Test
    public void statusReportsTheEngineAndInstalledServices() throws Exception {
        var status = bridge.status();
        assertEquals("disconnected", status.getString("state"));
        assertEquals(WatchStandIn.HEALTH, status.getJSONArray("services").getJSONObject(0).getString("package"));
    }

    @Test
    public void uploadsLandInTheInboxUnderValidNamesOnly() throws Exception {
        var reply = Bridge.call("PUT", "/inbox/watch_face-1.bin", bridge.token, new byte[]{1, 2, 3});
        assertEquals(3, reply.json().getInt("size"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(
                new File(bridge.controller.get().getFilesDir(), "inbox/watch_face-1.bin").toPath()));
        assertEquals(400, Bridge.call("PUT", "/inbox/.hidden", bridge.token, new byte[]{1}).status());
        assertEquals(400, Bridge.call("PUT", "/inbox/a.txt", bridge.token, new byte[0]).status());
    }

    @Test
    public void badRequestsGetTheirErrors() throws Exception {
        var unknown = bridge.call("POST", "/execute", "{\"command\":\"reboot\"}");
        assertEquals(400, unknown.status());
        assertEquals("Unknown command", unknown.json().getString("error"));
        assertEquals(400, bridge.call("POST", "/connect", "{service").status());
        assertEquals(404, bridge.call("GET", "/jobs/none", null).status());
        assertEquals(404, bridge.call("DELETE", "/status", null).status());
    }

    @Test
    public void eventsAreReadAfterAGivenSequence() throws Exception {
        bridge.call("POST", "/connect", "{\"service\":\"absent.service\"}");
        var failed = Bridge.await(() -> {
            var events = bridge.events("connect.failed");
            return events.isEmpty() ? null : events;
        });
        assertEquals("service_not_found", ((JSONObject) failed.get(0)).getString("state"));
        var after = new JSONArray(bridge.call("GET", "/events?after=1", null).body());
        assertEquals(1, after.length());
        assertEquals(2, after.getJSONObject(0).getLong("seq"));
        assertEquals(2, new JSONArray(bridge.call("GET", "/events", null).body()).length());
    }
}
