/*
 * Stand-in for the BLE devices the app works with, for Robolectric: a GBLE device (proprietary
 * GATT service, BTHome service data, plain or AES-CCM encrypted), a gen 2 device (JSON-RPC over
 * GATT) and a device in bootloader mode (advertising "OTA", taking a firmware image). It hands its
 * advertisements to the app's LE scan callbacks and answers the app's GATT requests and bonding
 * the way such a device does, doing the work from what the app writes.
 *
 * Bonding goes through the nested BondShadow, which a test declares:
 * @Config(shadows = FakeBleDevice.BondShadow.class)
 */
package cloud.elrarex.bledebug.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class FakeBleDevice {

    // GBLE service and its characteristics
    private static final UUID GBLE_SERVICE      = UUID.fromString("de8a5aac-a99b-c315-0c80-60d4cbb51225");
    private static final UUID CH_PASSKEY        = UUID.fromString("0ffb7104-860c-49ae-8989-1f946d5f6c03");
    private static final UUID CH_KEY            = UUID.fromString("eb0fb41b-af4b-4724-a6f9-974f55aba81a");
    private static final UUID CH_BEACON         = UUID.fromString("cb9e957e-952d-4761-a7e1-4416494a5bfa");
    private static final UUID CH_BL_ADDRESS     = UUID.fromString("00002a03-0000-1000-8000-00805f9b34fb");
    private static final UUID CH_TIME           = UUID.fromString("d56a3410-115e-41d1-945b-3a7f189966a1");
    private static final UUID CH_TOKEN_LO       = UUID.fromString("0c31d671-5262-4620-87f3-51851c367cec");
    private static final UUID CH_TOKEN_HI       = UUID.fromString("55bef871-f611-46f5-b498-7b9cc9759927");
    private static final UUID CH_FIND_ME        = UUID.fromString("5b026510-4088-c297-46d8-be6c736a087b");
    private static final UUID CH_BUZZER         = UUID.fromString("dd78bf35-7680-484e-ad86-1bc1e7738e14");
    private static final UUID CH_FACTORY_RESET  = UUID.fromString("b0a7e40f-2b87-49db-801c-eb3686a24bdb");
    // Device Information service
    private static final UUID INFO_SERVICE      = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID CH_FIRMWARE       = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    // OTA service: only the control characteristic in application mode, all three in bootloader mode
    private static final UUID OTA_SERVICE       = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private static final UUID CH_OTA_CONTROL    = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private static final UUID CH_OTA_DATA       = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    private static final UUID CH_OTA_VERSION    = UUID.fromString("25f05c0a-e917-46e9-b2a5-aa2be1245afe");
    // gen 2 RPC service
    private static final UUID RPC_SERVICE       = UUID.fromString("5f6d4f53-5f52-5043-5f53-56435f49445f");
    private static final UUID CH_RPC_TX         = UUID.fromString("5f6d4f53-5f52-5043-5f74-785f63746c5f");
    private static final UUID CH_RPC_RX         = UUID.fromString("5f6d4f53-5f52-5043-5f72-785f63746c5f");
    private static final UUID CH_RPC_DA         = UUID.fromString("5f6d4f53-5f52-5043-5f64-6174615f5f5f");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    /** Remote user terminated connection, the status a device's own disconnect arrives with. */
    private static final int STATUS_PEER_DISCONNECT = 19;
    /** The generic GATT error a refused write is answered with. */
    private static final int STATUS_GATT_ERROR = 133;
    private static final int MAX_MTU = 517;
    private static final long BOOT_MILLIS = 1000;
    /** How long after acknowledging a write the device starts a reboot the write asked for. */
    private static final long REBOOT_DELAY_MILLIS = 200;

    /** Devices by address (normal and bootloader), for the bond shadow. */
    private static final Map<String, FakeBleDevice> DEVICES = new HashMap<>();

    private final boolean gen2;
    private final String address;
    private final String bootloaderAddress;
    private final String name;
    private final int modelNumber;
    private final long defaultPasskey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final KeyPair tokenKeys;
    private final long bootTime = System.currentTimeMillis();
    private final int rpcNonce = (int) (System.currentTimeMillis() / 1000);

    private int flags;
    private byte[] readings = new byte[0];
    private byte[] key = new byte[16];
    private long passkey;
    private String password;
    private String firmware = "20230101/v1.0.0";
    private String firmwareAfterOta;
    private byte[] bootloaderVersion = {0x03, 0x00, 0x02, 0x02};
    private boolean bootloaderOutdated = false;
    private long clockOffset = 0;
    private boolean buzzerEnabled = true;
    private boolean beaconEnabled = false;
    private boolean ringing = false;
    private boolean inBootloader = false;
    private boolean booting = false;
    private boolean inRange = true;
    private int factoryResets = 0;
    private int maxMtu = MAX_MTU;
    private int otaEndFailures = 0;
    private int otaStartFailures = 0;
    private final List<UUID> lacking = new ArrayList<>();
    private String failingMethod;
    private int packetId = 0;
    private int counter = 0;
    private String token = "";
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private byte[] receivedImage;
    private byte[] receivedBootloader;
    // gen 2 RPC exchange
    private int rpcExpected = 0;
    private final ByteArrayOutputStream rpcRequest = new ByteArrayOutputStream();
    private byte[] rpcReply = new byte[0];
    private int rpcReplyOffset = 0;

    private final List<Link> links = new ArrayList<>();

    private FakeBleDevice(boolean gen2, String address, String name, int modelNumber) {
        this.gen2 = gen2;
        this.address = address.toUpperCase();
        this.name = name;
        this.modelNumber = modelNumber;
        this.flags = gen2 ? 0x05 : 0x01;     // discoverable, gen 2 also RPC over BLE
        byte[] mac = macBytes(this.address);
        mac[5]++;
        this.bootloaderAddress = hex(mac, ":");
        this.defaultPasskey = defaultPasskey(macBytes(this.address));
        this.passkey = defaultPasskey;
        this.firmwareAfterOta = firmware;
        for (int i = 0; i < key.length; i++) key[i] = (byte) (0x11 * (i + 1));
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp384r1"));
            tokenKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (String a : new String[]{this.address, bootloaderAddress}) {
            BluetoothDevice device = adapter.getRemoteDevice(a);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(a.equals(this.address) ? name : "OTA");
            shadow.setGattConnectionInterceptor(this::onNewGatt);
            DEVICES.put(a, this);
        }
    }

    /** A GBLE device (model number as it advertises it), unencrypted, with its default passkey. */
    public static FakeBleDevice gble(String address, String name, int modelNumber) {
        return new FakeBleDevice(false, address, name, modelNumber);
    }

    /** A gen 2 device answering JSON-RPC over GATT, without a password. */
    public static FakeBleDevice gen2(String address, String name, int modelNumber) {
        return new FakeBleDevice(true, address, name, modelNumber);
    }

    /** A GBLE device that is in bootloader mode: it advertises "OTA" under its bootloader address. */
    public static FakeBleDevice bootloader(String address, String name, int modelNumber) {
        FakeBleDevice device = new FakeBleDevice(false, address, name, modelNumber);
        device.inBootloader = true;
        return device;
    }

    /** BTHome objects (id, value, ...) advertised after the packet id, e.g. battery 0x01, 0x64. */
    public FakeBleDevice setReadings(byte... objects) {
        readings = objects.clone();
        return this;
    }

    /** The 16-byte AES key the device encrypts its readings with (and hands out on a read). */
    public FakeBleDevice setKey(byte[] key) {
        this.key = key.clone();
        return this;
    }

    /** The passkey for bonding; anything but the default passkey makes the device encrypted. */
    public FakeBleDevice setPasskey(long passkey) {
        this.passkey = passkey;
        return this;
    }

    /** gen 2: the device password (user "admin"); null for none. */
    public FakeBleDevice setPassword(String password) {
        this.password = password;
        return this;
    }

    /** The firmware version the device reports, and reports after an OTA update too. */
    public FakeBleDevice setFirmwareVersion(String version) {
        firmware = version;
        firmwareAfterOta = version;
        return this;
    }

    /** The firmware version the device reports after an OTA update. */
    public FakeBleDevice setFirmwareAfterOta(String version) {
        firmwareAfterOta = version;
        return this;
    }

    /**
     * Bootloader mode: the version bytes (as read from the version characteristic) of an outdated
     * bootloader; the first image uploaded then replaces the bootloader, not the application.
     */
    public FakeBleDevice setOutdatedBootloader(byte[] version) {
        bootloaderVersion = version.clone();
        bootloaderOutdated = true;
        return this;
    }

    /** The device's clock, as a unix timestamp. */
    public FakeBleDevice setClock(int unixTime) {
        clockOffset = unixTime - System.currentTimeMillis() / 1000;
        return this;
    }

    /**
     * The base flags advertised (bit 0 discoverable, bit 2 RPC); the auth and buzzer bits are added
     * from the device's state. 0 leaves the flags field out of the advertisement.
     */
    public FakeBleDevice setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /** Whether the phone is bonded with the device already. */
    public FakeBleDevice setBonded(boolean bonded) {
        BondShadow.of(this.address).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return this;
    }

    /** Whether the buzzer is on (advertised in the flags; find-me rings only with it on). */
    public FakeBleDevice setBuzzerEnabled(boolean enabled) {
        buzzerEnabled = enabled;
        return this;
    }

    /** The largest MTU the device grants. */
    public FakeBleDevice setMaxMtu(int mtu) {
        maxMtu = mtu;
        return this;
    }

    /** Bootloader mode: the next writes of the end byte (0x03 on OTA control) are refused with status 133. */
    public FakeBleDevice failOtaEnd(int times) {
        otaEndFailures = times;
        return this;
    }

    /** Bootloader mode: the next writes of the start byte (0x00 on OTA control) are refused with status 133. */
    public FakeBleDevice failOtaStart(int times) {
        otaStartFailures = times;
        return this;
    }

    /** The device's GATT profile lacks this characteristic. */
    public FakeBleDevice without(String characteristicUuid) {
        lacking.add(UUID.fromString(characteristicUuid));
        return this;
    }

    /** gen 2: calls of this method are answered with an invalid-argument error (-103). */
    public FakeBleDevice failRpc(String method) {
        failingMethod = method;
        return this;
    }

    /** Out of range the device neither advertises nor accepts connections. */
    public FakeBleDevice setInRange(boolean inRange) {
        this.inRange = inRange;
        if (inRange) handler.post(this::connectPending);
        else dropLinks();
        return this;
    }

    /** Sends one advertisement to the app's scan callbacks. */
    public void advertise() {
        if (!reachable(currentAddress())) return;
        final byte[] record = scanRecord(false);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(currentAddress());
        handler.post(() -> deliver(device, record));
    }

    /** The user presses the device's button: it stops ringing and advertises a new packet with a button press. */
    public void pressButton() {
        if (!reachable(currentAddress())) return;
        ringing = false;
        packetId = (packetId + 1) & 0xFF;
        final byte[] record = scanRecord(true);
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(currentAddress());
        handler.post(() -> deliver(device, record));
    }

    /** The user types a PIN into the system's pairing dialog. */
    public void enterPairingPin(String pin) {
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).setPin(pin.getBytes(StandardCharsets.UTF_8));
    }

    public String getAddress() { return address; }

    public String getBootloaderAddress() { return bootloaderAddress; }

    public long getPasskey() { return passkey; }

    public long getDefaultPasskey() { return defaultPasskey; }

    public boolean isEncrypted() { return passkey != defaultPasskey; }

    public boolean isBuzzerEnabled() { return buzzerEnabled; }

    public boolean isBeaconEnabled() { return beaconEnabled; }

    public boolean isRinging() { return ringing; }

    public boolean isBonded() { return BondShadow.of(address).bondState() == BluetoothDevice.BOND_BONDED; }

    public boolean isInBootloader() { return inBootloader; }

    public int getFactoryResets() { return factoryResets; }

    public int getClock() { return (int) (System.currentTimeMillis() / 1000 + clockOffset); }

    public String getFirmwareVersion() { return firmware; }

    /** The last application image received in bootloader mode (null before any). */
    public byte[] getReceivedImage() { return receivedImage; }

    /** The bootloader image received while the bootloader was outdated (null before any). */
    public byte[] getReceivedBootloader() { return receivedBootloader; }

    /* ------------------------------------------------------------------------------------------
     *  Advertising
     * ---------------------------------------------------------------------------------------- */

    private String currentAddress() {
        return inBootloader ? bootloaderAddress : address;
    }

    private boolean reachable(String a) {
        return inRange && !booting && currentAddress().equalsIgnoreCase(a);
    }

    private void deliver(BluetoothDevice device, byte[] record) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        // Every advertisement is given a fixed RSSI of -60, while a real scan reports the signal
        // strength it measured.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        // Every registered callback gets every advertisement as an all-matches result, whatever
        // filters and settings the scan was started with, while a real scanner applies the scan's
        // ScanFilters.
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] scanRecord(boolean buttonPressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        adStructure(out, 0x01, new byte[]{0x06});
        ByteArrayOutputStream mfd = new ByteArrayOutputStream();
        mfd.write(0xA9);
        mfd.write(0x0B);
        if (!inBootloader && flags != 0) {
            int advertisedFlags = flags;
            if (gen2 ? password != null : isEncrypted()) advertisedFlags |= 0x02;
            if (!gen2 && buzzerEnabled) advertisedFlags |= 0x08;
            mfd.write(0x01);
            mfd.write(advertisedFlags & 0xFF);
            mfd.write((advertisedFlags >> 8) & 0xFF);
        }
        mfd.write(0x0A);
        mfd.writeBytes(macBytes(currentAddress()));
        mfd.write(0x0B);
        mfd.write(modelNumber & 0xFF);
        mfd.write((modelNumber >> 8) & 0xFF);
        adStructure(out, 0xFF, mfd.toByteArray());
        if (!gen2 && !inBootloader) adStructure(out, 0x16, serviceData(buttonPressed));
        adStructure(out, 0x09, (inBootloader ? "OTA" : name).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void adStructure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.writeBytes(data);
    }

    /** BTHome v2 service data: UUID 0xFCD2 (little-endian), device info byte, objects. */
    private byte[] serviceData(boolean buttonPressed) {
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        objects.write(0x00);
        objects.write(packetId);
        objects.writeBytes(readings);
        if (buttonPressed) {
            objects.write(0x3A);
            objects.write(0x01);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xD2);
        out.write(0xFC);
        if (!isEncrypted()) {
            out.write(0x40);
            out.writeBytes(objects.toByteArray());
            return out.toByteArray();
        }
        out.write(0x41);
        counter++;
        byte[] count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(counter).array();
        ByteArrayOutputStream nonce = new ByteArrayOutputStream();
        nonce.writeBytes(macBytes(address));
        nonce.writeBytes(Arrays.copyOf(out.toByteArray(), 3));
        nonce.writeBytes(count);
        byte[] plain = objects.toByteArray();
        CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(true, new AEADParameters(new KeyParameter(key), 32, nonce.toByteArray()));
        byte[] sealed = new byte[cipher.getOutputSize(plain.length)];
        try {
            int length = cipher.processBytes(plain, 0, plain.length, sealed, 0);
            cipher.doFinal(sealed, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        out.write(sealed, 0, plain.length);
        out.writeBytes(count);
        out.write(sealed, plain.length, 4);
        return out.toByteArray();
    }

    /* ------------------------------------------------------------------------------------------
     *  GATT
     * ---------------------------------------------------------------------------------------- */

    /** Runs inside the app's connectGatt: takes the app's callback over; the connection comes later. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(link);
        handler.post(this::connectPending);
    }

    private void connectPending() {
        for (Link link : new ArrayList<>(links)) {
            if (link.shadow.isClosed()) {
                links.remove(link);
            } else if (!link.shadow.isConnected() && reachable(link.address)) {
                for (BluetoothGattService service : profile()) link.shadow.addDiscoverableService(service);
                link.shadow.notifyConnection(link.address);
            }
        }
    }

    /** The device ends its connections (reboot, out of range); attempts still pending stay pending. */
    private void dropLinks() {
        for (Link link : new ArrayList<>(links)) {
            if (link.shadow.isConnected()) {
                link.disconnectStatus = STATUS_PEER_DISCONNECT;
                link.shadow.notifyDisconnection(link.address);
            }
        }
    }

    /** Disconnects, applies the change, and after booting advertises once and takes pending connections. */
    private void reboot(Runnable change) {
        dropLinks();
        if (change != null) change.run();
        booting = true;
        handler.postDelayed(() -> {
            booting = false;
            advertise();
            connectPending();
        }, BOOT_MILLIS);
    }

    private List<BluetoothGattService> profile() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (inBootloader) {
            services.add(service(OTA_SERVICE, CH_OTA_CONTROL, WRITE, CH_OTA_DATA, WRITE | WRITE_NR, CH_OTA_VERSION, READ));
        } else if (gen2) {
            services.add(service(RPC_SERVICE, CH_RPC_TX, WRITE, CH_RPC_RX, READ, CH_RPC_DA, READ | WRITE));
        } else {
            services.add(service(GBLE_SERVICE, CH_PASSKEY, WRITE, CH_KEY, READ, CH_BEACON, READ | WRITE,
                    CH_BL_ADDRESS, READ, CH_TIME, READ | WRITE, CH_TOKEN_LO, READ, CH_TOKEN_HI, READ,
                    CH_FIND_ME, WRITE, CH_BUZZER, READ | WRITE, CH_FACTORY_RESET, WRITE));
            services.add(service(INFO_SERVICE, CH_FIRMWARE, READ));
            services.add(service(OTA_SERVICE, CH_OTA_CONTROL, WRITE));
        }
        for (BluetoothGattService service : services) service.getCharacteristics().removeIf(c -> lacking.contains(c.getUuid()));
        return services;
    }

    /** A service from pairs of characteristic UUID and properties. */
    private static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // the shadow answers no read of a characteristic without a value
            characteristic.setValue(new byte[0]);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The device's answer to a read. */
    private byte[] read(Link link, UUID uuid) {
        if (uuid.equals(CH_KEY)) return key.clone();
        if (uuid.equals(CH_BEACON)) return new byte[]{(byte) (beaconEnabled ? 1 : 0)};
        if (uuid.equals(CH_BUZZER)) return new byte[]{(byte) (buzzerEnabled ? 1 : 0)};
        if (uuid.equals(CH_BL_ADDRESS)) return reverse(macBytes(bootloaderAddress));
        if (uuid.equals(CH_TIME)) return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(getClock()).array();
        if (uuid.equals(CH_FIRMWARE)) return firmware.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(CH_OTA_VERSION)) return bootloaderVersion.clone();
        if (uuid.equals(CH_TOKEN_LO)) {
            token = provisioningToken();
            return token.substring(0, token.length() / 2).getBytes(StandardCharsets.UTF_8);
        }
        if (uuid.equals(CH_TOKEN_HI)) return token.substring(token.length() / 2).getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(CH_RPC_RX)) return ByteBuffer.allocate(4).putInt(rpcReply.length - rpcReplyOffset).array();
        if (uuid.equals(CH_RPC_DA)) {
            int length = Math.min(rpcReply.length - rpcReplyOffset, link.mtu - 3);
            byte[] chunk = Arrays.copyOfRange(rpcReply, rpcReplyOffset, rpcReplyOffset + length);
            rpcReplyOffset += length;
            return chunk;
        }
        return new byte[0];
    }

    /** Whether the device refuses this write (an end or start byte while failOtaEnd or failOtaStart lasts). */
    private boolean refused(UUID uuid, byte[] value) {
        if (!inBootloader || !uuid.equals(CH_OTA_CONTROL) || value.length == 0) return false;
        if (value[0] == 0x03 && otaEndFailures > 0) {
            otaEndFailures--;
            return true;
        }
        if (value[0] == 0x00 && otaStartFailures > 0) {
            otaStartFailures--;
            return true;
        }
        return false;
    }

    /** Does the device's work for a write; returns what follows the acknowledgement, or null. */
    private Runnable write(UUID uuid, byte[] value) {
        if (uuid.equals(CH_PASSKEY) && value.length == 4) {
            passkey = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            return () -> reboot(null);
        }
        if (uuid.equals(CH_BEACON) && value.length > 0) beaconEnabled = value[0] == 1;
        else if (uuid.equals(CH_BUZZER) && value.length > 0) buzzerEnabled = value[0] == 1;
        else if (uuid.equals(CH_FIND_ME) && value.length > 0) ringing = value[0] == 1 && buzzerEnabled;
        else if (uuid.equals(CH_TIME) && value.length == 4) setClock(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt());
        else if (uuid.equals(CH_FACTORY_RESET) && value.length > 0 && value[0] == 0x03) {
            factoryResets++;
            passkey = defaultPasskey;
            buzzerEnabled = true;
            beaconEnabled = false;
            ringing = false;
            return () -> reboot(null);
        } else if (uuid.equals(CH_OTA_CONTROL) && value.length > 0) {
            if (!inBootloader) {
                if (value[0] == 0x00) return () -> reboot(() -> inBootloader = true);
            } else if (value[0] == 0x00) {
                upload.reset();
            } else if (value[0] == 0x03) {
                final byte[] image = upload.toByteArray();
                if (bootloaderOutdated) {
                    return () -> reboot(() -> {
                        receivedBootloader = image;
                        bootloaderVersion = new byte[]{0x03, 0x00, 0x02, 0x02};
                        bootloaderOutdated = false;
                    });
                }
                return () -> reboot(() -> {
                    receivedImage = image;
                    firmware = firmwareAfterOta;
                    inBootloader = false;
                });
            }
        } else if (uuid.equals(CH_OTA_DATA)) {
            upload.writeBytes(value);
        } else if (uuid.equals(CH_RPC_TX) && value.length == 4) {
            rpcExpected = ByteBuffer.wrap(value).getInt();
            rpcRequest.reset();
        } else if (uuid.equals(CH_RPC_DA)) {
            rpcRequest.writeBytes(value);
            if (rpcRequest.size() >= rpcExpected) {
                rpcReply = rpc(rpcRequest.toByteArray()).toString().getBytes(StandardCharsets.UTF_8);
                rpcReplyOffset = 0;
                rpcRequest.reset();
            }
        }
        return null;
    }

    /**
     * Stands between the shadow and the app's callback: the shadow calls it inside the app's GATT
     * calls; it does the device's work there and posts the app's callback to the main looper.
     * Like the platform it takes one characteristic read or write at a time and drops the rest.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final String address;
        int mtu = 23;
        boolean busy = false;
        int disconnectStatus = 0;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.address = gatt.getDevice().getAddress();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            final int reported = (newState == BluetoothProfile.STATE_DISCONNECTED && disconnectStatus != 0) ? disconnectStatus : status;
            disconnectStatus = 0;
            busy = false;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) links.remove(this);
            // The app's callback runs on the main looper here. The platform, when connectGatt was
            // given no handler, calls BluetoothGattCallback on a binder thread.
            handler.post(() -> app.onConnectionStateChange(gatt, reported, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, maxMtu);
            final int negotiated = mtu;
            handler.post(() -> app.onMtuChanged(gatt, negotiated, BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (busy || !shadow.isConnected()) return;
            busy = true;
            final byte[] value = read(this, characteristic.getUuid());
            handler.post(() -> {
                busy = false;
                characteristic.setValue(value);
                app.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (busy || !shadow.isConnected()) return;
            busy = true;
            // a write without response carries MTU - 3 bytes at most: the rest is lost
            final byte[] value = characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    ? Arrays.copyOf(characteristic.getValue(), Math.min(characteristic.getValue().length, mtu - 3))
                    : characteristic.getValue().clone();
            final int result = refused(characteristic.getUuid(), value) ? STATUS_GATT_ERROR : BluetoothGatt.GATT_SUCCESS;
            Runnable after = result == BluetoothGatt.GATT_SUCCESS ? write(characteristic.getUuid(), value) : null;
            handler.post(() -> {
                busy = false;
                characteristic.setValue(value);
                app.onCharacteristicWrite(gatt, characteristic, result);
            });
            if (after != null) handler.postDelayed(after, REBOOT_DELAY_MILLIS);
        }
    }

    /* ------------------------------------------------------------------------------------------
     *  gen 2 JSON-RPC
     * ---------------------------------------------------------------------------------------- */

    private String id() {
        return name.toLowerCase();
    }

    private JSONObject rpc(byte[] body) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String method = request.getString("method");
            reply.put("id", request.opt("id")).put("src", id()).put("dst", request.optString("src"));
            if (password != null && !"Shelly.GetDeviceInfo".equals(method) && !authorised(request.optJSONObject("auth"))) {
                JSONObject challenge = new JSONObject()
                        .put("auth_type", "digest")
                        .put("nonce", rpcNonce)
                        .put("nc", 1)
                        .put("realm", id())
                        .put("algorithm", "SHA-256");
                return reply.put("error", new JSONObject().put("code", 401).put("message", challenge.toString()));
            }
            if (method.equals(failingMethod)) {
                return reply.put("error", new JSONObject().put("code", -103).put("message", "Invalid argument"));
            }
            String mac = address.replace(":", "");
            switch (method) {
                case "Shelly.GetDeviceInfo":
                    return reply.put("result", new JSONObject()
                            .put("name", JSONObject.NULL)
                            .put("id", id())
                            .put("mac", mac)
                            .put("slot", 1)
                            .put("model", String.valueOf(modelNumber))
                            .put("gen", 2)
                            .put("fw_id", firmware)
                            .put("ver", firmware.substring(firmware.indexOf('/') + 1).replaceFirst("^v", ""))
                            .put("app", name.split("-")[0].replaceFirst("^Shelly", ""))
                            .put("auth_en", password != null)
                            .put("auth_domain", password != null ? id() : JSONObject.NULL));
                case "Shelly.GetConfig":
                    return reply.put("result", new JSONObject()
                            .put("ble", new JSONObject().put("enable", true).put("rpc", new JSONObject().put("enable", true)))
                            .put("cloud", new JSONObject().put("enable", false))
                            .put("sys", new JSONObject().put("device", new JSONObject()
                                    .put("name", JSONObject.NULL)
                                    .put("mac", mac)
                                    .put("fw_id", firmware)
                                    .put("discoverable", (flags & 0x01) != 0)))
                            .put("wifi", new JSONObject()
                                    .put("ap", new JSONObject().put("ssid", id()).put("is_open", true).put("enable", true))
                                    .put("sta", new JSONObject().put("ssid", JSONObject.NULL).put("is_open", true).put("enable", false))));
                case "Shelly.GetStatus":
                    return reply.put("result", new JSONObject()
                            .put("ble", new JSONObject())
                            .put("cloud", new JSONObject().put("connected", false))
                            .put("sys", new JSONObject()
                                    .put("mac", mac)
                                    .put("restart_required", false)
                                    .put("unixtime", getClock())
                                    .put("uptime", (System.currentTimeMillis() - bootTime) / 1000)
                                    .put("available_updates", new JSONObject()))
                            .put("wifi", new JSONObject()
                                    .put("sta_ip", JSONObject.NULL)
                                    .put("status", "disconnected")
                                    .put("ssid", JSONObject.NULL)
                                    .put("rssi", 0)));
                default:
                    return reply.put("error", new JSONObject().put("code", 404).put("message", "No handler for " + method));
            }
        } catch (Exception e) {
            try {
                return reply.put("error", new JSONObject().put("code", 400).put("message", "Bad request: " + e.getMessage()));
            } catch (Exception ignored) {
                return reply;
            }
        }
    }

    /** Digest check: response = sha256(ha1:nonce:nc:cnonce:auth:ha2), ha1 = sha256(admin:realm:password). */
    private boolean authorised(JSONObject auth) {
        if (auth == null) return false;
        String ha1 = sha256("admin:" + id() + ":" + password);
        String ha2 = sha256("dummy_method:dummy_uri");
        String expected = sha256(ha1 + ":" + rpcNonce + ":" + auth.optString("nc") + ":" + auth.optString("cnonce") + ":auth:" + ha2);
        return "admin".equals(auth.optString("username"))
                && id().equals(auth.optString("realm"))
                && String.valueOf(rpcNonce).equals(auth.optString("nonce"))
                && expected.equals(auth.optString("response"));
    }

    /* ------------------------------------------------------------------------------------------
     *  Helpers
     * ---------------------------------------------------------------------------------------- */

    /** A JWT signed with the stand-in's own key (so it cannot pass the maker's verification). */
    private String provisioningToken() {
        long now = System.currentTimeMillis();
        return JWT.create()
                .withIssuer("device")
                .withSubject(address.replace(":", ""))
                .withClaim("model", modelNumber)
                .withIssuedAt(new Date(now))
                .withExpiresAt(new Date(now + 3600_000L))
                .sign(Algorithm.ECDSA384((ECPublicKey) tokenKeys.getPublic(), (ECPrivateKey) tokenKeys.getPrivate()));
    }

    /** Default passkey: SHA-256 of the reversed MAC, first 4 bytes little-endian, modulo 1000000. */
    private static long defaultPasskey(byte[] mac) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(reverse(mac));
            long value = (hash[0] & 0xFFL) | (hash[1] & 0xFFL) << 8 | (hash[2] & 0xFFL) << 16 | (hash[3] & 0xFFL) << 24;
            return value % 1000000L;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)), "").toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] macBytes(String address) {
        String[] parts = address.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return mac;
    }

    private static String hex(byte[] bytes, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) text.append(separator);
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private boolean checkPin(byte[] pin) {
        try {
            return Long.parseLong(new String(pin, StandardCharsets.UTF_8).trim()) == passkey;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /* ------------------------------------------------------------------------------------------
     *  Bonding
     * ---------------------------------------------------------------------------------------- */

    /**
     * The system's side of bonding with a stand-in device: createBond sends the pairing request,
     * a PIN set with setPin (by the app, or the user in the system dialog) is checked against the
     * device's passkey, and the bond state changes are broadcast; removeBond drops the bond.
     */
    @Implements(BluetoothDevice.class)
    public static class BondShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;
        private boolean pairing = false;

        static BondShadow of(String address) {
            return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }

        int bondState() {
            return getBondState();
        }

        @Implementation
        protected boolean createBond() {
            FakeBleDevice fake = DEVICES.get(device.getAddress());
            if (fake == null) return super.createBond();
            if (getBondState() == BluetoothDevice.BOND_BONDED || !fake.reachable(device.getAddress())) return false;
            pairing = true;
            fake.post(() -> {
                bondStateChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
                Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
                RuntimeEnvironment.getApplication().sendBroadcast(request);
            });
            return true;
        }

        @Implementation
        protected boolean setPin(byte[] pin) {
            super.setPin(pin);
            FakeBleDevice fake = DEVICES.get(device.getAddress());
            if (fake == null || !pairing) return true;
            pairing = false;
            final boolean accepted = fake.checkPin(pin);
            fake.post(() -> bondStateChanged(BluetoothDevice.BOND_BONDING, accepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
            return true;
        }

        @Implementation
        protected boolean removeBond() {
            FakeBleDevice fake = DEVICES.get(device.getAddress());
            if (fake == null) return super.removeBond();
            if (getBondState() != BluetoothDevice.BOND_BONDED) return false;
            fake.post(() -> bondStateChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE));
            return true;
        }

        private void bondStateChanged(int previous, int state) {
            setBondState(state);
            Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            RuntimeEnvironment.getApplication().sendBroadcast(changed);
        }

        @Resetter
        public static void reset() {
            ShadowBluetoothDevice.reset();
            DEVICES.clear();
        }
    }
}
