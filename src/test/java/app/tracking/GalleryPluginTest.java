/*
 * Calls the gallery plugin through a Flutter engine's Dart executor and checks what reaches the
 * media store. Each test attaches a fresh engine with the plugin registered. It registers an
 * output stream for the content URI the insert is expected to receive, then calls a method by name
 * with key-value arguments. Checks cover the inserted row's columns, the bytes written and the
 * error codes for bad input.
 */
package app.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import host.HostDriver;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up again before every test, so no call state carries over.
     */
    private DartExecutor dart;

    @Before
    public void attach() {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new GalleryPlugin());
        dart = engine.getDartExecutor();
    }

    /**
     * keyValues alternates keys and values, which are turned into the argument map sent on the
     * plugin's channel.
     */
    private DartExecutor.Reply call(String method, Object... keyValues) {
        return dart.call("com.belrario.app/gallery", method, HostDriver.map(keyValues));
    }

    @Test
    public void saveImageInsertsJpegIntoPictures() throws Exception {
        File image = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x4 PNG gives the plugin a real image to decode and re-encode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The row inserted first receives id 1, so the stream registered there captures what the
        // plugin writes.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
        DartExecutor.Reply saved = call("saveImage", "path", image.getPath());
        // On failure the assertion message shows the returned error code and message.
        assertEquals(saved.errorCode + saved.errorMessage, "Image saved successfully", saved.value);
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/jpeg", row.getAsString("mime_type"));
        assertEquals("Pictures/BelraRio", row.getAsString("relative_path"));
        // JPEG data starts with byte 0xFF, which shows the PNG was re-encoded rather than copied.
        assertEquals(0xFF, jpeg.toByteArray()[0] & 0xFF);

        DartExecutor.Reply missing = call("saveImage", "path", new File(app.getCacheDir(), "none.png").getPath());
        assertEquals("FILE_NOT_FOUND", missing.errorCode);
        // A path to a missing file gives FILE_NOT_FOUND, while no path at all gives
        // INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", call("saveImage").errorCode);
    }

    @Test
    public void saveFileToDownloadsCopiesTheBytes() throws Exception {
        File source = new File(app.getCacheDir(), "track.txt");
        Files.write(source.toPath(), "track".getBytes());
        Uri target = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, copy);
        DartExecutor.Reply reply = call("saveFileToDownloads", "path", source.getPath(), "fileName", "track.txt", "mimeType", "text/plain");
        // The reply carries the URI of the new download row, and the captured stream holds exactly
        // the source bytes.
        assertEquals(target.toString(), reply.value);
        assertArrayEquals("track".getBytes(), copy.toByteArray());
    }
}
