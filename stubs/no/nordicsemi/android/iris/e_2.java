/*
 * Stands in for the gateway SDK's manager (the SDK is not served for this project): sign-in and the
 * session kept on the phone, the user's gateway, the MQTT link to the cloud, the messages the
 * gateway sends (JSON built with Gson from the values given) and receives, and the gateway log
 * (GatewayLog). The cloud and its sign-in service are answered in-process by CloudStandIn, with no
 * network. Listener callbacks are delivered on the main looper.
 */
package no.nordicsemi.android.iris;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import no.nordicsemi.android.b.a.a.l;
import no.nordicsemi.android.iris.api.Gateway;
import no.nordicsemi.android.iris.api.Tenant;
import no.nordicsemi.android.iris.c.n;
import no.nordicsemi.android.iris.d.a;

public class e_2 {
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private static final String DEVICE_CONNECTED = "Device connected";
    private static final String DEVICE_DISCONNECTED = "Device disconnected";

    /** A message between the gateway (event) and the cloud (request); Gson leaves out what is not set. */
    static final class Message {
        String request;
        String event;
        String address;
        String name;
        Integer rssi;
        UUID serviceUuid;
        UUID characteristicUuid;
        UUID descriptorUuid;
        byte[] value;
        Integer timeout;
        Integer scanMode;
        Integer matchMode;
        Integer scanReporting;
        Boolean timedOut;
        Boolean linkLossOccurred;
        String message;
        Integer code;
        List<Message> devices;
        JsonArray services;
        List<n> desiredConnections;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<b_2> mAccountListeners = new CopyOnWriteArrayList<>();
    private final List<d_2> mMqttListeners = new CopyOnWriteArrayList<>();
    private final List<a> mRequestListeners = new CopyOnWriteArrayList<>();
    private final String mMqttEndpoint;
    private Context mContext;
    private SharedPreferences mPreferences;
    private GatewayLog mLog;
    private CloudStandIn mCloud;
    private Tenant mTenant;
    private Gateway mGateway;
    private String mSessionId;
    private boolean mLoading;
    private boolean mRegistering;
    private boolean mConnecting;
    private boolean mConnected;

    private final Consumer<String> mClient = this::onRequest;

    private e_2(final String mqttEndpoint) {
        mMqttEndpoint = mqttEndpoint;
    }

    /** The stand-in cloud needs none of the pools and endpoints; the MQTT endpoint names the link in the log. */
    public static e_2 a(final String identityPoolId, final String userPoolId, final String clientId, final String clientSecret,
                        final String cognitoEndpoint, final String mqttEndpoint, final Regions region) {
        return new e_2(mqttEndpoint + " (" + region.getName() + ")");
    }

    // ---- Listeners; one that is a Context (the service) gives the SDK its application context

    public void a(final b_2 listener) {
        attach(listener);
        mAccountListeners.add(listener);
    }

    public void b(final d_2 listener) {
        attach(listener);
        mMqttListeners.add(listener);
    }

    public void c(final a listener) {
        attach(listener);
        mRequestListeners.add(listener);
    }

    /** Lets the listener go from all three lists. */
    public void i(final Object listener) {
        mAccountListeners.remove(listener);
        mMqttListeners.remove(listener);
        mRequestListeners.remove(listener);
    }

    private void attach(final Object owner) {
        if (mContext != null || !(owner instanceof Context))
            return;
        final Context application = ((Context) owner).getApplicationContext();
        mContext = application != null ? application : (Context) owner;
        mPreferences = mContext.getSharedPreferences("gateway_sdk", Context.MODE_PRIVATE);
        mLog = new GatewayLog(mContext);
        mCloud = CloudStandIn.of(mContext);
        mTenant = GSON.fromJson(mPreferences.getString("tenant", null), Tenant.class);
        mGateway = GSON.fromJson(mPreferences.getString("gateway", null), Gateway.class);
        mSessionId = mLog.lastSession();
    }

    // ---- Account and gateway

    /** Signs in; onSignInSuccess or onSignInFailed(message) follows. */
    public void a(final Context context, final String user, final String password) {
        attach(context);
        mHandler.post(() -> {
            final String token;
            try {
                token = mCloud.signIn(user, password);
            } catch (final SecurityException ex) {
                each(mAccountListeners, listener -> listener.onSignInFailed(ex.getMessage()));
                return;
            }
            if (!user.equals(mPreferences.getString("user", null)))
                keep(null);
            mTenant = mCloud.getTenant(token);
            mPreferences.edit().putString("user", user).putString("token", token).putString("tenant", GSON.toJson(mTenant)).apply();
            each(mAccountListeners, b_2::onSignInSuccess);
        });
    }

