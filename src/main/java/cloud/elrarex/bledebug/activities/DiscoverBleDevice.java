/*
 * Runs one Android screen that scans for Bluetooth LE devices, lists those that pass its filters,
 * and runs one multi-step operation at a time on the selected entry: read, bond, unbond, mute,
 * beacon toggle, locate, encrypt or decrypt, factory reset, firmware update, or a mass update over
 * every listed device that is ready for OTA. Most buttons clear the shared state, set the flag for
 * their operation, wait for the device to be seen advertising again, and then connect. The
 * BleController reports back through the listener methods, and onDeviceProcessorFound reads the
 * flags to choose the first step on the device processor. The processor then reports through
 * mDeviceInclusionCallback, whose boolean results tell it whether to go on, until magicDone or
 * magicFailed ends the operation. The flags, the ignore counters and the wait-for-device listener
 * are shared by all of these callbacks, so alwaysClearYourVariables runs before a new operation
 * sets its flag.
 */
package cloud.elrarex.bledebug.activities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import cloud.elrarex.bledebug.BuildConfig;
import cloud.elrarex.bledebug.Constants;
import cloud.elrarex.bledebug.Preferences;
import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.helpers.DeviceDataTranslator;
import cloud.elrarex.bledebug.helpers.JsonHelper;
import cloud.elrarex.bledebug.helpers.ShellyDeviceListAdapter;
import cloud.elrarex.bledebug.shelly.ShellyApplication;
import cloud.elrarex.bledebug.volley.MyVolley;

import com.weldalia.rpcgatt.BleController;
import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleDevice;
import com.weldalia.rpcgatt.devices.ShellyBleOtaReadyDevice;
import com.weldalia.rpcgatt.devices.ShellyGattRpcDevice;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The activity registers itself with the BleController in onCreate, so scan, connection, bond and
 * Bluetooth adapter events all arrive through the overridden listener methods below, which branch
 * on the operation flags declared in this class.
 */
public class DiscoverBleDevice extends AppCompatActivity implements BleController.StateListener {
    /**
     * Overlay shown during connections and long operations; while it is visible onBackPressed does
     * nothing, and a long press on its logo hides it.
     */
    private View loadingLayout;
    private ProgressBar loadingProgress;
    private TextView loadingText, loadingSubText, bleTimer, tvDebug;
    private ScrollView svDebug;

    /**
     * Holds the discovered devices and the current selection; its selection callbacks fill the
     * detail panel and enable or disable the action buttons.
     */
    private ShellyDeviceListAdapter mAdapter;
    private BleController mBleController;
    /**
     * Processor for the connected device, set in onDeviceProcessorFound and cleaned up and dropped
     * by alwaysClearYourVariables; the callback methods and several button flows call it directly,
     * so it has to be set while an operation runs.
     */
    private ShellyGattRpcDevice mDeviceProcessor;

    /**
     * otaUpdateAddress is the address reported when an update finishes and is removed from the
     * list in magicDone; lastConnectedAddress is reused for an update retry; addressToWaitFor is
     * only read while mBleScanAndWaitForDeviceListener is set, and both are set together in
     * startBleScannerAndWaitForDevice.
     */
    private String otaUpdateAddress = "", lastConnectedAddress = "", addressToWaitFor;
    /**
     * Non-null while the scanner is used to wait for one address; onFoundDevice then skips normal
     * list handling and restartBleScanner postpones the periodic restart.
     */
    private BleScanAndWaitForDeviceListener mBleScanAndWaitForDeviceListener;

    private ListView deviceList;

    /**
     * Catalog object keyed by the advertised model number as a string; each value holds a "model"
     * name that is looked up again for generation, friendly name and feature flags.
     */
    private JSONObject modelIdentifiers;

    /**
     * Addresses already added during the current scan; onScanStart and the filter switch clear it,
     * so those addresses are evaluated again afterwards.
     */
    private final Set<String> ignoredDevices = new HashSet<>();
    /**
     * Firmware and bootloader images keyed by model name, kept for the lifetime of the activity,
     * so a second update of the same model reuses the bytes instead of downloading them again.
     */
    private final Map<String, byte[]> downloadedOtaFiles = new HashMap<>(), downloadedBootloaders = new HashMap<>();

    private DiscoveredBleDevice mSelectedDevice;

    /**
     * devicesProcessed counts finished devices for the mass update summary;
     * scanAndWaitForDeviceCounter counts scan stops while waiting (the wait is aborted at 6);
     * disconnectIgnores and connectIgnores are each consumed by one matching event;
     * locateDeviceRetries stops at 16; bleTimerCounter drives the pairing countdown and starts at
     * -5.
     */
    private int devicesProcessed = 0, scanAndWaitForDeviceCounter  = 0, disconnectIgnores = 0, connectIgnores = 0, locateDeviceRetries = 0, bleTimerCounter = 0;

    /**
     * The deviceWillBe* flags record which operation the next connection is for; deviceWas* mark a
     * finished passkey change; deviceBondingStarted is set by the system bond state; massOTA keeps
     * the update loop going across devices.
     */
    private boolean scannerActive = false, deviceWillBeOtaUpdated = false, deviceWillBeEncrypted = false, deviceWillBeReset = false, deviceWillBeBonded = false, deviceBondingStarted = false, deviceBondingFailedOnce = false, deviceBuzzerWillBeToggled = false, deviceBeaconWillBeToggled = false, deviceWillBeLocated = false, wasScanningOnPause = false, massOTA = false, deviceWasEncrypted = false, isPaused = false, discoverGBleDevicesOnly = true, deviceWillBeDecrypted = false, deviceWasDecrypted = false, deviceUpdatingForced = false;

    /**
     * Set to true on each resume and false in onDestroy; onPause leaves it unchanged.
     */
    public static boolean isRunning = false;

    public DiscoverBleDevice() {
        super();

        Utils.logData("DISCOVER_BLE_DEVICE CONSTRUCTOR!!");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.logData("onCreate()");

        // Keeps the display on while this screen is open; onDestroy removes the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // Only devices whose isTablet resource is false are locked to portrait.
        if(!getResources().getBoolean(R.bool.isTablet)) { setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ); }

        // The translator has to be initialised before any getTranslationObjectForDevice call;
        // modelIdentifiers is read from whatever is loaded now and read again after the catalog
        // update below.
        DeviceDataTranslator.init(getApplicationContext());

        modelIdentifiers = DeviceDataTranslator.getTranslationObjectForDevice("modelIdentifiers");

        setContentView(R.layout.activity_discover_ble_device);

        loadingLayout = findViewById(R.id.ll_loading_screen);
        // A long press on the logo is the only way to hide the overlay by hand, because
        // onBackPressed ignores back presses while it is visible.
        loadingLayout.findViewById(R.id.llLogo).setOnLongClickListener(view -> { hideLoading(); return true; });
        loadingLayout.findViewById(R.id.llLogo).setLongClickable(true);
        loadingLayout.setVisibility(View.GONE);
        loadingText = loadingLayout.findViewById(R.id.tv_loading_header);
        loadingSubText = loadingLayout.findViewById(R.id.tv_please_wait);
        loadingProgress = loadingLayout.findViewById(R.id.start_progressbar);

        // The filter defaults to true; while it is on, onFoundDevice only adds devices that carry
        // record 22 or advertise the name "OTA".
        discoverGBleDevicesOnly = Preferences.getBoolean(getApplicationContext(), "discoverOnlyGBleDevices", true);

        LabeledSwitch gBleDevicesOnly = findViewById(R.id.gBleDevicesOnly);
        gBleDevicesOnly.setOn(discoverGBleDevicesOnly);
        // The new value is saved at once and used by onFoundDevice; clearing ignoredDevices lets
        // addresses that were added earlier be taken in again if they are no longer in the list.
        gBleDevicesOnly.setOnToggledListener((toggleableView, isOn) -> {
            Preferences.put(getApplicationContext(), "discoverOnlyGBleDevices", isOn);
            discoverGBleDevicesOnly = isOn;
            ignoredDevices.clear();
        });

        bleTimer = findViewById(R.id.bleTimer);

