package obrevia.ie.firmwareupdater.stubs;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Robolectric glue (registered in robolectric.properties): a discovery started by the app is
 * answered with ACTION_FOUND for each McuStandIn in range.
 */
@Implements(BluetoothAdapter.class)
public class McuAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        if (started) {
            McuRadio.answerDiscovery();
        }
        return started;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }
}
