// Stand-in for the maker's logging library (not served): a log session, kept as a row of the
// sessions table in a provider extending no.nordicsemi.android.a.a.a.
package no.nordicsemi.android.a;

import android.content.Context;
import android.net.Uri;

/**
 * A log session: {@link #a()} is its Uri, {@code <authority>/session/<id>}, and {@link #b()} the
 * Uri of its entries, {@code <authority>/session/<id>/log}.
 */
public class a_2 {
    final Context mContext;
    private final Uri mSessionUri;

    a_2(final Context context, final Uri sessionUri) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSessionUri = sessionUri;
    }

    /** The session Uri. */
    public Uri a() {
        return mSessionUri;
    }

    /** The Uri of the session's entries (columns _id, time, level, data). */
    public Uri b() {
        return mSessionUri.buildUpon().appendPath("log").build();
    }
}
