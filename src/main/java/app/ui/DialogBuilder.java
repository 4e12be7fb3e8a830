/*
 * Builds a styled alert dialog from public fields the caller sets before calling build. build
 * inflates a fixed custom layout, sizes the window to 90% of the screen width and fills the icon,
 * title colour, title, message and left button from those fields. The type field picks the icon
 * and title colour, and empty text hides its view. A null listener makes the left button dismiss
 * the dialog through DismissClickListener. When a dialog is built, the right button and link view
 * are hidden.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.customview.DialogProvider.DialogType;

import androidx.core.content.ContextCompat;

public final class DialogBuilder {
    public String title = "";
    public String message = "";
    public View.OnClickListener buttonListener = null;
    public DialogType type = DialogType.WARNING;
    public boolean cancelable = true;
    public boolean titleVisible = true;
    public boolean canceledOnTouchOutside = true;
    /**
     * Context the dialog is built in. If it is null, build returns null instead of a dialog, so
     * callers must handle a null result.
     */
    public Activity activity;

    public DialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public final Dialog build() {
        Dialog dialog;
        Context context = this.activity;
        DialogType dialogType = this.type;
        String title = this.title;
        String message = this.message;
        View.OnClickListener onClickListener = this.buttonListener;
        boolean cancelable = this.cancelable;
        boolean canceledOnTouchOutside = this.canceledOnTouchOutside;
        boolean titleVisible = this.titleVisible;
        if (context == null) {
            dialog = null;
        } else {
            dialog = new Dialog(context);
            // The title feature must be removed before setContentView, because Android rejects
            // requestWindowFeature once content has been set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.app_custom_dialog_layout);
            // Example: on a 1080-pixel-wide screen the dialog is (int)(1080 * 0.9) = 972 pixels
            // wide, and its height follows the content.
            int width = (int) (((double) context.getResources().getDisplayMetrics().widthPixels) * 0.9d);
            Window window = dialog.getWindow();
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            ImageView imageView = dialog.findViewById(R.id.ivDialogIcon);
            TextView titleView = dialog.findViewById(R.id.tvDialogTitle);
            TextView messageView = dialog.findViewById(R.id.tvDialogMessage);
            TextView linkView = dialog.findViewById(R.id.tvDialogLink);
            Button leftButton = dialog.findViewById(R.id.bDialogLeft);
            Button rightButton = dialog.findViewById(R.id.bDialogRight);
            if (!TextUtils.isEmpty("")) {
                leftButton.setText("");
            }
            if (!TextUtils.isEmpty("")) {
                rightButton.setText("");
            }
            // WARNING, ERROR and GREEN each pair an icon with a title colour. Any other type
            // clears the icon with resource 0 and keeps the layout's default title colour.
            if (dialogType == DialogType.WARNING) {
                imageView.setImageResource(R.drawable.ic_dialog_warning);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.dialogYellow));
            } else if (dialogType == DialogType.ERROR) {
                imageView.setImageResource(R.drawable.ic_dialog_not_allowed);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.appRed));
            } else if (dialogType == DialogType.GREEN) {
                imageView.setImageResource(R.drawable.ic_dialog_success);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
            } else {
                imageView.setImageResource(0);
            }
            // TextUtils.isEmpty treats null and "" alike, so either one hides the title view
            // instead of leaving a blank line.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(message);
            }
            linkView.setVisibility(View.GONE);
            // With no listener set, the button still closes the dialog.
            if (onClickListener == null) {
                leftButton.setOnClickListener(new DismissClickListener(dialog));
            } else {
                leftButton.setOnClickListener(onClickListener);
            }
            rightButton.setVisibility(View.GONE);
            // This runs last so that titleVisible=false hides the title even when a title string
            // was given.
            if (!titleVisible) {
                titleView.setVisibility(View.GONE);
            }
        }
        return dialog;
    }
}
