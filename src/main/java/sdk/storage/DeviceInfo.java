/*
 * Static accessors for device and app facts, each reading Android APIs on every call except
 * localIps, which is cached in a static field until flush(). Methods taking a Context read that
 * context's package manager, content resolver, display metrics or activity manager. fingerprint
 * joins the OS version, screen resolution and density into one string and hashes it, so two
 * devices with the same three values share a fingerprint.
 */
package sdk.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device facts read from Android.
 */
public class DeviceInfo {
    /**
     * Read once and kept until flush().
     */
    public static volatile List<String> localIps;

    public static String osName() {
        return "Android";
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String appVersion(Context context) {
        try {
            // Returns an empty string when the package manager does not know this app's own
            // package name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String deviceId(Context context) {
        // Settings.Secure.getString returns null when the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hex SHA-256 of what a web page also sees: os version, screen resolution and density.
     */
    public static String fingerprint(Context context) {
        // Example source: "13|1080x2400|2.75"; a density of 2 shows as "2.0" because it is a
        // float. The 32-byte digest becomes 64 lowercase hex characters.
        String source = osVersion() + "|" + screenResolution(context) + "|" + dpr(context);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String model() {
        return Build.MODEL;
    }

    public static String buildId() {
        return Build.ID;
    }

    public static String screenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first, as in "1080x2400"; both follow the display's current orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static float dpr(Context context) {
        // Logical density, where 1.0 corresponds to 160 dpi.
        return context.getResources().getDisplayMetrics().density;
    }

    /** 总内存(字节) **/
    public static long memory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is the total RAM the kernel can use, in bytes.
        return info.totalMem;
    }

    /**
     * IPv4 addresses of the up, non-loopback interfaces.
     */
    public static List<String> localIps() {
        // Not locked: concurrent first calls may each scan the interfaces, and the later
        // assignment replaces the earlier list.
        if (localIps == null) {
            List<String> result = new ArrayList<>();
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Four-byte addresses are IPv4; sixteen-byte IPv6 addresses are skipped.
                        if (address.getAddress().length == 4) {
                            result.add(address.getHostAddress());
                        }
                    }
                }
            } catch (SocketException e) {
            }
            // The list is cached even when empty, including after a SocketException ends the scan
            // early, so that result stays until flush().
            localIps = result;
        }
        return localIps;
    }

    /** 丢弃缓存的IP列表 **/
    public static void flush() {
        // The next localIps() call scans the interfaces again.
        localIps = null;
    }
}
