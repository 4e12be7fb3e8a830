/*
 * Checks that a boot broadcast to the push receiver starts the sticky push service. It also checks
 * that two start commands on that service leave exactly one restart alarm, set later than the
 * current elapsed time.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushStickyServiceTest {

    @Test
    public void restartAlarmIsInTheFutureAndNotRepeatedOnEachStart() {
        Context context = RuntimeEnvironment.getApplication();
        // Under Robolectric's paused looper this advances the simulated clock rather than
        // blocking. elapsedRealtime is then an hour in, so a trigger time in the past can be told
        // from one in the future.
        SystemClock.sleep(Duration.ofHours(1).toMillis()); // the device has been up an hour
        new PushReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushStickyService.class.getName(), start.getComponent().getClassName());

        // Two start commands with ids 1 and 2. If each start set its own alarm, the size check
        // would see two.
        Robolectric.buildService(PushStickyService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > SystemClock.elapsedRealtime());
    }
}
