package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.content.Context;
import android.database.Cursor;

/**
 * Lists the rows of an archived gateway log session like {@link CloudLogsAdapter}, without
 * opening them.
 */
public class CloudLogsArchiveAdapter extends CloudLogsAdapter {

    public CloudLogsArchiveAdapter(final Context context, final Cursor cursor) {
        super(context, cursor, null);
    }
}
