package kr.co.fensaza.edubank.hunetlib.utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseUtility {

    /**
     * Turns a model into a map of its own declared instance fields (name to value), e.g. to put
     * it into a log. null gives null.
     */
    public static Object ConvertObjectToMap(Object obj) {
        if (obj == null) return null;

        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
            try {
                field.setAccessible(true);
                map.put(field.getName(), field.get(obj));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
