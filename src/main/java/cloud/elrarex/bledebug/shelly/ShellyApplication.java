/*
 * Sets up process-wide state when the app starts and keeps a device-configuration catalog in step
 * with a server copy. onCreate creates the shared Volley queue first, records the screen
 * orientation and whether the build is debuggable, and loads the translator catalog. It also
 * stores the connectivity service and the internal files directory in static fields.
 * onConfigurationChanged keeps the orientation current for the two orientation checks.
 * updateDeviceConfig chains two GET requests through MyVolley and runs the caller's callback once
 * on each reply and error path of those requests.
 */
package cloud.elrarex.bledebug.shelly;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.Log;

import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.activities.MainActivity;
import cloud.elrarex.bledebug.helpers.DeviceDataTranslator;
import cloud.elrarex.bledebug.helpers.FileHelper;
import cloud.elrarex.bledebug.volley.MyVolley;

import java.io.File;

import org.json.JSONObject;

public class ShellyApplication extends Application {
    final String TAG = "ShellyCloud/App";
    public static boolean isDebuggable;
    public static int SCREEN_ORIENTATION;
    public static ConnectivityManager mConnectivityManager;

    public void onCreate() {
        super.onCreate();
        // Must come first: while the queue is null, every MyVolley request method returns without
        // sending anything and without calling any listener.
        MyVolley.init(getApplicationContext());
        SCREEN_ORIENTATION = getResources().getConfiguration().orientation;
        Log.e(TAG, "ShellyApplication::onCreate(), orientation: "+SCREEN_ORIENTATION);

        // Masks the manifest flags with FLAG_DEBUGGABLE; any non-zero result means a debuggable
        // build.
        isDebuggable =  (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        DeviceDataTranslator.init(getApplicationContext());

        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // updateDeviceConfig writes the downloaded catalog into this directory, so this has to be
        // set before that method is called.
        MainActivity.internalStorageDirectory = Utils.getFullFilesDirectory(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        Log.e(TAG, "ShellyApplication:onTerminate()");
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SCREEN_ORIENTATION = newConfig.orientation;
        Log.e(TAG, "ShellyApplication:onConfigurationChanged(), orientation: "+SCREEN_ORIENTATION);
    }

    /**
     * Both checks compare against the value last stored by onCreate or onConfigurationChanged, so
     * an undefined orientation makes both return false.
     */
    public static boolean isInLandscape() {
        return SCREEN_ORIENTATION == Configuration.ORIENTATION_LANDSCAPE;
    }
    public static boolean isInPortrait() {
        return SCREEN_ORIENTATION == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Asks the server for the current catalog version and downloads the full catalog only when
     * that version differs from the VERSION entry of the loaded catalog. The comparison ignores
     * case, so two versions that differ only in letter case count as equal. The callback may be
     * null. MyVolley sends a ShellyJsonRequest, which passes replies on whole, so isok and data
     * are read here from the top level.
     */
    public static void updateDeviceConfig(Context context, Runnable callback) {
        MyVolley.requestJSONObjectGET(context, "https://api.example/files/deviceConfig/getVersion.php",
                deviceInfoVersionResponse -> {
                    if (deviceInfoVersionResponse.optBoolean("isok")) {
                        JSONObject data = deviceInfoVersionResponse.optJSONObject("data");
                        if (data != null) {
                            String version = data.optString("version");
                            String currentVersion = DeviceDataTranslator.getTranslationData().optString("VERSION");
                            if (!version.equalsIgnoreCase(currentVersion)) {
                                Utils.logData("!!!DEVICE_CONFIG NEEDS TO BE UPDATED FROM "+currentVersion+" TO "+version+"!!!!!!!!!!!!!");
                                MyVolley.requestJSONObjectGET(context, "https://api.example/files/deviceConfig/device_config.json",
                                        deviceConfigResponse -> {
                                            // The new catalog is written before the translator is
                                            // re-initialised. A failed download still
                                            // re-initialises it, so on this branch the callback
                                            // always runs after a fresh init.
                                            FileHelper.writeToFile(new File(MainActivity.internalStorageDirectory, "device_config.json"), deviceConfigResponse.toString());
                                            DeviceDataTranslator.init(context);
                                            if (callback != null) callback.run();
                                        }, error -> {
                                            DeviceDataTranslator.init(context);
                                            if (callback != null) callback.run();
                                        }, false);
                            } else {
                                Utils.logData("!!!DEVICE_CONFIG NO UPDATE ("+currentVersion+")!");
                                if (callback != null) callback.run();
                            }
                            return;
                        }
                    }
                    // A reply without the ok flag or without data: nothing to compare, so the
                    // caller goes on with the catalog it has.
                    if (callback != null) callback.run();
                }, error -> {
                    if (callback != null) callback.run();
                }, false);
    }
}
