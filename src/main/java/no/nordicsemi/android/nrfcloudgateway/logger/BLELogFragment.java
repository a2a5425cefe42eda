/*
 * Displays the log entries recorded for one Bluetooth device in a list, filtered by a minimum
 * level chosen in a toolbar spinner. The host activity supplies the device and its name, and the
 * fragment binds to CloudGatewayService to get that device's log session. Once the session exists,
 * a CursorLoader queries it for rows at or above the minimum level, sorted by time, and feeds them
 * into the list adapter. A scroll position saved across recreation is restored on the next load,
 * and the list follows new rows while the user stays at the bottom. Local connection-state
 * broadcasts and service connection events drive the connect and disconnect hooks.
 */
package no.nordicsemi.android.nrfcloudgateway.logger;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import no.nordicsemi.android.a.a_2;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.BleMulticonnectProfileService;
import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

public class BLELogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int LOAD_LOG_LOADER_REQ = 1;
    private static final int LOG_REQUEST_ID = 0;
    private static final int LOAD_FILE_LOADER_REQ = 2;
    private static final int LOAD_INIT_FILE_LOADER_REQ = 3;
    private static final int LOAD_IMPORT_MACRO_LOADER_REQ = 4;
    public static final String MIN_LEVEL_LOADER_ARG = "min_level";
    private static final String[] LOG_PROJECTION = {"_id", "time", "level", "data"};

    /**
     * Sentinels for mLogScrollPosition: any value of zero or more is a real first-visible row
     * index, so both flags must stay negative.
     */
    private static final int LOG_SCROLL_NULL = -1;
    private static final int LOG_SCROLLED_TO_BOTTOM = -2;
    /**
     * The last performed scroll position of the list. Must be set to {@link #LOG_SCROLL_NULL} after scrolling to its previous position.
     */
    private int mLogScrollPosition;
    private static final String SIS_LOG_SCROLL_POSITION = "sis_scroll_position";

    private BLELogAdapter mLogAdapter;
    private a_2 mLogSession;

    private BluetoothDevice mDevice;
    private String mDeviceName;

    private CloudGatewayService.CloudGatewayBinder mBinder;

    public static BLELogFragment newInstance(final BluetoothDevice device) {
        final BLELogFragment fragment = new BLELogFragment();

        final Bundle args = new Bundle();
        args.putParcelable("EXTRA_DEVICE", device);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the device and its name from the activity
        mDevice = ((LogFragmentListener) getContext()).getDevice();
        mDeviceName = ((LogFragmentListener) getContext()).getDeviceName();

        // Register broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCommonBroadcastReceiver,
                makeIntentFilter());

        if (savedInstanceState != null) {
            mLogScrollPosition = savedInstanceState.getInt(SIS_LOG_SCROLL_POSITION);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the service
        final Intent service = new Intent(getActivity(), CloudGatewayService.class);
        // Flags of 0 omit BIND_AUTO_CREATE, so this binding does not start the service; it
        // connects only once something else has started it.
        getActivity().bindService(service, mServiceConnection, 0);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();

        //Unbind from the service
        try {
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // which is why the call is wrapped.
            getActivity().unbindService(mServiceConnection);
            mBinder = null;
        } catch (final IllegalArgumentException e) {
            // do nothing, the service may not be bound
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final ListView listView = getListView();
        // For example, with 50 rows and row 49 as the last visible one, the list counts as
        // scrolled to the bottom and -2 is saved; otherwise the first visible index, such as 12,
        // is saved.
        final boolean scrolledToBottom = listView.getCount() > 0 && listView.getLastVisiblePosition() == listView.getCount() - 1;
        final int logScrollPosition = scrolledToBottom ? LOG_SCROLLED_TO_BOTTOM : listView.getFirstVisiblePosition();
        outState.putInt(SIS_LOG_SCROLL_POSITION, logScrollPosition);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_feature_uart_log, container, false);

        // Set up the toolbar
        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mDeviceName);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mDevice.getAddress());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        final Spinner spinner = rootView.findViewById(R.id.spinner_nav);
        // Position 2 falls into the default case of handleLogLevelSelection, matching the minimum
        // level 5 used elsewhere.
        spinner.setSelection(2);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                handleLogLevelSelection(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Falls back to the same default level 5 used when no level is chosen.
                mLogAdapter.setMinLevel(5);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no cursor; rows appear only when a loader delivers one.
        mLogAdapter = new BLELogAdapter(this, this, null);
        setListAdapter(mLogAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            // Unfiltered query of every column in LOG_PROJECTION at the session's URI, ordered by
            // time.
            case LOG_REQUEST_ID:
                return new CursorLoader(getContext(), /* context */
                        mLogSession.b(), /* uri */
                        LOG_PROJECTION,/* projection */
                        null, /* selection */
                        null, /* selection args */
                        "time" /* sort order */);
            case LOAD_LOG_LOADER_REQ: {
                final String[] projection = {"_id", "time", "level", "data"};
                final String where = "level >= ?";
                // Defaults to level 5 when no arguments are passed, which is the case for the
                // initLoader call in onServiceConnected; an argument of 10, for example, yields
                // the selection "level >= 10".
                final String[] whereArgs = {String.valueOf(5)};
                if (args != null)
                    whereArgs[0] = String.valueOf(args.getInt(MIN_LEVEL_LOADER_ARG));
                final String order = "time ASC";
                return new CursorLoader(getContext(), /* context */
                        mLogSession.b(), /* uri */
                        projection,/* projection */
                        where, /* selection */
                        whereArgs, /* selection args */
                        order /* sort order */);
            }
            default:
                // Unknown loader ids get no loader.
                return null;
        }

    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        final ListView listView = getListView();
        // Computed before swapCursor, because the new cursor changes the row count and the last
        // visible position the check relies on.
        final boolean scrollToBottom = mLogScrollPosition == LOG_SCROLLED_TO_BOTTOM || (listView.getCount() > 0 && listView.getLastVisiblePosition() == listView.getCount() - 1);

        mLogAdapter.swapCursor(data);
        // A restored index takes priority; otherwise the list jumps to the new last row only if it
        // was at the bottom or a bottom flag was saved.
        if (mLogScrollPosition > LOG_SCROLL_NULL) {
            listView.setSelectionFromTop(mLogScrollPosition, 0);
        } else if (scrollToBottom) {
            listView.setSelection(listView.getCount() - 1);
        }
        // Resetting makes the saved position apply to a single load only; later loads just follow
        // the bottom.
        mLogScrollPosition = LOG_SCROLL_NULL;
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        mLogAdapter.swapCursor(null);
    }

    /**
     * Hook called when a broadcast reports a connection or the bound service says the device is
     * connected.
     */
    protected void onDeviceConnected() {
        // should be overridden
    }

    /**
     * Hook called when a broadcast reports a disconnection or the service connection is lost.
     */
    protected void onDeviceDisconnected() {
        // should be overridden
    }

    public void onFragmentHidden() {
    }

    public void onServiceStarted() {
        // Bind to the service
        final Intent service = new Intent(getActivity(), CloudGatewayService.class);
        // Binds again with the same connection and flags as onStart.
        getActivity().bindService(service, mServiceConnection, 0);
    }

    /**
     * BroadcastReceiver for handling the device connection state changes
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra reads as 0; states other than the two handled are ignored.
            switch (intent.getIntExtra("EXTRA_CONNECTION_STATE", 0)) {
                case BleMulticonnectProfileService.STATE_DISCONNECTED:
                    // Notify user about changing the state
                    onDeviceDisconnected();
                    break;
                case BleMulticonnectProfileService.STATE_CONNECTED:
                    // Notify user about changing the state
                    onDeviceConnected();
                    break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            // The session is looked up for the device taken from the host in onCreate.
            mLogSession = mBinder.getLogSession(mDevice);
            // With no session there is nothing to query, so no loader is started and the list
            // stays empty.
            if (mLogSession != null) {
                // start listening to logs
                getLoaderManager().initLoader(LOAD_LOG_LOADER_REQ, null, BLELogFragment.this);
            }

            // Reports an already existing connection, since a broadcast sent before binding would
            // have been missed.
            if (mBinder.isConnected(mDevice)) {
                // Update the UI
                onDeviceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Update the UI
            onDeviceDisconnected();
            mBinder = null;
        }
    };

    /**
     * Saves the selected spinner position and applies the matching minimum log level to the adapter.
     *
     * @param which the selected spinner position.
     */
    private void handleLogLevelSelection(final int which) {
        // Before the service is bound, a selection is neither saved nor applied.
        if (mBinder == null)
            return;

        // Save the value in application preferences
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = preferences.edit();
        // Stores the spinner position, not the level it maps to.
        editor.putInt(Utils.PREFS_MIN_LEVEL, which);
        editor.apply();

        int minLevel = 5;
        // Position maps to level as 0 to 0, 1 to 1, 3 to 10, 4 to 15 and 5 to 20; position 2 and
        // any other value keep 5. For example, choosing position 4 stores 4 and sets the minimum
        // level to 15.
        switch (which) {
            case 0:
                minLevel = 0;
                break;
            case 1:
                minLevel = 1;
                break;
            case 3:
                minLevel = 10;
                break;
            case 4:
                minLevel = 15;
                break;
            case 5:
                minLevel = 20;
                break;
            default:
                break;
        }
        // and log the content according to the selected level
        mLogAdapter.setMinLevel(minLevel);
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The only action received is the connection-state broadcast that mCommonBroadcastReceiver
        // handles.
        intentFilter.addAction("BROADCAST_CONNECTION_STATE");
        return intentFilter;
    }

    /**
     * Implemented by the host so the fragment can read the device and its display name in
     * onCreate.
     */
    public interface LogFragmentListener {
        BluetoothDevice getDevice();

        String getDeviceName();
    }
}
