/*
 * Static helpers: they read and write the user's email and the background-connection flag in the
 * default shared preferences, build intent filters for local broadcasts, check network
 * connectivity, format millisecond timestamps and test the platform version. None keeps state of
 * its own; every stored value lives in the preferences returned by prefs.
 */
package no.nordicsemi.android.nrfcloudgateway.utility;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and the service: stored settings, intent filters, connectivity and
 * formatting.
 */
public class Utils {
    /** Key of the log level spinner's position in the default preferences. */
    public static final String PREFS_MIN_LEVEL = "PREFS_MIN_LEVEL";
    private static final String PREFS_USERNAME = "PREFS_USERNAME";
    private static final String PREFS_BACKGROUND_CONNECTIVITY = "PREFS_BACKGROUND_CONNECTIVITY";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Utils() {
    }

    /**
     * Every preference read and write goes through this one default file, so a value saved from
     * one screen is seen by the others.
     */
    private static SharedPreferences prefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Stores the signed-in user's email; null removes it. */
    public static void saveUsername(final Context context, final String username) {
        // apply writes to disk later but updates the in-memory copy at once, so a following
        // getUsername already sees the new value.
        prefs(context).edit().putString(PREFS_USERNAME, username).apply();
    }

    /** The stored user's email, or null when nobody has signed in. */
    public static String getUsername(final Context context) {
        return prefs(context).getString(PREFS_USERNAME, null);
    }

    public static void saveBackgroundConnectivityState(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(PREFS_BACKGROUND_CONNECTIVITY, enabled).apply();
    }

    public static boolean getBackgroundConnectivityState(final Context context) {
        // Off until a choice has been saved.
        return prefs(context).getBoolean(PREFS_BACKGROUND_CONNECTIVITY, false);
    }

    /** The device broadcasts DevicesFragment handles. */
    public static IntentFilter createBleIntentFilter() {
        return createFilter("BROADCAST_CONNECTION_STATE", "DEVICE_READY", "BROADCAST_SERVICES_DISCOVERED",
                "BROADCAST_BOND_STATE", "BROADCAST_ERROR", "BROADCAST_BATTERY_LEVEL", "BROADCAST_RSSI",
                "BROADCAST_DESIRED_CONNECTIONS");
    }

    /** The cloud state broadcasts of CloudGatewayService. */
    public static IntentFilter createIrisIntentFilter() {
        return createFilter("ACTION_SIGN_IN_SUCCESS", "ACTION_SIGN_IN_FAILED", "ACTION_NO_GATEWAY_REGISTERED",
                "ACTION_GATEWAY_LOADED", "ACTION_GATEWAY_LOADING_FAILED", "ACTION_GATEWAY_REGISTERED",
                "ACTION_GATEWAY_NAME_CHANGED", "ACTION_GATEWAY_DELETED", "ACTION_MQTT_CLIENT_CONNECTING",
                "ACTION_MQTT_CLIENT_CONNECTED", "ACTION_MQTT_CLIENT_RECONNECTING", "ACTION_MQTT_CLIENT_DISCONNECTED");
    }

    /**
     * Matches on action only, since no category or data is added.
     */
    private static IntentFilter createFilter(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions)
            filter.addAction(action);
        return filter;
    }

    public static boolean isInternetConnectivityAvailable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Formats a timestamp given in milliseconds since the epoch; any other text is returned as is.
     */
    public static String formatTimestamp(final Context context, final String timestamp) {
        try {
            // Builds a new formatter on each call, since SimpleDateFormat keeps mutable state, and
            // formats in the device's default time zone; e.g. "1500" in UTC gives "1970-01-01
            // 00:00:01.500". Null and numbers beyond the long range also throw
            // NumberFormatException and come back unchanged.
            return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date(Long.parseLong(timestamp)));
        } catch (final NumberFormatException e) {
            return timestamp;
        }
    }

    public static boolean checkIfVersionIsKitkatOrAbove() {
        // KITKAT is API level 19.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean checkIfVersionIsOreoOrAbove() {
        // O is API level 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
