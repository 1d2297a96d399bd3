// The library example: calls each job of the bundled library fragments once and prints its result.
package host;

import android.app.Application;
import android.os.Looper;
import android.text.TextDirectionHeuristics;

import androidx.appcompat.widget.E_2;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import app.core.FiveTypeCodec;
import app.core.PairFieldEncoder;
import app.core.TextLayoutCompat;
import app.emoji.Cardinality;
import app.emoji.EmojiLifecycleObserver;
import app.emoji.EmojiMetadata;
import app.emoji.EmojiProcessor;
import app.emoji.InitCallback;
import app.emoji.PackageSignatures;
import app.emoji.TrackingAnalytics;
import app.fonts.FontLoadRequest;
import app.metadata.LoadResult;
import encoding.Encoder;
import textlayout.TextMetricsParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Run: mvn -q -o test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Emoji metadata in the flatbuffer form the emoji font's 'meta' table carries: a list of
     * tables {id (slot 4), emoji presentation (slot 6), code points (slot 16)}.
     */
    public static ByteBuffer emojiMetadata(int[][] sequences, boolean[] emojiPresentation) {
        ByteBuffer bb = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(0, 12);
        short[] rootVtable = {8, 8, 0, 4};
        for (int k = 0; k < rootVtable.length; k++) bb.putShort(4 + 2 * k, rootVtable[k]);
        bb.putInt(12, 8);
        int list = 20;
        bb.putInt(16, list - 16);
        bb.putInt(list, sequences.length);
        int vtable = list + 4 + 4 * sequences.length;
        short[] emojiVtable = {18, 16, 4, 8, 0, 0, 0, 0, 12};
        for (int k = 0; k < emojiVtable.length; k++) bb.putShort(vtable + 2 * k, emojiVtable[k]);
        int table = vtable + 20;
        for (int i = 0; i < sequences.length; i++) {
            int entry = list + 4 + 4 * i;
            bb.putInt(entry, table - entry);
            bb.putInt(table, table - vtable);
            bb.putInt(table + 4, 0x100 + i);
            bb.put(table + 8, (byte) (emojiPresentation[i] ? 1 : 0));
            bb.putInt(table + 12, 4);
            bb.putInt(table + 16, sequences[i].length);
            for (int j = 0; j < sequences[i].length; j++) bb.putInt(table + 20 + 4 * j, sequences[i][j]);
            table += 20 + 4 * sequences[i].length;
        }
        return bb;
    }

    static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Emoji metadata reads and the trie match of a sequence (man, ZWJ, woman).
        LoadResult metadata = new LoadResult(emojiMetadata(
                new int[][] {{0x1F600}, {0x1F468, 0x200D, 0x1F469}}, new boolean[] {true, false}));
        print("emoji metadata", new EmojiMetadata(metadata, 1));
        EmojiProcessor processor = new EmojiProcessor(metadata.rootNode);
        StringBuilder states = new StringBuilder();
        for (int codePoint : new int[] {0x1F468, 0x200D, 0x1F469, 'a'}) {
            states.append(processor.processCodepoint(codePoint)).append(' ');
        }
        print("emoji trie states", states + "matched " + ((Cardinality) processor.pendingNode).metadata);
        print("package signatures", Arrays.toString(
                new PackageSignatures().getSignatures(app.getPackageManager(), app.getPackageName())));

        // The deferred load: 500 ms after the first resume, the emoji metadata load starts; this host
        // has no emoji font provider, so the init callbacks hear of a failure.
        TrackingAnalytics analytics = TrackingAnalytics.init(new FontLoadRequest(app));
        analytics.initCallbacks.add(new InitCallback() {
            public void onInitialized() { print("emoji load", "initialized"); }
            public void onFailed() { print("emoji load", "failed (no emoji font provider)"); }
        });
        Lifecycle lifecycle = new Lifecycle() {
            public void addObserver(LifecycleObserver observer) { }
            public void removeObserver(LifecycleObserver observer) { print("observer removed", observer.getClass().getSimpleName()); }
            public Lifecycle.State getCurrentState() { return Lifecycle.State.RESUMED; }
        };
        new EmojiLifecycleObserver(new EmojiCompatInitializer(), lifecycle).onResume(() -> lifecycle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 500 && analytics.loadState == 0; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        print("emoji load state", analytics.loadState);

        // Text layout: first and last baseline padding, and the text-metrics params.
        E_2 textView = new E_2(app);
        TextLayoutCompat.applyFirstLineTopSpacing(textView, 40);
        TextLayoutCompat.applyLastLineBottomSpacing(textView, 20);
        print("text padding top/bottom", textView.getPaddingTop() + "/" + textView.getPaddingBottom());
        TextMetricsParams params = TextLayoutCompat.createTextParams(textView);
        String direction = String.valueOf(params.textDirection);
        for (String name : new String[] {"LTR", "RTL", "FIRSTSTRONG_LTR", "FIRSTSTRONG_RTL", "ANYRTL_LTR", "LOCALE"}) {
            if (TextDirectionHeuristics.class.getField(name).get(null) == params.textDirection) direction = name;
        }
        print("text params", "breakStrategy=" + params.breakStrategy + " hyphenation=" + params.hyphenationFrequency
                + " direction=" + direction);

        // Encoders: no value can be encoded.
        for (Encoder encoder : new Encoder[] {FiveTypeCodec.INSTANCE, PairFieldEncoder.INSTANCE}) {
            for (Object value : new Object[] {null, "value"}) {
                try {
                    encoder.encode(value, null);
                } catch (RuntimeException e) {
                    print(encoder.getClass().getSimpleName() + " refuses " + value, e.getClass().getSimpleName());
                }
            }
        }
    }
}
