/*
 * Puts the result of one rate lookup into its number row. The number field carries the rate text,
 * which is trimmed and parsed as a decimal; values of 1 or more are shown as dollars per minute,
 * and smaller ones are multiplied by 100 and shown as cents, both with two decimals. The shown
 * text is also stored in the fragment's rateCache at the task's position. Null or unparseable text
 * shows "..." and is not cached, so the row looks the rate up again on its next bind.
 */
package contact;

import android.view.View;

import com.babilonm.app.R;

public final class RateUpdater implements Runnable{
        public final RateLookupTask task;
        public final String number;

        public RateUpdater(RateLookupTask task, String number){
            this.task = task;
            this.number = number;
        }
        @Override
        public final void run()
        {
            boolean dollarPrice;
            String s = null;
            if(number != null)
            {
                s = number.trim();
            }

            // a missing rate fails to parse and ends in the same fallback as an invalid one
            try {
                Double value = Double.parseDouble(s);
                // For example "0.035" is shown as "3.50" cents and "1.2" as "1.20" dollars.
                if (value >= 1.0) {
                    dollarPrice = true;
                } else {
                    dollarPrice = false;
                    value *= 100;
                }

                s = String.format("%.2f", value);

                task.holder.rateProgress.clearAnimation();
                task.holder.rateProgress.setVisibility(View.GONE);
                task.holder.rateText.setVisibility(View.VISIBLE);
                task.holder.rateText.setText(s);
                task.holder.getFragment().
                        rateCache[task.position] = s;
                if (dollarPrice) {
                    task.holder.centsPerMinText.setText(R.string.dollar_per_minute);
                } else {
                    task.holder.centsPerMinText.setText(R.string.cent_per_minute);
                }
            }
            catch(Exception e){
                try{
                    task.holder.rateText.setVisibility(View.VISIBLE);
                    task.holder.rateText.setText("...");
                    task.holder.rateProgress.clearAnimation();
                    task.holder.rateProgress.setVisibility(View.GONE);
                }
                catch(Exception exc){
                    exc.printStackTrace();
                }
            }
        }
    }
