// Stand-in for Kotlin's Reader.readText (readable rename); hands on to kotlin-stdlib.
package streams;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class StreamText {
    public static String readText(Reader reader) { return TextStreamsKt.readText(reader); }
}
