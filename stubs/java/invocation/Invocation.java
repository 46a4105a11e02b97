// Stand-in for Flutter's MethodCall: a method name and its arguments.
package invocation;

import java.util.Map;

public class Invocation {
    public final String method;
    public final Object arguments;

    public Invocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument from a Map of arguments; null without arguments. */
    public Object argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return ((Map) arguments).get(key);
        throw new ClassCastException("arguments are not a Map: " + arguments.getClass());
    }
}
