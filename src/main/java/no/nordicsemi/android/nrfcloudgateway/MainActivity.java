/*
 * Shows the cloud connection state and steers CloudGatewayService's gateway flow from three
 * sources: the service's local broadcasts, Bluetooth state broadcasts and connectivity broadcasts.
 * Each event is mapped to an integer and handled either by updateConnectivityState, which only
 * draws the icon and text, or by handleGatewayStates, which acts on the service's state by
 * reloading gateways, connecting the MQTT client, offering registration or returning to sign-in.
 * mBinder and mInternetConnectivityAvailable are the state every path consults. The binder exists
 * only from onStart's bind until onStop, while the connectivity receiver spans onCreate to
 * onDestroy.
 */
package no.nordicsemi.android.nrfcloudgateway;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.nordicsemi.android.nrfcloudgateway.multiconnect.CloudGatewayService;
import no.nordicsemi.android.nrfcloudgateway.utility.NoGatewayMessageDialogFragment;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * The main screen: the dashboard, devices and account fragments under the cloud state views. It
 * connects the cloud once the gateway is loaded and Bluetooth is on, and registers a gateway when
 * asked by NoGatewayMessageDialogFragment or by a log screen's result 1021.
 */
public class MainActivity extends AppCompatActivity implements NoGatewayMessageDialogFragment.NoGatewayMessageDialogFragmentListener {
    private ImageView mMqttConnectivityImg;
    private TextView mMqttConnectivityState;
    private TextView mErrorView;
    /**
     * One animation shared by the connecting, reconnecting and reloading displays; it is stopped
     * whenever a steady state is drawn.
     */
    private AnimationDrawable mAnimatedCloud;
    /**
     * The same service intent is reused for every bind in onStart.
     */
    private Intent mIntent;
    /**
     * Non-null only between onServiceConnected and onStop, so every use checks it first.
     */
    private CloudGatewayService.CloudGatewayBinder mBinder;
    /**
     * Last connectivity seen; the MQTT client is only connected when this and Bluetooth are both
     * on.
     */
    private boolean mInternetConnectivityAvailable;
    /** A registration asked for while unbound (a result arrives before the rebind) waits here. */
    private boolean mRegisterGatewayPending;

