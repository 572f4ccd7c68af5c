/*
 * Serves the computer's side of the bridge: plain HTTP/1.1 on 127.0.0.1:18765, which the computer
 * reaches through adb forward. One thread accepts connections and answers one request on each
 * before closing it, so requests never run concurrently. Every request must carry the bearer
 * token; the routes then hand over to WearEngine and Journal, and uploads land in files/inbox,
 * where execute's send-file and install look for them. Replies are JSON.
 */
package com.cyvevel.rtos.bridge;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class LocalApi implements Closeable {
    /**
     * The largest package that GlyphixPackage accepts, so no useful upload is larger.
     */
    private static final int MAX_BODY = 32 * 1024 * 1024;

    private final WearEngine engine;
    private final Journal journal;
    private final String token;
    private final File files;
    private final ServerSocket server;
    private final Thread thread = new Thread(this::serve, "local-api");

    LocalApi(WearEngine engine, Journal journal, String token, File files) throws IOException {
        this.engine = engine;
        this.journal = journal;
        this.token = token;
        this.files = files;
        // Loopback only: other devices on the phone's network must not reach the API.
        server = new ServerSocket(18765, 50, InetAddress.getByName("127.0.0.1"));
        thread.start();
    }

    private void serve() {
        // close() closes the socket, so accept throws and the loop ends with the thread.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException ignored) {
                // A broken connection only loses its own request.
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        if (request.length < 2) throw new IOException("Bad request line");
        String authorization = "";
        long length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon < 0) continue;
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if (name.equals("authorization")) authorization = value;
            else if (name.equals("content-length")) {
                try {
                    length = Long.parseLong(value);
                } catch (NumberFormatException error) {
                    length = -1;
                }
            }
        }
        // Compared in constant time, so the reply time tells nothing about the token.
        if (!MessageDigest.isEqual(("Bearer " + token).getBytes(StandardCharsets.US_ASCII),
                authorization.getBytes(StandardCharsets.US_ASCII))) {
            reply(out, 401, Journal.json("error", "Missing or wrong token"));
            return;
        }
        // Checked before anything is read, so an oversized body is never buffered.
        if (length < 0 || length > MAX_BODY) {
            reply(out, 400, Journal.json("error", "Invalid body size"));
            return;
        }
        byte[] body = in.readNBytes((int) length);
        if (body.length != length) throw new EOFException("Truncated body");
        String method = request[0];
        String target = request[1];
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        Object result;
        int status = 200;
        try {
            result = route(method, path, query < 0 ? "" : target.substring(query + 1), body);
            if (result == null) {
                status = 404;
                result = Journal.json("error", "Not found");
            }
        } catch (JSONException | IllegalArgumentException error) {
            status = 400;
            result = Journal.json("error", String.valueOf(error.getMessage()));
        } catch (IllegalStateException error) {
            status = 409;
            result = Journal.json("error", String.valueOf(error.getMessage()));
        }
        reply(out, status, result);
    }

    /**
     * Returns the reply body, or null for an unknown route or job.
     */
    private Object route(String method, String path, String query, byte[] body) throws IOException, JSONException {
        switch (method + " " + path) {
            case "GET /status":
                return engine.status();
            case "POST /connect":
                engine.connect(object(body));
                return Journal.json("ok", true);
            case "POST /disconnect":
                engine.disconnect();
                return Journal.json("ok", true);
            case "POST /execute":
                return Journal.json("id", engine.execute(object(body)));
            case "GET /events": {
                long after = 0;
                for (String parameter : query.split("&"))
                    if (parameter.startsWith("after=")) after = Long.parseLong(parameter.substring(6));
                return journal.events(after);
            }
        }
        if (method.equals("GET") && path.startsWith("/jobs/")) return journal.job(path.substring(6));
        if (method.equals("PUT") && path.startsWith("/inbox/")) {
            String name = path.substring(7);
            // The same rule that execute applies to file names, so every upload can be used.
            if (!name.matches("[a-zA-Z0-9._-]{1,100}") || name.startsWith("."))
                throw new IllegalArgumentException("Invalid file name");
            if (body.length == 0) throw new IllegalArgumentException("Empty upload");
            File inbox = new File(files, "inbox");
            if (!inbox.isDirectory() && !inbox.mkdirs()) throw new IOException("Cannot create inbox");
            Files.write(new File(inbox, name).toPath(), body);
            return Journal.json("file", name, "size", body.length);
        }
        return null;
    }

    /**
     * connect and execute take every argument as optional, so an empty body stands for {}. Only
     * they decode the body, so an upload of up to 32 MiB is never turned into a string.
     */
    private static JSONObject object(byte[] body) throws JSONException {
        return new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
    }

    private static String line(InputStream in) throws IOException {
        var bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new EOFException("Connection closed");
            if (b != '\r') bytes.write(b);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int status, Object body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        String reason = switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            default -> "Conflict";
        };
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // A thread blocked in accept keeps the listening socket open until it has woken, so the
        // port refuses connections only once the thread ends. The wait is bounded, because the
        // thread may be busy with a slow client instead.
        try {
            thread.join(1_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
