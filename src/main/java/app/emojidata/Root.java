package app.emojidata;

import java.nio.ByteBuffer;

/** The metadata list, the flatbuffer's root table. */
public final class Root extends FlatTable {
    public Root(ByteBuffer bb) {
        buffer = bb;
        position = bb.getInt(bb.position()) + bb.position();
        vtableStart = position - bb.getInt(position);
        vtableSize = bb.getShort(vtableStart);
    }
}
