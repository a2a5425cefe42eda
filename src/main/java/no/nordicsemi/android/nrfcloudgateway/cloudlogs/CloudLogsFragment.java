/*
 * Shows the current cloud log session as a list backed by a database cursor from the gateway
 * service, with buttons to copy, save, clear or browse older sessions. onStart binds to the
 * service with no flags, so it connects only if the service is already running, and registers a
 * local broadcast receiver; onStop undoes both. Once connected, the session id is read and the
 * list gets either all of that session's rows or, after Clear, the rows for the remembered row id.
 * Each refresh broadcast swaps in a new cursor the same way. Clear state, row id, last opened
 * position and scroll fields survive recreation through onSaveInstanceState and onCreate.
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

public class CloudLogsFragment extends ListFragment implements PermissionRationaleDialogFragment.PermissionDialogListener {
    // No colons: file systems such as FAT refuse them in file names.
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH-mm-ss.SSS";
    /**
     * Shared by the permission request and by both activities started for a result, so
     * onRequestPermissionsResult matches it for the storage permission.
     */
    private static final int REQUEST_CODE = 1021;
    private CloudLogsAdapter mCloudLogAdapter;
    /**
     * -1 means no entry has been opened, and a new connection then scrolls to the end instead of
     * back to the opened row.
     */
    private int mLastSelectedPosition = -1;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    private String mCloudLogSession;
    /**
     * Once set by Clear, every reload asks for logs with mRowId; nothing in this class sets it
     * back to false.
     */
    private boolean mLogsCleared;
    /**
     * Column 0 of the last listed row when Clear was pressed, passed with the session id to
     * getLogsForSessionId.
     */
    private int mRowId;
    private boolean mHasUserScrolledToBottom;
    private int mLastFirstVisibleItem;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a first creation, so the field defaults (false, 0, -1) stay in
        // force.
        if (savedInstanceState != null) {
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
        //then register to receive refresh
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshDatabaseReceiver, new IntentFilter("EXTRA_DATA_REFRESH_DB"));
        final Intent service = new Intent(getActivity(), CloudGatewayService.class);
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
        // Pairs with the bind in onStart; the receiver is removed too, so no refresh arrives while
        // stopped.
        getActivity().unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshDatabaseReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cloud_logs, container, false);

        final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        final ImageView copy = view.findViewById(R.id.copy);
        final ImageView save = view.findViewById(R.id.save);
        final ImageView clear = view.findViewById(R.id.clear);
        final ImageView history = view.findViewById(R.id.history);

        copy.setOnClickListener(v -> {
            Utils.showToast(getContext(), getString(R.string.copying_to_clipboard));
            // copyLogs reads every row from the list on the UI thread before the clip is set.
            clipboard.setPrimaryClip(ClipData.newPlainText("label", copyLogs()));
            Utils.showToast(getContext(), getString(R.string.logs_copied));
        });
        save.setOnClickListener(v -> {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                final PermissionRationaleDialogFragment fragment =
                        PermissionRationaleDialogFragment.
                                getInstance(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE,
                                        getString(R.string.rationale_message_write_external_storage));
                // The dialog calls back onRequestPermission, which requests through this fragment,
                // so the answer arrives in onRequestPermissionsResult with REQUEST_CODE.
                fragment.show(getChildFragmentManager(), null);
            } else {
                new SaveFileAsyncTask().execute();
            }
        });

        clear.setOnClickListener(v -> {
            mLogsCleared = true;
            final ListView lv = getListView();
            // ListView returns null for a missing adapter or a negative position, so an empty list
            // (count 0, position -1) leaves Clear with no row id.
            final Cursor cursor = (Cursor) lv.getItemAtPosition(lv.getCount() - 1);
            if (cursor != null) {
                mRowId = cursor.getInt(0);
                mCloudLogAdapter.changeCursor(mBinder.getLogsForSessionId(mCloudLogSession, mRowId));
            }
        });

        history.setOnClickListener(v -> {
            // Without a running service there is no binder, and so no history.
            final Cursor cursor = mBinder != null ? mBinder.getSessionIds() : null;
            // The archive opens only when more than one session is listed; the cursor is closed on
            // both branches.
            if (cursor != null && cursor.getCount() > 1) {
                cursor.close();
                final Intent intent = new Intent(getContext(), CloudLogsArchiveActivity.class);
                getActivity().startActivityForResult(intent, REQUEST_CODE);
            } else {
                if (cursor != null)
                    cursor.close();
                Utils.showToast(getContext(), getString(R.string.no_log_history_available));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView absListView, final int firstVisible, final int visibleCount, final int totalCount) {
            }
        });

    }

    private final Runnable mSaveLogs = () -> saveLogs(prepareLogs());
    /**
     * Remembers the position so a reconnection can select it again, then moves the cursor there
     * before reading columns 3, 4 and 5 as timestamp, event and description.
     */
    final CloudLogsAdapter.OnCloudLogsAdapterItemClick mItemClick = (cursor, position) -> {
        mLastSelectedPosition = position;
        cursor.moveToPosition(position);
        final Intent intent = new Intent(getContext(), CloudLogsDetailsActivity.class);
        intent.putExtra("EXTRA_DATA_TIMESTAMP", cursor.getString(3));
        intent.putExtra("EXTRA_DATA_EVENT", cursor.getString(4));
        intent.putExtra("EXTRA_DATA_LOG_DESCRIPTION", cursor.getString(5));
        getActivity().startActivityForResult(intent, REQUEST_CODE);
    };
    // Reloads the log list when the service signals a database change
    private BroadcastReceiver refreshDatabaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignored until the service is bound and has listed a session. It makes the same
            // cleared or full choice as onServiceConnected, so refreshes respect Clear.
            if (action.equals("EXTRA_DATA_REFRESH_DB") && mBinder != null && mCloudLogAdapter != null) {
                final Cursor cursor;
                if (mLogsCleared) {
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession, mRowId);
                } else {
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession);
                }
                mCloudLogAdapter.changeCursor(cursor);
                // Selecting the row count, one past the last index, moves the list to its end so
                // new entries show.
                getListView().setSelection(cursor.getCount());
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder stays in mBinder for Clear, history and refreshes.
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            mCloudLogSession = mBinder.getCloudLogSessionId();
            // Without a session id no adapter is set, and the refresh receiver keeps ignoring
            // broadcasts.
            if (mCloudLogSession != null && !mCloudLogSession.isEmpty()) {
                final Cursor cursor;
                if (mLogsCleared) {
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession, mRowId);
                } else {
                    cursor = mBinder.getLogsForSessionId(mCloudLogSession);
                }
                // The adapter is made only once and reused on later connections, such as after a
                // restart of the fragment.
                if (mCloudLogAdapter == null) {
                    mCloudLogAdapter = new CloudLogsAdapter(getContext(), cursor, mItemClick);
                }
                mCloudLogAdapter.changeCursor(cursor);
                // Set again on every connection, because a recreated view starts with no adapter.
                setListAdapter(mCloudLogAdapter);
                // With no opened entry the list jumps to its end; otherwise it returns to the row
                // that was opened, for example row 7 after coming back from the details screen.
                if (mLastSelectedPosition == -1)
                    getListView().setSelection(cursor.getCount());
                else
                    getListView().setSelection(mLastSelectedPosition);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the last cursor; a new view is given a fresh one on the next connection.
        if (mCloudLogAdapter != null)
            mCloudLogAdapter.changeCursor(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // An empty result array counts as a refusal, since the request may have been
            // interrupted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new SaveFileAsyncTask().execute();
            } else {
                Utils.showToast(getContext(), getString(R.string.rationale_permission_denied));
            }
        }
    }

    @Override
    public void onCancellingPermissionRationale() {
    }

    @Override
    public void onRequestPermission(String permission, int requestCode) {
        // Requesting through the fragment rather than the activity routes the result back to this
        // fragment.
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * One line per row: the formatted timestamp, a space and the event; an empty list gives an
     * empty string.
     */
    public String copyLogs() {
        final ListView lv = getListView();
        final int count = lv.getCount();
        final StringBuilder data = new StringBuilder();
        for (int i = 0; i < count; i++) {
            final Cursor log = (Cursor) lv.getItemAtPosition(i);
            data.append(Utils.formatTimestamp(getContext(), log.getString(3))).append(" ").append(log.getString(4)).append(System.getProperty("line.separator"));
        }
        return data.toString();
    }

    /**
     * Like copyLogs, but each row adds its description on a second line, so n rows give 2n lines.
     */
    public String prepareLogs() {
        final ListView lv = getListView();
        final int count = lv.getCount();
        final StringBuilder data = new StringBuilder();
        for (int i = 0; i < count; i++) {
            final Cursor log = (Cursor) lv.getItemAtPosition(i);
            data.append(Utils.formatTimestamp(getContext(), log.getString(3))).append(" ").append(log.getString(4)).append(System.getProperty("line.separator"));
            data.append(log.getString(5)).append(System.getProperty("line.separator"));
        }
        return data.toString();
    }

    /**
     * Runs on the AsyncTask worker thread, with the logs read from the list on the UI thread. Each
     * folder level is made separately because mkdir creates only the last directory of a path.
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
        // Millisecond resolution gives each save its own name; two saves in the same millisecond
        // would reuse one file.
        final String timestamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(System.currentTimeMillis());
        final String fileName = "Log-" + timestamp + ".txt";

        final File log = new File(fileDir, fileName);
        // An existing file is written again, and FileWriter replaces its contents. If
        // createNewFile returns false, nothing is written.
        if (!log.exists()) {
            try {
                if (log.createNewFile()) {
                    writeToFile(log, logs);
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } else {
            writeToFile(log, logs);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void writeToFile(final File file, final String data) {
        // Both writers are closed even when writing fails.
        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            bufferedWriter.write(data);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toasts run on the UI thread before and after the background save. The logs are read
     * from the list before, as only the UI thread may touch it and its cursor, and the last toast
     * uses the application, as the fragment may be gone by then.
     */
    public class SaveFileAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the UI thread in onPreExecute and only read by the worker thread afterwards.
         */
        private String mLogs;
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.showToast(getContext(), getString(R.string.logs_saving));
            // Must run here and not in doInBackground, as it walks the ListView.
            mLogs = prepareLogs();
            mContext = getContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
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
