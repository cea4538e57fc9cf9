/*
 * Holds what is known about one scanned device, whether it came from a WiFi ScanResult or a
 * BluetoothDevice; the Bluetooth source wins when both are passed. Callers fill it in later
 * through setters, most of which return this so calls can be chained. setDeviceInformation derives
 * longID and, if no ID is set yet, the device ID from the "mac" entry. Equality and hashing rest
 * only on the address chosen in the constructor. getDeviceData, toJson and toString each export a
 * different subset of the state.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;

import cloud.elrarex.bledebug.helpers.JsonHelper;

import com.weldalia.rpcgatt.BleUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contains the information about a Shelly device
 * that was discovered during scan
 */
@SuppressWarnings("unused")
public class DiscoveredBleDevice {

    /**
     * Records which constructor argument supplied the name and address; it is set only in the
     * constructor.
     */
    public enum DeviceType {
        WIFI, BLE;
    }

    private final ScanResult mScanResult;
    /**
     * Can be replaced through setBluetoothDevice, but deviceType, deviceName and deviceAddress are
     * not updated when that happens.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * Stays null when the constructor gets two null arguments.
     */
    private DeviceType deviceType;
    /**
     * Kept apart from revision: revision drives isGenOneDevice, isGenTwoDevice and getDeviceData,
     * while generation is what toJson writes as "gen".
     */
    private String generation = "1";
    private int signalStrength = 0;
    private String revision = "1";
    private int batteryLevel = -1;
    private long defaultPasskey = 0;
    private byte[] encryptionKey = new byte[0];
    private String deviceName = "";
    private String deviceAddress = "";
    private String ipAddress = "";
    private String deviceID = "";
    private String digestPassword = "";
    private String model = "";
    private int modelInt = -1;
    /**
     * Filled by setPinToBondWith, or by setDefaultPasskey only while it is still empty.
     */
    private String pinToBondWith = "";
    private boolean hasWiFiEquivalent = false;
    /**
     * Stays true until setDeviceInformation recomputes it, so setDeviceID callers that skip that
     * step get the long form.
     */
    private boolean longID = true;
    private boolean checked = false;
    private boolean controllable = false;
    private boolean pending = false;
    private boolean authEnabled = false;
    private boolean readyForOTA = false;
    private boolean justUpdated = false;
    private boolean buzzerEnabled = true;
    /**
     * Null until setAdvPduList or updateAdvPduList runs, so getAdvPduList can return null.
     */
    private Map<Integer, BleUtils.AdRecord> advPduList;
    private JSONObject deviceSettings = new JSONObject();
    private JSONObject deviceStatus = new JSONObject();
    private JSONObject deviceInformation = new JSONObject();
    private JSONObject authChallenge = new JSONObject();
    private boolean inPairingMode = false;
    private boolean beaconEnabled = false;
    private boolean dataRead = false;
    private boolean supportsFindMe = false;
    private String macAddress = "";
    private String broadcastedMacAddress = "";
    /**
     * Bit 0x10 alone is enough for isInPairingMode to report true.
     */
    private short deviceFlags = 0;

    /**
     * With both arguments null the name and address stay empty and deviceType stays null.
     */
    public DiscoveredBleDevice(ScanResult scanResult, BluetoothDevice bluetoothDevice) {
        this.mScanResult = scanResult;
        if (scanResult != null) {
            this.deviceType = DeviceType.WIFI;
            // A WiFi entry uses the network SSID as its name and the BSSID as its address, and the
            // BLE block below overwrites both when a device is present.
            this.deviceName = scanResult.SSID;
            this.deviceAddress = scanResult.BSSID;
        }
        this.mBluetoothDevice = bluetoothDevice;
        // a Bluetooth device takes precedence over the WiFi scan result
        if (bluetoothDevice != null) {
            this.deviceType = DeviceType.BLE;
            this.deviceName = this.mBluetoothDevice.getName();
            this.deviceAddress = this.mBluetoothDevice.getAddress();
        }
    }

    public DiscoveredBleDevice setModelInt(int modelInt) {
        this.modelInt = modelInt;
        return this;
    }

    public int getModelInt() {
        return modelInt;
    }

