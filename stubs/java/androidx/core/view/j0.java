// Stand-in for the FlatBuffers Table base that AndroidX emoji metadata uses (shrunk name):
// a position in a ByteBuffer and its vtable lookup.
package androidx.core.view;

import java.nio.ByteBuffer;

public class j0 {
    public int a;
    public Object d;
    public int vtableStart;
    public int vtableSize;

    public void reset(int position, ByteBuffer buffer) {
        a = position;
        d = buffer;
        vtableStart = position - buffer.getInt(position);
        vtableSize = buffer.getShort(vtableStart);
    }

    /** The offset of a field from the table's position, or 0 when the field is absent. */
    public int a(int vtableOffset) {
        return vtableOffset < vtableSize ? ((ByteBuffer) d).getShort(vtableStart + vtableOffset) : 0;
    }
}
