/*
 * Runs the bridge as a foreground service: it posts a persistent notification, creates a
 * WearEngine and a LocalApi that share one Journal, and hands the LocalApi a random access token
 * kept in app storage. onCreate starts everything once. Later start commands either tear the
 * bridge down when their action is "stop" or retry the start when no LocalApi exists. Bound
 * clients in the same process reach the live service instance through LocalBinder.
 */
package com.cyvevel.rtos.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

public final class BridgeService extends Service {
    /**
     * One journal is handed to both the engine and the local API, so their events share a single
     * sequence.
     */
    final Journal journal = new Journal();

    WearEngine engine;
    private LocalApi api;

    final class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so this binder only works for callers in the same
         * process.
         */
        BridgeService get() {
            return BridgeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override public void onCreate() {
        super.onCreate();
        startBridge();
    }

    private void startBridge() {
        var manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "bridge", "RTOS 调试连接", NotificationManager.IMPORTANCE_LOW));
        var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // This intent comes back to this service with action "stop" and is handled in
        // onStartCommand.
        var stop = PendingIntent.getService(this, 1, new Intent(this, BridgeService.class)
                        .setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(this, "bridge")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("RTOS 真机调试桥运行中")
                .setContentText("USB ADB → 手机 → 已配对手表")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "停止", stop).build())
                .build();
        // The service becomes foreground before the engine and API are built, so the notification
        // is shown even when the rest of startup fails.
        startForeground(1, notification);

        // A retried start replaces the engine of a failed one, so that engine is closed first.
        if (engine != null) engine.close();
        engine = new WearEngine(this, journal);
        try {
            var tokenFile = new File(getFilesDir(), "bridge-token");
            // The token is generated only when the file is absent, so it stays the same across
            // restarts; 32 random bytes encode to 43 URL-safe characters without padding.
            if (!tokenFile.exists()) {
                var bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                var token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                Files.write(tokenFile.toPath(), token.getBytes(StandardCharsets.US_ASCII));
            }
            var token = new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.US_ASCII);
            api = new LocalApi(engine, journal, token, getFilesDir());
            journal.event("bridge.started", "127.0.0.1:18765");
        } catch (Exception error) {
            journal.event("bridge.failed", error.toString());
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            shutdown();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (api == null) startBridge();
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void shutdown() {
        if (api != null) {
            try {
                api.close();
            } catch (IOException ignored) {
            }
            // Clearing the field makes a second shutdown, first from stop and then from onDestroy,
            // skip closing the API again.
            api = null;
        }
        if (engine != null) engine.close();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
