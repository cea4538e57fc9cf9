package cloud.elrarex.bledebug.activities;

import java.io.File;

/**
 * The app's main (launcher) activity: the device discovery screen, plus the app's files
 * directory set by ShellyApplication.
 */
public class MainActivity extends DiscoverBleDevice {
    public static File internalStorageDirectory;
}
