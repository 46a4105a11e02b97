// Stand-in for Kotlin's string-template builders (readable renames).
package textformat;

public final class LogFormat {
    /** a + i + b + j + c, left open in a StringBuilder. */
    public static StringBuilder joinToBuilder(String a, String b, int i, String c, int j) {
        return new StringBuilder().append(a).append(i).append(b).append(j).append(c);
    }

    public static String prefixed(int i, String prefix) { return prefix + i; }
}
