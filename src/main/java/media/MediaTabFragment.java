/*
 * The chat's emoji page shows a grid of the 80 code points from 0x1F600 through 0x1F64F, eight per
 * row. A tap gives the tapped code point to a host that implements MessageFragmentHost.
 */
package media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.ims.MessageFragmentHost;

import java.util.ArrayList;

/** The chat's emoji page: a grid of the smileys; a tap hands the emoji to the chat screen. */
public class MediaTabFragment extends Fragment {

    public static MediaTabFragment newInstance() {
        return new MediaTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> emoji = new ArrayList<>();
        // Each code point lies above the 16-bit range, so Character.toChars yields a surrogate
        // pair and each entry is a two-char String.
        for (int c = 0x1F600; c <= 0x1F64F; c++) emoji.add(new String(Character.toChars(c)));
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(8);
        grid.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, emoji));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Positions follow the list order, so 0x1F600 + position recovers the code point;
            // position 2 gives 0x1F602.
            if (getActivity() instanceof MessageFragmentHost) {
                ((MessageFragmentHost) getActivity()).onEmoticonClicked(0x1F600 + position);
            }
        });
        return grid;
    }
}
