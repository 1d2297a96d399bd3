package app.emojidata;

/** One emoji's metadata table, repositioned for each read. */
public final class Buffer extends FlatTable {
}
