package kr.co.fensaza.stub;

// Stand-in for the lecture player's servers: the course info (mwf.learnco.example/Sync/PlayCourseInfoNew),
// the duplicate-play check (Sync/MobilePlayDuplicationCheck), the module player's last-second update
// (api.example and wfapi.learnco.example /api/StudyLastViewSecUpdate) and the lecture media host
// (media-cdn.example/media/..., files of stubs/media). Lessons come from stubs/media/lessons.json (tests may
// add more); a learner's last and furthest second come from the play-log rows SyncEndpoints received.

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerEndpoints {
    static final String SYNC_HOST = "mwf.learnco.example";
    static final String MEDIA_HOST = "media-cdn.example";

    /** Lessons by course_cd/take_course_seq/chapter_no. */
    public static final Map<String, JSONObject> lessons = new ConcurrentHashMap<>();
    /** The study each user plays now (duplicate-play check), by user_id: study_guid, device_id, course keys. */
    public static final Map<String, JSONObject> currentStudy = new ConcurrentHashMap<>();
    /** Module player updates, by course_cd/take_course_seq/progress_no/frame_no: the last body received. */
    public static final Map<String, JSONObject> lastViewSec = new ConcurrentHashMap<>();

    private PlayerEndpoints() {
    }

    static String key(Object courseCd, Object takeCourseSeq, Object chapterNo) {
        return courseCd + "/" + takeCourseSeq + "/" + chapterNo;
    }

    /** Adds (or replaces) a lesson; lesson holds course_cd, take_course_seq, chapter_no and the fields course info answers. */
    public static void addLesson(JSONObject lesson) {
        lessons.put(key(lesson.optString("course_cd"), lesson.optInt("take_course_seq"), lesson.optString("chapter_no")), lesson);
    }

    static File mediaDir() {
        return new File(System.getProperty("stub.dir", "stubs"), "media");
    }

    static void register() {
        try {
            File file = new File(mediaDir(), "lessons.json");
            if (file.isFile()) {
                JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) addLesson(list.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Player: course_cd, take_course_seq, chapter_no, frame_no, user_id -> ResultListMap (r 0 = found)
        StubServer.route("POST", SYNC_HOST, "/Sync/PlayCourseInfoNew", r -> {
            JSONObject res = new JSONObject().put("t", SyncEndpoints.now());
            String userId = r.param("user_id");
            JSONObject lesson = lessons.get(key(r.param("course_cd"), r.param("take_course_seq"), r.param("chapter_no")));
            if (userId == null || userId.isEmpty()) return Response.json(res.put("r", 2).put("m", "로그인 정보가 없습니다."));
            if (lesson == null) return Response.json(res.put("r", 1).put("m", "강의 정보가 없습니다."));

            // The learner's progress: from the play-log rows of this lesson the sync server has stored.
            int last = 0, max = 0, viewSec = 0;
            String lastDate = "";
            for (JSONObject row : SyncEndpoints.playLogs.values()) {
                if (!userId.equals(row.optString("user_id"))
                        || !key(row.optString("course_cd"), row.optInt("take_course_seq"), row.optString("chapter_no"))
                        .equals(key(lesson.optString("course_cd"), lesson.optInt("take_course_seq"), lesson.optString("chapter_no")))) continue;
                max = Math.max(max, Math.max(row.optInt("max_view_sec"), row.optInt("end_sec")));
                viewSec += Math.max(0, row.optInt("end_sec") - row.optInt("start_sec"));
                if (row.optString("end_date").compareTo(lastDate) >= 0) {
                    lastDate = row.optString("end_date");
                    last = row.optInt("end_sec");
                }
            }
            int duration = lesson.optInt("duration_sec");
            res.put("r", 0).put("m", "");
            for (String k : new String[]{"course_nm", "index_nm", "index_no", "assembly_type", "contents_url", "total_frame_count",
                    "frame_no", "study_start_date", "study_end_date", "review_end_date", "week_start_date", "week_end_date"}) {
                res.put(k, lesson.opt(k));
            }
            res.put("view_sec", viewSec).put("last_view_sec", last).put("max_view_sec", max).put("last_view_date", lastDate);
            res.put("current_study_frame", lesson.optInt("frame_no", 1));
            res.put("pass_yn", duration > 0 && max + 1 >= duration ? "Y" : "N");
            return Response.json(res);
        });

        // PlayerStreamingModel: mode start registers study_guid as the user's current study; mode check compares.
        StubServer.route("POST", SYNC_HOST, "/Sync/MobilePlayDuplicationCheck", r -> {
            JSONObject res = new JSONObject().put("r", 0).put("m", "").put("t", SyncEndpoints.now());
            String userId = r.param("user_id");
            String guid = r.param("study_guid");
            if (userId == null || userId.isEmpty() || guid == null || guid.isEmpty()) {
                return Response.json(res.put("result", "N").put("code", "9").put("msg", "필수 항목이 없습니다."));
            }
            if ("start".equals(r.param("mode"))) {
                currentStudy.put(userId, new JSONObject(r.params));
                return Response.json(res.put("result", "Y").put("code", "0").put("guid", guid).put("msg", ""));
            }
            JSONObject current = currentStudy.get(userId);
            if (current == null || guid.equals(current.optString("study_guid"))) {
                return Response.json(res.put("result", "Y").put("code", "0").put("guid", guid).put("msg", ""));
            }
            return Response.json(res.put("result", "N").put("code", "1").put("guid", current.optString("study_guid"))
                    .put("msg", "다른 기기에서 학습이 진행 중입니다."));
        });

        // ExoPlayerActivity module mode: JSON {course_cd, take_course_seq, progress_no, frame_no, last_view_sec}
        StubServer.Handler lastViewSecUpdate = r -> {
            JSONObject body = r.json();
            if (body == null || !body.has("last_view_sec")) return Response.status(400, "last_view_sec is missing");
            lastViewSec.put(body.optString("course_cd") + "/" + body.optString("take_course_seq") + "/"
                    + body.optString("progress_no") + "/" + body.optString("frame_no"), body);
            return Response.json(new JSONObject().put("success", true).put("last_view_sec", body.optInt("last_view_sec")));
        };
        StubServer.route("POST", "api.example", "/api/StudyLastViewSecUpdate", lastViewSecUpdate);
        StubServer.route("POST", "wfapi.learnco.example", "/api/StudyLastViewSecUpdate", lastViewSecUpdate);

        // Lecture media: mp4, HLS playlists and segments from stubs/media.
        StubServer.route("GET", MEDIA_HOST, "/media/*", r -> {
            String name = r.path.substring("/media/".length());
            File file = new File(mediaDir(), name);
            if (name.contains("..") || !file.isFile()) return Response.status(404, "no media " + name);
            String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return Response.bytes(Files.readAllBytes(file.toPath()), type);
        });
    }
}
