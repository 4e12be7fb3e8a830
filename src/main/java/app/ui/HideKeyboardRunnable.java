/*
 * Hides the soft keyboard for the NumberView's window, using the view's own InputMethodManager.
 * Flag 0 asks for no special hide behaviour.
 */
package app.ui;

import com.elvalio.itelmobiledialer.customview.NumberView;

public final class HideKeyboardRunnable implements Runnable {
    public final NumberView view;

    public HideKeyboardRunnable(NumberView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
    }
}
