package kr.co.fensaza.edubank.hunetlib.net;

import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;

import org.apache.http.NameValuePair;

/**
 * HTTP 통신 요청 클래스
 */
public class AsyncHttpRequestData
{
	/**
	 * May stay null; results are then dropped in AsyncRequestDataResult.
	 */
	private IAsyncHttpRequestData eventListener = null;
	/**
	 * Holds the subscription of the most recently started request only; each request method
	 * overwrites it.
	 */
	private Disposable backgroundTask;

	public void SetEventListener(IAsyncHttpRequestData listener)
	{
		this.eventListener = listener;
	}
	
	/**
	 * Always returns true; the response arrives later through the listener, not through this
	 * value.
	 */
	public boolean DoRequestGet(int id, String url, String param, Object tag)
	{
		HttpData data = new HttpData();
		data.id = id;
		data.url = url;
		data.param = param;
		data.tag = tag;

		requestGet(data);
		
		return true;
	}

	public void DoRequestPOST(int id, String url, List<NameValuePair> postParam, Object tag)
	{
		HttpData data = new HttpData();
		data.id = id;
		data.url = url;
		data.postParam = postParam;
		data.tag = tag;

		requestPost(data);
		
		return;
	}

	/**
	 * 지정된 로그명으로 로그를 전송한다.
	 * @param id
	 * @param url
	 * @param param
	 * @param tag
	 * @param logEventName log에서 사용할 이름
	 */
	public void DoRequestGet(int id, String url, String param, Object tag, String logEventName)
	{
		HttpData data = new HttpData();
		data.id = id;
		data.url = url;
		data.param = param;
		data.tag = tag;
		data.setLogEventName(logEventName);

		requestGet(data);
		
		return;
	}

	/**
	 * 지정된 로그명으로 로그를 전송한다.
	 * @param id
	 * @param url
	 * @param param
	 * @param tag
	 * @param logEventName log에서 사용할 이름
	 * @param courseName 과목명
	 * @param chapterName 차시명
	 * @param indexName 목차명
	 */
	public void DoRequestGet(int id, String url, String param, Object tag, String logEventName, String courseName, String chapterName, String indexName)
	{
		HttpData data = new HttpData();
		data.id = id;
		data.url = url;
		data.param = param;
		data.tag = tag;
		data.setLogEventName(logEventName);
		data.setCourseName(courseName);
		data.setChapterName(chapterName);
		data.setIndexName(indexName);
		
		requestGet(data);
		
		return;
	}

	/**
	 * 지정된 로그명으로 로그를 전송한다.
	 * @param id
	 * @param url
	 * @param postParam
	 * @param tag
	 * @param logEventName log에서 사용할 이름
	 */
	public void DoRequestPOST(int id, String url, List<NameValuePair> postParam, Object tag, String logEventName)
	{
		HttpData data = new HttpData();
		data.id = id;
		data.url = url;
		data.postParam = postParam;
		data.tag = tag;
		data.setLogEventName(logEventName);

		requestPost(data);
		
	}

	// POST 방식 HTTP 요청 시작
	private void requestPost(final HttpData httpData) {
		Log.w("DEBUG", "requestPost, " + httpData.url);

		// Carries the result from the io thread to the main-thread subscriber under the key
		// "data".
		final HashMap map = new HashMap();

		// 1. Observable 생성 (백그라운드 작업 수행)
		backgroundTask = Observable.fromCallable(() -> {
					// 2. HTTP 요청 수행 (블로킹 여부 상관없음)
					HttpData data = HttpRequester.DoPost(httpData);
					map.put("data", data);
					return map;  // 결과를 반환
				})
				// 3. subscribeOn()으로 백그라운드 스레드에서 작업 실행
				.subscribeOn(Schedulers.io())  // 백그라운드 스레드에서 작업 실행
				// 4. observeOn()으로 결과를 메인 스레드에서 수신
				.observeOn(AndroidSchedulers.mainThread())  // UI 스레드에서 결과 수신
				// 5. subscribe()로 결과 수신 및 화면 갱신
				.subscribe(resultMap -> {
					// HTTP 요청 완료 후 결과 처리 (메인 스레드에서)
					// On failure the listener still gets the HttpData, with StatusCode() 0 and
					// data unchanged.
					if (resultMap != null && resultMap.containsKey("data")) {
						AsyncRequestDataResult((HttpData) resultMap.get("data"));  // 결과 처리
					}
				});
	}

	// GET 방식 HTTP 요청 시작
	private void requestGet(final HttpData httpData) {
		Log.w("DEBUG", "requestGet, " + httpData.url);

		final HashMap map = new HashMap();

		// 1. Observable 생성 (백그라운드 작업 수행)
		backgroundTask = Observable.fromCallable(() -> {
					// 2. HTTP 요청 수행 (블로킹 여부 상관없음)
					HttpData data = HttpRequester.DoGet(httpData);
					map.put("data", data);
					return map;  // 결과를 반환
				})
				// 3. subscribeOn()으로 백그라운드 스레드에서 작업 실행
				.subscribeOn(Schedulers.io())  // 백그라운드 스레드에서 작업 실행
				// 4. observeOn()으로 결과를 메인 스레드에서 수신
				.observeOn(AndroidSchedulers.mainThread())  // UI 스레드에서 결과 수신
				// 5. subscribe()로 결과 수신 및 화면 갱신
				.subscribe(resultMap -> {
					// HTTP 요청 완료 후 결과 처리 (메인 스레드에서)
					if (resultMap != null && resultMap.containsKey("data")) {
						AsyncRequestDataResult((HttpData) resultMap.get("data"));  // 결과 처리
					}
				});
	}

	/**
	 * receive data from internet
	 * @param data
	 */
	protected void AsyncRequestDataResult(HttpData data)
	{
		if(this.eventListener == null)
		{
			return;
		}
		
		eventListener.AsyncRequestDataResult(data);
	}
}
