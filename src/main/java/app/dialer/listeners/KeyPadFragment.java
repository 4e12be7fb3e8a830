package app.dialer.listeners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.interfaces.Controllable;

import broadcast.LocalBroadcaster;
import dialpad.DialPadListener;
import intents.IntentFactory;

/**
 * The dial pad's keypad on key_pad_layout: the keys type into the number field, the call button
 * calls (or sets call forwarding, or pastes), the chat button opens a chat and the hide button
 * asks the host to hide the keypad.
 */
public class KeyPadFragment extends Fragment {
    public NumberView numberView;
    public DialPadListener listener;
    public Controllable controllable;

    /** DialerService sends the forwarding request (SIP INFO *22*number*1#) to the switch. */
    public void setCallForwarding(String number) {
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(IntentFactory.create(
                "com.elvalio.itelmobiledialer.dialerguiintent", "setcallforwarding", number));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View keyPadView = inflater.inflate(R.layout.key_pad_layout, container, false);

        if (getActivity() instanceof DialPadListener) {
            listener = (DialPadListener) getActivity();
        }
        if (getActivity() instanceof Controllable) {
            controllable = (Controllable) getActivity();
        }

        numberView = keyPadView.findViewById(R.id.nvNumber);
        numberView.addTextChangedListener(new TransferNumberTextWatcher(this));
        View backButton = keyPadView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new TransferBackspaceClickListener(this));
        backButton.setOnLongClickListener(new TransferBackspaceLongClickListener(this));

        // Each cell of the table is a key holding its textNumber label.
        TableLayout tableLayout = keyPadView.findViewById(R.id.tableLayout);
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(new DialNumberClickListener(this));
                row.getChildAt(j).setOnLongClickListener(new PlusOnZeroLongClickListener(this));
            }
        }

        keyPadView.findViewById(R.id.ivCall).setOnClickListener(new DialpadCallClickListener(this));
        keyPadView.findViewById(R.id.ivAddToContact).setOnClickListener(new KeyPadFragmentChatClickListener(this));
        keyPadView.findViewById(R.id.ivHideDialPad).setOnClickListener(new KeyPadFragmentHideClickListener(this));
        return keyPadView;
    }
}
