// Start command (README): stands in for a phone starting the app. It does the host's part
// (Bluetooth permissions granted, BleService bound as Android binds it, the vendor file server
// stand-in reachable) and the user's part (Bluetooth switched on, three stand-in devices in range,
// the "GBLE only" switch turned off so the gen 2 device is listed too), starts the main screen, lets
// the catalog update and the scan run, prints what the screen shows, and ends.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package cloud.elrarex.bledebug.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.activities.MainActivity;

import com.weldalia.rpcgatt.BleService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeBleDevice.BondShadow.class)
public class StartApp
{
    private static final int DEBUG_LINES_SHOWN = 15;

    @Test
    public void start() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();

        // The host's part
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Intent serviceIntent = new Intent(application, BleService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BleService.class), Robolectric.setupService(BleService.class).onBind(serviceIntent));
        FakeFileServer.install();

        // The user's part: Bluetooth on, devices in range
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // battery 95 %, illuminance 500.00 lx, window open, rotation 12.3 degrees
        FakeBleDevice sensor = FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102)
                .setReadings((byte) 0x01, (byte) 95, (byte) 0x05, (byte) 0x50, (byte) 0xC3, (byte) 0x00, (byte) 0x2D, (byte) 0x01, (byte) 0x3F, (byte) 0x7B, (byte) 0x00);
        // encrypted with its own passkey: battery 80 %
        FakeBleDevice encrypted = FakeBleDevice.gble("AA:BB:CC:00:00:20", "SBBT", 101)
                .setReadings((byte) 0x01, (byte) 80)
                .setPasskey(123456);
        FakeBleDevice gen2 = FakeBleDevice.gen2("AA:BB:CC:00:00:30", "ShellyPlug-aabbcc000030", 201);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The catalog update runs on Volley's threads and delivers to the main looper; the scan
        // starts when it is done.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        long deadline = System.currentTimeMillis() + 20000;
        while (scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        if (scanner.getScanCallbacks().isEmpty()) System.out.println("(the scan did not start within 20 s)");

        activity.findViewById(R.id.gBleDevicesOnly).performClick();
        sensor.advertise();
        encrypted.advertise();
        gen2.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        printScreen(activity);
    }

    private static void printScreen(MainActivity activity)
    {
        System.out.println("==== Devices ====");
        ListView deviceList = activity.findViewById(R.id.deviceList);
        ListAdapter rows = deviceList.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
        {
            View row = rows.getView(i, null, deviceList);
            boolean locked = row.findViewById(R.id.locked).getVisibility() == View.VISIBLE;
            System.out.println(text(row.findViewById(R.id.wifiSSID)) + "  " + text(row.findViewById(R.id.wifiBSSID)) + (locked ? "  [locked]" : ""));
        }

        System.out.println("==== Selected device ====");
        System.out.println(text(activity.findViewById(R.id.deviceInfo)));
        System.out.println("==== Status ====");
        System.out.println(text(activity.findViewById(R.id.deviceStatus)));

        View loading = activity.findViewById(R.id.ll_loading_screen);
        if (loading.getVisibility() == View.VISIBLE)
        {
            System.out.println("==== Loading ====");
            System.out.println(text(activity.findViewById(R.id.tv_loading_header)) + " " + text(activity.findViewById(R.id.tv_please_wait)));
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("==== Dialog ====");
            System.out.println(text(dialog.findViewById(R.id.title)));
            System.out.println(text(dialog.findViewById(R.id.message)));
        }

        System.out.println("==== Debug (last lines) ====");
        String[] lines = text(activity.findViewById(R.id.debug)).split("\n");
        for (int i = Math.max(0, lines.length - DEBUG_LINES_SHOWN); i < lines.length; i++)
        {
            System.out.println(lines[i]);
        }
    }

    private static String text(View view)
    {
        return view == null ? "" : ((TextView) view).getText().toString().replace('\u00a0', ' ').trim();
    }
}
