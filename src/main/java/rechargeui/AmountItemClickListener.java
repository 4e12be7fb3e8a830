/*
 * Opens CardInformationActivity from the recharge card screen whenever any row of the amount list
 * is tapped. Position and id are not read, so the chosen amount is not passed to the new screen.
 */
package rechargeui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.itelmobiledialer.recharge.CardInformationActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeCardActivity;

/** A tapped amount opens the card information screen. */
public final class AmountItemClickListener implements AdapterView.OnItemClickListener {
    public final RechargeCardActivity activity;

    public AmountItemClickListener(RechargeCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.startActivity(new Intent(activity, CardInformationActivity.class));
    }
}
