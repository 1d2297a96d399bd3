/*
 * Follows the emoji metadata load from dispatch to the registered init callbacks. A listener
 * records "initialized" or "failed" in order. Results reach the callbacks through the main looper,
 * so each test idles that looper before checking what was heard, the load state, and whether the
 * executor was shut down.
 */
package app.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.fonts.FontLoadRequest;
import app.metadata.LoadResult;
import host.LibraryExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Built with a null configuration; the tests only use its callback list and load state.
     */
    private final EmojiCompat emojiCompat = new EmojiCompat(null);
    /**
     * Zero core threads and a maximum of one; the tests check it is shut down once loading ends.
     */
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    @Before
    public void listen() {
        emojiCompat.initCallbacks.add(new InitCallback() {
            public void onInitialized() { heard.add("initialized"); }
            public void onFailed() { heard.add("failed"); }
        });
    }

    @Test
    public void withoutAnEmojiFontProviderTheLoadFails() {
        // Robolectric provides no emoji font provider, so the kind-0 dispatch ends in failure.
        new DispatchTask(new FontLoadRequest(RuntimeEnvironment.getApplication()),
                new MetadataCallback(new ListenerHolder(emojiCompat)), executor, 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed]", heard.toString());
        // State 2 follows failure here, and state 1 follows success in the next test.
        assertEquals(2, emojiCompat.loadState);
        assertTrue(executor.isShutdown());
    }

    @Test
    public void loadedMetadataReachesTheInitCallbacks() {
        LoadResult metadata = new LoadResult(LibraryExample.emojiMetadata(new int[][] {{0x1F600}}, new boolean[] {true}));
        // Wrapping the metadata callback so that success also shuts down the executor.
        new ShutdownCallback(new MetadataCallback(new ListenerHolder(emojiCompat)), executor).onSuccess(metadata);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[initialized]", heard.toString());
        assertEquals(1, emojiCompat.loadState);
        // Callbacks are removed once they have been notified.
        assertTrue(emojiCompat.initCallbacks.isEmpty());
        assertTrue(executor.isShutdown());
    }
}
