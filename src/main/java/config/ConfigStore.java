package config;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** 连接配置的保存检查，以及小工具。 */
public abstract class ConfigStore {
    /** The text kept for a restart: the config itself, once it is known to be a JSON object. */
    public static String saveConfig(String config) throws JSONException {
        new JSONObject(config);
        return config;
    }

    public static Set<String> setOf(String[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
