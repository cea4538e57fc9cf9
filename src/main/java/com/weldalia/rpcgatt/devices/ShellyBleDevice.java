/*
 * Drives setup of one kind of BLE sensor over GATT: it recognizes the device's service, reads a
 * fixed chain of characteristics, and reports each result through mCallback. doYourMagic asks for
 * a larger MTU, and onMtuChanged either asks the user to bond or starts the chain. The chain runs
 * bootloader address, firmware version, encryption key, time, buzzer, beacon, then the
 * provisioning token in two halves. Each step starts from onDataReceived, and each runs only if
 * the matching callback returns true. The token is checked as an ES384 JWT, and the collected
 * state is then sent as getDeviceData. Static helpers compute the default passkey, decrypt
 * advertised status, and decode sensor readings against the static sensorData table.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.helpers.JsonHelper;

import com.weldalia.rpcgatt.AES_CCM_Helper;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.BondingRequestReceiver;
import com.weldalia.rpcgatt.R;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONObject;

public class ShellyBleDevice extends ShellyGattRpcDevice {

    public ShellyBleDevice() {
        // Security.addProvider leaves an already installed provider in place and returns -1, so
        // building several instances does not stack duplicate BouncyCastle providers.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public void cleanup() {
        // Resets all per-device state so a reused instance does not report the previous device's
        // key, token or flags.
        deviceBeaconEnabled = false;
        deviceBuzzerEnabled = false;
        deviceProvisioningKey = "";
        deviceFirmwareVersion = "";
        xbID = "";
        deviceEncryptionKey = new byte[0];

        // The receiver exists only after withContext, so it may be null here; unregistering before
        // dropping it keeps it from going on to receive broadcasts.
        if (mBondingRequestReceiver != null)
            mBondingRequestReceiver.unregister();
        mBondingRequestReceiver = null;

        // sensorData is static, so this empties the sensor table for every instance.
        // parseSensorReadings then returns an empty object until loadSensorData is called again.
        sensorData = new JSONObject();

        BleUtils.logData(getClass().getSimpleName() + ".class CLEANED UP!!", Log.DEBUG);
        super.cleanup();
    }

    @Override
    public ShellyGattRpcDevice withContext(Context c) {
        // Must be called before any flow that uses mContext strings or mBondingRequestReceiver.
        // Each call replaces the receiver with a new one built on the given context.
        mContext = c;
        mBondingRequestReceiver = new BondingRequestReceiver(mContext);
        return this;
    }

    public static final String SERVICE_UUID = "de8a5aac-a99b-c315-0c80-60d4cbb51225";
    public static final String UUID_BEACON_ENABLED = "cb9e957e-952d-4761-a7e1-4416494a5bfa";
    public static final String UUID_PROVISION_DATA_LO = "0c31d671-5262-4620-87f3-51851c367cec";
    public static final String UUID_PROVISION_DATA_HI = "55bef871-f611-46f5-b498-7b9cc9759927";
    public static final String UUID_BUZZER_CONTROL = "dd78bf35-7680-484e-ad86-1bc1e7738e14";
    public static final String UUID_ENCRYPTION_KEY = "eb0fb41b-af4b-4724-a6f9-974f55aba81a";
    public static final String UUID_BOOTLOADER_ADDRESS = "00002a03-0000-1000-8000-00805f9b34fb";
    public static final String UUID_START_BUZZING = "5b026510-4088-c297-46d8-be6c736a087b";
    public static final String UUID_UNIX_TIME = "d56a3410-115e-41d1-945b-3a7f189966a1";
    public static final String UUID_FACTORY_RESET = "b0a7e40f-2b87-49db-801c-eb3686a24bdb";
    /**
     * Same string as UUID_START_BUZZING, so writes acknowledged for it are handled by the
     * locate-me case in onCharacteristicWritten.
     */
    public static final String UUID_OTA_CONTROL = UUID_START_BUZZING;
    public static final String UUID_SAMPLE_BT_HOME_DATA = "d52246df-98ac-4d21-be1b-70d5f66a5ddb";
    public static final String UUID_WRITE_PASS_KEY = "0ffb7104-860c-49ae-8989-1f946d5f6c03";

    /**
     * Lookup order for canYouManageThisService. Lowercase entries are needed because the
     * unknown-characteristic check compares lowercased UUIDs with List.contains.
     */
    public static final List<String> INTERESTING_CHARACTERISTICS = new ArrayList<>();
    static {
        INTERESTING_CHARACTERISTICS.add(UUID_FACTORY_RESET);
        INTERESTING_CHARACTERISTICS.add(UUID_WRITE_PASS_KEY);
        INTERESTING_CHARACTERISTICS.add(UUID_BEACON_ENABLED);
        INTERESTING_CHARACTERISTICS.add(UUID_BOOTLOADER_ADDRESS);
        INTERESTING_CHARACTERISTICS.add(UUID_ENCRYPTION_KEY);
        INTERESTING_CHARACTERISTICS.add(UUID_UNIX_TIME);
        INTERESTING_CHARACTERISTICS.add(UUID_PROVISION_DATA_LO);
        INTERESTING_CHARACTERISTICS.add(UUID_PROVISION_DATA_HI);
        INTERESTING_CHARACTERISTICS.add(UUID_START_BUZZING);
        INTERESTING_CHARACTERISTICS.add(UUID_BUZZER_CONTROL);
        INTERESTING_CHARACTERISTICS.add(UUID_SAMPLE_BT_HOME_DATA);
    }
    /**
     * This map is static, so characteristics found for one service are visible to every instance.
     * Each service check starts it afresh, so it holds the checked service's characteristics only.
     */
    public static final Map<String, BluetoothGattCharacteristic> characteristicList = new HashMap<>();

    @Override
    public boolean canYouManageThisService(BluetoothGattService service) {
        if (service == null) return false;
        // Cleared first so entries from a previously checked service never make this service look
        // supported.
        characteristicList.clear();

        //statically iterate over all interesting characteristics to find them
        for (int i=0; i<INTERESTING_CHARACTERISTICS.size(); i++) {
            String uuid = INTERESTING_CHARACTERISTICS.get(i);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            // Stored under the lowercase constant key, which is how every other method in this
            // class looks characteristics up.
            if (characteristic != null && characteristic.getUuid().toString().equalsIgnoreCase(uuid))
                characteristicList.put(uuid, characteristic);
        }
        // dynamically find all characteristics we can't handle
        for (int i=0; i < service.getCharacteristics().size(); i++) {
            // Only logs. Unknown characteristics do not affect the result.
            if (!INTERESTING_CHARACTERISTICS.contains(service.getCharacteristics().get(i).getUuid().toString().toLowerCase())) {
                BleUtils.logData(" - Unknown characteristic " + service.getCharacteristics().get(i).getUuid().toString().toLowerCase());
            }
        }

        // service must contain at least these characteristics
        boolean isItMe = characteristicList.containsKey(UUID_WRITE_PASS_KEY) && characteristicList.containsKey(UUID_ENCRYPTION_KEY);
        // Only a service with both the passkey and the encryption-key characteristic is accepted.
        // The default passkey is then reset to 0 and later shown in the pairing prompt of
        // onMtuChanged.
        if (isItMe) defaultPasskey = 0;
        return isItMe;
    }

    /**
     * Set in withContext and used for passkey-based bonding of devices that advertise encrypted
     * data.
     */
    private BondingRequestReceiver mBondingRequestReceiver;
    public static final byte[] BYTE_FACTORY_RESET = {0x03};

    /**
     * Raw bytes from the encryption-key characteristic. Empty until that read finishes.
     */
    private byte[] deviceEncryptionKey = new byte[0];
    /**
     * Provisioning token, built as the LO half followed by the HI half.
     */
    private String deviceProvisioningKey = "";
    private String deviceFirmwareVersion = "";
    private String xbID = "";
    private boolean deviceBeaconEnabled = false;
    private boolean deviceBuzzerEnabled = false;
    /**
     * Static table keyed by uppercase hex sensor-type byte, shared by every instance. Each entry
     * gives length, value or units, divide_by, label and an optional status template.
     */
    public static JSONObject sensorData = new JSONObject();
    public static void loadSensorData(JSONObject data) {
        // Wrapped with nonNullJsonObject so a null argument leaves an empty table, which
        // sensorDataLoaded reports as false.
        sensorData = JsonHelper.nonNullJsonObject(data);
        BleUtils.logData("SENSOR DATA LOADED, " + sensorData.length() + " SENSORS", Log.DEBUG);
    }
    public static boolean sensorDataLoaded() { return sensorData.length() > 0; }

    private void readProvisioningLO() {
        // Each delayed read below stops if no callback is attached, because the result would have
        // nowhere to go.
        if (mCallback == null) return;
        mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_provisioning_data),
                mContext.getString(R.string.label_Please_wait_));
        // The LO read restarts the token; its result in onDataReceived then triggers
        // readProvisioningHI.
        mHandler.postDelayed(() -> readCharacteristic(characteristicList.get(UUID_PROVISION_DATA_LO)), 1234);
    }

    private void readProvisioningHI() {
        if (mCallback == null) return;
        mHandler.postDelayed(() -> readCharacteristic(characteristicList.get(UUID_PROVISION_DATA_HI)), 1234);
    }

    private void readEncryptionKey() {
        if (mCallback == null) return;
        mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_information), null);
        mHandler.postDelayed(() -> readCharacteristic(characteristicList.get(UUID_ENCRYPTION_KEY)), 1234);
    }

    private void readReconnectAddress() {
        if (mCallback == null) return;
        mCallback.showBleLoading(mContext.getString(R.string.label_Obtaining_bl_address_),
                mContext.getString(R.string.label_Please_wait_));
        mHandler.postDelayed(() -> readCharacteristic(characteristicList.get(UUID_BOOTLOADER_ADDRESS)), 1234);
    }

    @Override
    public void onCharacteristicWritten(String uuid, byte[] data) {
        // OTA data writes are not logged; every other write is logged with its bytes in hex.
        if (!uuid.equalsIgnoreCase(ShellyBleOtaReadyDevice.UUID_OTA_DATA))
            BleUtils.logData("Characteristic written: " + uuid + ", " + Utils.bytesToHex(data,"-"));

        // The switch compares strings exactly, so uuid must arrive lowercase like the constants to
        // reach a case. Anything else goes to the parent.
        if (mCallback != null) switch (uuid) {

            case UUID_START_BUZZING:
                // Payload byte 1 means locate-me started and anything else means stopped. This
                // answers setFindMeFunction.
                if (data[0] == 1) mCallback.locateMeStarted();
                else mCallback.locateMeStopped();
                break;

            case UUID_FACTORY_RESET:
                mCallback.deviceFactoryResetCompleted(mDevice);
                break;

            case UUID_UNIX_TIME:
                // Stores the 4-byte little-endian value that writeDeviceTime sent. If the callback
                // allows, the setup chain goes on with the beacon read, or with the provisioning
                // token when that read isn't started.
                deviceUnixTime = BleUtils.byteArrayToInt(data, ByteOrder.LITTLE_ENDIAN);
                if (mCallback.deviceTimeWritten(deviceUnixTime)) {
                    if (!readDeviceBeaconState()) {
                        readProvisioningLO();
                    }
                }
                break;

            case UUID_WRITE_PASS_KEY:
                mCallback.devicePasskeyChanged();
                break;

            case UUID_BEACON_ENABLED:
                // A null payload counts as disabled, and so does any first byte other than 1.
                deviceBeaconEnabled = data != null && data[0] == 1;
                mCallback.deviceSetBeaconEnabledCompleted(deviceBeaconEnabled);
                break;

            case UUID_BUZZER_CONTROL:
                deviceBuzzerEnabled = data != null && data[0] == 1;
                mCallback.deviceSetBuzzerEnabledCompleted(deviceBuzzerEnabled);
                break;

            default:
                super.onCharacteristicWritten(uuid, data);
        }
    }

    @Override
    public void onCharacteristicNotWritten(String characteristic, int errorCode) {
        BleUtils.logData("Characteristic NOT written: " + characteristic + " (" + errorCode + ")");
        switch(characteristic) {
            case UUID_WRITE_PASS_KEY:
                // A failed passkey write is reported the same way as a successful one, so the
                // passkey flow continues either way.
                mCallback.devicePasskeyChanged();
                break;
        }
    }
    @Override
    public void onDataReceived(String uuid, byte[] data) {
        if (mCallback == null) return;

        switch (uuid) {
            case UUID_PROVISION_DATA_HI:
                // Appends to the LO half, so this case is correct only after
                // UUID_PROVISION_DATA_LO has been handled for the same session.
                deviceProvisioningKey += new String(data, StandardCharsets.UTF_8);
                BleUtils.logData("Device provisioning HI is here");

                // A token that fails signature or time checks ends setup here; no device ID is
                // derived.
                if (!verifyKey(deviceProvisioningKey)) {
                    mCallback.magicFailed(mContext.getString(R.string.label_Device_failed_token_verification));
                    return;
                }

                BleUtils.logData("Device bootloader mac: " + Utils.bytesToHex(bootLoaderMacAddress, ":"));

                mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_readings), null);
                // Device ID is "XB" plus the MAC read as one hexadecimal number in decimal. For
                // example, AA:BB:CC:DD:EE:FF gives XB187723572702975.
                xbID = "XB" + Long.parseLong(mDevice.getAddress().replaceAll(":", ""), 16);
                mCallback.deviceIdDetermined(xbID);

                // Final step of the chain. If the callback accepts the token, the full state from
                // getDeviceData is reported.
                if (mCallback.provisioningDataAcquired(deviceProvisioningKey))
                    mCallback.magicDone(getDeviceData());
                break;

            case UUID_PROVISION_DATA_LO:
                // Assignment, not append, so a new LO read discards any token left from an earlier
                // run.
                deviceProvisioningKey = new String(data, StandardCharsets.UTF_8);
                BleUtils.logData("Device provisioning LO is here");
                readProvisioningHI();
                break;

            case UUID_BUZZER_CONTROL:
                deviceBuzzerEnabled = data != null && data[0] == 1;
                BleUtils.logData("Device buzzer enabled: " + deviceBuzzerEnabled);
                 // Continues with the beacon read, and with the provisioning token when
                 // readDeviceBeaconState starts no read.
                 if (mCallback.deviceBuzzerStateDetermined(deviceBuzzerEnabled) && !readDeviceBeaconState()) readProvisioningLO();
                break;

            case UUID_BEACON_ENABLED:
                deviceBeaconEnabled = data != null && data[0] == 1;
                BleUtils.logData("Device beacon enabled: " + deviceBeaconEnabled);
                // The beacon state is the last check before the provisioning token.
                if (mCallback.deviceBeaconStateDetermined(deviceBeaconEnabled)) readProvisioningLO();
                break;

            case UUID_ENCRYPTION_KEY:
                deviceEncryptionKey = data;
                // Advertised data counts as encrypted unless the key is empty or its first four
                // bytes are zero, that is, unless its hex starts with "00000000".
                deviceDataEncrypted = (data.length != 0) && !Utils.bytesToHex(data, "").startsWith("00000000");
                BleUtils.logData("Device encryption key read");
                if (mCallback.deviceEncryptionKeyDetermined(deviceEncryptionKey)) {
                    // Next step is the time read, or the buzzer read when the time characteristic
                    // is missing.
                    if (!readDeviceTime()) readDeviceBuzzerState();
                }
                break;

            case UUID_UNIX_TIME:
                BleUtils.logData("Device time is " + Utils.bytesToHex(data, "-"));
                deviceUnixTime = BleUtils.byteArrayToInt(data, ByteOrder.LITTLE_ENDIAN);
                // Each later read is tried only if the one before it didn't start, so a device
                // missing buzzer and beacon goes straight to the provisioning token.
                if (mCallback.deviceTimeRead(deviceUnixTime)) {
                    if (!readDeviceBuzzerState()) {
                        if (!readDeviceBeaconState()) {
                            readProvisioningLO();
                        }
                    }
                }
                break;

            case UUID_FACTORY_RESET:
                mCallback.deviceFactoryResetCompleted(mDevice);
                break;

            case UUID_BOOTLOADER_ADDRESS:
                // Reverse bluetooth address
                byte[] reverseBootLoader = new byte[data.length];
                // The characteristic returns the address bytes in reverse order. For example, 11
                // 22 33 44 55 66 becomes 66:55:44:33:22:11.
                for (int i = 0; i < reverseBootLoader.length; i++)
                    reverseBootLoader[i] = data[data.length - 1 - i];
                bootLoaderMacAddress = reverseBootLoader;
                BleUtils.logData("Device bootloader address is " + Utils.bytesToHex(bootLoaderMacAddress, ":"));
                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Device_bl_address_is__s, Utils.bytesToHex(bootLoaderMacAddress, ":")));

                mCallback.deviceBootloaderAddressDetermined(Utils.bytesToHex(bootLoaderMacAddress, ":"));
                // First data step after bonding; it leads to the firmware version, or straight to
                // the encryption key when there is no device-info service.
                if (!readDeviceFirmwareVersion()) readEncryptionKey();
                break;

            case UUID_DEVICE_INFO_FW_VERSION:
                // A null payload skips the version but still moves on to the key. A false callback
                // stops the chain here.
                if (data != null) {
                    mCallback.updateInclusionStage("GET_DEVICE_INFO");
                    deviceFirmwareVersion = new String(data, StandardCharsets.UTF_8);
                    BleUtils.logData("Device Firmware Version: " + deviceFirmwareVersion);
                    if (!mCallback.deviceFirmwareVersionDetermined(deviceFirmwareVersion)) return;
                }
                readEncryptionKey();
                break;

            default:
                super.onDataReceived(uuid, data);
                break;
        }
    }

    @Override
    public JSONObject getDeviceData() {

        JSONObject deviceData = new JSONObject();

        try {

            deviceData
                    .put("info", new JSONObject()
                            .put("id", xbID)
                            .put("name", deviceNameTranslated)
                            .put("mac", mDevice.getAddress().replaceAll(":", "").toUpperCase())
                            .put("fwID", deviceFirmwareVersion.length() > 0 ? deviceFirmwareVersion : null)
                            .put("gen", "GBLE")
                            .put("code", mDeviceModel)
                            .put("unixtime", deviceUnixTime)
                            .put("beaconSupported", supportsPeriodicBeacon())
                            .put("buzzerSupported", supportsBuzzer())
                            .put("defaultPasskey", String.format(Locale.ENGLISH,"%06d", getDefaultPassKey(Utils.hexStringToByteArray(mDevice.getAddress().replaceAll(":", "")))))
                    )
                    .put("settings", new JSONObject()
                            .put("encryptionKey", Utils.bytesToHex(deviceEncryptionKey))
                            .put("provisioningKey", deviceProvisioningKey)
                            .put("bootloaderMac", Utils.bytesToHex(bootLoaderMacAddress, ":"))
                            .put("beaconEnabled", deviceBeaconEnabled)
                            .put("buzzerEnabled", deviceBuzzerEnabled)
                            .put("encrypted", isDeviceAdvertisingEncrypted()));
        } catch (Exception e) {
            BleUtils.logData("Failed to load device status: " + e.getMessage());
            e.printStackTrace();
        }

        return deviceData;
    }

    //NOTE: UI Input ended
    @Override
    public void setInputData(int inputType, String inputData) {

        // User pressed cancel on pin page
        if (inputData == null) {
            // A null input means the PIN page was cancelled, which ends inclusion as unsuccessful.
            mCallback.inclusionEnded(false, "Cancelled by user", null);
            return;
        }

        // Passkeys are applied only to a device whose service-data record 22 is present and longer
        // than 3.
        if (!isDeviceAdvertisingAnyhow()) return;

        // user entered passkey
        if (inputType == MODE_NEW_PASSKEY_REQUEST || inputType == MODE_OLD_PASSKEY_REQUEST) {
            // Only the two passkey-request modes start bonding; other input types are ignored.
            mBondingRequestReceiver.bondWithDevice(mDevice, inputData);
        }
    }

    @Override
    public void setNewPasskey(BluetoothDevice device, byte[] pinCode, String pinText) {
        mDevice = device;
        BleUtils.logData("Setting PIN...");
        // The new PIN is written as raw bytes; the result comes back as UUID_WRITE_PASS_KEY in
        // onCharacteristicWritten or onCharacteristicNotWritten.
        writeCharacteristic(characteristicList.get(UUID_WRITE_PASS_KEY), pinCode);
        BleUtils.logData("Passkey set...");
    }

    @Override
    public void bondWithDevice(BluetoothDevice device) {
        bondWithDevice(device, null);
    }

    @Override
    public void bondWithDevice(BluetoothDevice device, String optionalPassword) {
        mDevice = device;

        // An already bonded device only gets a message; no new bond is started.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            // Device already bonded
            mCallback.showMessageToTheUser(mContext.getString(R.string.label_Pair_device), mContext.getString(R.string.label_Device_already_paired));
        } else {
            BleUtils.logData("Asking device to bond with us. Default passkey: " + getDefaultPassKey(Utils.hexStringToByteArray(device.getAddress().replaceAll(":", ""))), Log.DEBUG);

            // Devices without encrypted advertising use plain system pairing. Encrypted ones bond
            // through the receiver with the supplied password, which may be null.
            if (!isDeviceAdvertisingEncrypted())
                device.createBond();
            else
                // Encrypted device bonds through the bonding request receiver with the password
                mBondingRequestReceiver.bondWithDevice(device, optionalPassword);
        }
    }

    @Override
    public void deviceBonded(BluetoothDevice newBondedDevice) {
        // Only logs, and only when the bond event is for the device this instance is handling.
        if (mDevice.getAddress().equalsIgnoreCase(newBondedDevice.getAddress())) {
            BleUtils.logData("Device " + mDevice.getAddress() + " BONDED!");
        }
    }

    // Byte 2 of the service data record is 65 when the device advertises encrypted data.
    @Override
    public boolean isDeviceAdvertisingEncrypted() {

        // Each missing or short input returns false, so a device with no advertisement data is
        // treated as unencrypted.
        if (mAdvRecordList == null) {
            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS NO ADV");
            return false;
        }

        // Advertisement records are looked up by key 22; the byte checked is index 2 of that
        // record's data.
        BleUtils.AdRecord serviceData = mAdvRecordList.get(22);
        if (serviceData == null) {
            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS NO SENSOR DATA: " + mAdvRecordList);
            return false;
        }

        if (serviceData.getDataBytes().length < 3) {
            BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE HAS WRONG SENSOR DATA LENGTH: " + serviceData.getDataBytes().length);
            return false;
        }

        BleUtils.logData("isDeviceAdvertisingEncrypted() DEVICE ENCRYPTION BYTE: " + serviceData.getDataBytes()[2]);

        return serviceData.getDataBytes()[2] == 65;
    }

    @Override
    public boolean isDeviceDataEncrypted() {
        return deviceDataEncrypted;
    }

    private boolean isDeviceAdvertisingAnyhow() {
        // Unlike isDeviceAdvertisingEncrypted, this expects mAdvRecordList to be set. It is true
        // only when record 22 has a length above 3.
        BleUtils.AdRecord serviceData = mAdvRecordList.get(22);
        return serviceData != null && serviceData.getLength() > 3;
    }

    @Override
    public void doYourMagic(BluetoothDevice device) {
        mDevice = device;
        // Setup does not start here; it continues in onMtuChanged after the MTU request completes.
        mBleController.requestMTU(500); //continues in onMtuChanged
    }

    @Override
    public void onMtuChanged(int mtu) {
        BleUtils.logData("Working magic on device " + mDevice);
        // Reading characteristics needs a bond, so an unbonded device first gets a yes/no prompt.
        // The non-encrypted prompt shows defaultPasskey.
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) { // Need to bond first
            String message = isDeviceAdvertisingEncrypted() ?
                    mContext.getString(R.string.label_Pair_device_to_control_it) :
                    mContext.getString(R.string.label_Pair_device_to_control_it_default_passkey, defaultPasskey);
            mCallback.askUserAYesOrNoQuestion(mContext.getString(R.string.label_Pair_device), message,
                    () -> {
                        BleUtils.logData("Asking to bond with device..");
                        // Yes starts system pairing; no fails setup with a not-bonded message.
                        mDevice.createBond();
                    },
                    () -> mCallback.magicFailed(mContext.getString(R.string.label_Connect_failed_not_bonded)));
            return;
        }

        BleUtils.logData("Device already bonded..");
        // Recomputed from the current advertisement before the read chain, which starts at the
        // bootloader address.
        deviceDataEncrypted = isDeviceAdvertisingEncrypted();
        readReconnectAddress();
    }

    @Override
    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advRecordList) {
        deviceUpdated(device, advRecordList, false);
    }

    @Override
    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advRecordList, boolean skipReadAddress) {

        BleUtils.logData("Device " + device.getName() + " returned...");

        // The latest advertisement replaces the stored one, so the encryption flag follows the
        // newest scan.
        mAdvRecordList = advRecordList;
        deviceDataEncrypted = isDeviceAdvertisingEncrypted();

        // Unless told to skip, each update restarts the whole read chain from the bootloader
        // address.
        if (!skipReadAddress) readReconnectAddress();
    }

    // Default passkey: first 4 bytes of SHA-256 over the reversed MAC, read as a number, modulo 1000000
    public static long getDefaultPassKey(byte[] macBytes) {
        // The MAC is reversed before hashing. For example, hash bytes 12 34 56 78 become 78 56 34
        // 12, read as 0x78563412 = 2018915346, giving passkey 915346.
        byte[] hash = Utils.sha(Arrays.reverse(macBytes), "SHA-256");
        byte[] firstBytes = new byte[4];
        System.arraycopy(hash, 0, firstBytes, 0, 4);
        byte[] reversedBytes = Arrays.reverse(firstBytes);
        // Four zero bytes fill the high half of the long, so the value is never negative and the
        // result is always 0 to 999999.
        ByteBuffer buffer = ByteBuffer.allocate(8).put(new byte[]{0, 0, 0, 0}).put(reversedBytes);
        ((Buffer) buffer).position(0);
        return buffer.getLong() % 1000000L;
    }

    public static byte[] decryptDeviceStatus(byte[] data, String mac, byte[] encryptionKey) {
        return decryptDeviceStatus(data, Utils.hexStringToByteArray(mac.replaceAll(":", "")), encryptionKey);
    }

    public static byte[] decryptDeviceStatus(byte[] data, byte[] macBytes, byte[] encryptionKey) {

        // Payloads shorter than 13 bytes give an empty array, not an exception.
        if (data.length < 13) return new byte[0];

        // 13-byte nonce: bytes 0-5 are the MAC, 6-8 are the first 3 payload bytes, and 9-12 are
        // the 4 bytes that start 8 from the end.
        byte[] nonce = new byte[13];
        System.arraycopy(data, 0, nonce, 6, 3);
        System.arraycopy(data, data.length - 8, nonce, 9, 4); //to bytes 9,10,11,12
        System.arraycopy(macBytes, 0, nonce, 0, 6); //+ start with mac, 6 bytes

        int cryptIndex = 3;
        // Everything after the 3 header bytes, including the trailing 8, goes to AES_CCM_Helper.
        byte[] crypt = new byte[data.length - cryptIndex];
        System.arraycopy(data, cryptIndex, crypt, 0, crypt.length);

        byte[] plain = AES_CCM_Helper.decode(nonce, encryptionKey, 0, crypt);
        if (plain!= null) {
            // The result drops the 3 header bytes and the 8 trailing bytes. For example, a 20-byte
            // payload yields 9 plaintext bytes.
            byte[] trimmedPlain = new byte[data.length - 11];
            System.arraycopy(plain, 0, trimmedPlain, 0, trimmedPlain.length);
            return trimmedPlain;
        } else return new byte[0];
    }

    public static JSONObject parseSensorReadings(byte [] sensorsData) {

        JSONObject readings = new JSONObject();

        // Without a loaded table no record can be decoded, so an empty object is returned.
        if (sensorData.length() == 0) {
            BleUtils.logData("SensorData not loaded!");
            return readings;
        }

        try {
            if (sensorsData.length > 0) {

                int offset = 0;

                // Each record is one type byte followed by the number of value bytes the table
                // gives for that type. offset moves by length + 1 per record.
                do {
                    // parse sensor type
                    String sensorTypeHEX = Utils.bytesToHex(new byte[]{sensorsData[offset]}).toUpperCase();

                    // get sensor information base on sensor type
                    JSONObject thisSensor = sensorData.optJSONObject(sensorTypeHEX);
                    if (thisSensor == null) {
                        BleUtils.logData("-------> Unknown sensor type: " + sensorTypeHEX + " <-------");
                        // One unknown type makes the whole buffer untrustworthy: earlier readings
                        // are thrown away and only an error entry remains.
                        readings = new JSONObject();
                        readings.put("error", "Data scrambled"); //lets not show anything if data is discrepant
                        break;
                    }

                    // optInt gives 0 when length is missing, so such a record uses only its type
                    // byte.
                    int length = thisSensor.optInt("length");
                    Object units = thisSensor.opt("value");
                    byte[] value = new byte[length];
                    byte[] buffer = new byte[length];
                    double data;
                    // optDouble gives NaN when divide_by is missing; NaN > 0 is false, so no
                    // division is done.
                    double divide_by = thisSensor.optDouble("divide_by");

                    // put the sensor bytes to buffer array for operations
                    System.arraycopy(sensorsData, offset + 1, value, 0, length);

                    if (length > 1) { // 1-byte sensor values do not need this
                        // reverse the buffer based on data length
                        for (int i = 0; i < length; i++)  buffer[i] = value[length - i - 1];

                        // Three bytes are joined little-endian by hand. For example, 01 02 03
                        // gives 0x030201 = 197121.
                        if (length == 3) {
                            int a, b, c;
                            a = (value[2] & 0xFF) << 16;
                            b = (value[1] & 0xFF) << 8;
                            c = (value[0] & 0xFF);
                            data = a | b | c;
                        } else {
                            // Two bytes and four or more bytes go to the BleUtils helpers in
                            // reversed order.
                            data = length < 4 ? BleUtils.byteArrayToShort(buffer) : BleUtils.byteArrayToInt(buffer);
                        }
                        // From here value holds the reversed bytes, so the key used to look up
                        // units below is the reversed hex.
                        value = buffer;
                    } else {
                        data = value[0] & 0xFF;
                    }

                    if (divide_by > 0) {
                        data = data / divide_by;
                    }
                    String valueText = data + "";
                    if (units instanceof JSONObject) {
                        // When units is an object, the reading is a lookup of the value's
                        // uppercase hex, for example a code-to-text map, instead of number plus
                        // unit.
                        valueText = ((JSONObject) units).optString(Utils.bytesToHex(value).toUpperCase());
                    } else {
                        valueText += units;
                    }

                    JSONObject status = thisSensor.optJSONObject("status");
                    if (status!= null) {
                        int readingsPacket = 0;
                        String statusJson = status.optString("value");
                        // PACKET_ID and FINAL_VALUE are replaced before VALUE, because VALUE is
                        // part of FINAL_VALUE and would otherwise break it.
                        statusJson = statusJson.replace("PACKET_ID", String.valueOf(readingsPacket));
                        statusJson = statusJson.replace("FINAL_VALUE", valueText);
                        statusJson = statusJson.replace("VALUE", String.valueOf(data));
                        String statusKey = status.optString("key");
                        // Several sensors with the same status key are merged into one object
                        // instead of overwriting each other.
                        readings.put(statusKey, JsonHelper.merge(JsonHelper.nonNullJsonObject(readings.optJSONObject(statusKey)), new JSONObject(statusJson)));
                    } else {
                        readings.put(thisSensor.optString("label"), valueText);
                    }

                    // Increase offset to next sensor - if there's any
                    offset += length + 1;

                } while (offset < sensorsData.length);

                // The raw bytes are added only after every record decoded; on an unknown type they
                // are still added next to the error entry.
                readings.put("raw", Utils.bytesToHex(sensorsData, ","));
            }

        } catch (Exception e) {
            BleUtils.logData("Failed to parse sensor readings: " + e.getMessage());
            e.printStackTrace();
        }

        return readings;
    }

    private PublicKey GetWeldaliaPubKey() throws Exception {

        String pubPEM =
                "-----BEGIN PUBLIC KEY-----\n" +
                        "MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEhwiPS5G27EGpuW3uaRQYSlcCxdxMm9E0\n" +
                        "0xI6zeqfou0cI7Cn5+oaf7SsH2E/8nKQN4uAkRIlX2PG/yoggEXR+iwOzA/ZW6km\n" +
                        "Pcy25FAkstbYuzYWJRme27O8OhURBc7W\n" +
                        "-----END PUBLIC KEY-----"; // public key used to verify provisioning token signatures

        StringReader stringReader = new StringReader(pubPEM);
        // The PEM wrapper is removed with the BouncyCastle reader, and its DER content is loaded
        // as an X.509 EC public key.
        PemObject pemObject = new PemReader(stringReader).readPemObject();
        byte[] pubKeyPem = pemObject.getContent();

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyPem);
        KeyFactory kf = KeyFactory.getInstance("EC");
        return kf.generatePublic(spec);
    }

    private JWTVerifier getES384Verifier(ECPublicKey pub) {
        // Built only with the public key, so the algorithm can verify tokens but not sign them.
        Algorithm algorithm = Algorithm.ECDSA384(pub, null);
        return JWT.require(algorithm)
                .acceptLeeway(5)
                .acceptExpiresAt(30)
                .build();
    }

    /**
     * True only when the token's signature and time claims pass. Any parse, key or verification
     * exception gives false.
     */
    private boolean verifyKey(String serializedClaims) {

        try {
            PublicKey publicKey = GetWeldaliaPubKey();
            if (!(publicKey instanceof ECPublicKey))
                return false;

            JWTVerifier verifier = getES384Verifier((ECPublicKey) publicKey);

            DecodedJWT decoded = verifier.verify(serializedClaims);
            BleUtils.logData("Decoded claims: " + decoded.getClaims());
            return true;

        } catch (Exception e) {
            BleUtils.logData("Failed verification of device provisioning key (" + e.getClass().getSimpleName() + "): " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean beginOTAUpdate() {
        // Uses the OTA service, not this class's service, and returns false when the connection
        // lacks it.
        BluetoothGattService mService = mBleController.getService(ShellyBleOtaReadyDevice.SERVICE_UUID);
        if (mService != null) {
            mCallback.updateLoadingText(mContext.getString(R.string.label_Preparing_device_for_OTA), mContext.getString(R.string.label_Please_wait_));
            BluetoothGattCharacteristic controlChar = mService.getCharacteristic(UUID.fromString(ShellyBleOtaReadyDevice.UUID_OTA_CONTROL));
            mBleController.writeData(controlChar, ShellyBleOtaReadyDevice.BYTE_OTA_START);
            return true;
        }
        return false;
    }

    @Override
    public boolean readDeviceEncryptionKey() {
        // The result arrives in onDataReceived under UUID_ENCRYPTION_KEY, which continues the
        // setup chain.
        BluetoothGattCharacteristic mEncryption = characteristicList.get(UUID_ENCRYPTION_KEY);
        if (mEncryption != null) {
            readCharacteristic(mEncryption);
            return true;
        }
        return super.readDeviceEncryptionKey();
    }

    @Override
    public boolean readDeviceFirmwareVersion() {
        BluetoothGattService mService = mBleController.getService(DEVICE_INFO_SERVICE_UUID);
        if (mService != null) {
            mCallback.updateLoadingText(mContext.getString(R.string.label_Obtaining_device_firmware_version), null);
            BluetoothGattCharacteristic mFirmVer = mService.getCharacteristic(UUID.fromString(UUID_DEVICE_INFO_FW_VERSION));
            // The version arrives as UUID_DEVICE_INFO_FW_VERSION in onDataReceived, which then
            // reads the encryption key.
            readCharacteristic(mFirmVer);
            return true;
        }
        BleUtils.logData("SERVICE_UUID DOES NOT EXIST!");
        return super.readDeviceFirmwareVersion();
    }

    @Override
    public boolean readDeviceBootloaderAddress() {
        BluetoothGattCharacteristic mBMac = characteristicList.get(UUID_BOOTLOADER_ADDRESS);
        if (mBMac != null) {
            readCharacteristic(mBMac);
            return true;
        }
        return super.readDeviceBootloaderAddress();
    }

    @Override
    public boolean readDeviceTime() {
        // Returning true tells the chain the time read has started; false lets the caller skip to
        // the buzzer step.
        BluetoothGattCharacteristic mTime = characteristicList.get(UUID_UNIX_TIME);
        if (mTime != null) {
            readCharacteristic(characteristicList.get(UUID_UNIX_TIME));
            return true;
        } else
            BleUtils.logData("UNIX_TIME CHARACTERISTIC, " + UUID_UNIX_TIME + ", IS NULL!!!!!");
        return super.readDeviceTime();
    }

    @Override
    public boolean writeDeviceTime(int time) {
        BluetoothGattCharacteristic mTime = characteristicList.get(UUID_UNIX_TIME);
        if (mTime != null) {
            // Written as 4 little-endian bytes, the same order onCharacteristicWritten uses to
            // decode it.
            byte[] b = BleUtils.intToByte(time, ByteOrder.LITTLE_ENDIAN);
            BleUtils.logData("Will write device time: " + Utils.bytesToHex(b, "-"));
            // Delayed 1234 ms like the other delayed reads and writes in this class.
            mHandler.postDelayed(() -> writeCharacteristic(mTime, b), 1234);
            return true;
        }
        return super.writeDeviceTime(time);
    }

    @Override
    public boolean factoryResetDevice() {
        BluetoothGattCharacteristic mCharacteristic = characteristicList.get(UUID_FACTORY_RESET);
        if (mCharacteristic != null) {
            mHandler.postDelayed(() -> writeCharacteristic(mCharacteristic, BYTE_FACTORY_RESET), 1234);
            return true;
        }
        return super.factoryResetDevice();
    }

    @Override
    public boolean readDeviceBuzzerState() {
        // Unlike most lookups here, this one goes through the live service and not
        // characteristicList.
        BluetoothGattService mService = mBleController.getService(SERVICE_UUID);
        BluetoothGattCharacteristic mCharacteristic = mService != null ? mService.getCharacteristic(UUID.fromString(UUID_BUZZER_CONTROL)) : null;
        if (mCharacteristic != null) {
            readCharacteristic(mCharacteristic);
            return true;
        }
        return super.readDeviceBuzzerState();
    }

    @Override
    public void setDeviceBuzzerEnabled(boolean enable) {
        BluetoothGattService mService = mBleController.getService(SERVICE_UUID);
        BluetoothGattCharacteristic mCharacteristic = mService != null ? mService.getCharacteristic(UUID.fromString(UUID_BUZZER_CONTROL)) : null;
        if (mCharacteristic != null) {
            byte[] on = {(byte) (enable ? 1 : 0)};
            BleUtils.logData("Setting buzzer enabled: " + Utils.bytesToHex(on));
            writeCharacteristic(mCharacteristic, on);
            return;
        } else
            BleUtils.logData("Buzzer characteristic is NULL!!");
        // A missing buzzer characteristic still reports completion as true, so the caller
        // continues.
        mCallback.deviceSetBuzzerEnabledCompleted(true);
    }

    @Override
    public boolean supportsBuzzer() {
        // Buzzer support is judged by the start-buzzing characteristic, not by
        // UUID_BUZZER_CONTROL.
        return characteristicList.get(UUID_START_BUZZING) != null;
    }

    @Override
    public boolean supportsPeriodicBeacon() {
        return characteristicList.get(UUID_BEACON_ENABLED) != null;
    }

    @Override
    public boolean setFindMeFunction(boolean start) {
        BluetoothGattCharacteristic mCharacteristic = characteristicList.get(UUID_START_BUZZING);
        if (mCharacteristic != null) {
            byte[] val = {(byte) (start ? 1 : 0)};
            // 1 starts and 0 stops; the outcome is reported through locateMeStarted or
            // locateMeStopped in onCharacteristicWritten.
            writeCharacteristic(mCharacteristic, val);
            return true;
        }
        return false;
    }
}
