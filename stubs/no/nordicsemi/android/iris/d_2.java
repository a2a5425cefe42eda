/*
 * Stands in for the gateway SDK's listener of the MQTT client's connection state (the SDK is not
 * served for this project). Callbacks arrive on the main thread.
 */
package no.nordicsemi.android.iris;

public interface d_2 {

    void onMqttClientConnecting();

    void onMqttClientConnected();

    void onMqttClientReconnecting();

    void onMqttClientConnectionLost();
}
