/*
 * Drives CloudGatewayService end to end through the binder from onBind. The tests sign in,
 * register a gateway and connect MQTT, then use CloudStandIn to send the cloud's requests and read
 * what the service published. Results are checked in three places: local broadcasts collected by
 * one receiver, rows of the gateway log session read back through the binder, and the Robolectric
 * shadows of the adapter, scanner and GATT. The step helpers build on each other (signIn, online,
 * connectDevice). Each action is followed by idle() or a timed looper advance, so posted work and
 * timeouts have run before any assertion.
 */
package no.nordicsemi.android.nrfcloudgateway.multiconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.iris.CloudStandIn;
import no.nordicsemi.android.nrfcloudgateway.R;
import no.nordicsemi.android.nrfcloudgateway.utility.DesiredConnection;
import no.nordicsemi.android.nrfcloudgateway.utility.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * CloudGatewayService as the app runs it: bound through onBind, the cloud played by CloudStandIn,
 * the devices by Robolectric's Bluetooth shadows. Reports are read back from the gateway log.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGatewayServiceTest {
    /**
     * USER is both the saved username and the signed-in account. ADDRESS is the device the cloud
     * desires in most tests; OTHER is only ever seen in scans or named in requests for an
     * unmanaged device.
     */
    private static final String USER = "user@example.com";
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";
    private static final UUID SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * MISSING is never added to the discovered service, so writes naming it as a characteristic
     * and reads naming it as a descriptor cannot find their target.
     */
    private static final UUID MISSING = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Every broadcast the receiver catches, in delivery order; last() and states() scan it. JUnit
     * makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            mBroadcasts.add(intent);
        }
    };
    private Context mContext;
    private CloudStandIn mCloud;
    private CloudGatewayService mGateway;
    private CloudGatewayService.CloudGatewayBinder mBinder;
    /**
     * These four are set only by connectDevice; tests that stop at online() leave them null.
     */
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattService mGattService;
    private BluetoothGattCharacteristic mCharacteristic;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The device broadcasts the tests read, such as BROADCAST_CONNECTION_STATE, DEVICE_READY
        // and BROADCAST_RSSI, are not added below, so they must come through the app's own BLE
        // filter. The account and MQTT actions are added by name.
        final IntentFilter filter = Utils.createBleIntentFilter();
        for (final String action : new String[]{"ACTION_SIGN_IN_SUCCESS", "ACTION_SIGN_IN_FAILED", "ACTION_NO_GATEWAY_REGISTERED",
                "ACTION_GATEWAY_LOADED", "ACTION_GATEWAY_LOADING_FAILED", "ACTION_GATEWAY_REGISTERED", "ACTION_GATEWAY_DELETED",
                "ACTION_MQTT_CLIENT_CONNECTED", "ACTION_MQTT_CLIENT_DISCONNECTED"})
            filter.addAction(action);
        // Registered before the service is created, so nothing the service broadcasts from its
        // creation on is missed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
        mGateway = Robolectric.buildService(CloudGatewayService.class).create().get();
        mBinder = (CloudGatewayService.CloudGatewayBinder) mGateway.onBind(new Intent(mContext, CloudGatewayService.class));
        // The tests drive the cloud side through this object: its send methods deliver requests to
        // the service, and getPublishedMessages returns what the service published.
        mCloud = CloudStandIn.of(mContext);
        // loadGateways goes by the saved username: the gateway-load test changes it to another
        // account and expects a loading failure.
        Utils.saveUsername(mContext, USER);
    }

    @After
    public void tearDown() {
        // The manager is a static singleton that keeps receivers across tests, so leaving this one
        // registered would let it collect broadcasts from later tests.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    // ---- Issue 3: the cloud side

    @Test
    public void signInRefusesAnEmptyPasswordAndAcceptsAnyOther() {
        // Only the empty password is refused; the failure text arrives in EXTRA_DATA, and a second
        // sign-in on the same binder then succeeds.
        mBinder.signIn(USER, "");
        idle();
        assertEquals("Incorrect username or password.", last("ACTION_SIGN_IN_FAILED").getStringExtra("EXTRA_DATA"));
        assertFalse(mBinder.isUserSignedIn());

        mBinder.signIn(USER, "secret");
        idle();
        assertNotNull(last("ACTION_SIGN_IN_SUCCESS"));
        assertTrue(mBinder.isUserSignedIn());
        assertTrue(mBinder.authenticateExistingUser(USER));
    }

    @Test
    public void registeredGatewayIsLoadedBackFromTheCloud() {
        signIn();
        mBinder.registerGateway();
        idle();
        assertNotNull(last("ACTION_GATEWAY_REGISTERED"));
        final String id = mBinder.getGatewayId();
        final String name = mBinder.getGatewayName();
        // UNKNOWN is the id the binder reports when it holds no gateway, as the check after
        // resetUser shows.
        assertNotEquals("UNKNOWN", id);

        // Forgotten on the phone, the gateway comes back from the cloud.
        mBinder.resetUser();
        assertEquals("UNKNOWN", mBinder.getGatewayId());
        signIn();
        mBinder.loadGateways();
        idle();
        assertNotNull(last("ACTION_GATEWAY_LOADED"));
        assertEquals(id, mBinder.getGatewayId());
        assertEquals(name, mBinder.getGatewayName());
    }

    @Test
    public void gatewayLoadReportsNoGatewayAndAFailureForAnotherUser() {
        signIn();
        mBinder.loadGateways();
        idle();
        assertNotNull(last("ACTION_NO_GATEWAY_REGISTERED"));
        assertFalse(mBinder.isGatewayAvailable());

        // Changing only the saved username, while the sign-in as USER stays, turns "no gateway"
        // into a loading failure.
        Utils.saveUsername(mContext, "other@example.com");
        mBinder.loadGateways();
        idle();
        assertNotNull(last("ACTION_GATEWAY_LOADING_FAILED"));
    }

    @Test
    public void mqttConnectsAndDisconnects() {
        online();
        assertNotNull(last("ACTION_MQTT_CLIENT_CONNECTED"));
        assertTrue(mBinder.isMqttConnected());
        assertTrue(mCloud.isGatewayConnected());
        // logged() fails the test itself when no such row exists, so assertNotNull only guards the
        // returned text.
        assertNotNull(logged("Connected"));

        mBinder.disconnectMqttClient();
        idle();
        assertNotNull(last("ACTION_MQTT_CLIENT_DISCONNECTED"));
        assertFalse(mBinder.isMqttConnected());
        assertFalse(mCloud.isGatewayConnected());
    }

    @Test
    public void desiredConnectionsFromTheCloudReachTheService() {
        online();
        // sendDesiredConnections returns whether the message was delivered; the list then arrives
        // as DesiredConnection parcelables in EXTRA_DATA.
        assertTrue(mCloud.sendDesiredConnections(ADDRESS));
        idle();
        final List<DesiredConnection> sent = last("BROADCAST_DESIRED_CONNECTIONS").getParcelableArrayListExtra("EXTRA_DATA");
        assertEquals(ADDRESS, sent.get(0).getDevice().getAddress());
        assertTrue(logged("Received: desiredConnections").contains(ADDRESS));
        // Reading the list must not empty it.
        mBinder.getDesiredConnections();
        assertEquals(ADDRESS, mBinder.getDesiredConnections().get(0).getDevice().getAddress());
    }

    @Test
    public void deviceReportsLandInTheGatewayLogAndConnectsAreCountedApartFromDisconnects() {
        connectDevice();
        assertTrue(logged("Device connected").contains("\"address\":\"" + ADDRESS + "\""));
        assertEquals(1, mBinder.getConnectCount(ADDRESS));
        assertEquals(0, mBinder.getDisconnectCount(ADDRESS));
    }

    @Test
    public void bluetoothOffIsReportedToTheCloudAndClosesTheLink() {
        online();
        // The adapter is off when the desired list arrives, so the service keeps no desired
        // connections and logs an Error with code -1. The MQTT link stays up until the state
        // broadcast below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mCloud.sendDesiredConnections(ADDRESS);
        idle();
        assertTrue(mBinder.getDesiredConnections().isEmpty());
        final String error = logged("Error");
        assertTrue(error, error.contains("Bluetooth is disabled") && error.contains("\"code\":-1"));

        // It is this ON-to-OFF state broadcast that makes the service close MQTT, and the close is
        // checked on both the binder and the cloud side.
        mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertFalse(mBinder.isMqttConnected());
        assertFalse(mCloud.isGatewayConnected());
    }

    // ---- Issue 4: the devices

    @Test
    public void desiredDeviceIsConnectedDiscoveredAndItsServicesReported() {
        connectDevice();
        // Exactly one connection-state broadcast, with value 1, is expected once the link is up; a
        // later drop adds -1 and a requested disconnect adds 0, as the tests below show.
        assertEquals(Arrays.asList(1), states());
        assertTrue(mBinder.isConnected(mDevice));
        assertNotNull(last("DEVICE_READY"));
        final String services = logged("Services discovered");
        assertTrue(services, services.contains(SERVICE.toString()) && services.contains(CHARACTERISTIC.toString()));
        // On a first connection the discovery report carries linkLossOccurred false; the link-loss
        // test below sees it turn true.
        assertTrue(logged("Discover result").contains("\"linkLossOccurred\":false"));
    }

    @Test
    public void characteristicReadAndWriteReachTheDeviceAndComeBack() {
        connectDevice();
        // The read is answered from this object's value, because it is the characteristic added to
        // the discovered service. 42 is reported as [42].
        mCharacteristic.setValue(new byte[]{42});
        mCloud.sendCharacteristicRead(ADDRESS, SERVICE, CHARACTERISTIC);
        idle();
        assertTrue(logged("Characteristic read").contains("\"value\":[42]"));

        // The bytes must reach the GATT shadow unchanged, and the log reports them as the JSON
        // array [1,2].
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, CHARACTERISTIC, new byte[]{1, 2});
        idle();
        assertArrayEquals(new byte[]{1, 2}, shadowOf(mGatt).getLatestWrittenBytes());
        assertTrue(logged("Characteristic written").contains("\"value\":[1,2]"));
    }

    @Test
    public void quickNotificationsReachTheCloudWithTheirOwnValues() {
        connectDevice();
        // The callback is called directly, twice, before idling. The test checks that each
        // published notification keeps its own bytes rather than the last value, and that they
        // arrive in order: 0x48 is 72 and 0x4B is 75.
        final BluetoothGattCallback link = shadowOf(mGatt).getGattCallback();
        link.onCharacteristicChanged(mGatt, mCharacteristic, new byte[]{0, 0x48});
        link.onCharacteristicChanged(mGatt, mCharacteristic, new byte[]{0, 0x4B}); // before the main thread runs
        idle();
        final List<String> values = new ArrayList<>();
        for (final String json : mCloud.getPublishedMessages())
            if (json.contains("characteristicNotification"))
                values.add(json.replaceAll(".*\"value\":(\\[[^]]*]).*", "$1"));
        assertEquals(Arrays.asList("[0,72]", "[0,75]"), values);
    }

    @Test
    public void rssiReadIsBroadcast() {
        connectDevice();
        shadowOf(mGatt).setRssi(-57);
        // Advancing 15 seconds of main-looper time lets any RSSI read scheduled within that span
        // run; the shadow answers -57, which is broadcast with the device.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        final Intent rssi = last("BROADCAST_RSSI");
        assertEquals(-57, rssi.getIntExtra("EXTRA_DATA", 0));
        assertEquals(mDevice, rssi.getParcelableExtra("EXTRA_DEVICE"));
    }

    @Test
    public void droppedLinkIsALinkLossReportedOnTheNextDiscovery() {
        connectDevice();
        // A drop the service did not ask for broadcasts state -1 and counts one disconnect, but
        // the device stays managed. By contrast, the emptied-list test gets state 0 and the device
        // is forgotten.
        shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(Arrays.asList(1, -1), states());
        assertEquals(1, mBinder.getDisconnectCount(ADDRESS));
        assertEquals(Arrays.asList(mDevice), mBinder.getManagedDevices());

        // The cloud's desired list, sent again, reconnects the lost device.
        mCloud.sendDesiredConnections(ADDRESS);
        idle();
        // The reconnect opens a second BluetoothGatt on the device, at index 1. Bringing that link
        // up runs discovery again, and this time the report flags the loss.
        linkUp(shadowOf(mDevice).getBluetoothGatts().get(1));
        assertTrue(logged("Discover result").contains("\"linkLossOccurred\":true"));
    }

    @Test
    public void emptiedDesiredListDisconnectsAndForgetsTheDevice() {
        connectDevice();
        // Sending no addresses makes the desired list empty.
        mCloud.sendDesiredConnections();
        idle();
        assertEquals(Arrays.asList(1, 0), states());
        assertTrue(mBinder.getManagedDevices().isEmpty());
        // The service's BLE manager for the device is gone, not just disconnected.
        assertNull(mGateway.getBleManager(mDevice));
        assertEquals(1, mBinder.getDisconnectCount(ADDRESS));
    }

    @Test
    public void scanRequestReportsTheResultsSeenUntilItTimesOut() {
        online();
        // The 5 is tied to the timeout checked below: advancing the clock 5 seconds ends this scan
        // with timedOut true.
        mCloud.sendScan(5, ScanSettings.SCAN_MODE_LOW_LATENCY, 1, 0, -100, null);
        idle();
        // A single advertisement is reported at once as a Scan result, with the name parsed from
        // the record and timedOut false.
        see(OTHER, "Thingy", -60);
        final String result = logged("Scan result");
        assertTrue(result, result.contains(OTHER) && result.contains("\"name\":\"Thingy\"") && result.contains("\"rssi\":-60")
                && result.contains("\"timedOut\":false"));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        final List<String> events = events();
        assertEquals("Scan ended", events.get(events.size() - 1));
        assertTrue(logged("Scan ended").contains("\"timedOut\":true"));
        // Once timed out, the service has stopped its scan, so no scanner callbacks remain
        // registered.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void batchScanReportsEachDeviceOnceWithItsLatestResult() {
        online();
        mCloud.sendScan(5, ScanSettings.SCAN_MODE_LOW_LATENCY, 1, 0, -100, null);
        idle();
        // This request differs only in its fourth argument. It replaces the running scan: the
        // latest log event must then be "Scan ended", and results are reported in batches as "Scan
        // results" instead of "Scan result".
        mCloud.sendScan(5, ScanSettings.SCAN_MODE_LOW_LATENCY, 1, 1, -100, null);
        idle();
        final List<String> replaced = events(); // the immediate scan is reported in its own mode
        assertEquals("Scan ended", replaced.get(replaced.size() - 1));
        see(OTHER, "Thingy", -70);
        see(ADDRESS, "Other", -80);
        // After one second, OTHER is seen again at -50 in the same batch window. The report holds
        // OTHER only with -50, not -70, and still lists ADDRESS.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next batch
        see(OTHER, "Thingy", -50);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        final String results = logged("Scan results");
        assertTrue(results, results.contains("\"rssi\":-50") && !results.contains("\"rssi\":-70") && results.contains(ADDRESS));
        assertFalse(events().contains("Scan result"));
    }

    @Test
    public void writeErrorsAreReportedAndDoNotStallTheDevice() {
        connectDevice();
        // The missing characteristic yields error code 0x0a on BROADCAST_ERROR and the log text
        // GATT ATTRIBUTE NOT FOUND.
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, MISSING, new byte[]{1});
        idle();
        assertEquals(0x0a, last("BROADCAST_ERROR").getIntExtra("EXTRA_ERROR_CODE", 0));
        assertTrue(logged("Error").contains("GATT ATTRIBUTE NOT FOUND"));

        // With the shadow's write result set to GATT_FAILURE, the next write fails with that
        // status. Restoring success afterwards shows the device's requests still move on, because
        // the write of {2} reaches the GATT.
        shadowOf(mGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, CHARACTERISTIC, new byte[]{1});
        idle();
        assertEquals(BluetoothGatt.GATT_FAILURE, last("BROADCAST_ERROR").getIntExtra("EXTRA_ERROR_CODE", 0));

        shadowOf(mGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, CHARACTERISTIC, new byte[]{2});
        idle();
        assertArrayEquals(new byte[]{2}, shadowOf(mGatt).getLatestWrittenBytes());
    }

    @Test
    public void requestsForADeviceThatIsNotManagedAreAnsweredAsDisconnected() {
        online();
        // Three requests are sent for a device the service never connected, but exactly two Error
        // rows are expected. Both carry the disconnected-device message, so the discover request
        // is not answered with an Error row.
        mCloud.sendCharacteristicRead(OTHER, SERVICE, CHARACTERISTIC);
        mCloud.sendDescriptorRead(OTHER, SERVICE, CHARACTERISTIC, MISSING);
        mCloud.sendDiscover(OTHER);
        idle();
        assertEquals(2, Collections.frequency(events(), "Error"));
        assertTrue(logged("Error").contains(mContext.getString(R.string.error_device_disconnected)));
    }

    @Test
    public void deviceLogSessionKeepsTheManagersEntriesAtTheirLevels() {
        connectDevice();
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, MISSING, new byte[]{1});
        shadowOf(mGatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        mCloud.sendCharacteristicWrite(ADDRESS, SERVICE, CHARACTERISTIC, new byte[]{1});
        // The two failed writes and a 15-second advance, which gives an RSSI read time to run,
        // fill the device's log session.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        final Map<String, Integer> levels = new HashMap<>();
        // The projection fixes the column order, so index 2 is the level and index 3 the text.
        try (Cursor cursor = mContext.getContentResolver().query(mBinder.getLogSession(mDevice).b(),
                new String[]{"_id", "time", "level", "data"}, null, null, null)) {
            while (cursor.moveToNext())
                levels.put(cursor.getString(3), cursor.getInt(2));
        }
        // Each check takes the level of an entry whose text starts with the prefix; the expected
        // numbers are the levels the manager logs them at.
        assertEquals(1, level(levels, "Connecting to"));
        assertEquals(5, level(levels, "Connected to"));
        assertEquals(0, level(levels, "RSSI:"));
        assertEquals(15, level(levels, MISSING + " not found"));
        assertEquals(20, level(levels, "Failed to write"));
    }

    @Test
    public void gatewayDeletedInTheCloudReleasesTheDevicesAndIsForgotten() {
        connectDevice();
        // A gateway deleted in the cloud broadcasts ACTION_GATEWAY_DELETED, drops every managed
        // device, forgets the gateway and closes MQTT.
        mCloud.sendDeleteGateway();
        idle();
        assertNotNull(last("ACTION_GATEWAY_DELETED"));
        assertTrue(mBinder.getManagedDevices().isEmpty());
        assertFalse(mBinder.isGatewayAvailable());
        assertFalse(mBinder.isMqttConnected());
    }

    // ---- Steps

    private static void idle() {
        // Runs only the main-looper tasks already due; timeouts need ShadowLooper.idleMainLooper
        // with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        mBinder.signIn(USER, "secret");
        idle();
    }

    /** Signed in, gateway registered, MQTT connected and the desired-connection scan that follows over. */
    private void online() {
        signIn();
        mBinder.registerGateway();
        idle();
        mBinder.connectMqttClient();
        idle();
        // Three seconds of looper time are advanced, so the timed work started by connecting has
        // run before a test sends its own requests.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** The cloud desires ADDRESS; the service connects it and the link comes up with one service. */
    private void connectDevice() {
        online();
        mCloud.sendDesiredConnections(ADDRESS);
        idle();
        // Only ADDRESS was desired, so the first managed device is it, and the service has opened
        // exactly one GATT on it so far.
        mDevice = mBinder.getManagedDevices().get(0);
        // The service and characteristic objects are kept in fields, so tests can set the
        // characteristic's value later and have reads answered from it.
        mGattService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        mGattService.addCharacteristic(mCharacteristic);
        mGatt = shadowOf(mDevice).getBluetoothGatts().get(0);
        linkUp(mGatt);
    }

    private void linkUp(final BluetoothGatt gatt) {
        // The service is added before connect, so it is present when discovery runs after the link
        // comes up.
        shadowOf(gatt).addDiscoverableService(mGattService);
        gatt.connect();
        idle();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The running scans see the device advertising its name. */
    private void see(final String address, final String name, final int rssi) {
        final byte[] nameBytes = name.getBytes();
        final byte[] record = new byte[nameBytes.length + 2];
        // The record is one advertising structure: a length byte counting the type and name bytes,
        // the type, then the name. For "Thingy" (6 bytes), the record is 8 bytes long and starts
        // with 7.
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // Complete Local Name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        // Timestamp 0. The same result goes to every registered scanner callback, so each scan the
        // service has running sees the device once per call.
        final ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, 0);
        for (final ScanCallback callback : scanner().getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
    }

    // ---- What came out

    private Intent last(final String action) {
        // The latest matching broadcast, or null when none came; tests that only need it to exist
        // wrap it in assertNotNull.
        Intent found = null;
        for (final Intent intent : mBroadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private List<Integer> states() {
        final List<Integer> states = new ArrayList<>();
        for (final Intent intent : mBroadcasts)
            if ("BROADCAST_CONNECTION_STATE".equals(intent.getAction()))
                states.add(intent.getIntExtra("EXTRA_CONNECTION_STATE", 99));
        return states;
    }

    /** The events of the gateway log's current session, oldest first. */
    private List<String> events() {
        final List<String> events = new ArrayList<>();
        // Column 4 of the session's rows is the event name, and column 5, read by logged(), is its
        // description.
        try (Cursor cursor = mBinder.getLogsForSessionId(mBinder.getCloudLogSessionId())) {
            while (cursor.moveToNext())
                events.add(cursor.getString(4));
        }
        return events;
    }

    /** The description (the message) of the newest gateway log row with that event. */
    private String logged(final String event) {
        String description = null;
        try (Cursor cursor = mBinder.getLogsForSessionId(mBinder.getCloudLogSessionId())) {
            while (cursor.moveToNext())
                if (event.equals(cursor.getString(4)))
                    description = cursor.getString(5);
        }
        if (description == null)
            fail("No \"" + event + "\" in the gateway log: " + events());
        return description;
    }

    private static int level(final Map<String, Integer> levels, final String prefix) {
        // HashMap iteration order is unspecified, so each prefix should match a single entry;
        // otherwise any matching entry's level may be returned.
        for (final Map.Entry<String, Integer> entry : levels.entrySet())
            if (entry.getKey().startsWith(prefix))
                return entry.getValue();
        throw new AssertionError("No \"" + prefix + "\" in the device log: " + levels.keySet());
    }
}
