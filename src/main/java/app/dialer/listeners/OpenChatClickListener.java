package app.dialer.listeners;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.ChatUtil;

public final class OpenChatClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    public OpenChatClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Tabs 2 and 0 both open NewChatActivity. Every other tab value, including unknown ones,
        // opens the new-contact screen instead.
        if (activity.selectedTab == 2) {
            ChatUtil.openChatList(activity);
        } else if (activity.selectedTab == 0) {
            ChatUtil.openChatList(activity);
        } else {
            ChatUtil.openContactCreator(activity, null);
        }
    }
}
