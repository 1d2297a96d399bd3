/*
 * Parses the emoji metadata flatbuffer and indexes every entry by its code point sequence in a
 * trie. The root table's vector holds one entry per emoji; each entry's code point vector becomes
 * a path from the root node, with the entry stored at the path's end.
 */
package app.metadata;

import android.util.SparseArray;

import app.emoji.EmojiTrieNode;
import app.emoji.EmojiMetadata;
import app.emojidata.FlatTable;
import app.emojidata.Root;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Loaded emoji metadata: the metadata list and the trie of its code point sequences. */
public final class LoadResult {
    public final Root root;
    public final EmojiTrieNode rootNode = new EmojiTrieNode();

    /** Reads the flatbuffer at the buffer's position and puts every emoji into the trie. */
    public LoadResult(ByteBuffer metadata) {
        // Flatbuffers are little-endian, so the buffer's byte order is switched before reading.
        this.root = new Root(metadata.order(ByteOrder.LITTLE_ENDIAN));
        int count = vectorLength(root, 6);
        for (int i = 0; i < count; i++) {
            // Each emoji is addressed by its index into the root's metadata vector.
            EmojiMetadata emoji = new EmojiMetadata(this, i);
            int length = vectorLength(emoji.getBuffer(), 16);
            EmojiTrieNode node = rootNode;
            // For a sequence [A, B], nodes root→A→B are created or reused, and the entry lands on
            // B; sequences sharing a prefix share nodes.
            for (int j = 0; j < length; j++) {
                if (node.children == null) {
                    node.children = new SparseArray<>();
                }
                int codePoint = emoji.codepointAt(j);
                EmojiTrieNode child = (EmojiTrieNode) node.children.get(codePoint);
                if (child == null) {
                    child = new EmojiTrieNode();
                    node.children.put(codePoint, child);
                }
                node = child;
            }
            // A repeated sequence overwrites the earlier entry; an empty sequence puts the entry
            // on the root node.
            node.metadata = emoji;
        }
    }

    /**
     * Length of the vector field in the given vtable slot, or 0 when the table lacks that field.
     */
    private static int vectorLength(FlatTable table, int slot) {
        int offset = table.offset(slot);
        if (offset == 0) {
            return 0;
        }
        ByteBuffer bb = (ByteBuffer) table.buffer;
        int start = offset + table.position;
        // The field holds a relative offset to the vector, whose first int is its element count.
        return bb.getInt(start + bb.getInt(start));
    }
}
