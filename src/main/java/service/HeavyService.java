/*
 * Runs an Android started service that keeps an audio analyzer active and drives it from a
 * repeating interval timer. The timer runs at a foreground pace, or at a slower background pace
 * during which a partial wake lock keeps the device awake. onStartCommand routes each intent
 * action: a missing action or a background start attaches the service, which registers a local
 * broadcast receiver, builds a fresh analyzer and restarts the timer. Other actions change the
 * timer interval, rebuild the analyzer, post or remove notifications, or stop the service. The
 * isRunning flag pairs attach with detach, and the static interval and tick count are shared with
 * the timer callback.
 */
package service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.app.Notification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import app.settings.AudioAnalyzer;

import com.microcadsystems.serge.audioanalyzer.R;

import system.IntervalTimer;
import system.SettingsReader;

public class HeavyService extends Service {
    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private final String tag = "HEAVY_SERVICE";
    /**
     * Id for the alarm-style notification posted through NotificationManager; it differs from
     * serviceNotificationId so that each can be cancelled on its own.
     */
    final int notification_id = 34512;
    private Context context;
    private final int retryLimit = 10;
    private final int priority = 4;
    /* Timer */
    final int tickMillis = 1000;
    /**
     * Non-null exactly while a timer is scheduled; startTimerByMode(false) cancels it and sets it
     * back to null, and onTimerTick checks it before using the analyzer.
     */
    private IntervalTimer timer = null;
    /* Audio processing */
    private AudioAnalyzer analyzer = null;
    /**
     * Set by attach and cleared by detach; while it is false, onStartCommand accepts only a
     * missing action or a background start.
     */
    private boolean isRunning = false;
    private int packetsProcessed = 0, packetsWithErrors = 0, bufOffset = 0;
    private boolean bUseOggDecoder = false;
    private boolean bVibrateEnable = true;
    public static int iCntTick = 0;
    /**
     * Read only when a new IntervalTimer is built, so a changed value takes effect after a
     * stop-then-start of the timer, which is what the restart actions do.
     */
    public static int iInterval = 1000;
    final int serviceNotificationId = 65123;
    /**
     * Decides whether each tick renews the wake lock and writes the background debug event.
     */
    private boolean bBackgroundMode = false;
    public static int iLastLevel = 0;
    public static int iLastStatus = 0;
    public static int iIndexMode = 0;
    public static int iRetryCounter = 0;
    public static int iCounter = 0;
    public static int iSampleRate = 0;
    public static boolean startStopMode = true;
    private byte[] buffer = new byte[1000];
    final byte sig_1 = 'C', sig_2 = (byte) 0xd0, sig_3 = (byte) 0xc2, sig_4 = 's';
    /**
     * Listens only for local broadcasts with this action; it is registered in attach and
     * unregistered in detach, both guarded by isRunning.
     */
    private final BroadcastReceiver AudioStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals("HeavyService.AUDIO_DATA_READY")) {

            }
        }
    };

    /**
     * Does nothing unless isRunning, so a second call, such as onDestroy after a stop, does not
     * unregister the receiver twice. It clears the flag, removes the receiver, cancels and drops
     * the timer, resets the analyzer, and logs debug event 2 when DEBUG_MODE is above 0.
     */
    private void HeavyServiceDetach() {
        if (isRunning) {
            isRunning = false;
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(AudioStatusReceiver);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (analyzer != null)
                analyzer.reset();
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("DEBUG_MODE", 0) > 0)
                SettingsReader.logDebugEvent(context, SettingsReader.debugEventKeys[2]);
        }
    }

    /**
     * Ids of 0 or less are skipped, so a caller can cancel one notification by passing 0 for the
     * other; ACTION_NOTIFICATION_CLEAR passes (notification_id, 0).
     */
    private void removeNotifications(int iHeavyId, int iService) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (iHeavyId > 0)
                notificationManager.cancel(iHeavyId);
            if (iService > 0)
                notificationManager.cancel(iService);
        }
    }

    /**
     * notify_id only selects the kind of notification and is never used as the shown id. A
     * positive value builds the service notification with an exit action and shows it through
     * startForeground under serviceNotificationId. Zero or less builds the alarm notification with
     * vibration-off and clear actions, posted under notification_id.
     */
    private void sendNotifications(int notify_id, String text) {
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        String sIconName = null;
        PendingIntent pendingIntent, pendingCloseIntent = null;
        if (notify_id > 0) {
            sIconName = "ic_launcher";
            // All three PendingIntents use request code 0 and target this service; their different
            // actions keep them apart when the intents are matched.
            pendingIntent = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_STOP_SERVICE"), 0);
        } else {
            sIconName = "ic_alarm";
            pendingIntent = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_VIBRATION_OFF"), 0);
            pendingCloseIntent = PendingIntent.getService(this, 0, new Intent(this, HeavyService.class).setAction("ACTION_NOTIFICATION_CLEAR"), 0);
        }
        int resIdIcon = context.getResources().getIdentifier(sIconName, "mipmap", context.getPackageName());
        Bitmap bitmapSmallIcon = BitmapFactory.decodeResource(getResources(), resIdIcon);
        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(resIdIcon)
                        .setLargeIcon(Bitmap.createScaledBitmap(bitmapSmallIcon, 128, 128, false))
                        .setOngoing(true)
                        .setContentText(text)
                        .setContentIntent(contentIntent);
        if (notify_id > 0) {
            mBuilder.setContentTitle(SettingsReader.getNotificationTitle(this));
            if (pendingIntent != null)
                mBuilder.addAction(new Notification.Action(android.R.drawable.ic_dialog_alert, context.getString(R.string.text_jammer_exit), pendingIntent));
            startForeground(serviceNotificationId, mBuilder.build());
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (pendingIntent != null) {
                    mBuilder.addAction(new Notification.Action(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_vibration_off), pendingIntent));
                }
                if (pendingCloseIntent != null) {
                    mBuilder.addAction(new Notification.Action(android.R.drawable.ic_dialog_info, context.getString(R.string.text_detector_notification_clear), pendingCloseIntent));
                }
                notificationManager.notify(notification_id, mBuilder.build());
            }
        }
    }

    /**
     * The wake lock outlasts the next tick: any request below 240000 ms holds it for 240000 ms,
     * and any request of 240000 ms or more holds it 10000 ms longer than requested. For example,
     * a background interval of 10000 ms gives a 240000 ms hold, and 300000 ms gives a 310000 ms
     * hold.
     */
    private void requestWakeLockFunction(long milliseconds) {
        if (milliseconds < 240000)
            milliseconds = 240000;
        else
            milliseconds += 10000;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // Each call creates a new lock object, so isHeld checks only that object; acquiring
            // with a timeout lets the system release the lock once the time runs out.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(milliseconds);
                if (SettingsReader.readInt(context, "DEBUG_MODE") > 0)
                    SettingsReader.logDebugEvent(context, SettingsReader.debugEventKeys[4]);
            }
        }
    }

    /**
     * A start call reuses an existing timer and a stop call cancels and discards it; callers stop
     * and then start so that the current iInterval is read again.
     */
    private void startTimerByMode(boolean start) {
        if (start) {
            if (timer == null) {
                // The timer captures the current iInterval and the 1000 ms tickMillis when it is
                // constructed.
                timer = new IntervalTimer(iInterval, tickMillis) {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onTick() {
                        // Static, so the count carries on across timers and service instances;
                        // nothing here resets it.
                        iCntTick++;
                        Log.i(tag, "iCntTick: " + iCntTick + " bStartStopMode: " + startStopMode);
                        onTimerTick();
                        if (SettingsReader.readInt(context, "DEBUG_MODE") > 0 && bBackgroundMode)
                            SettingsReader.logDebugEvent(context, SettingsReader.debugEventKeys[3]);
                        // Each background tick extends the awake time past the next tick, using
                        // the floor described on requestWakeLockFunction.
                        if (bBackgroundMode)
                            requestWakeLockFunction(iInterval);
                    }
                };
            }
            timer.start();
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Only the first call while not running registers the receiver and creates the analyzer, but
     * every call restarts the timer, so ACTION_RESTART on a running service just resets the timer
     * to the current iInterval.
     */
    private void HeavyServiceAttach() {
        Log.i(tag, "START_SERVICE: bRunning - " + isRunning);
        if (!isRunning) {
            isRunning = true;
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(AudioStatusReceiver,
                            new IntentFilter("HeavyService.AUDIO_DATA_READY"));
            restartAudioService();
        }
        startTimerByMode(false);
        startTimerByMode(true);
    }

    /**
     * Resets the previous analyzer before replacing it, so the old one is not simply dropped.
     */
    private void restartAudioService() {
        if (analyzer != null)
            analyzer.reset();
        analyzer = new AudioAnalyzer(context, true);
    }

    /**
     * Acts only while a timer exists. When the analyzer reports state 1, recording starts and the
     * default playback runs; if the state is still 1 afterwards, recording is started once more.
     */
    private void onTimerTick() {
        if (timer != null) {
            if (analyzer.state == 1) {
                analyzer.startRecording();
                analyzer.playDefault();
            }
            if (analyzer != null && analyzer.state == 1)
                analyzer.startRecording();
        }
    }

    /**
     * Leaves the foreground state, asks the activity to finish through a local broadcast, and
     * cancels both notifications before stopSelf, which leads to onDestroy and detach.
     */
    private void stopStartService() {
        stopForeground(true);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
        removeNotifications(notification_id, serviceNotificationId);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(tag, "The new HeavyService was Created");
        // Must be set here, because onStartCommand and every helper use this application context
        // for preferences, broadcasts and resources.
        context = getApplicationContext();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "HeavyService Destroyed: bRunning - " + isRunning);
        HeavyServiceDetach();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String action;
        // With START_STICKY the system can restart the service with a null intent, and that case
        // runs in foreground mode with the FOREGROUND2_SPEED interval.
        if (intent == null || intent.getAction() == null) {
            bBackgroundMode = false;
            iInterval = SettingsReader.readIntArrayValueDefault(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
            Log.i(tag, "START_FOREGROUND: " + iInterval);
            if (analyzer != null)
                analyzer.stopRecording();
            HeavyServiceAttach();
        } else if (!isRunning && !"ACTION_START_SERVICE_BACKGROUND".equals(intent.getAction())) {
            // Only a background start may bring up a service that is not running
            action = intent.getAction();
            Log.i(tag, "stopSelf ACTION: " + action);
            stopSelf();
        } else {
            action = intent.getAction();
            switch (action) {
                case "ACTION_START_SERVICE_BACKGROUND":
                    Log.i(tag, "ACTION_START_SERVICE_BACKGROUND");
                    bBackgroundMode = true;
                    // The background interval defaults to 10000 ms; the wake lock is taken before
                    // attaching, so the first period is covered.
                    iInterval = SettingsReader.readIntArrayValueDefault(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                    requestWakeLockFunction(iInterval);
                    if (analyzer != null)
                        analyzer.stopRecording();
                    HeavyServiceAttach();
                    break;
                case "ACTION_RESTART":
                    Log.i(tag, "ACTION_RESTART");
                    HeavyServiceAttach();
                    break;
                case "ACTION_RESTART_TIMER_FOREGROUND":
                    bBackgroundMode = false;
                    // The foreground interval is the update-rate entry plus the pulse-duration
                    // entry, each picked by its stored index, which defaults to 0; entries of 500
                    // and 200 would give a 700 ms interval.
                    iInterval = getResources().getIntArray(R.array.integer_update_rate)[sp.getInt("UPDATE_RATE", 0)];
                    int iDuration = sp.getInt("PULSE_DURATION", 0);
                    iInterval += getResources().getIntArray(R.array.integer_pulse_duration)[iDuration];
                    startTimerByMode(false);
                    startTimerByMode(true);
                    Log.i(tag, "ACTION_RESTART_TIMER_FOREGROUND: " + iInterval);
                    break;
                case "ACTION_RESTART_TIMER_BACKGROUND":
                    bBackgroundMode = true;
                    iInterval = SettingsReader.readIntArrayValueDefault(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                    requestWakeLockFunction(iInterval);
                    startTimerByMode(false);
                    startTimerByMode(true);
                    Log.i(tag, "ACTION_RESTART_TIMER_BACKGROUND: " + iInterval);
                    // Recording is stopped after the timer restarts; a later tick starts it again
                    // when the analyzer reports state 1.
                    if (analyzer != null)
                        analyzer.stopRecording();
                    break;
                case "ACTION_RESTART_AUDIO":
                    Log.i(tag, "ACTION_RESTART_AUDIO");
                    Log.i(tag, "ACTION_RESTART_AUDIO: ");
                    restartAudioService();
                    break;
                case "ACTION_BACKGROUND_ON":
                    Log.i(tag, "ACTION_BACKGROUND_ON");
                    // Passing 1 selects the foreground service notification in sendNotifications.
                    sendNotifications(1, context.getString(R.string.text_jammer_foreground));
                    break;
                case "ACTION_BACKGROUND_OFF":
                    Log.i(tag, "ACTION_BACKGROUND_OFF");
                    bBackgroundMode = false;
                    // Leaves the foreground state and removes its notification, while the timer
                    // keeps running at the current interval.
                    stopForeground(true);
                    break;
                case "ACTION_VIBRATION_OFF":
                    Log.i(tag, "ACTION_VIBRATION_OFF");
                    bVibrateEnable = false;
                    break;
                case "ACTION_NOTIFICATION_CLEAR":
                    Log.i(tag, "ACTION_NOTOFICATION_CLEAR");
                    removeNotifications(notification_id, 0);
                    break;
                case "ACTION_STOP_SERVICE":
                    Log.i(tag, "ACTION_STOP_SERVICE");
                    stopStartService();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // redelivered null intent then takes the foreground branch above.
        return START_STICKY;
    }
}
