// Stand-in for Kotlin's "match -> matched text" function (shrunk name).
package dc;

import kotlin.jvm.functions.Function1;

public final class i implements Function1 {
    public final int kind;

    public i(int kind) { this.kind = kind; }

    @Override
    public Object invoke(Object match) { return ((ec.d_2) match).value; }
}
