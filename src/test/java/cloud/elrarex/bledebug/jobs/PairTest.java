/*
 * Runs pairing, unpairing and encrypt/decrypt through the main screen under Robolectric; each test
 * starts its own screen and simulated device. The tests check the pairing-mode countdown, one
 * automatic bond retry after a wrong passkey, the PIN prompt for a device with its own passkey,
 * reuse of a PIN typed earlier, unpairing with a confirmation step, and the rules for a six-digit
 * passkey. count measures how often a line appears in the debug log, and askForPin brings an
 * encrypted device up to its PIN prompt.
 */
package cloud.elrarex.bledebug.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.stubs.FakeBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 (pair), 7 (unpair) and 8 (encrypt / decrypt), through the screen. */
@RunWith(RobolectricTestRunner.class)
public class PairTest
{
    @Test
    public void pairCountsDownRetriesALostBondOnceWithTheDefaultPasskeyThenReads()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:06:01", "SBDW", 102);
        dev.advertise();
        host.idle(500);
        assertTrue(host.enabled(R.id.bleDeviceBond));

        host.click(R.id.bleDeviceBond);
        assertEquals(str(host, R.string.label_BLE_required_pairing_mode), ScreenHost.dialogTitle());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.bleTimer).getVisibility());
        // The timer steps once per second: at 3.1 s it shows -2 READY, then -1 SET, 00 GO!! and 01
        // HOLD; OK then hides it.
        host.idle(3100);
        assertEquals("-2\nREADY", host.text(R.id.bleTimer));
        host.idle(1000);
        assertEquals("-1\nSET", host.text(R.id.bleTimer));
        host.idle(1000);
        assertEquals("00\nGO!!", host.text(R.id.bleTimer));
        host.idle(1000);
        assertEquals("01\nHOLD", host.text(R.id.bleTimer));
        host.ok();
        assertEquals(View.GONE, host.activity.findViewById(R.id.bleTimer).getVisibility());

        // the system's pairing dialog: the user mistypes the passkey first; the app bonds once more by itself.
        // Its reconnect starts while the link is still up, and is taken as the new connection.
        host.waitUntil(() -> count(host, "Bonding started...") == 1);
        // (passkey + 1) % 1000000, padded to six digits, is always wrong; for example, a default
        // of 999999 wraps to 000000.
        dev.enterPairingPin(String.format("%06d", (dev.getDefaultPasskey() + 1) % 1000000));
        // A second "Bonding started..." line shows that the app retried the bond once by itself,
        // while the device is still not bonded.
        host.waitUntil(() -> count(host, "Bonding started...") == 2);
        assertFalse(dev.isBonded());
        dev.enterPairingPin(String.format("%06d", dev.getDefaultPasskey()));

        // The flow ends on the processing-failed dialog, but the bond exists and the encryption
        // key was read, so the test checks those.
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertTrue(dev.isBonded());
        assertTrue(host.text(R.id.debug).contains("Device encryption key read"));
    }

    @Test
    public void pairEncryptedDeviceAsksForThePinAndBondsWithIt()
    {
        ScreenHost host = ScreenHost.start();
        // A passkey other than the default makes the app ask for a PIN.
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:06:02", "SBDW", 102).setPasskey(123456);
        askForPin(host, dev);
        host.enter("123456");

        // the app answers the system's pairing request with the PIN itself
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertTrue(dev.isBonded());
        // This matches the "answering with the PIN" log line of BondingRequestReceiver, so the
        // receiver supplied the typed PIN exactly once.
        assertEquals(1, count(host, "answering with the PIN"));
        assertTrue(host.text(R.id.debug).contains("Device encryption key read"));
    }

    @Test
    public void pairEncryptedDeviceReusesTheSavedPinOnTheNextTry()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:06:03", "SBDW", 102).setPasskey(123456);
        askForPin(host, dev);
        host.enter("111111");
        host.waitForDialog(str(host, R.string.label_Pair_device));
        // A wrong PIN ends with the manual-reset message, and the device stays unbonded.
        assertEquals(str(host, R.string.label_Device_needs_to_be_reset_manually_try_again), ScreenHost.dialogMessage());
        host.ok();

        dev.advertise();    // the device advertises on, its data shown again
        host.idle(500);
        host.click(R.id.bleDeviceBond);
        host.ok();
        // no prompt this time: the PIN typed before goes to the device again
        host.waitUntil(() -> host.text(R.id.debug).contains("Trying saved pin 111111"));
        host.waitForDialog(str(host, R.string.label_Pair_device));
        // The count is 2 in total: one answer for the typed PIN and one for the saved PIN, which
        // still does not bond the device.
        assertEquals(2, count(host, "answering with the PIN"));
        assertFalse(dev.isBonded());
    }

    @Test
    public void unpairAsksFirstAndRemovesTheBond()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:07:01", "SBDW", 102).setBonded(true);
        dev.advertise();
        host.idle(500);
        assertTrue(host.enabled(R.id.bleDeviceUnBond));

        host.click(R.id.bleDeviceUnBond);
        assertEquals(str(host, R.string.label_Unpair_device_confirm), ScreenHost.dialogMessage());
        // Cancelling the confirmation leaves the bond in place; only OK removes it.
        host.cancel();
        host.idle(500);
        assertTrue(dev.isBonded());

        host.click(R.id.bleDeviceUnBond);
        host.ok();
        host.idle(500);
        assertEquals(str(host, R.string.label_Unpair_device_succeeded), ScreenHost.dialogMessage());
        assertFalse(dev.isBonded());
    }

    @Test
    public void encryptTakesASixDigitPasskeyThenDecryptRestoresTheDefault()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:08:01", "SBDW", 102).setBonded(true);
        dev.advertise();
        host.idle(500);
        assertEquals("Encrypt", host.text(R.id.bleDeviceEncrypt));

        host.click(R.id.bleDeviceEncrypt);
        dev.pressButton();
        host.waitForDialog(str(host, R.string.label_Encrypt_device));
        // "12345" is too short and "12a456" has a letter, so each one leaves the description
        // message in the dialog; only "123456" is accepted.
        host.enter("12345");
        assertEquals(str(host, R.string.label_Encrypt_device_dialog_description), ScreenHost.dialogMessage());
        host.enter("12a456");
        assertEquals(str(host, R.string.label_Encrypt_device_dialog_description), ScreenHost.dialogMessage());
        host.enter("123456");

        // the device reboots with its new passkey, the app reconnects and reads it again
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertEquals(123456, dev.getPasskey());
        host.ok();

        dev.advertise();
        host.idle(500);
        // With the passkey set, the same button now offers Decrypt, which sets the device back to
        // its default passkey.
        assertEquals("Decrypt", host.text(R.id.bleDeviceEncrypt));
        host.click(R.id.bleDeviceEncrypt);
        dev.pressButton();
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertEquals(dev.getDefaultPasskey(), dev.getPasskey());
    }

    /** Lists the device, presses Pair and Continue, and waits for the PIN prompt. */
    private static void askForPin(ScreenHost host, FakeBleDevice dev)
    {
        dev.advertise();
        host.idle(500);
        host.click(R.id.bleDeviceBond);
        // OK on the pairing-mode dialog; for an encrypted device, the PIN prompt comes next in the
        // Encrypt device dialog.
        host.ok();
        host.waitForDialog(str(host, R.string.label_Encrypt_device));
        assertEquals(str(host, R.string.label_Device_encrypted_pin_needed), ScreenHost.dialogMessage());
    }

    private static int count(ScreenHost host, String line)
    {
        // Pattern.quote makes the dots in a line like "Bonding started..." literal, and the limit
        // of -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences; for example, "a X b X" split on "X" gives 3 pieces, so the count is 2.
        return host.text(R.id.debug).split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    private static String str(ScreenHost host, int id)
    {
        return host.activity.getString(id);
    }
}
