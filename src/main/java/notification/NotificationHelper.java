package notification;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.elvalio.itelmobiledialer.util.AppConfig;

/**
 * Notification and clipboard helpers of the app.
 */
public final class NotificationHelper {

    /** The text of the clipboard's first item, "" when there is none. */
    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) AppConfig.getInstance().context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }
}
