package no.nordicsemi.android.iris.api;

/**
 * One entry of a device's event history in the cloud. Only the type is used here.
 */
public class DeviceEvent {
}
