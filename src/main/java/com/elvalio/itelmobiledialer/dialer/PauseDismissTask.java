/*
 * Runnable that dismisses whichever of the dialpad's shared rate and options popups exist; the
 * activity posts it from onPause.
 */
package com.elvalio.itelmobiledialer.dialer;

public final class PauseDismissTask implements Runnable {
    @Override
    public void run() {
        if (XDialpadActivity.ratePopup != null) {
            XDialpadActivity.ratePopup.dismiss();
        }
        if (XDialpadActivity.optionsPopup != null) {
            XDialpadActivity.optionsPopup.dismiss();
        }
    }
}
