/*
 * Shows a cursor of log sessions as rows with the text of column 1 and an arrow, and forwards taps
 * on either view to the listener with the cursor and the row's position. newView inflates a row
 * and keeps its views in a ViewHolder tag; bindView, called for each new or recycled row,
 * refreshes the text, the position tags and the click listeners. Rows report themselves disabled,
 * so taps reach the listener only through these two child views.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.R;

public class CloudLogsSessionIdAdapter extends CursorAdapter {

    private final Context mContext;
    private final OnCloudLogsAdapterItemClick mListener;

    public CloudLogsSessionIdAdapter(final Context context, final Cursor cursor, final OnCloudLogsAdapterItemClick listener) {
        super(context, cursor, 0);
        mContext = context;
        mListener = listener;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.cloud_log_session_item, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.sessionId = view.findViewById(R.id.data);
        holder.arrow = view.findViewById(R.id.arrow);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The holder always exists because newView tags every row it inflates.
        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.sessionId.setText(cursor.getString(1));
        // Stored at bind time because a recycled row gets a new position; each listener reads its
        // tag when tapped, not when bound.
        final int position = cursor.getPosition();
        holder.sessionId.setTag(position);
        holder.arrow.setTag(position);
        // The cursor given may stand at any row, so the listener must move it to the given
        // position before reading.
        holder.sessionId.setOnClickListener(v -> mListener.onLogAdapterItemClicked(cursor, (Integer) holder.sessionId.getTag()));
        holder.arrow.setOnClickListener(v -> mListener.onLogAdapterItemClicked(cursor, (Integer) holder.arrow.getTag()));
    }

    @Override
    public void changeCursor(final Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position, not a database id.
        return position;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Every row is disabled, so the ListView itself neither selects nor clicks rows.
        return false;
    }

    private class ViewHolder {
        private TextView sessionId;
        private ImageView arrow;
    }

    public interface OnCloudLogsAdapterItemClick {
        void onLogAdapterItemClicked(final Cursor cursor, final int position);
    }
}
