/*
 * Stands in for the gateway SDK's shared constants (the SDK is not served for this project): the
 * date format of the gateway's times and the SDK's log tag.
 */
package no.nordicsemi.android.iris.e;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class e {
    /** Format of gateway times and of the gateway log's session names. */
    public static final DateFormat a_4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Log tag. */
    public static final String b = "GatewaySdk";

    private e() {
    }
}