    /** Whether this user's session is kept from an earlier sign-in. */
    public boolean a(final Context context, final String user) {
        attach(context);
        return user != null && user.equals(mPreferences.getString("user", null)) && mPreferences.getString("token", null) != null;
    }

    /** Signs out: disconnects, ends the session in the cloud, forgets it, the tenant and the gateway. */
    public void b(final Context context, final String user) {
        attach(context);
        d();
        mCloud.signOut(mPreferences.getString("token", null));
        f(context);
        d(context);
    }

    /** Forgets the kept session. */
    public void f(final Context context) {
        attach(context);
        mPreferences.edit().remove("user").remove("token").apply();
    }

    /** Forgets the kept tenant and gateway. */
    public void d(final Context context) {
        attach(context);
        mTenant = null;
        mPreferences.edit().remove("tenant").apply();
        keep(null);
    }

    /** Loads the user's gateway; onGatewayLoaded, onGatewayNotFound or onGatewayLoadingFailed follows. */
    public void c(final Context context, final String user) {
        attach(context);
        mLoading = true;
        mHandler.post(() -> {
            mLoading = false;
            final String token = mPreferences.getString("token", null);
            if (user == null || !user.equals(mCloud.userOf(token))) {
                each(mAccountListeners, listener -> listener.onGatewayLoadingFailed("Not signed in"));
                return;
            }
            keep(mCloud.findGateway(token));
            each(mAccountListeners, mGateway != null ? b_2::onGatewayLoaded : b_2::onGatewayNotFound);
        });
    }

    /** Registers the user's gateway; onGatewayRegistered or onGatewayLoadingFailed follows. */
    public void e(final Context context) {
        attach(context);
        mRegistering = true;
        mHandler.post(() -> {
            mRegistering = false;
            final Gateway gateway = mCloud.registerGateway(mPreferences.getString("token", null));
            if (gateway == null) {
                each(mAccountListeners, listener -> listener.onGatewayLoadingFailed("Not signed in"));
                return;
            }
            keep(gateway);
            each(mAccountListeners, listener -> listener.onGatewayRegistered(gateway.getId(), gateway.getName()));
        });
    }

    private void keep(final Gateway gateway) {
        mGateway = gateway;
        mPreferences.edit().putString("gateway", gateway != null ? GSON.toJson(gateway) : null).apply();
    }

    public boolean i() {
        return mRegistering;
    }

    public boolean j() {
        return mGateway != null;
    }

    public boolean k() {
        return mLoading;
    }

    public Tenant a() {
        return mTenant;
    }

    public Gateway b() {
        return mGateway;
    }

    /** The gateway's name, empty without one. */
    public String c() {
        return mGateway != null && mGateway.getName() != null ? mGateway.getName() : "";
    }

    /** Forgets the gateway after the cloud deleted it, closing its link. */
    public void m() {
        d();
        keep(null);
    }

    // ---- MQTT

    /** Connects: onMqttClientConnecting, then onMqttClientConnected (ConnectionLost when refused). */
    public void g(final Context context) {
        attach(context);
        if (mConnecting || mConnected)
            return;
        mConnecting = true;
        post(mMqttListeners, d_2::onMqttClientConnecting);
        mHandler.post(this::completeConnection);
    }

    private void completeConnection() {
        if (!mConnecting)
            return;
        mConnecting = false;
        final Gateway gateway = mCloud.connect(mPreferences.getString("token", null), mClient, this::onLinkLost);
        if (gateway == null) {
            write(null, "Connection refused", "No gateway of this account is known at " + mMqttEndpoint);
            each(mMqttListeners, d_2::onMqttClientConnectionLost);
            return;
        }
        keep(gateway);
        mConnected = true;
        mSessionId = mLog.openSession();
        write(null, "Connected", "Connected to " + mMqttEndpoint + " as gateway " + gateway.getId());
        each(mMqttListeners, d_2::onMqttClientConnected);
        publish("State requested", event("getState", null));
    }

    /** The broker dropped the link unasked: onMqttClientReconnecting, then a connection as g(context) makes after a retry delay. */
    private void onLinkLost() {
        mConnected = false;
        mConnecting = true;
        write(null, "Connection dropped", "The link to " + mMqttEndpoint + " dropped; reconnecting");
        post(mMqttListeners, d_2::onMqttClientReconnecting);
        mHandler.postDelayed(this::completeConnection, 1000);
    }

