// Host helper (Robolectric side, not part of the app): JSON text to the Java values Flutter's standard codec
// gives (Map, List, String, Number, Boolean, byte[] for a string "base64:…") and back.
package host;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns JSON text into maps in key order, lists and plain values, with JSON null read as null;
 * write gives JSON only for maps and strings, and String.valueOf text for anything else.
 */
public final class Json {
    public static Object read(String text) throws Exception {
        return text == null || text.isBlank() ? null : toJava(new JSONTokener(text).nextValue());
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            return Base64.decode(((String) json).substring(7), Base64.NO_WRAP);
        }
        return json == JSONObject.NULL ? null : json;
    }

    public static String write(Object value) {
        if (value instanceof Map) return new JSONObject((Map) value).toString();
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }
}
