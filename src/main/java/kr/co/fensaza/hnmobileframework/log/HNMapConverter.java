package kr.co.fensaza.hnmobileframework.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.hnmobileframework.network.Background;

/**
 * Flattens a Java Map with nested maps and lists into a single-level map.
 * Nested keys are joined to their parent key with ".", and list elements
 * use their index as key, for example
 * {
 * a:[
 * {
 * b:4
 * c:[67, 58]
 * }
 * ]
 * d:{
 * e:9
 * }
 * }
 * <p/>
 * becomes
 * {
 * a.0.b:4
 * a.0.c.0:67
 * a.0.c.1:58
 * d.e:9
 * }
 */
class HNMapConverter {
	private HNMapConvertCallBack callBack;

	void singleMapWithNestedMap(Map<String, Object> singleMap, HNMapConvertCallBack callBack) {
		// Each task takes the callback given with its map, so a conversion started before an
		// earlier one finishes does not take over the earlier caller's result.
		this.callBack = callBack;
		ConvertTask convertTask = new ConvertTask();
		convertTask.setParamMap(singleMap);
		convertTask.start();
	}

	private class ConvertTask extends Background<Map, Void> {
		private final HNMapConvertCallBack callBack = HNMapConverter.this.callBack;
		private Map<String, Object> paramMap;

		public void setParamMap(Map<String, Object> paramMap) {
			this.paramMap = paramMap;
		}

		@Override
		protected Map doInBackground() {
			Map result = new HashMap();
			try {
				// A null paramMap throws here and ends in the failure path with an empty result.
				for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
					// Only Map and List values are descended into; any other value, null included,
					// is copied under its own key.
					if (entry.getValue() instanceof Map) {
						result.putAll(extractKeyPairWithParentKey(entry.getKey(), (Map<String, Object>) entry.getValue()));
					} else if (entry.getValue() instanceof List) {
						result.putAll(extractKeyPairWithParentKey(entry.getKey(), (List<Object>) entry.getValue()));
					} else {
						result.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// This runs on the worker thread, and the partial result is still returned, so
				// postWork then also calls onConvertComplete on the main thread.
				if (callBack != null) {
					callBack.onConvertFail(e);
				}
			}
			return result;
		}

		@Override
		protected void postWork(Map result) {
			if (callBack != null) {
				callBack.onConvertComplete(result);
			}
		}
	}

	private Map extractKeyPairWithParentKey(String parentKey, List<Object> innerList) {
		Map result = new HashMap();

		// Each index becomes a key segment, e.g. key "c" with [67, 58] gives "c.0" and "c.1"; an
		// empty list adds no key at all.
		for (int i = 0; i < innerList.size(); i++) {
			StringBuffer sb = new StringBuffer();
			sb.append(parentKey);
			sb.append(".");
			sb.append(i + "");

			if (innerList.get(i) instanceof Map) {
				result.putAll(extractKeyPairWithParentKey(sb.toString(), (Map<String, Object>) innerList.get(i)));
			} else if (innerList.get(i) instanceof List) {
				result.putAll(extractKeyPairWithParentKey(sb.toString(), (List<Object>) innerList.get(i)));
			} else {
				result.put(sb.toString(), innerList.get(i));
			}
		}
		return result;
	}

	private Map extractKeyPairWithParentKey(String parentKey, Map<String, Object> innerMap) {
		Map result = new HashMap();

		// Flattened keys can collide, e.g. a top-level "d.e" and d:{e:9}; putAll keeps whichever
		// is merged last, and HashMap iteration order decides that.
		for (Map.Entry<String, Object> entry : innerMap.entrySet()) {
			StringBuffer sb = new StringBuffer();
			sb.append(parentKey);
			sb.append(".");
			sb.append(entry.getKey());

			if (entry.getValue() instanceof Map) {
				result.putAll(extractKeyPairWithParentKey(sb.toString(), (Map<String, Object>) entry.getValue()));
			} else if (entry.getValue() instanceof List) {
				result.putAll(extractKeyPairWithParentKey(sb.toString(), (List<Object>) entry.getValue()));
			} else {
				result.put(sb.toString(), entry.getValue());
			}
		}
		return result;
	}

}
