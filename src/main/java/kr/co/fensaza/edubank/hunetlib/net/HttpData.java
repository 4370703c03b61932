/*
 * Carries one HTTP exchange: the request inputs (id, address, query string, form pairs, caller
 * tag, optional log labels) and, once SetDataInfo runs, the response body as text. SetDataInfo
 * stores the client, response and stream, then SetData immediately reads the whole stream into
 * data using EncodingString, so that field must be set beforehand. The JSON getters share a cached
 * JSONObject that is parsed lazily from data on first use. StatusCode and GetData reflect whatever
 * SetDataInfo last stored.
 */
package kr.co.fensaza.edubank.hunetlib.net;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http 데이터 정보
 */
public class HttpData 
{
	/**
	 * Log event names. Inside this class only LOG_SAVE_PROGRESS changes behaviour, by renaming
	 * keys in SetData.
	 */
	public static final String LOG_CERT_INFO = "CertInfo";
	public static final String LOG_CERT_LOGIN = "CertLogin";
	public static final String LOG_GET_IDN = "getIdn";
	public static final String LOG_SAVE_PROGRESS = "SaveProgress";
	public static final String LOG_SAVE_PROGRESS_HISTORY = "SaveProgressHistory";
	public static final String LOG_SAVE_PROGRESS_CORRECTION = "SaveProgressCorrection";
	
	/**
	 * A param of "" means GetUrl returns url with no query string.
	 */
	public int id = -1;
	public String url = "";
	public String param = "";
	public List<NameValuePair> postParam = null;
	/**
	 * Stays "" until SetData reads a body, and ConvertJsonObject treats "" as having no JSON.
	 */
	public String data = "";
	public InputStream inputStream = null;
	public HttpClient httpClient = null;
	public HttpResponse httpResponse = null;
	public Object tag = null;
	/**
	 * Filled by the first JSON getter. If parsing fails it stays null, so each later getter call
	 * parses data again.
	 */
	private JSONObject jsonObject = null;
	/**
	 * Read only inside SetData, so it takes effect only if set before SetDataInfo. A null or empty
	 * value decodes with the platform default charset.
	 */
	public String EncodingString = null;	// JSON result string EcodingType

	/**
	 * 로그 전송 시 로그명
	 */
	private String logEventName;

	private String courseName;
	
	/**
	 * 로그 전송 시 목차명
	 * @return
	 */
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * 로그 전송 시 과목명
	 * @return
	 */
	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	/**
	 * 로그 전송 시 차시명
	 * @return
	 */
	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	private String chapterName;
	private String indexName;
	
	/**
	 * 로그 전송 시 로그명
	 * @return
	 */
	public String getLogEventName() {
		return logEventName;
	}

	public void setLogEventName(String logEventName) {
		this.logEventName = logEventName;
	}

	/**
	 * Reads the stream fully before returning, and the reader close in SetData closes it too. A
	 * null stream, as on the failure path, leaves data unchanged.
	 */
	public void SetDataInfo(HttpClient httpClient, HttpResponse httpResponse, InputStream inputStream)
	{
		this.httpClient = httpClient;
		this.httpResponse = httpResponse;
		this.inputStream = inputStream;
		
		SetData();
	}
	
	/**
	 * get address information 
	 * @return address information 
	 */
	public String GetUrl()
	{
		if("".equals(this.param))
		{
			return this.url;
		}
		
		return this.url+"?"+this.param;
	}
	
	/**
	 * get http status code
	 * @return http status code 
	 */
	public int StatusCode()
	{
		// 0 means no response was stored, so it is distinct from any real HTTP status.
		if(this.httpResponse == null)
		{
			return 0;
		}
		return this.httpResponse.getStatusLine().getStatusCode();
	}
	
