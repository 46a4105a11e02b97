// Stand-in for Kotlin's Function1 under its shrunk name: a(x) is invoke(x).
package wb;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1 {
    Object a(Object value);

    @Override
    default Object invoke(Object value) { return a(value); }
}
