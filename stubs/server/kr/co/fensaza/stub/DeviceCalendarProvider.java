package kr.co.fensaza.stub;

// Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks:
// one visible primary calendar of the phone, and its events, in an in-memory SQLite database. The host
// side registers it (Robolectric.setupContentProvider(DeviceCalendarProvider.class, "com.android.calendar")).

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DeviceCalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI("com.android.calendar", "calendars", CALENDARS);
        matcher.addURI("com.android.calendar", "events", EVENTS);
        matcher.addURI("com.android.calendar", "events/#", EVENT_ID);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, calendar_displayName TEXT, visible INTEGER, isPrimary INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER)");
        db.execSQL("INSERT INTO calendars (account_name, account_type, calendar_displayName, visible, isPrimary) VALUES ('phone', 'LOCAL', '내 캘린더', 1, 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (matcher.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, args, null, null, sortOrder);
            case EVENTS:
                return db.query("events", projection, selection, args, null, null, sortOrder);
            case EVENT_ID:
                return db.query("events", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != EVENTS) throw new IllegalArgumentException("insert not supported: " + uri);
        // Only calendar_id and dtstart are checked here; Android's calendar provider also rejects
        // an event that has no eventTimezone.
        if (values.getAsLong("calendar_id") == null || values.getAsLong("dtstart") == null) {
            throw new IllegalArgumentException("calendar_id and dtstart are required");
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (matcher.match(uri)) {
            case EVENT_ID:
                return db.delete("events", "_id=?", new String[]{uri.getLastPathSegment()});
            case EVENTS:
                return db.delete("events", selection, args);
            default:
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Every update is ignored and reports 0 rows in this stub, whereas Android's calendar
        // provider changes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
