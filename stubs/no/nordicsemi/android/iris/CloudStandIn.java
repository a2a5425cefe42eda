/*
 * Stands in for the cloud the gateway SDK talks to (its REST API, its MQTT broker and the shadow
 * holding a gateway's desired connections) and for its sign-in service: servers not served for this
 * project, answered here in-process with no network. One cloud per application; its state (sessions,
 * each user's gateway, each gateway's desired connections) is kept in the SharedPreferences file
 * "cloud_stand_in". Any user signs in with a password that is not empty.
 *
 * A test, a try or the README's example plays the cloud's side with the public methods, e.g.
 *   CloudStandIn.of(context).sendDesiredConnections("AA:BB:CC:DD:EE:FF");
 * Each request goes to the connected gateway at once; the SDK logs it and hands it to its listeners
 * on the main looper. getPublishedMessages() gives what the gateway sent.
 */
package no.nordicsemi.android.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import no.nordicsemi.android.iris.api.DeviceAddress;
import no.nordicsemi.android.iris.api.Gateway;
import no.nordicsemi.android.iris.api.Tenant;
import no.nordicsemi.android.iris.c.n;

public final class CloudStandIn {

    private static final Map<Context, CloudStandIn> sClouds = new WeakHashMap<>();

    private final SharedPreferences mStore;
    private final List<String> mPublished = new ArrayList<>();
    private Consumer<String> mClient;
    private Runnable mLinkLost;
    private String mUser;
    private String mGatewayId;
    private boolean mSubscribed;

