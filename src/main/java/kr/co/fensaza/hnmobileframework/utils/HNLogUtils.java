package kr.co.fensaza.hnmobileframework.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for building log entries.
 */
public class HNLogUtils {

    /**
     * Makes a value safe as one field of a log line: null becomes "", line breaks and tabs become
     * spaces and double quotes become single quotes.
     */
    public static String checkValidate(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\r\\n\\t]", " ").replace('"', '\'');
    }

    /**
     * Converts a JSON object to a map; nested objects become maps and arrays become lists, so
     * HNMapConverter can flatten them.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJavaValue(json.opt(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJavaValue(array.opt(i)));
        }
        return list;
    }

    private static Object toJavaValue(Object value) {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
