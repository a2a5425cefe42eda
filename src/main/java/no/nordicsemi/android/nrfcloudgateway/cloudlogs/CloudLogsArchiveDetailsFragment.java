/*
 * Shows the log entries of one session, read through the binder of CloudGatewayService, and lets
 * the user copy, save or clear them. The host activity supplies the session id through
 * CloudLogsArchiveDetailsFragmentListener once the service connects, and the list is then filled
 * from a cursor that CloudLogsArchiveAdapter keeps. The service is bound in onStart and unbound in
 * onStop, and the refresh receiver is registered and unregistered at the same two points. Each
 * refresh broadcast re-runs the same query, so new entries appear while the screen is visible. The
 * clear state, the row id and the list position go into the saved-instance bundle and come back in
 * onCreate.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.PermissionRationaleDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class CloudLogsArchiveDetailsFragment extends ListFragment implements PermissionRationaleDialogFragment.PermissionDialogListener {

    /**
     * The host activity must implement this: onServiceConnected casts getActivity() to it, so any
     * other activity fails there with a ClassCastException.
     */
    public interface CloudLogsArchiveDetailsFragmentListener {
        String getSessionId();
    }

    // No colons: file systems such as FAT refuse them in file names.
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH-mm-ss.SSS";
    /**
     * Handed to the rationale dialog and matched again in onRequestPermissionsResult, so a save
     * only starts for this fragment's own permission request.
     */
    private static final int REQUEST_CODE = 1021;

    /**
     * -1 means no position was saved, and the list then jumps to its end instead of restoring a
     * row.
     */
    private int mLastSelectedPosition = -1;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    /**
     * Once set by the clear button it stays true for the fragment's life and through recreation,
     * so every later query passes mRowId.
     */
    private boolean mLogsCleared;
    /**
     * Holds column 0 of the row that was last in the list when clear was pressed.
     */
    private int mRowId;
    private String mCloudLogSession;
    private CloudLogsArchiveAdapter mCloudLogAdapter;
    private boolean mHasUserScrolledToBottom;
    private int mLastFirstVisibleItem;
    private BroadcastReceiver refreshDatabaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Refresh broadcasts can arrive before the service is bound; mBinder stays null until
            // onServiceConnected runs, and the adapter until it is given a session id.
            if (intent.getAction().equals("EXTRA_DATA_REFRESH_DB")) {
                if (mBinder != null && mCloudLogAdapter != null) {
                    Cursor cursor;

                    // This must match the query used in onServiceConnected and by the clear
                    // button, or a refresh would bring back the rows that clear hid.
                    if (mLogsCleared)
                        cursor = mBinder.getLogsForSessionId(mCloudLogSession, mRowId);
                    else
                        cursor = mBinder.getLogsForSessionId(mCloudLogSession);

                    mCloudLogAdapter.changeCursor(cursor);
                    // Selecting the position equal to the row count aims past the last row, so the
                    // list follows new entries to the bottom.
                    getListView().setSelection(cursor.getCount());
                }
            }
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = ((CloudGatewayService.CloudGatewayBinder) service);

            // The session id is read again on every connection rather than cached, so a rebind
            // after onStart picks up the activity's current value.
            mCloudLogSession = ((CloudLogsArchiveDetailsFragmentListener) getActivity()).getSessionId();

            // With a null or empty id no adapter is set, and the list stays empty until a later
            // connection brings a valid id.
            if(mCloudLogSession != null && !mCloudLogSession.isEmpty()) {
                Cursor cursor;

                if (mLogsCleared)
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession, mRowId);
                else
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession);

                // The adapter is created once and survives unbind and rebind; later connections
                // only swap its cursor, and changeCursor closes the cursor it replaces.
                if(mCloudLogAdapter == null) {
                    mCloudLogAdapter = new CloudLogsArchiveAdapter(getContext(), cursor);
                }

                mCloudLogAdapter.changeCursor(cursor);
                setListAdapter(mCloudLogAdapter);
                // After recreation mLastSelectedPosition comes from the bundle, so the user
                // returns to the same row instead of the end.
                if(mLastSelectedPosition == -1)
                    getListView().setSelection(cursor.getCount());
                else
                    getListView().setSelection(mLastSelectedPosition);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private final Runnable mSaveLogs = () -> saveLogs(prepareLogs());

    /**
     * Writes to external storage, so it needs WRITE_EXTERNAL_STORAGE and runs from
     * SaveFileAsyncTask, with the logs read from the list on the UI thread. mkdir creates one
     * level only, so the three folders are created outer to inner.
     */
    private void saveLogs(final String logs) {
        final File externalDir = new File(Environment.getExternalStorageDirectory(), "Nordic Semiconductor");
        if (!externalDir.exists()) {
            externalDir.mkdir();
        }

        final File parentDir = new File(externalDir, "nRF Cloud Gateway");
        if (!parentDir.exists()) {
            parentDir.mkdir();
        }

        final File fileDir = new File(parentDir, "Gateway Logs");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // With this pattern the file name looks like "Log-yyyy-MM-dd HH-mm-ss.SSS.txt".
        // Millisecond precision keeps two saves from sharing a name unless they fall in the same
        // millisecond.
        final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
        final String currentDateTime = sdf.format(System.currentTimeMillis());

        final File file = new File(fileDir, "Log-" + currentDateTime + ".txt");
        // A file of the same name exists only if an earlier save fell in the same millisecond; it
        // is then overwritten. If createNewFile returns false, nothing is written.
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    writeToFile(file, logs);
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } else {
            writeToFile(file, logs);
        }
    }

    /**
     * Replaces the whole content of the file, closing it even when writing fails. An IOException
     * is only printed, so callers get no signal of failure.
     */
    public void writeToFile(final File file, final String data) {
        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            writer.write(data);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bundle keys here must match the ones in onSaveInstanceState exactly; a key that is
     * missing reads as false or 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mLogsCleared = savedInstanceState.getBoolean("LOG_STATE");
            mRowId = savedInstanceState.getInt("ROW_ID");
            mLastSelectedPosition = savedInstanceState.getInt("LAST_POS");
            mHasUserScrolledToBottom = savedInstanceState.getBoolean("SCROLL_TO_BOTTOM");
            mLastFirstVisibleItem = savedInstanceState.getInt("LAST_FIRST_VISIBLE_ITEM");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver only lives between onStart and onStop, so a broadcast sent while the
        // fragment is stopped is never seen and the list is rebuilt on the next connection
        // instead.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshDatabaseReceiver, new IntentFilter("EXTRA_DATA_REFRESH_DB"));
        Intent service = new Intent(getActivity(), CloudGatewayService.class);
        // Flag 0 means the service is not created by this bind; onServiceConnected only fires if
        // the service is running or starts later.
        getActivity().bindService(service, mServiceConnection, 0);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LOG_STATE", mLogsCleared);
        outState.putInt("ROW_ID", mRowId);
        outState.putInt("LAST_POS", mLastSelectedPosition);
        outState.putBoolean("SCROLL_TO_BOTTOM", mHasUserScrolledToBottom);
        outState.putInt("LAST_FIRST_VISIBLE_ITEM", mLastFirstVisibleItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This must pair with bindService in onStart; after this mBinder still holds the old
        // binder, but the receiver is unregistered as well, so nothing uses it until the next
        // connection.
        getActivity().unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshDatabaseReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cloud_logs_archive_details, container, false);
        final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        final ImageView copyButton = view.findViewById(R.id.copy);
        final ImageView saveButton = view.findViewById(R.id.save);
        final ImageView clearButton = view.findViewById(R.id.clear);
        // The text is built on the UI thread from the rows currently in the list, so after a clear
        // only the rows still shown are copied.
        copyButton.setOnClickListener(v -> {
            Utils.showToast(getContext(), getString(R.string.copying_to_clipboard));
            final String logs = copyLogs();
            final ClipData clip = ClipData.newPlainText("label", logs);
            clipboard.setPrimaryClip(clip);
            Utils.showToast(getContext(), getString(R.string.logs_copied));
        });
        saveButton.setOnClickListener(v -> {
            // Without the permission, the rationale dialog calls back onRequestPermission, which
            // asks the system; the answer reaches onRequestPermissionsResult with REQUEST_CODE and
            // starts the same task.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                final PermissionRationaleDialogFragment dialog = PermissionRationaleDialogFragment
                        .getInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                REQUEST_CODE, getString(R.string.rationale_message_write_external_storage));
                dialog.show(getChildFragmentManager(), null);
            } else {
                new SaveFileAsyncTask().execute();
            }
        });
        clearButton.setOnClickListener(v -> {
            mLogsCleared = true;
            final ListView listView = getListView();
            // On an empty list the position is -1 and getItemAtPosition returns null, so clearing
            // then changes nothing but still sets mLogsCleared.
            final Cursor data = (Cursor) listView.getItemAtPosition(listView.getCount() - 1);
            if(data != null) {
                // Column 0 of the last row is kept so the refresh receiver and later connections
                // pass the same row id.
                mRowId = data.getInt(0);
                final Cursor cursor = mBinder.getLogsForSessionId(mCloudLogSession, mRowId);
                mCloudLogAdapter.changeCursor(cursor);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the last cursor; a new view is given a fresh one on the next connection.
        if (mCloudLogAdapter != null)
            mCloudLogAdapter.changeCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, which is treated like a
        // denial.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed
                new SaveFileAsyncTask().execute();
            } else {
                Utils.showToast(getContext(), getString(R.string.rationale_permission_denied));
            }
        }
    }

    @Override
    public void onRequestPermission(final String permission, final int requestCode) {
        // Requesting through the fragment rather than the activity routes the result back to this
        // fragment's onRequestPermissionsResult.
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Builds one line per row: the formatted timestamp, a space and the description. A row whose
     * description is "Connected" yields "<formatted time> Connected" followed by the platform line
     * separator.
     */
    public String copyLogs() {
        final ListView listView = getListView();
        final int count = listView.getCount();
        final StringBuilder logs = new StringBuilder();

        // Columns 3 and 4 hold the timestamp and the description
        for (int i = 0; i < count; i++) {
            final Cursor data = (Cursor) listView.getItemAtPosition(i);
            logs.append(Utils.formatTimestamp(getContext(), data.getString(3)))
                    .append(" ")
                    .append(data.getString(4))
                    .append(System.getProperty("line.separator"));
        }
        return logs.toString();
    }

    /**
     * Used for saving: each row gives two lines, the same timestamp and description line as
     * copyLogs, then column 5 on a line of its own. Three rows yield six lines.
     */
    public String prepareLogs() {
        final ListView listView = getListView();
        final int count = listView.getCount();
        final StringBuilder logs = new StringBuilder();

        for (int i = 0; i < count; i++) {
            final Cursor data = (Cursor) listView.getItemAtPosition(i);
            logs.append(Utils.formatTimestamp(getContext(), data.getString(3)))
                    .append(" ")
                    .append(data.getString(4))
                    .append(System.getProperty("line.separator"))
                    .append(data.getString(5))
                    .append(System.getProperty("line.separator"));
        }
        return logs.toString();
    }

    @Override
    public void onCancellingPermissionRationale() {
        // do nothing
    }

    /**
     * Shows a toast before and after saveLogs. The "saved" toast appears whenever doInBackground
     * returns, because errors inside saveLogs are only printed. The logs are read from the list
     * before, as only the UI thread may touch it and its cursor, and the last toast uses the
     * application, as the fragment may be gone by then.
     */
    public class SaveFileAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the UI thread in onPreExecute, because the list and its cursor may only be
         * read there.
         */
        private String mLogs;
        /**
         * Kept as the application context so onPostExecute can still show its toast after the
         * fragment has been detached.
         */
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showToast(getContext(), getString(R.string.logs_saving));
            mLogs = prepareLogs();
            mContext = getContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            saveLogs(mLogs);
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            Utils.showToast(mContext, mContext.getString(R.string.logs_saved));
        }
    }
}