    /**
     * MQTT events map straight to updateConnectivityState's display codes, while gateway events
     * map to the service state codes read by handleGatewayStates.
     */
    private final BroadcastReceiver mIrisConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_MQTT_CLIENT_CONNECTED":
                    updateConnectivityState(1);
                    break;
                case "ACTION_MQTT_CLIENT_DISCONNECTED":
                    // A disconnect may follow a lost network, so connectivity is read again and
                    // the banner updated after the icon.
                    mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(context);
                    updateConnectivityState(0);
                    updateInternetConnectivityState(mInternetConnectivityAvailable);
                    break;
                case "ACTION_MQTT_CLIENT_CONNECTING":
                    updateConnectivityState(2);
                    break;
                case "ACTION_MQTT_CLIENT_RECONNECTING":
                    updateConnectivityState(3);
                    break;
                case "ACTION_GATEWAY_LOADED":
                    handleGatewayStates(9);
                    break;
                case "ACTION_GATEWAY_REGISTERED":
                    handleGatewayStates(7);
                    break;
                case "ACTION_GATEWAY_LOADING_FAILED":
                    handleGatewayStates(10);
                    break;
                case "ACTION_NO_GATEWAY_REGISTERED":
                // A deleted gateway and none registered lead to the same case, which offers the
                // registration dialog.
                case "ACTION_GATEWAY_DELETED":
                    handleGatewayStates(12);
                    break;
                case "ACTION_GATEWAY_NAME_CHANGED":
                    getDashboard().updateGatewayName(intent.getStringExtra("EXTRA_DATA"));
                    break;
            }
        }
    };

    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra counts as off; the turning-on and turning-off states match neither
            // branch and change nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            // When Bluetooth comes on, the service's current state is replayed, so a gateway
            // already loaded can connect now.
            if (state == BluetoothAdapter.STATE_ON && mBinder != null)
                handleGatewayStates(mBinder.getIrisState());
            else if (state == BluetoothAdapter.STATE_OFF)
                updateConnectivityState(0);
        }
    };

    private final BroadcastReceiver mInternetConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final boolean available = Utils.isInternetConnectivityAvailable(context);
            // Only changes count; the sticky first delivery repeats the known state.
            if (available != mInternetConnectivityAvailable) {
                mInternetConnectivityAvailable = available;
                updateInternetConnectivityState(available);
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mBinder = (CloudGatewayService.CloudGatewayBinder) service;
            // Cleared on each bind so the service knows a screen is shown again; onStop sets it
            // from isFinishing().
            mBinder.setActivityFinishing(false);
            // A registration asked for while unbound goes first; otherwise an offline banner is
            // shown or the service's state is replayed.
            if (mRegisterGatewayPending)
                registerGateway();
            else if (!mInternetConnectivityAvailable)
                updateInternetConnectivityState(false);
            else
                handleGatewayStates(mBinder.getIrisState());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // The drawable resource must be an animation list, or this cast throws.
        mAnimatedCloud = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.animation_cloud_reconnection);
        mErrorView = findViewById(R.id.error_view);
        mMqttConnectivityState = findViewById(R.id.mqtt_connectivity_view);
        mMqttConnectivityImg = findViewById(R.id.img_cloud);
        mIntent = new Intent(this, CloudGatewayService.class);
        // Seeded here so the connectivity receiver's first delivery compares against it and does
        // nothing when the state is unchanged.
        mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(this);

        // Scanning for devices needs the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1022);
        // Registered in onCreate rather than onStart, so changes are tracked while the screen is
        // stopped; onDestroy removes it.
        registerReceiver(mInternetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isBleEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1020);
        // Binding on every start makes onServiceConnected bring the screen up to date with the
        // service.
        bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mIrisConnectionStateReceiver, Utils.createIrisIntentFilter());
        registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBluetoothStateBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mIrisConnectionStateReceiver);
        // The service decides from this whether to keep its notification once unbound.
        if (mBinder != null)
            mBinder.setActivityFinishing(isFinishing());
        unbindService(mServiceConnection);
        // Cleared here because unbinding does not call onServiceDisconnected; later registration
        // requests are held as pending until the next bind.
        mBinder = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mInternetConnectivityReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            AppHelpFragment.getInstance(R.string.about_text, true).show(getSupportFragmentManager(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1020: // Bluetooth enable request
                // Declined and still off: shown disconnected. If Bluetooth was turned on, the
                // Bluetooth state receiver handles it.
                if (resultCode != RESULT_OK && !isBleEnabled())
                    updateConnectivityState(0);
                break;
            case 1021: // a log screen asked for a gateway registration
                // Only a successful result whose extra equals 1021 registers; arriving before the
                // rebind, it usually finds no binder and is kept pending.
                if (resultCode == RESULT_OK && data != null && data.getIntExtra("ACTION_FINISH_ACTIVITY", 0) == 1021)
                    registerGateway();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerGateway() {
        // Set before the check, so a call while unbound is replayed from onServiceConnected and a
        // bound call clears an earlier pending flag.
        mRegisterGatewayPending = mBinder == null;
        if (mBinder != null) {
            // Shows the reloading animation while the service registers; the registered broadcast
            // then continues through handleGatewayStates with 7.
            updateConnectivityState(5);
            mBinder.registerGateway();
        }
    }

    private DashboardFragment getDashboard() {
        return (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.dashboard_fragment);
    }

    private boolean isBleEnabled() {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A device without a Bluetooth adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Offline shows the banner and the disconnected icon; online hides the banner and, if bound,
     * replays the service's state so a loaded gateway can connect.
     */
    private void updateInternetConnectivityState(final boolean available) {
        if (!available) {
            mErrorView.setText(R.string.no_internet_connectivity);
            mErrorView.setVisibility(View.VISIBLE);
            updateConnectivityState(0);
        } else {
            mErrorView.setVisibility(View.GONE);
            if (mBinder != null)
                handleGatewayStates(mBinder.getIrisState());
        }
    }

    /** 0 disconnected, 1 connected, 2 connecting, 3 reconnecting, 5 reloading the gateway. */
    private void updateConnectivityState(final int state) {
        // Codes 0 and 1 draw a static icon; any other code animates, and every code besides 2 and
        // 3 shows the reloading text.
        if (state == 0 || state == 1) {
            mAnimatedCloud.stop();
            mMqttConnectivityImg.setImageResource(state == 1 ? R.drawable.ic_cloud_queue_white : R.drawable.ic_cloud_off_white);
            mMqttConnectivityState.setText(state == 1 ? R.string.cloud_connected : R.string.cloud_disconnected);
        } else {
            mMqttConnectivityImg.setImageDrawable(mAnimatedCloud);
            mAnimatedCloud.start();
            mMqttConnectivityState.setText(state == 2 ? R.string.cloud_connecting
                    : state == 3 ? R.string.cloud_reconnecting : R.string.reloading_gateway);
        }
    }

    /** Acts on the service's cloud state (see CloudGatewayService's mIrisState field). */
    private void handleGatewayStates(final int state) {
        // Codes 2 and 3 are passed on unchanged because both methods use them for connecting and
        // reconnecting.
        switch (state) {
            case 2:
            case 3:
                updateConnectivityState(state);
                break;
            case 4: // connected
                updateConnectivityState(1);
                break;
            case 7: // registered: load it to connect
                if (mBinder != null) {
                    updateConnectivityState(5);
                    // The load's result comes back as ACTION_GATEWAY_LOADED, which lands in case 9
                    // below.
                    mBinder.loadGateways();
                }
                break;
            case 9: // loaded
                // Shown disconnected until the MQTT client reports connecting or connected.
                updateConnectivityState(0);
                if (mBinder != null) {
                    getDashboard().updateGatewayName(mBinder.getGatewayName());
                    getDashboard().updateGatewayId(mBinder.getGatewayId());
                    // Without Bluetooth or internet nothing connects yet; the Bluetooth or
                    // connectivity receiver replays this state once both are back.
                    if (isBleEnabled() && mInternetConnectivityAvailable)
                        mBinder.connectMqttClient();
                }
                break;
            case 5: // connection lost
                // With no gateway left, a lost connection is handled as none registered; otherwise
                // it reloads, unless a load is running or Bluetooth is off. Example: Bluetooth off
                // gives code 0, and the Bluetooth receiver retries when it comes on.
                if (mBinder != null && !mBinder.isGatewayAvailable()) {
                    handleGatewayStates(12);
                } else if (mBinder != null && !mBinder.isLoadingGateways() && isBleEnabled()) {
                    updateConnectivityState(5);
                    mBinder.loadGateways();
                } else {
                    updateConnectivityState(0);
                }
                break;
            case 10: // loading failed: sign in again
                // Back to sign-in without animation, and this screen is finished so Back cannot
                // return to it.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
                break;
            case 11: // deleted
            case 12: // none registered
                updateConnectivityState(0);
                // The tag check keeps a repeated event from stacking a second dialog.
                if (getSupportFragmentManager().findFragmentByTag("NO_GATEWAY") == null)
                    NoGatewayMessageDialogFragment.newInstance(getString(R.string.register_gateway_title),
                            getString(R.string.register_gateway_summary)).show(getSupportFragmentManager(), "NO_GATEWAY");
                break;
            default:
                // Any other state code is drawn as disconnected.
                updateConnectivityState(0);
        }
    }
}
