// Stand-in for the maker's BLE scanner library (not served): the advertising record of a result.
package no.nordicsemi.android.b.a.a;

public class k {
    private final String mName;

    k(final String name) {
        mName = name;
    }

    /** The advertised local name, or null. */
    public String b() {
        return mName;
    }
}
