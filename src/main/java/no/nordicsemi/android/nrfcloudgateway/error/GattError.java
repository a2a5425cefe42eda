package no.nordicsemi.android.nrfcloudgateway.error;

/**
 * Names the status codes reported by GATT callbacks: the ATT and stack statuses, and the reasons
 * a link is terminated with.
 */
public final class GattError {

    private GattError() {
    }

    /**
     * @param error a GATT status code, e.g. 0x85 from a failed connection
     * @return its name, e.g. "GATT ERROR", or "UNKNOWN (code)"
     */
    public static String parse(final int error) {
        switch (error) {
            case 0x0000: return "GATT SUCCESS";
            case 0x0001: return "GATT INVALID HANDLE";
            case 0x0002: return "GATT READ NOT PERMITTED";
            case 0x0003: return "GATT WRITE NOT PERMITTED";
            case 0x0004: return "GATT INVALID PDU";
            case 0x0005: return "GATT INSUFFICIENT AUTHENTICATION";
            case 0x0006: return "GATT REQUEST NOT SUPPORTED";
            case 0x0008: return "GATT INSUFFICIENT AUTHORIZATION / CONNECTION TIMEOUT";
            case 0x000a: return "GATT ATTRIBUTE NOT FOUND";
            case 0x000d: return "GATT INVALID ATTRIBUTE LENGTH";
            case 0x000f: return "GATT INSUFFICIENT ENCRYPTION";
            case 0x0013: return "GATT CONNECTION TERMINATED BY PEER USER";
            case 0x0016: return "GATT CONNECTION TERMINATED BY LOCAL HOST";
            case 0x0022: return "GATT LMP RESPONSE TIMEOUT";
            case 0x003e: return "GATT CONNECTION FAILED TO BE ESTABLISHED";
            case 0x0080: return "GATT NO RESOURCES";
            case 0x0081: return "GATT INTERNAL ERROR";
            case 0x0082: return "GATT WRONG STATE";
            case 0x0084: return "GATT BUSY";
            case 0x0085: return "GATT ERROR";
            case 0x0087: return "GATT ILLEGAL PARAMETER";
            case 0x0089: return "GATT AUTH FAIL";
            case 0x008e: return "GATT NOT ENCRYPTED";
            case 0x008f: return "GATT CONGESTED";
            case 0x0101: return "GATT FAILURE";
            default: return "UNKNOWN (" + error + ")";
        }
    }
}