	private void SetData()
	{
		BufferedReader br = null;
		try
		{
			/* 요청 주소와 POST 파라미터로 로그 데이터를 만든다.
			 * 로그명에 따라 키 이름을 변경한다.
			 */

			String logEventName = this.getLogEventName();
			// Runs only for a non-empty log name. Query pairs go in first and form pairs after, so
			// a form pair with the same key overwrites the query value.
			if(logEventName != null && !"".equals(logEventName)) {
				// 주소 파싱
				Uri uri = Uri.parse(this.url);
				Map<String, String> logData = new HashMap<String, String>();
				
				String getParamValue = null;
				Set<String> parametes = uri.getQueryParameterNames();
				if(parametes != null && parametes.size() > 0) {
					for(String key : parametes) {
						getParamValue = uri.getQueryParameter(key);
						// key를 교체
						if(LOG_SAVE_PROGRESS.equals(logEventName)){
							if("user_id".equals(key)) {
								key = "아이디";
							} else if("current_frame_count".equals(key)) {
								key = "학습중인 프레임";
							} else if("total_frame_count".equals(key)) {
								key = "전체 프레임";
							}
						}
						logData.put(key, getParamValue);
					}
				}

				// POST에서 가져오기
				if(postParam != null && postParam.size() > 0) {
					for(int i = 0; i < postParam.size(); i++){
						String postKey = postParam.get(i).getName();
						String postValue = postParam.get(i).getValue();
						// postKey 변경하기
						if(LOG_SAVE_PROGRESS.equals(logEventName)){
							if("user_id".equals(postKey)) {
								postKey = "아이디";
							} else if("current_frame_count".equals(postKey)) {
								postKey = "학습중인 프레임";
							} else if("total_frame_count".equals(postKey)) {
								postKey = "전체 프레임";
							}
						}
						logData.put(postKey, postValue);
					}
				}
				
				// 과목, 차시, 목차명 추가하기
				if(LOG_SAVE_PROGRESS.equals(logEventName)){
					if(this.courseName != null) logData.put("과목명", this.courseName);
					if(this.chapterName != null) logData.put("차시명", this.chapterName);
					if(this.indexName != null) logData.put("목차명", this.indexName);
				}

			}


			/* 전송 데이터 적용 */
			if(this.inputStream != null)
			{
				StringBuilder output = new StringBuilder();
				
				if(this.EncodingString == null || "".equals(this.EncodingString))
				{
					br = new BufferedReader(new InputStreamReader(this.inputStream));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(this.inputStream, this.EncodingString));
				}
				
				String strLine = null;
				// readLine strips line terminators, so a body "{\n"a":1\n}" is stored as
				// "{"a":1}".
				while((strLine = br.readLine()) != null)
				{
					output.append(strLine);
				}
				this.data = output.toString();
				
				// data is already assigned, so a body that is not a JSON object is still kept in
				// data; the JSONException is only printed.
				JSONObject result = new JSONObject(this.data);

				if(LOG_SAVE_PROGRESS.equals(logEventName)) {
					result.put("결과", result.remove("IsSuccess"));
					result.put("결과 메세지", result.remove("Message"));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(br != null)
			{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String GetData()
	{
		return this.data;
	}
	
	/**
	 * JSON 형태일 경우 지정된 변수의 값을 리턴한다.
	 * @param key : get variable name
	 * @return variable value
	 */
	public String GetJsonValue(String key)
	{
		// Gives "" when there is no parseable JSON object, or when the key is missing.
		if(this.jsonObject == null)
		{
			this.jsonObject = ConvertJsonObject();
		}
		
		if(this.jsonObject == null)
		{
			return "";
		}
		
		String result = "";

		try
		{
			result = this.jsonObject.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * JSON 형태일 경우 지정된 변수의 값을 리턴한다.
	 * 값이 없거나 인식할 수 없을 경우 지정된 값(default_value)을 리턴한다.
	 * @param key
	 * @param default_value
	 * @return
	 */
	public String GetJsonValue(String key, String default_value)
	{
		if(this.jsonObject == null)
		{
			this.jsonObject = ConvertJsonObject();
		}
		
		if(this.jsonObject == null)
		{
			return default_value;
		}
		
		String result = "";

		try
		{
			result = this.jsonObject.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// An empty string counts as absent, so {"a":""} with key "a" and default "x" gives "x".
		if("".equals(result))
		{
			return default_value;
		}
		
		return result;
	}

	/**
	 * JSON형태의 데이터 중 JsonArray를 가져온다.
	 * @param key
	 * @return
	 */
	public JSONArray GetJsonArray(String key)
	{
		if(this.jsonObject == null)
		{
			this.jsonObject = ConvertJsonObject();
		}
		
		if(this.jsonObject == null)
		{
			return null;
		}
		
		JSONArray result = null;

		try
		{
			// Gives null when the key is missing or its value is not an array.
			result = this.jsonObject.getJSONArray(key);
		}
		catch (JSONException e)
		{
			result = null;
		}
		
		return result;
	}
	
	
	/**
	 * 지정된 변수의 값을 리턴한다.
	 * 값이 없거나 인식할 수 없을 경우 지정된 값(default_value)을 리턴한다.
	 * @param key
	 * @param default_value
	 * @return
	 */
	public String GetJsonValue(JSONObject jsonObject, String key, String default_value)
	{
		// Works only on the object passed in; the cached jsonObject is neither used nor changed.
		if(jsonObject == null)
		{
			return default_value;
		}
		
		String result = "";

		try
		{
			result = jsonObject.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if("".equals(result))
		{
			return default_value;
		}
		
		return result;
	}


	private JSONObject ConvertJsonObject()
	{
		// A body such as "[1,2]" is not a JSON object, so parsing throws below and null is
		// returned.
		if("".equals(this.data))
		{
			return null;
		}

		JSONObject result = null;
		try
		{
			result = new JSONObject(this.data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}	
}
