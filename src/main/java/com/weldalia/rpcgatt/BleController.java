/*
 * Wraps Android Bluetooth so the app can find and talk to LE devices. It scans for advertisements,
 * binds to BleService, which holds the GATT connection, and turns that service's broadcasts into
 * calls on one StateListener and a set of DataTransferListeners. The expected order is: construct,
 * bindService and registerBtReceiver, wait for the service connection, then scan, connect, read
 * and write. Most service-facing methods use the bound service without a null check. Once services
 * are discovered, findDeviceProcessor looks up each GATT service UUID in a static map of processor
 * instances and reports the first processor that accepts its service.
 */
package com.weldalia.rpcgatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import cloud.elrarex.bledebug.Utils;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The processor map and the BleUtils debug flag are static, so every controller instance shares
 * them. The bound service, scan state and connected flag belong to each instance.
 */
public class BleController {
    /**
     * Maps a lower-case service UUID to one shared processor instance. findDeviceProcessor hands
     * out these same objects on every match rather than creating new ones.
     */
    private static final Map<String, ShellyGattRpcDevice> serviceShellyDummyDeviceMap = new HashMap<>();
    private BleService mBleService;
    private BluetoothAdapter mBtAdapter;
    /**
     * Public and replaceable through setStateListener. Most callbacks call it without a null
     * check, so it has to stay non-null.
     */
    public StateListener mStateListener;
    /**
     * A HashSet, so adding the same listener twice has no effect and callbacks reach listeners in
     * no fixed order.
     */
    private final Set<DataTransferListener> mDataTransferListeners = new HashSet<>();
    /**
     * Bound to the main looper, so the scan auto-stop runnable always runs on the main thread,
     * whichever thread started the scan.
     */
    private final Handler mHandler;
    /**
     * Auto-stop delay for LE scans, in milliseconds. A value of zero or less means scanLeDevice
     * posts no stop, and the scan runs until scanLeDevice(false) is called.
     */
    private long leScanTimeout = 5000;
    /**
     * Set only after startScan has been called and cleared on every stop path. It is what makes a
     * second scanLeDevice(true) a no-op.
     */
    private boolean scanningLE = false;
    private ScanSettings mScanSettings;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Set and cleared only by the GATT connected and disconnected broadcasts. isConnected also
     * requires a live GATT object from the service.
     */
    private boolean mIsConnected = false;

    /**
     * Receives adapter, scan, connection and discovery events. The controller calls it from the
     * constructor, from scan callbacks and from the broadcast receivers.
     */
    public interface StateListener {
        public void onBluetoothNotAvailable();

        public void onBluetoothEnableNotAllowed();

        public void onBluetoothTurnedOff();

        public void onBluetoothTurningOff();

        public void onBluetoothTurningOn();

        public void onBluetoothTurnedOn();

        public void onBleServiceInitialised();

        public void onScanStartFailed(String reason);

        public void onScanStart();

        public void onScanStop();

        /**
         * Raw form of a scan hit, used when BleUtils cannot build a DiscoveredBleDevice. Classic
         * discovery results come through here with a null scanRecord.
         */
        public void onFoundDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        public void onFoundDevice(DiscoveredBleDevice discoveredDevice);

        public void onConnectTimeout(BluetoothDevice bluetoothDevice);

        public void onConnected(BluetoothDevice bluetoothDevice);

        public void onServicesDiscovered();

        public void onDeviceProcessorFound(ShellyGattRpcDevice deviceProcessor, BluetoothDevice bleDevice);

        public void onNoServicesAvailable();


        /**
         * The status delivered here is read from the service's EXTRA_SIZE extra and is 0 when that
         * extra is missing.
         */
        public void onDisconnected(int status);

        public void onMtuChanged(int newMtu);

        public void onBondStateChanged(BluetoothDevice device, int previousBondState, int newBondState);
    }


