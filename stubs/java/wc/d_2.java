// Stand-in for Kotlin's Closeable.closeFinally (shrunk name); hands on to kotlin-stdlib.
package wc;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class d_2 {
    public static void d(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}
