/*
 * Sends the request described by an HttpData, creating a new Apache DefaultHttpClient on each call
 * with 30-second connect and socket timeouts. DoPost posts postParam as a UTF-8 form body, and
 * DoGet requests GetUrl(). The client, response and body stream go to SetDataInfo, which reads the
 * body into text before the method returns. On any exception the same HttpData gets all three set
 * to null, so StatusCode() is 0 and data keeps its earlier value. Both methods return the object
 * they were given, modified in place.
 */
package kr.co.fensaza.edubank.hunetlib.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP 통신 클래스
 */
public class HttpRequester {
	// POST방식으로 데이터를 전송한다.
	public static HttpData DoPost(HttpData httpData) 
	{
		try 
		{
			// 연결 기다리는 시간.
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000); 
			HttpConnectionParams.setSoTimeout(params,  30000);
	 		
			// 접속할 주소 
			HttpPost httpPost = new HttpPost(httpData.url);
			// With null postParam the POST is sent with no body.
			if(httpData.postParam != null)
			{
				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(httpData.postParam, "UTF-8");
				// 전송 데이터 셋팅
				httpPost.setEntity(entityRequest);
			}

			// 접속
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// 결과
			httpData.SetDataInfo(httpClient, httpResponse, httpResponse.getEntity().getContent());
			return httpData;
		} 
		catch (Exception e) 
		{
			httpData.SetDataInfo(null, null, null);
			return httpData;
		}
	}
	
	// GET방식으로 데이터를 전송한다.
	public static HttpData DoGet(HttpData httpData) 
	{
		try 
		{
			// 연결 기다리는 시간.
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// DoGet builds its address with GetUrl, so a non-empty param is joined to url with
			// "?".
			HttpConnectionParams.setConnectionTimeout(params, 30000); 
			HttpConnectionParams.setSoTimeout(params,  30000);
	 		
			// 접속할 주소 
			HttpGet httpGet = new HttpGet(httpData.GetUrl());
			
			// 접속
			HttpResponse httpResponse = httpClient.execute(httpGet);

			// 결과
			httpData.SetDataInfo(httpClient, httpResponse, httpResponse.getEntity().getContent());
			return httpData;
		} 
		catch (Exception e) 
		{
			httpData.SetDataInfo(null, null, null);
			return httpData;
		}
	}
}