    /** Disconnects; onMqttClientConnectionLost follows. Does nothing when not connected. */
    public void d() {
        if (!mConnecting && !mConnected)
            return;
        mConnecting = false;
        if (mConnected) {
            mConnected = false;
            mCloud.disconnect(mClient);
            write(null, "Disconnected", "Disconnected from " + mMqttEndpoint);
        }
        post(mMqttListeners, d_2::onMqttClientConnectionLost);
    }

    /** Stops taking the cloud's requests, before a disconnect. */
    public void l() {
        if (mConnected) {
            mCloud.unsubscribe(mClient);
            write(null, "Unsubscribed", "No more requests are taken from " + mMqttEndpoint);
        }
    }

    private void onRequest(final String json) {
        final Message m = GSON.fromJson(json, Message.class);
        write(m.address, "Received: " + m.request, json);
        final Consumer<a> call;
        switch (m.request) {
            case "desiredConnections":
                call = listener -> listener.onDesiredStateRequestReceived(m.desiredConnections);
                break;
            case "getAccepted":
                call = listener -> listener.onGetAcceptedRequestReceived(m.desiredConnections);
                break;
            case "scan":
                call = listener -> listener.onScanRequestReceived(m.timeout, m.scanMode, m.matchMode, m.scanReporting, m.rssi,
                        String.valueOf(m.name));
                break;
            case "discover":
                call = listener -> listener.onDeviceDiscoverRequestReceived(m.address);
                break;
            case "characteristicRead":
                call = listener -> listener.onCharacteristicValueReadRequestReceived(m.address, m.serviceUuid, m.characteristicUuid);
                break;
            case "characteristicWrite":
                call = listener -> listener.onCharacteristicValueWriteRequestReceived(m.address, m.serviceUuid, m.characteristicUuid, m.value);
                break;
            case "descriptorRead":
                call = listener -> listener.onDescriptorValueReadRequestReceived(m.address, m.serviceUuid, m.characteristicUuid,
                        m.descriptorUuid);
                break;
            case "descriptorWrite":
                call = listener -> listener.onDescriptorValueWriteRequestReceived(m.address, m.serviceUuid, m.characteristicUuid,
                        m.descriptorUuid, m.value);
                break;
            case "gatewayNameChanged":
                keep(mGateway.name(m.name));
                post(mAccountListeners, listener -> listener.onGatewayNameChanged(m.name));
                return;
            case "deleteGateway":
                call = a::onDeleteGatewayRequestReceived;
                break;
            default:
                return;
        }
        post(mRequestListeners, call);
    }

    // ---- Reports to the cloud

    public void a(final BluetoothDevice device) {
        publish(DEVICE_CONNECTED, device("deviceConnected", device));
    }

    /** The device disconnected or its link was lost. */
    public void b(final BluetoothDevice device) {
        publish(DEVICE_DISCONNECTED, device("deviceDisconnected", device));
    }

    public void c(final BluetoothDevice device) {
        publish("Device not ready", device("deviceNotReady", device));
    }

    /** The desired connections are settled. */
    public void f() {
        publish("Desired connections settled", event("desiredConnectionsSettled", null));
    }

    public void a(final String errorMessage, final int code) {
        final Message m = event("error", null);
        m.message = errorMessage;
        m.code = code;
        publish("Error", m);
    }

    public void a(final String address, final BluetoothGattCharacteristic characteristic) {
        publish("Characteristic read", characteristic("characteristicRead", address, characteristic));
    }

    public void b(final String address, final BluetoothGattCharacteristic characteristic) {
        publish("Characteristic written", characteristic("characteristicWrite", address, characteristic));
    }

    public void c(final String address, final BluetoothGattCharacteristic characteristic) {
        publish("Characteristic changed", characteristic("characteristicNotification", address, characteristic));
    }

    public void a(final String address, final BluetoothGattDescriptor descriptor) {
        publish("Descriptor read", descriptor("descriptorRead", address, descriptor));
    }

    public void b(final String address, final BluetoothGattDescriptor descriptor) {
        publish("Descriptor written", descriptor("descriptorWrite", address, descriptor));
    }

    /** A scan result; a null result with timedOut true ends the scan. */
    public void a(final l result, final boolean timedOut) {
        final Message m = result != null ? scanned(result) : event(null, null);
        m.event = "scanResult";
        m.timedOut = timedOut;
        publish(result != null ? "Scan result" : "Scan ended", m);
    }

    public void a(final HashMap<BluetoothDevice, l> results) {
        final Message m = event("scanResults", null);
        m.devices = new ArrayList<>();
        for (final l result : results.values())
            m.devices.add(scanned(result));
        publish("Scan results", m);
    }