    private CloudStandIn(final Context context) {
        mStore = context.getSharedPreferences("cloud_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized CloudStandIn of(final Context context) {
        final Context application = context.getApplicationContext();
        CloudStandIn cloud = sClouds.get(application);
        if (cloud == null)
            sClouds.put(application, cloud = new CloudStandIn(application));
        return cloud;
    }

    // ---- Sign-in service and REST API, for the SDK

    /** A session token; a SecurityException with the message to show when refused. */
    String signIn(final String user, final String password) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password))
            throw new SecurityException("Incorrect username or password.");
        final String token = UUID.randomUUID().toString();
        mStore.edit().putString("token:" + token, user).apply();
        return token;
    }

    void signOut(final String token) {
        mStore.edit().remove("token:" + token).apply();
    }

    /** The user the token was given to, or null. */
    String userOf(final String token) {
        return mStore.getString("token:" + token, null);
    }

    Tenant getTenant(final String token) {
        return new Tenant().id(UUID.nameUUIDFromBytes(String.valueOf(userOf(token)).getBytes()).toString());
    }

    Gateway findGateway(final String token) {
        return gatewayOf(userOf(token));
    }

    private Gateway gatewayOf(final String user) {
        return e_2.GSON.fromJson(mStore.getString("gateway:" + user, null), Gateway.class);
    }

    /** Registers the user's gateway, or gives the one registered; null for an unknown token. */
    Gateway registerGateway(final String token) {
        final String user = userOf(token);
        Gateway gateway = findGateway(token);
        if (user != null && gateway == null) {
            final String id = UUID.randomUUID().toString();
            gateway = new Gateway().id(id).name("Gateway " + id.substring(0, 4).toUpperCase()).connected(false);
            keep(user, gateway);
        }
        return gateway;
    }

    private void keep(final String user, final Gateway gateway) {
        mStore.edit().putString("gateway:" + user, e_2.GSON.toJson(gateway)).apply();
    }

    // ---- MQTT broker, for the SDK

    /** Connects the user's gateway, subscribed to its requests; null (refused) without one. linkLost runs when the link drops. */
    Gateway connect(final String token, final Consumer<String> client, final Runnable linkLost) {
        final Gateway gateway = findGateway(token);
        if (gateway == null)
            return null;
        mUser = userOf(token);
        keep(mUser, gateway.lastSeen(new Date()).connected(true));
        mClient = client;
        mLinkLost = linkLost;
        mGatewayId = gateway.getId();
        mSubscribed = true;
        return gateway;
    }

    void unsubscribe(final Consumer<String> client) {
        if (client == mClient)
            mSubscribed = false;
    }

    void disconnect(final Consumer<String> client) {
        if (client == mClient)
            mClient = null;
    }

    /** A message from the gateway. Asked for its state, the shadow answers with the desired connections. */
    void publish(final Consumer<String> client, final String json) {
        if (client != mClient)
            return;
        mPublished.add(json);
        if ("getState".equals(e_2.GSON.fromJson(json, e_2.Message.class).event)) {
            final e_2.Message answer = request("getAccepted");
            answer.desiredConnections = desired();
            send(answer);
        }
    }

    private List<n> desired() {
        return e_2.GSON.fromJson(mStore.getString("desired:" + mGatewayId, "[]"), new TypeToken<List<n>>() {
        }.getType());
    }

    // ---- The cloud's side, for tests, tries and the README. Each send is false when no gateway takes requests.

    public boolean isGatewayConnected() {
        return mClient != null && mSubscribed;
    }

    /** The messages the gateway published, oldest first. */
    public List<String> getPublishedMessages() {
        return new ArrayList<>(mPublished);
    }

    /** Keeps these devices as the gateway's desired connections and sends them. */
    public boolean sendDesiredConnections(final String... addresses) {
        if (!isGatewayConnected())
            return false;
        final e_2.Message m = request("desiredConnections");
        m.desiredConnections = new ArrayList<>();
        for (final String address : addresses)
            m.desiredConnections.add(new n("device-" + UUID.nameUUIDFromBytes(address.getBytes()),
                    new DeviceAddress().address(address).type("public")));
        mStore.edit().putString("desired:" + mGatewayId, e_2.GSON.toJson(m.desiredConnections)).apply();
        return send(m);
    }

    /** A scan of timeout seconds; a null name sets no name filter. */
    public boolean sendScan(final int timeout, final int scanMode, final int matchMode, final int scanReporting, final int rssi,
                            final String name) {
        final e_2.Message m = request("scan");
        m.timeout = timeout;
        m.scanMode = scanMode;
        m.matchMode = matchMode;
        m.scanReporting = scanReporting;
        m.rssi = rssi;
        m.name = name;
        return send(m);
    }

    public boolean sendDiscover(final String address) {
        return send(device("discover", address, null, null, null, null));
    }

    public boolean sendCharacteristicRead(final String address, final UUID service, final UUID characteristic) {
        return send(device("characteristicRead", address, service, characteristic, null, null));
    }

    public boolean sendCharacteristicWrite(final String address, final UUID service, final UUID characteristic, final byte[] value) {
        return send(device("characteristicWrite", address, service, characteristic, null, value));
    }

    public boolean sendDescriptorRead(final String address, final UUID service, final UUID characteristic, final UUID descriptor) {
        return send(device("descriptorRead", address, service, characteristic, descriptor, null));
    }

    public boolean sendDescriptorWrite(final String address, final UUID service, final UUID characteristic, final UUID descriptor,
                                       final byte[] value) {
        return send(device("descriptorWrite", address, service, characteristic, descriptor, value));
    }

    /** Renames the connected gateway in the cloud and tells it its new name. */
    public boolean renameGateway(final String name) {
        if (!isGatewayConnected())
            return false;
        keep(mUser, gatewayOf(mUser).name(name));
        final e_2.Message m = request("gatewayNameChanged");
        m.name = name;
        return send(m);
    }

    /** Drops the connected gateway's link, as a broker losing it would, without a disconnect being asked for. */
    public boolean dropGatewayLink() {
        if (mClient == null)
            return false;
        mClient = null;
        mLinkLost.run();
        return true;
    }

    /** Deletes the connected gateway in the cloud and tells it so. */
    public boolean sendDeleteGateway() {
        if (!isGatewayConnected())
            return false;
        mStore.edit().remove("desired:" + mGatewayId).remove("gateway:" + mUser).apply();
        return send(request("deleteGateway"));
    }

    private static e_2.Message request(final String kind) {
        final e_2.Message m = new e_2.Message();
        m.request = kind;
        return m;
    }

    private static e_2.Message device(final String kind, final String address, final UUID service, final UUID characteristic,
                                      final UUID descriptor, final byte[] value) {
        final e_2.Message m = request(kind);
        m.address = address;
        m.serviceUuid = service;
        m.characteristicUuid = characteristic;
        m.descriptorUuid = descriptor;
        m.value = value;
        return m;
    }

    private boolean send(final e_2.Message message) {
        if (!isGatewayConnected())
            return false;
        mClient.accept(e_2.GSON.toJson(message));
        return true;
    }
}
