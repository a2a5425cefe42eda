// Stand-in for the maker's logging library (not served): the abstract log ContentProvider,
// keeping sessions and their entries in SQLite under the subclass's authority.
package no.nordicsemi.android.a.a;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Uris under {@link #getAuthorityUri()}: {@code session} (insert with key and name) and
 * {@code session/#/log} (the session's entries: query, insert with time, level and data). An
 * insert notifies its Uri, so a CursorLoader reloads.
 */
public abstract class a extends ContentProvider {
    private static final int SESSIONS = 1;
    private static final int ENTRIES = 2;
    private static final String SESSIONS_TABLE = "sessions";
    private static final String ENTRIES_TABLE = "log";

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    protected abstract Uri getAuthorityUri();

    @Override
    public boolean onCreate() {
        final String authority = getAuthorityUri().getAuthority();
        mMatcher.addURI(authority, "session", SESSIONS);
        mMatcher.addURI(authority, "session/#/log", ENTRIES);
        mHelper = new Helper(getContext(), authority + ".db");
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (mMatcher.match(uri) != ENTRIES)
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        final String own = "session_id = " + Long.parseLong(uri.getPathSegments().get(1));
        // Entries of the same millisecond keep their order.
        final Cursor cursor = mHelper.getReadableDatabase().query(ENTRIES_TABLE, projection,
                TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")", selectionArgs,
                null, null, TextUtils.isEmpty(sortOrder) ? "time, _id" : sortOrder + ", _id");
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final ContentValues row = new ContentValues(values);
        if (!row.containsKey("time"))
            row.put("time", System.currentTimeMillis());
        final String table;
        switch (mMatcher.match(uri)) {
            case SESSIONS:
                table = SESSIONS_TABLE;
                break;
            case ENTRIES:
                table = ENTRIES_TABLE;
                row.put("session_id", Long.parseLong(uri.getPathSegments().get(1)));
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        final long id = mHelper.getWritableDatabase().insert(table, null, row);
        if (id < 0)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(final Context context, final String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + SESSIONS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, name TEXT, time INTEGER)");
            db.execSQL("CREATE TABLE " + ENTRIES_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL, "
                    + "time INTEGER, level INTEGER, data TEXT)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }
}