        svDebug = findViewById(R.id.debugScroller);
        tvDebug = findViewById(R.id.debug);
        tvDebug.setHorizontallyScrolling(true);
        findViewById(R.id.debugClear).setOnClickListener(view -> tvDebug.setText(""));
        // An empty log is not copied; a successful copy is confirmed with a very short vibration.
        findViewById(R.id.debugCopy).setOnClickListener(view -> {
            if(tvDebug.getText().length() == 0) return;

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("BLE Debug info", tvDebug.getText());
            clipboard.setPrimaryClip(clip);

            Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XXS);
        });

        // The library's debug lines go to debug(), which shows them on screen but does not log
        // lines that start with "[BLE] " a second time; with the scan timeout at zero the scan
        // never ends on its own, so onScanStart queues a periodic restart instead.
        mBleController = new BleController(this, true);
        mBleController.setDebugCallback(this::debug);
        mBleController.setDebug(true);
        // bindService and registerBtReceiver are undone in onDestroy, where failures while undoing
        // them are ignored.
        mBleController.bindService(this);
        mBleController.setLeScanTimeout(0L); // No timeout!
        mBleController.registerBtReceiver(this);
        mBleController.setBleScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        TextView bleDeviceRead = findViewById(R.id.bleDeviceRead);
        TextView bleDeviceBond = findViewById(R.id.bleDeviceBond);
        TextView bleDeviceUnBond = findViewById(R.id.bleDeviceUnBond);
        TextView bleDeviceOTA = findViewById(R.id.bleDeviceOtaUpdate);
        TextView bleDeviceEncrypt = findViewById(R.id.bleDeviceEncrypt);
        TextView bleDeviceReset = findViewById(R.id.bleDeviceFactoryReset);
        TextView bleDeviceMute = findViewById(R.id.bleDeviceMute);
        TextView deviceInfo = findViewById(R.id.deviceInfo);
        TextView deviceStatus = findViewById(R.id.deviceStatus);
        TextView bleEnableBeacon = findViewById(R.id.bleEnableBroadcast);
        TextView bleLocateDevice = findViewById(R.id.bleLocateDevice);

        TextView bleMassOta = findViewById(R.id.bleMassOTA);

        deviceList = findViewById(R.id.deviceList);

        // The adapter starts empty; onFoundDevice adds entries one by one and selects the first
        // one that arrives.
        mAdapter = new ShellyDeviceListAdapter(DiscoverBleDevice.this, new ArrayList<>());
        mAdapter.setOnDeviceSelectedListener(new ShellyDeviceListAdapter.OnDeviceSelectedListener() {
            @Override
            public void deviceSelected(DiscoveredBleDevice selectedDevice) {
                // The selected device is stored in the activity field, so every button handler and
                // callback below acts on this object until another one is selected or cleared.
                mSelectedDevice = selectedDevice;

                // Unknown models yield an empty object here, so every optBoolean below is false
                // for them and their feature buttons stay disabled.
                JSONObject dataTranslation = JsonHelper.nonNullJsonObject(DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel()));

                // The bond state is read from the system each time the selection changes, not from
                // cached data.
                boolean paired = mSelectedDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED;
                deviceInfo.setText(Html.fromHtml(String.format(Locale.ENGLISH, "Gen:&nbsp;&nbsp;&nbsp;&nbsp; <b>%s</b><br/>Model:&nbsp;&nbsp; <b>%s</b><br/>Secure:&nbsp; <b>%b</b><br/>Paired:&nbsp; <b>%b</b><br/>Pairing: <b>%b</b>",  mSelectedDevice.getGeneration(), mSelectedDevice.getModel(), mSelectedDevice.isAuthEnabled(), paired, mSelectedDevice.isInPairingMode()), Html.FROM_HTML_MODE_LEGACY));

                StringBuilder adData = new StringBuilder();
                // Bit 0x1 is shown as DISCOVERABLE, 0x2 as AUTHENTICATE and 0x4 as RPC_OVER_BLE;
                // for example flags 0x5 give true, false, true.
                short deviceFlags = mSelectedDevice.getDeviceFlags();
                // Record -1 holds the manufacturer data. It is shown as dash-separated hex.
                BleUtils.AdRecord manufacturerDataRecord = mSelectedDevice.getAdvPduList().get(-1);
                String manufacturerDataHex = "";
                if(manufacturerDataRecord != null)
                {
                    manufacturerDataHex = Utils.bytesToHex(manufacturerDataRecord.getDataBytes(), "-");
                }

                String discoverableBit = String.valueOf(0 < (deviceFlags & 0x1));
                String authenticateBit = String.valueOf(0 < (deviceFlags & 0x2));
                String rpcOverBleBit = String.valueOf(0 < (deviceFlags & 0x4));

                // Long hex is split near its middle with a line break: the split index is half the
                // length, moved two places further when that is even, and the character just
                // before it is left out. For a length of 20 the index is 10, which becomes 12, so
                // characters 0 to 10 and 12 onwards are kept.
                if(manufacturerDataHex.length() > 0){
                    int splitAt = manufacturerDataHex.length() / 2;
                    if((splitAt % 2) == 0)
                    {
                        // .. why is it, that we always need to be "that extra"..
                        splitAt += 2;
                    }

                    manufacturerDataHex = manufacturerDataHex.substring(0, splitAt - 1) + "<br/>" + manufacturerDataHex.substring(splitAt);
                }

                // Stays empty unless a status can be taken from record 22; an empty array skips
                // sensor parsing entirely.
                byte[] deviceStatusBytes = new byte[0];

                BleUtils.AdRecord advDataRecord = mSelectedDevice.getAdvPduList().get(22);
                if(advDataRecord != null)
                {
                    // Without authentication the first three bytes of the record are skipped and
                    // the rest are the status; a 12-byte record gives 9 status bytes.
                    if(!mSelectedDevice.isAuthEnabled())
                    {
                        deviceStatusBytes = new byte[advDataRecord.getDataBytes().length - 3];
                        System.arraycopy(advDataRecord.getDataBytes(), 3, deviceStatusBytes, 0, deviceStatusBytes.length);
                    }
                    else if(mSelectedDevice.getEncryptionKey().length > 0)
                    {
                        // An encrypted status can only be read after a key was stored, which
                        // deviceEncryptionKeyDetermined does during a read of the device; the
                        // device address is passed to the decryption along with the key.
                        deviceStatusBytes = ShellyBleDevice.decryptDeviceStatus(advDataRecord.getDataBytes(), mSelectedDevice.getAddress(), mSelectedDevice.getEncryptionKey());
                    }
                    else
                    {
                        // Encrypted with no stored key: only a hint is shown, and
                        // deviceStatusBytes stays empty so nothing is parsed.
                        adData.append("Read the device first");
                    }

                    if(deviceStatusBytes.length > 0)
                    {
                        // Each key of the parsed object becomes one "name: value" line in the
                        // status view.
                        JSONObject deviceSensors = ShellyBleDevice.parseSensorReadings(deviceStatusBytes);

                        Iterator<String> sensors = deviceSensors.keys();

                        // Output is capped at the view's maxLines, with a break after every line
                        // but the last allowed one; with maxLines 4 at most four readings appear,
                        // and the "raw" key is skipped without using a line.
                        int linesToRead = deviceStatus.getMaxLines();

                        int line = 0;
                        while(sensors.hasNext())
                        {
                            String key = sensors.next();
                            if("raw".equalsIgnoreCase(key)) continue;       // By all means, do NOT output the raw status data...

                            adData.append(key).append(": <b>").append(deviceSensors.optString(key)).append("</b>").append(line < (linesToRead - 1) ? "<br/>" : "");
                            if(++line >= linesToRead) break;
                        }
                    }
                }
                else if(mSelectedDevice.getGeneration().equalsIgnoreCase("2"))
                {
                    // For generation "2" without record 22, the manufacturer hex and the three
                    // flag bits are shown; "true" has four letters, so a non-breaking space is
                    // added to line it up with "false".
                    adData.append(manufacturerDataHex).append("<br/>").append(String.format("DISCOVERABLE: <b>%s%s</b>", discoverableBit.length() == 4 ? "&nbsp;" : "", discoverableBit)).append("<br/>").append(String.format("AUTHENTICATE: <b>%s%s</b>", authenticateBit.length() == 4 ? "&nbsp;" : "", authenticateBit)).append("<br/>").append(String.format("RPC_OVER_BLE: <b>%s%s</b>", rpcOverBleBit.length() == 4 ? "&nbsp;" : "", rpcOverBleBit)).append("<br/>");
                }

                deviceStatus.setText(Html.fromHtml(adData.toString(), Html.FROM_HTML_MODE_LEGACY));

                // Only models whose catalog entry sets bonding_required enable the Bond button; an
                // empty model name skips the lookup and leaves it false.
                boolean mustBond = false;
                if(mSelectedDevice.getModel().length() > 0){
                    JSONObject translation = DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel());
                    if(translation != null){
                        mustBond = translation.optBoolean("bonding_required", false);
                    }
                }

                // Button states follow from the selected device; devices already in OTA mode
                // cannot bond, reset or locate.
                bleDeviceBond.setEnabled(mustBond && !paired && !mSelectedDevice.isReadyForOTA());
                bleDeviceUnBond.setEnabled(paired);
                // && binds tighter than ||, so a generation "2" device enables Read whether or not
                // it is paired.
                bleDeviceRead.setEnabled(paired && !mSelectedDevice.isReadyForOTA() || mSelectedDevice.getGeneration().equalsIgnoreCase("2"));
                // Update is allowed when paired or when the system reports the device name exactly
                // as "OTA".
                bleDeviceOTA.setEnabled(paired || "OTA".equals(mSelectedDevice.getBluetoothDevice().getName()));
                bleDeviceEncrypt.setText(mSelectedDevice.isAuthEnabled() ? "Decrypt" : "Encrypt");
                // Encrypt needs a paired device of generation "GBLE"; its label shows the opposite
                // of the current auth state.
                bleDeviceEncrypt.setEnabled(paired && "GBLE".equals(mSelectedDevice.getGeneration()));
                bleDeviceReset.setEnabled(paired && !mSelectedDevice.isReadyForOTA());
                bleDeviceMute.setEnabled(paired && dataTranslation.optBoolean("has_buzzer"));
                // The label offers the opposite of the current buzzer state, or a not-available
                // text when the catalog says the model has no buzzer.
                bleDeviceMute.setText(dataTranslation.optBoolean("has_buzzer") ? (mSelectedDevice.isBuzzerEnabled() ? R.string.button_Mute : R.string.button_Unmute) : R.string.button_Buzzer_NA);
                // The beacon toggle also needs isDataRead, which deviceIdDetermined sets after a
                // full read of the device.
                bleEnableBeacon.setEnabled(paired && dataTranslation.optBoolean("supports_beacon") && mSelectedDevice.isDataRead());
                bleEnableBeacon.setText(dataTranslation.optBoolean("supports_beacon") ? (mSelectedDevice.isBeaconEnabled() ? R.string.button_Beacon_OFF : R.string.button_Beacon_ON) : R.string.button_Beacon_NA);
                bleLocateDevice.setEnabled(dataTranslation.optBoolean("has_buzzer") && !mSelectedDevice.isReadyForOTA() && paired);
            }

            // checkMassOTA runs first so the mass update button reflects the list without the
            // removed entry; during a mass update the shared state is kept, because clearing it
            // would also reset massOTA.
            @Override
            public void deviceRemoved(DiscoveredBleDevice deviceRemoved) {
                checkMassOTA();

                if(!massOTA) alwaysClearYourVariables(false);

                // A null argument for %b prints "false", so the panel shows empty Gen and Model
                // and false for Secure and Paired.
                deviceInfo.setText(String.format(Locale.ENGLISH, "Gen:    %s\nModel:  %s\nSecure: %b\nPaired: %b", "", "", null, null));
                deviceStatus.setText("");

                bleDeviceBond.setEnabled(false);
                bleDeviceUnBond.setEnabled(false);
                bleDeviceMute.setEnabled(false);
                bleDeviceRead.setEnabled(false);
                bleDeviceOTA.setEnabled(false);
                bleDeviceEncrypt.setEnabled(false);
                bleDeviceReset.setEnabled(false);
                bleLocateDevice.setEnabled(false);
                bleEnableBeacon.setEnabled(false);
            }

            @Override
            public void deviceCheckedStateChanged() {

            }

            // Same reset as deviceRemoved, except that the locate and beacon buttons keep their
            // current state and checkMassOTA is not called.
            @Override
            public void noDeviceSelected() {
                if(!massOTA) alwaysClearYourVariables(false);

                deviceInfo.setText(String.format(Locale.ENGLISH, "Gen:    %s\nModel:  %s\nSecure: %b\nPaired: %b", "", "", null, null));
                deviceStatus.setText("");

                bleDeviceBond.setEnabled(false);
                bleDeviceUnBond.setEnabled(false);
                bleDeviceMute.setEnabled(false);
                bleDeviceRead.setEnabled(false);
                bleDeviceOTA.setEnabled(false);
                bleDeviceEncrypt.setEnabled(false);
                bleDeviceReset.setEnabled(false);
            }
        });

        deviceList.setAdapter(mAdapter);

        // Bonding starts with the pairing-mode prompt and its countdown; Continue connects, and
        // the bond itself is started in onDeviceProcessorFound because deviceWillBeBonded is set.
        bleDeviceBond.setOnClickListener(view -> {
            alwaysClearYourVariables(false);
            deviceWillBeBonded = true;

            askToEnterPairingMode(this::connectToSelectedDevice);
        });

        bleDeviceUnBond.setOnClickListener(view -> {
            // The selection is read again from the adapter; nothing happens when no single device
            // is selected.
            mSelectedDevice = mAdapter.getSingleSelectedDevice();
            if(mSelectedDevice == null) return;

            Utils.showMessageDialog(this, getString(R.string.label_Unpair_device), getString(R.string.label_Unpair_device_confirm), getString(R.string.button_Yes), getString(R.string.button_No), ()->{
                boolean success = unBondDevice(mSelectedDevice.getBluetoothDevice());
                String message = getString(success ? R.string.label_Unpair_device_succeeded : R.string.label_Unpair_device_failed);

                Utils.showMessageDialog(this, getString(R.string.label_Unpair_device), message, "OK", "", null, null, false);

                // The full clear removes the entry and its address from ignoredDevices, so the
                // next scan adds it again with its new bond state; Cancel only clears the flags.
                alwaysClearYourVariables(true);
            }, () -> alwaysClearYourVariables(false), true);
        });

        // The flag is set only after the device is seen again, inside the found callback, because
        // alwaysClearYourVariables would reset anything set earlier.
        bleDeviceMute.setOnClickListener(view -> askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
            alwaysClearYourVariables(false);
            deviceBuzzerWillBeToggled = true;
            connectToSelectedDevice();
        }));

        // A plain read: with no flag set, onDeviceProcessorFound falls through to doYourMagic.
        bleDeviceRead.setOnClickListener(view -> askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
            alwaysClearYourVariables(false);
            connectToSelectedDevice();
        }));

        bleDeviceOTA.setOnClickListener(view -> {
            alwaysClearYourVariables(false);

            // A device already in OTA mode is connected at once with the flag false, so
            // onDeviceProcessorFound sends it to doYourMagic; otherwise the update flow begins by
            // reading the bootloader address.
            deviceWillBeOtaUpdated = !mSelectedDevice.isReadyForOTA();

            if(!mSelectedDevice.isReadyForOTA())
            {
                askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
                    connectToSelectedDevice();
                });
            }
            else
            {
                connectToSelectedDevice();
            }
        });

        bleDeviceEncrypt.setOnClickListener(view -> {
            askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
                alwaysClearYourVariables(false);

                // Communicate to the rest of the code, which operation we will be doing
                deviceWillBeEncrypted = !mSelectedDevice.isAuthEnabled();
                // Exactly one of the two flags is true, chosen from the current auth state;
                // onDeviceProcessorFound checks the auth state again to choose between a new
                // passkey and the default one.
                deviceWillBeDecrypted = mSelectedDevice.isAuthEnabled();

                connectToSelectedDevice();
            });
        });

        bleDeviceReset.setOnClickListener(view ->{
            // Reset needs a confirmation and then a button press on the device before the flag is
            // set and the connection starts.
            Utils.showMessageDialog(this, getString(R.string.label_Factory_reset), getString(R.string.label_Factory_reset_confirm), getString(R.string.button_Yes), getString(R.string.button_No), ()->{
                askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
                    alwaysClearYourVariables(false);
                    deviceWillBeReset = true;

                    connectToSelectedDevice();
                });
            }, null, true);
        });

        bleEnableBeacon.setOnClickListener(view -> askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
            alwaysClearYourVariables(false);
            deviceBeaconWillBeToggled = true;
            connectToSelectedDevice();
        }));

        bleLocateDevice.setOnClickListener(view -> {
            // Starting from zero shows the cancel dialog on the first attempt only; retries from
            // onDisconnected call locateSelectedDevice again without resetting the counter.
            locateDeviceRetries = 0;

            locateSelectedDevice();
        });

        bleMassOta.setOnClickListener(view->{
            // The flag stays set after the first device, so magicDone and magicFailed keep calling
            // continueMassOTA until no ready device is left.
            massOTA = true;

            continueMassOTA();
        });

        // The overlay stays up until the catalog update calls back; only then are the tables
        // reloaded and scanning started.
        showLoading(getString(R.string.label_Updating_device_catalog));

        ShellyApplication.updateDeviceConfig(getApplicationContext(), ()->{
            modelIdentifiers = DeviceDataTranslator.getTranslationObjectForDevice("modelIdentifiers");

            // Sensor tables have to be loaded before parseSensorReadings can give named readings;
            // onFoundDevice also loads them if they are still missing.
            ShellyBleDevice.loadSensorData(DeviceDataTranslator.getTranslationObjectForDevice("bleSensorReadings"));

            hideLoading();

            discoverBleDevices();
        });
    }

    @Override
    protected void onPause() {
        // While a bond operation is in progress the scanner is left running and the method returns
        // before isPaused is set, so restartBleScanner still treats the activity as active.
        if(deviceBondingStarted && deviceWillBeBonded)
        {
            // Do NOT stop while bonding
            super.onPause();
            return;
        }

        // Remembers whether this pause stopped the scanner, so onResume restarts only a scan that
        // was running.
        wasScanningOnPause = mBleController.isScanningLE();
        if(wasScanningOnPause) {
            Utils.logData("onPause() stopping scanner..");
            mBleController.scanLeDevice(false);
        }

        isPaused = true;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isRunning = true;
        isPaused = false;

        // Mirrors onPause: during a bond the scanner was not stopped, so there is nothing to
        // restart and wasScanningOnPause is left as it was.
        if(deviceBondingStarted && deviceWillBeBonded)
        {
            // Do NOT resume while bonding
            return;
        }

        if(wasScanningOnPause) {
            Utils.logData("onResume() restarting scanner..");
            discoverBleDevices();

            wasScanningOnPause = false;
        }
    }

    /**
     * Picks the first device in list order that is ready for OTA, selects it and connects using
     * the current flags; returns false when none is left, which lets magicDone show the summary.
     */
    private boolean continueMassOTA(){
        for(DiscoveredBleDevice bleDevice : mAdapter.getDeviceList())
        {
            if(bleDevice.isReadyForOTA())
            {
                Utils.logData("Device ready for OTA: " + bleDevice.getName() + " (" + bleDevice.getAddress() + ")");

                mAdapter.selectThisDevice(bleDevice);
                connectToSelectedDevice();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs 480 s after each scan start. While waiting for a device it queues itself again for
     * another 480 s; while paused it does nothing, because onResume restarts the scan. Otherwise
     * it stops the scan and starts it again about 1.5 s later, and onScanStart then queues the
     * next run.
     */
    private final Runnable restartBleScanner = () -> {
        if(mBleScanAndWaitForDeviceListener != null)
        {
            // .. do NOT restart the scanner while we're waiting for the device :)
            debug("We are waiting for a device. Postponing BLE scanner restart..");
            enqueueScannerRestart(480);     // Re-queue the scanner, but check again in a lonnggg time..
            return;
        }
        else if(isPaused)
        {
            debug("App paused. Not restarting scanner");
            return;
        }

        mBleController.scanLeDevice(false);
        debug("--- RESTARTING BLE SCANNER ---");
        deviceList.postDelayed(this::discoverBleDevices, 1498L);
    };

    /**
     * Cancels any queued restart first, so at most one is pending; zero or a negative delay only
     * cancels. For 480 the delay is 480 × 1000 = 480000 ms.
     */
    private void enqueueScannerRestart(int delaySeconds)
    {
        try{
            deviceList.removeCallbacks(restartBleScanner);
        }catch(Exception e){}

        if(delaySeconds > 0)
        {
            deviceList.postDelayed(restartBleScanner, delaySeconds * DateUtils.SECOND_IN_MILLIS);
            debug("BLE scanner will be restarted in " + delaySeconds + " seconds..");
        }
    }

    /**
     * Clearing resets deviceWillBeLocated as well, so the flag is set again afterwards; the cancel
     * dialog is shown on the first attempt only, and later attempts come from onDisconnected.
     */
    private void locateSelectedDevice(){
        alwaysClearYourVariables(false);
        deviceWillBeLocated = true;

        if(locateDeviceRetries == 0)
        {
            Utils.showMessageDialog(this, getString(R.string.label_Locate_device), getString(R.string.label_Locating_device_), getString(R.string.button_Cancel), "", ()->{
                alwaysClearYourVariables(false);
                hideLoading();

                mBleController.disconnect();
            }, null, false);
        }

        connectToSelectedDevice();
    }

    /**
     * Cleans up and drops the processor, resets the operation flags and devicesProcessed, and with
     * full also removes the selected entry from the list and from ignoredDevices.
     * deviceBondingStarted, deviceUpdatingForced and the ignore counters are not touched, and full
     * needs mSelectedDevice to be set.
     */
    private void alwaysClearYourVariables(boolean full){
        if(mDeviceProcessor != null){
            mDeviceProcessor.cleanup();

            mDeviceProcessor = null;
        }

        // massOTA is reset here too, which is why the selection callbacks skip this call while a
        // mass update runs.
        deviceWillBeOtaUpdated = deviceWillBeReset = deviceWillBeEncrypted = deviceWillBeDecrypted = deviceWillBeBonded = deviceBuzzerWillBeToggled = deviceBeaconWillBeToggled = deviceWillBeLocated = massOTA = deviceWasEncrypted = deviceWasDecrypted = deviceBondingFailedOnce = false;
        devicesProcessed = 0;

        if(full) {
            mAdapter.removeItem(mSelectedDevice);

            ignoredDevices.remove(mSelectedDevice.getAddress());
            mSelectedDevice = null;
        }
    }

    /**
     * Countdown for the pairing prompt: it shows -5, and each second moveBleTimer adds one, so -2
     * shows READY, -1 SET, 0 GO!!, 1 to 9 HOLD and 10 onwards RELEASE; it keeps ticking until
     * stopBleTimer removes the callback.
     */
    private void startBleTimer(){
        Utils.logData("Starting BLE timer..", 3);

        runOnUiThread(()->{
            bleTimer.setVisibility(View.VISIBLE);

            bleTimerCounter = -5;
            bleTimer.setText(String.format(Locale.ENGLISH, "%02d", bleTimerCounter));
            bleTimer.postDelayed(moveBleTimerRunnable, DateUtils.SECOND_IN_MILLIS);
        });
    }

    /**
     * A single Runnable instance, so that removeCallbacks in stopBleTimer finds the one that
     * moveBleTimer keeps posting.
     */
    final private Runnable moveBleTimerRunnable = this::moveBleTimer;

    /**
     * Each tick posts itself again one second later, so the timer runs until stopBleTimer removes
     * it.
     */
    private void moveBleTimer(){
        runOnUiThread(() -> {
            bleTimerCounter += 1;

            bleTimer.setText(String.format(Locale.ENGLISH, "%02d", bleTimerCounter).concat((bleTimerCounter == -2) ? "\nREADY" : (bleTimerCounter == -1) ? "\nSET" : (bleTimerCounter == 0) ? "\nGO!!" : "\n").concat((bleTimerCounter >= 10) ? "RELEASE" : (bleTimerCounter > 0) ? "HOLD" : ""));
            bleTimer.postDelayed(moveBleTimerRunnable, DateUtils.SECOND_IN_MILLIS);
        });
    }

    private void stopBleTimer(){
        Utils.logData("Stopping BLE timer..", 3);

        runOnUiThread(() -> {
            bleTimer.removeCallbacks(moveBleTimerRunnable);

            bleTimer.setVisibility(View.GONE);
        });
    }

    /**
     * Falls back to the adapter's single selection and returns quietly when there is none; the
     * result comes back through onConnected and onDeviceProcessorFound, or through
     * onConnectTimeout.
     */
    private void connectToSelectedDevice(){
        if(mSelectedDevice == null && mAdapter.getSingleSelectedDevice() != null) mSelectedDevice = mAdapter.getSingleSelectedDevice();

        if(mSelectedDevice == null) return;

        // The log line shows locateDeviceRetries even for operations other than locate.
        debug("Connecting to " + mSelectedDevice.getAddress() + ", retry #" + locateDeviceRetries);
        debug("- BND: " + deviceWillBeBonded);
        debug("- ENC: " + deviceWillBeEncrypted);
        debug("- OTA: " + deviceWillBeOtaUpdated);
        debug("- RST: " + deviceWillBeReset);
        debug("- LOC: " + deviceWillBeLocated);

        showLoading(getString(R.string.label_Connecting_to__s__via__s, mSelectedDevice.getName(), "Bluetooth"));
        updateLoadingSubText(getString(R.string.label_Please_wait_));

        mBleController.connect(mSelectedDevice.getBluetoothDevice());
    }

    @Override
    protected void onDestroy() {
        // Stops scanning and disconnects before unbinding; any exception from unregistering or
        // unbinding is swallowed, so the rest of the teardown still runs.
        if(mBleController != null){
            if(mBleController.isScanningLE()){
                mBleController.scanLeDevice(false);
            }

            // Disconnect from the device if we can
            if(mBleController.isConnected()){
                mBleController.disconnect();
            }

            try{
                mBleController.unregisterBtReceiver(this);
                mBleController.unbindService(this);
            }catch(Exception e){}
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isRunning = false;

        super.onDestroy();

        Utils.logData("onDestroy()");
    }

    /**
     * With Bluetooth off it only asks the user to enable it, and onBluetoothTurnedOn calls back
     * here; an active scan is left alone, so no second scan is started.
     */
    public void discoverBleDevices() {
        // Start discovering devices!
        if(!mBleController.isBluetoothEnabled())
        {
            // request user to turn the Bluetooth on
            mBleController.enableBtAdapter();
        }
        else if(mBleController.isScanningLE()){
            Utils.logData("BLE Scanner already stared?!?");
        }
        else{
            mBleController.scanLeDevice(true);
        }
    }

    /**
     * Unlike onDestroy it also stops classic discovery; finish() then leads to onDestroy, which
     * unbinds the service.
     */
    private void endMe() {
        if(mBleController != null){
            if(mBleController.isScanningBT()) {
                mBleController.stopScanningBT();
            }
            if(mBleController.isScanningLE()) {
                mBleController.scanLeDevice(false);
            }
            if(mBleController.isConnected())
            {
                mBleController.disconnect();
            }
        }

        finish();
    }

    @Override
    public void onMtuChanged(int newMtu) {}

    @Override
    public void onServicesDiscovered() {}

    @Override
    public void onBleServiceInitialised() {}

    @Override
    public void onBluetoothEnableNotAllowed() {}

    /**
     * An empty text hides the sub line; a non-empty one shows it.
     */
    private void updateLoadingSubText(final String subtext) {
        runOnUiThread(()->{
            loadingSubText.setText(subtext);
            loadingSubText.setVisibility(subtext.length() > 0 ? View.VISIBLE : View.GONE);
        });
    }

    private void updateLoadingMainText(final String text) {
        runOnUiThread(()->{
            loadingText.setText(text);
        });
    }

    /**
     * A null or empty status falls back to the generic loading text; the sub line is cleared and
     * hidden, but the progress bar keeps its state.
     */
    private void showLoading(final String setStatus) {
        runOnUiThread(()->{
            loadingLayout.setVisibility(View.VISIBLE);
            loadingText.setText((setStatus != null && setStatus.length() > 0) ? setStatus : getString(R.string.loading));
            loadingSubText.setText("");
            loadingSubText.setVisibility(View.GONE);
        });
    }

    /**
     * Reads the overlay visibility at the moment of the call; onBackPressed uses it to block
     * leaving during an operation.
     */
    private boolean isLoadingShowing()
    {
        return loadingLayout.getVisibility() == View.VISIBLE;
    }

    private void hideLoading() {
        runOnUiThread(()->{
            loadingLayout.setVisibility(View.GONE);
        });
    }

    /**
     * While the overlay is visible back presses are ignored; otherwise endMe stops scanning,
     * disconnects and finishes.
     */
    @Override
    public void onBackPressed() {
        if(isLoadingShowing())
        {
            // loading popup is showing.. Do nothing!
            return;
        }

        endMe();
    }

    @Override
    public void onBluetoothTurningOff() {}

    @Override
    public void onBluetoothTurningOn() {}

    /**
     * Turning Bluetooth off from outside asks at once to turn it back on; onBluetoothTurnedOn then
     * starts scanning again.
     */
    @Override
    public void onBluetoothTurnedOff() {
        mBleController.enableBtAdapter();
    }

    @Override
    public void onBluetoothTurnedOn() {
        Utils.logData("BLUETOOTH TURNED ON!!");
        discoverBleDevices();
    }

    @Override
    public void onBluetoothNotAvailable() {
        // Without a Bluetooth adapter the only choice is OK, which closes the screen.
        Utils.showMessageDialog(this, getString(R.string.label_Bluetooth_error), getString(R.string.label_Bluetooth_not_available_on_this_device), "OK", "", this::endMe, null, false);
    }

    @Override
    public void onFoundDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {}

    @Override
    public void onFoundDevice(DiscoveredBleDevice bleDevice) {
        // One fixed address is skipped before any other check.
        if(bleDevice.getAddress().equalsIgnoreCase("54:43:B2:2B:A4:1A")) return;

        Map<Integer, BleUtils.AdRecord> myAdRecords = bleDevice.getAdvPduList();

        // Records are keyed by type: -1 is the manufacturer record, 22 the status record read in
        // deviceSelected, and 9 the local name that is compared with "OTA".
        BleUtils.AdRecord shellyData = myAdRecords.get(-1);
        BleUtils.AdRecord shelly2Data = myAdRecords.get(22);
        BleUtils.AdRecord localName = myAdRecords.get(9);

        boolean hasOTA = ((localName != null) && localName.getDecodedRecord().equals("OTA"));
        // A device with no positive flags is dropped unless its local name is exactly "OTA".
        if((bleDevice.getDeviceFlags() <= 0) && !hasOTA) return;

        // Prepare the sensor data for processing
        if(!ShellyBleDevice.sensorDataLoaded())
        {
            ShellyBleDevice.loadSensorData(DeviceDataTranslator.getTranslationObjectForDevice("bleSensorReadings"));
        }

        // Wait mode: only devices that pass the Utils check on the manufacturer record are looked
        // at, and whatever happens the method returns at the end of this block without touching
        // list membership.
        if((mBleScanAndWaitForDeviceListener != null) && Utils.isThisAShellyBleDevice(shellyData))
        {
            // Advertising data is refreshed for any matching device, not only for the awaited
            // address, and the processor receives it as well.
            if((shelly2Data != null) || hasOTA){
                mAdapter.updateBleItemAdvData(bleDevice.getAddress(), myAdRecords);

                if(mDeviceProcessor != null){
                    mDeviceProcessor.withAdvPduList(myAdRecords);
                }
            }

            // Only the awaited address ends the wait; the overlay is shown, or hidden while
            // bonding, before the listener runs, and the listener is then cleared so a later
            // advert cannot fire it again.
            if(addressToWaitFor.equalsIgnoreCase(bleDevice.getAddress())) {
                // Do not show loading screen if we are bonding
                if(!deviceWillBeBonded) {
                    showLoading(null);
                }
                else
                {
                    hideLoading();
                }

                Utils.stopVibrator(getApplicationContext());

                debug("We were waiting for this device: " + bleDevice.getAddress() + " (" + bleDevice.getName() + ")");

                mBleScanAndWaitForDeviceListener.onDeviceFound(bleDevice.getBluetoothDevice(), bleDevice.getAdvPduList());
                mBleScanAndWaitForDeviceListener = null;
                addressToWaitFor = "";

                Utils.hideMessageDialog();
            }

            return;
        }

        // Update device data
        if(mAdapter.containsBluetoothDevice(bleDevice.getAddress()))
        {
            // .. This is already in the list. Update the data.
            DiscoveredBleDevice existingDevice = mAdapter.getItem(bleDevice.getAddress());

            // Optimize performance by checking to see if we really need to update the record..
            boolean adRecordsEqual = (existingDevice.getAdvPduList() != null) && (bleDevice.getAdvPduList() != null);
            // Skip the update when every record in the new advert has the same bytes as the stored
            // one; a record missing on either side, or with different bytes, means an update.
            // Records present only in the stored device are not compared.
            if(adRecordsEqual) {
                for(int recordType : bleDevice.getAdvPduList().keySet())
                {
                    BleUtils.AdRecord existingRecord = existingDevice.getAdvPduList().get(recordType);
                    BleUtils.AdRecord newRecord = bleDevice.getAdvPduList().get(recordType);

                    if (adRecordsEqual && (existingRecord == null || newRecord == null || !Arrays.equals(existingRecord.getDataBytes(), newRecord.getDataBytes())))
                    {
                        adRecordsEqual = false;
                        break;
                    }
                }
                if(adRecordsEqual)
                {
                    return;
                }
            }

            Utils.logData(bleDevice.getAddress() + " ADV: " + bleDevice.getAdvPduList());

            // Update device data that is handled by the rest of the code
            if(mSelectedDevice != null && bleDevice.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()))
            {
                mSelectedDevice.updateAdvPduList(bleDevice.getAdvPduList());

                if(mDeviceProcessor != null && mDeviceProcessor.isThisYourDevice(mSelectedDevice.getAddress())) mDeviceProcessor.withAdvPduList(myAdRecords);

                if(shelly2Data != null)
                {
                    // Set the auth status just in case..
                    boolean isAuthEnabled = Utils.bytesToHex(shelly2Data.getDataBytes()).substring(0, 6).equalsIgnoreCase("d2fc41");

                    // The auth flag is the result of comparing the first three bytes of record 22,
                    // that is the first six hex characters, with a fixed prefix.
                    mSelectedDevice.setAuthEnabled(isAuthEnabled);
                    Utils.logData("DEVICE AUTH: " + mSelectedDevice.isAuthEnabled());
                }
            }

            // Adapter data, flags and auth state are updated for any listed device, selected or
            // not.
            mAdapter.updateBleItemAdvData(bleDevice.getAddress(), myAdRecords);
            mAdapter.updateBleItemFlags(bleDevice.getAddress(), bleDevice.getDeviceFlags());
            mAdapter.updateBleItemAuthEnabled(bleDevice.getAddress(), bleDevice.isAuthEnabled());

            return;
        }

        // New devices are only taken while a scan is active; adverts delivered after onScanStop
        // are dropped.
        if(!scannerActive)
        {
            // If we have already stopped the scanner, do not process anything else
            return;
        }

        // Once added, an address is not processed again as new until onScanStart or the filter
        // switch clears the set.
        if(ignoredDevices.contains(bleDevice.getAddress())){
            return;
        }

        // With the filter on, devices that carry neither record 22 nor the "OTA" name are left
        // out.
        if(discoverGBleDevicesOnly && (shelly2Data == null && !hasOTA))
        {
            return;
        }

        if(bleDevice.getModelInt() > 0)
        {
            // The model number is looked up as a string key; a missing entry becomes an empty
            // object, so "model" is absent and the device keeps its advertised details.
            if(modelIdentifiers.length() > 0) {
                JSONObject modelData = modelIdentifiers.optJSONObject(String.valueOf(bleDevice.getModelInt()));

                modelData = JsonHelper.nonNullJsonObject(modelData);

                if (modelData.has("model")) {
                    bleDevice.setModel(modelData.optString("model"));

                    JSONObject dataTranslation = JsonHelper.nonNullJsonObject(DeviceDataTranslator.getTranslationObjectForDevice(modelData.optString("model")));

                    if (dataTranslation.has("gen")) bleDevice.setGeneration(dataTranslation.optString("gen"));
                    if (dataTranslation.has("friendly_name")) {
                        // Spaces are removed from the catalog's friendly name, which falls back to
                        // the advertised name when the key has no usable value.
                        String name = dataTranslation.optString("friendly_name", bleDevice.getName()).replaceAll(" ", "");
                        // For the "GBLE" generation the name uses the MAC address from the
                        // broadcast; for the others it uses the connection address.
                        String gBleMacAddress = "GBLE".equals(bleDevice.getGeneration()) ? bleDevice.getBroadcastedMacAddress() : bleDevice.getAddress();

                        // The name gets a fixed prefix unless it already starts with it, then the
                        // MAC address without colons in lower case; a friendly name "Foo Bar" with
                        // address AA:BB:CC:DD:EE:FF ends as prefix + "FooBar-aabbccddeeff".
                        bleDevice.setName(((name.startsWith("Shelly")) ? "" : "Shelly") + name + "-" + gBleMacAddress.replaceAll(":", "").toLowerCase());
                    }

                    // The model line is logged only while nothing is selected or for the selected
                    // address, to keep the on-screen log short.
                    if((mSelectedDevice == null) || mSelectedDevice.getAddress().equals(bleDevice.getAddress())){
                        debug(bleDevice.getAddress() + " -- " + bleDevice.getBluetoothDevice().getName() + "'s model determined as " + bleDevice.getModel() + " and GEN:" + bleDevice.getGeneration() + " and NAME:" + bleDevice.getName() + ", DPK:" + bleDevice.getDefaultPasskey());
                    }
                }
            }
            else
            {
                debug(bleDevice.getAddress() + "(" + bleDevice.getName() + ") modelIdentifiers contains no item for modelInt " + bleDevice.getModelInt());
            }
        }
        else
        {
            debug(bleDevice.getAddress() + "(" + bleDevice.getName() + ") did not report a modelInt!");
        }

        mAdapter.addItem(bleDevice);
        mAdapter.notifyDataSetChanged();

        // The first device added to an empty list is selected at once, which fills the detail
        // panel.
        if(mAdapter.getCount() == 1) {
            mAdapter.selectThisDevice(bleDevice);
        }

        checkMassOTA();

        // The address is marked as seen only after it was added, so filtered-out devices are
        // evaluated again on every advert.
        ignoredDevices.add(bleDevice.getAddress());
    }

    @Override
    public void onConnected(BluetoothDevice connectedDevice) {
        // Stored so magicFailed can reconnect by address when it retries an update.
        lastConnectedAddress = connectedDevice.getAddress();

        debug("BLE Connected: " + lastConnectedAddress);

        showLoading(getString(R.string.label_Connected_to__s_via__s, "Bluetooth", connectedDevice.getName()));
    }

    @Override
    public void onConnectTimeout(BluetoothDevice connectingDevice) {
        // While locating, a timeout counts as a failed attempt: the status 333 matches neither the
        // 133 branch nor GATT_SUCCESS, so onDisconnected only runs its retry counting.
        if(deviceWillBeLocated)
        {
            onDisconnected(333);
        }
        else
        {
            askToPressDeviceButton(connectingDevice.getAddress(), (foundDevice, advPduList) -> {
                // The advertising data from the new sighting replaces the selected device's data
                // before connecting again.
                mSelectedDevice.setAdvPduList(advPduList);

                connectToSelectedDevice();
            });
        }
    }

    @Override
    public void onDisconnected(int status) {
        // Logs which operation was pending, so a disconnect can be matched to the flow that caused
        // it.
        debug("BLE Disconnected (" + status + ").\nOTA: " + deviceWillBeOtaUpdated + ",\nRST: " + deviceWillBeReset + ",\nBND: " + deviceWillBeBonded + ",\nENC: " + deviceWillBeEncrypted + ",\nLOC: " + deviceWillBeLocated + ",\nBUZ: " + deviceBuzzerWillBeToggled + ",\nBCN: " + deviceBeaconWillBeToggled + ",\nDEV: " + ((mSelectedDevice == null) ? "" : "NOT ") + "NULL,\nPRO: " + ((mDeviceProcessor == null) ? "" : "NOT ") + "NULL");

        // Ignore the disconnect if we should ..
        if(disconnectIgnores > 0)
        {
            // Expected disconnects (after an explicit disconnect or a device reboot) are consumed
            // here one by one, before any retry logic can react to them.
            disconnectIgnores--;

            debug("Ignoring this disconnect (" + disconnectIgnores + " remaining)");
            return;
        }

        // A passkey change that finished: after 3 s the flags are cleared and a plain read
        // connects, so the device is read again with its new encryption state.
        if(mSelectedDevice != null && ((deviceWillBeEncrypted && deviceWasEncrypted) || (deviceWillBeDecrypted && deviceWasDecrypted)))
        {
            Utils.logData("DEVICE WAS BEING " + ((deviceWillBeEncrypted ? "ENCRYPTED" : "DECRYPTED")) + " AND SUCCEEDED! WAITING 3 SECONDS BEFORE RECONNECTING...");

            // device was encrypted, but we got disconnected.. Reconnect to check the device!
            deviceList.postDelayed(()->{
                alwaysClearYourVariables(false);

                connectToSelectedDevice();
            }, 3 * DateUtils.SECOND_IN_MILLIS);

            return;
        }

        // The overlay stays up for an update, encryption or bonding, because those flows continue
        // after this disconnect.
        if(!deviceWillBeOtaUpdated && !deviceWillBeEncrypted && !deviceWillBeBonded){
            hideLoading();
        }

        if(mSelectedDevice != null){
            // An update keeps going across the device reboot: once the device is seen again it is
            // connected through the controller directly, so the flags are not cleared.
            if(deviceWillBeOtaUpdated){
                askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList)->{
                    mBleController.connect(foundDevice);
                });
            }
            else if(deviceWillBeLocated)
            {
                // Each lost connection while locating is one more attempt; attempts 1 to 15 retry
                // at once, and the 16th offers Retry or Cancel.
                locateDeviceRetries++;

                debug("We are locating the device, retries are now " + locateDeviceRetries);

                if(locateDeviceRetries < 16)
                {
                    locateSelectedDevice();
                }
                else {
                    // Retry calls locateSelectedDevice without resetting the counter, so each
                    // later failure shows this dialog again.
                    Utils.showMessageDialog(this, getString(R.string.label_Locate_device), getString(R.string.label_Locate_device_failed), getString(R.string.button_Retry), getString(R.string.button_Cancel), this::locateSelectedDevice, this::disconnectAndForgetDevice, true);
                    Utils.vibrate(getApplicationContext(), Constants.vibrator_size_M);
                }
            }
        }

        // An open dialog means some flow is already waiting for the user, so the status handling
        // below is skipped.
        if(Utils.isMessageDialogShowing()) return;

        // Status 133 on a device that is bonded but not being bonded again asks for a button press
        // once, only when no processor exists and no update, locate or earlier bond failure is
        // pending; an unbonded device is marked for bonding and sent to the pairing prompt.
        if(status == 133 && (mSelectedDevice != null)){

            // If bonding failed, we should go again with the pairing mode ..
            if(mSelectedDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED && !deviceWillBeBonded){

                // The press-button prompt is only offered when no processor is active and no
                // update, locate or earlier bond failure is pending; otherwise nothing more
                // happens.
                if(!deviceWillBeOtaUpdated && !deviceWillBeLocated && !deviceBondingFailedOnce) {
                    if(mDeviceProcessor == null) {
                        askToPressDeviceButton(mSelectedDevice.getAddress(), (foundDevice, advPduList) -> {
                            Utils.hideMessageDialog();

                            mBleController.connect(foundDevice);
                        });
                    }
                }

                return;
            }
            else{
                // Not bonded: the next connection is treated as a bond operation, so
                // onDeviceProcessorFound starts bonding.
                deviceWillBeBonded = true;
            }

            askToEnterPairingMode(this::connectToSelectedDevice);
        }
        else if(status == BluetoothGatt.GATT_SUCCESS)
        {
            // If we just lost the connection while the device was not bonded, let's try that again..
            if(mSelectedDevice != null && deviceWillBeBonded && !deviceBondingFailedOnce) askToEnterPairingMode(this::connectToSelectedDevice);
        }
    }

    @Override
    public void onNoServicesAvailable() {
        // The overlay is hidden before the dialog, and the disconnect is counted as ignored so
        // onDisconnected does not retry.
        hideLoading();

        Utils.showMessageDialog(this, "Device not Shelly", "The device does not appear to be a Shelly device.", "OK", "", null, null, true);

        disconnectAndIgnore();
    }

    @Override
    public void onScanStop() {
        debug("BLE SCAN STOPPED");

        // From now on onFoundDevice drops devices it has not seen before, until onScanStart sets
        // the flag again.
        scannerActive = false;

        // If we are scanning for a device, we are not waiting for the user to press a button, but we are waiting for the device to boot up!
        if(mBleScanAndWaitForDeviceListener != null && (Utils.isMessageDialogShowing()))
        {
            // While a wait dialog is open the scan is restarted after one second, up to six stops;
            // on the sixth the dialog is closed and the wait is dropped.
            if(++scanAndWaitForDeviceCounter >= 6) {
                debug("Aborting scanAndWait..");
                Utils.hideMessageDialog();
                mBleScanAndWaitForDeviceListener = null;
            }
            else {
                deviceList.postDelayed(() -> mBleController.scanLeDevice(true), DateUtils.SECOND_IN_MILLIS);
            }
        }
        else if(!deviceWillBeOtaUpdated) {
            // Outside a wait the overlay is hidden, except during an update, whose overlay has to
            // stay.
            hideLoading();
        }
    }

    @Override
    public void onScanStart() {
        // Every new scan starts with no seen addresses, so known devices are evaluated again and
        // the periodic restart is queued anew.
        ignoredDevices.clear();

        scannerActive = true;

        enqueueScannerRestart(480);
    }

    @Override
    public void onScanStartFailed(String errorCode) {
        Utils.logData("BLE SCAN START FAILED: " + errorCode);
    }

    /**
     * Called once, from onDeviceFound, with the device and the advertising records from the
     * sighting that ended the wait.
     */
    private interface BleScanAndWaitForDeviceListener {
        void onDeviceFound(BluetoothDevice foundDevice, Map<Integer, BleUtils.AdRecord> advPduList);
    }

    /**
     * Sets up the wait but does not start scanning; it relies on the scanner already running and
     * on restartBleScanner postponing itself. The counter is reset so onScanStop allows six stops
     * again, and Cancel clears the listener and the address.
     */
    private void startBleScannerAndWaitForDevice(String deviceToWaitFor, String loadingText, BleScanAndWaitForDeviceListener listener){
        Utils.logData("Starting BLE scanner and waiting for " + deviceToWaitFor + "..");

        addressToWaitFor = deviceToWaitFor;
        mBleScanAndWaitForDeviceListener = listener;
        scanAndWaitForDeviceCounter = 0;

        Utils.showMessageDialog(this, getString(R.string.label_Waiting_for_device_), loadingText, getString(R.string.button_Cancel), "", ()->{
            mBleScanAndWaitForDeviceListener = null;
            addressToWaitFor = "";

            hideLoading();
        }, null, false);

        Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XXS);
    }

    private void doBeginBleOTAUpdate()
    {
        // Needs the processor and a bootloader address in the full 17-character form, as in
        // AA:BB:CC:DD:EE:FF; any other length does nothing.
        if(mDeviceProcessor != null){
            // Should have our new address here ..
            String bootloaderMacAddress = mDeviceProcessor.getBootloaderMacAddressAsString();
            if(bootloaderMacAddress.length() == 17) {
                // We will be disconnected anyway
                disconnectIgnores++;

                // The ignore counter is raised before the call, even when beginOTAUpdate returns
                // false.
                if (mDeviceProcessor.beginOTAUpdate()) {
                    // Scan for the device with the bootloader MAC address
                    debug("Will scan and wait for device " + bootloaderMacAddress);

                    // The device comes back under its bootloader address, so the wait targets that
                    // address rather than the old one.
                    startBleScannerAndWaitForDevice(bootloaderMacAddress, getString(R.string.label_Rebooting_device_), (foundDevice, advPduList)->{
                        // The device was found .. connect and do BLE OTA specific stuff :)
                        debug("OTA DEVICE IS HERE!!");

                        Utils.hideMessageDialog();

                        showLoading(getString(R.string.label_Preparing_device_for_OTA));
                        updateLoadingSubText(getString(R.string.label_Please_wait_));

                        // The old processor is cleaned up before connecting, and the new
                        // connection then delivers a processor for the bootloader device.
                        mDeviceProcessor.cleanup();

                        mBleController.connect(foundDevice);
                    });
                }
            }
        }
    }

    @Override
    public void onBondStateChanged(BluetoothDevice bondedDevice, int oldBState, int newBState) {
        // Bond changes are handled only while a processor exists; with none, for example after the
        // state was cleared, they are ignored.
        if(mDeviceProcessor != null)
        {
            switch(newBState)
            {
                case BluetoothDevice.BOND_NONE:
                    debug("Bond unbound. Bonding started: " + deviceBondingStarted);

                    // A bond that fell back to none during bonding: for an encrypted device the
                    // user has to reset it by hand, and otherwise the first failure retries.
                    if(deviceBondingStarted){
                        if(mSelectedDevice.isAuthEnabled())
                        {
                            stopBleTimer();
                            Utils.showMessageDialog(this, getString(R.string.label_Pair_device), getString(R.string.label_Device_needs_to_be_reset_manually_try_again), "OK", "", this::disconnectAndForgetDevice, null, false);
                        }
                        else if(!deviceBondingFailedOnce) {
                            // First failure: keep the bond flag and reconnect after one second. A
                            // second failure resets the marker and asks the user whether to pair
                            // again.
                            deviceBondingFailedOnce = true;
                            deviceWillBeBonded = true;

                            Utils.logData("Device bonding failed once. Re-trying..");

                            // Bonding failed for any reason. Reconnect to the device after a second..
                            deviceList.postDelayed(this::connectToSelectedDevice, DateUtils.SECOND_IN_MILLIS);
                        }
                        else{
                            deviceBondingFailedOnce = false;

                            Utils.showMessageDialog(this, getString(R.string.label_Pair_device), getString(R.string.label_Device_needs_to_bond_again), getString(R.string.button_Continue), getString(R.string.button_Cancel), ()->{
                                askToEnterPairingMode(this::connectToSelectedDevice);
                            }, ()->{
                                disconnectAndForgetDevice(true);
                            }, false);
                        }
                    }
                    else if(deviceWillBeEncrypted)
                    {
                        // Losing the bond while encrypting: mark the connection as a bond and
                        // reconnect, so onDeviceProcessorFound pairs it again.
                        if(mSelectedDevice != null){
                            // While we were encrypting, we got unbonded -- PAIR IT AGAIN!
                            deviceWillBeBonded = true;

                            mBleController.connect(mSelectedDevice.getBluetoothDevice());
                        }
                    }

                    // Cleared in every BOND_NONE case, so onPause and onResume stop treating the
                    // activity as bonding.
                    deviceBondingStarted = false;
                    break;
                case BluetoothDevice.BOND_BONDED:
                    debug("Device bonded. Is that what we expected? " + (deviceWillBeBonded ? "YES" : "NO?!?!?!"));

                    // An expected bond selects the device again, clears the bond flag and starts
                    // the normal read; an unexpected bond is only reported to the processor.
                    if(deviceWillBeBonded){
                        mAdapter.selectThisDevice(mSelectedDevice);
                        deviceWillBeBonded = false;

                        mDeviceProcessor.doYourMagic(bondedDevice);
                    }
                    else
                    {
                        mDeviceProcessor.deviceBonded(bondedDevice);
                    }

                    deviceBondingStarted = false;
                    break;
                case BluetoothDevice.BOND_BONDING:
                    // Set here by the system state, not by the button; onPause and onResume read
                    // it together with deviceWillBeBonded.
                    deviceBondingStarted = true;

                    debug("Bonding started...");

                    showLoading(getString(R.string.label_Pairing_with_device));
                    updateLoadingSubText(getString(R.string.label_Please_wait_));
                    break;
            }
        }
    }

    @Override
    public void onDeviceProcessorFound(ShellyGattRpcDevice deviceProcessor, BluetoothDevice bluetoothDevice) {
        debug("Device processor found: " + deviceProcessor.getClass().getSimpleName());

        // Sometimes we will need to ignore the next connection if we have explicitly discconnected..
        if(connectIgnores > 0)
        {
            // A connection announced in ignoreNextReconnectionWithDevice is consumed here, and the
            // processor is not replaced.
            debug("Ignoring..");

            connectIgnores--;
            return;
        }


        debug("BND: " + deviceWillBeBonded + ", OTA: " + deviceWillBeOtaUpdated + ", RST: " + deviceWillBeReset + ", ENC: " + deviceWillBeEncrypted + ", LOC: " + deviceWillBeLocated + ", BUZ: " + deviceBuzzerWillBeToggled + ", BCN: " + deviceBeaconWillBeToggled);

        // The processor takes model, default passkey, translated name and advertising data from
        // mSelectedDevice, so a device has to be selected when a connection is made.
        mDeviceProcessor = deviceProcessor;

        mDeviceProcessor.withContext(getApplicationContext())
                        .withBleController(mBleController)
                        .withAdvPduList(mSelectedDevice.getAdvPduList())
                        .withModel(mSelectedDevice.getModel())
                        .withDefaultPassKey(mSelectedDevice.getDefaultPasskey())
                        .withDeviceNameTranslated(mSelectedDevice.getName())
                        .withCallback(mDeviceInclusionCallback);

        // Continue the flow as necessary ...
        if(deviceBuzzerWillBeToggled && deviceProcessor instanceof ShellyBleDevice) {
            // We already know the buzzer status, so switch it ...
            mDeviceProcessor.setDeviceBuzzerEnabled(!mSelectedDevice.isBuzzerEnabled());
        }
        else if(deviceBeaconWillBeToggled && deviceProcessor instanceof ShellyBleDevice)
        {
            // A false result means the device cannot toggle its beacon: the state is cleared, the
            // disconnect is counted as ignored and an error is shown.
            if(!mDeviceProcessor.setDeviceBeaconEnabled(!mSelectedDevice.isBeaconEnabled()))
            {
                alwaysClearYourVariables(false);
                disconnectAndIgnore();
                hideLoading();

                Utils.vibrate(getApplicationContext(), Constants.vibrator_error);

                Utils.showMessageDialog(this, getString(R.string.label_Device_beacon), getString(R.string.label_Device_beacon_not_available_check_update), "OK", "", null, null, true);
                return;
            }
        }
        else if(deviceWillBeLocated && deviceProcessor instanceof ShellyBleDevice)
        {
            // deviceBuzzerStateDetermined turns the buzzer on if needed, then starts find-me.
            mDeviceProcessor.readDeviceBuzzerState();
        }
        else if(deviceWillBeOtaUpdated && deviceProcessor instanceof ShellyBleDevice)
        {
            // Check to see if we have the bootloader address..
            mDeviceProcessor.readDeviceBootloaderAddress();
        }
        else if(deviceWillBeReset && deviceProcessor instanceof ShellyBleDevice)
        {
            // The processor is shared: it reports this device, not the last one it handled.
            mDeviceProcessor.mDevice = bluetoothDevice;
            mDeviceProcessor.factoryResetDevice();
        }
        else if(deviceWillBeBonded && deviceProcessor instanceof ShellyBleDevice)
        {
            // Flags are checked in order: buzzer, beacon, locate, update, reset, bond, passkey
            // change, and only the first set flag takes effect, and only when the processor is of
            // the subclass checked with instanceof.
            if(mSelectedDevice.isAuthEnabled())
            {
                String defaultPasskey = String.valueOf(mSelectedDevice.getDefaultPasskey());
                String pinToBondWith = mSelectedDevice.getPinToBondWith();
                // A saved pin that is empty or equal to the default passkey is treated as unknown;
                // with a default of 123456 and a saved "123456" the user is asked for the pin.
                if(defaultPasskey.equalsIgnoreCase(pinToBondWith) || (pinToBondWith.length() == 0))
                {
                    debug("Device is encrypted, but pin is not known. Asking user.");

                    Utils.showPromptDialog(this, getString(R.string.label_Encrypt_device), getString(R.string.label_Device_encrypted_pin_needed), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE, false, null, pin-> {
                        mSelectedDevice.setPinToBondWith(pin);

                        mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice(), pin);
                    });
                }
                else
                {
                    debug("Device is encrypted. Trying saved pin " + pinToBondWith);
                    // The pin saved from an earlier prompt or encryption is tried first; it is
                    // stored with setPinToBondWith.
                    mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice(), pinToBondWith);
                }
            }
            else
            {
                // OK, bond with the default pin, since we do not know any better :)
                debug("Device not yet encrypted. Boding with default pin.");

                // Unencrypted devices bond with the processor's default pin, so no prompt is
                // shown.
                mDeviceProcessor.bondWithDevice(mSelectedDevice.getBluetoothDevice());
            }
        }
        else if((deviceWillBeEncrypted || deviceWillBeDecrypted) && deviceProcessor instanceof ShellyBleDevice)
        {
            // Encrypting asks for a new six-digit pin and stores it as the bond pin before sending
            // it; Cancel disconnects and clears the state.
            if(!mSelectedDevice.isAuthEnabled()) {
                askUserForNewPasskey(new OnNewPasskeyListener() {
                    @Override
                    public void onPasskeyProvidedByUser(byte[] newPassKey, String pinCode) {
                        mSelectedDevice.setPinToBondWith(pinCode);

                        mDeviceProcessor.setNewPasskey(mSelectedDevice.getBluetoothDevice(), newPassKey, pinCode);
                    }

                    @Override
                    public void onPasskeyCancel() {
                        disconnectAndForgetDevice();
                    }
                });
            }
            else
            {
                // Device is encrypted, we can try and decrypt it, by providing the default passkey
                String defaultPasskey = String.format(Locale.ENGLISH, "%06d", ShellyBleDevice.getDefaultPassKey(Utils.hexStringToByteArray(mSelectedDevice.getAddressSanitised())));
                // The default passkey is formatted as six digits with leading zeros, so 42 becomes
                // "000042", before it is turned into bytes.
                byte[] passKey = BleUtils.passkeyFromString(defaultPasskey);

                Utils.logData("Will decrypt device by setting its default passkey: " + defaultPasskey + "(" + Utils.bytesToHex(passKey, "-") + ")");

                mDeviceProcessor.setNewPasskey(mSelectedDevice.getBluetoothDevice(), passKey, defaultPasskey);
            }
        }
        else
        {
            // No operation flag matched: a plain read of the device.
            Utils.logData("All options false, doing magic!");
            mDeviceProcessor.doYourMagic(bluetoothDevice);
        }

        // Locate, encrypt and bond keep their dialogs open because those flows continue to use
        // them.
        if(!deviceWillBeLocated && !deviceWillBeEncrypted && !deviceWillBeBonded) Utils.hideMessageDialog();
    }

    private boolean unBondDevice(BluetoothDevice btDevice) {
        try {
            // removeBond is reached through reflection; true only means the call did not throw,
            // not that the bond is already gone.
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);

            debug("UNPAIR COMPLETE!!!");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void debug(final String log) {
        // Lines that start with "[BLE] " come through setDebugCallback and are not written to the
        // log a second time.
        if(!log.startsWith("[BLE] ")) Utils.logData(log, 3);

        runOnUiThread(() -> {
            // Each line of a multi-line message gets its own timestamp in the on-screen log.
            for(String singleLog : log.split("\\n")) {
                tvDebug.append("[" + Utils.formatTime(System.currentTimeMillis()) + "] " + singleLog.trim() + "\n");
            }

            // The scroll is posted so it runs after the appended text has been laid out and
            // getBottom is up to date.
            svDebug.post(() ->
            {
                svDebug.smoothScrollTo(0, tvDebug.getBottom());
            });
        });
    }

    /**
     * Receives the processor's progress; a boolean true lets the processor go on with its own
     * sequence, and false means the next step was started from here.
     */
    private final ShellyGattRpcDevice.ShellyGattDeviceCallback mDeviceInclusionCallback = new ShellyGattRpcDevice.ShellyGattDeviceCallback() {
        @Override
        public void fetchDeviceLastFirmwareVersion(ShellyGattRpcDevice.StringPingPong firmwareVersionPingPong) {
            // The latest version comes from the model's text file; on a download error the
            // processor receives an empty string.
            getLastFirmwareVersion(mSelectedDevice.getModel(), firmwareVersionPingPong);
        }

        @Override
        public void ignoreNextReconnectionWithDevice(String deviceID) {
            // One reconnect is skipped by both counters: the next disconnect is not retried and
            // the next processor announcement is not taken.
            disconnectIgnores++;
            connectIgnores++;
        }

        @Override
        public boolean deviceBeaconStateDetermined(boolean isEnabled) {
            mSelectedDevice.setBeaconEnabled(isEnabled);

            return true;
        }

        @Override
        public boolean deviceBootloaderAddressDetermined(String bootloaderMacAddress) {
            // If this is part of the OTA update, continue with the OTA update..
            if(deviceWillBeOtaUpdated)
            {
                // During an update the version is read next, and deviceFirmwareVersionDetermined
                // decides whether to go on; otherwise false stops here.
                mDeviceProcessor.readDeviceFirmwareVersion();

                return true;
            }

            // Otherwise, stop the process of updating the device
            return false;
        }

        @Override
        public boolean deviceBootloaderUpdated(String bleName) {
            // Only the overlay text changes; the processor continues because this returns true.
            updateLoadingText(getString(R.string.label_Device_bootloader_updated), getString(R.string.label_Please_wait_));

            return true;
        }

        @Override
        public boolean deviceBuzzerStateDetermined(boolean buzzerEnabled) {
            // The state is stored first, so the mute label and the next toggle use it even when
            // locating.
            mSelectedDevice.setBuzzerEnabled(buzzerEnabled);

            if(!deviceWillBeLocated)
            {
                // Not locating the device.. just continue :)
                return true;
            }

            // Locating: with the buzzer on, find-me starts at once; otherwise the buzzer is turned
            // on first and deviceSetBuzzerEnabledCompleted starts find-me.
            if(buzzerEnabled){
                mDeviceProcessor.setFindMeFunction(true);
            }
            else{
                // Enable the buzzer first, then locate
                mDeviceProcessor.setDeviceBuzzerEnabled(true);
            }

            return false;
        }

        @Override
        public void deviceFactoryResetCompleted(BluetoothDevice device) {
            // The overlay stays up for one second before the bond is removed and the device is
            // dropped from the list.
            showLoading(getString(R.string.label_Factory_reset));
            updateLoadingSubText(getString(R.string.label_Please_wait_));

            DiscoverBleDevice.this.deviceList.postDelayed(()->{
                boolean unpaired = unBondDevice(device);
                if(mSelectedDevice != null) ignoredDevices.remove(mSelectedDevice.getAddress());
                // The address is taken out of ignoredDevices so the reset device can be added
                // again by a later scan.
                mAdapter.removeItem(mSelectedDevice);
                disconnectAndForgetDevice();

                final String message = getString(unpaired ? R.string.label_Factory_reset_completed : R.string.label_Device_reset_but_unpair_failed);

                // When unpairing failed, a second button opens the system Bluetooth settings so
                // the pairing can be removed by hand.
                Utils.showMessageDialog(DiscoverBleDevice.this , getString(R.string.label_Factory_reset), message, getString(R.string.button_Continue), !unpaired ? getString(R.string.button_Open_Bluetooth_settings) : "", ()->{ hideLoading(); }, ()->{
                    disconnectAndForgetDevice(true);
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);

                    hideLoading();
                }, false);
            }, DateUtils.SECOND_IN_MILLIS);
        }

        @Override
        public void deviceIdDetermined(String deviceID) {
            debug("Here comes the device id: " + deviceID);

            if(mSelectedDevice != null){
                // Marking the data as read enables the beacon toggle in deviceSelected, both for
                // the selected object and for the adapter entry.
                mSelectedDevice.setDeviceID(deviceID);
                mSelectedDevice.setDataRead(true);
                mAdapter.updateBleItemDataRead(mSelectedDevice.getAddress(), true);

                Utils.logData(".. device data read flag is now " + mSelectedDevice.isDataRead());
            } else
            {
                Utils.logData(".. but mSelectedDevice IS NULL!!");
            }
        }

        @Override
        public void deviceOtaUpdateCompleted(String newBleAddress) {
            debug("OTA Update finished on device " + newBleAddress);

            showMessageToTheUser(getString(R.string.label_OTA_update_complete), getString(R.string.label_Device_update_successful));

            // The new address is stored for magicDone, which removes both the old and the new
            // entry, and the update flag is set again for the connection that follows.
            otaUpdateAddress = newBleAddress;
            deviceWillBeOtaUpdated = true;

            Utils.vibrate(getApplicationContext(), Constants.vibrator_size_S);
        }

        @Override
        public void deviceOtaUpdateStarted(String newBleAddress) {
            debug("OTA Update started on device " + newBleAddress);

            // The state is cleared before the flag is set again, and the reboot disconnect that
            // follows is counted as ignored.
            alwaysClearYourVariables(false);

            deviceWillBeOtaUpdated = true;

            disconnectIgnores++;

            // The rebooted device is connected as soon as it is seen under its new address,
            // without asking for a button press.
            startBleScannerAndWaitForDevice(newBleAddress, getString(R.string.label_Device_rebooting_), (foundDevice, advPduList)->{
                mBleController.connect(foundDevice);
            });
        }

        @Override
        public void disconnectDeviceTemporarily() {
            // Not counted as an ignored disconnect, so onDisconnected handles it with the current
            // flags.
            debug("Disconnecting " + mSelectedDevice.getName() + " with the idea to reconnect again.");

            mBleController.disconnect();
        }

        @Override
        public void devicePasskeyChanged() {
            if(mSelectedDevice == null) return;

            debug("Device passkey changed!");

            // Copying the intent into the "was" flags lets onDisconnected tell a finished passkey
            // change apart and reconnect after three seconds.
            deviceWasEncrypted = deviceWillBeEncrypted;
            deviceWasDecrypted = deviceWillBeDecrypted;

            updateLoadingText(getString(deviceWasEncrypted ? R.string.label_Device_is_now_encrypted : R.string.label_Device_is_no_longer_encrypted), getString(R.string.label_Waiting_for_device_));
        }

        @Override
        public void devicePasskeyChangeFailed() {
            // The error dialog is shown and the overlay hidden; the connection and flags are left
            // as they are.
            Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Encrypt_device), getString(R.string.error_Setting_device_passkey), "OK", "", null, null, true);
            hideLoading();
        }

        @Override
        public void deviceSetBeaconEnabledCompleted(boolean isBeaconEnabled) {
            debug("Beacon enabled: " + isBeaconEnabled);

            // Stored on the selected device, the adapter refreshed and the device selected again
            // so the beacon label shows the new state.
            mSelectedDevice.setBeaconEnabled(isBeaconEnabled);

            mAdapter.notifyDataSetChanged();
            mAdapter.selectThisDevice(mSelectedDevice);

            alwaysClearYourVariables(false);
            hideLoading();

            // The disconnect is counted as ignored, so onDisconnected does not start any retry.
            disconnectAndIgnore();
            Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Device_beacon), getString(isBeaconEnabled ? R.string.label_Device_beacon_enabled : R.string.label_Device_beacon_disabled), "OK", "", null, null, false);
        }

        @Override
        public void deviceSetBuzzerEnabledCompleted(boolean isBuzzerEnabled) {
            debug("Buzzer enabled: " + isBuzzerEnabled);

            // While locating, this completes the buzzer step from deviceBuzzerStateDetermined: on
            // success find-me starts about 1.5 s later, and otherwise the device cannot be
            // located.
            if(deviceWillBeLocated){
                // This was actually called from the buzzer state determination..

                if(isBuzzerEnabled)
                {
                    deviceList.postDelayed(()->{
                        mDeviceProcessor.setFindMeFunction(true); // this should work now ;)
                    }, 1498L);
                }
                else{
                    Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Locate_device), getString(R.string.label_Device_does_not_support_locate), "OK", "", ()->{ disconnectAndForgetDevice(); }, null, false);
                }

                return;
            }

            // Outside locate, this finishes the mute toggle: store, refresh, select again, clear,
            // disconnect and report.
            mSelectedDevice.setBuzzerEnabled(isBuzzerEnabled);

            mAdapter.notifyDataSetChanged();
            mAdapter.selectThisDevice(mSelectedDevice);

            alwaysClearYourVariables(false);
            hideLoading();

            disconnectAndIgnore();
            Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Mute_device), getString(isBuzzerEnabled ? R.string.label_Device_un_muted : R.string.label_Device_muted), "OK", "", null, null, false);
        }

        @Override
        public boolean deviceTimeRead(int deviceTime) {
            debug("Device time: " + deviceTime);

            // If the Unix flag is set, it means that we support the Unix timestamps for the device
            JSONObject dataTranslation = JsonHelper.nonNullJsonObject(DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel()));

            // Only models with supports_unix_timestamp are checked; a clock more than 3600 s off
            // is rewritten with the phone's time in seconds. A device 4000 s behind is corrected,
            // one 1000 s behind is left.
            if(dataTranslation.optBoolean("supports_unix_timestamp")){
                int maxClockDifferenceAllowedSeconds = 3600;

                int differenceInSeconds = Math.abs(deviceTime - (int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS));
                if(differenceInSeconds > maxClockDifferenceAllowedSeconds){
                    // Time set is very different from the current one. Change the time!
                    mDeviceProcessor.writeDeviceTime((int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS));
                    // False while the write is running; deviceTimeWritten then returns true so the
                    // processor continues.
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean deviceTimeWritten(int newDeviceTime) {
            debug("Time written: " + newDeviceTime);
            return true;
        }

        @Override
        public boolean deviceFirmwareVersionDetermined(String firmwareVersion) {

            if(deviceWillBeOtaUpdated)
            {
                 // During an update only the first line of the version file is compared; an equal
                 // version asks whether to install anyway, and No disconnects and hides the
                 // overlay.
                 getLastFirmwareVersion(mSelectedDevice.getModel(), firmwareVersionResult-> {
                     String newVersion = firmwareVersionResult.split("\\n")[0].trim();

                     debug("Device FW: " + firmwareVersion);
                     debug("Latest FW: " + newVersion);

                     if(newVersion.equalsIgnoreCase(firmwareVersion))
                     {
                         Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Preparing_update_), getString(R.string.label_Device_firmware_version_same_as_update_continue_, firmwareVersion), getString(R.string.button_Yes), getString(R.string.button_No), ()->{
                             doBeginBleOTAUpdate();
                         }, ()->{
                             disconnectAndForgetDevice();
                             hideLoading();
                         }, false);
                     }
                     else
                     {
                        doBeginBleOTAUpdate();
                     }
                 });
            }
            else
            {
                // Outside an update the device is offered an update; in every branch the processor
                // continues by reading the encryption key, unless an update is accepted.
                fetchDeviceLastFirmwareVersion(firmwareVersionResult->{
                    String newVersion = firmwareVersionResult.split("\\n")[0].trim();

                    debug("Device FW: " + firmwareVersion);
                    debug("Latest FW: " + newVersion);

                    // Check for update flag..
                    boolean hasUpdate = ((newVersion.length() > 0) && !newVersion.equalsIgnoreCase(firmwareVersion));

                    // Only versions in the form date/CMP are checked any further
                    if(!(hasUpdate && newVersion.contains("/") && firmwareVersion.contains("/")))
                    {
                        // Unless there is a new version and both versions have the date/CMP form,
                        // nothing is compared further and the read continues with the encryption
                        // key.
                        mDeviceProcessor.readDeviceEncryptionKey();
                        return;
                    }

                    // Update CMP (2023xxxx/vx.x.x-abcd)
                    // Get the CMP part and compare only these parts
                    try {
                        // Only the part after "/" decides: "20230202/v1.2.3-abcd" and
                        // "20230301/v1.2.3-abcd" have the same part, so hasUpdate becomes false. A
                        // version without a second part throws, and hasUpdate stays as it was.
                        String newCmp = newVersion.split("/")[1];
                        String oldCmp = firmwareVersion.split("/")[1];

                        Utils.logData("CMP1: " + newCmp);
                        Utils.logData("CMP2: " + oldCmp);

                        hasUpdate = !newCmp.equalsIgnoreCase(oldCmp);
                    }
                    catch(Exception e)
                    {

                    }

                    long bleFwDate = 0;

                    // If we have date in there, let's check it!
                    if(firmwareVersion.contains("/"))
                    {
                        // The digits before "/" in the device version form its date, so
                        // "20230202/v1.2.3" gives 20230202; anything that fails to parse leaves 0,
                        // which never forces an update.
                        String bleFwDateString = firmwareVersion.split("/")[0].replaceAll("\\D", "");

                        BleUtils.logData("BLE FW DATE: " + bleFwDateString);

                        try{
                            bleFwDate = Long.parseLong(bleFwDateString);    // example 20230202"
                        }catch (Exception e){}
                    }

                    // Check for minimum date flag
                    long minFwDate = DeviceDataTranslator.getTranslationObjectForDevice(mSelectedDevice.getModel()).optLong("minimum_firmware_date");
                    Utils.logData("MIN FW DATE: " + minFwDate);

                    // Forced when the device date is below minimum_firmware_date, for example
                    // 20230202 against 20230301, even if the CMP parts are equal.
                    boolean forceUpdate = ((bleFwDate > 0) && (bleFwDate < minFwDate));

                    Utils.logData("HAS UPDATE: " + hasUpdate + ", FORCE: " + forceUpdate);

                    if(!hasUpdate && !forceUpdate)
                    {
                        mDeviceProcessor.readDeviceEncryptionKey();
                        return;
                    }

                    // A forced update gets the "required" title and text; declining it
                    // disconnects, while declining an optional one just continues the read.
                    String questionTitle = getString(forceUpdate ? R.string.label_Update_required : R.string.label_Update_available);
                    String questionDescription = getString(forceUpdate ? R.string.labeL_Device_update_required : R.string.label_New_version_available_update_, firmwareVersion, newVersion);

                    askUserAYesOrNoQuestion(questionTitle, questionDescription, ()->{
                        // Stored so prepareOtaFile downloads the latest image without offering a
                        // choice.
                        deviceUpdatingForced = forceUpdate;
                        doBeginBleOTAUpdate();
                    }, ()->{
                        if(forceUpdate)
                        {
                            Toast.makeText(getApplicationContext(), R.string.label_Update_denied_cannot_continue, Toast.LENGTH_SHORT).show();
                            disconnectAndForgetDevice();
                            hideLoading();
                        }
                        else
                        {
                            Utils.logData("User does not want to update the device..");
                            mDeviceProcessor.readDeviceEncryptionKey();
                        }
                    });
                });
            }

            // Stop :)
            return false;
        }

        @Override
        public boolean deviceEncryptionKeyDetermined(byte[] passKey) {
            // Stored on the selected device so deviceSelected can decrypt its status from later
            // adverts.
            mSelectedDevice.setEncryptionKey(passKey);

            // Continue :)
            return true;
        }

        @Override
        public void inputDataRequested(int dataInputType) {
            // Old passkey and password requests each get a prompt whose answer goes back to the
            // processor with the same type; Cancel disconnects, cleans up and hides the overlay,
            // and other types are ignored.
            if(dataInputType == ShellyGattRpcDevice.MODE_OLD_PASSKEY_REQUEST) {
                Utils.showPromptDialog(DiscoverBleDevice.this, getString(R.string.label_Pairing_with_device), getString(R.string.label_Device_encrypted_pin_needed), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE, false, ()->{
                    disconnectAndIgnore();
                    mDeviceProcessor.cleanup();
                    hideLoading();
                }, (inputData)->{
                    mDeviceProcessor.setInputData(dataInputType, inputData);
                });
            }
            else if(dataInputType == ShellyGattRpcDevice.MODE_DEVICE_DIGEST_PASSWORD_REQUEST)
            {
                Utils.showPromptDialog(DiscoverBleDevice.this, getString(R.string.label_Device_password), getString(R.string.label_Device_password_protected), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, false, ()->{
                    disconnectAndIgnore();
                    mDeviceProcessor.cleanup();
                    hideLoading();
                }, (inputData)->{
                    mDeviceProcessor.setInputData(dataInputType, inputData);
                });
            }
        }

        @Override
        public void locateMeStarted() {
            hideLoading();
            // The retry count is only included for debuggable or beta builds; OK disconnects and
            // clears, Stop turns find-me off.
            Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Locate_device), ((!ShellyApplication.isDebuggable && (BuildConfig.BETA_BUILD <= 0)) ? "" : getResources().getQuantityString(R.plurals.label_Device_located_with__d_retries, locateDeviceRetries, locateDeviceRetries) + ".\n") + getString(R.string.label_Device_will_ring_30_sec_press_button), "OK", getString(R.string.button_Stop), ()->{
                disconnectAndIgnore();
                alwaysClearYourVariables(false);
            }, ()->{
                mDeviceProcessor.setFindMeFunction(false);
            }, false);

            // Reset for the next locate, after the count was shown.
            locateDeviceRetries = 0;

            Utils.vibrate(getApplicationContext(), Constants.vibrator_size_M);
        }

        @Override
        public void locateMeStopped() {
            // The device reported find-me over: disconnect without a retry and clear the flags.
            disconnectAndIgnore();
            alwaysClearYourVariables(false);
        }

        @Override
        public void magicDone(JSONObject createdDevice) {
            if(mSelectedDevice == null) {
                debug("SELECTED DEVICE IS NULL!!");
                return;
            }

            debug("magicDone( " + mSelectedDevice.getAddress() + " )");

            // The address is freed so the device can be taken in again as new after the next scan
            // start.
            ignoredDevices.remove(mSelectedDevice.getAddress());

            if(createdDevice != null)
            {
                JsonHelper.logJsonObject(createdDevice, "Magic Done! Device processor gave us");

                mAdapter.selectThisDevice(mSelectedDevice);

                Utils.showOkOnlyDialog(DiscoverBleDevice.this, getString(R.string.label_Device_found), JsonHelper.prettyPrint(createdDevice), null);
            }

            // After an update the device has two entries, one under the old address and one under
            // the address reported at the end, and both are removed.
            if(deviceWillBeOtaUpdated)
            {
                // We should remove both the sleeping MAC address and the currently known one ..
                mAdapter.removeItem(mSelectedDevice);
                mAdapter.removeItem(otaUpdateAddress);
            }

            devicesProcessed++;

            // The disconnect is counted as ignored, so onDisconnected does not retry.
            disconnectAndIgnore();

            // While more devices are ready the loop goes on and returns before the state is
            // cleared; when none is left the summary shows devicesProcessed.
            if(massOTA)
            {
                // Try to find another ready-for-OTA device
                if(continueMassOTA()) return;

                Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Mass_OTA), getString(R.string.label_Mass_OTA_finished, devicesProcessed), "OK", "", null, null, false);
            }

            alwaysClearYourVariables(false);
            hideLoading();

            Utils.vibrate(getApplicationContext(), Constants.vibrator_size_XS);

        }

        @Override
        public void magicFailed(String reason) {
            debug("Magic Failed! " + reason + " on " + mSelectedDevice);

            // In a mass update a failure skips the device and the loop goes on with the next ready
            // one, without a dialog.
            if(massOTA)
            {
                Utils.logData("But we're mass OTA-ing. Not breaking the loop...");

                // We are mass-ota-ing and it still failed.. we have to continue!
                disconnectAndIgnore();
                continueMassOTA();
                return;
            }

            // See if we can retry upon failure ...
            if((lastConnectedAddress.length() > 0) && (mDeviceProcessor instanceof ShellyBleOtaReadyDevice)) {
                // An update retry needs a connected address and an OTA-ready processor; the state
                // is cleared first, then the user may retry with a slower transfer.
                disconnectAndForgetDevice();

                if (ShellyBleOtaReadyDevice.canGoSlower()) {
                    Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_OTA_Update_Failed), reason, getString(R.string.button_Retry), getString(R.string.button_Cancel), () -> {
                        // Retry OTA
                        Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.button_OTA), getString(R.string.label_BLE_Enter_OTA), getString(R.string.button_Continue), getString(R.string.button_Cancel), () -> {
                            // The slower mode is chosen before reconnecting, by stored address, to
                            // the device in OTA mode.
                            ShellyBleOtaReadyDevice.goSlowerNextTry();

                            showLoading(getString(R.string.label_Connecting_to__s__via__s, lastConnectedAddress, "Bluetooth"));
                            updateLoadingSubText(getString(R.string.label_Please_wait_));

                            mBleController.connect(lastConnectedAddress);
                        }, () -> {
                            // .. no retry? ok, nothing to do here ..
                            hideLoading();
                        }, false);
                    }, () -> {
                        // .. no retry? ok, nothing to do here ..
                        hideLoading();
                    }, false);
                } else
                {
                    // No slower mode is left, so only an error with an OK button is shown.
                    Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_OTA_Update_Failed), getString(R.string.label_Cannot_update_device_contact_support), "OK", "", ()->{
                        // .. no retry? ok, nothing to do here ..
                        hideLoading();
                    }, null, false);
                }
            }
            else
            {
                // Show the message the user anyway!
                disconnectAndForgetDevice(true);
                // Any other failure removes the entry entirely and reports the reason.
                Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Device_processing_failed), reason, "OK", "", ()->{
                    hideLoading();
                }, null, false);
                Utils.vibrate(getApplicationContext(), Constants.vibrator_error);
            }
        }

        @Override
        public void startBleScanAndSendUpdatedDevice(String deviceToWaitFor, String message) {
            // The processor gets the device and records from the sighting that ends the wait.
            startBleScannerAndWaitForDevice(deviceToWaitFor, message, (foundDevice, advPduList)->{
                mDeviceProcessor.deviceUpdated(foundDevice, advPduList);
            });
        }

        @Override
        public void prepareOtaFile(ShellyGattRpcDevice.DataPingPong dataResult) {
            // Forced updates and mass updates download the latest image without asking; the forced
            // marker is used up here.
            if(deviceUpdatingForced || massOTA)
            {
                // Device is forced to update or we are mass-updating! Download the last file without asking!
                deviceUpdatingForced = false;
                downloadLastFirmware(mSelectedDevice.getModel(), dataResult);
            }
            else
            {
                Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_Device_update), getString(R.string.label_Choose_firmware_to_install), getString(R.string.button_Stock), getString(R.string.button_Custom_), () -> {
                    showLoading(getString(R.string.label_Downloading_update_));

                    // Stock firmware uses the cached image for this model when there is one, and
                    // otherwise downloads it.
                    byte[] otaFileBytes = downloadedOtaFiles.get(mSelectedDevice.getModel());

                    if (otaFileBytes == null || otaFileBytes.length == 0)
                    {
                        downloadLastFirmware(mSelectedDevice.getModel(), dataResult);
                        return;
                    }

                    // By some chance we have the proper file already in memory ..
                    Utils.logData("OTA for " + mSelectedDevice.getModel() + " already downloaded, " + otaFileBytes.length + "b..");
                    dataResult.onDataReceived(otaFileBytes);

                }, () -> {
                    // Let user choose the file, then continue
                    Utils.logData("Will choose file here...");
                    // The callback is stored before the picker opens, because the picker result is
                    // delivered to chooseFileActivityResult and not to this method.
                    mChooseCustomFirmwareResult = dataResult;

                    chooseFileActivityResult.launch("*/*");

                }, false);
            }
        }

        @Override
        public void prepareOtaFileForBootloader(ShellyGattRpcDevice.DataPingPong dataResult) {
            showLoading(getString(R.string.label_Downloading_bootloader_update_));

            // Bootloader images are cached per model just like firmware; a failed or empty
            // download hands the processor null.
            byte[] bootloaderBytes = downloadedBootloaders.get(mSelectedDevice.getModel());

            if(bootloaderBytes == null || bootloaderBytes.length == 0) {
                // The bootloader file name is the model name followed by "-bootloader.gbl".
                String fileUrl = "https://repo.elrarex.cloud/firmware/BLE_DEVICES/" + mSelectedDevice.getModel() + "-bootloader.gbl";
                debug("Download Bootloader from " + fileUrl);

                MyVolley.requestBytes(fileUrl, (result) -> {
                    if (result != null && result.length > 0) {
                        downloadedBootloaders.put(mSelectedDevice.getModel(), result);
                        dataResult.onDataReceived(result);
                    } else {
                        dataResult.onDataReceived(null);
                    }
                }, (error) -> {
                    dataResult.onDataReceived(null);
                });

                return;
            }

            // By some chance we have the proper file already in memory ...
            Utils.logData("BOOTLOADER for " + mSelectedDevice.getModel() + " already downloaded, " + bootloaderBytes.length + "b..");
            dataResult.onDataReceived(bootloaderBytes);
        }

        @Override
        public void prepareProgressBar(int progressMax, int progress, String progressMessage, String progressMessageSub) {
            // The overlay is reset with the new texts before the bar is shown, because showLoading
            // clears the sub line.
            showLoading(progressMessage);
            updateLoadingSubText(progressMessageSub);

            loadingProgress.setMax(progressMax);
            loadingProgress.setProgress(progress);
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateProgressBar(int progress, String progressMessageSub) {
            loadingProgress.setProgress(progress);

            // The bar is hidden once it reaches its maximum; a null sub text leaves the current
            // line as it is.
            if(loadingProgress.getProgress() >= loadingProgress.getMax())
            {
                loadingProgress.setVisibility(View.GONE);
            }

            if(progressMessageSub != null)
            {
                updateLoadingSubText(progressMessageSub);
            }
        }

        @Override
        public void updateLoadingText(String progressMessage, String progressMessageSub){
            // Null arguments leave the matching line unchanged.
            if(progressMessage != null) updateLoadingMainText(progressMessage);
            if(progressMessageSub != null) updateLoadingSubText(progressMessageSub);
        }

        @Override
        public void askUserAYesOrNoQuestion(String title, String question, Runnable yesCode, Runnable noCode){
            // Runs on the shared message dialog with Yes and No; the processor supplies both
            // actions.
            Utils.showMessageDialog(DiscoverBleDevice.this, title, question, getString(R.string.button_Yes), getString(R.string.button_No), yesCode, noCode, false);
        }

        @Override
        public void showBleLoading(String title, String subtext)
        {
            showLoading(title);
            if(subtext != null) updateLoadingSubText(subtext);
        }

        @Override
        public void showMessageToTheUser(String title, String message)
        {
            // During a mass update these messages are suppressed, so the loop is not stopped by a
            // dialog.
            if(!massOTA) Utils.showMessageDialog(DiscoverBleDevice.this, title, message, "OK", "", null, null, false);
        }
    };

    /**
     * Registered as a field initializer because ActivityResultLauncher must be registered before
     * the activity starts. The whole stream is read into memory and handed to the stored firmware
     * callback. A read error is logged and hands the callback null, which ends the update as one
     * without data.
     */
    public final ActivityResultLauncher<String> chooseFileActivityResult = registerForActivityResult(new ActivityResultContracts.GetContent(),
            uri -> {
                // A cancelled picker delivers a null uri and is ignored, so the stored callback is
                // never called.
                if (uri != null) {
                    chosenFirmwareUri = uri;

                    Utils.logData("A file was selected: " + uri);

                    // try-with-resources closes the stream after reading, also when reading fails.
                    try (final InputStream firmwareStream = getContentResolver().openInputStream(this.chosenFirmwareUri)) {
                        if (firmwareStream != null) {
                            // read to the end: available() may give less than the file holds
                            ByteArrayOutputStream inputData = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            for (int read; (read = firmwareStream.read(buffer)) != -1; ) inputData.write(buffer, 0, read);

                            // The whole file is handed over at once; a null stream delivers
                            // nothing.
                            this.mChooseCustomFirmwareResult.onDataReceived(inputData.toByteArray());
                        }

                    } catch (Exception e) {
                        Utils.logData("Failed to load file: " + e.getMessage());
                        e.printStackTrace();
                        this.mChooseCustomFirmwareResult.onDataReceived(null);
                    }
                }
            });
    /**
     * Last picked file, kept for reading inside the result handler.
     */
    Uri chosenFirmwareUri;

    /**
     * Set by prepareOtaFile just before the picker opens; the picker result hands the data or null
     * to it.
     */
    ShellyGattRpcDevice.DataPingPong mChooseCustomFirmwareResult;

    /**
     * Carries the new passkey as bytes for the processor and as the pin string to store as the
     * bond pin.
     */
    private interface OnNewPasskeyListener{
        void onPasskeyProvidedByUser(byte[] passKey, String pin);

        void onPasskeyCancel();
    }

    private void askUserForNewPasskey(OnNewPasskeyListener listener)
    {
        // Ask the user which PIN code then to use..
        Utils.showPromptDialog(DiscoverBleDevice.this, getString(R.string.label_Encrypt_device), getString(R.string.label_Encrypt_device_dialog_description), InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE, false, listener::onPasskeyCancel, (pin)->{
            try {
                // Anything other than six characters, or text that does not parse as a number,
                // opens the prompt again; Cancel calls onPasskeyCancel.
                if(pin.length() != 6) {
                    askUserForNewPasskey(listener);
                    return;
                }

                int passKeyInt = Integer.parseInt(pin);

                // Little-endian, lowest byte first: "123456" is 0x1E240, so the first byte is
                // 0x40.
                byte[] passKey = BleUtils.intToByte(passKeyInt, ByteOrder.LITTLE_ENDIAN);

                debug("New key to use: " + passKeyInt + ", " + Utils.bytesToHex(passKey, "-"));

                listener.onPasskeyProvidedByUser(passKey, pin);

            }catch(Exception e) {
                askUserForNewPasskey(listener);
            }
        });
    }

    /**
     * The model's text file holds the latest version; the text is trimmed, and a download error
     * gives an empty string, which callers treat as no update.
     */
    private void getLastFirmwareVersion(String model, ShellyGattRpcDevice.StringPingPong firmwareVersionPingPong)
    {
        String fileUrl = "https://repo.elrarex.cloud/firmware/BLE_DEVICES/" + model + ".txt";

        MyVolley.requestPlainText(fileUrl, (result -> {
            firmwareVersionPingPong.pong(result.trim());
        }), ( error -> {
            firmwareVersionPingPong.pong("");
        }));
    }

    private void downloadLastFirmware(String model, ShellyGattRpcDevice.DataPingPong downloadResult)
    {
        // The firmware image name is the model name with ".gbl"; a successful download is cached
        // for this model.
        String fileUrl = "https://repo.elrarex.cloud/firmware/BLE_DEVICES/" + model + ".gbl";
        debug("Download OTA from " + fileUrl);

        MyVolley.requestBytes(fileUrl, (result -> {
            if (result != null && result.length > 0)
            {
                // Only non-empty results are cached; an empty or failed download hands the
                // callback null.
                downloadedOtaFiles.put(model, result);
                downloadResult.onDataReceived(result);
            }
            else {
                downloadResult.onDataReceived(null);
            }
        }), ( error -> {
            downloadResult.onDataReceived(null);
        }));
    }

    /**
     * Keeps the list entry; only the flags are cleared and the overlay hidden.
     */
    private void disconnectAndForgetDevice() {
        disconnectAndForgetDevice(false);
    }

    /**
     * This disconnect is not counted as ignored, so onDisconnected still runs with the flags
     * cleared here.
     */
    private void disconnectAndForgetDevice(boolean removeItem) {
        // Disconnect from the device if we can
        if(mBleController != null && mBleController.isConnected()){
            mBleController.disconnect();
        }

        alwaysClearYourVariables(removeItem);

        hideLoading();
    }

    /**
     * Counts the disconnect only when one will happen, so the counter matches one real
     * onDisconnected; flags stay untouched.
     */
    private void disconnectAndIgnore(){
        // Disconnect from the device if we can
        if(mBleController != null && mBleController.isConnected()){
            disconnectIgnores++;
            mBleController.disconnect();
        }
    }

    /**
     * The countdown starts once the dialog is up and stops on either button; Cancel also
     * disconnects, clears the state and hides the overlay.
     */
    private void askToEnterPairingMode(Runnable onContinue){
        Utils.logData("Asking user to enter pairing mode", 3);

        Utils.showMessageDialog(DiscoverBleDevice.this, getString(R.string.label_BLE_required_pairing_mode), getString(R.string.label_Enter_device_pairing_mode_description), getString(R.string.button_Continue), getString(R.string.button_Cancel), ()->{
            stopBleTimer();

            if(onContinue != null) onContinue.run();
        }, ()->{
            stopBleTimer();

            disconnectAndIgnore();
            alwaysClearYourVariables(false);
            hideLoading();
        }, false);

        startBleTimer();
    }

    /**
     * Waits for the address to appear while the user presses the device's button; a null callback
     * just ends the wait.
     */
    private void askToPressDeviceButton(String bleAddress, BleScanAndWaitForDeviceListener onDeviceFound){
        Utils.logData("Asking user to press device button", 3);

        startBleScannerAndWaitForDevice(bleAddress, getString(R.string.label_Press_device_button), (foundDevice, advPduList)->{
            if(onDeviceFound != null) {
                onDeviceFound.onDeviceFound(foundDevice, advPduList);
            }
        });
    }

    /**
     * Enables the mass update button when any listed device is ready for OTA, and disables it
     * otherwise.
     */
    private void checkMassOTA() {
        for(DiscoveredBleDevice device : mAdapter.getDeviceList())
        {
            if(device.isReadyForOTA())
            {
                findViewById(R.id.bleMassOTA).setEnabled(true);
                return;
            }
        }

        findViewById(R.id.bleMassOTA).setEnabled(false);
    }
}
