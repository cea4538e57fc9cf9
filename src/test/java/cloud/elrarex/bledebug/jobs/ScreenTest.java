/*
 * Drives MainActivity under Robolectric to check several things: the debug pane, the screen's
 * response to Bluetooth adapter state broadcasts, the back key while the loading overlay shows,
 * and helpers used beside the screen (ButtonsAdapter labels, Utils dialogs, Preferences,
 * FileHelper and JsonHelper). Screen tests start through ScreenHost, then advertise simulated
 * devices and run the main looper so scan results reach the list. The private helpers read scanner
 * and GATT state from Robolectric shadows. adapterState sends the system's state broadcast and
 * idles the looper, so the screen's receiver has run before the next assertion.
 */
package cloud.elrarex.bledebug.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cloud.elrarex.bledebug.Preferences;
import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.activities.MainActivity;
import cloud.elrarex.bledebug.adapters.ButtonsAdapter;
import cloud.elrarex.bledebug.helpers.FileHelper;
import cloud.elrarex.bledebug.helpers.JsonHelper;
import cloud.elrarex.bledebug.stubs.FakeBleDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Jobs 15-17: debug pane, Bluetooth state and back key, helpers beside the screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    @Test
    public void debugPaneShowsTimedBleLinesClearsAndCopies()
    {
        ScreenHost host = ScreenHost.start();
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Pane lines carry an HH:mm:ss stamp and a [BLE] tag, and the scan timeout line is
        // expected to be there as soon as start returns.
        assertTrue(host.text(R.id.debug).matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d] \\[BLE] LE scan timeout set to 0ms\\..*"));

        host.click(R.id.debugClear);
        assertEquals("", host.text(R.id.debug));
        host.click(R.id.debugCopy);
        // Copying an empty pane puts nothing on the clipboard, so no primary clip exists yet.
        assertFalse(clipboard.hasPrimaryClip());

        FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).advertise();
        host.idle(500);
        String pane = host.text(R.id.debug);
        // The scan callback logs the model the catalog gives for the advertised SBDW name.
        assertTrue(pane, pane.contains("AA:BB:CC:00:00:10 -- SBDW's model determined as BLE-DW-1"));
        host.click(R.id.debugCopy);
        // The copy holds exactly the pane text read before the click.
        assertEquals(pane, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Jobs 1 and 16
    @Test
    public void bluetoothOffAtStartIsAskedOnThenTurnedOnScansAndTurnedOffAsksAgain()
    {
        Application application = RuntimeEnvironment.getApplication();
        // prepare(false) leaves the shadow adapter disabled, so the screen asks the system to
        // enable Bluetooth instead of scanning.
        ScreenHost.prepare(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The enable request is not started synchronously by setup, so the looper runs until an
        // activity start is queued.
        ScreenHost.waitUntil(() -> shadowOf(application).peekNextStartedActivity() != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(application).getNextStartedActivity().getAction());
        assertFalse(scanning());

        // Enabling the shadow alone does not notify the screen; it reacts to the STATE_ON
        // broadcast sent next.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        adapterState(BluetoothAdapter.STATE_OFF);
        // STATE_OFF makes the screen queue a second ACTION_REQUEST_ENABLE start.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(application).getNextStartedActivity().getAction());

        // Android ends every LE scan when the adapter goes off; switched on again, the screen scans anew.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Shadow scanners keep their callbacks when the adapter turns off, so they are stopped by
        // hand; otherwise scanning() would pass on the old callbacks and prove nothing about a new
        // scan.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) scanner.stopScan(callback);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());
        FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).advertise();
        ScreenHost.idle(500);
        ListView list = activity.findViewById(R.id.deviceList);
        // One listed row shows that the new scan delivers results to the list.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void backIsIgnoredUnderTheOverlayElseTheScreenStopsDisconnectsAndCloses()
    {
        ScreenHost host = ScreenHost.start();
        FakeBleDevice device = FakeBleDevice.gble("AA:BB:CC:00:00:10", "SBDW", 102).setBonded(true);
        device.advertise();
        host.idle(500);
        host.click(R.id.bleDeviceRead);
        device.pressButton();
        // A bonded device whose button is pressed gets a GATT connection from the read, and the
        // overlay stays up meanwhile.
        host.waitUntil(() -> connected(device));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.ll_loading_screen).getVisibility());

        host.activity.onBackPressed();
        // Back is ignored while the overlay shows.
        assertFalse(host.activity.isFinishing());

        // A long press on the logo hides the overlay, after which back stops the scan and finishes
        // the activity.
        host.activity.findViewById(R.id.llLogo).performLongClick();
        assertEquals(View.GONE, host.activity.findViewById(R.id.ll_loading_screen).getVisibility());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
        assertFalse(scanning());
        // The connection is checked only after 100 ms of looper time has run.
        host.idle(100);
        assertFalse(connected(device));
    }

    @Test
    public void buttonsAreLabelledFromBTHomeValues() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // This window item is reused at position 3 with null bytes to get the N/A label.
        JSONObject window = new JSONObject("{\"name\":\"window\",\"defaultLabel\":\"Window %1$s\",\"type\":\"enum\",\"value\":{\"01\":\"Open\"}}");
        ButtonsAdapter adapter = new ButtonsAdapter();
        adapter.addItem(new ButtonsAdapter.ButtonsItem(context, window, null, new byte[]{0x01}));
        // Bytes 0x38, 0xFF read little-endian and signed give 0xFF38 = -200, and dividing by 10
        // gives -20.0, which %3$.1f formats.
        adapter.addItem(new ButtonsAdapter.ButtonsItem(context, new JSONObject("{\"name\":\"temperature\",\"defaultLabel\":\"Temperature %3$.1f °C\",\"type\":\"range\",\"signed\":true,\"divideBy\":10}"), null, new byte[]{0x38, (byte) 0xFF}));
        // A boolean entry maps 01 to true, which the label shows as ON.
        adapter.addItem(new ButtonsAdapter.ButtonsItem(context, new JSONObject("{\"name\":\"beacon\",\"defaultLabel\":\"Beacon %1$s\",\"type\":\"boolean\",\"value\":{\"01\":true}}"), null, new byte[]{0x01}));
        adapter.addItem(new ButtonsAdapter.ButtonsItem(context, window, null, null));

        assertEquals("Window Open", label(adapter, 0));
        assertEquals("Temperature -20.0 °C", label(adapter, 1));
        assertEquals("Beacon ON", label(adapter, 2));
        assertEquals("Window N/A", label(adapter, 3));
    }

    @Test
    public void messageDialogRunsItsButtonsAndPromptReturnsTheText()
    {
        ScreenHost host = ScreenHost.start();
        List<String> ran = new ArrayList<>();

        // Each button has its own runnable; cancel runs the second one and dismisses, so no dialog
        // is left showing.
        Utils.showMessageDialog(host.activity, "Title", "Message", "Yes", "No", () -> ran.add("yes"), () -> ran.add("no"));
        assertEquals("Title", ScreenHost.dialogTitle());
        assertEquals("Message", ScreenHost.dialogMessage());
        host.cancel();
        assertNull(ScreenHost.dialog());

        // An empty second label hides the cancel button, so the null second action is never
        // reached.
        Utils.showMessageDialog(host.activity, "Title", "Message", "OK", "", () -> ran.add("ok"), null);
        assertEquals(View.GONE, ScreenHost.dialog().findViewById(R.id.btn_cancel).getVisibility());
        host.ok();
        assertEquals(List.of("no", "ok"), ran);

        // The typed text reaches the consumer trimmed, so " 123456 " arrives as "123456".
        Utils.showPromptDialog(host.activity, "PIN", "Enter the PIN", InputType.TYPE_CLASS_PHONE, false, null, ran::add);
        host.enter(" 123456 ");
        assertEquals(List.of("no", "ok", "123456"), ran);
    }

    @Test
    public void preferencesAndFilesGiveBackWhatWasStored()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Each boolean is read back with the opposite default, so a returned default cannot make
        // the check pass.
        Preferences.put(context, "discoverOnlyGBleDevices", true);
        assertTrue(Preferences.getBoolean(context, "discoverOnlyGBleDevices", false));
        Preferences.put(context, "discoverOnlyGBleDevices", false);
        assertFalse(Preferences.getBoolean(context, "discoverOnlyGBleDevices", true));
        // This string key is not put here, so the given default comes back.
        assertEquals("Bearer", Preferences.getString(context, "tokenType", "Bearer"));
        // the file the catalog update writes, read back the way the catalog loader reads it

        File file = new File(Utils.getFullFilesDirectory(context), "device_config.json");
        assertTrue(FileHelper.writeToFile(file, "{\"VERSION\":\"7\"}"));
        // One written line is read back with a trailing newline.
        assertEquals("{\"VERSION\":\"7\"}\n", Utils.getFileContents(file));
        // A path under an existing file cannot be created, and writeToFile reports that by
        // returning false instead of throwing.
        assertFalse(FileHelper.writeToFile(new File(file, "no/such/dir"), "x"));
    }

    @Test
    public void rpcRepliesParseAndGarbageGivesAnEmptyObject()
    {
        assertEquals("shellyplug", JsonHelper.stringToJsonObject("{\"id\":1,\"result\":{\"id\":\"shellyplug\"}}").optJSONObject("result").optString("id"));
        // A truncated reply does not throw; it yields an empty JSONObject of length 0.
        assertEquals(0, JsonHelper.stringToJsonObject("{\"id\":1,\"res").length());
    }

    private static String label(ButtonsAdapter adapter, int position)
    {
        // Binding writes the formatted label into the holder's itemView, a TextView, so the label
        // is read from a freshly bound holder.
        ButtonsAdapter.ButtonsItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView).getText().toString();
    }

    private static boolean connected(FakeBleDevice device)
    {
        // The device counts as connected when any GATT opened to its address is connected
        // according to its shadow.
        ShadowBluetoothDevice shadow = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress()));
        for (BluetoothGatt gatt : shadow.getBluetoothGatts())
        {
            if (shadowOf(gatt).isConnected()) return true;
        }
        return false;
    }

    private static boolean scanning()
    {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // A null scanner counts as not scanning.
        return scanner != null && !shadowOf(scanner).getScanCallbacks().isEmpty();
    }

    /** The system's broadcast of a new adapter state. */
    private static void adapterState(int state)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The broadcast is delivered on the main looper, so idling it runs the screen's receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
