/*
 * Provisions a device by sending JSON-RPC commands over a GATT service and then reacting to each
 * reply in turn. The caller registers the instance as a transfer listener with withBleController,
 * sets the characteristics with canYouManageThisService, supplies a context and callback, and then
 * calls doYourMagic. Each request is sent as a 4-byte length on one characteristic followed by the
 * payload on a data characteristic. The reply is found by polling a length characteristic and
 * reading the data characteristic until that many bytes have arrived. The parsed result and
 * lastMethodSent choose the next command in a fixed chain: device info, config, status, WiFi
 * station setup, WiFi status polling, cloud enable, then optionally BLE disable and reboot.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.helpers.JsonHelper;

import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements the transfer-listener interface, so GATT write and read results from the controller
 * arrive at onCharacteristicWritten and onDataReceived, which advance the request chain.
 */
public class ShellyGattRpcDevice implements BleController.DataTransferListener {

    /**
     * Set by doyourMagic, setNewPasskey and bondWithDevice; its name and address are shown in UI
     * texts and compared by isThisYourDevice.
     */
    public BluetoothDevice mDevice;
    /**
     * GATT service that must expose all three RPC characteristics for canYouManageThisService to
     * accept it.
     */
    public static final String SERVICE_UUID             = "5f6d4f53-5f52-5043-5f53-56435f49445f";
    /**
     * Receives the 4-byte big-endian length of an outgoing request before the payload is written.
     */
    public static final String CH_DATA_TX               = "5f6d4f53-5f52-5043-5f74-785f63746c5f";
    /**
     * Polled after a request is written; reading it yields the length of the pending reply, or
     * zero while no reply is ready.
     */
    public static final String CH_DATA_RX               = "5f6d4f53-5f52-5043-5f72-785f63746c5f";
    /**
     * Carries the request payload out and the reply payload in, read repeatedly until the
     * announced length is reached.
     */
    public static final String CH_DATA_DA               = "5f6d4f53-5f52-5043-5f64-6174615f5f5f";
    public static final String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String UUID_DEVICE_INFO_FW_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";


    /**
     * Sent as the "src" field of every RPC payload built by getGenericRpcCallPayload.
     */
    private static final String COMMAND_CALLER_ID = "shelly-app";
    /**
     * Input modes passed to inputDataRequested and back into setInputData; only the
     * digest-password mode is acted on there.
     */
    public static final int MODE_NEW_PASSKEY_REQUEST            = 10;
    public static final int MODE_OLD_PASSKEY_REQUEST            = 11;
    public static final int MODE_DEVICE_DIGEST_PASSWORD_REQUEST = 12;

    // RPC error codes handled here
    private static final int BAD_REQUEST  = 400;
    /**
     * Error code whose message text is parsed as the digest challenge JSON; every other error code
     * ends provisioning through magicFailed.
     */
    private static final int AUTH_REQUEST = 401;

    /**
     * Static, so withModel on any instance changes the value seen by all instances.
     */
    public static       String mDeviceModel         = "";
    private static final String METHOD_GET_DEVICE_STATUS    = "Shelly.GetStatus";
    private static final String METHOD_GET_DEVICE_INFO      = "Shelly.GetDeviceInfo";
    private static final String METHOD_GET_DEVICE_SETTINGS  = "Shelly.GetConfig";
    private static final String METHOD_REBOOT               = "Shelly.Reboot";
    private static final String METHOD_SET_WIFI_CONFIG      = "WiFi.SetConfig";
    private static final String METHOD_SET_BLE_CONFIG       = "BLE.SetConfig";
    private static final String METHOD_SET_CLOUD_CONFIG     = "Cloud.SetConfig";
    private static final String METHOD_GET_WIFI_STATUS      = "WiFi.GetStatus";

    /**
     * Assigned by canYouManageThisService; sending or reading before that call passes null
     * characteristics to the controller.
     */
    private BluetoothGattCharacteristic chDataTX, chDataRX, chDataDA;
    /**
     * Chunked-write progress: the DA write callback keeps sending 512-byte slices while this is
     * positive, and starts reply polling once it is zero.
     */
    private int  dataLengthRemainingToWrite = 0;
    private int  dataWriteOffset = 0;
    private byte[] dataToSend;
    /**
     * Counts RX polls since the last write finished; reset in the write runnable and capped at 10
     * by checkResponseQueue.
     */
    private int responseCheckRetries = 0;
    /**
     * Reassembly buffer for a reply, grown by each DA chunk until dataLengthRemainingToRead
     * reaches zero.
     */
    private byte[] dataArriving;
    private int dataLengthRemainingToRead = 0;
    private int dataAlreadyRead = 0;
    protected Context mContext;
    /**
     * Number of WiFi status polls that have not reported an address; at 10 the user is asked to
     * retry or cancel.
     */
    private int verifyWiFiRetryNum = 0;
    protected ShellyGattDeviceCallback mCallback;
    /**
     * Method name of the most recent request; the reply handler switches on it to decide the next
     * step, so it must be set before the reply arrives.
     */
    private String lastMethodSent = "";
    private String lastDataSent = "";
    protected Map<Integer, BleUtils.AdRecord> mAdvRecordList;
    /**
     * An empty deviceAuthHeader makes getGenericRpcCallPayload leave out the "auth" field
     * entirely.
     */
    private JSONObject deviceInfo, deviceSettings, deviceStatus, deviceAuthHeader = new JSONObject(), deviceAuthChallenge = new JSONObject();
    /**
     * Set when any result carries "restart_required" true and never cleared here, so one such
     * reply anywhere in the chain triggers the reboot after the BLE step.
     */
    private boolean rebootDeviceWhenReady = false;


