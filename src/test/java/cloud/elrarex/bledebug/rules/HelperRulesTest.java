/*
 * Checks three helpers with fixed inputs. VersionNumber must compare and equate versions part by
 * part as numbers. BTHomeConverter must convert little-endian byte arrays of one to four bytes to
 * and from signed or unsigned integers. JsonHelper.merge must deep-merge one JSONObject into
 * another in place. No test shares state with another.
 */
package cloud.elrarex.bledebug.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.bledebug.helpers.JsonHelper;
import cloud.elrarex.bledebug.helpers.VersionNumber;

import com.weldalia.rpcgatt.BTHomeConverter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VersionNumber, BTHomeConverter and JsonHelper.merge.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        // The cast keeps only the low eight bits, so byte literals above 0x7F can be written as
        // ints.
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void versionsCompareByNumericParts() {
        VersionNumber v = new VersionNumber("1.2.10");
        assertTrue(v.isValid());
        assertTrue(v.isGreaterThan("1.2.9"));          // a text comparison would say lower
        assertFalse(v.isLowerThan("1.2.9"));
        assertTrue(v.isLowerThan("1.3.0"));
        assertTrue(new VersionNumber("2.0").isGreaterThan("1.9.9"));   // fewer parts, but newer
        // Parsing "02" as a number drops the leading zero, so 1.02.3 is equal to 1.2.3.
        assertEquals(new VersionNumber("1.2.3"), new VersionNumber("1.02.3"));
        assertNotEquals(new VersionNumber("1.2.3"), new VersionNumber("1.2.4"));
        // An empty string is expected to build a VersionNumber that reports itself invalid, while
        // a part that is not a number throws during construction.
        assertFalse(new VersionNumber("").isValid());
        assertThrows(NumberFormatException.class, () -> new VersionNumber("1.x"));
    }

    @Test
    public void bthomeBytesDecodeLittleEndianWithTheirSign() {
        // 0xF6 is 246 when read unsigned; read as a one-byte signed value it is 246 - 256 = -10.
        assertEquals(-10, BTHomeConverter.bytesToSignedInt(bytes(0xF6)));
        assertEquals(246, BTHomeConverter.bytesToUnsignedInt(bytes(0xF6)));
        // Bytes 38 FF read low byte first give 0xFF38 = 65336; read signed over two bytes that is
        // 65336 - 65536 = -200.
        assertEquals(-200, BTHomeConverter.bytesToSignedInt(bytes(0x38, 0xFF)));
        assertEquals(0xFF38, BTHomeConverter.bytesToUnsignedInt(bytes(0x38, 0xFF)));
        // Bytes 00 00 80 give 0x800000, the top bit of three bytes, so the signed read gives -2^23
        // = -8388608.
        assertEquals(-8388608, BTHomeConverter.bytesToSignedInt(bytes(0x00, 0x00, 0x80)));
        // Bytes 01 02 03 read low byte first give 0x030201 = 197121.
        assertEquals(197121, BTHomeConverter.bytesToUnsignedInt(bytes(0x01, 0x02, 0x03)));
        // Four 0xFF bytes read unsigned give 2^32 - 1 = 4294967295, which is beyond the int range,
        // so this is compared as a long.
        assertEquals(4294967295L, BTHomeConverter.bytesToUnsignedInt(bytes(0xFF, 0xFF, 0xFF, 0xFF)));
        // Five bytes are over the four-byte limit, and both reads are expected to reject them
        // rather than truncate.
        assertThrows(IllegalArgumentException.class, () -> BTHomeConverter.bytesToUnsignedInt(new byte[5]));
        assertThrows(IllegalArgumentException.class, () -> BTHomeConverter.bytesToSignedInt(new byte[5]));
    }

    @Test
    public void bthomeValuesEncodeToTheirLowBytes() {
        // -10 in two bytes is 0xFFF6, and writing the low byte first gives F6 FF.
        assertArrayEquals(bytes(0xF6, 0xFF), BTHomeConverter.signedIntToBytes(-10, 2));
        assertEquals(-8388608, BTHomeConverter.bytesToSignedInt(BTHomeConverter.signedIntToBytes(-8388608, 3)));
        assertArrayEquals(bytes(0x01, 0x02, 0x03), BTHomeConverter.unsignedIntToBytes(197121, 3));
        // 0x1FF does not fit one byte; it is expected to be cut to its low byte 0xFF rather than
        // rejected.
        assertArrayEquals(bytes(0xFF), BTHomeConverter.unsignedIntToBytes(0x1FF, 1));
        // A width of five bytes is rejected, just as the reads reject five-byte input.
        assertThrows(IllegalArgumentException.class, () -> BTHomeConverter.unsignedIntToBytes(1, 5));
    }

    @Test
    public void mergeDescendsIntoObjectsAndOverwrites() throws Exception {
        JSONObject original = new JSONObject("{\"a\":{\"x\":1,\"y\":2},\"b\":5,\"c\":1,\"d\":7}");
        // In the update, "a" is merged key by key (x kept, y overwritten, z added), "b": null
        // removes b, the object under "c" replaces the number 1, and d, which the update does not
        // name, stays.
        JSONObject update = new JSONObject("{\"a\":{\"y\":3,\"z\":{\"k\":1}},\"b\":null,\"c\":{\"n\":1}}");

        JSONObject merged = JsonHelper.merge(original, update);

        // merge changes the original object and returns that same object, not a copy.
        assertSame(original, merged);
        assertEquals(1, merged.getJSONObject("a").getInt("x"));
        assertEquals(3, merged.getJSONObject("a").getInt("y"));
        assertEquals(1, merged.getJSONObject("a").getJSONObject("z").getInt("k"));
        assertFalse(merged.has("b"));                   // null removes
        assertEquals(1, merged.getJSONObject("c").getInt("n"));   // object replaces a plain value
        assertEquals(7, merged.getInt("d"));
    }
}
