package cloud.elrarex.bledebug.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.activities.DiscoverBleDevice;
import cloud.elrarex.bledebug.stubs.FakeBleDevice;

import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Read, GBLE and gen 2, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest
{
    @Test
    public void gbleReadCorrectsTheClockAsksAboutTheUpdateAndEndsAtTheTokenCheck() throws Exception
    {
        ScreenHost host = ScreenHost.start();
        int now = (int) (System.currentTimeMillis() / 1000);
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:05:01", "SBBT", 101).setBonded(true).setClock(now - 100000);
        dev.advertise();
        host.idle(500);

        assertTrue(host.enabled(R.id.bleDeviceRead));
        host.click(R.id.bleDeviceRead);
        assertEquals(str(host, R.string.label_Waiting_for_device_), ScreenHost.dialogTitle());
        assertEquals(str(host, R.string.label_Press_device_button), ScreenHost.dialogMessage());
        dev.pressButton();

        // the firmware server's version for the model differs from the device's: the user is asked, and says No
        String served = Files.readString(Paths.get("stubs/server/repo.elrarex.cloud/firmware/BLE_DEVICES/SBBT-002C.txt")).trim();
        host.waitForDialog(str(host, R.string.label_Update_available));
        assertEquals(host.activity.getString(R.string.label_New_version_available_update_, dev.getFirmwareVersion(), served), ScreenHost.dialogMessage());
        host.cancel();

        // the stand-in's provisioning token is not signed by the maker: the read ends here, as it should
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertEquals(str(host, R.string.label_Device_failed_token_verification), ScreenHost.dialogMessage());

        assertTrue("clock corrected", Math.abs(dev.getClock() - System.currentTimeMillis() / 1000) < 60);
        String debug = host.text(R.id.debug);
        assertTrue(debug.contains("Device bootloader address is " + dev.getBootloaderAddress()));
        assertTrue(debug.contains("Device Firmware Version: " + dev.getFirmwareVersion()));
        assertTrue(debug.contains("Device encryption key read"));
        assertTrue(debug.contains("Time written: "));
        assertTrue(debug.contains("Device beacon enabled: false"));
    }

    @Test
    public void gen2ReadAsksForThePasswordAgainWhenWrongThenShowsTheDevice() throws Exception
    {
        ScreenHost host = ScreenHost.start();
        // A long name: Shelly.GetConfig's reply carries the device id twice and gets longer than one DA read.
        String name = "ShellyPlug-" + "0123456789".repeat(9);
        FakeBleDevice dev = FakeBleDevice.gen2("AA:BB:CC:00:05:02", name, 201).setPassword("secret");
        Dialog prompt = readGen2(host, dev);

        host.enter("wrong");
        host.waitForDialog(str(host, R.string.label_Device_password));
        assertNotSame(prompt, ScreenHost.dialog());
        host.enter("secret");

        host.waitForDialog(str(host, R.string.label_Device_found));
        JSONObject shown = new JSONObject(ScreenHost.dialogMessage());
        String mac = dev.getAddress().replace(":", "");
        assertEquals(mac, shown.getJSONObject("info").getString("mac"));
        assertEquals(dev.getFirmwareVersion(), shown.getJSONObject("info").getString("fw_id"));
        assertEquals(name.toLowerCase(), shown.getJSONObject("settings").getJSONObject("wifi").getJSONObject("ap").getString("ssid"));
        assertEquals(mac, shown.getJSONObject("status").getJSONObject("sys").getString("mac"));
        // the digest's HA1 hash stands for the password: the debug pane does not show it
        String debug = host.text(R.id.debug);
        assertTrue(debug.contains("RESPONSE=***:"));
        assertFalse(debug.contains(Utils.sha("admin:" + name.toLowerCase() + ":secret", "SHA-256")));
    }

    /** Without the beacon characteristic the read goes on to the token; a device lacking the passkey one is not taken for a GBLE device. */
    @Test
    public void gbleReadWithoutBeaconGoesOnAndADeviceWithoutPasskeyIsNotTaken() throws Exception
    {
        ScreenHost host = ScreenHost.start();
        String served = Files.readString(Paths.get("stubs/server/repo.elrarex.cloud/firmware/BLE_DEVICES/SBBT-002C.txt")).trim();
        FakeBleDevice dev = FakeBleDevice.gble("AA:BB:CC:00:05:04", "SBBT", 101).setBonded(true).setFirmwareVersion(served)
                .without(ShellyBleDevice.UUID_BEACON_ENABLED);
        dev.advertise();
        host.idle(500);
        host.click(R.id.bleDeviceRead);
        dev.pressButton();
        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertEquals(str(host, R.string.label_Device_failed_token_verification), ScreenHost.dialogMessage());
        host.ok();

        FakeBleDevice other = FakeBleDevice.gble("AA:BB:CC:00:05:05", "SBBT", 101).setBonded(true)
                .without(ShellyBleDevice.UUID_WRITE_PASS_KEY);
        other.advertise();
        host.idle(500);
        assertEquals(1, host.list().getAdapter().getCount());   // the failed device left the list
        host.click(R.id.bleDeviceRead);
        other.pressButton();
        host.waitForDialog("Device not Shelly");
    }

    /** A 400 reply: the screen's reads never send a malformed call, so the processor sends one (no method) itself. */
    @Test
    public void gen2BadRequestReplyEndsTheProcessing() throws Exception
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gen2("AA:BB:CC:00:05:03", "ShellyPlug-aabbcc000503", 201).setPassword("secret");
        readGen2(host, dev);

        Field field = DiscoverBleDevice.class.getDeclaredField("mDeviceProcessor");
        field.setAccessible(true);
        ((ShellyGattRpcDevice) field.get(host.activity)).sendDataToDevice(new JSONObject());

        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertTrue(ScreenHost.dialogMessage(), ScreenHost.dialogMessage().startsWith("Bad request"));
    }

    /** An error other than 400 or 401 on a step (here an invalid argument on Shelly.GetConfig) ends the processing too. */
    @Test
    public void gen2ErrorReplyOnAStepEndsTheProcessing() throws Exception
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice dev = FakeBleDevice.gen2("AA:BB:CC:00:05:06", "ShellyPlug-aabbcc000506", 201).setPassword("secret").failRpc("Shelly.GetConfig");
        readGen2(host, dev);
        host.enter("secret");

        host.waitForDialog(str(host, R.string.label_Device_processing_failed));
        assertEquals("Invalid argument", ScreenHost.dialogMessage());
    }

    /** Lists the gen 2 device, reads it and returns the password prompt its first protected call brings. */
    private static Dialog readGen2(ScreenHost host, FakeBleDevice dev)
    {
        host.click(R.id.gBleDevicesOnly);   // list devices without BTHome data too
        dev.advertise();
        host.idle(500);
        assertTrue(host.enabled(R.id.bleDeviceRead));
        host.click(R.id.bleDeviceRead);
        dev.pressButton();
        host.waitForDialog(host.activity.getString(R.string.label_Device_password));
        assertEquals(host.activity.getString(R.string.label_Device_password_protected), ScreenHost.dialogMessage());
        return ScreenHost.dialog();
    }

    private static String str(ScreenHost host, int id)
    {
        return host.activity.getString(id);
    }
}