    /**
     * Per-characteristic data events fanned out to every registered listener. A broadcast with a
     * null characteristic UUID reaches none of them, apart from MTU changes, which carry no UUID.
     */
    public interface DataTransferListener {
        public void onSendData(String uuid);
        public void onCharacteristicWritten(String uuid, byte[] data);
        public void onCharacteristicNotWritten(String uuid, int status);
        public void onCharacteristicChanged(String uuid);
        public void onReceiveDataLength(String uuid, int dataSize);
        public void onDataReceived(String uuid, byte[] data);

        public void onBondStateChanged(String uuid, int bondState);

        void onMtuChanged(int newMtu);
    }

    static {
        // Keys are lower-case because findDeviceProcessor lowercases the discovered service UUID
        // before the lookup, so an upper-case key here would never match.
        serviceShellyDummyDeviceMap.put(ShellyGattRpcDevice.SERVICE_UUID, new ShellyGattRpcDevice());
        serviceShellyDummyDeviceMap.put(ShellyBleDevice.SERVICE_UUID, new ShellyBleDevice());
        serviceShellyDummyDeviceMap.put(ShellyBleOtaReadyDevice.SERVICE_UUID, new ShellyBleOtaReadyDevice());

        BleUtils.logData("!!!!!!!!!!!!!!!!!!!!!!!!!!DUMMY DEVICE MAP COMPLETE!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * The listener must be non-null: the constructor logs its class name and may call
     * onBluetoothNotAvailable before returning. The scanner is set up only when a default adapter
     * exists.
     */
    public BleController(final StateListener listener, boolean debugMode) {
        this.mStateListener = listener;
        // Writes a static flag in BleUtils, so the most recently built controller decides debug
        // logging for all of them.
        setDebug(debugMode);
        mHandler = new Handler(Looper.getMainLooper());
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            initScanner();
        } else {
            mStateListener.onBluetoothNotAvailable();
        }
        BleUtils.logData("BLE Controller init. Listener: "+listener.getClass().getSimpleName());
    }

    /***********************************************************************************************
     *
     *                           BLE SCANNER SPECIFICS
     *
     ***********************************************************************************************/

    private void initScanner() {
        // The adapter can return null here, for instance while it is off. scanLeDevice retries
        // initScanner and the STATE_ON receiver calls it again for that reason.
        bluetoothLeScanner = mBtAdapter.getBluetoothLeScanner();
        // Report delay 0 delivers each result as soon as it is seen instead of batching. Balanced
        // mode is the default until setBleScanMode replaces the settings.
        mScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0)
                .build();
    }

    /**
     * Takes one of the ScanSettings.SCAN_MODE_* values. It only affects scans started afterwards,
     * because startScan reads mScanSettings at start time.
     */
    public void setBleScanMode(final int mode) {
        mScanSettings = new ScanSettings.Builder()
                .setScanMode(mode).setReportDelay(0).build();
    }

    /***********************************************************************************************
     *
     *                           CALLBACKS MANIPULATION
     *
     ***********************************************************************************************/

    public void setStateListener(final StateListener listener) {
        mStateListener = listener;
    }

    public void addDataTransferListener(final DataTransferListener listener) {
        mDataTransferListeners.add(listener);
    }

    public void removeDataTransferListener(final DataTransferListener listener) {
        mDataTransferListeners.remove(listener);
    }

    /***********************************************************************************************
     *
     *                           BLUETOOTH SERVICE MANIPULATION
     *
     ***********************************************************************************************/

    public void requestMTU(final int mtu) {
        // Needs a bound service. The resulting size comes back asynchronously through the
        // MTU-changed broadcast, not from this call.
        mBleService.requestMTU(mtu);
    }

    public void setLeScanTimeout(final long timeout) {
        this.leScanTimeout = timeout;
        BleUtils.logData("LE scan timeout set to " + leScanTimeout + "ms.");
    }

