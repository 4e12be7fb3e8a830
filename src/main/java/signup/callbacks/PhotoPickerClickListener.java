/*
 * On a click, opens a dialog offering to take a new photo or to pick one from the gallery. The
 * choice goes to PhotoSourceDialogListener, which acts on the option's position. The cancel button
 * only dismisses the dialog.
 */
package signup.callbacks;

import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import java.util.ArrayList;

public final class PhotoPickerClickListener implements View.OnClickListener {

    public final ProfileInfoUpdateActivity activity;

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.chooseMethod));
        // The order matters: PhotoSourceDialogListener treats position 0 as the camera and
        // position 1 as the gallery.
        ArrayList<String> options = new ArrayList<>();
        options.add(activity.getString(R.string.takeNewPhoto));
        options.add(activity.getString(R.string.selectFromGallery));
        builder.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, options),
                new PhotoSourceDialogListener(activity));
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener());
        builder.create().show();
    }

    public PhotoPickerClickListener(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }
}