    /** The device's services, as discovered. */
    public void a(final BluetoothDevice device, final List<BluetoothGattService> services) {
        final Message m = device("servicesDiscovered", device);
        m.services = services(services);
        publish("Services discovered", m);
    }

    /** The answer to a discover request. */
    public void a(final String address, final List<BluetoothGattService> services, final boolean linkLossOccurred) {
        final Message m = event("discoverResult", address);
        m.services = services(services);
        m.linkLossOccurred = linkLossOccurred;
        publish("Discover result", m);
    }

    private void publish(final String label, final Message message) {
        final String json = GSON.toJson(message);
        write(message.address, mConnected ? label : label + " (not sent)", json);
        if (mConnected)
            mCloud.publish(mClient, json);
    }

    // ---- The gateway log

    public String e() {
        return mSessionId;
    }

    public Cursor c(final String sessionId) {
        return mLog.rows(sessionId, 0);
    }

    /** The session's rows after the given row. */
    public Cursor b(final String sessionId, final int rowId) {
        return mLog.rows(sessionId, rowId);
    }

    public Cursor g() {
        return mLog.sessions();
    }

    /** The sessions that logged something about the device, from the offset on. */
    public Cursor c(final String deviceAddress, final int offset) {
        return mLog.sessions(deviceAddress, offset);
    }

    public boolean h() {
        mLog.clear();
        mSessionId = mConnected ? mLog.openSession() : null;
        refresh();
        return true;
    }

    /** How often the device connected. */
    public int d(final String deviceAddress) {
        return mLog.count(deviceAddress, DEVICE_CONNECTED);
    }

    /** How often the device disconnected or lost its link. */
    public int e(final String deviceAddress) {
        return mLog.count(deviceAddress, DEVICE_DISCONNECTED);
    }

    private void write(final String address, final String event, final String description) {
        if (mSessionId == null)
            mSessionId = mLog.openSession();
        mLog.write(mSessionId, address, event, description);
        refresh();
    }

    private void refresh() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("EXTRA_DATA_REFRESH_DB"));
    }

    // ---- Helpers

    private <T> void post(final List<T> listeners, final Consumer<T> call) {
        mHandler.post(() -> each(listeners, call));
    }

    private static <T> void each(final List<T> listeners, final Consumer<T> call) {
        for (final T listener : listeners)
            call.accept(listener);
    }

    private static Message event(final String kind, final String address) {
        final Message m = new Message();
        m.event = kind;
        m.address = address;
        return m;
    }

    private static Message device(final String kind, final BluetoothDevice device) {
        final Message m = event(kind, device.getAddress());
        try {
            m.name = device.getName();
        } catch (final SecurityException ex) {
            // Without the Bluetooth connect permission the name stays out.
        }
        return m;
    }

    private static Message scanned(final l result) {
        final Message m = event(null, result.a().getAddress());
        m.name = result.b() != null ? result.b().b() : null;
        m.rssi = result.c();
        return m;
    }

    private static Message characteristic(final String kind, final String address, final BluetoothGattCharacteristic characteristic) {
        final Message m = event(kind, address);
        m.serviceUuid = characteristic.getService() != null ? characteristic.getService().getUuid() : null;
        m.characteristicUuid = characteristic.getUuid();
        m.value = characteristic.getValue();
        return m;
    }

    private static Message descriptor(final String kind, final String address, final BluetoothGattDescriptor descriptor) {
        final Message m = descriptor.getCharacteristic() != null
                ? characteristic(kind, address, descriptor.getCharacteristic()) : event(kind, address);
        m.descriptorUuid = descriptor.getUuid();
        m.value = descriptor.getValue();
        return m;
    }

    private static JsonArray services(final List<BluetoothGattService> services) {
        final JsonArray array = new JsonArray();
        for (final BluetoothGattService service : services != null ? services : new ArrayList<BluetoothGattService>()) {
            final JsonArray characteristics = new JsonArray();
            for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                final JsonArray descriptors = new JsonArray();
                for (final BluetoothGattDescriptor descriptor : characteristic.getDescriptors())
                    descriptors.add(descriptor.getUuid().toString());
                final JsonObject item = new JsonObject();
                item.addProperty("uuid", characteristic.getUuid().toString());
                item.addProperty("properties", characteristic.getProperties());
                item.add("descriptors", descriptors);
                characteristics.add(item);
            }
            final JsonObject item = new JsonObject();
            item.addProperty("uuid", service.getUuid().toString());
            item.add("characteristics", characteristics);
            array.add(item);
        }
        return array;
    }
}
