/*
 * Stands in for the gateway SDK's listener of the requests the cloud sends the gateway (the SDK is
 * not served for this project). Callbacks arrive on the main thread.
 */
package no.nordicsemi.android.iris.d;

import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.iris.c.n;

public interface a {

    /** The cloud changed the devices it wants the gateway connected to. */
    void onDesiredStateRequestReceived(List<n> desiredConnections);

    /** The desired connections the cloud holds, sent in answer once the gateway connects. */
    void onGetAcceptedRequestReceived(List<n> desiredConnections);

    /**
     * A scan for timeout seconds. The name filter is the string "null" when the cloud gave none.
     */
    void onScanRequestReceived(int timeout, int scanMode, int matchMode, int scanReporting, int rssi, String deviceName);

    void onDeviceDiscoverRequestReceived(String deviceAddress);

    void onCharacteristicValueReadRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid);

    void onCharacteristicValueWriteRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, byte[] value);

    void onDescriptorValueReadRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid);

    void onDescriptorValueWriteRequestReceived(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value);

    void onDeleteGatewayRequestReceived();
}
