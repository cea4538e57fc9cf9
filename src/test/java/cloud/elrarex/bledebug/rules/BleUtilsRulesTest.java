/*
 * Checks BleUtils with advertisement records built by hand from AD structures and parsed for one
 * Robolectric remote device. It also checks the byte form of a passkey string and whether log
 * lines reach a callback depending on the static debugEnabled flag. The debug flag and the
 * callback are static state shared by every test in the run, so resetDebug clears both after each
 * test. Without that reset, a test that turns debugging on would send lines to a callback from an
 * earlier test.
 */
package cloud.elrarex.bledebug.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Advertisement parsing, the passkey bytes and the debug callback of BleUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class BleUtilsRulesTest {

    /**
     * Robolectric's default adapter gives a device for this fixed address. The passkey expected
     * below is worked out from its six bytes in reverse order.
     */
    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
    }

    /** One AD structure: length (type + data), type, data. */
    private static byte[] ad(int type, int... data) {
        byte[] out = new byte[data.length + 2];
        // The length byte counts the type byte and the data but not itself, so ad(0x01, 0x06)
        // gives 02 01 06, which is three bytes in all.
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        // Each int is cast down to a byte, so 0xA9 or 0xFF can be written as plain ints and come
        // out as the negative bytes the record carries.
        for (int i = 0; i < data.length; i++) out[i + 2] = (byte) data[i];
        return out;
    }

    private static byte[] name(String text) {
        byte[] chars = text.getBytes(StandardCharsets.UTF_8);
        int[] data = new int[chars.length];
        // Copying into ints sign-extends bytes above 0x7F, and the cast in ad turns them back into
        // the same bytes, so multi-byte UTF-8 names survive.
        for (int i = 0; i < chars.length; i++) data[i] = chars[i];
        return ad(0x09, data);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * JUnit runs this after every test, including one whose assertion failed, so the static debug
     * state never outlives a test.
     */
    @After
    public void resetDebug() {
        BleUtils.debugEnabled = false;
        BleUtils.setDebugCallback(null);
    }

    @Test
    public void fullRecordGivesWhatTheScreenReads() {
        // After the company id, the manufacturer data is a run of tagged fields: tag 0x01 with two
        // little-endian flag bytes, tag 0x0B with model bytes 05 10 giving 0x1005, and tag 0x0A
        // with the six MAC bytes in their written order. The service data is UUID 0xFCD2 low byte
        // first, device info 0x40, then object 01 with value 0x64.
        byte[] record = concat(
                ad(0x01, 0x06),
                // company 0x0BA9, flags 0x0013 (discoverable, auth, pairing; buzzer bit clear),
                // model 0x1005, MAC 3C:E9:0E:01:02:03
                ad(0xFF, 0xA9, 0x0B, 0x01, 0x13, 0x00, 0x0B, 0x05, 0x10, 0x0A, 0x3C, 0xE9, 0x0E, 0x01, 0x02, 0x03),
                ad(0x16, 0xD2, 0xFC, 0x40, 0x01, 0x64),
                name("SBBT"),
                new byte[]{0, 0, 0, 0});   // zero padding ends the record

        // The RSSI of -60 is passed in here and is expected back unchanged as the signal strength.
        DiscoveredBleDevice d = BleUtils.getDiscoveredBleDevice(device(), -60, record);

        assertNotNull(d);
        assertEquals(-60, d.getSignalStrength());
        assertEquals(0x0013, d.getDeviceFlags());
        // 0x0013 is binary 10011: the auth bit 0x02 is set and the buzzer bit 0x08 is clear, which
        // leaves 0x01 and 0x10 for discoverable and pairing mode.
        assertTrue(d.isAuthEnabled());
        assertFalse(d.isBuzzerEnabled());
        assertTrue(d.isInPairingMode());
        assertEquals(0x1005, d.getModelInt());
        assertEquals("3C:E9:0E:01:02:03", d.getBroadcastedMacAddress());
        // With the name SBBT the device is not ready for OTA; the next test expects the name "OTA"
        // to set this.
        assertFalse(d.isReadyForOTA());
        // SHA-256 of FF EE DD CC BB AA starts 1E 58 4B 5A: 0x5A4B581E = 1514887198, mod 10^6
        assertEquals(887198L, d.getDefaultPasskey());

        // Four AD structures give four list entries and the zero padding adds none. Entries are
        // keyed by the AD type, so 0x16 is looked up as 22 and 0x09 as 9.
        assertEquals(4, d.getAdvPduList().size());
        assertArrayEquals(new byte[]{(byte) 0xD2, (byte) 0xFC, 0x40, 0x01, 0x64}, d.getAdvPduList().get(22).getDataBytes());
        assertEquals("SBBT", d.getAdvPduList().get(9).getDecodedRecord());
        assertEquals(-1, d.getAdvPduList().get(-1).getType());   // 0xFF keyed as a signed byte
    }

    @Test
    public void recordsWithoutOurManufacturerDataCarryNoFlags() {
        // The company id here is 0x004C, not 0x0BA9. The same tagged fields follow, but none of
        // them is expected to be read, so the flags stay 0, the model stays -1 and the MAC is
        // empty.
        byte[] foreign = concat(ad(0x01, 0x06),
                ad(0xFF, 0x4C, 0x00, 0x01, 0x13, 0x00, 0x0B, 0x05, 0x10), name("SBBT"));
        DiscoveredBleDevice d = BleUtils.getDiscoveredBleDevice(device(), -70, foreign);
        assertNotNull(d);
        assertEquals(0, d.getDeviceFlags());
        assertFalse(d.isAuthEnabled());
        assertEquals(-1, d.getModelInt());
        assertEquals("", d.getBroadcastedMacAddress());
        assertFalse(d.isReadyForOTA());

        // This record has no manufacturer data at all, and the name "OTA" alone is expected to
        // mark the device ready for OTA.
        DiscoveredBleDevice ota = BleUtils.getDiscoveredBleDevice(device(), -70, concat(ad(0x01, 0x06), name("OTA")));
        assertNotNull(ota);
        assertTrue(ota.isReadyForOTA());
        assertEquals(0, ota.getDeviceFlags());
    }

    @Test
    public void unparseableRecordGivesNull() {
        // the manufacturer data structure claims 16 bytes, 3 follow
        byte[] truncated = {0x02, 0x01, 0x06, 0x10, (byte) 0xFF, (byte) 0xA9, 0x0B, 0x01};
        // The expected result is null, not a device built from the structures read before the
        // short one and not an exception.
        assertNull(BleUtils.getDiscoveredBleDevice(device(), -60, truncated));
        // A record of nothing but zero padding holds no structure, and this is also expected to
        // give null.
        assertNull(BleUtils.getDiscoveredBleDevice(device(), -60, new byte[8]));
    }

    @Test
    public void passkeyBytesMatchTheActivitysNewPasskey() {
        // the activity builds a new passkey as intToByte(parseInt(pin), LITTLE_ENDIAN)
        byte[] activityBytes = BleUtils.intToByte(Integer.parseInt("123456"), ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(activityBytes, BleUtils.passkeyFromString("123456"));
        // 123456 is 0x0001E240, so writing the least significant byte first gives 40 E2 01 00.
        assertArrayEquals(new byte[]{0x40, (byte) 0xE2, 0x01, 0x00}, BleUtils.passkeyFromString("123456"));
    }

    @Test
    public void logLinesReachTheCallbackOnlyWhileDebugging() {
        List<String> lines = new ArrayList<>();
        BleUtils.setDebugCallback(lines::add);

        BleUtils.debugEnabled = false;
        // While debugEnabled is false this line must not reach the callback, even though the
        // callback is set.
        BleUtils.logData("hidden");
        BleUtils.debugEnabled = true;
        BleUtils.logData("shown");
        BleUtils.logData("warned", Log.WARN);

        // Both the default-level call and the Log.WARN call arrive, and each is prefixed with
        // "[BLE] ".
        assertEquals(Arrays.asList("[BLE] shown", "[BLE] warned"), lines);
    }
}
