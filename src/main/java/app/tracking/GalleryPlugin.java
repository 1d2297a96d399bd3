/*
 * Bridges a Flutter method channel to Android storage, so the Dart side can save pictures and
 * files where gallery and file apps list them. onAttachedToEngine must run first, because it
 * stores the channel and the application context that every later call reads. onMethodCall picks a
 * branch by method name. The image branch decodes the file into a Bitmap and hands it to one of
 * two save helpers by SDK level, while the download branch copies the bytes itself. Each path
 * answers the Result once, with an error code, notImplemented or a success value.
 */
package app.tracking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Flutter plugin that answers two channel calls. "saveImage" re-encodes an image as JPEG into
 * Pictures/BelraRio, and "saveFileToDownloads" copies a file byte for byte into
 * Downloads/BelraRio. API 29 and up goes through MediaStore, while older versions write to public
 * folders directly.
 */
public final class GalleryPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Kept so onDetachedFromEngine can unregister the handler from the same channel.
     */
    public MethodChannel channel;

    /**
     * Application context taken from the binding. It is null until onAttachedToEngine runs, and
     * both save helpers and the download branch read its content resolver.
     */
    public Context context;

    /**
     * Image path for API 29 and up. It inserts a row into the shared images collection under
     * Pictures in the app subfolder, then encodes the bitmap into that row. Any exception,
     * including one from insert or from the clean-up delete, ends in false.
     */
    public final boolean saveToMediaStore(Bitmap bitmap, String displayName) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", displayName);
            contentValues.put("mime_type", "image/jpeg");
            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/BelraRio");

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A null Uri means no row was created, so there is nothing to remove.
            if (uri == null) {
                return false;
            }

            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                // JPEG quality 90 on the 0–100 scale, the same value used by the pre-29 path. No
                // stream, a failed encoding or a failed write means nothing was saved, and the
                // entry is removed again rather than left as a broken image.
                if (outputStream != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    return true;
                }
            } catch (Exception e) {
                // the entry is removed below
            }
            // Reached after a null stream, a false compress or a write exception. By then the
            // try-with-resources has closed the stream.
            contentResolver.delete(uri, null, null);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pre-29 path. It writes the JPEG straight into the public Pictures/BelraRio folder,
     * replacing any file of the same name. It then registers the absolute path through the "_data"
     * column so the gallery lists it.
     */
    public final boolean saveToPicturesFolder(Bitmap bitmap, String fileName) {
        try {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BelraRio");
            // If the folder cannot be created, opening the file below throws and the outer catch
            // returns false.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, fileName);
            // The stream is closed at the end of this block, before the file is registered.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // A failed encoding saved no image, so nothing is registered.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                    return false;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", file.getAbsolutePath());
            contentValues.put("mime_type", "image/jpeg");
            // true means the JPEG was written; the value returned by insert does not change the
            // result.
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.belrario.app/gallery");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        this.context = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Only the handler is removed; channel and context stay set.
        channel.setMethodCallHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method = methodCall.method;
        if ("saveImage".equals(method)) {
            // saveImage needs only path. The saved image takes the source file's name, e.g.
            // /data/x/photo.jpg is saved as photo.jpg.
            String path = (String) methodCall.argument("path");
            if (path == null) {
                result.error("INVALID_ARGUMENT", "Path is required", null);
                return;
            }
            try {
                File file = new File(path);
                // Checked first so that a missing file gets FILE_NOT_FOUND rather than the
                // INVALID_IMAGE that a null from decodeFile would give.
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "Image file not found", null);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    result.error("INVALID_IMAGE", "Cannot decode image", null);
                    return;
                }
                // Both helpers return false instead of throwing. So SAVE_FAILED covers their
                // failures, and SAVE_ERROR is left for exceptions from the lines above.
                boolean saved = Build.VERSION.SDK_INT >= 29 ? saveToMediaStore(bitmap, file.getName()) : saveToPicturesFolder(bitmap, file.getName());
                if (saved) {
                    result.success("Image saved successfully");
                    return;
                } else {
                    result.error("SAVE_FAILED", "Failed to save image", null);
                    return;
                }
            } catch (Exception e) {
                // getMessage can be null, which gives the text Error saving image: null.
                result.error("SAVE_ERROR", "Error saving image: " + e.getMessage(), null);
                return;
            }
        }

        // Any method other than the two handled names ends here with notImplemented.
        if (!"saveFileToDownloads".equals(method)) {
            result.notImplemented();
            return;
        }

        String path = (String) methodCall.argument("path");
        String fileName = (String) methodCall.argument("fileName");
        String mimeType = (String) methodCall.argument("mimeType");
        boolean missingArgument = true;
        // All three arguments are required, and an empty string counts as missing. For example,
        // fileName "" gives INVALID_ARGUMENT even with a valid path and mimeType.
        if (path != null && path.length() != 0 && fileName != null && fileName.length() != 0 && mimeType != null && mimeType.length() != 0) {
            missingArgument = false;
        }
        if (missingArgument) {
            result.error("INVALID_ARGUMENT", "path/fileName/mimeType are required", null);
            return;
        }

        // Stays null when the file could not be saved
        String savedLocation = null;
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                File sourceFile = new File(path);
                if (!sourceFile.exists()) {
                    Log.e("GalleryPlugin", "saveFileToDownloadsApi29: source file not found: " + path);
                } else {
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_display_name", fileName);
                    contentValues.put("mime_type", mimeType);
                    contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/BelraRio");
                    // The pending flag keeps the row hidden from other apps while the bytes are
                    // copied. It is cleared once the copy finishes.
                    contentValues.put("is_pending", (Integer) 1);

                    Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri == null) {
                        Log.w("GalleryPlugin", "saveFileToDownloadsApi29: insert to Downloads returned null, fallback to Files");
                        // The fallback inserts the same values, pending flag and relative path
                        // included, into the general external Files collection.
                        uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                    }

                    if (uri == null) {
                        Log.e("GalleryPlugin", "saveFileToDownloadsApi29: resolver.insert returned null");
                    } else {
                        // Opened outside the try-with-resources. From the try below onward, that
                        // try owns the stream and closes it; in the null case the row is deleted
                        // instead.
                        OutputStream outputStream = contentResolver.openOutputStream(uri);
                        if (outputStream == null) {
                            Log.e("GalleryPlugin", "saveFileToDownloadsApi29: openOutputStream returned null uri=" + uri);
                            contentResolver.delete(uri, null, null);
                        } else {
                            try (OutputStream output = outputStream;
                                 FileInputStream input = new FileInputStream(sourceFile)) {
                                // Copies in 8192-byte chunks until read returns -1. The bytes are
                                // written unchanged, so mimeType only labels the row.
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = input.read(buffer)) >= 0) {
                                    output.write(buffer, 0, read);
                                }
                            } catch (Exception e) {
                                // A half-copied pending entry is removed again before the failure
                                // is logged below.
                                contentResolver.delete(uri, null, null);
                                // Rethrown so that the outer catch logs it and savedLocation stays
                                // null.
                                throw e;
                            }

                            ContentValues pendingValues = new ContentValues();
                            pendingValues.put("is_pending", (Integer) 0);
                            // Clearing the flag publishes the entry. The Uri is reported as saved
                            // whatever update returns.
                            contentResolver.update(uri, pendingValues, null, null);

                            savedLocation = uri.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("GalleryPlugin", "saveFileToDownloadsApi29 failed: " + e.getMessage(), e);
            }
        } else {
            try {
                File sourceFile = new File(path);
                if (!sourceFile.exists()) {
                    Log.e("GalleryPlugin", "saveFileToDownloadsLegacy: source file not found: " + path);
                } else {
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BelraRio");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // A file of the same name in the folder is overwritten, since FileOutputStream
                    // truncates it.
                    File targetFile = new File(directory, fileName);

                    try (FileInputStream input = new FileInputStream(sourceFile);
                         FileOutputStream output = new FileOutputStream(targetFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, read);
                        }
                    }

                    // scanFile runs in the background with no callback, so the path is returned
                    // before the scan is known to finish.
                    MediaScannerConnection.scanFile(context, new String[]{targetFile.getAbsolutePath()}, new String[]{mimeType}, null);
                    savedLocation = targetFile.getAbsolutePath();
                }
            } catch (Exception e) {
                Log.e("GalleryPlugin", "saveFileToDownloadsLegacy failed: " + e.getMessage(), e);
            }
        }
        // Sent on every path past the argument check. It holds a content Uri string on API 29 and
        // up, an absolute file path below that, or null after any failure. The Dart side learns of
        // a failure only through this null, with the details going to the log.
        result.success(savedLocation);
    }
}
