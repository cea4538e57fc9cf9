package cloud.elrarex.bledebug.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.activities.MainActivity;
import cloud.elrarex.bledebug.stubs.FakeFileServer;

import com.weldalia.rpcgatt.BleService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's and the user's part for the screen tests: permissions, Bluetooth on, BleService bound
 * as Android binds it, the file server stand-in, then MainActivity started and waited for until the
 * catalog update is done and the scan runs. Helpers read what the screen shows.
 */
final class ScreenHost
{
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private ScreenHost(ActivityController<MainActivity> controller)
    {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Bluetooth on, everything bound, the screen started and its catalog update done. */
    static ScreenHost start()
    {
        prepare(true);
        ScreenHost host = new ScreenHost(Robolectric.buildActivity(MainActivity.class).setup());
        host.waitUntil(() -> host.activity.findViewById(R.id.ll_loading_screen).getVisibility() == View.GONE);
        return host;
    }

    static void prepare(boolean bluetoothOn)
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Intent intent = new Intent(application, BleService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BleService.class), Robolectric.setupService(BleService.class).onBind(intent));
        FakeFileServer.install();
        // One dialog at a time lives in a static field of Utils: drop one left by an earlier test.
        Utils.hideMessageDialog();
    }

    /** Runs the main looper for the given simulated time. */
    static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper in steps, giving Volley's threads real time too, until the condition
     * holds (at most 120 simulated seconds).
     */
    static void waitUntil(BooleanSupplier condition)
    {
        for (int step = 0; step < 1200 && !condition.getAsBoolean(); step++)
        {
            idle(100);
            try
            {
                Thread.sleep(2);
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out; last dialog: " + dialogTitle() + " / " + dialogMessage());
    }

    /** Waits until a dialog with this title shows. */
    static void waitForDialog(String title)
    {
        waitUntil(() -> title.equals(dialogTitle()));
    }

    String text(int id)
    {
        return text(activity.findViewById(id));
    }

    static String text(View view)
    {
        return view == null ? "" : ((TextView) view).getText().toString().replace('\u00a0', ' ');
    }

    boolean enabled(int id)
    {
        return activity.findViewById(id).isEnabled();
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
    }

    ListView list()
    {
        return activity.findViewById(R.id.deviceList);
    }

    /** The text of the row's name and address views, one row per device. */
    String row(int position)
    {
        View row = list().getAdapter().getView(position, null, list());
        return text(row.findViewById(R.id.wifiSSID)) + " " + text(row.findViewById(R.id.wifiBSSID)) + (row.findViewById(R.id.locked).getVisibility() == View.VISIBLE ? " [locked]" : "");
    }

    static Dialog dialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String dialogTitle()
    {
        Dialog dialog = dialog();
        return dialog == null ? "" : text(dialog.findViewById(R.id.title));
    }

    static String dialogMessage()
    {
        Dialog dialog = dialog();
        return dialog == null ? "" : text(dialog.findViewById(R.id.message));
    }

    /** Presses the dialog's first (OK, Yes, Continue...) button. */
    void ok()
    {
        dialog().findViewById(R.id.btn_ok).performClick();
        idle(10);
    }

    /** Presses the dialog's second (Cancel, No...) button. */
    void cancel()
    {
        dialog().findViewById(R.id.btn_cancel).performClick();
        idle(10);
    }

    /** Types into the prompt dialog and presses OK. */
    void enter(String input)
    {
        ((EditText) dialog().findViewById(R.id.prompt_text)).setText(input);
        ok();
    }
}
