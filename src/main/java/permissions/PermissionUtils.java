/*
 * Builds arrays of runtime permissions the app does not yet hold, one array per feature group.
 * Each candidate is tested with ContextCompat.checkSelfPermission, and only the ones not granted
 * are kept, in a fixed order. The result comes back as a String[], the shape used for a permission
 * request. isAllGranted then judges an int grant-result array. Every getter reads the current
 * grant state on each call, so nothing is cached between calls.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import timber.log.Timber;

/**
 * Holds only static methods; being abstract, it cannot be created with new.
 */
public abstract class PermissionUtils {

    /**
     * Checks read storage, write storage and camera. Example: with only CAMERA granted the result
     * is {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}; with all three granted it is an empty
     * array.
     */
    public static String[] getStartupPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        // Every getter logs this same message, so the logged count alone does not show which group
        // was checked.
        Timber.i("Ungranted Startup permissions size: " + list.size());
        // Returns an empty array, never null, when nothing is missing.
        return list.toArray(new String[list.size()]);
    }

    /**
     * Same checks as getStartupPermissions but without the camera.
     */
    public static String[] getStorageStartupPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Timber.i("Ungranted Startup permissions size: " + list.size());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Coarse location is checked before fine, so that is their order in the result when both are
     * missing.
     */
    public static String[] getLocationPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Timber.i("Ungranted Startup permissions size: " + list.size());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Checks RECORD_AUDIO, then CAMERA; with both missing the result is {RECORD_AUDIO, CAMERA}.
     */
    public static String[] getAudioVideoPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        Timber.i("Ungranted Startup permissions size: " + list.size());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Checks fourteen permissions in the order written. They cover every permission the other
     * getters check, plus accounts, boot, Wi-Fi and network state, phone state, calling and
     * contacts. The result keeps that order, with granted ones left out.
     */
    public static String[] getAllStartupPermissions(Context context) {
        List<String> list = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.GET_ACCOUNTS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CALL_PHONE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Timber.i("Ungranted Startup permissions size: " + list.size());
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns true only when the array is non-empty and every entry equals PERMISSION_GRANTED.
     * Example: {0, 0} gives true; {0, -1} stops at the second entry, since PERMISSION_DENIED is
     * -1, and gives false.
     */
    public static boolean isAllGranted(int[] grantResults) {
        // An empty result array counts as not granted, so an empty response never passes.
        if (grantResults.length < 1) {
            return false;
        }
        // Stops at the first entry that is not granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
