/*
 * Hands a dialog button click on to a ContactPermissionCaller. The caller, activity and callback
 * fixed at construction go unchanged to request, so the callback learns the outcome of the
 * contacts request.
 */
package permissiondialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.iftalab.runtimepermission.a_2.ContactPermissionCaller;

import app.runtimepermission.PermissionCallback;

/**
 * OK on the contacts explanation dialog: asks for the contacts group.
 */
public final class ContactPermissionOkListener implements DialogInterface.OnClickListener {

    public final ContactPermissionCaller caller;
    public final Activity activity;
    public final PermissionCallback callback;

    public ContactPermissionOkListener(ContactPermissionCaller caller, Activity activity, PermissionCallback callback) {
        this.caller = caller;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the which value are not read, so any button wired to this listener starts
        // the same request.
        caller.request(activity, callback);
    }
}
