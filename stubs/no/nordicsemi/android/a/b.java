// Stand-in for the maker's logging library (not served): a session kept in the app's own log
// provider (a subclass of no.nordicsemi.android.a.a.a).
package no.nordicsemi.android.a;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class b extends a_2 {

    b(final Context context, final Uri sessionUri) {
        super(context, sessionUri);
    }

    /**
     * Opens a new session in the provider at the given authority Uri.
     *
     * @return the session, or null when the provider refused it
     */
    public static b a(final Context context, final Uri authorityUri, final String key, final String name) {
        final ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("name", name);
        final Uri uri = context.getContentResolver().insert(authorityUri.buildUpon().appendPath("session").build(), values);
        return uri != null ? new b(context, uri) : null;
    }
}
