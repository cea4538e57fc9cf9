/*
 * Turns a Wi-Fi scan into a list of DiscoveredBleDevice rows for a ListView, and keeps that list
 * current as BLE updates arrive by address. Scan results pass through processWiFiList. It keeps
 * 2.4 GHz networks whose name does or does not look like a Shelly access point, depending on
 * showShellyDevices, and then sorts them by signal strength. The update and remove methods find
 * rows by address, flag them for a pulse animation in getView and call notifyDataSetChanged.
 * Selection has two layers: one tapped device in mSelectedDevice, and per-device checked flags
 * that turn taps into toggles once any row is checked.
 */
package cloud.elrarex.bledebug.helpers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;

import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.devices.DiscoveredBleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShellyDeviceListAdapter extends ArrayAdapter<DiscoveredBleDevice> {

    /**
     * Backing list for every row. getCount and getItem read this list instead of ArrayAdapter's
     * own storage, which the constructor leaves empty by passing no items to super.
     */
    private final List<DiscoveredBleDevice> deviceList = new ArrayList<>();
    private final Context mContext;
    /**
     * The one tapped device. It is compared to rows by address rather than by identity, and it is
     * reset by clear and by removeItem(DiscoveredBleDevice).
     */
    private DiscoveredBleDevice mSelectedDevice = null;
    private OnDeviceSelectedListener onDeviceSelectedListener;
    private boolean singleDeviceSelectionOnly = false;
    private String deviceFilter = "";
    /**
     * True keeps only networks named like Shelly devices and enables checkboxes and multi-select;
     * false keeps only the other networks. processWiFiList reads it, so a change takes effect on
     * the next update call.
     */
    public boolean showShellyDevices = false;

    /**
     * deviceSelected fires on a tap and again when the selected device's data changes.
     * deviceRemoved fires after a removal, deviceCheckedStateChanged on a checkbox toggle, and
     * noDeviceSelected when a selection finds no row.
     */
    public interface OnDeviceSelectedListener {
        void deviceSelected(DiscoveredBleDevice device);

        void deviceRemoved(DiscoveredBleDevice device);

        void deviceCheckedStateChanged();

        void noDeviceSelected();
    }


    /**
     * The list is filled right away while showShellyDevices still holds its default false, so the
     * first fill keeps only non-Shelly networks.
     */
    public ShellyDeviceListAdapter(Context context, List<ScanResult> scanResultList) {
        super(context, 0);
        mContext = context;
        processWiFiList(scanResultList);
    }

    public List<DiscoveredBleDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * The duplicate check uses the device's equals. The list is neither re-sorted nor redrawn
     * here.
     */
    public void addItem(DiscoveredBleDevice device) {
        if (!deviceList.contains(device)) {
            deviceList.add(device);
        }
    }

    /**
     * Only the first row whose address matches, ignoring case, is updated. setJustUpdated makes
     * getView pulse its icon on the next draw. If this is the selected device, the listener gets
     * deviceSelected again so it sees the new advertising data.
     */
    public void updateBleItemAdvData(String address, Map<Integer, BleUtils.AdRecord> data) {
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                device.updateAdvPduList(data);
                device.setJustUpdated(true);
                notifyDataSetChanged();

                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && null != onDeviceSelectedListener) {
                    onDeviceSelectedListener.deviceSelected(device);
                }
                break;
            }
        }
    }

    /**
     * Follows the same path as updateBleItemAdvData, but stores the flags value instead.
     */
    public void updateBleItemFlags(String address, short flags) {
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                device.setDeviceFlags(flags);
                device.setJustUpdated(true);
                notifyDataSetChanged();

                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && null != onDeviceSelectedListener) {
                    onDeviceSelectedListener.deviceSelected(device);
                }
                break;
            }
        }
    }

    /**
     * Sets the flag on the first address match only. Unlike the other updaters, no redraw or
     * listener call follows.
     */
    public void updateBleItemDataRead(String address, boolean dataRead) {
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                device.setDataRead(dataRead);
                break;
            }
        }
    }

    /**
     * getView reads this flag for the lock icon. This call does not redraw the list itself.
     */
    public void updateBleItemAuthEnabled(String address, boolean authEnabled) {
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                device.setAuthEnabled(authEnabled);
                break;
            }
        }
    }

    /**
     * Swaps in the new object at the same index, so the row keeps its position. State held only on
     * the old object, such as its checked flag, is not carried over.
     */
    public void updateBleItem(DiscoveredBleDevice newDevice) {
        for (int i = 0; i < deviceList.size(); i++) {
            DiscoveredBleDevice device = deviceList.get(i);
            if (device.getAddress().equalsIgnoreCase(newDevice.getAddress())) {
                deviceList.set(i, newDevice);
                newDevice.setJustUpdated(true);
                notifyDataSetChanged();

                if (mSelectedDevice != null && device.getAddress().equalsIgnoreCase(mSelectedDevice.getAddress()) && null != onDeviceSelectedListener) {
                    onDeviceSelectedListener.deviceSelected(newDevice);
                }
                break;
            }
        }
    }

    /**
     * Also drops the selection, so a device that is gone is not highlighted or returned by
     * getSingleSelectedDevice.
     */
    public void clear() {
        deviceList.clear();
        mSelectedDevice = null;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from scratch. Rows added with addItem are dropped as well, because
     * processWiFiList clears the list first.
     */
    public void update(List<ScanResult> scanResultList) {
        processWiFiList(scanResultList);
    }

    /**
     * Rebuilds the list without every entry whose address equals the given one. The listener then
     * receives the device passed in, not the list entry.
     */
    public void removeItem(DiscoveredBleDevice device) {
        if (device == null) {
            return;
        }

        // The selection is dropped first so getView stops highlighting a row that no longer
        // exists.
        if (mSelectedDevice != null && mSelectedDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
            mSelectedDevice = null;
        }

        List<DiscoveredBleDevice> tempList = new ArrayList<>();
        String bssid = device.getAddress();
        for (DiscoveredBleDevice dev : deviceList) {
            if (!dev.getAddress().equals(bssid)) {
                tempList.add(dev);
            }
        }

        deviceList.clear();
        deviceList.addAll(tempList);

        notifyDataSetChanged();

        Utils.logData("Device removed from list: " + device);
        if (null != onDeviceSelectedListener) {
            onDeviceSelectedListener.deviceRemoved(device);
        }
    }

    /**
     * Unlike the other overload, this leaves mSelectedDevice alone. deviceRemoved is called only
     * if some entry matched; with several matches, the last one is reported.
     */
    public void removeItem(String address) {
        List<DiscoveredBleDevice> tempList = new ArrayList<>();
        DiscoveredBleDevice removedDevice = null;
        for (DiscoveredBleDevice dev : deviceList) {
            if (!dev.getAddress().equals(address)) {
                tempList.add(dev);
            } else {
                removedDevice = dev;
            }
        }

        deviceList.clear();
        deviceList.addAll(tempList);

        notifyDataSetChanged();

        if (null != onDeviceSelectedListener && removedDevice != null) {
            onDeviceSelectedListener.deviceRemoved(removedDevice);
        }
    }

    /**
     * If the device is not in the list, deviceSelected gets -1 and the listener hears
     * noDeviceSelected, while mSelectedDevice still holds the given device.
     */
    public void selectThisDevice(DiscoveredBleDevice device) {
        mSelectedDevice = device;
        deviceSelected(getDevicePosition(mSelectedDevice));
    }

    /**
     * Linear scan by address, ignoring case. Returns -1 for null or for no match.
     */
    private int getDevicePosition(DiscoveredBleDevice device) {
        if (device == null) {
            return -1;
        }

        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getAddress().equalsIgnoreCase(device.getAddress())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only BLE entries count, so a Wi-Fi row with the same address returns false. Null entries are
     * skipped.
     */
    public boolean containsBluetoothDevice(String bssid) {
        boolean contains = false;
        for (DiscoveredBleDevice dev : deviceList) {
            if (dev == null) {
                continue;
            }
            if (dev.getDeviceType() == DiscoveredBleDevice.DeviceType.BLE && dev.getAddress().equalsIgnoreCase(bssid)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Starts from an empty list, so findWiFiItem only sees rows added earlier in this same scan.
     */
    private void processWiFiList(List<ScanResult> scanResultList) {
        deviceList.clear();
        boolean shelly;
        for (ScanResult item : scanResultList) {
            // The SSID is trimmed, stripped of quotes and lower-cased before the Shelly pattern is
            // applied. For example, "Shellyplus1-A8032AB12345" becomes "shellyplus1-a8032ab12345".
            // It matches: the prefix shelly, anything, a hyphen, then 6 to 12 hex digits.
            String ssid = item.SSID.trim().replaceAll("\"", "").toLowerCase();
            shelly = ssid.matches("^shelly(.*?)-[0-9A-Fa-f]{6,12}$");
            // Networks with an empty name are skipped.
            if (ssid.length() == 0) {
                continue;
            }

            // frequency is in MHz, so below 2500 keeps only the 2.4 GHz band: 2437 stays and 5180
            // goes. The name test must equal showShellyDevices, so the two modes show disjoint
            // sets.
            if (item.frequency < 2500 && shelly == showShellyDevices) {
                // A BSSID seen twice in one scan keeps a single row, whose strength becomes the
                // later reading.
                DiscoveredBleDevice existing = findWiFiItem(item);
                if (existing == null) {
                    deviceList.add(new DiscoveredBleDevice(item, null).setSignalStrength(item.level));
                } else {
                    existing.setSignalStrength(item.level);
                }
            }
        }
        sortDevices();
    }

    /**
     * Returns a new list, so callers may change it without touching the adapter.
     */
    public List<DiscoveredBleDevice> getAllDevicesByType(DiscoveredBleDevice.DeviceType deviceType) {
        List<DiscoveredBleDevice> list = new ArrayList<>();
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getDeviceType() == deviceType) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Works on a copy so that removals do not disturb the outer loop over BLE devices. For each
     * BLE device, every Wi-Fi row with an equal name is removed and the BLE device is marked as
     * having a Wi-Fi equivalent. The flag is reset first so a true left from an earlier run does
     * not linger. Example: a BLE row and a Wi-Fi row both named "shellyplus1-abc123" leave only
     * the BLE row, with its flag set to true.
     */
    public void removeDuplicateDevices() {
        List<DiscoveredBleDevice> allDevices = new ArrayList<>(deviceList);
        List<DiscoveredBleDevice> allBleDevices = getAllDevicesByType(DiscoveredBleDevice.DeviceType.BLE);
        for (DiscoveredBleDevice bleDevice : allBleDevices) {
            bleDevice.setHasWiFiEquivalent(false);
            for (int i = 0; i < allDevices.size(); i++) {
                DiscoveredBleDevice dev = allDevices.get(i);
                if (dev.getDeviceType() == DiscoveredBleDevice.DeviceType.WIFI
                        && dev.getName().equals(bleDevice.getName())) {
                    bleDevice.setHasWiFiEquivalent(true);
                    Utils.logData("Removing WiFi device in favour of its BLE equivalent: " + dev.getName());
                    // by index, so the entry after it is not skipped
                    allDevices.remove(i--);
                }
            }
        }

        deviceList.clear();
        deviceList.addAll(allDevices);
        notifyDataSetChanged();
    }

    /**
     * Integer.compare with o2 before o1 sorts in descending order, strongest first: -40 dBm comes
     * before -70 dBm.
     */
    public void sortDevices() {
        deviceList.sort((o1, o2) -> (Integer.compare(o2.getSignalStrength(), o1.getSignalStrength())));
        notifyDataSetChanged();
    }

    public int getCount() {
        return deviceList.size();
    }

    public DiscoveredBleDevice getItem(int position) {
        return deviceList.get(position);
    }

    /**
     * Lookup by address, ignoring case. Returns null when absent.
     */
    public DiscoveredBleDevice getItem(String address) {
        for (DiscoveredBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Searches only Wi-Fi rows, matched by the exact BSSID string.
     */
    public DiscoveredBleDevice findWiFiItem(ScanResult scanResult) {
        for (DiscoveredBleDevice dev : deviceList) {
            if (dev.getDeviceType() == DiscoveredBleDevice.DeviceType.WIFI && dev.getAddress().equals(scanResult.BSSID)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match against rows of any type. Null entries and null names are
     * skipped.
     */
    public DiscoveredBleDevice findSSID(String ssid) {
        for (DiscoveredBleDevice dev : deviceList) {
            if (dev != null && dev.getName() != null && dev.getName().equals(ssid)) {
                return dev;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.wifi_list_item, viewGroup, false);

        DiscoveredBleDevice wiFiListItem = deviceList.get(position);
        // The highlight needs an exact address match with the selection.
        boolean selectedItem = mSelectedDevice != null && mSelectedDevice.getAddress().equals(wiFiListItem.getAddress());
        String ssid = wiFiListItem.getName();
        TextView textViewSSID = itemView.findViewById(R.id.wifiSSID);
        textViewSSID.setText(ssid);

        TextView textViewBSSID = itemView.findViewById(R.id.wifiBSSID);
        textViewBSSID.setText(wiFiListItem.getAddress().toUpperCase());

        ImageView imageViewRSSI = itemView.findViewById(R.id.wifiRSSI);
        ImageView imageViewHasWifi = itemView.findViewById(R.id.bleHasWifi);
        ImageView imageViewSecured = itemView.findViewById(R.id.locked);
        ImageView imageViewBatteryLevel = itemView.findViewById(R.id.batteryLevel);

        imageViewHasWifi.setVisibility(View.GONE);
        imageViewSecured.setVisibility((wiFiListItem.isAuthEnabled()) ? View.VISIBLE : View.GONE);
        imageViewRSSI.setImageResource(R.drawable.icon_bluetooth);

        // A negative battery level hides the icon. Otherwise the thresholds pick a drawable: 60
        // fails the <=25 and <=50 tests and passes <=75, giving battery_075.
        imageViewBatteryLevel.setVisibility((wiFiListItem.getBatteryLevel() >= 0) ? View.VISIBLE : View.GONE);
        if (wiFiListItem.getBatteryLevel() >= 0) {
            imageViewBatteryLevel.setImageResource((wiFiListItem.getBatteryLevel() <= 25) ? R.drawable.battery_025 : ((wiFiListItem.getBatteryLevel() <= 50) ? R.drawable.battery_050 : ((wiFiListItem.getBatteryLevel() <= 75) ? R.drawable.battery_075 : R.drawable.battery_100)));
        }

        CheckBox toggleCheckBox = itemView.findViewById(R.id.toggle);
        // The checked state is set before the listener is attached, so binding a row does not fire
        // deviceCheckedStateChanged.
        toggleCheckBox.setChecked(wiFiListItem.isChecked());
        toggleCheckBox.setOnCheckedChangeListener((compoundButton, selected) -> {
            wiFiListItem.setChecked(selected);
            itemView.setActivated(selected);
            if (null != onDeviceSelectedListener) {
                onDeviceSelectedListener.deviceCheckedStateChanged();
            }
        });
        // Checkboxes appear only in Shelly mode, and only when single selection is not enforced.
        toggleCheckBox.setVisibility(showShellyDevices && !singleDeviceSelectionOnly ? View.VISIBLE : View.GONE);

        itemView.setActivated(selectedItem);

        // Each tap target passes the position captured at bind time to deviceSelected.
        itemView.findViewById(R.id.wifiSSID).setOnClickListener(v -> {
            deviceSelected(position);
        });

        itemView.findViewById(R.id.wifiBSSID).setOnClickListener(v -> {
            deviceSelected(position);
        });

        imageViewRSSI.setOnClickListener(v -> {
            deviceSelected(position);
        });

        imageViewSecured.setOnClickListener(v -> {
            deviceSelected(position);
        });

        // The pulse runs once per update. The flag is cleared only when an animation is started,
        // so if one is already running the flag stays and a later draw starts the pulse.
        if (wiFiListItem.isJustUpdated()) {
            if (imageViewRSSI.getAnimation() == null || !imageViewRSSI.getAnimation().isInitialized()) {
                Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.pulse_once);
                imageViewRSSI.startAnimation(anim);
                wiFiListItem.setJustUpdated(false);
            }
        } else {
            // Rows with no pending update stop any pulse left over from earlier.
            imageViewRSSI.clearAnimation();
        }

        return itemView;
    }

    /**
     * A negative position means no row matched, and it only triggers noDeviceSelected. In Shelly
     * mode with at least one row checked, a tap toggles that row's checked flag instead of moving
     * the selection. Otherwise the tapped row becomes the selection and the listener is told.
     */
    private void deviceSelected(int position) {
        if (position < 0) {
            if (null != onDeviceSelectedListener) {
                onDeviceSelectedListener.noDeviceSelected();
            }
            return;
        }

        DiscoveredBleDevice discoveredDevice = deviceList.get(position);
        if (showShellyDevices && getSelectedDevicesCount() > 0) {
            discoveredDevice.setChecked(!discoveredDevice.isChecked());
            notifyDataSetChanged();
        } else {
            mSelectedDevice = discoveredDevice;
            if (null != onDeviceSelectedListener) {
                onDeviceSelectedListener.deviceSelected(discoveredDevice);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Counts checked rows only; the tapped selection is not included.
     */
    public int getSelectedDevicesCount() {
        int count = 0;
        for (DiscoveredBleDevice device : deviceList) {
            if (device.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first checked row in list order wins. With none checked, this falls back to the tapped
     * selection, which may be null.
     */
    public DiscoveredBleDevice getSingleSelectedDevice() {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).isChecked()) {
                return deviceList.get(i);
            }
        }

        return mSelectedDevice;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        onDeviceSelectedListener = listener;
    }

    public void setSingleDeviceSelectionOnly(boolean singleSelect) {
        singleDeviceSelectionOnly = singleSelect;
    }

    public void setDeviceFilter(String filter) {
        deviceFilter = filter;
    }

}
