/*
 * Either onConvertComplete gets the resulting map or onConvertFail gets the exception.
 */
package kr.co.fensaza.hnmobileframework.log;

import java.util.Map;

/**
 * Result of HNMapConverter.singleMapWithNestedMap.
 */
interface HNMapConvertCallBack {
	void onConvertComplete(Map singleMap);

	void onConvertFail(Exception e);
}
