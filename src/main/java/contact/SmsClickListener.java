package contact;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Opens the paid SMS screen for the number of one row in the contact's number list.
 */
public final class SmsClickListener implements View.OnClickListener {
    public final ContactFragment.NumberAdapter.NumberViewHolder holder;
    public final String number;

    public SmsClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactFragment fragment = holder.getFragment();
        IntentUtil.sendStartSmsIntent(fragment.getActivity(), fragment.formatNumber(fragment.preferences, number.replaceAll("\\D", "")));
    }
}
