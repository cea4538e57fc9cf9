package cloud.elrarex.bledebug;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StyleRes;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.bledebug.helpers.JsonHelper;
import cloud.elrarex.bledebug.helpers.LogDetails;
import cloud.elrarex.bledebug.helpers.SingleItemSelectorListAdapter;
import cloud.elrarex.bledebug.shelly.ShellyApplication;

import com.weldalia.rpcgatt.BleUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "BooleanMethodIsAlwaysInverted", "unused", "RedundantSuppression"})
public class Utils
{

    // Resizing dimension limiting.
    public static final int IMAGE_DIMENSION_LIMIT = 1024;


    // Widget layout debugging switch
    public static final boolean debugWidgetLayouts = false;

    // Manufacturer ID expected at the start of Shelly BLE manufacturer data
    private static final int SHELLY_BLE_MFD_ID = 0xBA9;

    // Permission request codes
    public static final int allowBarCodeScan = 100;
    public static final int allowBleScanning = 101;
    public static final int allowBluetoothInclusion = 102;
    public static final int allowDownload = 103;
    public static final int allowFindBleDevices = 104;
    public static final int allowGeolocation = 105;
    public static final int allowGetCurrentWifi = 106;
    public static final int allowInclusion = 107;
    public static final int allowNotifications = 108;
    public static final int allowPicture = 109;
    public static final int allowWifiChange = 110;
    public static final int allowWifiList = 111;

    // Discovery timing parameters, in milliseconds
    public static final int discoveryTimeout = 10000;
    public static final int discoveryInterval = 20000;
    public static final int discoveryLifeTime = 70000;

    // Base urls
    public static String baseUrl = "https://web.example";
    public static String oauthUrl = "https://oauth.example";


