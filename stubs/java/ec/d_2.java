// Stand-in for Kotlin's MatchResult (shrunk name): one match of a matcher over its input, able to find the next.
package ec;

import java.util.regex.Matcher;

public final class d_2 {
    public final Matcher matcher;
    public final CharSequence input;
    public final String value;
    public final int end;

    public d_2(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
        this.value = matcher.group();
        this.end = matcher.end();
    }

    /** The next match after this one, or null; an empty match moves on by one character. */
    public d_2 next() {
        int from = value.isEmpty() ? end + 1 : end;
        if (from > input.length()) return null;
        Matcher next = matcher.pattern().matcher(input);
        return next.find(from) ? new d_2(next, input) : null;
    }
}
