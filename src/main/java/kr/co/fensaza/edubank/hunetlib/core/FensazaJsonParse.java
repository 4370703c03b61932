/*
 * Wraps one parsed JSON object and reads string values and arrays from it by key, returning "" or
 * a caller-supplied default in place of throwing. Call SetData first: until a parse succeeds, each
 * lookup on the stored object falls back to its empty result.
 */
package kr.co.fensaza.edubank.hunetlib.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief	Json Parsing class
 *
 */
public class FensazaJsonParse {
    private JSONObject m_JsonObj = null;

    /**
     * A parse failure is only printed, so the previously parsed object, or null if none, stays in
     * place.
     */
    public void SetData(String a_sData)
    {
        try {
            m_JsonObj = new JSONObject(a_sData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String GetJsonValue(String key)
    {
        if (m_JsonObj == null)
        {
            return "";
        }

        try {
            return m_JsonObj.getString(key);
        } catch (JSONException e) {
        }
        return "";
    }

    /**
     * Falls back to defaultValue both when the key is missing and when its value is an empty
     * string, so {"a":""} with default "x" gives "x".
     */
    public String GetJsonValue(String key, String defaultValue)
    {
        if (m_JsonObj == null)
        {
            return defaultValue;
        }

        String value = "";

        try {
            value = m_JsonObj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("".equals(value)){
            value = defaultValue;
        }

        return value;
    }

    /**
     * Same lookup as the two-argument form, but against a caller-supplied object such as an
     * element of an array from GetJsonArray.
     */
    public String GetJsonValue(JSONObject jsonVal, String key, String defaultValue)
    {
        if (jsonVal == null)
        {
            return defaultValue;
        }

        String value = "";

        try {
            value = jsonVal.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("".equals(value))
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Returns null when nothing is parsed or the key is absent or not an array, so callers must
     * null-check.
     */
    public JSONArray GetJsonArray(String key)
    {
        if (m_JsonObj == null)
            return null;

        JSONArray jsonVay = null;

        try
        {
            jsonVay = m_JsonObj.getJSONArray(key);
        } catch (JSONException e)
        {
            return null;
        }

        return jsonVay;
    }


}
