package com.weldalia.rpcgatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShellyGattServer {

    public static UUID serviceUUID;
    public static UUID characteristicDataUUID;
    public static UUID characteristicDataRxUUID;
    public static UUID characteristicDataTxUUID;
    public static byte[] manufacturerSpecificData;

    private int appearanceID = 0;
    private int dataLengthExpectedToArrive = 0;
    private int bleManufacturerID = 0;
    private int bleDeviceAppearance = 141;
    public static byte[] dataToSend;
    private String dataThatIsArriving = "";
    private String shortenedDeviceName = "";

    // Our set of connected devices
    private final Set<BluetoothDevice> mRegisteredDevices = new HashSet<>();
    // What we'll use to address needed transactions in higher-level code
    private final List<OnBleEventListener> onBleEventListeners = new ArrayList<>();

    private ShellyGattRPC mShellyGattRPC;
    private boolean advertisementStarted;
    private final Context mContext;

    private final BluetoothManager mBluetoothManager;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothGattServer mBluetoothGattServer;

    private int packetSize = 512;

    public ShellyGattServer(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        registerReceiver();
    }

    /**
     * Sets the debugging on/off
     */
    public ShellyGattServer setDebug(boolean isDebugging) {
        BleUtils.debugEnabled = isDebugging;
        return this;
    }

    /**
     * Sets our service's UUID and creates our service
     */
    public ShellyGattServer setUUIDService(String theServiceUUID) {
        serviceUUID = UUID.fromString(theServiceUUID);
        mShellyGattRPC = new ShellyGattRPC(serviceUUID, 0);
        return this;
    }

    /**
     * Sets the data Characteristic's UUID and sets it up in our service
     */
    public ShellyGattServer setUUIDDataCharacteristic(String theDataCharacteristicUUIDString) {
        UUID theDataCharacteristicUUID = UUID.fromString(theDataCharacteristicUUIDString);
        characteristicDataUUID = theDataCharacteristicUUID;
        mShellyGattRPC.setDataCharacteristic(theDataCharacteristicUUID);
        return this;
    }

    /**
     * Sets the Rx-from-phone Characteristic's UUID and sets it up in our service
     * This Characteristic is also used to send info indicating payload size
     */
    public ShellyGattServer setUUIDRxCharacteristic(String theRxCharacteristicUUIDString) {
        UUID theRxCharacteristicUUID = UUID.fromString(theRxCharacteristicUUIDString);
        characteristicDataRxUUID = theRxCharacteristicUUID;
        mShellyGattRPC.setRxCharacteristic(theRxCharacteristicUUID);
        return this;
    }

    /**
     * Sets the Tx-to-phone Characteristic's UUID and sets it up in our service
     * This Characteristic is also used to receive info indicating payload size
     */
    public ShellyGattServer setUUIDTxCharacteristic(String theTxCharacteristicUUIDString) {
        UUID theTxCharacteristicUUID = UUID.fromString(theTxCharacteristicUUIDString);
        characteristicDataTxUUID = theTxCharacteristicUUID;
        mShellyGattRPC.setTxCharacteristic(theTxCharacteristicUUID);
        return this;
    }

    public ShellyGattServer setManufacturerSpecificData(byte[] theByteArrayOfManufacturerData) {
        manufacturerSpecificData = theByteArrayOfManufacturerData;
        return this;
    }

    public ShellyGattServer setBleManufacturerID(int theManufacturerID) {
        bleManufacturerID = theManufacturerID;
        return this;
    }

    public ShellyGattServer setBleDeviceAppearance(int DeviceAppearance) {
        bleDeviceAppearance = DeviceAppearance;
        return this;
    }

    public ShellyGattServer setAppearanceID(int AppearanceID) {
        appearanceID = AppearanceID;
        return this;
    }

    public ShellyGattServer setShortenedDeviceName(String theShortenedDeviceName) {
        shortenedDeviceName = theShortenedDeviceName;
        return this;
    }

    /**
        This extracts the shortened version of the device name so that the caller can use it
     */
    public String getShortenedDeviceName() {
        return shortenedDeviceName;
    }

    /**
        This is what gets us started advertising & accepting connections, etc.
     */
    public void start() {
        startAdvertising();
    }

    public void stop() {
        stopAdvertising();
        stopServer();
    }

    public void sendDataToDevice(JSONObject theReturnData) {
        ArrayList<byte[]> dataSizeAndData= mShellyGattRPC.buildBytes(theReturnData);
        mShellyGattRPC.writeData(dataSizeAndData.get(1));
        dataToSend = dataSizeAndData.get(1);
        BleUtils.logData("Sent a reply of " + dataSizeAndData.get(1).length + " bytes");
    }

    /**
        Listens for the Bluetooth radio turning on and off
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBroadcastReceiver, filter);
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    /**
        This starts the process of advertising
     */
    private void startAdvertising() {
        mBluetoothLeAdvertiser = mBluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            BleUtils.logData("Failed to create advertiser");
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        // The device name goes in the advertisement, the manufacturer data in the scan response
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(false)
                .build();

        AdvertiseData manufacturerDataPayload = null;
        if (bleManufacturerID > 0 && manufacturerSpecificData != null && manufacturerSpecificData.length > 0) {
            manufacturerDataPayload = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(bleManufacturerID, ShellyGattServer.manufacturerSpecificData)
                    .build();
        }
        mBluetoothLeAdvertiser.startAdvertising(settings, data, manufacturerDataPayload, mAdvertiseCallback);
        advertisementStarted = true;
    }

    private void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            try {
                mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            } catch (Exception theStopException) {
                // Ignored
            }
        }
        advertisementStarted = false;
    }

    /**
        Returns whether or not we're currently advertising.
     */
    public boolean isAdvertising() {
        return advertisementStarted;
    }

    /**
        This sets up our GATT server
     */
    private void startServer() {
        if (!mShellyGattRPC.isGoodToGo()) {
            throw new IllegalStateException("Characteristics are not set up!");
        }
        mBluetoothGattServer = mBluetoothManager.openGattServer(mContext.getApplicationContext(), mGattServerCallback);
        if (mBluetoothGattServer == null) {
            BleUtils.logData("Failed to create GATT server. Bailing out!");
            for (OnBleEventListener listener : onBleEventListeners) {
                listener.bleServerFailedToStart();
            }
            stopAdvertising();
            return;
        }

        mBluetoothGattServer.addService(mShellyGattRPC);
        BleUtils.logData("GATT server started.");
        for (OnBleEventListener listener : onBleEventListeners) {
            listener.bleServerStarted();
        }
    }

    private void stopServer() {
        if (mBluetoothGattServer != null) {
            mBluetoothGattServer.clearServices();
            mBluetoothGattServer.close();
        }
        for (OnBleEventListener listener : onBleEventListeners) {
            listener.bleServerStopped();
        }
    }

    /**
     * Callbacks for BLE events
     */
    public interface OnBleEventListener {
        // These keep track of the status of pert near everything
        void deviceConnected(BluetoothDevice theDevice);
        void deviceDisconnected(BluetoothDevice theDevice);
        void advertisementStarted();
        void advertisementStopped();
        void advertisementFailedToStart(int theErrorCode);
        void bleServerStarted();
        void bleServerFailedToStart();
        void bleServerStopped();
        void mtuChanged(int newMtu);
        // These keep track of what happens when the BLE radio's on & off as well as what's nearby
        void bleScannerStarted();
        void bleScannerStopped();
        void bluetoothTurningOn();
        void bluetoothTurnedOn();
        void bluetoothTurningOff();
        void bluetoothTurnedOff();
        // These keep track of what we're doing with said BLE radio
        void dataReceived(String theDataThatArrived);
    }

    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            BleUtils.logData("LE Advertise Started.");
            advertisementStarted = true;

            for (OnBleEventListener listener : onBleEventListeners) {
                listener.advertisementStarted();
            }
            startServer();
        }

        @Override
        public void onStartFailure(int errorCode) {
            BleUtils.logData("LE Advertise Failed: " + errorCode);
            advertisementStarted = false;
            for (OnBleEventListener listener : onBleEventListeners) {
                listener.advertisementFailedToStart(errorCode);
            }
        }
    };

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                for (OnBleEventListener listener : onBleEventListeners) {
                    listener.deviceConnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                for (OnBleEventListener listener : onBleEventListeners) {
                    listener.deviceDisconnected(device);
                }
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            BleUtils.logData("Service " + service.getUuid() + " added!");
            super.onServiceAdded(status, service);
        }

        /**
         * We use this to handle requests from the device for data from our service
         */
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            BleUtils.logData("Characteristic " + characteristic.getUuid() + " read request at offset " + offset);
            // Verify that it's not a null pointer
            if (device == null) {
                BleUtils.logData(" --------- NULL DEVICE?!?!?!?! ----------");
                mBluetoothGattServer.sendResponse(null, requestId, BluetoothGatt.GATT_FAILURE, 0, new byte[0] );
                return;
            }
            if (characteristic.getValue() == null) {
                BleUtils.logData("-- NULL VALUE!!!!!!!!!!");
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, new byte[0] );
                return;
            }
            byte[] writeBytes = {};
            // Decide whether or not we're replying with the packet size or the RPC response
            if (mShellyGattRPC.getRxCharacteristic().getUuid().equals(characteristic.getUuid())) {
                // Reply with the length of the pending response
                int replyLength = dataToSend == null ? 0 : dataToSend.length;
                BleUtils.logData(" -- Writing reply length of " + replyLength);
                writeBytes = ByteBuffer.allocate(4).putInt(replyLength).array();
            } else {
                if (dataToSend == null) {
                    dataToSend = new byte[0];
                }
                // dataToSend is depleted as it is sent, so it already starts at the offset that a
                // long read's follow-up request asks for: the offset is not applied to it again.
                if (offset < 0) {
                    BleUtils.logData("Read offset " + offset + " is outside of the " + dataToSend.length + " bytes available");
                    mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, new byte[0]);
                    return;
                }
                int dataToSendLength = dataToSend.length;
                BleUtils.logData("dataToSend length is " + dataToSendLength + ", all remaining data: " + dataToSend.length );
                // Here's where we check: Do we need to actually write data at all?
                if (dataToSendLength > 0) {
                // We've got data to write, so let's write it
                    // is there still more left after the packet is sent?
                    byte[] remainingBytes;
                    if (dataToSendLength > packetSize) {
                        // There's more data to write than we can fit into a single packet
                        // Populate writeBytes with the packetSize, then recompute bytesRemaining
                        writeBytes = new byte[packetSize];
                        // How much stuff is in dataToSend beyond the byte index we're sending?
                        remainingBytes = new byte[dataToSend.length - packetSize];
                        BleUtils.logData("Data is larger than negotiated MTU, " + packetSize + ", will write: " + writeBytes.length + ", will remain: " + remainingBytes.length);
                    } else {
                        // We can fit the data within the packet length
                        writeBytes = new byte[dataToSendLength];
                        remainingBytes = new byte[0];
                        BleUtils.logData("Data is shorter than negotiated MTU, " + packetSize + ", will write: " + writeBytes.length + ", will remain: " + remainingBytes.length);
                    }
                    // No matter what, we'll grab that which is the write payload
                    System.arraycopy(dataToSend, 0, writeBytes, 0, writeBytes.length);
                    BleUtils.logData("Writing " + writeBytes.length + " bytes to response: "  + new String(writeBytes, StandardCharsets.UTF_8));
                    // Copy everything that remains AFTER what's in writeBytes => becomes the new dataToSend, gradually depleting
                    System.arraycopy(dataToSend, writeBytes.length, remainingBytes, 0, remainingBytes.length);
                    BleUtils.logData("Remaining bytes: " + remainingBytes.length + ": " + new String(remainingBytes, StandardCharsets.UTF_8));
                    // Set the whole thing back to dataToSend
                    // Keep dataToSend length updated so the changes we just made can propagate
                    dataToSend = new byte[remainingBytes.length];
                    if (remainingBytes.length > 0) {
                        System.arraycopy(remainingBytes, 0, dataToSend, 0, remainingBytes.length);
                    }
                    // send the remainder, whatever it may be
                    characteristic.setValue(remainingBytes);
                }
            }

            // send the data as response
            mBluetoothGattServer.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    writeBytes);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            BleUtils.logData("Characteristic " + characteristic.getUuid() + " write request. Prepared: " + preparedWrite + ", responseNeeded: " + responseNeeded + ", offset: " + offset + ", length: " + value.length);
            if (characteristic.getUuid().equals(mShellyGattRPC.getTxCharacteristic().getUuid())) {
                // This will always be equal to 4 bytes of integer data saying how long the data that's about to come in will be
                dataLengthExpectedToArrive = BleUtils.byteArrayToInt(value);
                dataThatIsArriving = "";
                BleUtils.logData("Data that is expected to arrive will be " + dataLengthExpectedToArrive + " bytes long");
            } else if (characteristic.getUuid().equals(mShellyGattRPC.getDataCharacteristic().getUuid())) {
                // kept one char per byte (ISO-8859-1), so the length counts bytes and a character
                // split between chunks is decoded whole once all of it is here
                dataThatIsArriving += new String(value, StandardCharsets.ISO_8859_1);
                // now dataThatIsArriving has all the data that IS here
                if (dataThatIsArriving.length() == dataLengthExpectedToArrive) {
                    BleUtils.logData("It seems that all data has arrived!");
                    for (OnBleEventListener listener : onBleEventListeners) {
                        listener.dataReceived(new String(dataThatIsArriving.getBytes(StandardCharsets.ISO_8859_1), UTF_8));
                    }
                } else
                // if this isn't the whole thing, we'll write back to the writing device the word "waiting_for_more"
                {
                    BleUtils.logData("A chunk of data arrived and our string's length is now " + dataThatIsArriving.length());
                    mShellyGattRPC.writeData("waiting_for_more".getBytes(UTF_8));
                }
            }
            if (responseNeeded) {
                String responseText = "OK"; //Response to the client is always "OK" for our use case
                byte[] response = responseText.getBytes(StandardCharsets.UTF_8); //allocates response to bytes to pass into response function
                BleUtils.logData("Sending a template response of 'OK'");
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, response);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            BleUtils.logData("Descriptor READ request from " + device + "!!");
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            BleUtils.logData("Descriptor WRITE request from " + device + "!!");
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            BleUtils.logData("MTU for device " + device + " changed to " + mtu);
            // A read response holds at most MTU - 1 bytes; cap the packet size at 499 bytes
            packetSize = Math.min( mtu - 1, 499 );
            for (OnBleEventListener listener : onBleEventListeners) {
                listener.mtuChanged(mtu);
            }
            super.onMtuChanged(device, mtu);
        }

        @Override
        public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            BleUtils.logData("PHY for device " + device + " changed to TX:" + txPhy + ", RX:" + rxPhy + ", status:" + status);
            super.onPhyUpdate(device, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyRead(device, txPhy, rxPhy, status);
        }
    };

    /**
     * Notifies the listeners when the Bluetooth radio turns off & on
     */
    private final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        for (OnBleEventListener listener : onBleEventListeners) {
                            listener.bluetoothTurnedOff();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        for (OnBleEventListener listener : onBleEventListeners) {
                            listener.bluetoothTurningOff();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        for (OnBleEventListener listener : onBleEventListeners) {
                            listener.bluetoothTurnedOn();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        for (OnBleEventListener listener : onBleEventListeners) {
                            listener.bluetoothTurningOn();
                        }
                        break;
                }
            }
        }
    };

    public ShellyGattServer addBleEventListener(OnBleEventListener theEventListener) {
        if (!onBleEventListeners.contains(theEventListener)) {
            onBleEventListeners.add(theEventListener);
        }
        return this;
    }

    /**
        This isn't live yet.
     */
    public void startLeScanner() {
        for (OnBleEventListener listener : onBleEventListeners) {
            listener.bleScannerStarted();
        }
    }

    public void stopLeScanner() {
        for (OnBleEventListener listener : onBleEventListeners) {
            listener.bleScannerStopped();
        }
    }

    public void removeBleEventListener(OnBleEventListener theEventListener) {
        onBleEventListeners.remove(theEventListener);
    }
}
