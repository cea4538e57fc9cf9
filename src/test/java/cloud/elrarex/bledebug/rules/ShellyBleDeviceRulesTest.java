/*
 * Checks three static routines of ShellyBleDevice. The first decodes BTHome-style sensor objects
 * through a JSON table loaded by loadSensorData. The second decrypts AES-CCM encrypted service
 * data, and the third derives the default passkey from a MAC. The sensor table is static state, so
 * unloadSensors clears it after each test. The encrypted input is built here with Bouncy Castle,
 * so the decryption test checks the nonce and the service data layout as well as the key.
 */
package cloud.elrarex.bledebug.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weldalia.rpcgatt.devices.ShellyBleDevice;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The static rules of ShellyBleDevice: sensor readings, encrypted status, default passkey.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellyBleDeviceRulesTest {

    /**
     * Entries are keyed by object id in upper-case hex, and "length" is the number of value bytes
     * after the id. As the assertions below expect, "divide_by" scales the number and a string
     * "value" is appended as a unit. An object "value" maps the bytes, as hex, to text, and
     * "status" puts the result into a nested object named by "key".
     */
    private static final String SENSORS = "{"
            + "\"01\":{\"length\":1,\"label\":\"Battery\",\"value\":\" %\"},"
            + "\"02\":{\"length\":2,\"divide_by\":100,\"label\":\"Temperature\",\"value\":\" C\"},"
            + "\"05\":{\"length\":3,\"divide_by\":100,\"label\":\"Illuminance\",\"value\":\" lx\"},"
            + "\"2E\":{\"length\":2,\"label\":\"Mode\",\"value\":{\"0102\":\"Eco\",\"0201\":\"Wrong order\"}},"
            + "\"3A\":{\"length\":1,\"label\":\"Button\",\"value\":{\"01\":\"Press\"},"
            + "\"status\":{\"key\":\"input\",\"value\":\"{\\\"event\\\":\\\"FINAL_VALUE\\\"}\"}},"
            + "\"3F\":{\"length\":2,\"divide_by\":10,\"label\":\"Rotation\",\"value\":\"\","
            + "\"status\":{\"key\":\"input\",\"value\":\"{\\\"rotation\\\":VALUE}\"}}"
            + "}";

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps the low eight bits, so bytes above 0x7F can be written as ints.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @After
    public void unloadSensors() {
        ShellyBleDevice.loadSensorData(null);
    }

    @Test
    public void sensorReadingsDecodeByTheTable() throws Exception {
        // The table has to be loaded before parsing, because parseSensorReadings reads it from
        // static state.
        ShellyBleDevice.loadSensorData(new JSONObject(SENSORS));

        byte[] data = bytes(0x01, 0x64,             // 100
                0x02, 0x38, 0xFF,                    // 0xFF38 = -200 (signed, little-endian) / 100
                0x05, 0x01, 0x02, 0x03,              // 0x030201 = 197121 / 100
                0x2E, 0x02, 0x01,                    // map key is the big-endian hex "0102"
                0x3A, 0x01,                          // "Press" into input.event
                0x3F, 0x84, 0x03);                   // 900 / 10 into input.rotation
        JSONObject readings = ShellyBleDevice.parseSensorReadings(data);

        // Battery has no divide_by, yet 100 still prints as 100.0, so values come out as decimals
        // followed by the unit text.
        assertEquals("100.0 %", readings.getString("Battery"));
        assertEquals("-2.0 C", readings.getString("Temperature"));
        // 197121 / 100 = 1971.21.
        assertEquals("1971.21 lx", readings.getString("Illuminance"));
        // Bytes 02 01 read little-endian give 0x0102, so the key is "0102". The "0201" entry,
        // which is the bytes in the order they were sent, must not match.
        assertEquals("Eco", readings.getString("Mode"));
        JSONObject input = readings.getJSONObject("input");
        assertEquals("Press", input.getString("event"));
        // Bytes 84 03 give 0x0384 = 900, and 900 / 10 = 90.0, which is stored as a number under
        // rotation.
        assertEquals(90.0, input.getDouble("rotation"), 0.0);
        // Button and Rotation both have status key "input", so their results share one object with
        // two fields.
        assertEquals(2, input.length());
        // "raw" holds every input byte as upper-case hex, joined by commas.
        assertEquals("01,64,02,38,FF,05,01,02,03,2E,02,01,3A,01,3F,84,03", readings.getString("raw"));
        // Battery, Temperature, Illuminance, Mode, input and raw make six keys, so no other key
        // may appear.
        assertEquals(6, readings.length());

        // an unknown type drops everything read so far
        JSONObject scrambled = ShellyBleDevice.parseSensorReadings(bytes(0x01, 0x64, 0x99, 0x00));
        assertEquals("Data scrambled", scrambled.getString("error"));
        // Battery had already been decoded from 01 64 before 0x99 was met, yet it is gone from the
        // result.
        assertFalse(scrambled.has("Battery"));
    }

    @Test
    public void encryptedStatusDecryptsOnlyWithItsKey() throws Exception {
        byte[] mac = bytes(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF);
        byte[] header = bytes(0xD2, 0xFC, 0x41);                 // UUID 0xFCD2, device info (encrypted)
        byte[] counter = bytes(0x11, 0x22, 0x33, 0x44);
        byte[] key = bytes(0x23, 0x1D, 0x39, 0xC1, 0xD7, 0xCC, 0x1A, 0xB1,
                0xAE, 0xE2, 0x24, 0xCD, 0x09, 0x6D, 0xB9, 0x32);
        byte[] plain = bytes(0x01, 0x64, 0x02, 0x38, 0xFF);

        // nonce: MAC, UUID + device info, counter
        byte[] nonce = new byte[13];
        // The 13-byte nonce is the 6 MAC bytes, the 3 header bytes and the 4 counter bytes. With
        // 16-byte AES blocks, 13 bytes is the CCM nonce size that leaves a 2-byte length field.
        System.arraycopy(mac, 0, nonce, 0, 6);
        System.arraycopy(header, 0, nonce, 6, 3);
        System.arraycopy(counter, 0, nonce, 9, 4);
        CCMModeCipher ccm = CCMBlockCipher.newInstance(AESEngine.newInstance());
        // The tag length is given in bits, so 32 makes the 4-byte MIC.
        ccm.init(true, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] sealed = new byte[ccm.getOutputSize(plain.length)];   // ciphertext + 4-byte MIC
        // doFinal writes on from the offset that processBytes returns, so whatever processBytes
        // already output is not overwritten.
        ccm.doFinal(sealed, ccm.processBytes(plain, 0, plain.length, sealed, 0));

        // service data: header, ciphertext, counter, MIC
        byte[] serviceData = new byte[3 + plain.length + 8];
        // 3 + 5 + 8 = 16 bytes: the header, 5 ciphertext bytes, 4 counter bytes and 4 MIC bytes.
        // The counter sits between the ciphertext and the MIC.
        System.arraycopy(header, 0, serviceData, 0, 3);
        System.arraycopy(sealed, 0, serviceData, 3, plain.length);
        System.arraycopy(counter, 0, serviceData, 3 + plain.length, 4);
        System.arraycopy(sealed, plain.length, serviceData, 7 + plain.length, 4);

        // The MAC is passed as text, so decryption has to rebuild the same six nonce bytes from
        // "AA:BB:CC:DD:EE:FF" to pass the MIC check.
        assertArrayEquals(plain, ShellyBleDevice.decryptDeviceStatus(serviceData, "AA:BB:CC:DD:EE:FF", key));

        byte[] wrongKey = key.clone();
        wrongKey[0] ^= 1;
        // With one key bit flipped the MIC no longer matches, and the expected result is an empty
        // array rather than an exception or garbage plaintext.
        assertArrayEquals(new byte[0], ShellyBleDevice.decryptDeviceStatus(serviceData, "AA:BB:CC:DD:EE:FF", wrongKey));
    }

    /**
     * 3292712751 mod 1000000 = 712751. A signed read would give 3292712751 - 2^32 = -1002254545,
     * and Java's remainder of that is -254545.
     */
    @Test
    public void defaultPasskeyReadsTheDigestUnsigned() {
        // SHA-256 of 66 55 44 33 22 11 starts 2F CF 42 C4: little-endian 0xC442CF2F = 3292712751
        // (top bit set, so a signed read would go negative), mod 10^6
        assertEquals(712751L, ShellyBleDevice.getDefaultPassKey(bytes(0x11, 0x22, 0x33, 0x44, 0x55, 0x66)));
    }
}
