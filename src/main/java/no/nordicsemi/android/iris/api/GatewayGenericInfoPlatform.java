package no.nordicsemi.android.iris.api;

/**
 * The platform the gateway runs on. Only the type is used here.
 */
public class GatewayGenericInfoPlatform {
}
