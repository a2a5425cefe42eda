/*
 * Stands in for the gateway SDK's log of its cloud traffic (the SDK is not served for this project):
 * SQLite, every message sent or received, in sessions, one per MQTT connection.
 */
package no.nordicsemi.android.iris;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import no.nordicsemi.android.iris.e.e;

/**
 * Log rows: 0 _id, 1 session_id, 2 address (the device the message is about, or null), 3 time
 * (milliseconds since the epoch), 4 event, 5 description (the message). Sessions: 0 _id,
 * 1 session_id, 2 time.
 */
class GatewayLog extends SQLiteOpenHelper {
    private static final String DATABASE = "gateway_log.db";
    private static final String SESSIONS = "sessions";
    private static final String LOGS = "logs";

    GatewayLog(final Context context) {
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SESSIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE " + LOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, address TEXT, "
                + "time INTEGER, event TEXT, description TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /** Opens a new session, named by its start time and number, and returns its id. */
    String openSession() {
        final long now = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put("time", now);
        final SQLiteDatabase db = getWritableDatabase();
        final long row = db.insert(SESSIONS, null, values);
        final String sessionId = e.a_4.format(new Date(now)) + " #" + row;
        values.put("session_id", sessionId);
        db.update(SESSIONS, values, "_id = ?", new String[]{String.valueOf(row)});
        return sessionId;
    }

    /** The newest session's id, or null when there is none. */
    String lastSession() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT session_id FROM " + SESSIONS + " ORDER BY _id DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void write(final String sessionId, final String address, final String event, final String description) {
        final ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("address", address);
        values.put("time", System.currentTimeMillis());
        values.put("event", event);
        values.put("description", description);
        getWritableDatabase().insert(LOGS, null, values);
    }

    Cursor rows(final String sessionId, final long afterRowId) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + LOGS + " WHERE session_id = ? AND _id > ? ORDER BY _id",
                new String[]{sessionId, String.valueOf(afterRowId)});
    }

    Cursor sessions() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + SESSIONS + " ORDER BY _id", null);
    }

    /** The sessions that logged something about the device, skipping the first offset ones. */
    Cursor sessions(final String address, final int offset) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + SESSIONS + " WHERE session_id IN (SELECT session_id FROM "
                + LOGS + " WHERE address = ?) ORDER BY _id LIMIT -1 OFFSET ?", new String[]{address, String.valueOf(offset)});
    }

    /** How many rows about the device have an event starting with the given one. */
    int count(final String address, final String event) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), LOGS, "address = ? AND event LIKE ?",
                new String[]{address, event + "%"});
    }

    void clear() {
        final SQLiteDatabase db = getWritableDatabase();
        db.delete(LOGS, null, null);
        db.delete(SESSIONS, null, null);
    }
}
