/*
 * Wraps org.json parsing so that JSONException never reaches callers. Each method prints the
 * exception and returns an empty JSONArray or JSONObject, or a default string.
 */
package kr.co.fensaza.hnmobileframework.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HNJsonParser {

	public JSONArray getJsonArray( final String value ) {
		try {
			return new JSONArray( value );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	public String getJsonString( final JSONObject object, final String key ) {
		return getJsonString( object, key, "" );
	}

	/**
	 * A null object gives defVal, and so does a missing key, through the caught JSONException. Any
	 * other value is turned into text with toString, for example the number 5 becomes "5".
	 */
	public String getJsonString( final JSONObject object, final String key, final String defVal ) {
		try {
			return object != null ? object.get( key ).toString() : defVal;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return defVal;
	}

	public JSONObject getJsonObject( final String jsonString ) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject( jsonString );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * A missing key or a value that is not an object gives an empty JSONObject, never null.
	 */
	public JSONObject getJsonObject( final JSONObject object, final String key ) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = object != null ? object.getJSONObject( key ) : new JSONObject();
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return jsonObject;
	}

}
