package com.elvalio.itelmobiledialer.ims;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/** A gallery page of the chat options; its chosen files are cleared once they are sent. */
public class GalleryFragment extends Fragment {
    public final ArrayList<String> selected = new ArrayList<>();

    public void clearSelection() {
        selected.clear();
    }
}
