package picker;

import java.util.ArrayList;

/** Gets what a picker page chose: one file for an option code, or several media files. */
public interface PickerListener {
    void onAttachmentPicked(int requestCode, String filePath);

    void onMediaPicked(int type, ArrayList<String> paths);
}
