package no.nordicsemi.android.iris.api;

/**
 * Versions the gateway reports about itself. Only the type is used here.
 */
public class GatewayGenericInfoVersions {
}
