package tasks;

import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.ProfileProgressTimerTask;

/**
 * The end of a profile update on the UI thread: the edit profile screen closes when the update
 * completed, otherwise the failure is shown.
 */
public final class TaskRunnable implements Runnable {

    public final ProfileProgressTimerTask task;
    public final int kind;

    public TaskRunnable(ProfileProgressTimerTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (task.activity.updateProgress >= 100) {
            task.activity.finish();
        } else {
            Toast.makeText(task.activity, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
        }
    }
}
