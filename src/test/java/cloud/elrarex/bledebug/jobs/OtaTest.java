package cloud.elrarex.bledebug.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.stubs.FakeBleDevice;

import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 13-14: OTA update of one device (stock, custom, outdated bootloader, failure) and mass OTA. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest
{
    private static final File SERVED = new File("stubs/server/repo.elrarex.cloud/firmware/BLE_DEVICES");

    private ScreenHost host;

    private String s(int id)
    {
        return host.activity.getString(id);
    }

    private static byte[] served(String name) throws Exception
    {
        return Files.readAllBytes(new File(SERVED, name).toPath());
    }

    /**
     * A bonded SBBT-002C (model 101) listed; OTA pressed, the device button pressed; waits until the
     * device, rebooted into bootloader mode, asks which firmware to install.
     */
    private FakeBleDevice untilFirmwareChoice(FakeBleDevice device)
    {
        host = ScreenHost.start();
        device.setBonded(true).advertise();
        host.idle(500);
        host.click(R.id.bleDeviceOtaUpdate);
        host.waitForDialog(s(R.string.label_Waiting_for_device_));
        device.pressButton();
        host.waitForDialog(s(R.string.label_Device_update));
        assertEquals(s(R.string.label_Choose_firmware_to_install), ScreenHost.dialogMessage());
        return device;
    }

    private void waitForOtaComplete()
    {
        host.waitForDialog(s(R.string.label_OTA_update_complete));
        assertEquals(s(R.string.label_Device_update_successful), ScreenHost.dialogMessage());
        // The device takes the image as it reboots, just after acknowledging the end byte.
        host.idle(500);
    }

    private ProgressBar progress()
    {
        return host.activity.findViewById(R.id.start_progressbar);
    }

    @Test
    public void stockUpdateRebootsIntoBootloaderAndUploadsTheServedImage() throws Exception
    {
        FakeBleDevice device = untilFirmwareChoice(FakeBleDevice.gble("AA:BB:CC:00:0D:10", "SBBT", 101));
        String debug = host.text(R.id.debug);
        assertTrue(debug.contains("Device bootloader address is " + device.getBootloaderAddress()));
        assertTrue(debug.contains("Device FW: 20230101/v1.0.0"));
        assertTrue(debug.contains("Latest FW: " + new String(served("SBBT-002C.txt")).trim()));
        assertTrue(debug.contains("We were waiting for this device: " + device.getBootloaderAddress()));

        host.ok();  // Stock
        waitForOtaComplete();

        byte[] image = served("SBBT-002C.gbl");
        assertArrayEquals(image, device.getReceivedImage());
        // MTU 500 granted: chunks of 350 bytes; the bar counts chunks and ends full.
        assertEquals((image.length + 349) / 350, progress().getMax());
        assertEquals(progress().getMax(), progress().getProgress());
    }

    @Test
    public void customUpdateUploadsThePickedFile()
    {
        // The device grants MTU 185 only: chunks of 182 bytes (the MTU less a write's 3-byte header).
        FakeBleDevice device = untilFirmwareChoice(FakeBleDevice.gble("AA:BB:CC:00:0D:20", "SBBT", 101).setMaxMtu(185));
        byte[] custom = new byte[1000];
        for (int i = 0; i < custom.length; i++) custom[i] = (byte) (i * 7);
        Uri uri = Uri.parse("content://picker/custom.gbl");
        // a stream that, like many a provider's, gives fewer bytes as available than the file holds
        shadowOf(host.activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(custom, 0, 400), new ByteArrayInputStream(custom, 400, custom.length - 400)));

        host.cancel();  // Custom...
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitForOtaComplete();

        assertArrayEquals(custom, device.getReceivedImage());
        assertEquals((custom.length + 181) / 182, progress().getMax());
    }

    @Test
    public void outdatedBootloaderIsUpdatedFirst() throws Exception
    {
        // Read as 01 00 01 02, reversed by the app to 02010001: listed as unsupported for SBBT-002C.
        FakeBleDevice device = untilFirmwareChoice(FakeBleDevice.gble("AA:BB:CC:00:0D:30", "SBBT", 101).setOutdatedBootloader(new byte[]{1, 0, 1, 2}));

        host.ok();  // Stock
        waitForOtaComplete();

        assertArrayEquals(served("SBBT-002C-bootloader.gbl"), device.getReceivedBootloader());
        assertArrayEquals(served("SBBT-002C.gbl"), device.getReceivedImage());
    }

    @Test
    public void refusedStartByteIsSentAgain() throws Exception
    {
        FakeBleDevice device = untilFirmwareChoice(FakeBleDevice.gble("AA:BB:CC:00:0D:50", "SBBT", 101).failOtaStart(1));

        host.ok();  // Stock
        waitForOtaComplete();

        assertArrayEquals(served("SBBT-002C.gbl"), device.getReceivedImage());
    }

    @Test
    public void failedFinishOffersOneSlowerRetry() throws Exception
    {
        // The slowness level is static: start from a first try.
        Field level = ShellyBleOtaReadyDevice.class.getDeclaredField("otaSlownessLevel");
        level.setAccessible(true);
        level.setInt(null, 0);
        // The end byte is refused (status 133) five times: the first and its three re-sends
        // fail the update; on the retry it is refused once, re-sent and taken.
        FakeBleDevice device = untilFirmwareChoice(FakeBleDevice.gble("AA:BB:CC:00:0D:40", "SBBT", 101).failOtaEnd(5));

        host.ok();  // Stock
        host.waitForDialog(s(R.string.label_OTA_Update_Failed));
        assertEquals(s(R.string.label_Failed_to_finish_update), ScreenHost.dialogMessage());
        assertEquals(s(R.string.button_Retry), ScreenHost.text(ScreenHost.dialog().findViewById(R.id.btn_ok)));
        assertEquals(null, device.getReceivedImage());

        host.ok();  // Retry
        assertEquals(s(R.string.label_BLE_Enter_OTA), ScreenHost.dialogMessage());
        host.ok();  // Continue
        assertTrue(!ShellyBleOtaReadyDevice.canGoSlower());
        host.waitForDialog(s(R.string.label_Device_update));
        host.ok();  // Stock (cached)
        waitForOtaComplete();

        assertArrayEquals(served("SBBT-002C.gbl"), device.getReceivedImage());
        assertTrue(ShellyBleOtaReadyDevice.canGoSlower());
    }

    @Test
    public void massOtaUpdatesEveryBootloaderDeviceThenCounts() throws Exception
    {
        host = ScreenHost.start();
        FakeBleDevice first = FakeBleDevice.bootloader("AA:BB:CC:00:0E:10", "SBBT", 101);
        FakeBleDevice second = FakeBleDevice.bootloader("AA:BB:CC:00:0E:20", "SBBT", 101);
        first.advertise();
        second.advertise();
        host.idle(500);
        assertEquals(2, host.list().getAdapter().getCount());
        assertTrue(host.enabled(R.id.bleMassOTA));

        host.click(R.id.bleMassOTA);
        host.waitForDialog(s(R.string.label_Mass_OTA));

        assertEquals(host.activity.getString(R.string.label_Mass_OTA_finished, 2), ScreenHost.dialogMessage());
        host.idle(500);
        byte[] image = served("SBBT-002C.gbl");
        assertArrayEquals(image, first.getReceivedImage());
        assertArrayEquals(image, second.getReceivedImage());
    }
}
