/*
 * Lets the user pick a watch screenshot, checks its size, saves it again as a PNG in the app's
 * private "ui" folder next to a metadata record (pixel size, SHA-256, import time), and previews
 * it with an optional circular safe-area guide. onCreate builds the views and then calls
 * loadExisting, which reloads a saved pair on a background thread. onActivityResult runs the
 * import on a second thread. Both threads touch the saved files only under CAPTURE_LOCK and pass
 * bitmaps back through runOnUiThread, where the closed flag decides whether the preview takes the
 * bitmap or it is recycled. CaptureView owns whatever bitmap it displays.
 */
package com.cyvevel.rtos.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/** S2 screenshot import and inspection screen. */
public final class UiToolsActivity extends Activity {
    /**
     * Limit on raw bytes read from the picked document; the read loop throws as soon as the
     * running total passes it, so an oversized source is never fully buffered.
     */
    private static final int MAX_CAPTURE_BYTES = 8 * 1024 * 1024;
    /**
     * Static, so it is shared by every instance; it keeps the PNG and its metadata read or written
     * as a pair, and a reader never sees a new image with old metadata.
     */
    private static final Object CAPTURE_LOCK = new Object();
    /**
     * Set in onDestroy and checked by the callbacks the worker threads post, so a bitmap that
     * arrives after destruction is recycled instead of shown.
     */
    private volatile boolean closed;
    private Button select;
    private TextView details;
    private CaptureView preview;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 18 dp of padding converted to pixels; at density 2.0 that is 36 px on each side.
        int padding = (int) (18 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setText("S2 截图与 UI 检查");
        title.setTextSize(24);
        root.addView(title);

        TextView help = new TextView(this);
        help.setText(
                "手表截屏：运动健康 → 设备 → 更多功能 → 手表截屏。\n" +
                "选择生成的图片后可预览、检查圆屏安全区，并由电脑导出。\n\n" +
                "控件树、点击和滑动：电脑 ui.py 支持 ADB 手机界面，以及已连接的 Glyphix Inspector。当前 Wear Engine 接口没有确认通用 S2 触摸和控件树通道。");
        help.setTextSize(15);
        root.addView(help);

        // A null launch intent means the app is not installed; starting an activity can still
        // throw, and both cases end in a toast.
        button(root, "打开运动健康截屏入口", () -> {
            Intent launch = getPackageManager().getLaunchIntentForPackage("com.heytap.health");
            if (launch == null) Toast.makeText(this, "请先安装并配对运动健康", Toast.LENGTH_LONG).show();
            else try { startActivity(launch); } catch (RuntimeException ex) { Toast.makeText(this, "运动健康暂不可打开", Toast.LENGTH_LONG).show(); }
        });
        // Request code 20 is what onActivityResult matches.
        select = button(root, "选择官方生成的手表截屏", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 20));

