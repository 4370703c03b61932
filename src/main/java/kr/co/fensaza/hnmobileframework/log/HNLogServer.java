/*
 * Holds the log server settings: endpoint URLs, topic, the AWS flag, and the required fields that
 * HNLogFormatter adds to every record. HNLogMgr saves these to preferences and loads them back.
 */
package kr.co.fensaza.hnmobileframework.log;

import java.util.Map;

import kr.co.fensaza.hnmobileframework.utils.HNLogUtils;

public class HNLogServer {
	private boolean isAWSApplogServer = false;
	private String url = null;
	private String xApiUrl=null;
	private String xApiAuthUrl=null;
	private String topic=null;
	/**
	 * Null means no required fields are added to records.
	 */
	private Map requiredLog;


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getxApiUrl() {
		return xApiUrl;
	}

	public void setxApiUrl(String xApiUrl) {
		this.xApiUrl = xApiUrl;
	}

	public String getxApiAuthUrl() {
		return xApiAuthUrl;
	}

	public void setxApiAuthUrl(String xApiAuthUrl) {
		this.xApiAuthUrl = xApiAuthUrl;
	}

	public boolean isAWSApplogServer() {
		return isAWSApplogServer;
	}

	public void setAWSApplogServer(boolean AWSApplogServer) {
		isAWSApplogServer = AWSApplogServer;
	}

	public String getTopic() {
		return topic;
	}

	public Map getRequiredLog() {
		return requiredLog;
	}

	/**
	 * 필수로그 String으로 변환 및 check
	 * @param requiredLog : 필수 로그
	 */
	public boolean setRequiredLog(Map<String, Object> requiredLog) {
		// Each String value is rewritten in place through checkValidate, so the caller's map
		// changes. If a later value is not a String, the entries already rewritten stay changed,
		// the field is cleared and false is returned. A null map clears the field and returns
		// true.
		if (requiredLog != null) {
			for (Map.Entry<String, Object> entry : requiredLog.entrySet()) {
				if (!(entry.getValue() instanceof String)) {
					this.requiredLog = null;
					return false;
				}

				requiredLog.put(entry.getKey(), HNLogUtils.checkValidate( (String) entry.getValue()));
			}
		}
		this.requiredLog = requiredLog;
		return true;
	}
}
