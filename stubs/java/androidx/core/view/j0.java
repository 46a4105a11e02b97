// Stand-in for the FlatBuffers Table base that AndroidX emoji metadata uses (shrunk name):
// a is the table's position in the ByteBuffer d.
package androidx.core.view;

import java.nio.ByteBuffer;

public class j0 {
    public int a;
    public Object d;

    /** The offset of a field from the table's position, or 0 when the field is absent. */
    public int a(int vtableOffset) {
        ByteBuffer buffer = (ByteBuffer) d;
        int vtable = a - buffer.getInt(a);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
