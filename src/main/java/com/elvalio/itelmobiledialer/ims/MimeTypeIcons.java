package com.elvalio.itelmobiledialer.ims;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.model.MimeType;

/**
 * The small icon shown before a chat's last message, by the message's type; 0 (none) for text.
 */
public final class MimeTypeIcons {

    public static int getIconResId(MimeType mimeType) {
        switch (mimeType) {
            case Image: return R.drawable.ims_gallery_selector;
            case Video: return R.drawable.video_icon_48;
            case Audio: return R.drawable.ims_sound_selector;
            case Document: return R.drawable.ic_generic_file;
            case Contact: return R.drawable.person;
            case Location: case LocationRequest: return R.drawable.ims_location_selector;
            case Call: return R.drawable.call_log_call_icon;
            default: return 0;
        }
    }
}