        CheckBox safe = new CheckBox(this);
        safe.setText("显示圆屏 5% 安全区参考线");
        safe.setChecked(true);
        root.addView(safe);
        preview = new CaptureView();
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (320 * getResources().getDisplayMetrics().density)));
        // Only the flag and a redraw change; the guide is never drawn into the saved image.
        safe.setOnCheckedChangeListener((v, checked) -> {
            preview.safeArea = checked;
            preview.invalidate();
        });

        details = new TextView(this);
        details.setTextSize(13);
        details.setTextIsSelectable(true);
        root.addView(details);
        button(root, "返回调试桥", this::finish);
        // Runs last because the loaded result is written into details and preview.
        loadExisting();
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        parent.addView(b);
        return b;
    }

    private void loadExisting() {
        File image = new File(getFilesDir(), "ui/watch-capture.png");
        File meta = new File(getFilesDir(), "ui/watch-capture.json");
        // Both files must exist; if either one is missing, the screen shows only the hint.
        if (!image.isFile() || !meta.isFile()) {
            details.setText("尚未选择图片。选择的图片由用户确认来源，不自动作为 S2 实机验收证据。");
            return;
        }
        new Thread(() -> {
            try {
                Bitmap bitmap; String text;
                // The decode and the read share the lock so an import cannot replace the files
                // between them.
                synchronized (CAPTURE_LOCK) {
                    bitmap = BitmapFactory.decodeFile(image.toString());
                    text = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8);
                }
                // decodeFile may return null, which simply clears the preview.
                runOnUiThread(() -> { if (!closed) { preview.setBitmap(bitmap); details.setText(text); } else if (bitmap != null) bitmap.recycle(); });
            } catch (IOException ignored) { }
        }, "capture-preview").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancellations and results that carry no URI.
        if (request != 20 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri source = data.getData();
        // Disabled until the finally block re-enables it, so two imports cannot overlap.
        select.setEnabled(false);
        details.setText("正在检查并保存截屏…");
        new Thread(() -> {
            Bitmap bitmap = null; File temp = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    if (in == null) throw new IOException("无法读取图片");
                    byte[] block = new byte[16384]; int total = 0, n;
                    // The check comes before the write, so the 16 KiB block that carries the total
                    // past 8 MiB is never buffered.
                    while ((n = in.read(block)) != -1) { total += n; if (total > MAX_CAPTURE_BYTES) throw new IOException("图片超过 8 MiB"); bytes.write(block, 0, n); }
                }
                byte[] encoded = bytes.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // A bounds-only decode reads just the header. Data that is not an image leaves the
                // sizes non-positive, and either dimension above 2048 (for example 1080×2400) is
                // rejected before any pixels are allocated.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 2048 || bounds.outHeight > 2048) throw new IOException("请选择不超过 2048×2048 的手表截屏");
                bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                if (bitmap == null) throw new IOException("图片解码失败");
                File folder = new File(getFilesDir(), "ui");
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建截屏目录");
                // The temp file sits in the same folder, so the later move to the final name stays
                // on one filesystem.
                temp = File.createTempFile("capture-", ".png", folder);
                try (OutputStream stream = new FileOutputStream(temp)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("PNG 保存失败");
                }
                // The hash covers the re-encoded PNG as stored, not the bytes the user picked.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(temp.toPath()));
                StringBuilder sha = new StringBuilder();
                // Masking with 0xff stops sign extension, so byte -1 becomes "ff"; the 32 digest
                // bytes give 64 hex characters.
                for (byte x : digest) sha.append(String.format(Locale.ROOT, "%02x", x & 0xff));
                String metadata = Journal.json("source", "user_selected_image_origin_not_attested", "width", bitmap.getWidth(), "height", bitmap.getHeight(), "sha256", sha.toString(), "importedAt", System.currentTimeMillis()).toString();
                synchronized (CAPTURE_LOCK) {
                    // Replaces any earlier capture. Move and metadata write share the lock so
                    // readers see a consistent pair.
                    Files.move(temp.toPath(), new File(folder, "watch-capture.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.write(new File(folder, "watch-capture.json").toPath(), metadata.getBytes(StandardCharsets.UTF_8));
                }
                // Ownership of the bitmap passes to the UI thread from here on.
                Bitmap finalBitmap = bitmap; bitmap = null;
                runOnUiThread(() -> {
                    if (closed) finalBitmap.recycle();
                    else { preview.setBitmap(finalBitmap); details.setText("图片已保存在本应用私有目录。安全区参考线不会写入原图。\n" + metadata + "\n\n电脑导出：python ui.py --target watch-import --serial <手机序列号> screenshot --output watch.png"); }
                });
            } catch (Exception ex) {
                // Only the exception's class name is shown, not its message.
                runOnUiThread(() -> { if (!closed) details.setText("导入失败：" + ex.getClass().getSimpleName()); });
            } finally {
                // A bitmap is still here only when a failure happened before the handoff. After a
                // successful move the temp path no longer exists, so only a leftover temp file is
                // deleted.
                if (bitmap != null) bitmap.recycle();
                if (temp != null && temp.exists()) temp.delete();
                // Posted on success and on failure alike, so the picker always comes back.
                runOnUiThread(() -> { if (!closed) select.setEnabled(true); });
            }
        }, "watch-capture-import").start();
    }

    @Override
    protected void onDestroy() {
        closed = true;
        // setBitmap(null) recycles the bitmap currently on screen.
        preview.setBitmap(null);
        super.onDestroy();
    }

    private final class CaptureView extends View {
        Bitmap bitmap;
        boolean safeArea = true;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        CaptureView() { super(UiToolsActivity.this); setBackgroundColor(Color.rgb(24, 35, 49)); }
        /**
         * Skips recycling when the same instance is set again, so it never frees the bitmap it is
         * about to show.
         */
        void setBitmap(Bitmap value) { if (bitmap != null && bitmap != value) bitmap.recycle(); bitmap = value; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) return;
            // Fit-inside scale. A 466×466 image in a 1080×960 view gives min(2.318, 2.060) =
            // 2.060, so it is drawn 960×960 with a 60 px margin on the left and right.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
            RectF destination = new RectF((getWidth() - w) / 2f, (getHeight() - h) / 2f, (getWidth() + w) / 2f, (getHeight() + h) / 2f);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawBitmap(bitmap, null, destination, paint);
            if (safeArea) {
                paint.setColor(Color.CYAN); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
                // Radius 0.45 of the shorter drawn side makes a circle 90% as wide as the image,
                // leaving 5% on each side; for 960 px the radius is 432.
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(w, h) * 0.45f, paint);
            }
        }
    }
}
