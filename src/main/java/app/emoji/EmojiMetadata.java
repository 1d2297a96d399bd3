/*
 * Reads one emoji's fields out of a shared binary metadata table. getBuffer finds this emoji's
 * entry through the root's list, and the readers take fields from it by slot number. A zero from
 * offset(...) is treated as field absent.
 */
package app.emoji;

import app.emojidata.Buffer;
import app.emojidata.FlatTable;
import app.emojidata.Root;
import app.metadata.LoadResult;

import java.nio.ByteBuffer;

/**
 * Metadata of a single emoji, read from the shared metadata table.
 */
public final class EmojiMetadata {
    /**
     * One Buffer per thread, reused: each getBuffer call repoints it. A returned Buffer must
     * therefore be read before the same thread calls getBuffer again.
     */
    public static final ThreadLocal<Buffer> bufferCache = new ThreadLocal<>();
    public final LoadResult table;
    public final int emojiIndex;
    public volatile int cachedIndex = 0;

    /**
     * Constructor
     *
     * @param table the {@link LoadResult} instance
     * @param index index of this emoji in the metadata list
     */
    public EmojiMetadata(final LoadResult table, final int index) {
        this.table = table;
        this.emojiIndex = index;
    }

    /**
     * Field slot 16 holds the code point vector. The int at listStart is a relative offset to the
     * vector, and the data starts 4 bytes after the vector's length. Example: listStart 100
     * holding 20 gives data at 124, so index 2 is read at 132. Absent field gives 0.
     */
    public final int codepointAt(final int index) {
        final FlatTable buffer = this.getBuffer();
        final int offset = buffer.offset(16);
        if (offset != 0) {
            final ByteBuffer bb = (ByteBuffer) buffer.buffer;
            final int listStart = offset + buffer.position;
            final int dataPosition = bb.getInt(listStart) + listStart + 4;
            return bb.getInt(dataPosition + index * 4);
        }
        return 0;
    }

    public final Buffer getBuffer() {
        final ThreadLocal<Buffer> cache = bufferCache;
        Buffer mutable = cache.get();
        if (mutable == null) {
            mutable = new Buffer();
            cache.set(mutable);
        }
        final FlatTable compat = (Root) this.table.root;
        // Root slot 6 is the emoji list. Entry emojiIndex sits at indexStart + 4 * emojiIndex and
        // holds a relative offset to this emoji's table. If the slot is absent, the cached Buffer
        // is returned unchanged.
        final int offset = compat.offset(6);
        if (offset != 0) {
            final int listStart = offset + compat.position;
            final int indexStart = listStart + ((ByteBuffer) compat.buffer).getInt(listStart) + 4;
            final int entryPosition = indexStart + this.emojiIndex * 4;
            final int absoluteOffset = entryPosition + ((ByteBuffer) compat.buffer).getInt(entryPosition);
            final ByteBuffer bb = (ByteBuffer) compat.buffer;
            mutable.buffer = bb;
            if (bb != null) {
                mutable.position = absoluteOffset;
                // The vtable starts at the table position minus the int stored there, and its
                // first short is its size.
                mutable.vtableStart = absoluteOffset - bb.getInt(absoluteOffset);
                mutable.vtableSize = ((ByteBuffer) mutable.buffer).getShort(mutable.vtableStart);
            } else {
                mutable.position = 0;
                mutable.vtableStart = 0;
                mutable.vtableSize = 0;
            }
        }
        return mutable;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(", id:");
        final FlatTable idEntry = this.getBuffer();
        // Slot 4 is the id, shown in hex, or 0 when absent.
        int idOffset = idEntry.offset(4);
        final int id = idOffset != 0 ? ((ByteBuffer) idEntry.buffer).getInt(idOffset + idEntry.position) : 0;
        builder.append(Integer.toHexString(id));
        builder.append(", codepoints:");
        final FlatTable stringInfo = this.getBuffer();
        final int stringInfoOffset = stringInfo.offset(16);
        int length = 0;
        if (stringInfoOffset != 0) {
            final int baseOffset = stringInfoOffset + stringInfo.position;
            final int vectorOffset = baseOffset + ((ByteBuffer) stringInfo.buffer).getInt(baseOffset);
            // The vector's first int is its length; each code point is then appended in hex
            // followed by a space.
            length = ((ByteBuffer) stringInfo.buffer).getInt(vectorOffset);
        }
        for (int idx = 0; idx < length; ++idx) {
            builder.append(Integer.toHexString(this.codepointAt(idx)));
            builder.append(" ");
        }
        return builder.toString();
    }
}
