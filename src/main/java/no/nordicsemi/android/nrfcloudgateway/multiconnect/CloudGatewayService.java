/*
 * Bridges Bluetooth LE peripherals and a cloud account inside one foreground service. Requests
 * arrive through the interface callbacks such as onDesiredStateRequestReceived,
 * onScanRequestReceived and the value read and write requests; this class turns them into scans,
 * connects, reads and writes on per-device BleConnectionManager instances, and passes the outcomes
 * back to mIrisSdkManager. BLE events come back through the BleConnectionManagerCallbacks methods.
 * Each account or MQTT change is stored in mIrisState and sent as a local broadcast, and
 * CloudGatewayBinder lets a bound UI read these flags and forward its own calls.
 * mDesiredConnections is the shared desired list read by the scan callback, the connect helpers
 * and isAllDevicesConnected. onServiceCreated must run first, because it builds the collections,
 * the SDK manager and the receivers that onServiceStopped later removes.
 */
package no.nordicsemi.android.nrfcloudgateway.multiconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.regions.Regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.a.a_2;
import no.nordicsemi.android.a.b;
import no.nordicsemi.android.b.a.a.i;
import no.nordicsemi.android.b.a.a.l;
import no.nordicsemi.android.b.a.a.m;
import no.nordicsemi.android.iris.api.Gateway;
import no.nordicsemi.android.iris.api.Tenant;
import no.nordicsemi.android.iris.b_2;
import no.nordicsemi.android.iris.c.n;
import no.nordicsemi.android.iris.d.a;
import no.nordicsemi.android.iris.d_2;
import no.nordicsemi.android.iris.e.e;
import no.nordicsemi.android.iris.e_2;
import no.nordicsemi.android.nrfcloudgateway.MainActivity;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.SplashScreenActivity;
import no.nordicsemi.android.nrfcloudgateway.ble.BleConnectionManager;
import no.nordicsemi.android.nrfcloudgateway.ble.BleConnectionManagerCallbacks;
import no.nordicsemi.android.nrfcloudgateway.ble.ILogger;
import no.nordicsemi.android.nrfcloudgateway.error.GattError;
import no.nordicsemi.android.nrfcloudgateway.logger.BLELocalLogContentProvider;
import no.nordicsemi.android.nrfcloudgateway.utility.DesiredConnection;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

/**
 * CloudGatewayService class performs as a proxy service between this Android Gateway and the BLE
 * devices. It uses a BLE library to handle the BLE connections and the Gateway SDK to handle the
 * connectivity with the cloud, forwarding any communication request received from the cloud to
 * the connected devices and vice-versa.
 */
