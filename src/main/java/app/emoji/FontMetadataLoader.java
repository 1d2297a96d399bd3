/*
 * Fetches the emoji font from a font provider on a supplied executor, memory-maps the font file
 * and locates the emoji metadata inside it. Parsing walks the font's table directory to the 'meta'
 * table and then to its emoji data map. Success hands a LoadResult built from that slice to the
 * callback; any thrown error, whether from the fetch, file access or parsing, goes to onFailure
 * instead.
 */
package app.emoji;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.provider.FontRequest;
import android.provider.FontsContract;

import app.core.LoadCallback;
import app.metadata.LoadResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.ThreadPoolExecutor;

/** Fetches the emoji font from its provider and reads the metadata in the font's 'meta' table. */
public final class FontMetadataLoader implements LoaderCallback {
    public final Object lock = new Object();
    /** Set before onLoad; the fetch runs on it. */
    public ThreadPoolExecutor executor;
    public final Context context;
    public final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request) {
        // Keeps the application context, not the one passed in.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    public void onLoad(LoadCallback callback) {
        ThreadPoolExecutor executor;
        // The executor field is read under the lock, so a value set from another thread is seen.
        synchronized (lock) {
            executor = this.executor;
        }
        executor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                FontsContract.FontInfo[] fonts = result.getFonts();
                // Fails when the fetch status isn't OK, no font came back, or the first font's own
                // result isn't OK.
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || fonts.length == 0
                        || fonts[0].getResultCode() != FontsContract.Columns.RESULT_CODE_OK) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                // Both the descriptor and the stream close after parsing; the read-only mapping
                // remains usable after the channel closes.
                try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fonts[0].getUri(), "r");
                     FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                    FileChannel channel = in.getChannel();
                    callback.onSuccess(new LoadResult(emojiMetadata(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()))));
                }
            } catch (Throwable t) {
                // Catching Throwable means errors such as a buffer read past the end also reach
                // the callback instead of killing the worker.
                callback.onFailure(t);
            }
        });
    }

    /** The 'Emji' entry of the font's 'meta' table. */
    static ByteBuffer emojiMetadata(ByteBuffer font) throws IOException {
        // Font tables are big-endian, as the OpenType format requires.
        font.order(ByteOrder.BIG_ENDIAN);
        // The table count is an unsigned 16-bit value at offset 4 of the font header.
        int tables = font.getShort(4) & 0xffff;
        for (int i = 0; i < tables; i++) {
            // Table records are 16 bytes each, starting at 12; the record's offset to the table
            // sits at +8.
            int entry = 12 + i * 16;
            if (font.getInt(entry) == 0x6d657461) {
                int meta = font.getInt(entry + 8);
                // The meta table's data-map count is at +12 and its 12-byte maps start at +16; map
                // j=1 sits at meta + 28.
                int maps = font.getInt(meta + 12);
                for (int j = 0; j < maps; j++) {
                    int map = meta + 16 + j * 12;
                    if (font.getInt(map) == 0x456d6a69) {
                        // A map's data offset, at +4, counts from the start of the meta table;
                        // slice returns a buffer starting there.
                        font.position(meta + font.getInt(map + 4));
                        return font.slice();
                    }
                }
            }
        }
        // Reached when the font lacks the table or the map; onLoad turns this into a failure.
        throw new IOException("Cannot read metadata.");
    }
}
