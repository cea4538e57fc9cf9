/*
 * Checks MainActivity's start under Robolectric: the storage path and loaded catalog, the error
 * when no adapter exists, the catalog update from the file server, the scan list with its filter
 * and periodic restart, and what selecting a device shows and enables. Most tests start through
 * ScreenHost. The catalog test uses openServedFrom, which prepares the host the same way but
 * points FakeFileServer at a temporary folder that serverFolder fills with a version reply and a
 * catalog. The catalog lives in DeviceDataTranslator and in the app's files directory and outlives
 * each screen, so the catalog test runs its steps in order and tears each screen down before
 * opening the next.
 */
package cloud.elrarex.bledebug.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;

import cloud.elrarex.bledebug.Preferences;
import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.activities.MainActivity;
import cloud.elrarex.bledebug.helpers.DeviceDataTranslator;
import cloud.elrarex.bledebug.helpers.ShellyDeviceListAdapter;
import cloud.elrarex.bledebug.stubs.FakeBleDevice;
import cloud.elrarex.bledebug.stubs.FakeFileServer;

import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Jobs 1-4: start, catalog update, scan and list, select. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * A 16-byte key given to the encrypted device; the same key is later set on its list item so
     * its readings can be decoded.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Gives each serverFolder call a new folder, removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startInitialisesUpdatesTheCatalogAndScans()
    {
        ScreenHost host = ScreenHost.start();

        // internalStorageDirectory is static and set during start to the app's full files
        // directory.
        assertEquals(Utils.getFullFilesDirectory(host.activity), MainActivity.internalStorageDirectory);
        // With the default server files the catalog loaded after start has version 2.
        assertEquals("2", DeviceDataTranslator.getTranslationData().optString("VERSION"));
        assertFalse(scanCallbacksEmpty());
        // The restart delay logged here is the 480 s that
        // scanListsDevicesFiltersThemAndRestartsTheScanner waits out.
        assertTrue(host.text(R.id.debug).contains("BLE scanner will be restarted in 480 seconds"));
    }

    // A start with Bluetooth off: ScreenTest.bluetoothOffAtStartIsAskedOnThenTurnedOnScansAndTurnedOffAsksAgain

    @Test
    public void startWithoutAdapterShowsTheErrorThenCloses()
    {
        ScreenHost.prepare(true);
        // Without Bluetooth support the start still completes and hides the overlay before the
        // error dialog shows.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScreenHost.waitUntil(() -> activity.findViewById(R.id.ll_loading_screen).getVisibility() == View.GONE);

        assertEquals(activity.getString(R.string.label_Bluetooth_error), ScreenHost.dialogTitle());
        assertEquals(activity.getString(R.string.label_Bluetooth_not_available_on_this_device), ScreenHost.dialogMessage());
        assertFalse(activity.isFinishing());
        ScreenHost.dialog().findViewById(R.id.btn_ok).performClick();
        // The activity closes only once OK is pressed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void catalogUpdateStoresANewerCatalogAndSkipsTheSameVersion() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        // The stored catalog file lives in the files directory, and it is absent until a download
        // succeeds.
        File stored = new File(application.getFilesDir(), "device_config.json");
        JSONObject served = new JSONObject(Utils.readAssetFile(application, "device_config.json"));
        String shippedVersion = served.getString("VERSION");
        // The served catalog is the shipped asset with version 9, a new friendly name and a new
        // reading label, so its use can be seen in the row name and the readings.
        served.put("VERSION", "9");
        served.getJSONObject("BLE-DW-1").put("friendly_name", "Door Sensor");
        served.getJSONObject("bleSensorReadings").getJSONObject("01").put("label", "Charge");
        // Reading 0x01 with value 95 shows as a percentage; the shipped catalog labels it Battery,
        // the served one Charge.
        FakeBleDevice sensor = FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).setReadings((byte) 0x01, (byte) 95);

        // The server reports the shipped version: its catalog is not downloaded
        ActivityController<MainActivity> same = openServedFrom(serverFolder(shippedVersion, served));
        // When the server reports the shipped version, nothing is downloaded or stored, and the
        // row keeps the shipped name.
        assertFalse(stored.exists());
        sensor.advertise();
        ScreenHost.idle(500);
        assertEquals("ShellyBLEDW1-aabbcc000010", rowName(same.get(), 0));
        // Each screen is destroyed before the next one opens, so only one screen runs at a time.
        same.pause().stop().destroy();

        // A version reply without the ok flag, then a newer version whose catalog is not JSON:
        // the screen goes on with the shipped catalog, and nothing is stored
        File refused = serverFolder("9", served);
        // The version reply lacks isok true, so its version 9 is not acted on.
        Files.write(new File(refused, "api.example/files/deviceConfig/getVersion.php").toPath(), "{\"isok\":false}".getBytes(StandardCharsets.UTF_8));
        openServedFrom(refused).pause().stop().destroy();
        File broken = serverFolder("9", served);
        // The catalog body is not JSON, so it is not stored and the shipped catalog stays loaded.
        Files.write(new File(broken, "api.example/files/deviceConfig/device_config.json").toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        openServedFrom(broken).pause().stop().destroy();
        assertFalse(stored.exists());
        assertEquals(shippedVersion, DeviceDataTranslator.getTranslationData().optString("VERSION"));

        // A newer version is stored, reloaded and used for names and readings
        MainActivity activity = openServedFrom(serverFolder("9", served)).get();
        // The newer catalog is written to the files directory and also reloaded into
        // DeviceDataTranslator.
        assertEquals("9", new JSONObject(Utils.getFileContents(stored)).getString("VERSION"));
        assertEquals("9", DeviceDataTranslator.getTranslationData().optString("VERSION"));
        sensor.advertise();
        ScreenHost.idle(500);
        // The row name is built from the friendly name with its space removed, then a dash and the
        // address in lower case without colons: DoorSensor and aabbcc000010.
        assertEquals("ShellyDoorSensor-aabbcc000010", rowName(activity, 0));
        assertEquals("Packet ID: 0.0\nCharge: 95.0 %", ScreenHost.text(activity.findViewById(R.id.deviceStatus)).trim());
    }

    @Test
    public void scanListsDevicesFiltersThemAndRestartsTheScanner()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice sensor = FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).setReadings((byte) 0x01, (byte) 95);
        FakeBleDevice encrypted = FakeBleDevice.gble("AA:BB:CC:00:00:20", "SBBT", 101).setPasskey(123456);
        FakeBleDevice gen2 = FakeBleDevice.gen2("AA:BB:CC:00:00:30", "ShellyPlug-aabbcc000030", 201);
        // setFlags(0) advertises without flags; this device stays out of the list with the filter
        // on and with it off.
        FakeBleDevice flagless = FakeBleDevice.gble("AA:BB:CC:00:00:40", "SBDW", 102).setFlags(0);
        sensor.advertise();
        encrypted.advertise();
        gen2.advertise();
        flagless.advertise();
        host.idle(500);

        // "GBLE only" is on at first: the gen 2 device (no service data) is not listed
        assertEquals(2, host.list().getAdapter().getCount());
        assertEquals("ShellyBLEDW1-aabbcc000010 AA:BB:CC:00:00:10", host.row(0));
        // [locked] comes from the row's lock view, shown for the device advertised with a passkey.
        assertEquals("ShellyBLEButton1-aabbcc000020 AA:BB:CC:00:00:20 [locked]", host.row(1));
        assertTrue(host.text(R.id.deviceInfo).contains("BLE-DW-1"));

        host.click(R.id.gBleDevicesOnly);
        assertFalse(Preferences.getBoolean(host.activity, "discoverOnlyGBleDevices", true));
        // The gen 2 device and the flagless one advertise again so the scan sees them with the
        // filter off.
        gen2.advertise();
        flagless.advertise();
        host.idle(500);
        // Three rows are listed: the gen 2 device is added, while the flagless one is still left
        // out.
        assertEquals(3, host.list().getAdapter().getCount());
        assertEquals("ShellyGen2Plug1-aabbcc000030 AA:BB:CC:00:00:30", host.row(2));

        // 480 s later the scanner is stopped, then started again (which queues the next restart)
        host.idle(482_000);
        String debug = host.text(R.id.debug);
        // The pattern fixes the order: scan stopped, restart banner, then the next restart queued.
        assertTrue(debug, debug.matches("(?s).*BLE SCAN STOPPED\n[^\n]*--- RESTARTING BLE SCANNER ---\n.*BLE scanner will be restarted in 480 seconds.*"));
        assertFalse(scanCallbacksEmpty());
    }

    @Test
    public void selectShowsInfoReadingsAndEnablesButtonsByState()
    {
        ScreenHost host = ScreenHost.start();
        // The extra pair 0x2D, 0x01 adds the reading Window: Open.
        FakeBleDevice sensor = FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).setReadings((byte) 0x01, (byte) 95, (byte) 0x2D, (byte) 0x01);
        FakeBleDevice encrypted = FakeBleDevice.gble("AA:BB:CC:00:00:20", "SBBT", 101).setKey(KEY).setPasskey(123456).setReadings((byte) 0x01, (byte) 80);
        FakeBleDevice gen2 = FakeBleDevice.gen2("AA:BB:CC:00:00:30", "ShellyPlug-aabbcc000030", 201);
        host.click(R.id.gBleDevicesOnly);
        sensor.advertise();
        encrypted.advertise();
        gen2.advertise();
        host.idle(500);

        // The sensor, advertised first, is shown without any selection call.
        assertEquals("Gen:     GBLE\nModel:   BLE-DW-1\nSecure:  false\nPaired:  false\nPairing: false", host.text(R.id.deviceInfo));
        assertEquals("Packet ID: 0.0\nBattery: 95.0 %\nWindow: Open", host.text(R.id.deviceStatus).trim());
        // Unbonded, only bonding is offered; read and unbond stay disabled.
        assertTrue(host.enabled(R.id.bleDeviceBond));
        assertFalse(host.enabled(R.id.bleDeviceRead));
        assertFalse(host.enabled(R.id.bleDeviceUnBond));

        // The bond state is re-read on selection, which turns the bond button off and the device
        // actions on.
        sensor.setBonded(true);
        select(host, sensor.getAddress());
        assertTrue(host.text(R.id.deviceInfo).contains("Paired:  true"));
        assertFalse(host.enabled(R.id.bleDeviceBond));
        assertTrue(host.enabled(R.id.bleDeviceRead) && host.enabled(R.id.bleDeviceUnBond) && host.enabled(R.id.bleDeviceEncrypt) && host.enabled(R.id.bleDeviceFactoryReset));

        // Encrypted: no key until a read saved one
        DiscoveredBleDevice item = select(host, encrypted.getAddress());
        assertTrue(host.text(R.id.deviceInfo).contains("Secure:  true"));
        // An encrypted device whose list item has no key shows only a prompt to read it first.
        assertEquals("Read the device first", host.text(R.id.deviceStatus).trim());
        // Setting the key on the list item lets the next selection decode the readings, giving
        // Battery 80.
        item.setEncryptionKey(KEY);
        select(host, encrypted.getAddress());
        assertEquals("Packet ID: 0.0\nBattery: 80.0 %", host.text(R.id.deviceStatus).trim());

        select(host, gen2.getAddress());
        String status = host.text(R.id.deviceStatus).trim();
        // A gen 2 device shows its raw advertised bytes joined by dashes, followed by its decoded
        // flags.
        assertTrue(status, status.startsWith("A9-0B-01-05-00-0A-AA-BB"));
        assertTrue(status, status.endsWith("DISCOVERABLE:  true\nAUTHENTICATE: false\nRPC_OVER_BLE:  true"));
        assertTrue(host.enabled(R.id.bleDeviceRead));
        // A gen 2 device can be read without a bond, and bonding is not offered for it.
        assertFalse(host.enabled(R.id.bleDeviceBond));
    }

    private static DiscoveredBleDevice select(ScreenHost host, String address)
    {
        ShellyDeviceListAdapter adapter = (ShellyDeviceListAdapter) host.list().getAdapter();
        // The item is looked up by address; null means the device was never listed.
        DiscoveredBleDevice item = adapter.getItem(address);
        assertNotNull(address, item);
        // Selecting through the adapter refreshes the info, status and buttons as a tap would.
        adapter.selectThisDevice(item);
        return item;
    }

    /** The host's part as ScreenHost does it, with the file server serving the given folder. */
    private static ActivityController<MainActivity> openServedFrom(File folder)
    {
        // Prepares the host first, then replaces the default file server with one serving the
        // given folder.
        ScreenHost.prepare(true);
        FakeFileServer.install(folder);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The overlay hides once the catalog update has finished, whichever way it ended.
        ScreenHost.waitUntil(() -> controller.get().findViewById(R.id.ll_loading_screen).getVisibility() == View.GONE);
        return controller;
    }

    /** A server folder answering the catalog version and the catalog. */
    private File serverFolder(String version, JSONObject catalog) throws Exception
    {
        File root = temp.newFolder();
        File dir = new File(root, "api.example/files/deviceConfig");
        // The sub-path mirrors the host and path the screen requests for the version and the
        // catalog.
        dir.mkdirs();
        // The version reply carries isok true and data.version, the shape the screen reads.
        Files.write(new File(dir, "getVersion.php").toPath(), ("{\"isok\":true,\"data\":{\"version\":\"" + version + "\"}}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "device_config.json").toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        return root;
    }

    private static String rowName(MainActivity activity, int position)
    {
        ListView list = activity.findViewById(R.id.deviceList);
        // Only the name view is read, leaving out the address and lock mark that ScreenHost.row
        // adds.
        return ScreenHost.text(list.getAdapter().getView(position, null, list).findViewById(R.id.wifiSSID));
    }

    private static boolean scanCallbacksEmpty()
    {
        // Registered callbacks on the shadow scanner mean a scan is running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }


}