    protected BleController mBleController;
    protected long defaultPasskey = -1;
    protected int deviceUnixTime = 0;
    protected byte[] bootLoaderMacAddress = {};
    protected boolean deviceDataEncrypted = false;


    /**
     * Static flag read by buildWiFiStaCommandParameters and the cloud step, so it affects every
     * instance and the static builders alike.
     */
    public static boolean disableApAndBleWhenDone = false;
    protected String deviceNameTranslated;
    protected String wifiSSID              = "";
    protected String wifiPassword          = "";
    protected String deviceDigestPassword  = "";



    /**
     * Caches the three characteristics as a side effect even when it returns false, so a failed
     * check still overwrites any earlier ones with nulls.
     */
    public boolean canYouManageThisService(BluetoothGattService service) {
        chDataRX = service.getCharacteristic(UUID.fromString(CH_DATA_RX));
        chDataTX = service.getCharacteristic(UUID.fromString(CH_DATA_TX));
        chDataDA = service.getCharacteristic(UUID.fromString(CH_DATA_DA));
        return (chDataRX != null) && (chDataTX != null) && (chDataDA != null);
    }
    public void deviceBonded(BluetoothDevice device){
    }

    public boolean writeDeviceTime(int unixTime){ return false;}

    public void setDeviceDataEncrypted(boolean encrypted){ deviceDataEncrypted = encrypted;}
    public boolean isDeviceDataEncrypted(){ return deviceDataEncrypted; }

    public boolean isDeviceAdvertisingEncrypted(){ return false;}

   /**
    * Thin wrappers so subclasses can route reads and writes differently; results come back
    * asynchronously through the listener methods.
    */
   protected void readCharacteristic(BluetoothGattCharacteristic ch){
        mBleController.readCharacteristic(ch);
   }

   protected void writeCharacteristic(BluetoothGattCharacteristic ch, byte[] data){
        mBleController.writeData(ch, data);
   }

