/*
 * Starts a video call to one row's number when its video control is tapped, reaching the fragment
 * and its activity through the row's holder.
 */
package contact;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.util.IntentUtil;

public class VideoCallClickListener
            implements View.OnClickListener
    {
        public final ContactFragment.NumberAdapter.NumberViewHolder holder;
        public final String number;

        public VideoCallClickListener(
                ContactFragment.NumberAdapter.NumberViewHolder holder, String number)
        {
            this.holder = holder;
            this.number = number;
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v){
            FragmentActivity activity = holder.getFragment().getActivity();
            ContactFragment fragment = holder.getFragment();
            // Strips non-digits and applies formatNumber's prefix rules, as the low-balance call
            // button does, e.g. "0044 20" becomes "4420".
            IntentUtil.sendStartVideoCallIntent(activity, fragment.formatNumber(fragment.preferences, number.replaceAll("\\D","")));
        }
    }
