/*
 * Lists the stored log sessions, read through the binder of CloudGatewayService, and opens the
 * details activity for the session the user taps. The service is bound in onStart and unbound in
 * onStop, the refresh receiver follows the same two points, and each refresh broadcast re-runs the
 * session query. The adapter is created on the first connection and then only has its cursor
 * swapped; the last cursor is closed when the view is destroyed. The tapped position is saved
 * across recreation so the list can return to it.
 */
package no.nordicsemi.android.nrfcloudgateway.cloudlogs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;

public class CloudLogsArchiveFragment extends ListFragment {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private int mLastSelectedPosition = -1;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    private boolean mLogsCleared;
    private int mRowId;
    private CloudLogsSessionIdAdapter mCloudLogAdapter;
    private boolean mHasUserScrolledToBottom;
    private int mLastFirstVisibleItem;
    private BroadcastReceiver mDatabaseRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("EXTRA_DATA_REFRESH_DB")) {
                // mBinder is set in onServiceConnected just before the adapter is created there,
                // so a non-null binder means the adapter exists too.
                if (mBinder != null) {
                    Cursor cursor =  mBinder.getSessionIds();

                    mCloudLogAdapter.changeCursor(cursor);
                    getListView().setSelection(cursor.getCount());
                }
            }
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = ((CloudGatewayService.CloudGatewayBinder) service);

            // Every connection runs a new query, so sessions added while the screen was stopped
            // appear on return.
            Cursor cursor =  mBinder.getSessionIds();

            if(mCloudLogAdapter == null) {
                mCloudLogAdapter = new CloudLogsSessionIdAdapter(getContext(), cursor, mItemClick);
            }

            mCloudLogAdapter.changeCursor(cursor);
            setListAdapter(mCloudLogAdapter);
            // -1 means no row was tapped before, so the list goes to its end; otherwise it returns
            // to the tapped row.
            if(mLastSelectedPosition == -1)
                getListView().setSelection(cursor.getCount());
            else
                getListView().setSelection(mLastSelectedPosition);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * These keys must match onSaveInstanceState; only mLastSelectedPosition is set elsewhere, by
     * the click handler.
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
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDatabaseRefreshReceiver, new IntentFilter("EXTRA_DATA_REFRESH_DB"));
        Intent service = new Intent(getActivity(), CloudGatewayService.class);
        // Flag 0 does not create the service; the list fills only once a running service connects.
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
        getActivity().unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDatabaseRefreshReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cloud_logs_archive, container, false);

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
        // Closes the last session cursor; a new view is given a fresh one on the next connection.
        if (mCloudLogAdapter != null)
            mCloudLogAdapter.changeCursor(null);
    }

    /**
     * Field initializers run at construction, before any service callback, so this handler is
     * ready when the adapter is created. The cursor is moved to the tapped row first because it
     * may sit on any row, then column 1 is sent as the session id. The position is kept so the
     * list can return to this row.
     */
    final CloudLogsSessionIdAdapter.OnCloudLogsAdapterItemClick mItemClick = (data, position) -> {
        mLastSelectedPosition = position;
        data.moveToPosition(position);
        Intent intent = new Intent(getContext(), CloudLogsArchiveDetailsActivity.class);
        intent.putExtra("EXTRA_DATA_LOG_SESSION_ID", data.getString(1));
        getActivity().startActivityForResult(intent, 1021);
    };
}
