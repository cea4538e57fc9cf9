/*
 * Wraps one Bluetooth LE GATT client connection in a bound Android service and turns each GATT
 * callback into a broadcast Intent, whose action string says what happened and whose extras carry
 * UUID, status, size or raw bytes. The owner binds through LocalBinder, calls initialize() once,
 * then connect(), and waits for the connected and services-discovered broadcasts before reading,
 * writing, enabling notifications or requesting an MTU. Three Handler-posted timeouts guard steps
 * that may never report back: connecting, service discovery and a characteristic write. The
 * matching callback clears each one; otherwise it fires, tears down the client where the step
 * needs it, and broadcasts a timeout action. The callback, the public calls and the timeouts all
 * share mBluetoothGatt, which close() releases and nulls.
 */
package com.weldalia.rpcgatt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import cloud.elrarex.bledebug.Utils;
import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one GATT client at a time in mBluetoothGatt; every GATT-facing method returns
 * early, or returns false or an empty list, while it is null.
 */
public class BleService extends Service {
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Created in initialize() on the calling thread's looper, so all three timeout runnables run
     * on that thread; the queue methods use it unguarded, so initialize() must come first.
     */
    private Handler mHandler;

    /**
     * Milliseconds before an unanswered connect is abandoned; 11000 by default, and
     * onConnectionStateChange sets it back to 11000 on each connection, so a value from
     * setConnectTimeout lasts only until the next connect succeeds.
     */
    private long connectTimeout = 11000;
    // -666 matches no BluetoothProfile state, so the first connection callback always gets past
    // the duplicate check. connect() sets it back, as a closed client reports no disconnect.
    private int lastKnownConnectionState = -666;
    /**
     * Fires when no connection state change arrives in time: it drops the pending client and
     * releases it with close(), then broadcasts the timeout even when no client was left.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BleUtils.logData("CONNECTION TIMEOUT FIRED!!");
            if(mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                close();
            }
            broadcastUpdate(ACTION_GATT_CONNECT_TIMEOUT);
        }
    };
    /**
     * Same teardown as the connect timeout, armed once a connection is up and cleared by
     * onServicesDiscovered.
     */
    private final Runnable servicesDiscoveryTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BleUtils.logData("SERVICES DISCOVERY TIMEOUT FIRED!!");
            if(mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                close();
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT);
        }
    };

    /**
     * Action strings for the broadcasts this service sends; receivers filter on these exact
     * values.
     */
    public final static String ACTION_GATT_CONNECTED = "cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "cloud.elrarex.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CHARACTERISTIC_WRITTEN = "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITTEN";
    public final static String ACTION_GATT_CHARACTERISTIC_WRITE_ERROR = "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_ERROR";
    public final static String ACTION_GATT_CHARACTERISTIC_READ = "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_READ";
    public final static String ACTION_GATT_CHARACTERISTIC_CHANGED = "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_CHANGED";
    public final static String ACTION_GATT_MTU_CHANGED = "cloud.elrarex.bluetooth.le.MTU_CHANGED";
    public final static String ACTION_GATT_CONNECT_TIMEOUT = "cloud.elrarex.bluetooth.le.ACTION_GATT_CONNECT_TIMEOUT";
    public final static String ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT = "cloud.elrarex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT";
    public final static String ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT = "cloud.elrarex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT";

    /**
     * Extra keys; which of them an Intent carries depends on the broadcastUpdate overload that
     * built it.
     */
    public final static String ACTION_DATA_AVAILABLE = "cloud.elrarex.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_UUID = "cloud.elrarex.bluetooth.le.EXTRA_UUID";
    public final static String EXTRA_SIZE = "cloud.elrarex.bluetooth.le.EXTRA_SIZE";
    public final static String EXTRA_STATUS = "cloud.elrarex.bluetooth.le.EXTRA_STATUS";
    public final static String EXTRA_RAW_DATA = "cloud.elrarex.bluetooth.le.EXTRA_RAW_DATA";
    public final static String EXTRA_RAW_DATA_LENGTH = "cloud.elrarex.bluetooth.le.EXTRA_RAW_DATA_LENGTH";


    /**
     * Receives every event from the client that connect() opens and forwards it as a broadcast,
     * clearing the timeout that event answers.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Broadcasts the MTU in EXTRA_SIZE whatever the status, so a receiver cannot tell a
            // refused request from a granted one by this Intent alone.
            super.onMtuChanged(gatt, mtu, status);
            BleUtils.logData("MTU CHANGED TO " + mtu + " w/ STATUS " + status);
            broadcastUpdate(ACTION_GATT_MTU_CHANGED, mtu);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Repeated reports of the same state are dropped, so each transition broadcasts once.
            if ( lastKnownConnectionState == newState ) {
                return;
            }
            // Any state change, even an intermediate one such as connecting, counts as an answer
            // and cancels the connect timeout.
            queueConnectTimeoutRunnable(0);
            String intentAction;
            lastKnownConnectionState = newState;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                // Discovery starts right away; its boolean result is only logged, and the
                // discovery timeout below catches a discovery that never completes.
                BleUtils.logData("Connected to GATT server. Attempting to start service discovery: " +
                        mBluetoothGatt.discoverServices());

                // The discovery timeout reuses connectTimeout after it is reset, so it is always
                // 11000 ms.
                connectTimeout = 11000;
                queueServicesDiscoveryTimeout(connectTimeout);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                // A dropped link leaves neither timeout pending, so neither can fire later against
                // a newer connection.
                queueServicesDiscoveryTimeout(0);
                queueConnectTimeoutRunnable(0);
                BleUtils.logData("Disconnected from GATT server with status " +
                        status + ". Closing GATT... " + (gatt == null ? "" : gatt.getDevice()) );
                // A remote disconnect releases the client here, without waiting for the owner to
                // call close(). Only the connection that reported it is closed: a connect to the
                // next device may already be under way.
                if(gatt != null){
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                // Intermediate states such as connecting or disconnecting update
                // lastKnownConnectionState but send no broadcast.
                intentAction = "";
            }
            if (intentAction.length() > 0) {
                // The connected and disconnected broadcasts carry the GATT status in EXTRA_SIZE.
                broadcastUpdate(intentAction, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleUtils.logData("Services discovered: " + gatt.getServices().size() + ", status: " + status);
            // Clears both timeouts whatever the status, so a failed discovery is only logged and
            // sends no broadcast.
            queueServicesDiscoveryTimeout(0);
            queueConnectTimeoutRunnable(0);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                BleUtils.logData("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Failed reads are dropped silently; only a successful read broadcasts the UUID and
            // value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_CHARACTERISTIC_READ, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Any write result, success or failure, counts as the answer to the pending write:
            // this clears pendingWriteCharacteristic and cancels the 15000 ms write timeout.
            enqueueCharacteristicWriteWaitTimeout(null, 0);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITTEN, characteristic);
            } else {
                BleUtils.logData(" !!! FAILED TO WRITE CHARACTERISTIC " + characteristic.getUuid() + " (" + status + ")!!!");
                // The error broadcast carries the UUID and the GATT status, not the value.
                broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITE_ERROR, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            BleUtils.logData("onCharacteristicChanged!!!! " + characteristic.getUuid());
            // Notifications and indications arrive here once enabled with
            // setCharacteristicNotification; each broadcasts the UUID and the new value.
            broadcastUpdate(ACTION_GATT_CHARACTERISTIC_CHANGED, characteristic);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            BleUtils.logData("onReliableWriteCompleted() !!");
            super.onReliableWriteCompleted(gatt, status);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleUtils.logData("Descriptor READ: " + descriptor.toString());
            super.onDescriptorRead(gatt, descriptor, status);
        }
    };

    /**
     * Bare broadcast with no extras, used for discovery success and both connect-stage timeouts.
     */
    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Builds the write-error Intent: UUID plus status, with no raw data.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic,
                                 int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    /**
     * Copies the characteristic's UUID, value and value length into the Intent; used for reads,
     * writes, notifications and the write timeout.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_RAW_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_RAW_DATA_LENGTH, characteristic.getValue().length);
        sendBroadcast(intent);
    }

    /**
     * Single-integer broadcast used for the MTU and for connect and disconnect status.
     */
    private void broadcastUpdate(final String action, int value) {
        final Intent intent = new Intent(action);
        // This extra carries the negotiated MTU from onMtuChanged, or the status of a disconnect.
        intent.putExtra(EXTRA_SIZE, value);
        sendBroadcast(intent);
    }

    /**
     * For binding from the same process only: the owner casts the returned IBinder and calls
     * getService() to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding releases the GATT client, so a later rebind must call connect() again.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Returns false when Bluetooth is unavailable. The manager and handler are fetched only once,
     * but the adapter is re-read on each call.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mHandler = new Handler(Looper.myLooper());

            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                BleUtils.logData("Unable to initialize BluetoothManager.");

                return false;
            }
        }

        // A device without Bluetooth hardware has a manager but a null adapter; connect() then
        // refuses to run because mBluetoothAdapter stays null.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            BleUtils.logData("Unable to obtain a BluetoothAdapter.");

            return false;
        }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public boolean connect(final String address) {
        // Checking the adapter also ensures initialize() succeeded, which in turn makes mHandler
        // non-null for the timeout below.
        if (mBluetoothAdapter == null || address == null) {
            BleUtils.logData("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException on a malformed address; any exception is
        // turned into the device-not-found result.
        try {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e){
            mBluetoothDevice = null;
        }

        if (mBluetoothDevice == null) {
            BleUtils.logData("Device not found. Unable to connect.");
            return false;
        }

        BleUtils.logData("Attempting LE connection to " + address);
        lastKnownConnectionState = -666;
        // A direct connection (autoConnect false) forced onto the LE transport; the result comes
        // later in onConnectionStateChange.
        mBluetoothGatt = mBluetoothDevice.connectGatt(this,
                false,
                mGattCallback,
                BluetoothDevice.TRANSPORT_LE);

        // With the default, no state change within 11000 ms triggers connectTimeoutRunnable.
        queueConnectTimeoutRunnable(connectTimeout);

        return true;
    }

    /**
     * Read only by the next connect(); a connection that succeeds resets it to 11000.
     */
    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BleUtils.logData("BluetoothAdapter not initialized");
            return;
        }
        // Asynchronous: the disconnected callback follows, and that callback is where the client
        // gets closed.
        mBluetoothGatt.disconnect();
    }

    /**
     * Can be called more than once; after it, every GATT-facing method here returns early until
     * connect() runs again.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BleUtils.logData("BluetoothAdapter not initialized");
            return;
        }
        if (characteristic != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            BleUtils.logData("The characteristic I was asked to read was L.O.S.T.");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BleUtils.logData("BluetoothAdapter not initialized");
            return;
        }

        // This only turns on local delivery to onCharacteristicChanged; the result is logged, not
        // returned.
        boolean resp = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BleUtils.logData( "Enabling characteristic notifications for " + characteristic.getUuid() +  ": " + resp );
    }

    /**
     * Returns an empty list when there is no client; the list is only filled after the
     * services-discovered broadcast.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return new ArrayList<>();
        }
        return mBluetoothGatt.getServices();
    }

    @SuppressLint("MissingPermission")
    public void write(BluetoothGattCharacteristic characteristic, byte[] toWrite) {
        if (mBluetoothGatt == null) {
            return;
        }
        if (characteristic == null) {
            BleUtils.logData( "NO CH NO WR!!");
            return;
        }

        // Either write type is enough. For example, properties 0x08 (write) or 0x04 (write without
        // response) pass, while 0x02 (read only) is refused.
        if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0 &&
                (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0 ) {
            BleUtils. logData( "CAN NOT WRITE TO CHARACTERISTIC " + characteristic.getUuid());
            return;
        }

        // Extra logging for the OTA control characteristic only, compared case-insensitively
        // against its UUID string.
        if(ShellyBleOtaReadyDevice.UUID_OTA_CONTROL.equalsIgnoreCase(characteristic.getUuid().toString())) {
            BleUtils. logData("----------------------------------------------------------------------");
            BleUtils. logData("Writing Characteristic " + characteristic.getUuid() + "!!!!!!!!!!!");
            // Short payloads are logged in three forms; a payload of 100 bytes or more logs only
            // its length.
            if(toWrite.length < 100) {
                BleUtils. logData("INT: " + BleUtils.byteArrayToInt(toWrite));
                BleUtils. logData("HEX: " + Utils.bytesToHex(toWrite));
                BleUtils. logData("STR: " + new String(toWrite));
            } else {
                BleUtils. logData("LEN: " + toWrite.length);
            }
        }

        characteristic.setValue(toWrite);
        mBluetoothGatt.writeCharacteristic(characteristic);
        // Arms a 15000 ms wait for onCharacteristicWrite. A new write replaces the previous
        // pending one and its timer, so only the latest write is tracked.
        enqueueCharacteristicWriteWaitTimeout(characteristic, 15000);
    }

    /**
     * The write awaiting its callback; null once the callback has arrived.
     */
    private BluetoothGattCharacteristic pendingWriteCharacteristic;
    /**
     * A delay of zero or less only cancels the timer and stores the characteristic, and the null
     * passed from the write callback clears it.
     */
    private void enqueueCharacteristicWriteWaitTimeout(
            BluetoothGattCharacteristic pendingWriteCharacteristic, int delay) {
        this.pendingWriteCharacteristic = pendingWriteCharacteristic;

        try {
            mHandler.removeCallbacks(characteristicWriteWaitTimeoutRunnable);
        } catch (Exception ignored){}

        if ( delay > 0 ) {
            mHandler.postDelayed(characteristicWriteWaitTimeoutRunnable, delay);
        }
    }

    /**
     * Held in a field so removeCallbacks can match the same Runnable instance that was posted.
     */
    private final Runnable characteristicWriteWaitTimeoutRunnable =
            this::characteristicWriteWaitTimeout;

    /**
     * Broadcasts only while a client is held, so a write timer that outlives close() fires
     * silently; the broadcast reuses the characteristic overload and carries its UUID and value.
     */
    private void characteristicWriteWaitTimeout(){
        if(mBluetoothGatt != null){
            BleUtils.logData("--- CHARACTERISTIC WRITE TIMEOUT. DROPPING ALL! ---");
            broadcastUpdate(ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT,
                    pendingWriteCharacteristic);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestMTU(int suggestedMtuSize){
        if(mBluetoothGatt != null) {
            BleUtils.logData("--- REQUESTING MTU " + suggestedMtuSize + " ---");
            // The granted size arrives later through onMtuChanged as an MTU broadcast.
            mBluetoothGatt.requestMtu(suggestedMtuSize);
        } else {
            BleUtils.logData("--- GATT IS NULL, NOT REQUESTING MTU ---");
        }
    }

    /**
     * False when there is no client; otherwise passes through the platform result.
     */
    public boolean beginReliableWrite() {
        return (mBluetoothGatt != null) && mBluetoothGatt.beginReliableWrite();
    }

    public boolean executeReliableWrite() {
        return (mBluetoothGatt != null) && mBluetoothGatt.executeReliableWrite();
    }

    /**
     * No-op without a client.
     */
    public void abortReliableWrite() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.abortReliableWrite();
        }
    }

    /**
     * The device from the last connect() that resolved an address; connect() sets it to null when
     * the address cannot be resolved.
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public BluetoothGatt getBluetoothGattConnection() {
        return mBluetoothGatt;
    }

    /**
     * Always removes any pending instance first, so at most one connect timeout is queued; a delay
     * of 0 only cancels it.
     */
    private void queueConnectTimeoutRunnable(long delay) {
        mHandler.removeCallbacks(connectTimeoutRunnable);

        if ( delay > 0 ) {
            mHandler.postDelayed(connectTimeoutRunnable, delay);
            BleUtils.logData("GATT CONNECT TIMEOUT IN " + delay + "MS!", Log.DEBUG);
        } else {
            BleUtils.logData("GATT CONNECT TIMEOUT CLEARED!!", Log.DEBUG);
        }
    }

    /**
     * Same cancel-then-post pattern as the connect timeout, applied to the discovery timeout.
     */
    private void queueServicesDiscoveryTimeout(long delay) {
        mHandler.removeCallbacks(servicesDiscoveryTimeoutRunnable);

        if ( delay > 0 ) {
            mHandler.postDelayed(servicesDiscoveryTimeoutRunnable, delay);
            BleUtils.logData("SERVICES DISCOVERY TIMEOUT IN " + delay + "MS!", Log.DEBUG);
        } else {
            BleUtils.logData("SERVICES DISCOVERY TIMEOUT CLEARED!!", Log.DEBUG);
        }
    }
}