public class CloudGatewayService extends BleMulticonnectProfileService implements b_2,
        d_2, a, BleConnectionManagerCallbacks {

    /**
     * Cognito app client ID
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Cognito app client secret
     */
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * AWS Region.
     */
    public static final String AWS_REGION = "us-east-1";
    /**
     * Cognito Identity Pool ID
     */
    public static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    /**
     * Cognito User Pool ID
     */
    public static final String USER_POOL_ID = "YOUR_USER_POOL_ID";
    /**
     * Cognito identity provider endpoint
     */
    public static final String COGNITO_ENDPOINT = "cognito-idp." + AWS_REGION + ".amazonaws.com/" + USER_POOL_ID;
    /**
     * MQTT endpoint. It is an AWS IoT endpoint.
     */
    public static final String MQTT_ENDPOINT = "YOUR_IOT_ENDPOINT_PREFIX.iot." + AWS_REGION + ".amazonaws.com";

    /**
     * Milliseconds that the desired-device scan in startScan(List) runs before its posted task
     * stops it and applies the list; the cloud-requested scan instead takes its timeout in
     * seconds.
     */
    private static final int SCAN_TIMEOUT = 3000;
    /**
     * PRIMARY_CHANNEL is the visible channel name and is passed to the builder constructors, while
     * PRIMARY_CHANNEL_ID is the id registered with the NotificationManager on Oreo and above.
     */
    private static final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL";

    private static final String PRIMARY_CHANNEL_ID = "no.nordicsemi.android.nrfcloudgateway";
    /**
     * 15 * 1000 = 15000 ms between passes of mRssiReader, which reads every managed device and
     * then schedules itself again.
     */
    private static final long RSSI_READ_DELAY = 15 * 1000;
    private static final String TAG = CloudGatewayService.class.getSimpleName();

    /**
     * Handed to bound clients by getBinder. Most calls forward to mIrisSdkManager with a context.
     * The flag getters return fields that the service callbacks update, so they reflect the last
     * callback received rather than a fresh query.
     */
    public class CloudGatewayBinder extends BleMulticonnectProfileService.LocalBinder implements ILogger, IDeviceLogger {
        /**
         * This method will return the list of desired device connections.
         */
        public final List<DesiredConnection> getDesiredConnections() {
            // Copies the stored list before converting it, because createDesiredConnections clears
            // mDesiredConnections and then refills it from its argument; passing the field itself
            // would leave it empty after the clear.
            List<n> source = new ArrayList<>(Collections.unmodifiableList(mDesiredConnections));
            // Each entry carries the device's connected state at the time of this call, and the
            // caller cannot change the returned list.
            return Collections.unmodifiableList(new ArrayList<>(createDesiredConnections(source)));
        }

        public void signIn(@NonNull final String username, @NonNull final String password) {
            mIrisSdkManager.a(getApplicationContext(), username, password);
        }

        public boolean signOut(@NonNull final String username) {
            // Every managed device is disconnected and the desired list forgotten before the
            // account is signed out. The signed-in flag is cleared here directly, and the method
            // reports true in every case.
            releaseBleResources();
            mIrisSdkManager.b(getApplicationContext(), username);
            mIsUserSignedIn = false;
            return true;
        }
        public void resetUser() {
            mIrisSdkManager.f(getApplicationContext());
            mIrisSdkManager.d(getApplicationContext());
        }

        public boolean authenticateExistingUser(@NonNull final String username) {
            return mIrisSdkManager.a(mContext, username);
        }

        /**
         * True from onMqttClientConnected until onMqttClientReconnecting or
         * onMqttClientConnectionLost clears it.
         */
        public boolean isMqttConnected() {
            return mIsMqttConnected;
        }

        public void connectMqttClient() {
            mIrisSdkManager.g(mContext);
        }

        public void disconnectMqttClient() {
            mIrisSdkManager.d();
        }

        @NonNull
        public String getGatewayName() {
            return mIrisSdkManager.c();
        }

        @NonNull
        public String getTenantId() {
            final Tenant tenant = mIrisSdkManager.a();
            // Falls back to the text UNKNOWN when no tenant object is available, which keeps the
            // @NonNull contract.
            return tenant != null ? tenant.getId() : "UNKNOWN";
        }

        @NonNull
        public String getGatewayId() {
            final Gateway gateway = mIrisSdkManager.b();
            return gateway != null ? gateway.getId() : "UNKNOWN";
        }

        @NonNull
        public String getGatewayLastSeen() {
            final Gateway gateway = mIrisSdkManager.b();
            // Two fallbacks lead to UNKNOWN: no gateway at all, or a gateway without a last-seen
            // value. Otherwise the value is formatted with e.a_4.
            return gateway != null ? String.valueOf((gateway.getLastSeen() != null) ? e.a_4.format(gateway.getLastSeen()) : "UNKNOWN") : "UNKNOWN";
        }

        public a_2 getLogSession(final BluetoothDevice bluetoothDevice) {
            // Expects a device that already has a connection manager, because the result of
            // getBleManager is used directly.
            return getBleManager(bluetoothDevice).getLogger();
        }

        public String getCloudLogSessionId() {
            return mIrisSdkManager.e();
        }

        public Cursor getLogsForSessionId(@NonNull final String sessionId) {
            return mIrisSdkManager.c(sessionId);
        }

        public Cursor getLogsForSessionId(@NonNull final String sessionId, int offset) {

            return mIrisSdkManager.b(sessionId, offset);
        }

        public Cursor getSessionIds() {

            return mIrisSdkManager.g();
        }

        public Cursor getSessionIds(@NonNull final String deviceAddress, int offset) {

            return mIrisSdkManager.c(deviceAddress, offset);
        }

        public boolean deleteGatewayLogs() {

            return mIrisSdkManager.h();
        }

        public int getConnectCount(@NonNull final String sessionId) {

            return mIrisSdkManager.d(sessionId);
        }

        public int getDisconnectCount(@NonNull final String sessionId) {

            return mIrisSdkManager.e(sessionId);
        }

        public boolean isGatewayRegistrationInProgress() {
            return mIrisSdkManager.i();
        }

        public void loadGateways() {
            // Uses the username stored through Utils; handleBackgroundSignIn makes this same call
            // when the service reloads on its own without a bound client.
            mIrisSdkManager.c(getApplicationContext(), Utils.getUsername(getApplicationContext()));
        }

        public void registerGateway() {
            mIrisSdkManager.e(getApplicationContext());
        }

        public boolean isGatewayAvailable() {
            return mIrisSdkManager.j();
        }

        public boolean isUserSignedIn() {
            return mIsUserSignedIn;
        }

        public boolean isLoadingGateways() {
            return mIrisSdkManager.k();
        }

        public int getIrisState() {
            // Stays -1 until the first account or MQTT callback. The values this class sets are 0
            // sign-in success, 1 sign-in failed, 2 connecting, 3 reconnecting, 4 connected, 5
            // connection lost, 7 registered, 9 loaded, 10 loading failed, 11 deleted and 12 no
            // gateway.
            return mIrisState;
        }

        public void setActivityFinishing(boolean isFinishing) {
            // Read by onMqttClientConnectionLost to decide whether the foreground notification is
            // refreshed.
            mIsActivityFinishing = isFinishing;
        }

    }
    /**
     * Set to the service itself in onServiceCreated and used by binder calls that need a context.
     */
    private Context mContext;
    /**
     * Created once in onServiceCreated, which also passes this service to it through three calls.
     * Every cloud-facing request in this class goes through it.
     */
    private e_2 mIrisSdkManager;
    private boolean mIsUserSignedIn = false;
    private boolean mIsMqttConnected = false;
    private NotificationManager mNotificationManager;
    private NotificationChannel mNotificationChannel;
    private final CloudGatewayBinder mBinder = new CloudGatewayBinder();
    /**
     * 0 selects per-result handling in onScanResult and 1 selects batch handling in
     * onBatchScanResults. Only onScanRequestReceived sets it, so desired-device scans run with
     * whatever mode the last cloud scan left, 0 by default.
     */
    private int mScanReporting;
    /**
     * Guard shared by both startScan variants and stopScan, so at most one scan is started at a
     * time.
     */
    private boolean mIsScanning;
    /**
     * Set to 1 by onScanRequestReceived so results are reported. startScan sets 0 when it returns
     * early, and stopScan skips reporting when the value is 2.
     */
    private int mScanState;
    /**
     * Keyed by device, so repeated batches keep only the latest result per device. Cleared when
     * each cloud scan starts and handed whole to mIrisSdkManager when it stops.
     */
    private HashMap<BluetoothDevice, l> mBatchScanResults;
    /**
     * Starts true, becomes false while a scan runs and is set true again when the scan stops or
     * times out. It is passed along with each result in mode 0.
     */
    private boolean mHasScanTimedout = true;
    /**
     * Last desired list received. Scan results and maintainDesiredDevices connect only devices
     * found here, and releaseBleResources clears it.
     */
    private List<n> mDesiredConnections;
    private int mIrisState = -1;
    /**
     * Set at the start of onServiceStopped so that a later connection-lost callback does not start
     * a background reload.
     */
    private boolean mServiceStopCalled;
    private boolean mInternetConnectivityAvailable;
    private boolean mIsActivityFinishing = false;

    /**
     * Created on first need and reference counted. It is acquired only while no client is bound,
     * and released on rebind or when the service stops.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Changed only by the Bluetooth enable and disable callbacks, so it starts false.
     * manageDesiredConnections starts new connections or calls f only when it is true, whereas
     * request handlers query the adapter through isBleEnabled().
     */
    private boolean mIsBleEnabled;
    /**
     * Stored by the cloud scan start for the filter helpers; the name filter counts as unset when
     * it equals the text "null".
     */
    private int mFilterRssi;
    private String mFilterName;

    @Override
    protected void onRebind() {
        // Reusing id 1021 replaces the existing foreground notification instead of adding one. The
        // Wi-Fi lock is released once a client is bound again, or when the service stops.
        startForeground(1021, createNotificationForCloudConnectivity());
        releaseWifiLock();
    }

    @Override
    protected void onUnbind() {

        // When the last client leaves and background connectivity is enabled, the service stays in
        // the foreground and keeps Wi-Fi awake. Otherwise nothing is done here, and onTaskRemoved
        // decides later whether to stop.
        if (!mBinded) {
            if (Utils.getBackgroundConnectivityState(this)) {
                startForeground(1021, createNotificationForCloudConnectivity());
                obtainWifiLock();
            }
        }
    }

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    @Override
    protected BleConnectionManager initializeManager() {
        // Gives the base service one connection manager per device, each reporting to this class
        // through BleConnectionManagerCallbacks.
        return new BleConnectionManager(this);
    }

    @Override
    protected void onServiceCreated() {
        Log.v(TAG, "service created?");
        mContext = this;
        // Creating a notification prerequisite.
        createNotificationPrerequisites();

        // Start service in the foreground so that it is not killed when app is in background.
        startForeground(1021, createNotificationForCloudConnectivity());

        // Both collections exist before the SDK manager receives this service, because the request
        // callbacks read them.
        mDesiredConnections = new ArrayList<>();
        mBatchScanResults = new HashMap<>();
        // The region text us-east-1 is turned into its Regions constant. COGNITO_ENDPOINT and
        // MQTT_ENDPOINT are built from the same region, so changing AWS_REGION moves all three
        // together.
        mIrisSdkManager = e_2.a(IDENTITY_POOL_ID, USER_POOL_ID, CLIENT_ID, CLIENT_SECRET, COGNITO_ENDPOINT, MQTT_ENDPOINT, Regions.fromName(AWS_REGION));
        mIrisSdkManager.a(this);
        mIrisSdkManager.b(this);
        mIrisSdkManager.c(this);
        // RSSI polling starts only on KitKat and above. mRssiReader then reschedules itself every
        // 15 s until onServiceStopped clears the handler.
        if (Utils.checkIfVersionIsKitkatOrAbove())
            getHandler().post(mRssiReader);
        // The notification's disconnect action is a system PendingIntent broadcast, so this
        // receiver goes through registerReceiver rather than LocalBroadcastManager. Both receivers
        // registered here are unregistered in onServiceStopped.
        registerReceiver(mDisconnectActionBroadcastReceiver, new IntentFilter("ACTION_DISCONNECT_MQTT_CLIENT"));
        registerReceiver(mInternetConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onServiceStopped() {
        mServiceStopCalled = true;
        // One call removes the RSSI loop, the pending scan timeouts and any queued connect tasks,
        // since all of them are posted to this handler.
        getHandler().removeCallbacksAndMessages(null);
        cancelAllNotifications();
        unregisterReceiver(mInternetConnectivityReceiver);
        unregisterReceiver(mDisconnectActionBroadcastReceiver);
        mIrisSdkManager.l();
        mIrisSdkManager.d();
        mIrisSdkManager.i(this);
        // A lock taken while unbound is let go here too, as no rebind will release it.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        super.onServiceStopped();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // With background connectivity enabled, the service outlives its task. Otherwise removing
        // the task drops the notification and stops the service.
        if (Utils.getBackgroundConnectivityState(this))
            return;
        stopForeground();
    }

    private void stopForeground() {
        // Passing true removes the foreground notification together with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    @Override
    protected void onBluetoothDisabled() {
        mIsBleEnabled = false;
        mIrisSdkManager.l();
        // Reports the disabled adapter with the ble_disabled text and code -1, the same message
        // and code used when a request arrives while Bluetooth is off.
        mIrisSdkManager.a(getString(R.string.ble_disabled), -1);
        mIrisSdkManager.d();
    }

    @Override
    protected void onBluetoothEnabled() {
        mIsBleEnabled = true;
    }

    private void obtainWifiLock() {
        // The lock is taken only while unbound, and WIFI_MODE_FULL keeps the radio active. The
        // isHeld check prevents a second acquire on repeated unbinds, so with reference counting a
        // single release is enough.
        if (!mBinded) {
            if (wifiLock == null) {
                final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                    wifiLock.setReferenceCounted(true);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.d(TAG, "Adquired WiFi lock");
            }
        }
    }

    private void releaseWifiLock() {
        // Releases only once a client is bound again, which is the case when onRebind calls it.
        if (mBinded && wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            Log.d(TAG, "Released WiFi lock");
        }
    }

    private void releaseBleResources() {
        // Iterates a copy of getManagedDevices, so the loop does not depend on that list staying
        // unchanged while devices disconnect.
        for (final BluetoothDevice device : new ArrayList<>(getManagedDevices())) {
            final BleConnectionManager manager = getBleManager(device);
            manager.disconnect();
            manager.log(Log.WARN, "Service destroyed");
        }
        // With the desired list empty, later scan results and connect helpers find no match and do
        // not reconnect these devices.
        mDesiredConnections.clear();
    }

    private void readRssi() {
        // Asks every managed device for its signal strength; values delivered to onReadRemoteRssi
        // are rebroadcast locally as BROADCAST_RSSI.
        for (final BluetoothDevice device : new ArrayList<>(getManagedDevices())) {
            final BleConnectionManager manager = getBleManager(device);
            manager.readRemoteRssi();
        }
    }

    private void createNotificationPrerequisites() {
        // Must run before the first startForeground. On Oreo and above, the low-importance channel
        // is registered under PRIMARY_CHANNEL_ID, and the builders set that id.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Utils.checkIfVersionIsOreoOrAbove()) {
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_LOW);
            }
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }

    private Notification createNotificationForCloudConnectivity() {
        // Builds the notification shown under id 1021. Its title reads connected only when both
        // the signed-in and MQTT flags are true.
        final NotificationCompat.Builder builder = getBackgroundNotificationBuilder();
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        builder.setGroup("NRF_CLOUD_GROUP_ID").setPriority(0).setShowWhen(false);

        if (mIsUserSignedIn && mIsMqttConnected) {
            // The disconnect action is added only when, in addition, no client is bound and
            // background connectivity is on, that is, when the service runs without the UI.
            if (!mBinded) {
                if (Utils.getBackgroundConnectivityState(this)) {
                    final Intent broadcastIntent = new Intent("ACTION_DISCONNECT_MQTT_CLIENT");
                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for request code 501, so
                    // only the newest notification's action works. Its broadcast reaches
                    // mDisconnectActionBroadcastReceiver, which stops the service.
                    final PendingIntent logPendingIntent = PendingIntent.getBroadcast(this, 501, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.addAction(new NotificationCompat.Action(R.drawable.ic_cloud_off, getString(R.string.action_mqtt_disconnect), logPendingIntent));
                }
            }
            builder.setContentTitle(getString(R.string.cloud_connected));
            return builder.build();
        }
        builder.setContentTitle(getString(R.string.cloud_disconnected));
        return builder.build();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // A tap opens MainActivity while MQTT is connected and the splash screen otherwise.
        final Intent parentIntent = new Intent(this, mIsMqttConnected ? MainActivity.class : SplashScreenActivity.class);
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent[] intents = new Intent[1];
        intents[0] = parentIntent;
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 503, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PRIMARY_CHANNEL);

        if (Utils.checkIfVersionIsOreoOrAbove()) {
            // Registers the channel here only when createNotificationPrerequisites has not already
            // created it in this instance.
            if (mNotificationChannel == null) {
                mNotificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_LOW);
                builder.setChannelId(PRIMARY_CHANNEL_ID);
                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        }
        builder.setContentIntent(pendingIntent).setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        return builder;
    }

    private NotificationCompat.Builder getBackgroundNotificationBuilder() {
        // Always targets MainActivity and sets PRIMARY_CHANNEL_ID directly, relying on
        // createNotificationPrerequisites to have registered that channel on Oreo and above.
        final Intent parentIntent = new Intent(this, MainActivity.class);
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent[] intents = new Intent[1];
        intents[0] = parentIntent;
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 503, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL);
        builder.setContentIntent(pendingIntent).setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setChannelId(PRIMARY_CHANNEL_ID);
        return builder;
    }

    private void createBackgroundNotification() {
        // Posts one per-device notification for each managed device through
        // createNotificationForConnectedDevice.
        final List<BluetoothDevice> devices = getManagedDevices();

        for (int i = 0; i < devices.size(); i++) {
            final BluetoothDevice device = devices.get(i);
            createNotificationForConnectedDevice(device, device.getName());
        }
    }

    private void createSummaryNotification() {
        final NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        builder.setOngoing(false).setPriority(0).setShowWhen(false);
        builder.setGroup("NRF_CLOUD_GROUP_ID").setGroupSummary(true);
        final List<BluetoothDevice> devices = getConnectedDevices();
        if (devices != null && devices.isEmpty()) {
            final int size = devices.size();
            if (size == 1) {
                builder.setContentTitle(getString(R.string.one_disconnected, getDeviceName(devices.get(0))));
            } else {
                builder.setContentTitle(getString(R.string.two_disconnected, size));
            }
        } else {
            final int size = devices.size();
            if (size == 1) {
                builder.setContentTitle(getString(R.string.one_connected, getDeviceName(devices.get(0))));
            } else {
                builder.setContentTitle(getString(R.string.two_connected, size));
            }
            builder.setNumber(size);
        }
        final Notification summaryNotification = builder.build();
        NotificationManagerCompat.from(this).notify(502, summaryNotification);
    }

    private void createNotificationForConnectedDevice(BluetoothDevice device, String name) {
        final NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        builder.setGroup("NRF_CLOUD_GROUP_ID").setPriority(0).setShowWhen(false);
        builder.setContentTitle(getString(R.string.thingy_notification_text, name));
        // The content text is the name followed directly by the address, with no separator.
        builder.setContentText(name + device.getAddress());
        final Notification notification = builder.build();
        // The address is the tag and 502 the id, so each device has its own entry and a repeat for
        // the same address replaces it.
        NotificationManagerCompat.from(this).notify(device.getAddress(), 502, notification);
    }

    private void cancelAllNotifications() {
        // Removes every notification this service posted, including the per-device entries and the
        // one with id 1021.
        mNotificationManager.cancelAll();
    }

    @Override
    public void onSignInSuccess() {
        // The account and MQTT callbacks below follow one pattern: they record a state code in
        // mIrisState for getIrisState, then send a local broadcast so in-process UI can react.
        mIsUserSignedIn = true;
        mIrisState = 0;
        final Intent signInIntent = new Intent("ACTION_SIGN_IN_SUCCESS");
        LocalBroadcastManager.getInstance(this).sendBroadcast(signInIntent);
    }

    @Override
    public void onSignInFailed(String message) {
        mIsUserSignedIn = false;
        mIrisState = 1;
        final Intent signInIntent = new Intent("ACTION_SIGN_IN_FAILED");
        // EXTRA_DATA carries the failure message text to the receiver.
        signInIntent.putExtra("EXTRA_DATA", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(signInIntent);
    }

    @Override
    public void onGatewayNotFound() {
        mIrisState = 12;
        final Intent gatewayNotFoundIntent = new Intent("ACTION_NO_GATEWAY_REGISTERED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(gatewayNotFoundIntent);
    }

    @Override
    public void onGatewayLoaded() {
        mIsUserSignedIn = true;
        mIrisState = 9;
        final Intent gatewaysLoadedIntent = new Intent("ACTION_GATEWAY_LOADED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(gatewaysLoadedIntent);

        // With no client bound and Bluetooth on, the service continues by itself with g, the same
        // call connectMqttClient makes.
        if (!mBinded) {
            if (isBleEnabled())
                mIrisSdkManager.g(this);
        }
    }

    @Override
    public void onGatewayLoadingFailed(String message) {
        mIrisState = 10;
        final Intent loadingFailedIntent = new Intent("ACTION_GATEWAY_LOADING_FAILED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(loadingFailedIntent);
    }

    @Override
    public void onGatewayRegistered(String gatewayId, String gatewayName) {
        // A successful registration also marks the user as signed in, as loading a gateway does.
        mIsUserSignedIn = true;
        mIrisState = 7;
        final Intent gatewayRegisteredIntent = new Intent("ACTION_GATEWAY_REGISTERED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(gatewayRegisteredIntent);
    }

    @Override
    public void onGatewayNameChanged(String newName) {
        final Intent gatewayNameChangedIntent = new Intent("ACTION_GATEWAY_NAME_CHANGED");
        gatewayNameChangedIntent.putExtra("EXTRA_DATA", newName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gatewayNameChangedIntent);
    }

    @Override
    public void onMqttClientConnecting() {
        mIrisState = 2;
        final Intent clientConnectingIntent = new Intent("ACTION_MQTT_CLIENT_CONNECTING");
        LocalBroadcastManager.getInstance(this).sendBroadcast(clientConnectingIntent);
    }

    @Override
    public void onMqttClientConnected() {
        mIrisState = 4;
        mIsMqttConnected = true;
        final Intent clientConnectedIntent = new Intent("ACTION_MQTT_CLIENT_CONNECTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(clientConnectedIntent);
        // Reposts id 1021 so the title changes to connected and, when the service runs unbound,
        // the disconnect action appears.
        startForeground(1021, createNotificationForCloudConnectivity());
    }

    @Override
    public void onMqttClientReconnecting() {
        mIrisState = 3;
        // Only the flag and the broadcast change here; the notification keeps its previous title
        // until connected or lost is reported.
        mIsMqttConnected = false;
        final Intent clientReconnectingIntent = new Intent("ACTION_MQTT_CLIENT_RECONNECTING");
        LocalBroadcastManager.getInstance(this).sendBroadcast(clientReconnectingIntent);
    }

    @Override
    public void onMqttClientConnectionLost() {
        mIrisState = 5;
        mIsMqttConnected = false;
        Log.v(TAG, "IS mqtt connected? " + mIsMqttConnected + " internet: " + Utils.isInternetConnectivityAvailable(this));
        final Intent clientLostIntent = new Intent("ACTION_MQTT_CLIENT_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(clientLostIntent);

        // Refreshes the notification when unbound and the UI is not finishing; otherwise it is
        // refreshed only when background connectivity is enabled.
        if (!mIsActivityFinishing && !mBinded) {
            startForeground(1021, createNotificationForCloudConnectivity());
        } else {
            if (Utils.getBackgroundConnectivityState(this)) {
                startForeground(1021, createNotificationForCloudConnectivity());
            }
        }

        // Connectivity is read at this moment. Once the service has been stopped, no reload is
        // attempted even with a network.
        mInternetConnectivityAvailable = Utils.isInternetConnectivityAvailable(this);
        if (!mServiceStopCalled) {
            handleBackgroundSignIn(mInternetConnectivityAvailable);
        }
    }

    private void handleBackgroundSignIn(boolean isConnected) {
        // Acts only while no client is bound, the network is up, MQTT is down and k() is false,
        // the same k() that isLoadingGateways returns. This keeps repeated connection-lost or
        // connectivity events from starting a second load.
        if (!mBinded) {
            if (isConnected && !mIsMqttConnected) {
                if (!mIrisSdkManager.k()) {
                    mIrisSdkManager.c(this, Utils.getUsername(this));
                }
            }
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        super.onDeviceConnected(device);
        mIrisSdkManager.a(device);
        // Once every managed desired device is connected, the scan is stopped early and f is
        // called, the same call made when a desired list needs no new connections.
        if (isAllDevicesConnected()) {
            stopScan(mScanCallback);
            mIrisSdkManager.f();
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        mIrisSdkManager.b(device);
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        super.onLinklossOccur(device);
        final BleConnectionManager manager = getBleManager(device);
        if (manager != null) {
            // The flag makes the next report from onDeviceDiscoverRequestReceived carry link-loss
            // true, after which it is cleared.
            manager.setLinkLossOccurred(true);
        }
        mIrisSdkManager.b(device);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        super.onDeviceReady(device);
        final BleConnectionManager manager = getBleManager(device);
        // A ready device's services are reported through the same path the cloud uses to request
        // discovery, so no separate request is needed after connecting.
        if (manager.isReady()) {
            onDeviceDiscoverRequestReceived(device.getAddress());
        }
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        super.onBondingRequired(device);
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        super.onBonded(device);
        final BleConnectionManager manager = getBleManager(device);
        // After bonding, initIfRequired runs only on a ready manager.
        if (manager.isReady()) {
            manager.initIfRequired();
        }
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        super.onError(device, message, errorCode);
        final BleConnectionManager manager = getBleManager(device);
        // The message is forwarded with the GATT error text appended when there is no manager,
        // when the manager is ready, or when it is not connected. A connected device that is not
        // ready yet is handled only by the base class.
        if (manager == null || manager.isReady() || !manager.isConnected()) {
            Log.v(TAG, "Connection manager is still connected");
            mIrisSdkManager.a(message + " " + GattError.parse(errorCode), errorCode);
        }
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        super.onBatteryValueReceived(device, value);
    }

    @Override
    public void onCharacteristicRead(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        final BleConnectionManager manager = getBleManager(device);
        // Values are forwarded only for ready managers, so events during setup stay local. The
        // write, value-changed and descriptor callbacks below follow the same rule, each with its
        // own SDK method.
        if (manager.isReady()) {
            mIrisSdkManager.a(device.getAddress(), characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        final BleConnectionManager manager = getBleManager(device);
        if (manager.isReady()) {
            mIrisSdkManager.b(device.getAddress(), characteristic);
        }
    }

    @Override
    public void onCharacteristicValueChanged(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
        final BleConnectionManager manager = getBleManager(device);
        if (manager.isReady()) {
            mIrisSdkManager.c(device.getAddress(), characteristic);
        }
    }

    @Override
    public void onDescriptorRead(final BluetoothDevice device, final BluetoothGattDescriptor descriptor) {
        final BleConnectionManager manager = getBleManager(device);
        if (manager.isReady()) {
            mIrisSdkManager.a(device.getAddress(), descriptor);
        }
    }

    @Override
    public void onDescriptorWrite(final BluetoothDevice device, final BluetoothGattDescriptor descriptor) {
        final BleConnectionManager manager = getBleManager(device);
        if (manager.isReady()) {
            mIrisSdkManager.b(device.getAddress(), descriptor);
        }
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothDevice device, int rssi) {
        final Intent rssiIntent = new Intent("BROADCAST_RSSI");
        // The device goes in as a Parcelable and the RSSI as an int, both under their own extras.
        rssiIntent.putExtra("EXTRA_DEVICE", device);
        rssiIntent.putExtra("EXTRA_DATA", rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(rssiIntent);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, BluetoothGatt gatt) {
    }

    @Override
    public void onDeviceNotReady(BluetoothDevice device) {
        // Passes the device that is not ready to mIrisSdkManager, with no check on its connection
        // manager.
        mIrisSdkManager.c(device);
    }

    /**
     * Scan callback. Depending on the scan reporting type, onScanResult is used for immediate
     * reporting, while onBatchScanResults is used when the scanning is set to batch mode.
     */
    private i mScanCallback = new i() {
        @Override
        public void onScanResult(int callbackType, l result) {
            // Handled only in mode 0. Each result is reported while a cloud scan is active (state
            // 1), together with the current timed-out flag. It is also checked against the desired
            // list, so a desired device is connected as soon as it is seen.
            if (mScanReporting == 0) {
                if (getScanState() == 1) {
                    mIrisSdkManager.a(result, mHasScanTimedout);
                }
                maintainDesiredConnections(result);
            }
        }

        @Override
        public void onBatchScanResults(List<l> results) {
            // Handled only in mode 1. During a cloud scan the batch is collected and reported
            // later by stopScan, while desired devices in it are connected at once.
            if (mScanReporting == 1) {
                if (getScanState() == 1) {
                    addBatchScanResults(results);
                }
                maintainDesiredConnections(results);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * This method overrides the onDesiredStateRequestReceived callback available with the implemented interface.
     * This is where the application tries to establish the desired connection state received from the Cloud.
     */
    @Override
    public void onDesiredStateRequestReceived(final List<n> desiredConnections) {
        if (isBleEnabled()) {
            Log.v(TAG, "Broadcasting desired connections");
            // createDesiredConnections also stores the new list in mDesiredConnections. It must
            // run before manageDesiredConnections, whose connect helpers read that field. The cast
            // holds because it returns an ArrayList.
            final ArrayList desiredConnectionsList = (ArrayList) createDesiredConnections(desiredConnections);
            sendDesiredConnectionsBroadcast(desiredConnectionsList);
            manageDesiredConnections(desiredConnections);
        } else {
            // With the adapter off, the whole request is declined with the ble_disabled text and
            // code -1, and the desired list stays as it was.
            mIrisSdkManager.a(getString(R.string.ble_disabled), -1);
        }
    }

    @Override
    public void onScanRequestReceived(final int delay, int scanMode, int matchMode, final int scanReporting, final int rssi, final String deviceName) {
        if (isBleEnabled()) {
            // A running scan is stopped first, and reported in its own mode. Otherwise startScan
            // would take its early return, which resets the state to 0 and starts nothing.
            if (mIsScanning) {
                stopScan(mScanCallback);
            }
            // The mode is stored before starting so the callback branches and stopScan use the new
            // value.
            mScanReporting = scanReporting;
            setScanState(1);
            startScan(delay, scanMode, matchMode, scanReporting, rssi, deviceName);
        } else {
            mIrisSdkManager.a(getString(R.string.ble_disabled), -1);
        }
    }

    @Override
    public void onGetAcceptedRequestReceived(final List<n> desiredConnections) {
        if (isBleEnabled()) {
            final List<DesiredConnection> desiredConnectionList = createDesiredConnections(desiredConnections);
            // Unlike a desired-state request, the list is stored first, a 3000 ms scan runs, and
            // only then is the list applied through manageDesiredConnections. Desired devices seen
            // during the scan are connected at once by the scan callback.
            startScan(desiredConnections);
            sendDesiredConnectionsBroadcast((ArrayList) desiredConnectionList);
        } else {
            mIrisSdkManager.a(getString(R.string.ble_disabled), -1);
        }
    }

    @Override
    public void onDeviceDiscoverRequestReceived(final String deviceAddress) {
        Log.v(TAG, "Device Discover Request Received: " + deviceAddress);
        final BluetoothDevice device = getBluetoothDevice(deviceAddress);
        final BleConnectionManager manager = getBleManager(device);
        // Only a ready manager has services to report; otherwise nothing is sent now, and
        // onDeviceReady calls this method again once the device is ready.
        final boolean isServicesDiscovered = manager != null && manager.isReady();
        if (isServicesDiscovered) {
            // Posted with zero delay so both reports run on the handler's thread after the current
            // call returns.
            getHandler().postDelayed(() -> {
                final List<BluetoothGattService> services = manager.getServices();
                mIrisSdkManager.a(device, services);
                final boolean isLinkLossOccurred = manager.hasLinkLossOccurred();
                // The link-loss flag is read for this report and then cleared, so only the first
                // report after a link loss carries true.
                mIrisSdkManager.a(deviceAddress, services, isLinkLossOccurred);
                if (isLinkLossOccurred)
                    manager.setLinkLossOccurred(false);
            }, 0);
        } else {
            Log.v(TAG, "Discovery still in progress for: " + deviceAddress + " waiting for completion.");
        }
    }

    @Override
    public void onCharacteristicValueReadRequestReceived(final String deviceAddress, UUID serviceUuid, UUID characteristicUuid) {
        final BleConnectionManager manager = getBleManager(getBluetoothDevice(deviceAddress));
        // A characteristic already known from discovery goes straight to mIrisSdkManager, the same
        // call onCharacteristicRead uses, without a new read. Otherwise a read is issued if the
        // device is connected, and failing both an error is raised.
        final BluetoothGattService service = manager != null ? manager.getService(serviceUuid) : null;
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                mIrisSdkManager.a(deviceAddress, characteristic);
                return;
            }
        }
        final BluetoothDevice device = getBluetoothDevice(deviceAddress);
        if (device != null && manager != null) {
            if (manager.isConnected()){
                manager.readCharacteristic(device, serviceUuid, characteristicUuid);
                return;
            }
        }
        // Reached when the service is unknown and the device is disconnected, missing or has no
        // manager. The error is sent with code 0.
        onError(device, getString(R.string.error_device_disconnected), 0);
    }

    @Override
    public void onCharacteristicValueWriteRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothDevice device = getBluetoothDevice(deviceAddress);
        // Writes always go to the device when it is connected; unlike reads, there is no shortcut
        // through an already known value.
        if (device != null) {
            final BleConnectionManager manager = getBleManager(device);
            if (manager != null && manager.isConnected()) {
                manager.writeToCharacteristic(device, serviceUuid, characteristicUuid, value);
                return;
            }
        }
        onError(device, getString(R.string.error_device_disconnected), 0);
    }

    @Override
    public void onDescriptorValueReadRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        final BleConnectionManager manager = getBleManager(getBluetoothDevice(deviceAddress));
        final BluetoothGattService service = manager != null ? manager.getService(serviceUuid) : null;
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                // Unlike characteristic reads, the known descriptor is used only when it already
                // holds a value; a descriptor never read is fetched from the device.
                if (descriptor != null && descriptor.getValue() != null) {
                    mIrisSdkManager.a(deviceAddress, descriptor);
                    return;
                }
            }
        }
        final BluetoothDevice device = getBluetoothDevice(deviceAddress);
        if (device != null && manager != null) {
            if (manager.isConnected()) {
                manager.readDescriptor(device, serviceUuid, characteristicUuid, descriptorUuid);
                return;
            }
        }
        onError(device, getString(R.string.error_device_disconnected), 0);
    }

    @Override
    public void onDescriptorValueWriteRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
        // Same rule as the characteristic write: connected devices get the write, anything else
        // raises the disconnected error with code 0.
        final BleConnectionManager manager = getBleManager(getBluetoothDevice(deviceAddress));
        BluetoothDevice device = getBluetoothDevice(deviceAddress);
        if (device != null && manager != null) {
            if (manager.isConnected()) {
                manager.writeToDescriptor(device, serviceUuid, characteristicUuid, descriptorUuid, value);
                return;
            }
        }
        onError(device, getString(R.string.error_device_disconnected), 0);
    }

    @Override
    public void onDeleteGatewayRequestReceived() {
        // The UI is told first, then every device is disconnected and the desired list cleared,
        // and only then is m called.
        mIrisState = 11;
        Intent deleteGatewayIntent = new Intent("ACTION_GATEWAY_DELETED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(deleteGatewayIntent);
        releaseBleResources();
        mIrisSdkManager.m();
    }

    private List<DesiredConnection> createDesiredConnections(final List<n> desiredConnections) {
        // Each entry becomes a DesiredConnection with the device from its address, its c() value
        // and the current state. Example: two entries with only the first device connected give
        // [STATE_CONNECTED, STATE_DISCONNECTED], and mDesiredConnections then holds those two
        // entries.
        List<DesiredConnection> desiredConnectionList = new ArrayList<>();

        for (n desiredState : desiredConnections) {
            final BluetoothDevice device = getBluetoothDevice(desiredState.a().a());
            DesiredConnection desiredConnection = new DesiredConnection(device, desiredState.c(), isConnected(device) ? STATE_CONNECTED : STATE_DISCONNECTED);
            desiredConnectionList.add(desiredConnection);
        }
        // Clearing happens after the loop, so the stored list is replaced only once the conversion
        // has finished.
        mDesiredConnections.clear();
        mDesiredConnections.addAll(desiredConnections);
        return desiredConnectionList;
    }

    private void prepareForConnection(final List<n> desiredDevices) {
        Log.v(e.b, "Prepare for connectiong, is still scanning? " + mIsScanning);
        // Connects without scanning, and only to entries that also appear in mDesiredConnections.
        maintainDesiredDevices(desiredDevices);
    }

    private void setScanState(int state) {
        mScanState = state;
    }

    private int getScanState() {
        return mScanState;
    }

    private boolean isBleEnabled() {
        // Queries the adapter on every call, unlike mIsBleEnabled, which changes only in
        // callbacks. A device without an adapter counts as disabled.
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * This method is used to trigger a scan request. The scanner handles both the reporting modes
     * in two different interface callbacks. The onScanResult gets triggered for detection of
     * immediate result, while onBatchScanResults is used for batch results.
     */
    private void startScan(final int timeout,
                           final int scanMode,
                           final int matchMode,
                           final int scanReporting,
                           int filterRssi,
                           @NonNull final String filterName) {

        if (mIsScanning) {
            setScanState(0);
            return;
        }
        // Each cloud scan starts with an empty result map, the timed-out flag false and the
        // filters it was given.
        mBatchScanResults.clear();
        mHasScanTimedout = false;
        mFilterRssi = filterRssi;
        mFilterName = filterName;

        // 0 in mode 0 and 750 in any other mode, so mode 1 gives 750. This is the only setting
        // that differs from the desired-device scan, which always passes 0.
        final int reportDelayMillis = scanReporting == 0 ? 0 : 750;
        no.nordicsemi.android.b.a.a.a.a().a(/* filters*/null, new m.a()
                .a(2)
                .a((long) reportDelayMillis)
                .b(false)
                .a(false)
                .a(), mScanCallback);
        mIsScanning = true;
        // The timeout arrives in seconds, so a value of 10 posts the stop 10000 ms later.
        getHandler().postDelayed(mBleScannerTimeoutRunnable, timeout * 1000);
    }

    /**
     * This method is used to trigger a scan for the desired devices. After the scan timeout the
     * scan is stopped and the desired connections are handled.
     */
    private void startScan(final List<n> desiredDevices) {
        // Returns without scheduling anything if a scan is running, so this call does not apply
        // the list; it was already stored by createDesiredConnections.
        if (mIsScanning) {
            return;
        }
        mHasScanTimedout = false;
        Log.v(TAG, "Scan timed out: " + mHasScanTimedout);

        no.nordicsemi.android.b.a.a.a.a().a(/* filters*/null, new m.a()
                .a(2)
                .a(0L)
                .b(false)
                .a(false)
                .a(), mScanCallback);
        mIsScanning = true;
        final Handler handler = getHandler();
        // After SCAN_TIMEOUT the scan is stopped if it is still running, and the list is applied.
        // This task is a lambda, not mBleScannerTimeoutRunnable, so stopScan does not cancel it,
        // and the list is applied even when onDeviceConnected stopped the scan earlier.
        handler.postDelayed(() -> {

            mHasScanTimedout = true;
            if (mIsScanning) {
                stopScan(mScanCallback);
            }
            manageDesiredConnections(desiredDevices);
        }, SCAN_TIMEOUT);
    }

    /**
     * Kept in a field so stopScan can remove the pending instance by reference.
     */
    final Runnable mBleScannerTimeoutRunnable = () -> stopScan(mScanCallback);

    /**
     * This does nothing unless a scan is running. It cancels the cloud-scan timeout so that timer
     * cannot stop a later scan. It reports the outcome before stopping the scanner. Immediate mode
     * passes a null result with the timed-out flag set. Batch mode passes the whole map collected
     * since the scan started. Reporting is skipped when mScanState is 2.
     */
    private void stopScan(i callback) {
        if (mIsScanning) {
            final Handler handler = getHandler();
            handler.removeCallbacks(mBleScannerTimeoutRunnable);
            if (mScanState != 2) {
                if (mScanReporting == 0) {
                    mHasScanTimedout = true;
                    mIrisSdkManager.a(null, true);

                } else {
                    mIrisSdkManager.a(mBatchScanResults);
                }
            }
            // The callback is unregistered only after reporting, and mIsScanning is cleared last,
            // so a new scan can start only after this point.
            no.nordicsemi.android.b.a.a.a.a().a(callback);
            mIsScanning = false;
        }
    }

    /**
     * This method is used to filter the immediate result on the basis of the filter type. Depending on
     * the filter set, the result is filtered for preferred RSSI value or device name or both.
     *
     * @param result result received for an immediate scan
     * @return true based on the configured filter field
     */
    private boolean filterInstantScanResult(l result) {
        final String name = result.b().b();
        if (name != null) {
            final int rssi = result.c();

            if (!mFilterName.equals("null") && name.equals(mFilterName) && rssi >= mFilterRssi) {
                return true;
            }
            if (mFilterRssi >= rssi) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method applies the Name and RSSI filtering for the batch scan result received from the BLE Scanner.
     * Results not matching the configured filter are removed from the list.
     *
     * @param result result received for a batch scan
     * @return the filtered list
     */
    private List<l> filterBatchScanResult(List<l> result) {
        for (l res : result) {
            String name = res.b().b();
            int rssi = res.c();

            if ((!mFilterName.equals("null") && !mFilterName.equals(name) && rssi < mFilterRssi) || (!mFilterName.equals("null") && mFilterRssi < rssi)) {
                result.remove(res);
            }
        }
        return result;
    }

    /**
     * This method would add the results of the batch scan to the hashmap of the previously found
     * results. A new device is added, while an already found device is overwritten with the
     * latest scan result.
     *
     * @param scanResults results received from a batch scan.
     */
    private void addBatchScanResults(final List<l> scanResults) {
        for (l result : scanResults) {
            mBatchScanResults.put(result.a(), result);
        }
    }

    /**
     * Connects, without scanning, to each of the given devices that is in the list of desired
     * connections and is not connected yet.
     *
     * @param desiredDevices Device settings request send by the web service.
     */
    private void maintainDesiredDevices(List<n> desiredDevices) {
        for (n desiredState : desiredDevices) {
            // Compares each requested entry with every stored entry by device, so a device listed
            // twice in mDesiredConnections gets two posted connect calls.
            final BluetoothDevice desiredDevice = getBluetoothDevice(desiredState.a().a());
            for (n desired : mDesiredConnections) {
                if (desiredDevice.equals(getBluetoothDevice(desired.a().a())) && !isConnected(desiredDevice)) {
                    Log.v(e.b, "Connecting without scanning ");
                    // Posted to the handler, with a new log session named from
                    // BluetoothDevice.getName.
                    getHandler().post(() -> getBinder().connect(desiredDevice, createNewLoggerSession(desiredDevice, desiredDevice.getName())));
                }
            }
        }
    }

    /**
     * Called for an immediate scan result. If the scanned device is in the list of desired
     * connections and is not connected, a connection is triggered with a new log session.
     *
     * @param scanResult result received for an immediate scan
     */
    private void maintainDesiredConnections(final l scanResult) {
        final BluetoothDevice device = scanResult.a();
        for (n desired : mDesiredConnections) {
            if (device.equals(getBluetoothDevice(desired.a().a())) && !isConnected(device)) {
                // Posted to the handler. The session name is result.b().b(), the same value the
                // filter helpers read as the name.
                getHandler().post(() -> getBinder().connect(device, createNewLoggerSession(device, scanResult.b().b())));
            }
        }
    }

    /**
     * Called for batch scan results. Each scanned device that is in the list of desired
     * connections and is not connected is connected with a new log session.
     *
     * @param batchResults results found in a batch
     */
    private void maintainDesiredConnections(List<l> batchResults) {
        for (l scanResult : batchResults) {
            final BluetoothDevice device = scanResult.a();
            for (n desired : mDesiredConnections) {
                if (device.equals(getBluetoothDevice(desired.a().a())) && !isConnected(device))
                    getBinder().connect(device, createNewLoggerSession(device, scanResult.b().b()));
            }
        }
    }

    /**
     * Handles the desired connections received from the web service. If the desired list is empty,
     * all managed devices are disconnected. Otherwise, if there are more desired devices than
     * managed ones, the desired devices not yet managed are collected and passed on to
     * prepareForConnection. If not, managed devices missing from the desired list are disconnected.
     *
     * @param desiredDevices Device settings request send by the web service.
     */
    private void manageDesiredConnections(final List<n> desiredDevices) {
        final List<BluetoothDevice> managedDevices = new ArrayList<>(getManagedDevices());
        // For an empty list every managed device is disconnected and f is called, whatever the
        // Bluetooth flag says.
        if (desiredDevices.isEmpty()) {
            for (BluetoothDevice device : managedDevices) {
                final BleConnectionManager manager = getBleManager(device);
                manager.disconnect();
            }
            mIrisSdkManager.f();
        } else {
            List<n> devicesToConnect = new ArrayList<>();
            // Example: desired [A,B,C] with managed [A] gives 3 > 1, so B and C are collected for
            // connection. With desired [A] and managed [A,B], B is disconnected and A reconnected
            // if needed. Equal sizes, such as desired [A,B] with managed [A,C], take the second
            // branch, so C is disconnected and B is not connected by this call.
            if (desiredDevices.size() > managedDevices.size()) {
                for (n desiredState : desiredDevices) {
                    final BluetoothDevice desiredDevice = getBluetoothDevice(desiredState.a().a());
                    if (!managedDevices.contains(desiredDevice)) {
                        devicesToConnect.add(desiredState);
                    }
                }
            } else {
                for (BluetoothDevice device : managedDevices) {
                    if (!checkIfDeviceExistsInDesiredDevices(device, desiredDevices)) {
                        final BleConnectionManager manager = getBleManager(device);
                        manager.disconnect();
                    } else {
                        if (!isConnected(device)) {
                            final BleConnectionManager manager = getBleManager(device);
                            manager.connect(device);
                        }
                    }
                }
            }
            // New connections start, or f is called, only while the Bluetooth flag from the enable
            // callback is true.
            if (mIsBleEnabled) {
                if (!devicesToConnect.isEmpty())
                    prepareForConnection(devicesToConnect);
                else
                    mIrisSdkManager.f();
            }
        }
    }

    /**
     * This is a convenient method which compares the currently connected devices with the desired
     * list of devices received from the web service. If there is a match, it returns true, else false.
     *
     * @param device         Currently connected device.
     * @param desiredDevices list of desired devices.
     * @return true if a match found, else false.
     */
    private boolean checkIfDeviceExistsInDesiredDevices(final BluetoothDevice device, final List<n> desiredDevices) {
        for (n desiredState : desiredDevices) {
            // Entries resolve through getBluetoothDevice, which returns null when there is no
            // adapter.
            final BluetoothDevice desiredDevice = getBluetoothDevice(desiredState.a().a());
            if (desiredDevice.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the desired connections for a device that has no connection manager or whose
     * connection is disconnected.
     *
     * @param desiredConnections Device settings request send by the web service.
     * @return true if such a device exists, else false.
     */
    private boolean initiateDesiredConnections(final List<DesiredConnection> desiredConnections) {
        // Returns true at the first desired device that has no connection manager or whose manager
        // reports STATE_DISCONNECTED. Entries without a device are skipped.
        for (DesiredConnection desiredConnection : desiredConnections) {
            BluetoothDevice device = desiredConnection.getDevice();
            if (device != null) {
                final BleConnectionManager manager = getBleManager(device);
                if (manager == null)
                    return true;
                if (manager.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * This is a convenient method to check if all devices are connected from the list available with
     * the application.
     *
     * @return false if a desired managed device is not connected, else true.
     */
    private boolean isAllDevicesConnected() {
        // Desired devices that are not managed yet are ignored, so an empty desired list or no
        // managed devices gives true. Example: desired [A,B] with only A managed and connected
        // gives true.
        final List<BluetoothDevice> managedDevices = getManagedDevices();
        for (n desiredState : mDesiredConnections) {
            for (BluetoothDevice device : managedDevices) {
                final BluetoothDevice desiredDevice = getBluetoothDevice(desiredState.a().a());
                if (desiredDevice.equals(device)) {
                    if (!isConnected(device)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Provides the logger title
     */
    protected int getLoggerProfileTitle() {
        return R.string.nrf_cloud_gateway_title;
    }

    /**
     * Creates a new log session for the device, falling back to the local log provider.
     */
    private a_2 createNewLoggerSession(@NonNull final BluetoothDevice device, @NonNull final String name) {
        // A title of 0 or less skips logging and returns null. Otherwise the local content
        // provider authority is used only when the first logger call returns null.
        final int loggerProfileTitle = getLoggerProfileTitle();
        a_2 log = null;
        if (loggerProfileTitle > 0) {
            log = no.nordicsemi.android.a.e.a(getApplicationContext(),
                    getString(loggerProfileTitle),
                    device.getAddress(),
                    name
            );
            if (log == null && getLocalAuthorityLogger() != null) {
                log = b.a(getApplicationContext(),
                        getLocalAuthorityLogger(),
                        device.getAddress(),
                        name);
            }
        }
        return log;
    }

    protected Uri getLocalAuthorityLogger() {
        // The content authority that createNewLoggerSession falls back to for local log sessions.
        return BLELocalLogContentProvider.AUTHORITY_URI;
    }

    final private BroadcastReceiver mInternetConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    final Bundle bundle = intent.getExtras();
                    final NetworkInfo info = (NetworkInfo) bundle.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    Log.v(TAG, "Network Info: " + info.getDetailedState());
                    // Only the CONNECTED state starts a reload attempt, and handleBackgroundSignIn
                    // still requires no bound client and MQTT being down.
                    switch (info.getDetailedState()) {
                        case CONNECTED:
                            handleBackgroundSignIn(true);
                            break;
                    }
                    break;
            }
        }
    };

    final private BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the notification's disconnect action; it removes the foreground
            // notification and stops the service.
            stopForeground();
        }
    };
    private Runnable mRssiReader = new Runnable() {
        @Override
        public void run() {
            try {
                readRssi();
            } finally {
                final Handler handler = getHandler();
                if (handler != null) {
                    handler.postDelayed(mRssiReader, RSSI_READ_DELAY);
                }
            }
        }
    };

    @Override
    protected void showToast(final int messageResId) {
        // Posted so each Toast is created and shown on the handler's thread.
        getHandler().post(() -> Toast.makeText(CloudGatewayService.this, messageResId, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void showToast(final String message) {
        getHandler().post(() -> Toast.makeText(CloudGatewayService.this, message, Toast.LENGTH_SHORT).show());
    }

    private BluetoothDevice getBluetoothDevice(final String address) {
        final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        // Returns null when there is no adapter; getRemoteDevice throws IllegalArgumentException
        // for a malformed address.
        if (adapter != null) {
            return adapter.getRemoteDevice(address);
        }
        return null;
    }

    private void sendDesiredConnectionsBroadcast(final ArrayList<DesiredConnection> desiredConnections) {
        final Intent intent = new Intent("BROADCAST_DESIRED_CONNECTIONS");
        // The list goes out as Parcelable extras under EXTRA_DATA in a local-only broadcast.
        intent.putParcelableArrayListExtra("EXTRA_DATA", desiredConnections);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private String getDeviceName(final BluetoothDevice device) {
        if (device != null) {
            final String name = device.getName();
            // A null device or a null or empty name falls back to the unknown_device_name string.
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return getString(R.string.unknown_device_name);
    }
}
