package kr.co.fensaza.stub;

// Stand-in for the servers behind settings, alarms and the calendar export (part of the stub server):
// the push server's device alarm record (one record per device, under both host names the code uses),
// the portal's api.aspx push settings, the learning site's App/UpdateMobilePush, and the calendar API.
// Everything is kept in memory as it was sent.

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsEndpoints {
    private SettingsEndpoints() {
    }

    /** Push server: deviceId -> {deviceAlarmReceiveYn, encourageReceiveYn, marketingReceiveYn}. */
    public static final Map<String, Map<String, String>> deviceAlarms = new ConcurrentHashMap<>();
    /** Portal: user_id -> (category_cd -> receive_yn). */
    public static final Map<String, Map<String, String>> portalPush = new ConcurrentHashMap<>();
    /** While true the portal's api.aspx answers 503, as a portal that is down. */
    public static volatile boolean portalDown;
    /** Learning site: userId -> the last UpdateMobilePush form (applNo, defaultType, ... deviceType). */
    public static final Map<String, Map<String, String>> mobilePush = new ConcurrentHashMap<>();
    /** Calendar API: user_id -> schedule items {process_year, process_term, date, title}. */
    public static final Map<String, List<Map<String, String>>> schedules = new ConcurrentHashMap<>();
    /** Calendar API: user_id -> name shown in the schedule header. */
    public static final Map<String, String> userNames = new ConcurrentHashMap<>();
    /** Calendar API: user_id|device_id -> last sync time; and -> saved {event_id, event_date}. */
    public static final Map<String, Date> lastSync = new ConcurrentHashMap<>();
    public static final Map<String, List<Map<String, String>>> savedEvents = new ConcurrentHashMap<>();

    private static final String[] ALARM_KEYS = {"deviceAlarmReceiveYn", "encourageReceiveYn", "marketingReceiveYn"};
    private static final String[] MOBILE_PUSH_TYPES = {"defaultType", "progressType", "unitExamType", "finalExamType", "homeworkType", "discussionType"};

    static void register() {
        for (String host : new String[]{"push.learning.example", "push.service.example"}) {
            StubServer.route("*", host, "/v1/api/wf/push/device/alarm", SettingsEndpoints::deviceAlarm);
        }
        StubServer.route("*", "apps.portal.example", "/api.aspx", SettingsEndpoints::portalApi);
        StubServer.route("POST", "m.learning.example", "/App/UpdateMobilePush", SettingsEndpoints::updateMobilePush);
        StubServer.route("POST", "calendar-api.example", "/api/*", SettingsEndpoints::calendarApi);
    }

    /** The request's parameters; a form body posted with no or an empty Content-Type is read as a form here too. */
    private static Map<String, String> form(Request r) {
        Map<String, String> p = new LinkedHashMap<>(r.params);
        String type = r.header("Content-Type");
        if ((type == null || type.isEmpty()) && r.json() == null) Request.parseForm(r.body(), p);
        return p;
    }

    /** GET reads the device's record; POST registers (or replaces) it; PUT changes a registered one. */
    private static Response deviceAlarm(Request r) {
        Map<String, String> p = form(r);
        String deviceId = p.get("deviceId");
        if (deviceId == null || deviceId.isEmpty() || !"wf".equals(p.get("siteCd"))) {
            return alarmAnswer(false, "deviceId, siteCd 값이 필요합니다.", null);
        }
        Map<String, String> record = deviceAlarms.get(deviceId);
        if (r.method.equals("GET")) {
            return record == null ? alarmAnswer(false, "등록되지 않은 기기입니다.", null) : alarmAnswer(true, "", record);
        }
        if (!r.method.equals("POST") && !r.method.equals("PUT")) return Response.status(405, r.method);
        if (r.method.equals("PUT") && record == null) return alarmAnswer(false, "등록되지 않은 기기입니다.", null);
        Map<String, String> next = new LinkedHashMap<>();
        for (String key : ALARM_KEYS) {
            String yn = p.get(key);
            if (!"Y".equals(yn) && !"N".equals(yn)) return alarmAnswer(false, key + " 값은 Y 또는 N 입니다.", null);
            next.put(key, yn);
        }
        deviceAlarms.put(deviceId, next);
        return alarmAnswer(true, "", next);
    }

    private static Response alarmAnswer(boolean success, String message, Map<String, String> record) {
        JSONObject o = new JSONObject();
        try {
            o.put("success", success);
            o.put("message", message);
            if (record != null) o.put("obj", new JSONObject(record));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Response.json(o);
    }

    /** action=PushSettings lists the user's categories (a user who never chose gets spur=Y); UpdatePushSetting stores one. */
    private static Response portalApi(Request r) throws Exception {
        if (portalDown) return Response.status(503, "Service Unavailable");
        Map<String, String> p = form(r);
        String user = p.get("user_id");
        JSONObject o = new JSONObject();
        if (user == null || user.isEmpty() || p.get("app_cd") == null || p.get("app_cd").isEmpty()) {
            return Response.json(o.put("ResultCode", "0").put("Message", "user_id, app_cd 값이 필요합니다."));
        }
        String action = p.get("action");
        if ("PushSettings".equals(action)) {
            Map<String, String> mine = portalPush.get(user);
            JSONArray settings = new JSONArray();
            if (mine == null) {
                settings.put(new JSONObject().put("CategoryCD", "spur").put("ReceiveYN", "Y"));
            } else {
                for (Map.Entry<String, String> e : mine.entrySet()) {
                    settings.put(new JSONObject().put("CategoryCD", e.getKey()).put("ReceiveYN", e.getValue()));
                }
            }
            return Response.json(o.put("ResultCode", "1").put("Data", new JSONObject().put("Settings", settings)));
        }
        if ("UpdatePushSetting".equals(action)) {
            String category = p.get("category_cd");
            String yn = p.get("receive_yn");
            if (category == null || category.isEmpty() || !("Y".equals(yn) || "N".equals(yn))) {
                return Response.json(o.put("ResultCode", "0").put("Message", "category_cd, receive_yn 값이 필요합니다."));
            }
            portalPush.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).put(category, yn);
            return Response.json(o.put("ResultCode", "1"));
        }
        return Response.json(o.put("ResultCode", "0").put("Message", "알 수 없는 action: " + action));
    }

    /** Stores the six alarm types of the user; isSuccess is Y when the form was complete. */
    private static Response updateMobilePush(Request r) throws Exception {
        Map<String, String> p = form(r);
        String user = p.get("userId");
        boolean ok = user != null && !user.isEmpty() && "1".equals(p.get("deviceType"));
        for (String type : MOBILE_PUSH_TYPES) ok &= "1".equals(p.get(type)) || "0".equals(p.get(type));
        if (ok) mobilePush.put(user, p);
        return Response.json(new JSONObject().put("isSuccess", ok ? "Y" : "N"));
    }

    private static Response calendarApi(Request r) throws Exception {
        String action = r.path.substring("/api/".length());
        JSONObject body = r.json();
        Map<String, String> p = form(r);
        String user = body != null ? body.optString("user_id") : p.get("user_id");
        String device = body != null ? body.optString("device_id") : p.get("device_id");
        JSONObject o = new JSONObject();
        if (user == null || user.isEmpty()) return Response.json(o.put("result_cd", "0").put("message", "user_id 값이 필요합니다."));
        if (action.equals("CalendarData")) {
            JSONArray list = new JSONArray();
            for (Map<String, String> item : schedules.computeIfAbsent(user, SettingsEndpoints::termSchedule)) list.put(new JSONObject(item));
            return Response.json(o.put("result_cd", "1").put("user_nm", userNames.getOrDefault(user, user)).put("List", list));
        }
        if (device == null || device.isEmpty()) return Response.json(o.put("result_cd", "0").put("message", "device_id 값이 필요합니다."));
        String key = user + "|" + device;
        switch (action) {
            case "CalendarSyncHist":
                lastSync.put(key, new Date());
                return Response.json(o.put("result_cd", "1"));
            case "GetLastSyncDate": {
                Date d = lastSync.get(key);
                if (d == null) return Response.json(o.put("result_cd", "0"));
                return Response.json(o.put("result_cd", "1").put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(d)));
            }
            case "GetCalendarEventSyncResult": {
                JSONArray list = new JSONArray();
                for (Map<String, String> e : savedEvents.getOrDefault(key, new ArrayList<>())) list.put(new JSONObject(e));
                return Response.json(o.put("result_cd", "1").put("list", list));
            }
            case "SaveEventId":
            case "DeleteEventId": {
                JSONArray list = body == null ? null : body.optJSONArray("list");
                if (list == null) return Response.json(o.put("result_cd", "0").put("message", "list 값이 필요합니다."));
                List<Map<String, String>> saved = savedEvents.computeIfAbsent(key, k -> new ArrayList<>());
                synchronized (saved) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String id = item.optString("event_id");
                        for (Iterator<Map<String, String>> it = saved.iterator(); it.hasNext(); ) {
                            if (it.next().get("event_id").equals(id)) it.remove();
                        }
                        if (action.equals("SaveEventId")) {
                            Map<String, String> e = new LinkedHashMap<>();
                            e.put("event_id", id);
                            e.put("event_date", item.optString("event_date"));
                            saved.add(e);
                        }
                    }
                }
                return Response.json(o.put("result_cd", "1"));
            }
            default:
                return Response.status(404, "no calendar action " + action);
        }
    }

    /** A user the server has no schedule for is in this year's first term: its start and its end four weeks later. */
    private static List<Map<String, String>> termSchedule(String user) {
        List<Map<String, String>> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String year = String.valueOf(c.get(Calendar.YEAR));
        c.add(Calendar.DAY_OF_MONTH, 7);
        list.add(scheduleItem(year, "1", day.format(c.getTime()), "1기 학습 시작"));
        c.add(Calendar.DAY_OF_MONTH, 28);
        list.add(scheduleItem(year, "1", day.format(c.getTime()), "1기 학습 종료"));
        return list;
    }

    public static Map<String, String> scheduleItem(String year, String term, String date, String title) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("process_year", year);
        m.put("process_term", term);
        m.put("date", date);
        m.put("title", title);
        return m;
    }
}