    /**
     * Return formatted date/time
     *
     * @param d      Date to format into string
     * @param format Format for output
     * @return String date representation according to input format.
     */
    public static String formatDate(Date d, String format)
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps month and day names in English whatever the phone's language is.
        // The device's default time zone applies.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(d);
    }

    /**
     * Return a formatted representation of a date/time
     *
     * @param ms     Date/time as an unix epoch (ms based)
     * @param format Format for output
     * @return String date representation according to input format.
     */
    @SuppressWarnings("SameParameterValue")
    public static String formatDate(long ms, String format)
    {
        Date d = new Date(ms);
        return formatDate(d, format);
    }

    /**
     * Retrieve a formatted date as a string. The date is formatted as follows:
     * <p>
     * yyyy-MM-dd HH:mm:ss
     *
     * @param ms Date to format, as unix epoch
     * @return String formatted as date and time
     */
    public static String formatDateTime(long ms)
    {
        return formatDate(ms, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Retrieve a formatted date as a string. The date is formatted as follows:
     * <p>
     * yyyy-MM-dd
     *
     * @param ms Date to format, as unix epoch
     * @return String formatted as date only
     */
    public static String formatDate(long ms)
    {
        return formatDate(ms, "yyyy-MM-dd");
    }

    /**
     * Retrieve a formatted time as a string. The time is formatted as follows:
     * <p>
     * HH:mm:ss
     *
     * @param ms Time to format, as unix epoch
     * @return String formatted as time only, ex: 11:05:20
     */
    public static String formatTime(long ms)
    {
        return formatDate(ms, "HH:mm:ss");
    }
    public static String formatTime(Date d)
    {
        return formatDate(d, "HH:mm:ss");
    }

    public static String readAssetFile(Context ctx, String filename)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open(filename), StandardCharsets.UTF_8)))
            {
                String line;
                // Line breaks are not kept; the lines of the asset are joined with nothing between
                // them. A failed read returns "".
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }
        } catch (IOException e)
        {
            logData("Failed opening asset " + filename + ": " + e.getMessage());
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    public static byte[] readAssetFileBytes(Context ctx, String filename)
    {
        byte[] retval;
        try (InputStream is = ctx.getAssets().open(filename))
        {
            byte[] buffer = new byte[8192];
            int read;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // The asset is copied in 8 KB chunks. On failure an empty array is returned, never
            // null.
            while ((read = is.read(buffer)) != -1)
            {
                output.write(buffer, 0, read);
            }
            retval = output.toByteArray();
        } catch (IOException e)
        {
            logData("Failed opening asset " + filename + ": " + e.getMessage());
            e.printStackTrace();
            retval = new byte[]{};
        }
        return retval;
    }

    public static boolean shouldDebugWidgetLayouts()
    {
        return ShellyApplication.isDebuggable && debugWidgetLayouts;
    }

    /**
     * Check to see if the app is connected to any network
     *
     * @param context Activity context
     * @return true if the active network is connected
     */

    public static boolean isConnectedToAnyNetwork(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isConnectedToShellyWifi(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            try
            {
                // The first interface that is up and has an address containing "192.168.33."
                // counts as a match. Socket errors are logged and lead to false.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                if (interfaces != null)
                {
                    while (interfaces.hasMoreElements())
                    {
                        NetworkInterface n = interfaces.nextElement();
                        if (n.isUp())
                        {
                            Enumeration<InetAddress> addrs = n.getInetAddresses();
                            if (addrs != null)
                            {
                                while (addrs.hasMoreElements())
                                {
                                    InetAddress a = addrs.nextElement();
                                    String s = a.getHostAddress();
                                    if (s != null && s.contains("192.168.33."))
                                    {
                                        logData("!!!! FOUND INTERFACE " + n.getDisplayName() + " with IP " + a.getHostAddress() + " !!!!");
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SocketException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    // This uses the same interface scan as isConnectedToShellyWifi, but returns the matching
    // address, or "" when none is found.
    public static String getShellyIpAddress(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            try
            {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                if (interfaces != null)
                {
                    while (interfaces.hasMoreElements())
                    {
                        NetworkInterface n = interfaces.nextElement();
                        if (n.isUp())
                        {
                            Enumeration<InetAddress> addrs = n.getInetAddresses();
                            if (addrs != null)
                            {
                                while (addrs.hasMoreElements())
                                {
                                    InetAddress a = addrs.nextElement();
                                    Utils.logData("Inet address: " + a.getHostAddress());
                                    String s = a.getHostAddress();
                                    if (s != null && s.contains("192.168.33."))
                                    {
                                        logData("!!!! FOUND INTERFACE " + n.getDisplayName() + " with IP " + a.getHostAddress() + " !!!!");
                                        return a.getHostAddress();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SocketException e)
            {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * Returns true if the active network is a connected Wi-Fi network.
     *
     * @param context Activity context
     * @return True if the active network is connected Wi-Fi.
     */

    public static boolean isConnectedToWifi(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected());
        }
        return false;
    }

    public static boolean isMobileDataEnabled(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        for (Network network : cm.getAllNetworks())
        {
            logData("Testing network " + network.toString());
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            LinkProperties lp = cm.getLinkProperties(network);
            // Check capabilities
            if (caps != null)
            {
                logData("Checking network capabilities: " + caps);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    // There is at least one cellular connection
                    return true;
                }
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_MMS) || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOTA) || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_IMS) || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_DUN))
                {
                    return true;
                }
            }

            if (lp != null)
            {
                logData("Link: " + lp);
                logData("ifName: " + lp.getInterfaceName());
            }
        }

        return false;
    }

    public static String getDeviceName()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // A model name that already starts with the manufacturer is used on its own, so the
        // manufacturer is not repeated.
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }

        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }

        // Only the first character is uppercased; the rest of the string is left as it is.
        return Character.toUpperCase(first) + s.substring(1);
    }

    public static String getDeviceId(Context c)
    {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getStringFromInputStream(InputStream stream)
    {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(stream));
            // Line breaks are dropped, as in readAssetFile. On an IOException, the text read up to
            // that point is returned.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Check to see if an Intent has a valid activity handler
     *
     * @param context Activity context
     * @param intent  Built Intent to check against
     * @return true if at least one activity can respond to this intent
     */
    public static boolean activityExists(final Context context, final Intent intent)
    {
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static void showAdvancedWifiIfAvailable(Context c)
    {
        Intent wifiDetailsIntent = new Intent("android.settings.WIFI_IP_SETTINGS");
        if (activityExists(c, wifiDetailsIntent))
        {
            c.startActivity(wifiDetailsIntent);
        }
    }

    /**
     * Logs debugging data through Log.e(), prefixed with the caller details.
     *
     * @param msg         Message to log
     * @param callerLevel Stack level of the caller to report
     */
    public static void logWithCaller(String msg, int callerLevel)
    {
        LogDetails ld = new LogDetails();
        String showFrom = ld.getDetails(callerLevel);

        Log.e("ShellyBLEDebug", "(" + showFrom + ") -> " + msg);
    }

    public static void logData(String msg)
    {
        // Caller level 2 reports the method that called logData. Helpers that log on behalf of
        // their own caller pass 3.
        logWithCaller(msg, 2);
    }

    public static void logData(String msg, int callerLevel)
    {
        logWithCaller(msg, callerLevel);
    }

    public static void logIntentExtras(Intent i, String message)
    {
        if (i != null && i.getExtras() != null)
        {
            for (String s : i.getExtras().keySet())
            {
                Object o = i.getExtras().get(s);
                if (o != null)
                {
                    String vString = o.toString();
                    StringBuilder sb = new StringBuilder();
                    if (message.length() > 0) sb.append(message).append(" ");
                    sb.append("intent[").append(s).append("] = (").append(o.getClass().getName()).append(") ");
                    // Values longer than 150 characters are cut and end with "...". Level 3 makes
                    // the log show the caller of logIntentExtras.
                    if (vString.length() > 150) vString = vString.substring(0, 150) + "...";
                    sb.append(vString);

                    logData(sb.toString(), 3);
                }
            }
        }
    }

    public static void logBundle(Bundle b, String message, int callerLevel)
    {
        for (String s : b.keySet())
        {
            Object o = b.get(s);
            if (o != null)
            {
                String vString = o.toString();
                StringBuilder sb = new StringBuilder();
                if (message.length() > 0) sb.append(message).append(" ");
                sb.append("bundle[").append(s).append(":").append(o.getClass().getSimpleName()).append("] = ");
                // Values longer than 250 characters are cut. The caller picks the stack level
                // reported in the log.
                if (vString.length() > 250) vString = vString.substring(0, 250) + "...";
                sb.append(vString);

                logData(sb.toString(), callerLevel);
            }
        }
    }

    /**
     * Converts a UTC date/time string to the phone's time zone.
     *
     * @param dateInUTC Date time as string, format 2014-11-20 14:13:30
     * @return Phone's time zone's value of the input string, empty if it can't be parsed
     */

    public static String convertToCurrentTimeZone(String dateInUTC)
    {
        String rv = "";

        try
        {
            // The input is parsed as UTC and formatted again in the phone's default zone. For
            // example, "2014-11-20 14:13:30" on a phone at UTC+2 gives "2014-11-20 16:13:30". Any
            // parse failure returns "".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Set the given string as UTC, as they are sent from the device
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = formatter.parse(dateInUTC);
            // And get the resulting values in the phone's timezone
            SimpleDateFormat outFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            outFormatter.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));
            if (parsedDate != null) rv = outFormatter.format(parsedDate);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return rv;
    }

    public static String urlEncode(String val)
    {
        // Null and empty input both give "". URLEncoder writes spaces as '+'.
        if (val == null || val.length() == 0) return "";

        try
        {
            return URLEncoder.encode(val, "UTF-8");
        } catch (Exception x)
        {
            // Should never happen
            return val;
        }
    }

    public static String urlDecode(String val)
    {
        // Null and empty input both give "". A '+' is decoded to a space.
        if (val == null || val.length() == 0) return "";

        try
        {
            return URLDecoder.decode(val, "UTF-8");
        } catch (Exception x)
        {
            // Should never happen
            return val;
        }
    }

    /**
     * Convert a List of Integer objects to an int[].
     *
     * @param list list to convert
     * @return Converted array of primitive integers
     */

    public static int[] convertIntegers(List<Integer> list)
    {
        // The list must not contain null, because unboxing a null Integer throws
        // NullPointerException.
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Some pages need to send a simple command up to the main activity; add this in to
     * save some routines.
     *
     * @param c    Activity calling (used for context)
     * @param type Tag for what is to be done.
     */
    public static void sendCommandToMainActivity(Context c, String type)
    {
        // The broadcast uses action "cmd" and carries the command in the "type" extra. Neither form
        // sets a component: a broadcast aimed at an Activity reaches no receiver.
        Intent i = new Intent("cmd");
        i.putExtra("type", type);
        logData("Sending " + type + " to MainActivity");
        c.sendBroadcast(i);
    }

    public static void sendCommandToMainActivity(Context c, String type, Map<String, String> flags)
    {
        Intent intent = new Intent();
        intent.setAction("cmd");
        intent.putExtra("type", type);
        // Every flag becomes a string extra next to "type". A flag named "type" overwrites the
        // command.
        for (String s : flags.keySet())
        {
            intent.putExtra(s, flags.get(s));
        }
        logData("Sending " + type + " to MainActivity with " + flags.size() + " more extra" + (flags.size() != 1 ? "s" : ""));
        c.sendBroadcast(intent);
    }


    public static String rollerPositionValue(int position)
    {
        // Values 101 to 112 are shown as fixed labels. Any other value, including ones outside 0
        // to 100, is shown as a percentage, so 42 gives "42%".
        switch (position)
        {
            case 101:
                return "NOT CAL.";
            case 102:
                return "MAXT OP1";
            case 103:
                return "MAXT OP2";
            case 104:
                return "MAXT CLO";
            case 105:
                return "INT. CLOUD";
            case 106:
                return "INT. BTN";
            case 107:
                return "INT. HTTP";
            case 108:
                return "INT. MQTT";
            case 109:
                return "OVER PWR";
            case 110:
                return "OBST.";
            case 111:
                return "SAFE SW";
            case 112:
                return "LOW PWR";
            default:
                return position + "%";
        }
    }

    public static String padStringLeft(String inString, int length, String paddingString)
    {
        // The whole padding string is inserted each time, so a padding longer than one character
        // can overshoot the length. For example, "7" with length 3 and padding "ab" gives "abab7".
        StringBuilder sb = new StringBuilder(inString);
        while (sb.length() < length)
        {
            sb.insert(0, paddingString);
        }
        return sb.toString();
    }

    public static Bitmap addBackgroundColour(Bitmap src, String bgColourString)
    {
        // Color.parseColor throws IllegalArgumentException for strings it does not recognise.
        return addBackgroundColour(src, Color.parseColor(bgColourString));
    }

    public static Bitmap addBackgroundColour(Bitmap src, int bgColourInt)
    {
        // The new bitmap is filled with the colour first and the source is drawn over it, so the
        // colour shows through wherever the source is transparent. The result keeps the source's
        // size and config.
        Bitmap bmOverlay = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(bgColourInt);
        canvas.drawBitmap(src, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Returns a centered square crop of the input Bitmap. The size (width and height) of the output is
     * the same as the smallest dimension of the source image.
     *
     * @param bmp Bitmap to crop to a square image
     * @return Cropped square Bitmap copied from the input, NULL if the input Bitmap is NULL.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp)
    {
        if (bmp == null)
        {
            return null;
        }
        int sourceHeight = bmp.getHeight();
        int sourceWidth = bmp.getWidth();
        int size = Math.min(sourceWidth, sourceHeight);
        int longest = Math.max(sourceWidth, sourceHeight);
        boolean isPortrait = sourceWidth < sourceHeight;

        // The pixel buffer uses a row stride of size + 1 while each row copies only size pixels.
        // The buffer of (size + 1) * size ints is still large enough, because the last row ends at
        // (size - 1) * (size + 1) + size. For example, a 300x200 source gives size 200 and a
        // horizontal offset of 50, so the middle 200x200 block is copied.
        int rowStride = size + 1;
        int startPos = (longest - size) / 2;
        int croppedImgHeight = size;
        int totalCroppedSize = rowStride * croppedImgHeight;

        int[] pixels = new int[totalCroppedSize];

        //crop the bitmap into a quadrate
        bmp.getPixels(pixels, 0, rowStride, isPortrait ? 0 : startPos, isPortrait ? startPos : 0, size, size);

        // The output is always ARGB_4444, whatever the source config was.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);

        //draw the cropped bitmap in the new quadrate bitmap
        output.setPixels(pixels, 0, rowStride, 0, 0, size, size);
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundedCornerRadius)
    {
        if (bitmap == null)
        {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // Default if 0 passed in is to make it a circle, which may or may not appear circular on different device formats
        if (roundedCornerRadius <= 0)
        {
            // A radius of zero or less becomes half the shorter side plus one. For example,
            // 200x100 gives 51, which rounds the short ends fully.
            roundedCornerRadius = (Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2.0f) + 1;
        }

        paint.setAntiAlias(true);
        // The order matters here. The canvas is cleared to transparent, and the rounded mask is
        // painted opaque. The bitmap is then drawn with SRC_IN, which keeps its pixels only where
        // the mask has alpha. Only the mask's alpha counts; its grey colour never shows in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundedCornerRadius, roundedCornerRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap doResizeBitmap(Bitmap b, int w, int h)
    {
        logData("Resizing bitmap to " + w + "x" + h);
        Bitmap result = b;
        int width = result.getWidth();
        int height = result.getHeight();
        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        result = Bitmap.createBitmap(result, 0, 0, width, height, matrix, false);

        // The input bitmap is recycled, so callers must not touch it after this call.
        b.recycle();
        return result;
    }

    /**
     * Resize an image if it is larger than 1024x1024.
     *
     * @param outputFile File to resize to 1024 dimension
     */

    public static Bitmap resizeBitmapIfNecessary(final File outputFile)
    {
        int w = IMAGE_DIMENSION_LIMIT;
        int h = IMAGE_DIMENSION_LIMIT;
        Bitmap result = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
        // A file that does not decode as an image gives null, and is left as it is.
        if (result == null) return null;
        // Only images over 1024 on either side are scaled. The longer side becomes 1024 and the
        // shorter side keeps the aspect ratio. For example, 3000x2000 becomes 1024x683, from
        // 2000/3000*1024 = 682.67 rounded.
        if (result.getWidth() > w || result.getHeight() > h)
        {
            logData("!!!Image size is " + result.getWidth() + "x" + result.getHeight());
            if (result.getWidth() > result.getHeight())
            {
                // Width is larger than the height; make the width maxed out, and
                // set the height according to the original image's scale.
                w = IMAGE_DIMENSION_LIMIT;
                h = Math.round(((float) result.getHeight() / result.getWidth()) * IMAGE_DIMENSION_LIMIT);
            } else
            {
                w = Math.round(((float) result.getWidth() / result.getHeight()) * IMAGE_DIMENSION_LIMIT);
                h = IMAGE_DIMENSION_LIMIT;
            }

            logData("!!!Image will be resized to " + w + "x" + h);

            // The decoded bitmap is recycled inside doResizeBitmap, and only the returned one may
            // be used afterwards. The file is then overwritten as a JPEG at quality 100, whatever
            // its original format was.
            result = doResizeBitmap(result, w, h);
            // Save file again
            try
            {
                FileOutputStream out = new FileOutputStream(outputFile);
                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception x)
            {
                logData("Failed to save bitmap to " + outputFile.getAbsolutePath() + ": " + x.getMessage());
                x.printStackTrace();
            }
        }
        return result;
    }

    public static void bitmapToFile(Bitmap bmp, File f, Bitmap.CompressFormat fmt, int quality)
    {
        if (bmp == null)
        {
            return;
        }
        try
        {
            FileOutputStream out = new FileOutputStream(f);
            bmp.compress(fmt, quality, out);
            out.flush();
            out.close();
            logData("!!!FILE SAVED: " + f.getAbsolutePath() + ", " + f.length() + " bytes!!");
        } catch (Exception x)
        {
            logData("Failed to save bitmap to " + f.getAbsolutePath() + ": " + x.getMessage());
            x.printStackTrace();
        }
    }

    private static Bitmap rotateImage(Bitmap src, float degree)
    {
        logData("Rotate image with angle " + degree);
        // create new matrix object
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
    }

    /**
     * Converts a byte[] object to a String for display
     *
     * @param inBa Byte array to convert
     * @return String as displayable
     */
    public static String byteArrayToString(byte[] inBa)
    {
        StringBuilder sb = new StringBuilder(inBa.length * 2);
        // Bytes are written as signed decimals, each followed by a space. For example, {1, -1}
        // gives "1 -1 ".
        for (byte b : inBa)
            sb.append(b).append(" ");
        return sb.toString();
    }

    public static int byteArrayToInt(byte[] inBa)
    {
        // ByteBuffer reads big-endian by default and uses only the first four bytes. Fewer than
        // four bytes throws BufferUnderflowException. For example, {0, 0, 1, 0} gives 256.
        return ByteBuffer.wrap(inBa).getInt();
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF stops negative bytes from indexing HEX_ARRAY with a negative
            // value. For example, {0x0A, (byte) 0xFF} gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];

        }
        return new String(hexChars);
    }

    public static String byteArrayToMacAddress(byte[] mac)
    {
        StringBuilder sb = new StringBuilder();
        // Java's formatter adds 256 to a negative Byte, so every byte prints as two hex digits.
        // For example, {0x00, 0x1A, (byte) 0xFF} gives "00:1A:FF". An empty array gives "".
        for (byte b : mac)
            sb.append(String.format("%02X:", b));
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    public static boolean validateWiFiPassword(String pass, boolean secured)
    {
        // A secured network needs a password of 8 to 63 characters, and an open network needs an
        // empty one. A null password always fails.
        return (pass != null &&
                ((secured && (pass.length() >= 8 && pass.length() <= 63)) ||
                        (!secured && pass.length() == 0)));
    }

    public static boolean validateWiFiSSID(String ssid)
    {
        // The SSID must be between 1 and 31 characters long.
        return (ssid != null && ssid.length() >= 1 && ssid.length() <= 31);
    }

    private static Dialog customDialog;

    public static void hideMessageDialog()
    {
        // Hide any message dialog showing
        if (customDialog != null && customDialog.isShowing())
        {
            logData("!!!Dismissing dialog", 3);
            try
            {
                customDialog.dismiss();
            } catch (Exception x)
            {
                // Ignore
            }
        }
    }

    public static boolean isMessageDialogShowing()
    {
        return customDialog != null && customDialog.isShowing();
    }

    public static void showOkOnlyDialog(Activity a, String title, String msg, final Runnable doOK)
    {
        showMessageDialog(a, title, msg, "OK", "", doOK, null, true);
    }

    public static void showMessageDialog(final Activity a, final String title, final String msg,
                                         final String okButton, final String cancelButton,
                                         final Runnable doOK, final Runnable doCancel)
    {

        showMessageDialog(a, title, msg, okButton, cancelButton, doOK, doCancel, false);
    }

    // Only one dialog exists at a time, held in the static customDialog. Showing any dialog
    // dismisses the one before it, and the field keeps a reference to the Activity the dialog was
    // built for. Any exception while building or showing the dialog is logged and swallowed, so
    // the caller is never told that nothing appeared.
    public static void showMessageDialog(final Activity a, final String title, final String msg,
                                         final String okButton, final String cancelButton,
                                         final Runnable doOK, final Runnable doCancel,
                                         final boolean returnOnCancel)
    {
        try
        {
            if (a.isDestroyed())
            {
                return;
            }
            if (customDialog != null && customDialog.isShowing())
            {
                customDialog.dismiss();
            }
            // Messages longer than 100 characters are logged as their first 97 characters plus
            // "...".
            logData("!!!Showing dialog \"" + title + "\", \"" + ((msg.length() > 100) ? msg.substring(0, 97) + "..." : msg) + "\"", 3);

            customDialog = new Dialog(a, R.style.MyDialogStyle);
            customDialog.setContentView(R.layout.custom_alert_dialog);
            customDialog.setCanceledOnTouchOutside(false);

            ((TextView) customDialog.findViewById(R.id.title)).setText(title);
            ((TextView) customDialog.findViewById(R.id.message)).setText(msg.startsWith("html:") ? Html.fromHtml(msg.substring(5), Html.FROM_HTML_MODE_LEGACY) : msg);

            ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(okButton);
            // The click handlers read the static field when they run, not the dialog built here.
            // The dialog is dismissed before the callback runs, so doOK or doCancel may open a new
            // dialog without it being closed straight away.
            customDialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                Utils.logData("!!!dialog OK clicked");
                customDialog.dismiss();
                if (doOK != null) doOK.run();
            });
            ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelButton);
            // An empty cancel label hides the cancel button, which leaves OK as the only choice.
            customDialog.findViewById(R.id.btn_cancel).setVisibility(cancelButton.length() > 0 ? View.VISIBLE : View.GONE);
            customDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                Utils.logData("!!!dialog CANCEL clicked");
                customDialog.dismiss();
                if (doCancel != null) doCancel.run();
            });


            Window window = customDialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // With returnOnCancel set to false, the back key and taps outside the dialog do
            // nothing, so only the buttons can close it. With it set to true, those gestures also
            // run doCancel.
            customDialog.setCancelable(returnOnCancel);
            customDialog.setCanceledOnTouchOutside(returnOnCancel);
            if (returnOnCancel && doCancel != null) customDialog.setOnCancelListener(dialog -> doCancel.run());

            customDialog.show();
        } catch (Exception e)
        {
            logData("!!!Failed to show dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public interface PromptDialogTextEntered
    {
        void onTextEntered(String s);
    }

    // The onOk callback is invoked without a null check, so it must be supplied. The entered text
    // is trimmed before it is passed on.
    public static void showPromptDialog(final Activity a, final String title, final String msg, int inputType, boolean returnOnCancel, final Runnable doCancel, final PromptDialogTextEntered onOk)
    {
        if (customDialog != null && customDialog.isShowing())
        {
            customDialog.dismiss();
        }

        logData("!!!Showing prompt " + title + ", " + ((msg.length() > 100) ? msg.substring(0, 97) + "..." : msg), 3);

        customDialog = new Dialog(a, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_prompt_dialog);
        customDialog.setCanceledOnTouchOutside(false);

        ((TextView) customDialog.findViewById(R.id.title)).setText(title);
        ((TextView) customDialog.findViewById(R.id.message)).setText(msg.startsWith("html:") ? Html.fromHtml(msg.substring(5), Html.FROM_HTML_MODE_LEGACY) : msg);

        ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(a.getString(R.string.button_OK));
        // Set prompt text
        EditText promptText = customDialog.findViewById(R.id.prompt_text);
        promptText.setInputType(inputType);
        customDialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            customDialog.dismiss();
            String enteredValue = promptText.getText().toString().trim();
            onOk.onTextEntered(enteredValue);
        });
        ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(a.getString(R.string.button_Cancel));
        customDialog.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
        customDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            customDialog.dismiss();
            if (doCancel != null) doCancel.run();
        });


        Window window = customDialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        customDialog.setCancelable(returnOnCancel);
        customDialog.setCanceledOnTouchOutside(returnOnCancel);
        if (returnOnCancel && doCancel != null) customDialog.setOnCancelListener(dialog -> doCancel.run());

        customDialog.show();

        // Focus and the soft keyboard are requested 250 ms after show(), once the dialog window is
        // on screen, so the keyboard opens over the prompt.
        promptText.postDelayed(() -> {
            // Start the cursor in the text box so the keyboard opens and
            // ready to enter data.
            promptText.requestFocus();
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(promptText, 0);
        }, 250);
    }

    public static void showDialogWithASingleListItemSelector(final Activity a,
                                                             final String title, final String msg,
                                                             final String[] items,
                                                             int selectedIndex,
                                                             int situationSpecificIcon,
                                                             final String okButton,
                                                             final String cancelButton,
                                                             final Runnable doOK,
                                                             final Runnable doCancel)
    {
        // This short form passes no item-selected listener and sets returnOnCancel, so back and
        // outside taps run doCancel.
        showDialogWithASingleListItemSelector(a, title, msg, items, selectedIndex, situationSpecificIcon,
                okButton, cancelButton, doOK, doCancel, null, true);
    }

    /**
     * Show a dialog with a list of items to select. Single list item select only.
     *
     * @param a                      Activity calling this method
     * @param title                  Dialog title
     * @param msg                    Dialog message
     * @param items                  List of string items to select
     * @param selectedIndex          Starting selected item. -1 for no selection.
     * @param situationSpecificIcon  Icon or image that is to be added in the list
     * @param okButton               Text for the okay/confirm button.
     * @param cancelButton           Text for the cancel button
     * @param doOK                   Runnable executed after OK selected
     * @param doCancel               Runnable executed after cancel selected
     * @param listItemSelected       Listener notified when a list item is selected
     * @param returnOnCancel         Determines if callback should be performed on doCancel, and if dialog closes on outside click.
     */

    public static Dialog showDialogWithASingleListItemSelector(final Activity a,
                                                              final String title, final String msg,
                                                              final String[] items,
                                                              int selectedIndex,
                                                              int situationSpecificIcon,
                                                              final String okButton,
                                                              final String cancelButton,
                                                              final Runnable doOK,
                                                              final Runnable doCancel,
                                                              final SingleItemSelectorListAdapter.OnSingleListItemSelected listItemSelected,
                                                              final boolean returnOnCancel)
    {

        if (customDialog != null && customDialog.isShowing())
        {
            customDialog.dismiss();
        }

        customDialog = new Dialog(a, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_single_list_item_selector_dialog);

        final SingleItemSelectorListAdapter adapter = new SingleItemSelectorListAdapter(a, items);
        adapter.setItemIcon(situationSpecificIcon);
        // Preselect the given item
        if (selectedIndex >= 0)
        {
            adapter.setSelectedItem(selectedIndex);
        }

        adapter.setOnSingleListItemSelected(listItemSelected);

        // set up the RecyclerView
        RecyclerView recyclerView = customDialog.findViewById(R.id.list);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager mLayoutManager = recyclerView.getLayoutManager();
        if (mLayoutManager != null)
        {
            mLayoutManager.scrollToPosition(selectedIndex);
        }

        ((TextView) customDialog.findViewById(R.id.title)).setText(title);
        ((TextView) customDialog.findViewById(R.id.message)).setText(msg);
        ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(okButton);
        // The selected item and index are reset before the dialog shows and are written back only
        // on OK. After Cancel or back, the getters return "" and -1. The doOK callback should read
        // them through getSingleListSelectedItem and getSingleListSelectedItemIndex.
        setSingleListSelectedItem("");
        setSingleListSelectedItemIndex(-1);

        customDialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            customDialog.dismiss();
            if (adapter.getSelectedItem() >= 0)
            {
                setSingleListSelectedItem(items[adapter.getSelectedItem()]);
            } else
            {
                setSingleListSelectedItem("");
            }
            setSingleListSelectedItemIndex(adapter.getSelectedItem());

            if (doOK != null) doOK.run();
        });

        ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelButton);
        customDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            customDialog.dismiss();
            if (doCancel != null) doCancel.run();
        });

        Window window = customDialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        customDialog.setCanceledOnTouchOutside(returnOnCancel);
        customDialog.setCancelable(returnOnCancel);

        customDialog.setOnCancelListener(returnOnCancel ? dialog -> {
            if (doCancel != null)
            {
                doCancel.run();
            }
        } : null);

        setSingleListSelectedItem("");
        customDialog.show();
        return customDialog;
    }

    public static String getSingleListSelectedItem()
    {
        return singleListSelectedItem;
    }

    public static void setSingleListSelectedItem(String s)
    {
        singleListSelectedItem = s;
    }

    private static String singleListSelectedItem = "";


    public static int getSingleListSelectedItemIndex()
    {
        return singleListSelectedItemIndex;
    }

    public static void setSingleListSelectedItemIndex(int i)
    {
        singleListSelectedItemIndex = i;
    }

    private static int singleListSelectedItemIndex = -1;

    public static @StyleRes int getDialogTheme()
    {
        return android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    /**
     * Resource animation
     *
     * @param a Activity that calls this method
     * @param v The view that the animation is to be loaded for and played
     * @param animResId ID of the animation to be loaded and played
     */
    public static void animateElement(Activity a, View v, int animResId)
    {
        Animation anim = AnimationUtils.loadAnimation(a.getApplicationContext(), animResId);
        anim.setZAdjustment(Animation.ZORDER_TOP);
        v.startAnimation(anim);
    }

    /**
     * Apply a resource-based animation to an element. When the animation finishes, a callback
     * is run.
     */

    public static void animateElementWithCallback(Activity a, View v, int animResId, Runnable animEnd)
    {
        animateElementWithCallback(a, v, animResId, animEnd, false);
    }

    public static void animateElementWithCallback(Activity a, View v, int animResId, Runnable animEnd, boolean startNow)
    {
        Animation anim = AnimationUtils.loadAnimation(a.getApplicationContext(), animResId);
        anim.setZAdjustment(Animation.ZORDER_TOP);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // A view that is not visible when the animation starts cancels it. Callers
                // therefore have to make the view visible before they animate it in.
                if (v.getVisibility() != View.VISIBLE)
                {
                    animation.cancel();
                    return;
                }
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // With startNow set, the callback runs right after the animation starts and is
                // skipped at the end, so it runs only once.
                if (animEnd != null && !startNow)
                {
                    animEnd.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        v.startAnimation(anim);
        if (startNow && animEnd != null)
        {
            animEnd.run();
        }
    }

    public static void showElementWithAnimation(final Activity a, final View v, final int animResId, boolean onlyIfHidden)
    {
        if (v == null || (onlyIfHidden && v.getVisibility() == View.VISIBLE)) return;
        a.runOnUiThread(() -> {
            // The view is made visible before the animation starts, so the animation has something
            // to draw.
            v.setVisibility(View.VISIBLE);
            animateElement(a, v, animResId);
        });
    }

    public static void hideElementWithAnimation(final Activity a, final View v, final int animResId)
    {
        if (v != null && v.getVisibility() == View.VISIBLE)
            animateElementWithCallback(a, v, animResId, () -> v.setVisibility(View.GONE));
    }

    /**
     * Recursively delete the files and directories under a given directory. If the base directory
     * is to be deleted too, set parameter recursively to "true"
     *
     * @param directory   The directory to clear files from, relative to the app's files directory
     * @param recursively Whether the base directory itself is deleted as well.
     */
    public static void deleteFilesIn(Context ctx, String directory, boolean recursively)
    {
        // The directory is relative to the app's files directory. Subdirectories are emptied
        // depth-first before their own delete call, because File.delete fails on a non-empty
        // directory. The base directory is removed only when recursively is true.
        File fp = new File(ctx.getFilesDir(), directory);
        if (fp.exists())
        {
            String[] fileList = fp.list();
            if (fileList != null)
            {
                for (String s : fileList)
                {
                    File f = new File(ctx.getFilesDir(), directory + "/" + s);
                    if (f.isDirectory())
                    {
                        deleteFilesIn(ctx, directory + "/" + s, true);
                    }
                    if (f.delete())
                    {
                        logData("!!! File " + f.getAbsolutePath() + " deleted!!", 3);
                    }
                }
            }
            if (recursively)
            {
                if (fp.delete())
                {
                    logData("!!! Directory " + fp.getAbsolutePath() + " deleted!!", 3);
                }
            }
        } else
        {
            logData(fp.getAbsolutePath() + " does not exist…", 3);
        }
    }

    /**
     * Save a passed string object to a File
     * @param f  File for data to be written to
     * @param data String object with data to write
     * @return   True if write was successful and data was saved.
     */

    public static boolean saveFileContents(File f, String data)
    {
        return saveFileContents(f, data, false);
    }

    /**
     * Save a passed string object to a File
     * @param f      File for data to be written to
     * @param data   String object with data to write
     * @param append if true, then bytes will be written to the end of the file rather than the beginning
     * @return       True if write was successful and data was saved.
     */

    public static boolean saveFileContents(File f, String data, boolean append)
    {
        try
        {
            FileOutputStream outputStream = new FileOutputStream(f, append);
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();

            return true;
        } catch (Exception x)
        {
            logData("!!!Failed to write to " + f + ": " + x.getMessage());
            x.printStackTrace();
            return false;
        }
    }


    public static String getFileContents(File f)
    {
        StringBuilder contents = new StringBuilder();

        try
        {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            // Every line, including the last, is written back with a trailing '\n'. Any read error
            // leaves whatever was read so far, or "" if the file could not be opened.
            while ((line = br.readLine()) != null)
            {
                contents.append(line);
                contents.append('\n');
            }

            br.close();
        } catch (Exception ignored)
        {
        }

        return contents.toString();
    }

    // Each step divides by 1000 only when the magnitude is strictly above 1000. For example,
    // 2,500,000 gives "2.5 MW", while 1000 stays "1000.0 W". With perHour set, "h" is appended,
    // giving "2.5 MWh". Locale.ENGLISH keeps the decimal point a dot.
    public static String formatWattage(double fromValue, boolean perHour)
    {
        String pattern = "%.01f W";
        if (Math.abs(fromValue) > 1000)
        {
            fromValue /= 1000;
            pattern = "%.01f kW";
        }

        if (Math.abs(fromValue) > 1000)
        {
            fromValue /= 1000;
            pattern = "%.01f MW";
        }

        if (Math.abs(fromValue) > 1000)
        {
            fromValue /= 1000;
            pattern = "%.01f GW";
        }

        if (perHour)
        {
            pattern += "h";
        }

        return String.format(Locale.ENGLISH, pattern, fromValue);
    }

    /**
     * Checks to see if an component is installed that matches the passed package & activity names
     *
     * @param c           Context to look for package
     * @param packageName Full name of the package to check for
     * @param className     Full name of the package's activity to check for
     * @return true if the package & class is installed
     */

    public static boolean isPackageInstalled(Context c, String packageName, String className)
    {
        PackageManager pm = c.getPackageManager();
        boolean isInstalled = true;

        // Three checks run in order, and the first that succeeds returns true. First the installed
        // package list is scanned by name. Next a launcher activity with the given component is
        // looked up. Last, getPackageInfo throws when the package is unknown, which makes the
        // result false.
        List<PackageInfo> listOfPackages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        if (listOfPackages.size() > 0)
        {
            for (PackageInfo pi : listOfPackages)
            {
                if (pi.packageName.equals(packageName))
                {
                    return true;
                }
            }
        }

        // Also look for a launchable activity with the given component

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setPackage(packageName)
                .setComponent(new ComponentName(packageName, className))
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> apps = c.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps.size() > 0)
        {
            // Found via component & activity
            return true;
        }


        try
        {
            c.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e)
        {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Returns the full name of the files directory and attempts to resolve symbolic links
     *
     * @return Absolute path to app's files directory
     */

    public static File getFullFilesDirectory(Context c)
    {
        try
        {
            // If the canonical path cannot be resolved, the plain files directory is returned
            // instead.
            return c.getFilesDir().getCanonicalFile();
        } catch (Exception x)
        {
            return c.getFilesDir();
        }
    }

    // Each pair of characters becomes one byte, so the input must have an even length. For
    // example, "0AFF" gives {0x0A, (byte) 0xFF}.
    public static byte[] hexStringToByteArray(String str)
    {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    public static short bytesToShort(byte[] bytes, int firstIndex, int secondIndex)
    {
        // The first index supplies the low byte and the second the high byte. For example, 0xA9
        // followed by 0x0B gives 0x0BA9. Values from 0x8000 upward come back as negative shorts.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bytes[firstIndex]);
        bb.put(bytes[secondIndex]);
        return bb.getShort(0);
    }

    public static String bytesToHex(byte[] bytes)
    {
        return bytesToHex(bytes, "");
    }

    public static String bytesToHex(byte[] bytes, String delimiter)
    {
        return bytesToHex(bytes, delimiter, 0, bytes.length);

    }

    // A null array returns null, not an empty string.
    public static String bytesToHex(byte[] bytes, String delimiter, int start, int end)
    {
        if (bytes == null)
        {
            return null;
        } else
        {
            StringBuilder sb = new StringBuilder();
            int hexValue;
            char[] hexChars = new char[bytes.length * 2];
            for (int i = start; i < end; i++)
            {
                hexValue = bytes[i] & 0xFF;
                hexChars[i * 2] = HEX_ARRAY[hexValue >>> 4];
                hexChars[i * 2 + 1] = HEX_ARRAY[hexValue & 0x0F];
            }
            if (delimiter == null || delimiter.length() == 0)
                return new String(hexChars);

            int digitInPair = 0;
            for (int i = 0; i < hexChars.length; i++)
            {
                char c = hexChars[i];
                sb.append(c);
                // This toggles on every character, so the delimiter follows each pair of hex
                // digits, and the trailing one is cut off below. For example, {0x0A, 0x1B} with
                // ":" gives "0A:1B".
                digitInPair = (digitInPair != 1) ? 1 : 0;
                if (digitInPair == 0) sb.append(delimiter);
            }

            String retval = sb.toString();
            if (retval.endsWith(delimiter))
            {
                retval = retval.substring(0, retval.length() - delimiter.length());
            }

            return retval;
        }
    }

    // The digest is written as lowercase hex. If the algorithm is unknown, the input string is
    // returned unchanged.
    public static String sha(String base, String algorithm)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (byte b : hash)
            {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception ex)
        {
            return base;
        }
    }

    // If the algorithm is unknown, the input bytes are returned unchanged instead of a digest.
    public static byte[] sha(byte[] bytesToHash, String algorithm)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return digest.digest(bytesToHash);
        } catch (Exception ex)
        {
            return bytesToHash;
        }
    }

    public static String md5(String in)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // The string is encoded in the platform default charset. Each byte is padded to two
            // lowercase hex digits. An unavailable MD5 returns "".
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();

            for (byte b : hash)
            {

                StringBuilder h = new StringBuilder(Integer.toHexString(b & 0xFF));
                while (h.length() < 2) h.insert(0, "0");
                sb.append(h);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    public static void stopVibrator(Context c)
    {
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            vibrator.cancel();
        }
    }

    public static void vibrate(Context c, long[] pattern)
    {
        // A repeat index of -1 plays the pattern once.
        vibrate(c, pattern, -1);
    }

    /**
     * Trigger the vibrator with the specified pattern and repeat index. An empty pattern
     * cancels any vibration.
     *
     * @param pattern - Runs of on-off vibration timing, defined in milliseconds
     */
    public static void vibrate(Context c, long[] pattern, int repeat)
    {
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            // A null or empty pattern cancels any vibration in progress.
            if (pattern != null && pattern.length > 0)
            {
                vibrator.vibrate(pattern, repeat);
            } else
            {
                vibrator.cancel();
            }
        }
    }

    /**
     * Trigger the vibrator for a period of time, defined in milliseconds. A duration of 0 or
     * less cancels any vibration.
     *
     * @param duration - How long the vibration should last
     */
    public static void vibrate(Context c, long duration)
    {
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            if (duration > 0)
            {
                //noinspection deprecation
                vibrator.vibrate(duration);
            } else
            {
                vibrator.cancel();
            }
        }
    }

    public static String stripFileExtension(String filename)
    {
        StringBuilder sb = new StringBuilder();
        // The last dot-separated part is dropped and the remaining parts are joined with their dots.
        // For example, "a.b.jpg" gives "a.b", and a name with no dot is returned whole.
        String[] components = filename.split("\\.");
        for (int i = 0; i < components.length - 1; i++)
            sb.append(i > 0 ? "." : "").append(components[i]);
        return components.length > 1 ? sb.toString() : filename;
    }

    public static float dp2px(Context ctx, float dp)
    {
        float dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // 160 dpi is the baseline density. For example, at 480 dpi, 10 dp is 30 px.
        return dp * (dpi / 160f);
    }

    public static float px2dp(Context ctx, float px)
    {
        float dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        return px / (dpi / 160f);
    }

    // The id held by the static field resName of an R class (R.string.class, ...), -1 when there
    // is no such field.
    public static int getResId(String resName, Class<?> c)
    {
        try
        {
            return c.getDeclaredField(resName).getInt(null);
        } catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Quickly check to see if this is a "potential" Shelly BLE device - if the manufacturer ID
     * provided fits the check.
     *
     * @param rawMfdData manufacturer data record as returned by the Bluetooth scan.
     * @return true if the first two bytes (little endian) match SHELLY_BLE_MFD_ID (BA9), false
     * otherwise
     */
    public static boolean isThisAShellyBleDevice(BleUtils.AdRecord rawMfdData)
    {
        // A record whose first two data bytes are 0xA9 then 0x0B matches, since bytesToShort reads
        // them little-endian. Records shorter than two bytes never match.
        return rawMfdData != null && rawMfdData.getDataBytes().length >= 2 &&
                Utils.bytesToShort(rawMfdData.getDataBytes(), 0, 1) == SHELLY_BLE_MFD_ID;
    }

    public static boolean isThisAShellyBleDevice(byte[] rawMfdData)
    {
        return rawMfdData != null && rawMfdData.length >= 2 &&
                Utils.bytesToShort(rawMfdData, 0, 1) == SHELLY_BLE_MFD_ID;
    }

    /**
     * Extracts the flag values from BLE-based MFD data. The first two bytes are the vendor ID;
     * the remaining bytes are scanned for a 0x01 marker followed by a two byte flags value.
     * It calls {@link Utils#isThisAShellyBleDevice(byte[])} to verify that this is a BLE
     * Shelly device.
     *
     * @param mfdData BLE-based MFD data to parse
     * @return JSONObject with the flag data present, empty if none was found.
     */
    public static JSONObject parseBleMfdFlags(byte[] mfdData)
    {
        // The result starts empty and gains keys only from the first 0x01 marker found after the
        // two ID bytes. The two bytes after that marker are read little-endian as the flags.
        // "discoverable" is added only when bit 0x01 is set, while the other three keys are always
        // written once a marker is found. A marker in the last or second-to-last position ends the
        // scan with an empty object.
        JSONObject jsonData = new JSONObject();
        if (isThisAShellyBleDevice(mfdData) && mfdData.length > 3)
        {
            for (int i = 2; i < mfdData.length; i++)
            {
                if (mfdData[i] == Constants.BLE_MFD_DATA_TYPE_FLAGS)
                {
                    i++;
                    if (i + 1 >= mfdData.length)
                    {
                        break;
                    }
                    // Next two bytes will hold the flags
                    short flags = Utils.bytesToShort(mfdData, i, i + 1);
                    if ((flags & 0x01) > 0)
                        JsonHelper.addToJsonObject(jsonData, "discoverable", true);
                    JsonHelper.addToJsonObject(jsonData, "authEnabled", ((flags & 0x02) > 0));
                    JsonHelper.addToJsonObject(jsonData, "buzzerEnabled", ((flags & 0x08) > 0));
                    JsonHelper.addToJsonObject(jsonData, "inPairingMode", ((flags & 0x10) > 0));

                    return jsonData;
                }
            }
        }
        return jsonData;
    }

    /**
     * Returns an integer representation of a percentage based on a sample out of a given maximum.
     *
     * @param sample value to calculate the percentage value of
     * @param max    maximum value of the range where sample exists
     * @return integer percentage value based on the sample out of the maximum value. Returns 0 if
     * the maximum is 0, to protect against division by 0
     */

    public static int calculatePercentage(int sample, int max)
    {
        if (max == 0) return 0;
        // The result is truncated toward zero, so 1 of 3 gives 33 and 2 of 3 gives 66. A sample
        // above max gives more than 100.
        return (int) (((float) sample / (float) max) * 100);
    }
}
