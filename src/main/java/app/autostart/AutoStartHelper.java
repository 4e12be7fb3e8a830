/*
 * Detects whether the phone's brand has a vendor screen for auto-start or background-run
 * permissions, and shows dialogs that send the user there. Static tables filled once in the class
 * initializer map upper-cased brand names to SettingsTarget entries. isAutoStartAvailable checks
 * that the brand is listed and that a matching settings activity resolves. showPermissionDialog
 * then reads the same table to build its message and hands the entry to
 * SettingsDialogClickListener, which launches the screen. The separate Huawei and Xiaomi dialogs
 * build their own text and targets, and every method that reads Build.BRAND upper-cases it first.
 */
package app.autostart;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.babilonm.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import util.LogFormatter;

import timber.log.Timber;

public final class AutoStartHelper {
    /**
     * Filled once in the static block, with every entry passed through toLowerCase, so names
     * written with capitals are stored lower-cased and a contains check against it needs
     * lower-cased input.
     */
    public static ArrayList<String> supportedDevices = new ArrayList<>();

    /**
     * Brand keys are upper case because callers compare them against Build.BRAND after
     * toUpperCase; a lower-case key would never match.
     */
    public static String brandSymphony = "SYMPHONY";
    public static String brandMeizu = "MEIZU";
    public static String brandHuawei = "HUAWEI";
    public static String brandXiaomi = "XIAOMI";

    /**
     * Maps a brand name to its settings target; it holds one entry per key, so a later put for the
     * same brand replaces the earlier one.
     */
    public static HashMap<String, SettingsTarget> brandSettings = new HashMap<>();
    /**
     * Only brands in this list get a resolvability check in isAutoStartAvailable; any other brand
     * returns false without querying the package manager.
     */
    public static ArrayList<String> permissionBrands = new ArrayList<>();

    /**
     * Model names are kept in their original case, unlike the lower-cased device list.
     */
    public static ArrayList<String> noPopupModels = new ArrayList<>();

