/*
 * Stands in for the gateway SDK's listener of sign-in and gateway events (the SDK is not served
 * for this project). Callbacks arrive on the main thread.
 */
package no.nordicsemi.android.iris;

public interface b_2 {

    void onSignInSuccess();

    void onSignInFailed(String message);

    void onGatewayNotFound();

    void onGatewayLoaded();

    void onGatewayLoadingFailed(String message);

    void onGatewayRegistered(String gatewayId, String gatewayName);

    void onGatewayNameChanged(String newName);
}
