package contact;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Starts a free app call to the number of one row in the contact's number list.
 */
public class FreeCallClickListener implements View.OnClickListener {
    public final ContactFragment.NumberAdapter.NumberViewHolder holder;
    public final String number;

    public FreeCallClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactFragment fragment = holder.getFragment();
        IntentUtil.sendStartCallIntent(fragment.getActivity(), fragment.formatNumber(fragment.preferences, number.replaceAll("\\D", "")));
    }
}
