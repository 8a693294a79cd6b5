/*
 * Sends service commands as intents through the application and lets the harness deliver them. It
 * then checks the static timer fields, the main looper's ticks, the wake locks and the
 * notifications. Where a command should leave no service, send is asserted to return null. Time
 * moves only when the main looper is idled, so each timer tick lands on the exact millisecond an
 * assertion names.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.Harness;
import app.MainActivity;
import app.settings.AudioAnalyzer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The service commands, sent as intents and delivered as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class HeavyServiceTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        // Runs after every test, even one that failed.
        h.stop();
    }

    private HeavyService send(String action) {
        // The action may be null, which starts the service with the 1000 ms interval checked
        // below.
        h.app.startService(new Intent(h.app, HeavyService.class).setAction(action));
        return h.deliver();
    }

    private void runFor(long millis) {
        // Only this advances the looper's clock, so callbacks due within millis run and later ones
        // keep waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private NotificationManager notifications() {
        return (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startsInForegroundOrBackgroundAndAnyOtherActionStopsIt() {
        // Before any start, ACTION_RESTART leaves no service.
        assertNull(send("ACTION_RESTART"));

        assertNotNull(send(null));
        // A null action starts with a 1000 ms interval, and one more second gives exactly one more
        // tick.
        assertEquals(1000, HeavyService.iInterval);
        int ticks = HeavyService.iCntTick;
        runFor(1000);
        assertEquals(ticks + 1, HeavyService.iCntTick);
        h.stop();

        // The background start uses a 300000 ms interval and takes a wake lock that is still held
        // 15 seconds later.
        assertNotNull(send("ACTION_START_SERVICE_BACKGROUND"));
        assertEquals(300000, HeavyService.iInterval);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runFor(15000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void restartsTimerAndAudio() {
        // With these stored settings, the foreground restart must use a 2500 ms interval.
        PreferenceManager.getDefaultSharedPreferences(h.app).edit()
                .putInt("UPDATE_RATE", 2).putInt("PULSE_DURATION", 1).putInt("FFT_SIZE", 0).commit();
        send(null);
        send("ACTION_RESTART_TIMER_FOREGROUND");
        assertEquals(2000 + 500, HeavyService.iInterval);
        int ticks = HeavyService.iCntTick;
        // The first tick comes 1000 ms after the restart and the next 2500 ms later, so 3499 ms
        // gives one tick and the 3500th ms gives the second.
        runFor(1000 + 2499);
        assertEquals(ticks + 1, HeavyService.iCntTick);
        runFor(1);
        assertEquals(ticks + 2, HeavyService.iCntTick);

        // Cleared so that the wake lock read below is the one the background restart takes.
        ShadowPowerManager.reset();
        send("ACTION_RESTART_TIMER_BACKGROUND");
        assertEquals(300000, HeavyService.iInterval);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An FFT_SIZE index of 0 reads as 4096, so restarting the audio must replace the 8192 set
        // here.
        AudioAnalyzer.fftSize = 8192;
        send("ACTION_RESTART_AUDIO");
        assertEquals(4096, AudioAnalyzer.fftSize);
        // Now that a service is running, ACTION_RESTART returns it instead of null.
        assertNotNull(send("ACTION_RESTART"));
    }

    @Test
    public void backgroundOnShowsTheNotificationWithStopAndOffLeavesTheForeground() {
        HeavyService service = send(null);
        send("ACTION_BACKGROUND_ON");
        // The foreground notification must carry the title and a Stop action whose intent is
        // ACTION_STOP_SERVICE.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sound analysis", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals("ACTION_STOP_SERVICE",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        send("ACTION_BACKGROUND_OFF");
        // Leaving the foreground must not end the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(h.service);
    }

    @Test
    public void clearRemovesOnlyTheAlarmAndStopEndsEverything() {
        MainActivity activity = h.launch();
        send(null);
        send("ACTION_BACKGROUND_ON");
        // A second notification under another id makes two posted, so the clear below can be seen
        // to remove only that one.
        notifications().notify(34512, new Notification.Builder(h.app).setSmallIcon(android.R.drawable.ic_dialog_alert).build());
        assertEquals(2, shadowOf(notifications()).size());

        // Turning vibration off keeps the service running.
        assertNotNull(send("ACTION_VIBRATION_OFF"));
        send("ACTION_NOTIFICATION_CLEAR");
        assertNull(shadowOf(notifications()).getNotification(34512));
        assertEquals(1, shadowOf(notifications()).size());

        send("ACTION_STOP_SERVICE");
        // Pending main-thread work runs so that the stop reaches the activity before it is
        // checked.
        h.idle();
        assertTrue(activity.isFinishing());
        // Stopping must finish the activity, remove every notification and leave no service.
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(h.service);
    }
}
