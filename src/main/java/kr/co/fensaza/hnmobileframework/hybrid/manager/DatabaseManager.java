/*
 * Runs named queries against an HNSqlSession opened from the query file given at construction, one
 * job at a time through BaseManager's serial queue. A job's command is a query id, and the wording
 * of that id picks insert, update, delete, select-one, select-list or version handling. Its param
 * is one object or an array of objects, converted to string maps. Successful results are committed
 * and posted with sendMessage, after which the handler calls the page and starts the next queued
 * job. So a job runs either on the thread that queued it or on the main thread.
 */
package kr.co.fensaza.hnmobileframework.hybrid.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kr.co.fensaza.hnmobileframework.storage.HNSqlSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager extends BaseManager {
    private String queryFileName;

    public DatabaseManager(Context context, WebView webView, String queryFileName) {
        // true selects the serial queue instead of the thread pool.
        super(context, webView, true);
        this.queryFileName = queryFileName;
    }

    @Override
    public void addJob(JSONObject job) {
        QueryRunnable r = new QueryRunnable(job);
        super.addJob(r);
    }

    class QueryRunnable implements Runnable {
        private final String TAG = getClass().getSimpleName();

        /**
         * Query-group codes returned by parseQueryGroup; they are separate from SUCCESS and FAIL.
         */
        private final int SELECTONE = 100;
        private final int SELECT = 101;
        private final int INSERT = 102;
        private final int UPDATE = 103;
        private final int DELETE = 104;
        private final int VERSION = 105;

        JSONObject json;

        QueryRunnable(JSONObject json) {
            super();
            this.json = json;
        }

        @Override
        public void run() {
            // With these defaults, a job whose command can't be read skips the database and
            // reports FAIL with an empty response.
            String query = "";
            JSONException exception = null;
            int result = FAIL;
            String resultJson = "";
            ArrayList<HashMap<String, String>> paramList = new ArrayList<>();

            Log.d(TAG, "job : " + json.toString());

            try {
                query = json.getString("command");
                // If getParamList throws, paramList stays the empty list and the JSON exception is
                // attached to the result message.
                paramList = getParamList();
            } catch (JSONException e) {
                exception = e;
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(query)) {
                HNSqlSession session = null;
                try {
                    session = HNSqlSession.openSession(getContext(), queryFileName, false);
                    int queryGroup = parseQueryGroup(query);
                    String queryResult = "";

                    switch (queryGroup) {
                        case INSERT:
                            // One param object inserts through the single-map overload; a param
                            // array of several objects goes to the list overload.
                            if (paramList.size() == 1) {
                                result = session.insertWithQueryId(query, paramList.get(0));
                            } else {
                                result = session.insertWithQueryId(query, paramList);
                            }
                            break;
                        case UPDATE:
                            // Update, delete and both selects use only the first param object;
                            // with no param, get(0) throws, the catch below only logs, and the job
                            // reports FAIL.
                            result = session.updateWithQueryId(query, paramList.get(0));
                            break;
                        case DELETE:
                            result = session.deleteWithQueryId(query, paramList.get(0));
                            break;
                        case SELECTONE:
                            HashMap<String, String> map = session.selectOneWithQueryId(query, paramList.get(0));
                            JSONObject item = new JSONObject();
                            item.put("items", convertToJson(map));
                            queryResult = item.toString();
                            result = 1;
                            break;
                        case SELECT:
                            ArrayList<HashMap<String, String>> list = session.selectListWithQueryId(query, paramList.get(0));
                            JSONArray items = new JSONArray();
                            for (HashMap<String, String> m : list) {
                                items.put(convertToJson(m));
                            }
                            JSONObject listResult = new JSONObject();
                            listResult.put("items", items);
                            queryResult = listResult.toString();
                            // The row count becomes the result, so an empty list yields 0.
                            result = items.length();
                            break;
                        case VERSION:
                            queryResult = session.getDBVersion();
                            result = 1;
                            break;
                    }
                    // only non-empty select results and the version are passed back as the response
                    if (result > 0 && (queryGroup == SELECT || queryGroup == SELECTONE || queryGroup == VERSION)) {
                        result = SUCCESS;
                        resultJson = queryResult;
                        session.commit();
                    } else if (result > -1) {
                        result = SUCCESS;
                        session.commit();
                    } else {
                        // A negative result skips commit and sends "fail " plus the query id; the
                        // handler passes that to the error callback as a string.
                        result = FAIL;
                        resultJson = "fail " + query;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The session is closed whether the query succeeded, failed or threw.
                    if (session != null) {
                        try {
                            session.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Message message = new Message();
            message.what = result;

            Bundle b = new Bundle();
            b.putString(KEY_JSON_REQ, json.toString());
            b.putString(KEY_RESPONSE, resultJson);
            if (exception != null) {
                b.putSerializable(KEY_EXCEPTION, exception);
            }
            message.setData(b);
            // Posting this message also lets the handler start the next queued job.
            sendMessage(message);
        }

        /**
         * A param array yields one map per element, a single object yields a one-element list, and
         * no param yields an empty list; the array test checks whether the param's text starts
         * with [.
         */
        private ArrayList<HashMap<String, String>> getParamList() throws JSONException {
            ArrayList<HashMap<String, String>> rtn = new ArrayList<>();
            if (json.has("param")) {
                HashMap<String, String> valueMap;

                String value = json.get("param").toString();
                if (value.startsWith("[")) {
                    JSONArray ja = json.getJSONArray("param");
                    for (int j = 0, len = ja.length(); j < len; j++) {
                        JSONObject jj = ja.getJSONObject(j);
                        valueMap = convertToMap(jj);
                        rtn.add(valueMap);
                    }
                } else {
                    valueMap = convertToMap(json.getJSONObject("param"));
                    rtn.add(valueMap);
                }
            }
            return rtn;
        }

        private JSONObject convertToJson(Map<String, String> m) throws JSONException {
            JSONObject rtnJson = new JSONObject();
            Set<Entry<String, String>> set = m.entrySet();
            Iterator<Entry<String, String>> it = set.iterator();
            while (it.hasNext()) {
                Entry<String, String> e = it.next();
                rtnJson.put(e.getKey(), e.getValue());
            }
            return rtnJson;
        }

        private HashMap<String, String> convertToMap(JSONObject value) throws JSONException {
            HashMap<String, String> rtn = new HashMap<>();

            Iterator<?> keys = value.keys();
            String key;
            while (keys.hasNext()) {
                key = (String) keys.next();
                // getString coerces numbers and booleans to text, so every param value reaches the
                // session as a String.
                rtn.put(key, value.getString(key));
            }
            return rtn;
        }

        /**
         * Substring test on the lower-cased id in a fixed order: insert, update, delete,
         * selectone, version, and otherwise SELECT. Example: updateVersion is UPDATE because
         * update is tested first, and getUserList falls to SELECT.
         */
        private int parseQueryGroup(String queryId) {
            String tmpId = queryId.toLowerCase();
            return tmpId.contains("insert") ? INSERT : tmpId.contains("update") ? UPDATE : tmpId.contains("delete") ? DELETE
                    : tmpId.contains("selectone") ? SELECTONE : tmpId.contains("version") ? VERSION : SELECT;
        }
    }

}
