package cloud.elrarex.bledebug.helpers;

import android.content.Context;

import cloud.elrarex.bledebug.Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * Holds the device catalog: device_config.json in the app's files directory (stored there by
 * ShellyApplication.updateDeviceConfig), else the copy shipped in the assets.
 */
public class DeviceDataTranslator {
    private static JSONObject translationData = new JSONObject();

    public static void init(Context context) {
        File storedConfig = new File(Utils.getFullFilesDirectory(context), "device_config.json");
        try {
            translationData = new JSONObject(Utils.getFileContents(storedConfig));
        } catch (Exception e) {
            // No stored catalog, or one that does not parse: use the shipped one.
            try {
                translationData = new JSONObject(Utils.readAssetFile(context, "device_config.json"));
            } catch (Exception ex) {
                translationData = new JSONObject();
            }
        }
        Utils.logData("Device catalog loaded, VERSION " + translationData.optString("VERSION"));
    }

    public static JSONObject getTranslationData() {
        return translationData;
    }

    /**
     * The object under key (a model name, "modelIdentifiers" or "bleSensorReadings"); an empty
     * object when there is none.
     */
    public static JSONObject getTranslationObjectForDevice(String key) {
        return JsonHelper.nonNullJsonObject(translationData.optJSONObject(key));
    }
}