    static {
        supportedDevices.add("j2corelte".toLowerCase());
        supportedDevices.add("j2xlte".toLowerCase());
        supportedDevices.add("grandpplte".toLowerCase());
        supportedDevices.add("j2lte".toLowerCase());
        supportedDevices.add("j2y18lte".toLowerCase());
        supportedDevices.add("j23g".toLowerCase());
        supportedDevices.add("j2ltedtv".toLowerCase());
        supportedDevices.add("j2corepltemtr".toLowerCase());
        supportedDevices.add("j2corepltetfntmo".toLowerCase());
        supportedDevices.add("j2xlteins".toLowerCase());
        supportedDevices.add("j2coreplteaio".toLowerCase());
        supportedDevices.add("j2coreplteatt".toLowerCase());
        supportedDevices.add("j5nlte".toLowerCase());
        supportedDevices.add("j5y17ltektt".toLowerCase());
        supportedDevices.add("j5y17lte".toLowerCase());
        supportedDevices.add("j5y17lteskt".toLowerCase());
        supportedDevices.add("j5lte".toLowerCase());
        supportedDevices.add("j5ltekx".toLowerCase());
        supportedDevices.add("j5y17ltelgt".toLowerCase());
        supportedDevices.add("j5ylte".toLowerCase());
        supportedDevices.add("j5ltechn".toLowerCase());
        supportedDevices.add("j53g".toLowerCase());
        supportedDevices.add("on5xelte".toLowerCase());
        supportedDevices.add("on5xltechn".toLowerCase());
        supportedDevices.add("j5xltecmcc".toLowerCase());
        supportedDevices.add("j5xnlte".toLowerCase());
        supportedDevices.add("j5x3g".toLowerCase());
        supportedDevices.add("j5xnltelgt".toLowerCase());
        supportedDevices.add("j5xnlteskt".toLowerCase());
        supportedDevices.add("j5xnltektt".toLowerCase());
        supportedDevices.add("j5y17ltextc".toLowerCase());
        supportedDevices.add("j5y17ltedx".toLowerCase());
        supportedDevices.add("j7duolte".toLowerCase());
        supportedDevices.add("j7popltespr".toLowerCase());
        supportedDevices.add("jadelte".toLowerCase());
        supportedDevices.add("j7poplteusc".toLowerCase());
        supportedDevices.add("j7popelteue".toLowerCase());
        supportedDevices.add("j75ltektt".toLowerCase());
        supportedDevices.add("j7toplteue".toLowerCase());
        supportedDevices.add("j7y17lte".toLowerCase());
        supportedDevices.add("j7ltechn".toLowerCase());
        supportedDevices.add("j7elte".toLowerCase());
        supportedDevices.add("j7toplteatt".toLowerCase());
        supportedDevices.add("j7e3g".toLowerCase());
        supportedDevices.add("on7xelte".toLowerCase());
        supportedDevices.add("on7xltechn".toLowerCase());
        supportedDevices.add("j7popeltemtr".toLowerCase());
        supportedDevices.add("j7popeltetmo".toLowerCase());
        supportedDevices.add("j7y17ltektt".toLowerCase());
        supportedDevices.add("j7popltevzw".toLowerCase());
        supportedDevices.add("j7topeltevzw".toLowerCase());
        supportedDevices.add("j7topltetfntmo".toLowerCase());
        supportedDevices.add("j7topeltetfnvzw".toLowerCase());
        supportedDevices.add("j7topelteusc".toLowerCase());
        supportedDevices.add("j7maxlte".toLowerCase());
        supportedDevices.add("j7velte".toLowerCase());
        supportedDevices.add("j7popelteatt".toLowerCase());
        supportedDevices.add("j7popelteaio".toLowerCase());
        supportedDevices.add("j7popqltetfnvzw".toLowerCase());
        supportedDevices.add("j7topeltespr".toLowerCase());
        supportedDevices.add("on7xreflteins".toLowerCase());
        supportedDevices.add("j7ltespr".toLowerCase());
        supportedDevices.add("j7xelte".toLowerCase());
        supportedDevices.add("j7xeltecmcc".toLowerCase());
        supportedDevices.add("j7eltemtr".toLowerCase());
        supportedDevices.add("j7xeltektt".toLowerCase());
        supportedDevices.add("j7eltetmo".toLowerCase());
        supportedDevices.add("j7xltectc".toLowerCase());
        supportedDevices.add("j7topltetmo".toLowerCase());
        supportedDevices.add("j7topltemtr".toLowerCase());
        supportedDevices.add("j7popeltetfntmo".toLowerCase());
        supportedDevices.add("a10e".toLowerCase());
        supportedDevices.add("a10s".toLowerCase());
        supportedDevices.add("a10".toLowerCase());
        supportedDevices.add("SCV43-j".toLowerCase());
        supportedDevices.add("a30".toLowerCase());
        supportedDevices.add("SCV43-u".toLowerCase());
        supportedDevices.add("SCV43".toLowerCase());
        supportedDevices.add("a50".toLowerCase());
        supportedDevices.add("a70q".toLowerCase());

        // set symphony settings
        SettingsTarget symphony = new SettingsTarget();
        symphony.brand = brandSymphony;
        // The message strings are format patterns: %s receives the app name in
        // showPermissionDialog, and %n ends the text with the platform line separator.
        symphony.message = "%s requires to be enabled in 'Smart Clean up' to function properly.%n";
        symphony.packageName = "com.android.settings";
        // packageName and className together name an explicit activity, which is used through
        // ComponentName for every brand except Meizu.
        symphony.className = "com.android.settings.fuelgauge.PowerUsageSummary";
        brandSettings.put(symphony.brand, symphony);


        //set huawei settings
        SettingsTarget huawei = new SettingsTarget();
        huawei.brand = brandHuawei;
        huawei.message = "%s requires to be enabled in 'Protected App' to function properly.%n";
        huawei.packageName = "com.huawei.systemmanager";
        huawei.className = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        brandSettings.put(huawei.brand, huawei);

        // set xiaomi settings
        SettingsTarget xiaomi = new SettingsTarget();
        xiaomi.brand = brandXiaomi;
        xiaomi.message = "%s requires to be enabled in 'Auto Start' and 'No restrictions' on 'Battery Saver' to function properly.%n";
        xiaomi.packageName = "com.miui.securitycenter";
        xiaomi.className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        brandSettings.put(xiaomi.brand, xiaomi);

        // set meizu settings
        SettingsTarget meizu = new SettingsTarget();
        // Both Meizu entries use the MEIZU key, so meizu2 below replaces this one, and after the
        // static block brandSettings.get(MEIZU) returns meizu2.
        meizu.brand = brandMeizu;
        meizu.message = "%s requires to be enabled in 'Auto Start' and 'No restrictions' on 'Battery Saver' to function properly.%n";
        meizu.packageName = "com.miui.securitycenter";
        meizu.className = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        brandSettings.put(meizu.brand, meizu);

        // set meizu settings
        SettingsTarget meizu2 = new SettingsTarget();
        meizu2.brand = brandMeizu;
        meizu2.message = "%s requires to be enabled in 'Permissions'->'Run in Background' to function properly.%n";
        // For this entry, packageName holds an intent action rather than a package:
        // isAutoStartAvailable and SettingsDialogClickListener both pass it to the Intent(String
        // action) constructor. No className is set, so it stays null.
        meizu2.packageName = "com.meizu.safe.security.SHOW_APPSEC";
        brandSettings.put(meizu2.brand, meizu2);

        // Membership here, not presence in brandSettings, decides whether isAutoStartAvailable
        // looks further. Each listed brand also has a brandSettings entry, which
        // showPermissionDialog relies on.
        permissionBrands.add(brandHuawei);
        permissionBrands.add(brandXiaomi);
        permissionBrands.add(brandSymphony);
        permissionBrands.add(brandMeizu);
        noPopupModels.add("Redmi 3S");
        noPopupModels.add("Redmi Note 3");
    }

