/*
 * BLE helpers: the BLE layer's logging (to the Android log, and to a debug callback while
 * debugging is on), advertisement parsing into AD records and a DiscoveredBleDevice, and the byte
 * conversions the device processors use.
 */
package com.weldalia.rpcgatt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import cloud.elrarex.bledebug.Constants;
import cloud.elrarex.bledebug.Utils;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BleUtils {

    private static final String TAG = "RpcGatt";

    /**
     * Lines handed to the debug callback start with this, so a receiver that logs what it gets
     * can tell them apart and skip logging them a second time.
     */
    private static final String DEBUG_PREFIX = "[BLE] ";

    // AD types, as the signed byte that keys the record map
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int AD_TYPE_MANUFACTURER_DATA = -1;     // 0xFF

    /**
     * While true, every logged line is also handed to the debug callback.
     */
    public static boolean debugEnabled = false;

    private static DebugCallback mDebugCallback;

    public interface DebugCallback {
        void onDebug(String log);
    }

    public static void setDebugCallback(DebugCallback debugCallback) {
        mDebugCallback = debugCallback;
    }

    public static void logData(String msg) {
        logData(msg, Log.INFO);
    }

    /**
     * @param msg   Message to log
     * @param level Android log priority, for example Log.DEBUG
     */
    public static void logData(String msg, int level) {
        Log.println(level, TAG, msg);

        DebugCallback debugCallback = mDebugCallback;
        if (debugEnabled && debugCallback != null) {
            debugCallback.onDebug(DEBUG_PREFIX + msg);
        }
    }

    /**
     * One AD structure of an advertisement: its length byte (type and data), its type and its
     * data.
     */
    public static class AdRecord {
        private final int length;
        private final int type;
        private final byte[] data;

        public AdRecord(int length, int type, byte[] data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }

        public int getLength() {
            return length;
        }

        public int getType() {
            return type;
        }

        public byte[] getDataBytes() {
            return data;
        }

        /**
         * The data read as UTF-8 text, as for the local name.
         */
        public String getDecodedRecord() {
            return new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return "AdRecord{type=" + type + ", data=" + Utils.bytesToHex(data, "-") + "}";
        }
    }

    /**
     * Splits a scan record into its AD structures, keyed by AD type as a signed byte (0xFF is -1).
     * A zero length byte ends the record. Returns null when a structure runs past the end.
     */
    private static Map<Integer, AdRecord> parseScanRecord(byte[] scanRecord) {
        Map<Integer, AdRecord> records = new HashMap<>();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0) break;
            if (index + length >= scanRecord.length) return null;

            int type = scanRecord[index + 1];
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index + 2, data, 0, data.length);
            records.put(type, new AdRecord(length, type, data));

            index += length + 1;
        }
        return records;
    }

    /**
     * Builds a DiscoveredBleDevice from a scan result. The manufacturer data (company ID 0x0BA9,
     * then fields of one type byte and a value) gives the flags (2 bytes, little-endian), the
     * broadcast MAC (6 bytes, in the order shown) and the model number (2 bytes, little-endian).
     *
     * @return the device, or null when the scan record is missing, empty or cannot be parsed
     */
    public static DiscoveredBleDevice getDiscoveredBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanRecord == null) return null;

        Map<Integer, AdRecord> records = parseScanRecord(scanRecord);
        if (records == null || records.isEmpty()) return null;

        DiscoveredBleDevice bleDevice = new DiscoveredBleDevice(null, device)
                .setAdvPduList(records)
                .setSignalStrength(rssi)
                .setDefaultPasskey(ShellyBleDevice.getDefaultPassKey(Utils.hexStringToByteArray(device.getAddress().replaceAll(":", ""))));

        AdRecord localName = records.get(AD_TYPE_COMPLETE_LOCAL_NAME);
        bleDevice.setReadyForOTA(localName != null && "OTA".equals(localName.getDecodedRecord()));

        AdRecord manufacturerData = records.get(AD_TYPE_MANUFACTURER_DATA);
        if (Utils.isThisAShellyBleDevice(manufacturerData)) {
            byte[] mfd = manufacturerData.getDataBytes();
            int index = 2;
            while (index < mfd.length) {
                int fieldType = mfd[index];
                if (fieldType == Constants.BLE_MFD_DATA_TYPE_FLAGS && index + 2 < mfd.length) {
                    short flags = Utils.bytesToShort(mfd, index + 1, index + 2);
                    bleDevice.setDeviceFlags(flags)
                            .setAuthEnabled((flags & (1 << Constants.BLE_MFD_BITMASK_FLAG_AUTH_ENABLED)) > 0)
                            .setBuzzerEnabled((flags & (1 << Constants.BLE_MFD_BITMASK_FLAG_BUZZER_ENABLED)) > 0);
                    index += 3;
                } else if (fieldType == Constants.BLE_MFD_DATA_TYPE_MAC_ADDRESS && index + 6 < mfd.length) {
                    byte[] mac = new byte[6];
                    System.arraycopy(mfd, index + 1, mac, 0, mac.length);
                    bleDevice.setBroadcastedMacAddress(Utils.bytesToHex(mac, ":"));
                    index += 7;
                } else if (fieldType == Constants.BLE_MFD_DATA_TYPE_DEVICE_MODEL && index + 2 < mfd.length) {
                    bleDevice.setModelInt(Utils.bytesToShort(mfd, index + 1, index + 2) & 0xFFFF);
                    index += 3;
                } else {
                    // Unknown field (its length is unknown too) or a truncated one
                    break;
                }
            }
        }

        return bleDevice;
    }

    /**
     * Big-endian, from the first 4 bytes at most. For example, {0x01} gives 1 and {0, 0, 1, 0}
     * gives 256.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length && i < 4; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static int byteArrayToInt(byte[] bytes, ByteOrder order) {
        return byteArrayToInt(order == ByteOrder.LITTLE_ENDIAN ? reverseArray(bytes) : bytes);
    }

    /**
     * Big-endian, from the first 2 bytes at most.
     */
    public static short byteArrayToShort(byte[] bytes) {
        short value = 0;
        for (int i = 0; i < bytes.length && i < 2; i++) {
            value = (short) ((value << 8) | (bytes[i] & 0xFF));
        }
        return value;
    }

    /**
     * Folds the bytes, unsigned and most significant first, into one number. For example,
     * {1, 2, 3} gives 0x010203.
     */
    public static long byteArrayToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The int as 4 bytes in the given order.
     */
    public static byte[] intToByte(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    /**
     * A 6-digit PIN as the 4 bytes the device takes: the number, little-endian. For example,
     * "123456" gives 40-E2-01-00.
     */
    public static byte[] passkeyFromString(String pin) {
        return intToByte(Integer.parseInt(pin), ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A reversed copy; the input is left as it is.
     */
    public static byte[] reverseArray(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
