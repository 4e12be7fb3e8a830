/*
 * The chat's file page is a single button that opens LocalFileImportActivity for a result. A
 * returned path goes to the hosting activity's PickerListener with option 6.
 */
package fileimport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.ims.fileImport.LocalFileImportActivity;

import picker.PickerListener;

/**
 * The chat's file page: picks a file in LocalFileImportActivity and hands its path to the chat
 * screen as option 6 (a file path).
 */
public class FileImportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getActivity());
        button.setText(R.string.option);
        // Request code 6 is also the option number handed on in onActivityResult.
        button.setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), LocalFileImportActivity.class), 6));
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing happens for another request code, a cancelled pick, no data, or a host that is
        // not a PickerListener; a missing RESULT_PATH extra is passed on as null.
        if (requestCode != 6 || resultCode != Activity.RESULT_OK || data == null || !(getActivity() instanceof PickerListener)) return;
        ((PickerListener) getActivity()).onAttachmentPicked(6, data.getStringExtra("RESULT_PATH"));
    }
}
