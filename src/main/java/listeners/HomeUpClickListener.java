package listeners;

import android.app.Activity;
import android.view.View;

/** The up arrow of a screen's title bar: closes the screen. */
public final class HomeUpClickListener implements View.OnClickListener {

    public final Activity activity;

    public HomeUpClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
