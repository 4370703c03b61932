/*
 * Turns a model into a JSONObject by reflection, keyed by each field's name.
 */
package kr.co.fensaza.edubank.hunetlib.data.models;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BaseModel{

    public JSONObject getJsonValue() throws Exception {
        JSONObject result = new JSONObject();

        for(Field field : this.getClass().getDeclaredFields()) {
            result.put(field.getName(), field.get(this));
        }

        return result;
    }

}
