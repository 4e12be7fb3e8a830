package contact;

import android.view.View;

import com.elvalio.itelmobiledialer.util.CallHelper;

/**
 * Starts a paid call to the number of one row in the contact's number list.
 */
public class DialClickListener implements View.OnClickListener {
    public final ContactFragment.NumberAdapter.NumberViewHolder holder;
    public final String number;

    public DialClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactFragment fragment = holder.getFragment();
        CallHelper.startCall(fragment.getActivity(), fragment.formatNumber(fragment.preferences, number.replaceAll("\\D", "")), true);
    }
}
