/*
 * Shows a twelve-key dial pad for typing the number to which the current call is transferred.
 * onCreateView labels the keys row by row and connects the keys, back button and transfer button
 * to listeners that edit numberView. It also hides the usual call and close controls. The transfer
 * button leads to transferCall, which checks the number, rewrites it with the saved country code
 * and broadcasts a transfercall intent. It then closes the hosting activity with RESULT_OK.
 */
package app.dialer.listeners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import app.prefs.UserPrefs;

import broadcast.LocalBroadcaster;
import intents.IntentFactory;
import dialpad.DialPadListener;

public class TransferDialPadFragment extends Fragment {
    public NumberView numberView;
    public DialPadListener listener;
    public ImageView backButton;
    public Controllable controllable;

    /**
     * Does nothing for an empty number. Otherwise it validates the number and either broadcasts
     * the transfer and finishes the activity, or shows an error and leaves the activity open.
     */
    public static void transferCall(TransferDialPadFragment fragment) {
        String number = fragment.numberView.getText().toString();

        if (!TextUtils.isEmpty(number)) {
            // 3 to 15 characters; must not start with '#', a leading '*' needs a trailing '#',
            // and '#' may only appear as the last character
            boolean invalid = number.startsWith("#")
                    || number.startsWith("*") && !number.endsWith("#")
                    || number.length() < 3 || number.length() > 15
                    || number.contains("#") && number.indexOf('#') != number.length() - 1;

            // Because && binds tighter than ||, the star rule is one term. "*123#" passes; "12#3"
            // fails because its first '#' is at index 2 rather than 3; "1##" fails because its
            // first '#' comes before the end; "12" fails on length.
            if (!invalid) {
                // The broadcast carries the number after it has been rewritten with the stored
                // country code, not the text as typed.
                String intlNumber = NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode());
                Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent",
                        "transfercall", intlNumber);
                // The result is set and the activity finished only after the broadcast; the
                // fragment must still be attached, because getActivity is dereferenced.
                LocalBroadcaster.getInstance(fragment.getActivity()).sendBroadcast(intent);
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
            } else {
                AppLog.showMessage("Sorry! Invalid tvNumber");
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View keyPadView = inflater.inflate(R.layout.key_pad_layout, container, false);

        // listener and controllable are set only when the hosting activity implements those
        // interfaces; otherwise they keep their earlier value, and NumberTextWatcher skips its
        // callback while listener is null.
        if (getActivity() instanceof DialPadListener) {
            listener = (DialPadListener) getActivity();
        }

        if (getActivity() instanceof Controllable) {
            controllable = ((Controllable) getActivity());
        }

        numberView = keyPadView.findViewById(R.id.nvNumber);
        numberView.setBackgroundDrawable(null);
        numberView.addTextChangedListener(new NumberTextWatcher(this));
        backButton = keyPadView.findViewById(R.id.ivBack);
        backButton.setOnClickListener(new BackspaceClickListener(this));
        backButton.setOnLongClickListener(new BackspaceLongClickListener(this));
        TableLayout tableLayout = keyPadView.findViewById(R.id.tableLayout);

        // count numbers the cells across the whole table starting at 1 and is not reset for each
        // row, so a four-row, three-column table gives 1 to 12, with row 2, column 1 being key 4.
        for (int i = 0, count = 1; i < tableLayout.getChildCount(); i++) {
            TableRow row = (TableRow) tableLayout.getChildAt(i);

            for (int j = 0; j < row.getChildCount(); j++, count++) {
                View v = row.getChildAt(j);
                TextView numberTV = v.findViewById(R.id.textNumber);
                TextView letterTV = v.findViewById(R.id.textLetter);

                // A cell numbered above 12 matches no case, so it keeps its layout text but still
                // gets both listeners.
                switch (count) {
                    case 1:
                        numberTV.setText("1");
                        letterTV.setText(getString(R.string.sixSpace));
                        break;
                    case 2:
                        numberTV.setText("2");
                        letterTV.setText("ABC");
                        break;
                    case 3:
                        numberTV.setText("3");
                        letterTV.setText("DEF");
                        break;
                    case 4:
                        numberTV.setText("4");
                        letterTV.setText("GHI");
                        break;
                    case 5:
                        numberTV.setText("5");
                        letterTV.setText("JKL");
                        break;
                    case 6:
                        numberTV.setText("6");
                        letterTV.setText("MNO");
                        break;
                    case 7:
                        numberTV.setText("7");
                        letterTV.setText("PQRS");
                        break;
                    case 8:
                        numberTV.setText("8");
                        letterTV.setText("TUV");
                        break;
                    case 9:
                        numberTV.setText("9");
                        letterTV.setText("WXYZ");
                        break;
                    case 10:
                        numberTV.setText("*");
                        letterTV.setText("");
                        break;
                    case 11:
                        numberTV.setText("0");
                        letterTV.setText("+");
                        break;
                    case 12:
                        numberTV.setText("#");
                        letterTV.setText("");
                        break;
                }

                // Every key gets both listeners: a tap appends its label, and a long press appends
                // it too, with "0" turned into "+".
                v.setOnClickListener(new KeyPadDigitClickListener(this));
                v.setOnLongClickListener(new KeyPadZeroLongClickListener(this));
            }
        }

        ImageView addToConButton = keyPadView.findViewById(R.id.ivAddToContact);
        ImageView hideButton = keyPadView.findViewById(R.id.ivHideDialPad);
        // The add-to-contact and hide buttons are hidden but are still given listeners below.
        addToConButton.setVisibility(View.GONE);
        hideButton.setVisibility(View.GONE);
        ImageView callButton = keyPadView.findViewById(R.id.ivCall);
        addToConButton.setOnClickListener(new TransferDialPadChatClickListener(this));
        hideButton.setOnClickListener(new HideKeypadClickListener(this));
        callButton.setOnClickListener(new SwitchClickListener(this));

        // The close and call containers are hidden and the transfer container is shown, so the
        // transfer button, which runs transferCall, takes the place of the call controls.
        keyPadView.findViewById(R.id.rl_close_button_container).setVisibility(View.GONE);
        keyPadView.findViewById(R.id.ll_call_container).setVisibility(View.GONE);
        keyPadView.findViewById(R.id.ll_btn_call_transfer_container).setVisibility(View.VISIBLE);
        keyPadView.findViewById(R.id.btn_call_transfer).setOnClickListener(new TransferClickListener(this));

        return keyPadView;
    }
}
