package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * Lists gateway log rows: the formatted timestamp (column 3) and the event (column 4). A tapped
 * row is reported with the adapter's cursor and the row position; without a listener rows are
 * not clickable.
 */
public class CloudLogsAdapter extends CursorAdapter {
    private final OnCloudLogsAdapterItemClick mListener;

    public CloudLogsAdapter(final Context context, final Cursor cursor, final OnCloudLogsAdapterItemClick listener) {
        super(context, cursor, 0);
        mListener = listener;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.cloud_log_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((TextView) view.findViewById(R.id.timestamp)).setText(Utils.formatTimestamp(context, cursor.getString(3)));
        ((TextView) view.findViewById(R.id.event)).setText(cursor.getString(4));
        if (mListener != null) {
            final int position = cursor.getPosition();
            view.setOnClickListener(v -> mListener.onLogAdapterItemClicked(getCursor(), position));
        }
    }

    public interface OnCloudLogsAdapterItemClick {
        void onLogAdapterItemClicked(final Cursor cursor, final int position);
    }
}
