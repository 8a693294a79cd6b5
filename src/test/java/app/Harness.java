package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;

import app.settings.AudioAnalyzer;
import app.settings.SpectrumFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import service.HeavyService;

/**
 * Plays the device's and the system's part for the tests: a microphone that hears a tone, a
 * speaker that keeps what is played, and the delivery of each started intent to the one
 * HeavyService, as Android does.
 */
public class Harness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<byte[]> played = new ArrayList<>();
    /** The codes of the DATA_ERROR broadcasts, and how many DATA_READY broadcasts came. */
    public final List<Integer> errors = new ArrayList<>();
    public int frames;
    public ActivityController<MainActivity> activity;
    public ServiceController<HeavyService> service;
    private int startId;

    public Harness() {
        // statics that the app keeps for the life of its process
        AudioAnalyzer.playbackEnabled = true;
        AudioAnalyzer.downsampleFactor = 1;
        AudioAnalyzer.frameSamples = null;
        AudioAnalyzer.signalLevel = 0;
        AudioAnalyzer.fftSize = 8192;
        AudioAnalyzer.sampleRate = 44100;
        HeavyService.startStopMode = true;
        SpectrumFragment.normalizationEnabled = true;
        // Granting RECORD_AUDIO lets recording start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The data is cloned, so what is kept stays as it was at the write even if the array is
        // reused.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        tone(1000, 16000);
        // DATA_READY carries no "error" extra, which is what tells the two apart below.
        IntentFilter filter = new IntentFilter("MainActivity.DATA_READY");
        filter.addAction("MainActivity.DATA_ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("error")) errors.add(intent.getIntExtra("error", 0));
                else frames++;
            }
        }, filter);
    }

    /**
     * The microphone hears a sine of this frequency and amplitude; as on a device, each read
     * blocks a while, so a frame is never done within the timer tick that asked for it.
     */
    public void tone(final double hz, final int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // n keeps running across reads, so the sine continues without a jump between buffers.
            long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples.
                    return 0;
                }
                for (int k = 0; k < size; k++, n++)
                    data[offset + k] = (short) (amplitude * Math.sin(2 * Math.PI * hz * n / 44100));
                return size;
            }
        });
    }

    public MainActivity launch() {
        // setup() runs create, start and resume. visible() attaches the window, so isShown() can
        // be true.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        deliver();
        return activity.get();
    }

    /** A tap on the view of that id in the launched activity. */
    public void click(int id) {
        activity.get().findViewById(id).performClick();
        idle();
        deliver();
    }

    /** Hands each started or stopped service intent to the service, creating it when needed. */
    public HeavyService deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is built from the first intent only; later intents go to the same
            // instance, as Android delivers them to a running service.
            if (service == null) service = Robolectric.buildService(HeavyService.class, intent).create();
            // startId grows with each command, as the system numbers them.
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed before the next intent.
            if (shadowOf(service.get()).isStoppedBySelf()) stop();
        }
        // A stopService call from the app destroys the service as well.
        if (shadowOf(app).getNextStoppedService() != null) stop();
        return service == null ? null : service.get();
    }

    /** Runs until the next DATA_READY has been handled. */
    public void nextFrame() {
        final int seen = frames;
        runUntil(() -> frames > seen);
    }

    public void stop() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's time run, while the recording thread works, until done holds. */
    public void runUntil(BooleanSupplier done) {
        // The 30 s limit is in wall-clock time, which bounds a stalled recording thread.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Advancing the looper clock 100 ms fires the timers. The short real sleep gives the
            // recording thread time to finish its blocking reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliver();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
