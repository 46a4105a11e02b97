// Stand-in for Kotlin's mapOf(vararg Pair) (readable rename), over tuples.KeyValue.
package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class MapUtils {
    public static Map mapOf(KeyValue... entries) {
        Map map = new LinkedHashMap(entries.length * 2);
        for (KeyValue entry : entries) map.put(entry.key, entry.value);
        return map;
    }
}
