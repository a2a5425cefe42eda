package no.nordicsemi.android.nrfcloudgateway.logger;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import no.nordicsemi.android.nrfcloudgateway.R;

/**
 * Lists a device log's entries (projection _id, time, level, data): the time, a level letter
 * coloured by level, and the data.
 */
public class BLELogAdapter extends CursorAdapter {
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private final Fragment mFragment;
    private final LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

    public BLELogAdapter(final Fragment fragment, final LoaderManager.LoaderCallbacks<Cursor> callbacks, final Cursor cursor) {
        super(fragment.getContext(), cursor, 0);
        mFragment = fragment;
        mCallbacks = callbacks;
    }

    /**
     * Reloads the entries of at least the given level, restarting the fragment's level loader. It
     * does nothing until that loader was started, as it needs the device's log session.
     */
    public void setMinLevel(final int minLevel) {
        final LoaderManager loaderManager = mFragment.getLoaderManager();
        if (loaderManager.getLoader(BLELogFragment.LOAD_LOG_LOADER_REQ) == null)
            return;
        final Bundle args = new Bundle();
        args.putInt(BLELogFragment.MIN_LEVEL_LOADER_ARG, minLevel);
        loaderManager.restartLoader(BLELogFragment.LOAD_LOG_LOADER_REQ, args, mCallbacks);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.ble_log_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final int level = cursor.getInt(2);
        final TextView levelView = view.findViewById(R.id.level);
        // Levels: 0 debug, 1 verbose, 5 info, 10 application, 15 warning, 20 error.
        levelView.setText(level >= 20 ? "E" : level >= 15 ? "W" : level >= 10 ? "A" : level >= 5 ? "I" : level >= 1 ? "V" : "D");
        levelView.setTextColor(level >= 20 ? 0xFFD32F2F : level >= 15 ? 0xFFF57C00 : level >= 10 ? 0xFF388E3C : level >= 5 ? 0xFF1976D2 : 0xFF757575);
        ((TextView) view.findViewById(R.id.time)).setText(TIME_FORMAT.format(cursor.getLong(1)));
        ((TextView) view.findViewById(R.id.data)).setText(cursor.getString(3));
    }
}
