package kr.co.fensaza.stub;

// Stand-in for the lecture download and progress servers: the course file list of a chapter
// (api.learning-service.example/api/Study/CourseChapterFrameMovList), the lecture files it names
// (media-cdn.example/download/<name>, from stubs/media/download) and the player server's progress
// actions (EdubankSeum.aspx: SaveProgress, SaveProgressCorrection, SaveProgressHistory), which also
// answer the progress URLs the app queues. Progress is kept in memory, per enrolment.

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class DownloadEndpoints {
    public static final String MEDIA_HOST = "media-cdn.example";

    /** One chapter of a course: its name, week, chasi and the files (frame order) under stubs/media/download. */
    public static final class Chapter {
        public final String courseNm, indexNm, weekStart, weekEnd;
        public final int weekNo, chasi;
        public final List<String> files;

        public Chapter(String courseNm, String indexNm, int weekNo, int chasi, String weekStart, String weekEnd, String... files) {
            this.courseNm = courseNm;
            this.indexNm = indexNm;
            this.weekNo = weekNo;
            this.chasi = chasi;
            this.weekStart = weekStart;
            this.weekEnd = weekEnd;
            this.files = java.util.Arrays.asList(files);
        }
    }

    /** course_cd + "/" + chapter_no -> chapter. Tests may add chapters. */
    public static final Map<String, Chapter> chapters = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Enrolments whose study period has ended: course_cd + "/" + take_course_seq. */
    public static final List<String> closed = Collections.synchronizedList(new ArrayList<>());
    /** What the progress actions stored, in arrival order: the request's parameters plus "action". */
    public static final List<Map<String, String>> progress = Collections.synchronizedList(new ArrayList<>());

    private DownloadEndpoints() {
    }

    static void register() {
        chapters.put("CRS001/1", new Chapter("모바일 학습 입문", "오리엔테이션", 1, 1, "2024-03-04", "2024-03-10",
                "lecture_1_1.mp4", "lecture_1_2.mp4"));

        StubServer.route("POST", "api.learning-service.example", "/api/Study/CourseChapterFrameMovList", DownloadEndpoints::movList);
        StubServer.route("GET", MEDIA_HOST, "/download/*", DownloadEndpoints::media);
        // The app sends these by GET (HttpRequester.DoGet); any method is answered.
        StubServer.route("*", "api.example", "/Player/EdubankSeum.aspx", DownloadEndpoints::progressAction);
        StubServer.route("*", "seumapps.learnco.example", "/Media_Player/EdubankSeum.aspx", DownloadEndpoints::progressAction);
    }

    private static Response movList(Request r) throws Exception {
        String courseCd = r.param("course_cd");
        String chapterNo = r.param("chapter_no");
        int takeCourseSeq = Integer.parseInt(r.param("take_course_seq").trim());
        Chapter ch = chapters.get(courseCd + "/" + chapterNo);
        if (ch == null) return Response.status(404, "no chapter " + courseCd + "/" + chapterNo);

        JSONArray list = new JSONArray();
        for (int i = 0; i < ch.files.size(); i++) {
            String url = "http://" + MEDIA_HOST + "/download/" + ch.files.get(i);
            list.put(new JSONObject()
                    .put("frame_no", i + 1)
                    .put("idx_by_chapter", i + 1)
                    .put("mov_path", url)
                    .put("mov_path_low", url)
                    .put("mobile_mov_url", url)
                    .put("mobile_drm_mov_url", url));
        }
        return Response.json(new JSONObject()
                .put("course_cd", courseCd)
                .put("course_nm", ch.courseNm)
                .put("take_course_seq", takeCourseSeq)
                .put("chapter_no", chapterNo)
                .put("totalcnt_by_chapter", ch.files.size())
                .put("week_start_date", ch.weekStart)
                .put("week_end_date", ch.weekEnd)
                .put("week_no", ch.weekNo)
                .put("chasi", ch.chasi)
                .put("index_nm", ch.indexNm)
                .put("list", list));
    }

    private static Response media(Request r) throws Exception {
        String name = r.path.substring("/download/".length());
        File f = new File(System.getProperty("stub.dir", "stubs"), "media/download/" + name);
        if (name.contains("..") || !f.isFile()) return Response.status(404, "no file " + name);
        return Response.bytes(Files.readAllBytes(f.toPath()), "video/mp4");
    }

    private static Response progressAction(Request r) throws Exception {
        String action = r.param("action");
        String[] required;
        if ("SaveProgress".equals(action)) {
            required = new String[]{"user_id", "course_cd", "take_course_seq", "chapter_no", "current_frame_count", "study_start_date"};
        } else if ("SaveProgressCorrection".equals(action)) {
            required = new String[]{"course_cd", "take_course_seq"};
        } else if ("SaveProgressHistory".equals(action)) {
            required = new String[]{"user_id", "course_cd", "take_course_seq", "chapter_no", "current_frame_count", "reg_date"};
        } else {
            return Response.json(new JSONObject().put("IsSuccess", "NO").put("Message", "알 수 없는 요청입니다."));
        }
        for (String k : required) {
            String v = r.param(k);
            if (v == null || v.isEmpty() || "null".equals(v)) {
                return Response.json(new JSONObject().put("IsSuccess", "NO").put("Message", k + " 값이 없습니다."));
            }
        }
        if (closed.contains(r.param("course_cd") + "/" + r.param("take_course_seq"))) {
            return Response.json(new JSONObject().put("IsSuccess", "NO").put("Message", "학습기간종료"));
        }

        Map<String, String> saved = new LinkedHashMap<>(r.params);
        String regDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
        saved.put("reg_date_server", regDate);
        JSONObject answer = new JSONObject().put("IsSuccess", "YES").put("Message", "");
        if ("SaveProgress".equals(action)) {
            String guid = r.param("guid");
            if (guid == null || guid.isEmpty() || "null".equals(guid)) guid = UUID.randomUUID().toString().toUpperCase();
            saved.put("guid", guid);
            answer.put("guid", guid).put("RegDate", regDate);
        }
        progress.add(saved);
        return Response.json(answer);
    }
}
