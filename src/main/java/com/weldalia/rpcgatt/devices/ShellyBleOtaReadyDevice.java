/*
 * Runs a firmware update over BLE GATT for a device that exposes an OTA control characteristic and
 * an OTA data characteristic. After the service check, doYourMagic asks for a larger MTU.
 * onMtuChanged then sizes the chunks and reads the bootloader version, and that answer decides
 * whether a bootloader image is flashed first with acknowledged writes. Each image is sent the
 * same way: a start byte is written to control, chunks are streamed to data one per write
 * confirmation, and an end byte is written last. The confirmed end byte either finishes the job
 * or, after a bootloader flash, reconnects and reruns the whole sequence for the application
 * image.
 */
package com.weldalia.rpcgatt.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import cloud.elrarex.bledebug.Utils;

import com.weldalia.rpcgatt.BleUtils;
import com.weldalia.rpcgatt.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class ShellyBleOtaReadyDevice extends ShellyGattRpcDevice {
    //region // CONSTANTS

    public static final String SERVICE_UUID               = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public static final String UUID_OTA_CONTROL           = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public static final String UUID_OTA_DATA              = "984227f3-34fc-4045-a5d0-2c581f81a153";
    public static final String UUID_VERSION_BOOTLOADER    = "25f05c0a-e917-46e9-b2a5-aa2be1245afe";

    /**
     * Keys are the model name, a colon and the hex of the byte-reversed bootloader version,
     * compared whole in onDataReceived; a device whose key appears here has its bootloader flashed
     * before the application.
     */
    private final String[] unsupportedBootloaders = new String[] {"SBBT-002C:02010001"};

    /**
     * Single command bytes for the control characteristic; onCharacteristicWritten recognises
     * their echoes, 0 to start streaming chunks and 3 to close a phase.
     */
    public static final byte[] BYTE_OTA_START = new byte[]{0};
    public static final byte[] BYTE_OTA_END   = new byte[]{3};

    //endregion

    private BluetoothGattCharacteristic otaControlCH;
    private BluetoothGattCharacteristic otaDataCH;

    /**
     * Unsent tail of the image being flashed; each chunk is cut from its front. When it is empty,
     * streaming gives way to the end byte, and a failed control write retries the end byte instead
     * of the start byte.
     */
    private byte[] otaRemainingToWrite;
    /**
     * bootloaderWillBeUpdated selects the bootloader image and its labels for the current phase;
     * bootloaderJustUpdated, set when that phase ends, stops startOtaUpdate from resetting the
     * counters for the application phase that follows.
     */
    private boolean bootloaderWillBeUpdated       = false;
    private boolean bootloaderJustUpdated         = false;
    private byte[]  bootloaderUpdate              = new byte[0];
    private byte[]  applicationUpdate             = new byte[0];

    /**
     * Default chunk size, used until onMtuChanged replaces it from the negotiated MTU.
     */
    private int otaRealChunkSize            = 460;
    /**
     * Counts down once per chunk sent across both images; the progress value is otaTotalChunks
     * minus this count.
     */
    private int otaChunksRemainingToSend    = -1;
    private int otaTotalChunks              = 0;
    private int otaTotalBytesSent           = 0;
    private int otaFinishRetries            = 0;

    /**
     * Static, so the level outlives each device instance and carries into the next attempt; a
     * successful completion puts it back to 0.
     */
    private static int otaSlownessLevel     = 0;

    @Override
    public void cleanup() {
        // Empty arrays rather than null keep the length checks in prepareForOta and startOtaUpdate
        // valid; chunk size and counters are left as they are.
        applicationUpdate = new byte[0];
        bootloaderUpdate  = new byte[0];
        otaRemainingToWrite = new byte[0];
        bootloaderWillBeUpdated  = false;
        bootloaderJustUpdated    = false;

        BleUtils.logData(getClass().getSimpleName()+".class CLEANED UP!!", Log.DEBUG);

        super.cleanup();
    }

    @Override
    public boolean canYouManageThisService(BluetoothGattService service) {
        // The characteristics are kept as fields for the later writes, so this check must run
        // before doYourMagic.
        otaControlCH = service.getCharacteristic(UUID.fromString(UUID_OTA_CONTROL));
        otaDataCH    = service.getCharacteristic(UUID.fromString(UUID_OTA_DATA));

        return otaControlCH != null && otaDataCH != null;
    }

    @Override
    public void doYourMagic(BluetoothDevice device) {
        mDevice = device;

        BleUtils.logData("Working magic on device " + device.getName() + " (" + device.getAddress() + "), model " + mDeviceModel);

        // Failed control-write retries are counted per run, and this includes the rerun after a
        // bootloader flash.
        otaFinishRetries = 0;

        // Nothing else happens here; the update continues in onMtuChanged once the MTU request is
        // answered.
        mBleController.requestMTU(500);
    }

    private void startOtaUpdate() {
        // During the bootloader phase only the bootloader image is sent; the application image
        // waits for the rerun after reconnection.
        byte[] startData = bootloaderWillBeUpdated ? bootloaderUpdate : applicationUpdate;

        if(startData != null && startData.length > 0) {
            // Works on a copy, so cutting chunks off otaRemainingToWrite leaves the stored image
            // whole.
            otaRemainingToWrite = Arrays.copyOf(startData, startData.length);

            if(!bootloaderJustUpdated) {
                otaTotalBytesSent = 0;
                // The chunk total spans both images, so one progress bar covers the bootloader and
                // application phases. Each image is chunked on its own: for example, 1000 and 1100
                // bytes at a chunk size of 350 give ceil(1000 / 350) + ceil(1100 / 350) = 3 + 4 = 7.
                // Right after a bootloader flash this block is skipped, so the counters and
                // progress bar carry on rather than restart.
                otaTotalChunks = otaChunksRemainingToSend = (int) (Math.ceil(bootloaderUpdate.length / (float) otaRealChunkSize) + Math.ceil(applicationUpdate.length / (float) otaRealChunkSize));

                BleUtils.logData("OTA data: LB:" + bootloaderUpdate.length + ", LA:" + applicationUpdate.length + ", C:" + otaTotalChunks + ", S:" + otaRealChunkSize);

                mCallback.prepareProgressBar(
                        otaTotalChunks,
                        bootloaderWillBeUpdated ? 0 : bootloaderUpdate.length,
                        mContext.getString(R.string.label_Updating_device__s, mDevice.getAddress()),
                        mContext.getString(R.string.label_Preparing_update_)
                );
            }

            // No chunks are sent yet; streaming starts only when this write is confirmed in
            // onCharacteristicWritten.
            writeCharacteristic(otaControlCH, BYTE_OTA_START);

        } else {
            // Reached when the selected image is empty, for example in the bootloader phase with
            // no bootloader file.
            mCallback.magicFailed("NO_OTA_DATA");
        }
    }

    @Override
    public void onDataReceived(String characteristicUUID, byte[] data) {
        // A null callback also marks a run that was abandoned after the control-write retries ran
        // out.
        if(mCallback == null) {
            return;
        }

        BleUtils.logData("Data received from " + characteristicUUID + ": " + data.length);

        if(characteristicUUID.equalsIgnoreCase(UUID_VERSION_BOOTLOADER))
        {
            // The version bytes are reversed before hex conversion, so the key reads in the
            // opposite byte order from the raw characteristic value.
            byte[] bootloaderVersion = BleUtils.reverseArray(data);
            final String bootloaderHexString = Utils.bytesToHex(bootloaderVersion);
            final String searchForIt = mDeviceModel + ":" + bootloaderHexString;

            // The field is only ever set to true here. The match key is the model plus the hex of
            // the byte-reversed version.
            boolean unsupportedBootloader = Arrays.asList(unsupportedBootloaders).contains(searchForIt);

            BleUtils.logData("BOOTLOADER VERSION: " + bootloaderHexString + " (" + Utils.bytesToHex(bootloaderVersion, "-") + "). Will write " + (unsupportedBootloader ? "SLOWLY" : "with normal speed"));

            if(unsupportedBootloader) {
                bootloaderWillBeUpdated = true;

                // Matching devices get acknowledged writes, so each chunk waits for the device's
                // response; other devices use writes without response.
                otaDataCH.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // The bootloader flash ends with a deliberate disconnect and reconnect, and the
                // callback is told about it beforehand.
                mCallback.ignoreNextReconnectionWithDevice(mDevice.getAddress());

                mCallback.prepareOtaFileForBootloader(new DataPingPong() {
                    @Override
                    public void onDataReceived(byte[] data) {
                        // A null file becomes an empty one and prepareForOta still runs;
                        // startOtaUpdate then fails with NO_OTA_DATA because the bootloader image
                        // is empty.
                        bootloaderUpdate = data == null ? new byte[0] : data;

                        prepareForOta();
                    }
                });

            } else {
                otaDataCH.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                prepareForOta();
            }

        }
    }

    private void sendNextOtaChunk() {
        // The last chunk takes whatever is left: 1000 bytes at size 350 go out as 350, 350 and
        // 300.
        int chunkLength = Math.min(otaRealChunkSize, otaRemainingToWrite.length);
        byte[] nextChunk = new byte[chunkLength];
        System.arraycopy(otaRemainingToWrite, 0, nextChunk, 0, chunkLength);
        // Pre-decrement: with 7 chunks in total and 7 remaining, the first chunk lowers remaining
        // to 6 and reports progress 1.
        mCallback.updateProgressBar(
                otaTotalChunks - --otaChunksRemainingToSend,
                null
        );

        otaRemainingToWrite = Arrays.copyOfRange(otaRemainingToWrite, chunkLength, otaRemainingToWrite.length);

        writeCharacteristic(otaDataCH, nextChunk);
    }

    @Override
    public void onMtuChanged(int newMtu) {
        otaRealChunkSize = newMtu;
        // An MTU above 200 loses 150 bytes from the chunk size: MTU 500 gives 350, while MTU 185
        // loses the 3 bytes of a write's header and gives 182.
        otaRealChunkSize -= newMtu > 200 ? 150 : 3;

        BleUtils.logData("MTU changed to " + newMtu + ", chunk size: " + otaRealChunkSize + ", slowness level: " + otaSlownessLevel + ", starting update...");

        // If the service or its version characteristic is absent, the bootloader check is skipped
        // and the application is sent with writes without response.
        final BluetoothGattService bleDfuService = mBleController.getService(SERVICE_UUID);

        if(bleDfuService != null) {
            BluetoothGattCharacteristic versionCH = bleDfuService.getCharacteristic(UUID.fromString(UUID_VERSION_BOOTLOADER));

            if(versionCH != null) {
                // Returns here; the read result arrives in onDataReceived, which goes on to
                // prepareForOta.
                readCharacteristic(versionCH);
                return;
            }
        }

        otaDataCH.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        prepareForOta();
    }

    private void prepareForOta() {
        // After a bootloader flash the application image is still held, so the rerun starts at
        // once without asking for the file again.
        if(applicationUpdate != null && applicationUpdate.length > 0) {
            startOtaUpdate();

        } else {
            mCallback.prepareOtaFile(new DataPingPong() {
                @Override
                public void onDataReceived(byte[] data) {
                    applicationUpdate = data == null ? new byte[0] : data;

                    // Fails only when both images are empty; an empty application image with a
                    // bootloader image present still starts the bootloader phase.
                    if(applicationUpdate.length <= 0 && bootloaderUpdate.length <= 0) {
                        mCallback.magicFailed("No data to update with..");
                    } else {
                        startOtaUpdate();
                    }
                }
            });
        }
    }

    @Override
    public void onCharacteristicWritten(String characteristicUUID, byte[] dataBuffer) {
        if(UUID_OTA_CONTROL.equalsIgnoreCase(characteristicUUID))
        {
            // A confirmed end byte closes the current phase, and bootloaderWillBeUpdated tells
            // which phase that is.
            if(dataBuffer != null && dataBuffer.length == 1 && dataBuffer[0] == 3)
            {
                BleUtils.logData("UPDATE COMPLETE!");

                if(bootloaderWillBeUpdated) {
                    mCallback.deviceBootloaderUpdated(mDevice.getAddress());
                    bootloaderWillBeUpdated = false;
                    bootloaderJustUpdated   = true;
                    bootloaderUpdate = new byte[0];

                    // The device is reconnected after 2 seconds. Two seconds after that, the whole
                    // run restarts only if the current connection is to this same address;
                    // otherwise nothing more happens here.
                    mBleController.disconnect();

                    mHandler.postDelayed(() -> {
                        mBleController.connect(mDevice.getAddress());

                        mHandler.postDelayed(() -> {
                            if(mBleController.isConnected() &&
                                    mBleController.getCurrentGattConnection().getDevice().getAddress().equalsIgnoreCase(mDevice.getAddress())) {
                                doYourMagic(mDevice);
                            }
                        }, 2000);

                    }, 2000);

                } else {
                    mCallback.updateLoadingText(mContext.getString(R.string.label_Update_complete_), mContext.getString(R.string.label_Device__s_updated_successfully_, mDevice.getAddress()));

                    mCallback.deviceOtaUpdateCompleted(mDevice.getAddress());
                    // Clears the phase flag and the shared slowness level once the application is
                    // in place.
                    bootloaderJustUpdated = false;
                    otaSlownessLevel      = 0;
                    mCallback.magicDone(null);
                }

            } else if(dataBuffer != null && dataBuffer[0] == 0) {
                BleUtils.logData("OTA prepared. Will send data now to " + UUID_OTA_DATA + " ...");

                mCallback.updateLoadingText(
                        mContext.getString(bootloaderWillBeUpdated ? R.string.label_Updating_bootloader : R.string.label_Update_in_progress),
                        mContext.getString(bootloaderWillBeUpdated ? R.string.labeel_This_will_happen_only_once : R.string.label_Chunk_size__d_Please_wait_, otaRealChunkSize)
                );

                sendNextOtaChunk();
            }

        } else if(UUID_OTA_DATA.equalsIgnoreCase(characteristicUUID)) {
            // dataBuffer is the chunk just written, so this adds up the bytes whose writes were
            // confirmed.
            otaTotalBytesSent += dataBuffer.length;

            // Logs every 100th chunk and the last two: with 250 chunks, it logs chunks 100, 200,
            // 249 and 250.
            if((otaTotalChunks - otaChunksRemainingToSend) % 100 == 0 || otaChunksRemainingToSend <= 1) {
                // For a chunk shorter than 4 bytes, both previews hold the whole chunk.
                byte[] first = new byte[Math.min(4, dataBuffer.length)];
                byte[] last = new byte[Math.min(4, dataBuffer.length)];
                System.arraycopy(dataBuffer, 0, first, 0, first.length);
                System.arraycopy(dataBuffer, dataBuffer.length - last.length, last, 0, last.length);

                BleUtils.logData(String.format(
                        Locale.ENGLISH,
                        "Wrote chunk %04d / %04d (%03d bytes), [%s..%s], chunks remaining: %d",
                        otaTotalChunks - otaChunksRemainingToSend,
                        otaTotalChunks,
                        dataBuffer.length,
                        Utils.bytesToHex(first, "-"),
                        Utils.bytesToHex(last, "-"),
                        otaChunksRemainingToSend
                ));
            }

            // An empty remainder means this image is fully sent, so the end byte follows.
            if(otaRemainingToWrite.length > 0) {
                sendNextOtaChunk();

            } else {
                BleUtils.logData("OTA file uploaded successfully: " + otaTotalBytesSent + " bytes written. Finishing update...");

                mCallback.updateLoadingText(null, mContext.getString(R.string.label_Finishing_update_));

                writeCharacteristic(otaControlCH, BYTE_OTA_END);
            }
        }
    }

    @Override
    public void onCharacteristicNotWritten(String characteristicUUID, int error) {
        if(characteristicUUID.equalsIgnoreCase(UUID_OTA_CONTROL)) {
            // Status 133 on the control characteristic re-sends the byte that failed: the start
            // byte while the image is still unsent, else the end byte. After the retries run out,
            // the callback is nulled, so later data callbacks return early. The counter is reset
            // in doYourMagic.
            if (error == 133) {
                // Three re-sends happen before bailing out: the counter goes from 0 to 3, and the
                // fourth failure reaches this branch.
                if(otaFinishRetries >= 3) {
                    BleUtils.logData("Donkey yours truly bailing out...");
                    mCallback.magicFailed(mContext.getString(R.string.label_Failed_to_finish_update));
                    mCallback = null;
                } else {
                    BleUtils.logData("Ota control write failed, again, but I'm a donkey and will try again ("+otaFinishRetries+")!!");
                    writeCharacteristic(otaControlCH, otaRemainingToWrite.length > 0 ? BYTE_OTA_START : BYTE_OTA_END);
                    otaFinishRetries++;
                }

                return;
            }
        }

        // Any other status, and any failed data write, ends the run at once.
        BleUtils.logData("Failed to write characteristic " + characteristicUUID + " because " + error);
        mCallback.magicFailed(mContext.getString(R.string.label_Error_writing_to_characteristic__s_status__d, characteristicUUID, error));
    }

    /**
     * True only before the first slow-down; goSlowerNextTry raises the level with no upper bound,
     * so this turns false after one call.
     */
    public static boolean canGoSlower() {
        return otaSlownessLevel == 0;
    }

    /**
     * Only changes the static level; in this class the level is logged in onMtuChanged and reset
     * after a successful update.
     */
    public static void goSlowerNextTry() {
        otaSlownessLevel++;
        BleUtils.logData("OTA SLOWNESS LEVEL IS NOW " + otaSlownessLevel + "!!");
    }
}
