/*
 * Holds one parsed JSON object and offers lookups that turn parse and key errors into "" or a
 * default value. SetData must succeed before the single-object getters return real values, and
 * GetJsonArray hands back arrays whose elements can be read with the three-argument GetJsonValue.
 */
package kr.co.fensaza.edubank.hunetlib.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file	JsonParse.java
 * @brief	Json Parsing class
 *
 */
public class JsonParse {
    private JSONObject jsonObj = null;

    /**
     * On a JSONException the stack trace is printed and jsonObj keeps its earlier value, so a bad
     * string does not clear old data.
     */
    public void SetData(String a_sData)
    {
        try {
            jsonObj = new JSONObject(a_sData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Value stays "" when getString throws for a missing key, so an absent key and an empty value
     * look the same.
     */
    public String GetJsonValue(String key)
    {
        if (jsonObj == null)
        {
            return "";
        }

        String Value = "";

        try {
            Value = jsonObj.getString(key);
        } catch (JSONException e) {
        }


        return Value;
    }

    /**
     * Substitutes defualtValue for a null object, a missing key and an explicit "" value alike.
     */
    public String GetJsonValue(String key, String defualtValue)
    {
        if (jsonObj == null)
        {
            return defualtValue;
        }

        String value = "";

        try {
            value = jsonObj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( "".equals(value) )
        {
            value = defualtValue;
        }

        return value;
    }

    /**
     * Reads from the passed object rather than jsonObj, so it works without SetData.
     */
    public String GetJsonValue(JSONObject jsonVal, String key, String defualtValue)
    {
        if (jsonVal == null)
        {
            return defualtValue;
        }

        String value = "";

        try {
            value = jsonVal.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( "".equals(value) )
        {
            value = defualtValue;
        }

        return value;
    }

    /**
     * Any failure, including a key whose value is not an array, yields null.
     */
    public JSONArray GetJsonArray(String key)
    {
        if (jsonObj == null)
        {
            return null;
        }

        JSONArray jsonVay = null;

        try {
            jsonVay = jsonObj.getJSONArray(key);
        } catch (JSONException e) {
            return null;
        }

        return jsonVay;
    }


}
