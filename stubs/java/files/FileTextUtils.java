// Stand-in for Kotlin's File.readText/writeText in UTF-8 (readable renames); hands on to kotlin-stdlib.
package files;

import java.io.File;
import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

public final class FileTextUtils {
    public static String readText(File file) { return FilesKt.readText(file, StandardCharsets.UTF_8); }

    public static void writeText(File file, String text) { FilesKt.writeText(file, text, StandardCharsets.UTF_8); }
}
