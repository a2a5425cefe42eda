// Stand-in for the maker's logging library (not served): the logger entry point, its level
// constants, sessions in the separate logger app, and writing entries into a session.
package no.nordicsemi.android.a;

import android.content.ContentValues;
import android.content.Context;

public class e {
    /** Entry levels, as stored in the "level" column; a higher level is more severe. */
    public static final int DEBUG = 0;
    public static final int VERBOSE = 1;
    public static final int INFO = 5;
    public static final int APPLICATION = 10;
    public static final int WARNING = 15;
    public static final int ERROR = 20;

    private e() {
    }

    /**
     * Opens a session in the separate logger app. That app is not part of this build, so there is
     * never a session there: null is returned and callers fall back to {@link b#a}.
     */
    public static a_2 a(final Context context, final String profile, final String key, final String name) {
        return null;
    }

    /** Appends an entry to the session; a null session is ignored. */
    public static void a(final a_2 session, final int level, final String message) {
        if (session == null)
            return;
        final ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("level", level);
        values.put("data", message);
        session.mContext.getContentResolver().insert(session.b(), values);
    }
}
