package contact;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Opens the app chat with the number of one row in the contact's number list.
 */
public final class ImMessageClickListener implements View.OnClickListener {
    public final ContactFragment.NumberAdapter.NumberViewHolder holder;
    public final String number;

    public ImMessageClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactFragment fragment = holder.getFragment();
        IntentUtil.sendStartImsIntent(fragment.getActivity(), fragment.formatNumber(fragment.preferences, number.replaceAll("\\D", "")));
    }
}
