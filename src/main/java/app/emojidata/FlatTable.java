package app.emojidata;

import java.nio.ByteBuffer;

/** A flatbuffer table: the buffer, the table's position and its vtable. */
public class FlatTable {
    public Object buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;

    /** Offset of a field from the table's position; 0 when the table lacks the field. */
    public int offset(int slot) {
        return slot < vtableSize ? ((ByteBuffer) buffer).getShort(vtableStart + slot) : 0;
    }
}
