package kr.co.fensaza.stub;

// Stand-in for the lecture sync server (mwf.learnco.example/Sync): PlaylogCourseNew stores each play-log
// row it is sent and answers result[] per row (sync_guid, ERROR_NO, ...); GetServerDateTime gives the
// server's clock.

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncEndpoints {
    static final String HOST = "mwf.learnco.example";

    /** Play-log rows received, by sync_guid / play_no / start_date (a row sent again replaces itself). */
    public static final Map<String, JSONObject> playLogs = new ConcurrentHashMap<>();

    private SyncEndpoints() {
    }

    /** The rows stored for one sync_guid. */
    public static List<JSONObject> rowsOf(String syncGuid) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : playLogs.values()) if (syncGuid.equals(row.optString("sync_guid"))) rows.add(row);
        return rows;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static void register() {
        // SyncUtility: form d=<JSON array of PLAY_LOG_COURSE rows>
        StubServer.route("POST", HOST, "/Sync/PlaylogCourseNew", r -> {
            JSONArray rows = rows(r);
            if (rows == null) return Response.json(new JSONObject().put("result", new JSONArray()).put("message", "d is not a JSON array"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                int error = 0;
                String text = "";
                if (row.optString("sync_guid").isEmpty() || row.optString("course_cd").isEmpty() || row.optString("user_id").isEmpty()) {
                    error = 1;
                    text = "필수 항목이 없습니다.";
                } else if (row.optInt("end_sec") < row.optInt("start_sec")) {
                    error = 2;
                    text = "학습 시간이 올바르지 않습니다.";
                } else {
                    playLogs.put(row.optString("sync_guid") + "/" + row.optInt("play_no") + "/" + row.optString("start_date"), row);
                }
                result.put(new JSONObject()
                        .put("sync_date", now())
                        .put("sync_guid", row.optString("sync_guid"))
                        .put("TAKE_COURSE_SEQ", row.optInt("take_course_seq"))
                        .put("CHAPTER_NO", row.optString("chapter_no"))
                        .put("FRAME_NO", row.optInt("frame_no"))
                        .put("ERROR_NO", error)
                        .put("ERROR_TXT", text)
                        .put("COURSE_CD", row.optString("course_cd")));
            }
            return Response.json(new JSONObject().put("result", result));
        });
        StubServer.route("*", HOST, "/Sync/GetServerDateTime", r -> Response.json(new JSONObject().put("ServerDateTime", now())));
    }

    /** d as a JSON array; the app may send it URL-encoded or as it is. */
    private static JSONArray rows(Request r) {
        String d = r.param("d");
        String body = r.body();
        for (String candidate : new String[]{d, body.startsWith("d=") ? body.substring(2) : null}) {
            if (candidate == null) continue;
            try {
                return new JSONArray(candidate);
            } catch (Exception e) {
                // try the next form
            }
        }
        return null;
    }
}
