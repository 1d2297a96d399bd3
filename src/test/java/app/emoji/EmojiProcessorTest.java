/*
 * Feeds code points one at a time into an emoji processor built over a small metadata trie. The
 * helper collects the state number returned for each code point, then appends the first code point
 * of any pending match in hex. That lets one string show both the step-by-step states and the
 * final match.
 */
package app.emoji;

import static org.junit.Assert.assertEquals;

import app.metadata.LoadResult;
import host.LibraryExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiProcessorTest {
    /**
     * Three entries: U+1F600 flagged for emoji presentation, U+263A not flagged, and a
     * three-code-point joiner sequence.
     */
    private final LoadResult metadata = new LoadResult(LibraryExample.emojiMetadata(
            new int[][] {{0x1F600}, {0x263A}, {0x1F468, 0x200D, 0x1F469}}, new boolean[] {true, false, false}));

    /**
     * A fresh processor for each call, so state never carries over between cases.
     */
    private String feed(int... codePoints) {
        EmojiProcessor processor = new EmojiProcessor(metadata.rootNode);
        StringBuilder states = new StringBuilder();
        for (int codePoint : codePoints) {
            states.append(processor.processCodepoint(codePoint));
        }
        EmojiTrieNode match = (EmojiTrieNode) processor.pendingNode;
        return states + (match == null ? "" : " " + Integer.toHexString(match.metadata.codepointAt(0)));
    }

    @Test
    public void matchesASequenceThroughTheTrie() {
        // Each code point of the sequence gives state 2, and the trailing 'a' gives 3, leaving the
        // sequence's node pending.
        assertEquals("2223 1f468", feed(0x1F468, 0x200D, 0x1F469, 'a'));
        // Index 2 is the third entry, the joiner sequence, whose code point at position 2 is its
        // last one.
        EmojiMetadata emoji = new EmojiMetadata(metadata, 2);
        assertEquals(0x1F469, emoji.codepointAt(2));
        // A code point that starts no path, and a sequence cut short, match nothing.
        assertEquals("1221", feed('a', 0x1F468, 0x200D, 'a'));
    }

    @Test
    public void textPresentationSelectorResets() {
        // The text-presentation selector turns the state back to 1, and nothing stays pending.
        assertEquals("21", feed(0x1F600, 0xFE0E));
    }

    @Test
    public void singleCodePointMatchesOnlyWithEmojiPresentation() {
        assertEquals("23 1f600", feed(0x1F600, 'a'));
        // Without the emoji-presentation flag, U+263A followed by 'a' matches nothing.
        assertEquals("21", feed(0x263A, 'a'));
        // Adding FE0F asks for emoji presentation, so the same code point now matches.
        assertEquals("223 263a", feed(0x263A, 0xFE0F, 'a'));
    }
}
