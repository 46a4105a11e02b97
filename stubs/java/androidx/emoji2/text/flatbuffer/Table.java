// Stand-in for the FlatBuffers Table base that AndroidX emoji metadata uses: bb_pos is the table's position in bb.
package androidx.emoji2.text.flatbuffer;

import java.nio.ByteBuffer;

public class Table {
    public int bb_pos;
    public ByteBuffer bb;

    /** The offset of a field from the table's position, or 0 when the field is absent. */
    public int __offset(int vtableOffset) {
        int vtable = bb_pos - bb.getInt(bb_pos);
        return vtableOffset < bb.getShort(vtable) ? bb.getShort(vtable + vtableOffset) : 0;
    }
}
