/*
 * Handles the positive button of the brand permission dialog: it marks the first-run prompt as
 * done, then opens the brand's settings screen described by its SettingsTarget.
 */
package app.autostart;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public final String brand;
    public final SettingsTarget target;
    public final Context context;

    public SettingsDialogClickListener(Context context, String brand, SettingsTarget target) {
        this.context = context;
        this.brand = brand;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The flag is written before the launch attempt, so it is cleared even when the screen
        // cannot be opened; apply() saves asynchronously.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putBoolean("key_is_first_run_protected", false).apply();
        try {
            // Meizu targets hold an action string, not a component.
            if (brand.equals(AutoStartHelper.brandMeizu)) {
                Intent intent = new Intent(target.packageName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", "com.example.dialer");
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(target.packageName, target.className));
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
