/*
 * Drives the device actions on the main screen under Robolectric, with simulated devices that
 * advertise, bond and have a button to press. listed starts the screen once per test and lists
 * each device as bonded, select picks a row as a tap would, and clickAndPress clicks an action,
 * checks the waiting prompt, then presses the device button. Each test checks the dialog text and
 * the device's own state, such as its resets, bond, buzzer, beacon and ringing, along with the
 * button labels and enabled states.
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

/** Jobs 9-12: factory reset, mute, beacon and locate on bonded GBLE devices, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest
{
    /**
     * JUnit makes a new instance for each test method, so this is null when a test begins; every
     * device a test lists then joins the same screen.
     */
    private ScreenHost host;

    /** Screen up (first call), the device bonded and listed; the first one listed is selected. */
    private FakeBleDevice listed(FakeBleDevice device)
    {
        if (host == null) host = ScreenHost.start();
        // The bond is set before the device advertises, so the screen lists it as a bonded device,
        // which the action buttons depend on.
        device.setBonded(true).advertise();
        host.idle(500);
        return device;
    }

    private static FakeBleDevice gble(String address, int model)
    {
        // Every device here has the SBBT name prefix; the model number sets which actions apply,
        // and the mute test shows model 101 with a buzzer and 102 without.
        return FakeBleDevice.gble(address, "SBBT", model);
    }

    private String s(int id)
    {
        return host.activity.getString(id);
    }

    /** Selects the list row of this address, as a tap on its name does. */
    private void select(String address)
    {
        // Each row view is built fresh from the adapter. The address is compared without regard to
        // case, and the loop does not stop at the first match, so every matching row gets the
        // click.
        for (int i = 0; i < host.list().getAdapter().getCount(); i++)
        {
            View row = host.list().getAdapter().getView(i, null, host.list());
            if (ScreenHost.text(row.findViewById(R.id.wifiBSSID)).equalsIgnoreCase(address)) row.findViewById(R.id.wifiSSID).performClick();
        }
        host.idle(10);
    }

    /** Clicks an action button, then presses the device's button when the screen asks for it. */
    private void clickAndPress(int button, FakeBleDevice device)
    {
        host.click(button);
        host.waitForDialog(s(R.string.label_Waiting_for_device_));
        // The waiting dialog must show the press prompt before the button press is simulated.
        assertEquals(s(R.string.label_Press_device_button), ScreenHost.dialogMessage());
        device.pressButton();
    }

    @Test
    public void factoryResetAsksResetsUnpairsAndReports()
    {
        FakeBleDevice device = listed(gble("AA:BB:CC:00:09:10", 101));
        assertTrue(host.enabled(R.id.bleDeviceFactoryReset));

        // Answering No leaves the device alone.
        host.click(R.id.bleDeviceFactoryReset);
        assertEquals(s(R.string.label_Factory_reset_confirm), ScreenHost.dialogMessage());
        host.cancel();
        host.idle(3000);
        assertEquals("", ScreenHost.dialogTitle());
        assertEquals(0, device.getFactoryResets());
        assertTrue(device.isBonded());

        // Confirming leads to the waiting dialog. After the press, the device has exactly one
        // reset and no bond, and the final dialog has the factory-reset title.
        host.click(R.id.bleDeviceFactoryReset);
        host.ok();
        host.waitForDialog(s(R.string.label_Waiting_for_device_));
        device.pressButton();
        host.waitUntil(() -> s(R.string.label_Factory_reset_completed).equals(ScreenHost.dialogMessage()));

        assertEquals(s(R.string.label_Factory_reset), ScreenHost.dialogTitle());
        assertEquals(1, device.getFactoryResets());
        assertFalse(device.isBonded());
    }

    @Test
    public void muteTogglesTheBuzzerOnlyWhereTheModelHasOne()
    {
        FakeBleDevice device = listed(gble("AA:BB:CC:00:0A:10", 101));
        assertEquals(s(R.string.button_Mute), host.text(R.id.bleDeviceMute));

        clickAndPress(R.id.bleDeviceMute, device);
        host.waitForDialog(s(R.string.label_Mute_device));

        // The button read Mute, so the buzzer started on; after the press it is off.
        assertEquals(s(R.string.label_Device_muted), ScreenHost.dialogMessage());
        assertFalse(device.isBuzzerEnabled());
        host.ok();

        // A model without a buzzer: no mute; reselecting the first shows Unmute.
        listed(gble("AA:BB:CC:00:0A:20", 102));
        select("AA:BB:CC:00:0A:20");
        assertEquals(s(R.string.button_Buzzer_NA), host.text(R.id.bleDeviceMute));
        assertFalse(host.enabled(R.id.bleDeviceMute));
        // The first device's buzzer is now off, so on reselection its button offers Unmute and
        // stays enabled.
        select("AA:BB:CC:00:0A:10");
        assertEquals(s(R.string.button_Unmute), host.text(R.id.bleDeviceMute));
        assertTrue(host.enabled(R.id.bleDeviceMute));
    }

    @Test
    public void beaconButtonSwitchesTheBeaconOnAndOff()
    {
        FakeBleDevice device = listed(gble("AA:BB:CC:00:0B:10", 101));
        assertEquals(s(R.string.button_Beacon_ON), host.text(R.id.bleEnableBroadcast));

        // The button is enabled only after a successful read, which the stand-in's token cannot
        // pass; host.click uses performClick, which runs on a disabled view too.
        clickAndPress(R.id.bleEnableBroadcast, device);
        host.waitForDialog(s(R.string.label_Device_beacon));
        assertEquals(s(R.string.label_Device_beacon_enabled), ScreenHost.dialogMessage());
        assertTrue(device.isBeaconEnabled());
        assertEquals(s(R.string.button_Beacon_OFF), host.text(R.id.bleEnableBroadcast));
        host.ok();

        // A second round turns the beacon off, so the button follows the device's state in both
        // directions.
        clickAndPress(R.id.bleEnableBroadcast, device);
        host.waitForDialog(s(R.string.label_Device_beacon));
        assertEquals(s(R.string.label_Device_beacon_disabled), ScreenHost.dialogMessage());
        assertFalse(device.isBeaconEnabled());
    }

    @Test
    public void locateTurnsTheBuzzerOnThenRingsUntilStop()
    {
        // The buzzer starts off, which shows as Unmute, yet Locate is still enabled.
        FakeBleDevice device = listed(gble("AA:BB:CC:00:0C:10", 101).setBuzzerEnabled(false));
        assertEquals(s(R.string.button_Unmute), host.text(R.id.bleDeviceMute));
        assertTrue(host.enabled(R.id.bleLocateDevice));

        host.click(R.id.bleLocateDevice);
        host.waitUntil(device::isRinging);

        // After ringing starts, the buzzer is on, so Locate switched it on before ringing.
        assertTrue(device.isBuzzerEnabled());
        assertEquals(s(R.string.label_Locate_device), ScreenHost.dialogTitle());
        assertTrue(ScreenHost.dialogMessage().endsWith(s(R.string.label_Device_will_ring_30_sec_press_button)));

        assertEquals(s(R.string.button_Stop), ScreenHost.text(ScreenHost.dialog().findViewById(R.id.btn_cancel)));
        // The dialog's cancel button is labelled Stop; pressing it ends the ringing.
        host.cancel();
        host.waitUntil(() -> !device.isRinging());
    }

    @Test
    public void locateRetriesSixteenConnectsThenOffersRetry()
    {
        FakeBleDevice device = listed(gble("AA:BB:CC:00:0C:20", 101));
        device.setInRange(false);

        host.click(R.id.bleLocateDevice);
        // Polls up to 40 times at 5 s each, 200 s of simulated time in all, for the failure
        // message, which gives the connect retries time to run out.
        for (int i = 0; i < 40 && !s(R.string.label_Locate_device_failed).equals(ScreenHost.dialogMessage()); i++) host.idle(5000);

        assertEquals(s(R.string.label_Locate_device_failed), ScreenHost.dialogMessage());
        String debug = host.text(R.id.debug);
        // The log names retry #15 and never #16, so the number of attempts is capped.
        assertTrue(debug.contains("Connecting to AA:BB:CC:00:0C:20, retry #15"));
        assertFalse(debug.contains("retry #16"));

        // Back in range, Retry finds it.
        device.setInRange(true);
        // The failure dialog's OK is Retry; with the device back in range, it now rings.
        host.ok();
        host.waitUntil(device::isRinging);
    }
}