    public DiscoveredBleDevice setModel(String model) {
        this.model = model;
        return this;
    }

    public String getModel() {
        return model;
    }

    public DiscoveredBleDevice setDefaultPasskey(long defaultPasskey) {
        this.defaultPasskey = defaultPasskey;
        // The PIN is seeded only if none is set yet and the passkey is positive; 1234 becomes
        // "1234" here, without the zero padding that setPinToBondWith adds.
        if (this.pinToBondWith.length() == 0 && defaultPasskey > 0) {
            this.pinToBondWith = String.valueOf(defaultPasskey);
        }
        return this;
    }

    public long getDefaultPasskey() {
        return defaultPasskey;
    }

    public void setPinToBondWith(String pinToBondWith) {
        this.pinToBondWith = pinToBondWith;
        // Pads on the left with zeros to at least six characters, so "42" becomes "000042" and
        // "1234567" is kept unchanged; a null argument throws at length().
        while (this.pinToBondWith.length() < 6) {
            this.pinToBondWith = "0".concat(this.pinToBondWith);
        }
    }

    public String getPinToBondWith() {
        return pinToBondWith;
    }


    public void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    public boolean isControllable() {
        return controllable;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public String getName() {
        return deviceName;
    }

    public DiscoveredBleDevice setName(String name) {
        this.deviceName = name;
        return this;
    }

    public boolean isReadyForOTA() {
        return readyForOTA;
    }


    public DiscoveredBleDevice setReadyForOTA(boolean readyForOTA) {
        this.readyForOTA = readyForOTA;
        return this;
    }

    public String getAddress() {
        return this.deviceAddress;
    }

    public String getAddressSanitised() {
        // Removes the colons and then left-pads to twelve characters, so "AA:BB:CC:DD:EE:FF" gives
        // "AABBCCDDEEFF" and an empty address gives twelve zeros.
        StringBuilder address = new StringBuilder(this.deviceAddress.replaceAll(":", ""));
        while (address.length() < 12) {
            address.insert(0, "0");
        }
        return address.toString();
    }

    public DiscoveredBleDevice setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Reads the same checked flag as isChecked, so setChecked drives both.
     */
    public boolean isBluetoothBonded() {
        return checked;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceTypeString() {
        // Any value other than WIFI, including a null type, reads as "Bluetooth".
        return deviceType == DeviceType.WIFI ? "WiFi" : "Bluetooth";
    }

    public DiscoveredBleDevice setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
        return this;
    }

    public DiscoveredBleDevice setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public DiscoveredBleDevice setRevision(String gen) {
        this.revision = gen;
        return this;
    }

    public DiscoveredBleDevice setRevision(int gen) {
        // Stores the decimal string, so 2 becomes "2" and isGenTwoDevice then matches.
        this.setRevision(String.valueOf(gen));
        return this;
    }

    public void setHasWiFiEquivalent(boolean hasEquivalent) {
        this.hasWiFiEquivalent = hasEquivalent;
    }

    public String getRevision() {
        return this.revision;
    }

    public boolean isGenOneDevice() {
        // An empty revision also counts as generation one, and any value other than "", "1" or "2"
        // makes both checks false.
        return this.revision.length() == 0 || "1".equals(this.revision);
    }

    public boolean isGenTwoDevice() {
        return "2".equals(this.revision);
    }

    @Override
    public boolean equals(Object obj) {
        // Devices compare equal when their address strings match, even if one came from WiFi and
        // the other from BLE; hashCode keeps to the same rule.
        return obj instanceof DiscoveredBleDevice && ((DiscoveredBleDevice) obj).getAddress().equals(this.getAddress());
    }

    @Override
    public int hashCode() {
        // Equal devices share an address, so the hash is the address's.
        return getAddress().hashCode();
    }

    public void setDeviceSettings(JSONObject deviceSettings) {
        // A null argument is swapped for an empty object, so getDeviceData always nests a settings
        // object.
        this.deviceSettings = deviceSettings != null ? deviceSettings : new JSONObject();
    }

    public JSONObject getDeviceSettings() {
        return this.deviceSettings;
    }

    public void setDeviceStatus(JSONObject deviceStatus) {
        // Unlike settings and information, a null status is stored as given.
        this.deviceStatus = deviceStatus;
    }

    public JSONObject getDeviceStatus() {
        return this.deviceStatus;
    }

    public void setDeviceInformation(JSONObject deviceInformation) {
        // A null argument becomes an empty object, so the lookups below read defaults instead of
        // failing.
        this.deviceInformation = deviceInformation == null ? new JSONObject() : deviceInformation;

        // optInt falls back to 1 when "longid" is missing, so {} gives true, while
        // {"longid":0,"gen":1} gives false; a "gen" above 1 forces true.
        this.setLongID(this.deviceInformation.optBoolean("longid") ||
                this.deviceInformation.optInt("longid", 1) > 0 ||
                this.deviceInformation.optInt("gen") > 1);

        // The ID is derived only once, while deviceID is still empty. The long form keeps the
        // whole lowercased "mac", and the short form drops its first six characters, so
        // "AABBCCDDEEFF" gives "ddeeff"; in short mode a "mac" shorter than six characters makes
        // substring throw.
        if (this.deviceID.length() == 0) {
            this.setDeviceID(this.longID ? this.deviceInformation.optString("mac").toLowerCase() :
                    this.deviceInformation.optString("mac").toLowerCase().substring(6));
        }
    }

    public JSONObject getDeviceInformation() {
        return this.deviceInformation;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DiscoveredBleDevice setDeviceID(String deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    public void setLongID(boolean longID) {
        this.longID = longID;
    }

    public boolean isLongID() {
        return longID;
    }

    public DiscoveredBleDevice setAuthEnabled(boolean authEnabled) {
        this.authEnabled = authEnabled;
        return this;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public DiscoveredBleDevice setDigestPassword(String digestPassword) {
        this.digestPassword = digestPassword;
        return this;
    }

    public String getDigestPassword() {
        return this.digestPassword;
    }

    public DiscoveredBleDevice setAuthChallenge(JSONObject authChallenge) {
        this.authChallenge = authChallenge;
        return this;
    }

    public JSONObject getAuthChallenge() {
        return authChallenge;
    }

    public DiscoveredBleDevice setAdvPduList(Map<Integer, BleUtils.AdRecord> advPduList) {
        this.advPduList = advPduList;
        return this;
    }

    public void updateAdvPduList(Map<Integer, BleUtils.AdRecord> advPduList) {
        // A null argument, or no stored map yet, starts a fresh empty map, so passing null clears
        // the stored records.
        if (advPduList == null || this.advPduList == null) {
            setAdvPduList(new HashMap<Integer, BleUtils.AdRecord>());
        }

        if (advPduList != null) {
            // Merges key by key: incoming records overwrite stored ones with the same key and
            // other stored keys stay, so {1:a,2:b} updated with {2:c} gives {1:a,2:c}.
            for (int key : advPduList.keySet()) {
                this.advPduList.put(key, advPduList.get(key));
            }
        }
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public Map<Integer, BleUtils.AdRecord> getAdvPduList() {
        return advPduList;
    }

    public boolean hasWiFiEquivalent() {
        return this.hasWiFiEquivalent;
    }

    public JSONObject getDeviceData() {
        // "gen" is taken from revision here, not from generation as in toJson; any exception while
        // building yields an empty object instead of a partial one.
        try {
            return new JSONObject()
                    .put("gen", getRevision())
                    .put("longid", isLongID())
                    .put("device", getDeviceInformation())
                    .put("settings", getDeviceSettings())
                    .put("status", getDeviceStatus());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public DiscoveredBleDevice setJustUpdated(boolean justUpdated) {
        this.justUpdated = justUpdated;
        return this;
    }

    public boolean isJustUpdated() {
        return this.justUpdated;
    }

    public DiscoveredBleDevice setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public byte[] getEncryptionKey() {
        return this.encryptionKey;
    }

    public DiscoveredBleDevice setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    public DiscoveredBleDevice setBuzzerEnabled(boolean buzzerEnabled) {
        this.buzzerEnabled = buzzerEnabled;
        return this;
    }

    public boolean isBuzzerEnabled() {
        return this.buzzerEnabled;
    }

    public DiscoveredBleDevice setInPairingMode(boolean inPairingMode) {
        this.inPairingMode = inPairingMode;
        return this;
    }

    public boolean isInPairingMode() {
        // The short is widened to int before masking, so flags 0x12 give true even when the
        // inPairingMode flag is false.
        return this.inPairingMode || (this.deviceFlags & 0x10) > 0;
    }

    public DiscoveredBleDevice setBeaconEnabled(boolean beaconEnabled) {
        this.beaconEnabled = beaconEnabled;
        return this;
    }

    public boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public void setDataRead(boolean dataRead) {
        this.dataRead = dataRead;
    }

    public boolean isDataRead() {
        return dataRead;
    }

    public void setSupportsFindMe(boolean supportsFindMe) {
        this.supportsFindMe = supportsFindMe;
    }

    public boolean supportsFindMe() {
        return this.supportsFindMe;
    }

    public DiscoveredBleDevice setGeneration(String gen) {
        this.generation = gen;
        return this;
    }

    public String getGeneration() {
        return generation;
    }

    public DiscoveredBleDevice setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DiscoveredBleDevice setBroadcastedMacAddress(String broadcastedMacAddress) {
        this.broadcastedMacAddress = broadcastedMacAddress;
        return this;
    }

    public String getBroadcastedMacAddress() {
        return broadcastedMacAddress;
    }


    public DiscoveredBleDevice setDeviceFlags(short flags) {
        deviceFlags = flags;
        return this;
    }

    public short getDeviceFlags() {
        return deviceFlags;
    }

    @Override
    public String toString() {
        // Lists most of the state under the label "DiscoveredShellyDevice", but leaves out
        // modelInt, inPairingMode, beaconEnabled, dataRead, supportsFindMe, macAddress,
        // broadcastedMacAddress and deviceFlags.
        return "DiscoveredShellyDevice{" +
                "mScanResult=" + mScanResult +
                ", mBluetoothDevice=" + mBluetoothDevice +
                ", deviceType=" + deviceType +
                ", generation=" + generation +
                ", signalStrength=" + signalStrength +
                ", revision=" + revision +
                ", batteryLevel=" + batteryLevel +
                ", defaultPasskey=" + defaultPasskey +
                ", encryptionKey=" + Arrays.toString(encryptionKey) +
                ", deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", digestPassword='" + digestPassword + '\'' +
                ", model='" + model + '\'' +
                ", pinToBondWith='" + pinToBondWith + '\'' +
                ", hasWiFiEquivalent=" + hasWiFiEquivalent +
                ", longID=" + longID +
                ", checked=" + checked +
                ", controllable=" + controllable +
                ", pending=" + pending +
                ", authEnabled=" + authEnabled +
                ", readyForOTA=" + readyForOTA +
                ", justUpdated=" + justUpdated +
                ", buzzerEnabled=" + buzzerEnabled +
                ", advPduList=" + advPduList +
                ", deviceSettings=" + deviceSettings +
                ", deviceStatus=" + deviceStatus +
                ", deviceInformation=" + deviceInformation +
                ", authChallenge=" + authChallenge +
                '}';
    }


    /**
     * Writes a fixed set of keys through JsonHelper, with authEnabled reported as "encrypted",
     * checked as "paired", readyForOTA as "ota" and generation as "gen".
     */
    public JSONObject toJson() {
        JSONObject json = JsonHelper.buildGenericJsonObject("model", model);
        JsonHelper.addToJsonObject(json, "modelInt", modelInt);
        JsonHelper.addToJsonObject(json, "id", deviceID);
        JsonHelper.addToJsonObject(json, "mac", macAddress);
        JsonHelper.addToJsonObject(json, "name", deviceName);
        JsonHelper.addToJsonObject(json, "gen", generation);
        JsonHelper.addToJsonObject(json, "encrypted", authEnabled);
        JsonHelper.addToJsonObject(json, "paired", checked);
        JsonHelper.addToJsonObject(json, "ota", readyForOTA);
        return json;
    }

    public String toJsonString() {
        // Builds a new object on each call, so the string reflects the state at that moment.
        return toJson().toString();
    }
}
