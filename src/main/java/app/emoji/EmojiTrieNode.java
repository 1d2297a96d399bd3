package app.emoji;

import android.util.SparseArray;

/** A node of the emoji trie: children by code point, and the emoji whose sequence ends here. */
public final class EmojiTrieNode {
    public SparseArray children;
    public EmojiMetadata metadata;
}
