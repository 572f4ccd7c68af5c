package com.cyvevel.rtos.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiToolsActivityTest {
    /**
     * Picks a PNG of that size through the screen's picker button and waits for the outcome shown.
     */
    private static UiToolsActivity pick(int width, int height, String outcome) throws Exception {
        var activity = Robolectric.buildActivity(UiToolsActivity.class).setup().get();
        var png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        var uri = Uri.parse("content://picker/capture.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Bridge.text(activity, "选择官方生成的手表截屏").performClick();
        var request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Bridge.await(() -> Bridge.text(activity, outcome));
        return activity;
    }

    @Test
    public void importSavesTheCaptureAndShowsItAgain() throws Exception {
        var activity = pick(466, 466, "图片已保存");
        File folder = new File(activity.getFilesDir(), "ui");
        byte[] saved = Files.readAllBytes(new File(folder, "watch-capture.png").toPath());
        var meta = new JSONObject(Files.readString(new File(folder, "watch-capture.json").toPath()));
        assertEquals(466, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        assertEquals(466, meta.getInt("height"));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(saved));
        assertEquals(sha, meta.getString("sha256"));

        var reopened = Robolectric.buildActivity(UiToolsActivity.class).setup().get();
        assertNotNull(Bridge.await(() -> Bridge.text(reopened, "{\"source\"")));
    }

    @Test
    public void importRefusesACaptureWiderThan2048() throws Exception {
        var activity = pick(2049, 10, "导入失败：IOException");
        assertFalse(new File(activity.getFilesDir(), "ui/watch-capture.png").exists());
    }
}
