/*
 * Starts a bond with a device and answers the system's pairing request for that device with a
 * PIN. The receiver is registered from the start of the bond until the bond ends (bonded or
 * failed) or unregister is called.
 */
package com.weldalia.rpcgatt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.charset.StandardCharsets;

public class BondingRequestReceiver extends BroadcastReceiver {

    private final Context mContext;
    private BluetoothDevice mDevice;
    private String mPin;
    private boolean mRegistered = false;

    public BondingRequestReceiver(Context context) {
        mContext = context;
    }

    /**
     * Bonds with the device. A null PIN leaves the pairing request to the system.
     */
    public void bondWithDevice(BluetoothDevice device, String pin) {
        mDevice = device;
        mPin = pin;

        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(this, filter);
            mRegistered = true;
        }

        BleUtils.logData("Bonding with " + device.getAddress() + (pin != null ? " using the given PIN" : ""));
        device.createBond();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null || mDevice == null || !device.getAddress().equalsIgnoreCase(mDevice.getAddress())) return;

        if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            if (mPin == null) return;

            BleUtils.logData("Pairing request from " + device.getAddress() + ", answering with the PIN");
            device.setPin(mPin.getBytes(StandardCharsets.UTF_8));
            // Keeps the system's own pairing dialog away
            if (isOrderedBroadcast()) abortBroadcast();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bondState != BluetoothDevice.BOND_BONDING) unregister();
        }
    }

    public void unregister() {
        if (!mRegistered) return;
        mRegistered = false;
        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }
}
