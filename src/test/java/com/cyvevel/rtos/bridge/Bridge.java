/*
 * Test helper: starts the app the way BridgeStart does and speaks to its local API over HTTP on
 * loopback, as the computer would. The main looper runs only while a test waits, so waits idle it.
 */
package com.cyvevel.rtos.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class Bridge implements AutoCloseable {
    record Reply(int status, String body) {
        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    final ServiceController<BridgeService> controller = BridgeStart.launch();
    final String token;

    Bridge() throws IOException {
        token = Files.readString(controller.get().getFilesDir().toPath().resolve("bridge-token"));
    }

    /**
     * Registers the stand-in at that version, starts the app and connects with a body.
     */
    static Bridge connected(int version, String connect) throws Exception {
        WatchStandIn.register(RuntimeEnvironment.getApplication(), version);
        var bridge = new Bridge();
        bridge.call("POST", "/connect", connect);
        await(() -> bridge.status().optString("state").equals("bound") ? true : null);
        return bridge;
    }

    static Reply call(String method, String path, String token, byte[] body) throws IOException {
        var connection = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Reply(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    Reply call(String method, String path, String body) throws IOException {
        return call(method, path, token, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    JSONObject status() throws Exception {
        return call("GET", "/status", null).json();
    }

    void upload(String name, byte[] data) throws IOException {
        assertEquals(200, call("PUT", "/inbox/" + name, token, data).status());
    }

    /**
     * Runs a command through /execute and returns its job once it has left pending.
     */
    JSONObject execute(String command) throws Exception {
        var reply = call("POST", "/execute", command);
        assertEquals(reply.body(), 200, reply.status());
        String id = reply.json().getString("id");
        return await(() -> {
            var job = call("GET", "/jobs/" + id, null).json();
            return job.getString("state").equals("pending") ? null : job;
        });
    }

    /**
     * The data of every event of that type, oldest first.
     */
    List<Object> events(String type) throws Exception {
        var events = new JSONArray(call("GET", "/events?after=0", null).body());
        var found = new ArrayList<>();
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getString("type").equals(type)) found.add(events.getJSONObject(i).get("data"));
        return found;
    }

    interface Poll<T> {
        T get() throws Exception;
    }

    /**
     * Idles the main looper until the poll answers non-null, for at most ten seconds.
     */
    static <T> T await(Poll<T> poll) throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = poll.get();
            if (value != null) return value;
        }
        fail("Timed out");
        return null;
    }

    /**
     * The first view in the activity whose text starts with the prefix, or null.
     */
    static TextView text(Activity activity, String prefix) {
        var views = new ArrayList<View>(List.of(activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            var view = views.get(i);
            if (view instanceof TextView text && text.getText().toString().startsWith(prefix)) return text;
            if (view instanceof ViewGroup group)
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
        }
        return null;
    }

    /**
     * A package in the CR format that GlyphixPackage reads, from alternating names and contents.
     */
    static byte[] pkg(Object... resources) throws IOException {
        int count = resources.length / 2;
        int names = 0;
        for (int i = 0; i < resources.length; i += 2) names += ((String) resources[i]).getBytes(StandardCharsets.UTF_8).length;
        var head = ByteBuffer.allocate(32 + count * 16).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(0x00005243).putInt(count).position(32);
        var tail = new ByteArrayOutputStream();
        var data = new ByteArrayOutputStream();
        for (int i = 0; i < resources.length; i += 2) {
            byte[] name = ((String) resources[i]).getBytes(StandardCharsets.UTF_8);
            byte[] bytes = (byte[]) resources[i + 1];
            head.putInt(0).putInt(32 + count * 16 + names + data.size()).putInt(bytes.length).putInt(name.length);
            tail.write(name);
            data.write(bytes);
        }
        tail.write(data.toByteArray());
        var out = new ByteArrayOutputStream();
        out.write(head.array());
        out.write(tail.toByteArray());
        return out.toByteArray();
    }

    @Override
    public void close() {
        controller.destroy();
    }
}
