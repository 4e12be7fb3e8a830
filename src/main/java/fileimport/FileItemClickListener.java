/*
 * Handles a tap in the file list of LocalFileImportActivity, reading and writing that activity's
 * fields directly. The tapped position indexes activity.paths to build a File. A readable folder
 * is opened in place after the current folder's position is stored in positionMap. It becomes the
 * selection only when canSelectDir is set, and an unreadable folder shows an alert instead. Any
 * other tap stores the file as selectedFile, returns its path under RESULT_PATH with RESULT_OK,
 * and finishes the activity.
 */
package fileimport;

import android.app.AlertDialog;
import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.ims.fileImport.LocalFileImportActivity;

import java.io.File;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final LocalFileImportActivity activity;

    public FileItemClickListener(LocalFileImportActivity fileImportActivity) {
        this.activity = fileImportActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos is used directly as an index into activity.paths, so the list must show entries in
        // the same order as paths.
        File sel = new File(this.activity.paths.get(pos));
        LocalFileImportActivity.selectView(this.activity, view);
        if (sel.isDirectory()) {
            // Disabling the button first for every folder tap keeps it off for unreadable folders.
            // It also stays off for readable ones when canSelectDir is false.
            this.activity.selectButton.setEnabled(false);
            if (sel.canRead()) {
                // Remember the clicked position for the current folder, then open the folder
                this.activity.positionMap.put(this.activity.currentPath, pos);
                // sel was built before this call, so it still names the tapped folder even if
                // showDirectory changes paths.
                this.activity.showDirectory(this.activity.paths.get(pos));
                if (this.activity.canSelectDir) {
                    this.activity.selectedFile = sel;
                    view.setSelected(true);
                    this.activity.selectButton.setEnabled(true);
                    return;
                }
                return;
            }
            // The title puts the folder name in brackets before the localized cant_read_folder
            // text. The OK button uses DismissClickListener, so tapping it only closes the alert.
            new AlertDialog.Builder(this.activity).setIcon(R.drawable.ic_launcher).setTitle("[" + sel.getName() + "] " + this.activity.getText(R.string.cant_read_folder)).setPositiveButton("OK", new DismissClickListener()).show();
            return;
        }
        // Every non-folder reaches this point, including a path that does not exist, because
        // isDirectory returns false for it.
        this.activity.selectedFile = sel;
        // The path is put on the activity's own launching intent, which is then handed back as the
        // result data.
        this.activity.getIntent().putExtra("RESULT_PATH", this.activity.selectedFile.getPath());
        this.activity.setResult(Activity.RESULT_OK, this.activity.getIntent());
        this.activity.finish();
    }
}