    public boolean hasBluetoothAdapter() {
        return mBtAdapter != null;
    }

    /**
     * From API 33 the adapter can no longer be switched on by the app, so the system enable dialog
     * is started instead. NEW_TASK is needed because the start comes from the service's
     * application context rather than an activity. That branch also needs the service to be bound.
     */
    public void enableBtAdapter() {
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            BleUtils.logData("Enabling BT adapter..");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleUtils.logData("Asking user.. .damn..");
                mBleService.getApplicationContext().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (!mBtAdapter.enable()) {
                mStateListener.onBluetoothNotAvailable();
            }
        } else {
            BleUtils.logData("... and it looks like it's already ON");
        }
    }

    /**
     * Same decision as the other overload, but on API 33 and above the caller's launcher shows the
     * request, so the result is handled by whoever registered the launcher.
     */
    public void enableBtAdapter(ActivityResultLauncher<Boolean> enableBluetoothLauncher) {
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            BleUtils.logData("Enabling BT adapter..");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                BleUtils.logData("Asking user.. .damn..");
                enableBluetoothLauncher.launch(true);
            } else if (!mBtAdapter.enable()) {
                mStateListener.onBluetoothNotAvailable();
            }
        } else {
            BleUtils.logData("Bluetooth either not available or already enabled..");
        }
    }

    public boolean isBluetoothEnabled() {
        return mBtAdapter != null && mBtAdapter.isEnabled();
    }

    /**
     * Both conditions are needed. The GATT object can exist before the connected broadcast
     * arrives, and the flag alone could be stale after the service is gone.
     */
    public boolean isConnected() {
        return getCurrentGattConnection()!= null && mIsConnected;
    }

    /**
     * Returns false without trying when the service is not bound yet, for example before
     * onServiceConnected has run. Otherwise it returns the service's own result for the device's
     * MAC address.
     */
    public boolean connect(final BluetoothDevice device) {
        if (mBleService != null) {
            return mBleService.connect(device.getAddress());
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
        }
        return false;
    }

    public boolean connect(final BluetoothDevice device, final int connectTimeout) {
        if (mBleService != null) {
            // The timeout is handed to the service before connecting, so that this connect attempt
            // runs under it.
            mBleService.setConnectTimeout(connectTimeout);
            return mBleService.connect(device.getAddress());
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
        }
        return false;
    }

    public boolean connect(String macAddress) {
        if (mBleService != null) {
            return mBleService.connect(macAddress);
        } else {
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
            BleUtils.logData("mBleService IS NULL!!!");
        }
        return false;
    }

    /**
     * disconnect, close and the reliable-write methods below all need a bound service and fail
     * with a NullPointerException otherwise.
     */
    public void disconnect() {
        mBleService.disconnect();
    }

    public void close() {
        mBleService.close();
    }

    /**
     * Reliable write 🤣
     */
    public boolean beginReliableWrite() {
        // Starts a batched write on the service's GATT. Writes that follow are queued until
        // executeReliableWrite commits them or abortReliableWrite drops them.
        return mBleService.beginReliableWrite();
    }

    public boolean executeReliableWrite() {
        return mBleService.executeReliableWrite();
    }

    public void abortReliableWrite() {
        mBleService.abortReliableWrite();
    }

    /**
     * Starting posts the auto-stop first, then gets the scanner. If the scanner is still null, the
     * posted stop is cancelled and onScanStartFailed is reported instead of onScanStart.
     */
    public void scanLeDevice(final boolean enable) {
        if (enable) {
            if (scanningLE) return; // Already scanning, ignore the call..
            // Stops scanning after several seconds. This value is by default 5 seconds, but can be modified via setLeScanTimeout(long timeout)
            if (leScanTimeout > 0) mHandler.postDelayed(stopLeScanRunnable, leScanTimeout);
            if (bluetoothLeScanner == null) initScanner();
            if (bluetoothLeScanner == null) {
                BleUtils.logData("BLUETOOTH SCANNER IS NULL!!!");
                mHandler.removeCallbacks(stopLeScanRunnable);   // no scan started, so none to stop
                mStateListener.onScanStartFailed("Failed to obtain LE scanner");
                scanningLE = false;
                return;
            }

            // An empty filter list means every advertisement is reported, and filtering is left to
            // the scan callback.
            bluetoothLeScanner.startScan(new ArrayList<>(), mScanSettings, mLeScanCallbackNewVersion);
            scanningLE = true;
            mStateListener.onScanStart();
        } else {
            try {
                // Removing the pending auto-stop keeps a stale runnable from stopping a later scan
                // that starts before it fires.
                mHandler.removeCallbacks(stopLeScanRunnable);
            } catch (Exception e) {
            }
            // stopScan is skipped when the adapter is off. The flag is still cleared and
            // onScanStop still fires, so a call while not scanning also reports a stop.
            if (bluetoothLeScanner != null && isBluetoothEnabled()) {
                bluetoothLeScanner.stopScan(mLeScanCallbackNewVersion);
            }
            scanningLE = false;
            mStateListener.onScanStop();
        }
    }

    public boolean isScanningLE() {
        return scanningLE;
    }

    public boolean isScanningBT() {
        return mBtAdapter != null && mBtAdapter.isDiscovering();
    }

    public void stopScanningBT() {
        // Only for classic discovery. It uses the adapter without a null check, so it needs a
        // device that has Bluetooth.
        if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
    }

    /***********************************************************************************************
     *
     *                           BIND/REGISTER THIS AND THAT
     *
     ***********************************************************************************************/

    public void bindService(final Context context) {
        // BIND_AUTO_CREATE creates the service if needed. mBleService stays null until
        // onServiceConnected runs later, so the connect methods return false until then.
        context.bindService(new Intent(context, BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        BleUtils.logData("Service bound: "+context.getClass().getSimpleName());
    }

    public void unbindService(final Context context) {
        context.unbindService(mServiceConnection);
        BleUtils.logData("Service UN-bound: "+context.getClass().getSimpleName());
    }

    public BluetoothGatt getCurrentGattConnection() {
        return (mBleService != null) ? mBleService.getBluetoothGattConnection() : null;
    }

    public List<BluetoothGattService> getSupportedServices() {
        return mBleService.getSupportedGattServices();
    }

    /**
     * Matches case-insensitively against the service's discovered list and returns the first hit.
     * It returns null when not bound, when nothing has been discovered yet, or when no service has
     * that UUID.
     */
    public BluetoothGattService getService(final String uuid) {
        if (mBleService != null && mBleService.getSupportedGattServices().size() > 0) {
            for (BluetoothGattService service : mBleService.getSupportedGattServices()) {
                if (service.getUuid().toString().equalsIgnoreCase(uuid)) return service;
            }
        }
        return null;
    }

    private void notifyDataWritten(final String characteristicUuid, final byte[] rawData) {
        if (characteristicUuid == null) return;
        for (DataTransferListener listener : mDataTransferListeners) {
            listener.onCharacteristicWritten(characteristicUuid, rawData);
        }
    }

    /**
     * Each listener gets the length first and then the bytes. A read of 20 bytes gives
     * onReceiveDataLength(uuid, 20) followed by onDataReceived(uuid, data).
     */
    private void notifyDataRead(final String characteristicUuid, final byte[] rawData) {
        if (characteristicUuid == null) return;
        for (DataTransferListener listener : mDataTransferListeners) {
            listener.onReceiveDataLength(characteristicUuid, rawData.length);
            listener.onDataReceived(characteristicUuid, rawData);
        }
    }

    private void notifyDataWriteError(final String characteristicUuid, final int status) {
        if (characteristicUuid == null) return;
        for (DataTransferListener listener : mDataTransferListeners) {
            listener.onCharacteristicNotWritten(characteristicUuid, status);
        }
    }

    /**
     * Unlike the other notifiers, this one has no UUID to check, so every listener always gets the
     * new size.
     */
    private void notifyMtuChanged(final int newMtu) {
        for (DataTransferListener listener : mDataTransferListeners) {
            listener.onMtuChanged(newMtu);
        }
    }

    // For notify.
    private void notifyCharacteristicChanged(final String characteristicUuid) {
        if(characteristicUuid==null) return;
        for (DataTransferListener listener : mDataTransferListeners) {
            listener.onCharacteristicChanged(characteristicUuid);
        }
    }

    /***********************************************************************************************
     *
     *                           INTENT BROADCASTS / FILTERS / RECEIVERS / etc.
     *
     ***********************************************************************************************/

    private static IntentFilter makeGattUpdateIntentFilter() {
        // These actions have to match the ones BleService broadcasts. ACTION_DATA_AVAILABLE is
        // accepted here but has no case in mGattUpdateReceiver, so it ends up in the default
        // branch, which only logs it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_CONNECT_TIMEOUT);
        intentFilter.addAction(BleService.ACTION_GATT_CHARACTERISTIC_CHANGED);
        intentFilter.addAction(BleService.ACTION_GATT_CHARACTERISTIC_READ);
        intentFilter.addAction(BleService.ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT);
        intentFilter.addAction(BleService.ACTION_GATT_CHARACTERISTIC_WRITE_ERROR);
        intentFilter.addAction(BleService.ACTION_GATT_CHARACTERISTIC_WRITTEN);
        intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BleService.ACTION_GATT_MTU_CHANGED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT);
        return intentFilter;
    }

    public void registerBtReceiver(final Context ctx) {
        // The service's broadcasts are app-internal, so this registration is not exported.
        ContextCompat.registerReceiver(ctx, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same receiver is registered a second time for the system bond-state broadcast. That
        // is why mGattUpdateReceiver also has a bond-state case.
        ctx.registerReceiver(mGattUpdateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ctx.registerReceiver(mBluetoothStateReceiver, filter);
        BleUtils.logData("BT Receiver registered: "+ctx.getClass().getSimpleName());
    }

    public void unregisterBtReceiver(final Context ctx) {
        try {
            // A single unregister removes the receiver under both of its registrations. Exceptions
            // are swallowed so that unregistering something that was never registered does not
            // crash.
            ctx.unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
        }
        try {
            ctx.unregisterReceiver(mBluetoothStateReceiver);
        } catch (Exception e) {
        }
        BleUtils.logData("BT Receiver UN-registered: "+ctx.getClass().getSimpleName());
    }

    /***********************************************************************************************
     *
     *                                  CHARACTERISTICS
     *
     ***********************************************************************************************/

    public void findDeviceProcessor() {
        // Called when services are discovered. It needs the bound service and reports
        // onNoServicesAvailable both for an empty list and when no service finds a willing
        // processor.
        List<BluetoothGattService> supportedServices = mBleService.getSupportedGattServices();
        BleUtils.logData("Supported GATT services: " + supportedServices.size());
        if (supportedServices.size() == 0) {
            BleUtils.logData("No available GATT services");
            mStateListener.onNoServicesAvailable();
        } else {
            for (BluetoothGattService service : supportedServices) {
                // The UUID is lower-cased before the lookup. A key hit is not enough: the
                // processor must also accept the concrete service.
                if (serviceShellyDummyDeviceMap.containsKey(service.getUuid().toString().toLowerCase())) {
                    ShellyGattRpcDevice deviceProcessor = serviceShellyDummyDeviceMap.get(service.getUuid().toString().toLowerCase());
                    //noinspection ConstantConditions
                    if (deviceProcessor != null && deviceProcessor.canYouManageThisService(service)) {
                        BleUtils.logData(deviceProcessor.getClass().getSimpleName() + " CAN MANAGE THIS SERVICE!!");
                        mStateListener.onDeviceProcessorFound(deviceProcessor, mBleService.getBluetoothDevice());
                        // The first accepting service in discovery order wins, and the remaining
                        // services are not checked.
                        return;
                    }
                }
            }
            mStateListener.onNoServicesAvailable();
        }
    }

    public void writeData(final BluetoothGattCharacteristic ch, final byte[] data) {
        // Sent straight to the service. The outcome comes back later as a written, write-error or
        // write-timeout broadcast.
        mBleService.write(ch, data);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if(characteristic != null) {
            mBleService.readCharacteristic(characteristic);
        }
    }

    /**
     * Writes an integer as a 4-byte little-endian array
     */
    public void writeData(final BluetoothGattCharacteristic ch, final int data) {
        // Example: 1 is written as bytes 01 00 00 00, and 0x12345678 as 78 56 34 12.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // <- this is what we *do* need
        buffer.putInt(data); // <- this is what writes the actual data in the buffer
        writeData(ch, buffer.array());
    }

    /***********************************************************************************************
     *
     *                          MY DEBUG IS MY DEBUG 😛
     *
     ***********************************************************************************************/

    public void setDebug(boolean debugMode) {
        BleUtils.debugEnabled = debugMode;
    }

    public void setDebugCallback(BleUtils.DebugCallback dbgCallback) {
        BleUtils.setDebugCallback(dbgCallback);
    }

    /***********************************************************************************************
     *
     *                          CALLBACKS SECTION
     *
     ***********************************************************************************************/

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing. It matches no case, so the
                // intent is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // the platform has ended the LE scan, so the scan state ends with it
                        scanLeDevice(false);
                        mStateListener.onBluetoothTurnedOff();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mStateListener.onBluetoothTurningOff();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // the LE scanner has to be obtained again once the adapter is on
                        initScanner();
                        mStateListener.onBluetoothTurnedOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mStateListener.onBluetoothTurningOn();
                        break;
                }
            }
        }
    };

    private final ScanCallback mLeScanCallbackNewVersion = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Results without a device, and results from one fixed hard-coded address, are dropped
            // before they reach the listener.
            if (device != null && !device.getAddress().equalsIgnoreCase("54:43:B2:2B:A4:1A"))  {
                DiscoveredBleDevice discoveredDevice;
                // Prefers a parsed DiscoveredBleDevice from BleUtils. When that returns null, the
                // raw device, RSSI and scan record bytes go to the other onFoundDevice overload.
                if ((discoveredDevice = BleUtils.getDiscoveredBleDevice(device, result.getRssi(), result.getScanRecord().getBytes())) != null) {
                    mStateListener.onFoundDevice(discoveredDevice);
                } else {
                    mStateListener.onFoundDevice(device, result.getRssi(), result.getScanRecord().getBytes());
                }
            }
            super.onScanResult(callbackType, result);
        }
    };

    private final Runnable stopLeScanRunnable = new Runnable() {
        @Override
        public void run() {
            BleUtils.logData("Stopping LE scan");
            // Runs through the normal stop path, so the listener gets onScanStop exactly as it
            // would for a manual stop.
            scanLeDevice(false);
        }
    };

    /**
     * Handles classic discovery broadcasts. These carry no LE scan record, so found devices are
     * reported with a null record and RSSI 0 when the extra is absent.
     */
    private final BroadcastReceiver mNormalScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    mStateListener.onScanStart();
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        mStateListener.onFoundDevice(device, intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0), null);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    try {
                        // The receiver unregisters itself when discovery finishes, so it must be
                        // registered again for each discovery run.
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                        // ignore
                    }
                    mStateListener.onScanStop();
                    break;
                default:
                    break;
            }
        }
    };

    // Android callback that handles the binding aftermath
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BleUtils.logData("onServiceConnected!!");
            // The cast works only because BleService runs in the same process and returns its
            // LocalBinder.
            mBleService = ((BleService.LocalBinder) service).getService();
            // A failed initialize is only logged. mBleService stays set, so later calls reach a
            // service that did not initialise.
            if (!mBleService.initialize()) {
                BleUtils.logData("Unable to initialize Bluetooth Service");
            } else {
                BleUtils.logData("mBleService initialised!");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BleUtils.logData("onServiceDisconnected!! " + name);
            // Cleared when the service process goes away. The connect methods then return false,
            // and the methods without a null check will throw.
            mBleService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Read once for every action. It is null for broadcasts that carry no UUID, and the
            // notifiers then drop the event.
            final String uuid = intent.getStringExtra(BleService.EXTRA_UUID);

            switch (action) {
                case BleService.ACTION_GATT_CONNECTED:
                    // The listener is told before the flag is set, so isConnected() called inside
                    // onConnected still returns false.
                    mStateListener.onConnected(mBleService.getBluetoothDevice());
                    mIsConnected = true;
                    break;
                case BleService.ACTION_GATT_SERVICES_DISCOVERED:
                    findDeviceProcessor();
                    break;
                case BleService.ACTION_GATT_DISCONNECTED:
                    // The flag is cleared after the callback, so isConnected() can still return
                    // true inside onDisconnected.
                    mStateListener.onDisconnected(intent.getIntExtra(BleService.EXTRA_SIZE, 0));
                    mIsConnected = false;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BleUtils.logData("New bond state: " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
                    if (mStateListener != null) {
                        mStateListener.onBondStateChanged(
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1),
                                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
                    }
                    break;
                case BleService.ACTION_GATT_CHARACTERISTIC_WRITTEN:
                    notifyDataWritten(uuid, intent.getByteArrayExtra(BleService.EXTRA_RAW_DATA));
                    break;
                case BleService.ACTION_GATT_CHARACTERISTIC_CHANGED:
                    notifyCharacteristicChanged(uuid);
                    break;
                case BleService.ACTION_GATT_CHARACTERISTIC_READ:
                    notifyDataRead(uuid, intent.getByteArrayExtra(BleService.EXTRA_RAW_DATA));
                    break;
                case BleService.ACTION_GATT_CHARACTERISTIC_WRITE_ERROR:
                    // -666 is used when the service sent no status extra.
                    notifyDataWriteError(uuid, intent.getIntExtra(BleService.EXTRA_STATUS, -666));
                    break;
                case BleService.ACTION_GATT_CHARACTERISTIC_WRITE_TIMEOUT:
                    // Timeouts are reported with the fixed status 999 instead of a GATT status, on
                    // the same listener method as real write errors.
                    notifyDataWriteError(uuid, 999);
                    break;
                case BleService.ACTION_GATT_CONNECT_TIMEOUT:
                    // Uses the service's current device, which is the device whose connection
                    // timed out.
                    mStateListener.onConnectTimeout(mBleService.getBluetoothDevice());
                    break;
                case BleService.ACTION_GATT_SERVICES_DISCOVERY_TIMEOUT:
                    mStateListener.onNoServicesAvailable();
                    break;
                case BleService.ACTION_GATT_MTU_CHANGED:
                    // The state listener hears the new MTU before the data listeners.
                    final int newMtu = intent.getIntExtra(BleService.EXTRA_SIZE, 0);
                    mStateListener.onMtuChanged(newMtu);
                    notifyMtuChanged(newMtu);
                    break;
                default:
                    BleUtils.logData("Unknown data packet");
                    BleUtils.logData("mGattUpdateReceiver::onReceive( " + action + " )");
                    Utils.logIntentExtras(intent, "mGattUpdateReceiver");
                    break;
            }
        }
    };

    /**
     * Null before the first onServiceConnected and after onServiceDisconnected.
     */
    public BleService getBleService() { return mBleService; }

}
