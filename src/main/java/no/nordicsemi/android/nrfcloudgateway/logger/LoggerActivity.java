/*
 * Hosts the device log screen, reads the target device and its name from the launching intent, and
 * hands them to the log fragment through LogFragmentListener.
 */
package no.nordicsemi.android.nrfcloudgateway.logger;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import no.nordicsemi.android.nrfcloudgateway.R;

public class LoggerActivity extends AppCompatActivity implements BLELogFragment.LogFragmentListener {
    private BluetoothDevice mDevice;
    private String mDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Read before setContentView, so both are already set if inflating the layout attaches a
        // fragment that asks for them.
        mDevice = getIntent().getParcelableExtra("EXTRA_DEVICE");
        mDeviceName = getIntent().getStringExtra("EXTRA_DATA");

        setContentView(R.layout.activity_logger);
    }

    @Override
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                break;

        }
        // Returns true for every item, so all menu selections count as handled even when nothing
        // is done.
        return true;
    }
}
