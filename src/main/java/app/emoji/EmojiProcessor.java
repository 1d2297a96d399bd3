package app.emoji;

import android.util.SparseArray;

import app.emojidata.FlatTable;

import java.nio.ByteBuffer;

/**
 * State machine that walks the emoji trie one code point at a time.
 */
public final class EmojiProcessor {

    public Object rootNode;
    /**
     * State 1 means idle at rootNode, 2 means inside a sequence; count is the number of code
     * points matched.
     */
    public int state;
    public Object currentNode;
    public int count;
    public Object pendingNode;
    public int lastCodepoint;

    public EmojiProcessor(Object rootNode) {
        this.rootNode = rootNode;
        reset();
    }

    /**
     * Advances the state machine by one code point.
     *
     * @param codePoint the current code point
     * @return 1 after a reset, 2 while a sequence continues, 3 when a complete sequence was found
     */
    public int processCodepoint(final int codePoint) {
        // A node without children matches no code point.
        final SparseArray children = ((EmojiTrieNode) this.currentNode).children;
        final EmojiTrieNode node = children == null ? null : (EmojiTrieNode) children.get(codePoint);
        int state = 1;
        switch (this.state) {
            case 2:
                if (node != null) {
                    this.currentNode = node;
                    this.count++;
                    state = 2;
                    break;
                } else if (codePoint == 65038) {
                    // text presentation selector
                    this.reset();
                    break;
                } else if (codePoint == 65039) {
                    // emoji presentation selector
                    state = 2;
                    break;
                } else if (((EmojiTrieNode) this.currentNode).metadata == null) {
                    this.reset();
                    break;
                } else {
                    // A single code point matches only with emoji presentation; longer sequences
                    // always match.
                    if (this.count == 1) {
                        if (!this.isEmojiPresentation()) {
                            this.reset();
                            break;
                        }
                        this.pendingNode = (EmojiTrieNode) this.currentNode;
                    } else {
                        this.pendingNode = (EmojiTrieNode) this.currentNode;
                    }
                    // Reset before returning 3; pendingNode keeps the match while the machine is
                    // back at the root.
                    this.reset();
                    state = 3;
                    break;
                }
            default:
                // A code point that starts no path returns 1; one that does enters state 2 with
                // count 1.
                if (node == null) {
                    this.reset();
                    break;
                } else {
                    this.state = 2;
                    this.currentNode = node;
                    this.count = 1;
                    state = 2;
                    break;
                }
        }
        // Updated on every path, including after a reset.
        this.lastCodepoint = codePoint;
        return state;
    }

    /**
     * Reset the current state to initial state.
     */
    public void reset() {
        this.state = 1;
        this.currentNode = (EmojiTrieNode) this.rootNode;
        this.count = 0;
    }

    /**
     * Checks whether the current node is an emoji shown with emoji presentation.
     *
     * @return true if the metadata flags it, or the last code point was the emoji presentation selector
     */
    public boolean isEmojiPresentation() {
        // Only called after metadata was checked non-null; slot 6 holds the presentation flag
        // byte.
        final FlatTable metadata = ((EmojiTrieNode) this.currentNode).metadata.getBuffer();
        final int offset = metadata.offset(6);
        return (offset != 0 && ((ByteBuffer) metadata.buffer).get(offset + metadata.position) != 0)
                || this.lastCodepoint == 65039;
    }
}
