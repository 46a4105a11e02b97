// Stand-in for Kotlin's Reader.readText (shrunk name); hands on to kotlin-stdlib.
package a;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class a_2 {
    public static String u(Reader reader) { return TextStreamsKt.readText(reader); }
}
