// Stand-in for Kotlin's Regex (shrunk name): field a is the compiled pattern.
package ec;

import java.util.regex.Pattern;

public final class f_2 {
    public final Pattern a;

    public f_2(String pattern) { this.a = Pattern.compile(pattern); }
}
