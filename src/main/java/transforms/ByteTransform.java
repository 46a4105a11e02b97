/*
 * Formats a boxed Byte as two lowercase hex digits; %x treats a negative Byte as unsigned, so -1
 * gives "ff".
 */
package transforms;

import kotlin.jvm.functions.Function1;

// kind 6：一个字节写成两位小写十六进制。
public final class ByteTransform implements Function1 {
    public final int kind;

    public ByteTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        return String.format("%02x", (Byte) value);
    }
}