    /**
     * True when at least one activity matches. MATCH_DEFAULT_ONLY limits the query to activities
     * that accept CATEGORY_DEFAULT, the kind startActivity would pick for an implicit intent.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        ).size() > 0;
    }

    /**
     * Compares against a literal equal to brandXiaomi, independent of permissionBrands.
     */
    public static boolean isXiaomiDevice() {
        return Build.BRAND.toUpperCase().equals("XIAOMI");
    }

    /*
            Check if device has auto start settings
         */
    public static boolean isAutoStartAvailable(Context context) {

        // Upper-casing lets a Build.BRAND such as "huawei" or "Huawei" match the HUAWEI key.
        String brand = Build.BRAND.toUpperCase();
        Timber.e(LogFormatter.format(" brand", brand));
        if (permissionBrands.contains(brand)) {
            // Xiaomi is checked through the standard app-details screen for this app's own
            // package, not its brandSettings entry, so the result only says whether that system
            // screen resolves.
            if (brand.equals(brandXiaomi)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                return isIntentResolvable(context, intent);
            } else if (brand.equals(brandMeizu)) {

                // Meizu builds an action-based intent from the table entry, with a fixed package
                // string in the packageName extra. SettingsDialogClickListener rebuilds the same
                // intent when the user confirms.
                SettingsTarget settingsBestModel = brandSettings.get(brand);
                Intent intent = new Intent(settingsBestModel.packageName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", "com.example.dialer");
                boolean resolvable = isIntentResolvable(context, intent);
                Timber.e( " " + resolvable);
                return resolvable;
            } else {
                // Huawei and Symphony reach this branch and use an explicit component. Example:
                // brand "huawei" becomes HUAWEI, is listed, and the check asks whether
                // com.huawei.systemmanager's ProtectActivity exists.
                SettingsTarget settings = brandSettings.get(brand);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(settings.packageName, settings.className));
                boolean isIntentResolvable = isIntentResolvable(context, intent);
                Timber.e( " " + isIntentResolvable);
                return isIntentResolvable;
            }

        } else
            return false;

    }

    /*
            display alert dialog to user
         */
    public static void showPermissionDialog(Context context, DialogInterface.OnDismissListener dismissListener) {

        // Precondition: the brand must have a brandSettings entry, or settings is null and the
        // next line throws. With the tables as built, a true result from isAutoStartAvailable
        // ensures an entry exists.
        String brand = Build.BRAND.toUpperCase();
        SettingsTarget settings = brandSettings.get(brand);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        // The title is the stored brand key, in upper case.
        builder.setTitle(settings.brand);
        // The dismiss listener runs however the dialog closes, including after either button.
        builder.setOnDismissListener(dismissListener);
        String message = String.format(settings.message, context.getString(R.string.app_name));
        builder.setMessage(message);
        // Confirming first clears the first-run preference and then opens the brand's screen.
        builder.setPositiveButton(R.string.ok, new SettingsDialogClickListener(context, brand, settings));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /** Huawei's "protected apps" screen, which keeps an app running when the screen is off. */
    public static boolean isProtectedAppsAvailable() {
        // Unlike isAutoStartAvailable, this checks only the brand and does not ask the package
        // manager whether the screen exists.
        return Build.BRAND.toUpperCase().equals(brandHuawei);
    }

    /**
     * The positive button opens the same ProtectActivity component as the HUAWEI table entry, but
     * this dialog uses a fixed message and does not touch shared preferences.
     */
    public static void showProtectedAppsDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(brandHuawei);
        builder.setOnDismissListener(dismissListener);
        builder.setMessage(String.format("Add %s to the protected apps to receive calls.", context.getString(R.string.app_name)));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> context.startActivity(new Intent().setComponent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))));
        builder.show();
    }

    /**
     * This dialog has a single button, and the dismiss listener runs once it closes.
     */
    public static void showXiaomiDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("Xiaomi");
        builder.setOnDismissListener(dismissListener);
        builder.setMessage("Some additional permissions needs to be granted for this app to work properly");
        builder.setPositiveButton(R.string.grant, new GrantPermissionClickListener(context));
        builder.show();
    }
}