    /**
     * Runs once the MTU request from doYourMagic completes and sends the first request, device
     * info, which starts the reply-driven chain.
     */
    @Override
    public void onMtuChanged(int newMtu) {
        BleUtils.logData("MTU OK! Continuing...");
        // get device info
        sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_INFO, new JSONObject(), deviceAuthHeader));
    }

    /**
     * Entry point: stores the device, shows a loading message if a callback is set, and asks for a
     * 512-byte MTU, which matches the 512-byte write chunk size used for payloads.
     */
    public void doYourMagic(BluetoothDevice device) {
        mDevice = device;
        if (mCallback != null) mCallback.showBleLoading(mContext.getString(R.string.label_Connected_to__s_via__s, "Bluetooth", mDevice.getName()), mContext.getString(R.string.label_Getting_device_information_));

        mBleController.requestMTU(512);
    }

    /**
     * Records the method for the reply handler, keeps the payload bytes, and writes only the
     * length prefix; the payload itself goes out when the TX write is confirmed in
     * onCharacteristicWritten.
     */
    public void sendDataToDevice(JSONObject cmd){
        lastMethodSent = cmd.optString("method");
        // String.getBytes uses the platform default charset, which is UTF-8 on Android, so the
        // prefix counts encoded bytes, not characters.
        dataToSend = cmd.toString().getBytes();
        lastDataSent = cmd.toString();
        // keep the WiFi password out of the log
        String loggedCmd = lastDataSent;
        if (wifiPassword != null && wifiPassword.length() > 0) {
            // Replaces the JSON-quoted password string with a quoted "***" so the logged command
            // does not show it; the bytes sent are unchanged.
            loggedCmd = loggedCmd.replace(JSONObject.quote(wifiPassword), "\"***\"");
        }
        BleUtils.logData("DATA_OUT[" + lastMethodSent + "]: " + loggedCmd);
        // ByteBuffer defaults to big-endian, so a 300-byte payload gives the prefix bytes 0, 0, 1,
        // 44.
        byte[] dataLen = ByteBuffer.allocate(4).putInt(dataToSend.length).array();
        writeCharacteristic(chDataTX, dataLen);
    }

    public void deviceResponded(JSONObject data){
        BleUtils.logData("Device responded: " + data);
    }

    /**
     * These operations do nothing here and return false, so callers see them as not started;
     * subclasses may override them.
     */
    public boolean readDeviceBootloaderAddress(){ return false;}
    public boolean beginOTAUpdate(){ return false;}

    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advData, boolean skipReadAddress){ }
    public void deviceUpdated(BluetoothDevice device, Map<Integer, BleUtils.AdRecord> advData){ }

    public boolean readDeviceEncryptionKey(){ return false;}

    public boolean setFindMeFunction(boolean enabled){ return false;}

    public boolean readDeviceFirmwareVersion(){ return false;}

    public boolean readDeviceTime(){ return false;}

    public boolean readDeviceBuzzerState(){ return false;}

    public void setDeviceBuzzerEnabled(boolean enable){ }

    public boolean supportsBuzzer(){ return false;}

    public boolean supportsPeriodicBeacon(){ return false;}

    public boolean factoryResetDevice(){ return false;}


    /**
     * Fluent setters, each storing one value and returning this so configuration can be chained
     * before doYourMagic.
     */
    public ShellyGattRpcDevice withCallback(ShellyGattDeviceCallback callback){
        mCallback = callback;
        return this;
    }

    /**
     * Every method has a default body so implementers override only the events they need; the
     * boolean hooks default to true, and returning false from deviceInformationObtained,
     * wifiConfigurationChanged or bluetoothConfigurationChanged stops the chain at that step.
     */
    public interface ShellyGattDeviceCallback {

        default void inclusionStarted(){}
        default void disconnectDeviceTemporarily(){}
        default void ignoreNextReconnectionWithDevice(String deviceAddress){}
        default boolean deviceInformationObtained(JSONObject deviceInfo){ return true; }
        default void readingDeviceSettings(){}
        default void readingDeviceStatus(){}
        default boolean bluetoothConfigurationChanged(){ return true;}
        default boolean wifiConfigurationChanged(){ return true;}
        default void waitingForDeviceToArriveInWiFi(String ssid){}
        default void settingDeviceCloud(boolean enable){}
        default void disablingApAndBle(){}
        default void rebootingDevice(){}
        default void inclusionEnded(boolean success, String message, JSONObject deviceData){}
        default void settingDeviceSta(String ssid){}
        /**
         * Called when WiFi status polling has failed 10 times; the answer decides whether polling
         * starts again or inclusion ends as failed.
         */
        default void askRetryOrCancel(RetryOrCancelInclusionResponse cb){}
        /**
         * Asks the UI for input in the given mode; the answer is expected back through
         * setInputData.
         */
        default void inputDataRequested(int mode){}
        default void magicFailed(String error){}
        default void magicDone(JSONObject deviceData){}
        default void devicePasskeyChangeFailed(){}
        default void devicePasskeyChanged(){}
        default boolean createBond(long newPass){ return false; }
        default void showBleLoading(String title, String message){}
        default void updateLoadingText(String title, String message){}
        default void showMessageToTheUser(String title, String message){}
        default boolean provisioningDataAcquired(String meshId){ return true;}
        default void updateProgressBar(int progress, String text){}
        default void startBleScanAndSendUpdatedDevice(String deviceId, String mac){}
        default void fetchDeviceLastFirmwareVersion(StringPingPong cb){}
        default void updateInclusionStage(String stage){}
        default void prepareProgressBar(int max, int progress, String title, String text){}
        default boolean deviceTimeWritten(int unixTime){ return true; }
        default boolean deviceBuzzerStateDetermined(boolean enabled){ return true; }
        default void deviceSetBuzzerEnabledCompleted(boolean success){ }
        default void deviceIdDetermined(String deviceId){}
        default void deviceFactoryResetCompleted(BluetoothDevice device){}
        default void debugInfo(String deviceData){}
        default void deviceSetBeaconEnabledCompleted(boolean success){ }
        default void deviceOtaUpdateStarted(String version){}
        default void deviceOtaUpdateCompleted(String version){}
        default boolean deviceFirmwareVersionDetermined(String version){ return true;}
        default boolean deviceBootloaderUpdated(String version){ return true;}
        default boolean deviceBeaconStateDetermined(boolean enabled){ return true;}
        default boolean deviceBootloaderAddressDetermined(String address){ return true;}
        default boolean deviceEncryptionKeyDetermined(byte[] key){ return true;}
        default boolean deviceTimeRead(int unixTime){ return true;}
        default void askUserAYesOrNoQuestion(String title, String message, Runnable onYes, Runnable onNo){}
        default void tokenVerificationFailed(){}
        default void locateMeStarted(){}
        default void locateMeStopped(){}

        default void prepareOtaFile(DataPingPong cb){}
        default void prepareOtaFileForBootloader(DataPingPong cb){}
    }

    /**
     * Answer from askRetryOrCancel: true restarts WiFi status polling, false ends inclusion with a
     * failure.
     */
    public interface RetryOrCancelInclusionResponse {
        void onUserResponded(boolean retryInclusion);
    }

    public interface StringPingPong {
        void pong(String s);
    }
    public interface DataPingPong {
        default void onDataReceived(byte[] data){}
        default void onDataSent(byte[] data){}
    }

    /**
     * Registers this instance as a transfer listener, so it must run before any write or read
     * whose result this object needs to handle.
     */
    public ShellyGattRpcDevice withBleController(BleController controller){
        mBleController = controller;
        mBleController.addDataTransferListener(this);
        return this;
    }
    /**
     * Nulling the callback makes onDataReceived ignore later replies; clearing mAdvRecordList also
     * empties the map passed to withAdvPduList, since only the reference was stored.
     */
    public void cleanup() {
        // RESET callback
        mCallback = null;

        if (mBleController != null) {
            mBleController.removeDataTransferListener(this);
        }

        if (mAdvRecordList != null) {
            mAdvRecordList.clear();
        }
        BleUtils.logData(getClass().getSimpleName() + ".class CLEANED UP!!", Log.DEBUG);
    }
    /**
     * Stores the caller's map itself rather than a copy.
     */
    public ShellyGattRpcDevice withAdvPduList(Map<Integer, BleUtils.AdRecord> advRecordMap) {
        mAdvRecordList = advRecordMap;
        BleUtils.logData((mDevice != null ? mDevice.getAddress() : "NULL DEVICE") + " using ADV data " + mAdvRecordList);
        return this;
    }

    public ShellyGattRpcDevice withContext(Context context) {
        mContext = context;
        return this;
    }

    public ShellyGattRpcDevice withModel(String model) {
        mDeviceModel = model;
        return this;
    }
    public ShellyGattRpcDevice withWiFiSSID(String ssid) {
        wifiSSID = ssid;
        return this;
    }

    public ShellyGattRpcDevice withDefaultPassKey(long defaultPassKey) {
        defaultPasskey = defaultPassKey;
        return this;
    }
    public ShellyGattRpcDevice withWiFiPassword(String password) {
        wifiPassword = password;
        return this;
    }
    public ShellyGattRpcDevice withDeviceNameTranslated(String translated) {
        deviceNameTranslated = translated;
        return this;
    }

    /**
     * Instance method that writes a static flag, so the setting carries over to other instances.
     */
    public ShellyGattRpcDevice setDisableApAndBleWhenDone(boolean enable) {
        disableApAndBleWhenDone = enable;
        return this;
    }

    /**
     * Builds the JSON-RPC envelope shared by every request; exceptions from put are swallowed,
     * returning whatever was built so far.
     */
    public static JSONObject getGenericRpcCallPayload(String method, JSONObject params, JSONObject auth) {
        JSONObject cmd = new JSONObject();
        // The id is whole seconds since the epoch, so 12345678 ms gives id 12345, and two requests
        // within one second share an id.
        long id = (int)(System.currentTimeMillis() / 1000);
        try {
            // org.json removes a key whose value is put as null, so an empty or null auth object
            // leaves "auth" out of the payload.
            cmd.put("id", id)
                    .put("method", method)
                    .put("params", params)
                    .put("src", COMMAND_CALLER_ID)
                    .put("auth", (auth == null || auth.length() <= 0 ? null : auth));
        } catch (Exception e) {
        }
        return cmd;
    }

    /**
     * Builds WiFi.SetConfig params enabling the station with the given credentials and a 900 roam
     * interval.
     */
    public static JSONObject buildWiFiStaCommandParameters(String ssid, String password) {
        JSONObject params = new JSONObject();
        try {
            JSONObject sta = new JSONObject()
                    .put("enable", true)
                    .put("ssid", ssid)
                    .put("pass", password)
                    .put("roam_interval", 900)
            ;
            // When the static disable flag is false, "ap" is put as null and so is left out,
            // keeping the access point's current setting.
            params.put("config", new JSONObject()
                    .put("sta", sta)
                    .put("ap", (disableApAndBleWhenDone ? new JSONObject().put("enable", false) : null))

            );
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Produces {"config":{"ap":{"enable":…}}} for WiFi.SetConfig.
     */
    public static JSONObject buildWiFiApCommandParameters(boolean enable) {
        JSONObject params = new JSONObject();
        try {
            params.put("config", new JSONObject().put("ap", new JSONObject().put("enable", enable)));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Produces {"config":{"enable":…}}, used for both the BLE and cloud config calls.
     */
    public static JSONObject buildGenericEnableDisableCommandParameters(boolean enable) {
        JSONObject params = new JSONObject();
        try {
            params.put("config", new JSONObject().put("enable", enable));
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * Sends a one-off request; its reply still goes through the reply switch, which has no branch
     * for a method sent this way with these params beyond the normal WiFi config step.
     */
    public void setAccessPointEnabled(boolean enable) {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_WIFI_CONFIG, buildWiFiApCommandParameters(enable), deviceAuthHeader));
    }
    public void setBluetoothEnabled(boolean enable) {
        sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_BLE_CONFIG, buildGenericEnableDisableCommandParameters(enable), deviceAuthHeader));
    }

    /**
     * Unregisters the listener but, unlike cleanup, keeps the callback and advertising map.
     */
    public void finish(){
        if (mBleController != null) mBleController.removeDataTransferListener(this);
    }

    /**
     * Recomputes the header right away; setDeviceDigestPassword also recomputes it, so either
     * order of the two calls ends with a header built from both values.
     */
    public void setAuthChallenge(JSONObject challenge) {
        deviceAuthChallenge = challenge;
        deviceAuthHeader = getAuthDigestObject(deviceAuthChallenge);
    }

    /**
     * Only records the device; the passkey and text are not used here.
     */
    public void setNewPasskey(BluetoothDevice device, byte[] passKey, String pinText) {
        mDevice = device;
    }
    public void bondWithDevice(BluetoothDevice device) {
        bondWithDevice(device, null);
    }

    public void bondWithDevice(BluetoothDevice device, String passkey) {
        mDevice = device;
    }

    /**
     * A null password is stored as empty, which makes getAuthDigestObject return an empty object
     * and so removes auth from later requests.
     */
    public ShellyGattRpcDevice setDeviceDigestPassword(String devicePassword) {
        deviceDigestPassword = (devicePassword == null ? "" : devicePassword);
        deviceAuthHeader = getAuthDigestObject(deviceAuthChallenge);
        return this;
    }

    /**
     * Builds a digest response in the style of HTTP Digest: response =
     * H(H(HA1):nonce:nc:cnonce:qop:H(HA2)), with a fixed username and fixed method and URI for
     * HA2.
     */
    private JSONObject getAuthDigestObject(JSONObject deviceChallenge) {
        JSONObject auth = new JSONObject();
        // Without a password the result stays empty; any exception during hashing or put also
        // leaves a partly filled or empty object.
        if (deviceDigestPassword != null && deviceDigestPassword.length() != 0) {
            try {
                String staticAlgo = "SHA-256";
                String staticMethod = "dummy_method";
                String staticURI = "dummy_uri";
                String staticQOP = "auth";
                String staticUsername = "admin";
                String nonce = deviceChallenge.optString("nonce");
                String NC = deviceChallenge.optString("nc");
                String realm = deviceChallenge.optString("realm");
                // The client nonce is the current time in whole seconds, so headers built in the
                // same second share a cnonce.
                String CNONCE = String.valueOf(System.currentTimeMillis() / 1000);
                // Algorithm and qop fall back to SHA-256 and "auth" when the challenge does not
                // carry them.
                String algo = deviceChallenge.optString("algorithm" , staticAlgo);
                String qop = deviceChallenge.optString("qop" , staticQOP);
                String HA1 = staticUsername + ":" + realm + ":" + deviceDigestPassword;
                String HA2 = staticMethod + ":" + staticURI;
                String RESPONSE = Utils.sha(HA1, algo) + ":" + nonce + ":" + NC + ":" + CNONCE + ":" + qop + ":" + Utils.sha(HA2, algo);

                // the password part of HA1, and the HA1 hash that RESPONSE starts with, are masked
                // in the log
                BleUtils.logData("------- DIGEST ----->\nALGORITHM=" + algo + "\n" +
                        "HA1=" + staticUsername + ":" + realm + ":***" + "\n" +
                        "NONCE=" + nonce + "\n" +
                        "NC=" + NC + "\n" +
                        "CNONCE=" + CNONCE + "\n" +
                        "QOP=" + qop + "\n" +
                        "HA2=" + HA2 + "\n" +
                        "RESPONSE=***" + RESPONSE.substring(RESPONSE.indexOf(':')));

                // Sends the hash of RESPONSE, not RESPONSE itself; qop is used in the hash but not
                // put into the auth object.
                auth
                        .put("realm", realm)
                        .put("username", staticUsername)
                        .put("nonce", nonce)
                        .put("nc", NC)
                        .put("cnonce", CNONCE)
                        .put("response", Utils.sha(RESPONSE, algo))
                        .put("algorithm", algo)
                ;
                BleUtils.logData("Device auth payload: " + auth);
            } catch(Exception e) {
            }
        }
        return auth;
    }

    /**
     * For the digest-password mode it rebuilds the header from the stored challenge and restarts
     * the chain at the config request rather than re-sending the request that got the 401; other
     * modes are ignored.
     */
    public void setInputData(int mode, String data) {
        switch (mode) {
            case MODE_DEVICE_DIGEST_PASSWORD_REQUEST:
                deviceDigestPassword = data;
                deviceAuthHeader = getAuthDigestObject(deviceAuthChallenge);

                mCallback.readingDeviceSettings();
                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_settings_));
                sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_SETTINGS, new JSONObject(), deviceAuthHeader));
            break;
        }
    }


    /**
     * Delayed steps (reply polling, chunk reads, WiFi retries, the final delayed inclusionEnded)
     * all run on the main thread through this handler.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs after each DA write confirmation: while bytes remain it writes the next slice,
     * otherwise it resets the poll counter and starts checking for a reply.
     */
    private final Runnable checkWriteDataResponse = () -> {
        if(dataLengthRemainingToWrite > 0 && dataToSend!= null) {
            // data left to write; continue writing in chunks of up to 512 bytes
            int len2Send = Math.min(512, dataToSend.length - dataWriteOffset);
            if(len2Send < 0) len2Send = dataToSend.length - dataWriteOffset;
            byte[] dataChunk = new byte[len2Send];
            System.arraycopy(dataToSend, dataWriteOffset, dataChunk, 0, len2Send);
            dataLengthRemainingToWrite -= len2Send;
            dataWriteOffset += len2Send;
            writeCharacteristic(chDataDA, dataChunk);
        } else {
            // done! wait for response...
            responseCheckRetries = 0;
            checkResponseQueue();
        }
    };

    /**
     * One poll: reading RX returns the reply length through onDataReceived.
     */
    private final Runnable checkForResponse = () -> readCharacteristic(chDataRX);

    private static final String SHELLY_BEACON_SERVICE_UUID =         "de8a5aac-a99b-c315-0c80-60d4cbb51225";
    private static final String SHELLY_BEACON_CH_STATE_UUID =        "cb9e957e-952d-4761-a7e1-4416494a5bfa";

    /**
     * Reads a one-byte state characteristic in a separate service; returns true once the read is
     * requested, false if service or characteristic is missing.
     */
    public boolean readDeviceBeaconState() {
        BluetoothGattService service = mBleController.getService(SHELLY_BEACON_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(SHELLY_BEACON_CH_STATE_UUID));
            if (ch != null) {
                readCharacteristic(ch);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes 0x01 to enable or 0x00 to disable; true only means the write was handed to the
     * controller.
     */
    public boolean setDeviceBeaconEnabled(boolean enable) {
        BluetoothGattService service = mBleController.getService(SHELLY_BEACON_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(SHELLY_BEACON_CH_STATE_UUID));
            if (ch != null) {
                byte[] data = new byte[1];
                data[0] = (byte) (enable ? 0x01 : 0x00);
                writeCharacteristic(ch, data);
                return true;
            }
        }
        BleUtils.logData("Beacon characteristic is null!!");
        return false;
    }

    /**
     * Bundles the results of the three read requests under "info", "settings" and "status" for
     * magicDone and inclusionEnded.
     */
    public JSONObject getDeviceData(){
        JSONObject data = JsonHelper.buildGenericJsonObject("info", deviceInfo);
        JsonHelper.addToJsonObject(data, "settings", deviceSettings);
        JsonHelper.addToJsonObject(data, "status", deviceStatus);
        return data;
    }

    @Override
    public void onCharacteristicWritten(String uuid, byte[] data){
        // Lower-cases the UUID because the constants are lower case; a confirmed TX write triggers
        // the payload write, and a confirmed DA write drives the chunk loop or the reply polling.
        switch(uuid.toLowerCase()) {
            case CH_DATA_TX: writeCharacteristic(chDataDA, dataToSend);
                break;
            case CH_DATA_DA: checkWriteDataResponse.run();
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(String uuid) {
    }

    @Override
    public void onReceiveDataLength(String uuid, int length){

    }

    @Override
    public void onBondStateChanged(String deviceAddress, int bondState) {
    }

    @Override
    public void onCharacteristicNotWritten(String characteristic, int status) {

    }

    @Override
    public void onSendData(String response) {

    }

    @Override
    public void onDataReceived(String uuid, byte[] data){
        // After cleanup the callback is null, so late replies are dropped here.
        if (mCallback == null) return;

        if (uuid.equalsIgnoreCase(CH_DATA_RX)) {
            // A positive length starts a new reply; zero or negative means no reply yet and counts
            // as one more poll.
            int length = BleUtils.byteArrayToInt(data);
            if(length > 0) {
                // the buffer grows with the chunks actually received
                dataArriving = new byte[0];
                dataLengthRemainingToRead = length;
                dataAlreadyRead = 0;
                // Waits one second before the first DA read of the reply.
                mHandler.postDelayed(() -> readCharacteristic(chDataDA), 1000);
            } else {
                checkResponseQueue();
            }
        } else if (uuid.equalsIgnoreCase(CH_DATA_DA)) {
            if(dataLengthRemainingToRead > 0) {
                try {
                    // A chunk longer than the remaining count aborts provisioning instead of
                    // overrunning the announced length.
                    if (data.length > dataLengthRemainingToRead) {
                        if (mCallback != null) mCallback.magicFailed("Error parsing received data from " + uuid);
                        return;
                    }
                    // Grows the buffer to hold the new chunk; e.g. a 700-byte reply read as 512
                    // then 188 bytes ends with remaining 0 and the 700 bytes in order.
                    dataArriving = Arrays.copyOf(dataArriving, dataAlreadyRead + data.length);
                    System.arraycopy(data, 0, dataArriving, dataAlreadyRead, data.length);
                } catch (Exception e) {
                    if (mCallback != null) mCallback.magicFailed("Error parsing received data from " + uuid);
                    return;
                }
                dataAlreadyRead += data.length;
                dataLengthRemainingToRead -= data.length;
            }
            // Only when the full length is in does parsing start; otherwise the else branch reads
            // DA again.
            if(dataLengthRemainingToRead == 0) {
                String responseText = new String(dataArriving, StandardCharsets.UTF_8);
                BleUtils.logData("DATA_IN[" + lastMethodSent + "]: " + responseText);
                // Null-safe wrapping means a missing or unparsable reply becomes an empty object,
                // so result lookups below fall back to defaults.
                JSONObject response = JsonHelper.nonNullJsonObject(JsonHelper.stringToJsonObject(responseText));
                JSONObject result = JsonHelper.nonNullJsonObject(response.optJSONObject("result"));

                JsonHelper.logJsonObject(response, "COMMAND RESPONSE:");

                // validate if auth should be requested; any other error ends the processing
                if (response.has("error")) {
                    JSONObject error = JsonHelper.nonNullJsonObject(response.optJSONObject("error"));
                    BleUtils.logData("--DEVICE ERROR IS " + error.optInt("code") + ", " + error.optString("message"));
                    // A 401 stores the challenge and pauses until setInputData supplies a
                    // password; any other error code stops the chain.
                    switch(error.optInt("code")) {
                        case AUTH_REQUEST:
                            // the error message carries the digest challenge
                            deviceAuthChallenge = JsonHelper.stringToJsonObject(error.optString("message"));

                            // ask for user help..
                            mCallback.inputDataRequested(MODE_DEVICE_DIGEST_PASSWORD_REQUEST);

                            return;
                        case BAD_REQUEST:
                        default:
                            mCallback.magicFailed(error.optString("message"));
                            return;
                    }
                }

                // Collected from every successful reply, including ones that do not move the
                // chain.
                rebootDeviceWhenReady |= result.optBoolean("restart_required", false);

                // Each branch sends the next request only when its step succeeds, so the chain
                // advances one reply at a time; a method without a branch, such as the reboot,
                // ends processing.
                if(responseText.length() > 0) {
                    switch(lastMethodSent) {
                        // The config request is sent only if the callback accepts the device info,
                        // which defaults to true.
                        case METHOD_GET_DEVICE_INFO:
                            deviceInfo = result;
                            if (mCallback.deviceInformationObtained(result)) {
                                mCallback.readingDeviceSettings();
                                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_settings_));
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_SETTINGS, new JSONObject(), deviceAuthHeader));
                            }
                            break;
                        case METHOD_GET_DEVICE_SETTINGS:
                            deviceSettings = result;

                            // get STATUS as well
                            mCallback.readingDeviceStatus();
                            mCallback.updateLoadingText(null, mContext.getString(R.string.label_Getting_device_status_));
                            sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_DEVICE_STATUS, new JSONObject(), deviceAuthHeader));
                            break;
                        case METHOD_GET_DEVICE_STATUS:
                            deviceStatus = result;

                            mCallback.settingDeviceSta(wifiSSID);
                            mCallback.updateLoadingText(null, mContext.getString(R.string.label_Asking_device_to_join__s, wifiSSID));
                            // WiFi setup needs both SSID and password; if either is empty the
                            // chain ends here with magicDone and the collected data.
                            if(wifiSSID.length() > 0 && wifiPassword.length() > 0) {
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_WIFI_CONFIG, buildWiFiStaCommandParameters(wifiSSID, wifiPassword), deviceAuthHeader));
                            } else {
                                mCallback.magicDone(getDeviceData());
                            }
                            break;
                        case METHOD_SET_WIFI_CONFIG:
                            // Begins polling WiFi status only if the callback accepts the change,
                            // which defaults to true.
                            if (mCallback.wifiConfigurationChanged()) {
                                mCallback.waitingForDeviceToArriveInWiFi(wifiSSID);
                                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Waiting_for_device_to_arrive_in__s, wifiSSID));
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader));
                            }
                            break;
                        case METHOD_GET_WIFI_STATUS:

                            // validate status object
                            if (!result.has("sta_ip") || !result.has("status") || !result.has("ssid")) {
                                mCallback.inclusionEnded(false, mContext.getString(R.string.label_The_selected_device_did_not_respond_as_expected), null);
                                return;
                            }

                            String address = result.optString("sta_ip");
                            if(!("got ip".equals(result.optString("status")) && address.length() > 6 && !"0.0.0.0".equals(address) && address.split("\\.").length == 4)) {
                                // counter retry & user input dialog
                                if( verifyWiFiRetryNum >= 10) {
                                    // provide choice whether to config again or take a walk & cancel
                                    mCallback.askRetryOrCancel(retry -> {
                                        if(retry) {
                                            // Resetting to 1 rather than 0 gives nine automatic
                                            // polls after a retry before the user is asked again.
                                            verifyWiFiRetryNum = 1;
                                            BleUtils.logData("Will retry (" + verifyWiFiRetryNum + ") checking WiFi status..");
                                            mHandler.postDelayed(() -> sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader)), 2000);
                                        } else {
                                            mCallback.inclusionEnded(false, mContext.getString(R.string.inclusion_error_The_device_failed_to_include_no_retry, mDevice.getAddress()), null);
                                        }
                                     });
                                } else {
                                    verifyWiFiRetryNum++;
                                    BleUtils.logData("Will retry (" + verifyWiFiRetryNum + ") checking WiFi status..");
                                    mHandler.postDelayed(() -> sendDataToDevice(getGenericRpcCallPayload(METHOD_GET_WIFI_STATUS, new JSONObject(), deviceAuthHeader)), 2000);
                                }
                            } else {
                                // With an address confirmed, the cloud is enabled next.
                                BleUtils.logData("WiFi setup complete!");
                                mCallback.settingDeviceCloud(true);
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_CLOUD_CONFIG, buildGenericEnableDisableCommandParameters(true), deviceAuthHeader));
                            }
                            break;
                        case METHOD_SET_CLOUD_CONFIG:
                            // config complete?
                            if(disableApAndBleWhenDone) {
                                mCallback.disablingApAndBle();
                                mCallback.updateInclusionStage("DISABLE_BLE");
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_SET_BLE_CONFIG, buildGenericEnableDisableCommandParameters(false), deviceAuthHeader));
                            } else {
                                mCallback.inclusionEnded(true, "", getDeviceData());
                            }
                            break;
                        case METHOD_SET_BLE_CONFIG:
                            // config complete?
                            if (rebootDeviceWhenReady) {
                                mCallback.rebootingDevice();
                                sendDataToDevice(getGenericRpcCallPayload(METHOD_REBOOT, new JSONObject(), deviceAuthHeader));
                                // Returning false from bluetoothConfigurationChanged means
                                // inclusionEnded is not called here by either branch.
                                if(mCallback.bluetoothConfigurationChanged()) {
                                    mHandler.postDelayed( () -> mCallback.inclusionEnded(true, "", getDeviceData()), 1234);
                                }
                            } else {
                                if(mCallback.bluetoothConfigurationChanged()) mCallback.inclusionEnded(true, "", getDeviceData());
                            }
                            break;
                    }
                }
            }
            else{
                readCharacteristic(chDataDA);
            }
        }

    }

    /**
     * Schedules an RX read one second later up to 10 times per request, about ten seconds in all;
     * the eleventh call gives up through magicFailed.
     */
    private void checkResponseQueue() {
        if(++responseCheckRetries <= 10) {
            mHandler.postDelayed(checkForResponse, 1000);
        } else {
            BleUtils.logData("------------------ Giving up!! ------------------");
            mCallback.magicFailed("Timeout waiting for device to reply");
        }
    }

    /**
     * Returns mac address as used by bootloader mode
     *
     * @return byte[]
     */
    public byte[] getBootLoaderMacAddress() {
        return bootLoaderMacAddress;
    }

    /**
     * Returns mac address as used by bootloader mode
     *
     * @return String
     */
    public String getBootloaderMacAddressAsString() {
        // Formats the stored bytes as hex pairs joined by colons, or an empty string when the
        // array is null.
        return (bootLoaderMacAddress != null) ? Utils.bytesToHex(bootLoaderMacAddress, ":") : "";
    }

    /**
     * Checks if this device and given address match
     *
     * @param address
     * @return boolean
     */
    public boolean isThisYourDevice(String address) {
        // Compares addresses case-insensitively and returns false when no device has been set yet.
        return (mDevice != null) && mDevice.getAddress().equalsIgnoreCase(address);
    }
}
