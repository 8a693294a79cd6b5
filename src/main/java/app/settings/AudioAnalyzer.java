/*
 * Captures mono 16-bit audio on a background thread into a shared buffer, reduces each fftSize
 * frame to its minimum, maximum, dB span and a coarse level, and announces each finished frame
 * with a local broadcast. It also builds a stereo PCM test signal (a tone tail, repeated band/tone
 * pulses, or a custom array) and plays it through a static AudioTrack. Most state is static and
 * shared by every instance: fftSize, sampleRate, frameSamples, signalLevel, peakDb and pcmBytes.
 * The constructor must run first because it creates the recorder, and prepareSignal must fill
 * pcmBytes before playSignal can produce sound.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.microcadsystems.serge.audioanalyzer.R;

import dsp.Complex;
import dsp.Fft;
import dsp.SmoothingFilter;
import service.HeavyService;
import system.SettingsReader;

public class AudioAnalyzer {

    /**
     * Indexed by the SOURCE setting in the constructor, so that index must stay within 0..3.
     */
    public static final int[] sourceMap = {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION};

    /**
     * Both arrays are reallocated by initRecorder with one slot per frame subdivision, and
     * frameIndex is reset to 0 at the same time.
     */
    public static int[] frameTimes;
    public static int bufferCount = 4;
    /**
     * Number of minBufferSize reads thrown away each time the recorder is started.
     */
    private static int readPasses = 5;

    public static double[] frameLevels;
    /**
     * Holds one analysis frame of fftSize samples. In start-stop mode with downsampleFactor 1 it
     * becomes the same array as rawBuffer, so a later capture writes into it.
     */
    public static short[] frameSamples;

    public static int fullScale = 0x10000;
    /**
     * With fullScale 65536 the thresholds come to 27306, 10922 and 3276 (integer truncation).
     */
    private static int limitHigh = (int)(fullScale/2.4);
    private static int limitMid = fullScale/6;
    private static int limitLow = fullScale/20;

    public static boolean trackingEnabled = false;
    /**
     * One of 5, 10, 15 or 20 as returned by classifyLevel.
     */
    public static int signalLevel = 0;

    public static double[] window = null;
    public static double[] inputReal = null;
    public static double[] inputImag = null;
    public static double[] outputReal = null;
    public static double[] spectrum = null;
    public static double[] outputImag = null;

    /**
     * Peak amplitude of the generated pulse as a fraction of full scale; 0.95 becomes a peak
     * sample of about 31128.
     */
    public static float targetPeak = 0.95f;

    public static boolean playbackEnabled = true;

    /**
     * At 44100 Hz the sweep buffer holds 350*44100/1000 = 15435 samples, and the tail is
     * 1*44100/1000 = 44 samples.
     */
    private static int sweepMs = 350;
    private static int tailMs = 1;
    private static int pulseFrequency = 21000;
    private static int preambleMs = 800;
    private static int frameMs = 1000;

    /**
     * Effective rate after downsampling, written by initRecorder as the raw rate divided by
     * downsampleFactor.
     */
    public static int sampleRate = 44100;
    private static int defaultSampleRate = 44100;
    private static int minSampleRate = 8000;
    public static final int halfRate = defaultSampleRate/2;
    private static double[] customSignal;

    public static int lowFreq;

    public static int fftSize = 8192;
    /**
     * Number of consecutive raw samples averaged into one frame sample.
     */
    public static int downsampleFactor = 1;
    /**
     * Capture buffer of fftSize*downsampleFactor samples in start-stop mode and twice that in
     * continuous mode, where the first half works as a ring.
     */
    private short[] rawBuffer;
    /**
     * Four bytes per generated sample: 16-bit left then 16-bit right.
     */
    private static byte[] pcmBytes;

    public static boolean verbose = false;
    public static double peakDb = -96;
    public static double meanLevel = 0;
    public static double varianceLevel = 0;
    public static double rmsLevel = 0;

    private static short minSample;
    private static short maxSample;
    public static int frameIndex = 0;

    public static SmoothingFilter smoothingFilterL = new SmoothingFilter();
    public static SmoothingFilter smoothingFilterR = new SmoothingFilter();

    /**
     * 0 while a start-stop capture is filling, 1 when ready or running continuously, 2 after any
     * error.
     */
    public int state;

    Context context;

    private AudioRecord recorder;
    private AudioTrack player = null;
    private int minBufferSize = 0;
    /**
     * Next write index into rawBuffer. In continuous mode it also marks the oldest sample of the
     * ring, which is where downsampleBuffer starts reading.
     */
    private int writePos;
    private Thread recordThread = null;
    /**
     * Cleared by stopRecording. The capture loop checks it before every read.
     */
    private volatile boolean running = false;

    private int classifyLevel(short min, short max) {
        // Peak-to-peak span relative to 65536. For example, a span of 6553.6 gives -20 dB. A flat
        // frame (max equal to min) takes the log of zero and yields negative infinity.
        peakDb = (float)(20.0*(Math.log10((max-min)) - Math.log10(65536.0)));
        // Thresholds are checked from loudest down, so the first match wins; for example max =
        // 12000 is above limitMid (10922) but below limitHigh (27306) and returns 15.
        if (max > limitHigh || min < -limitHigh) return 20;
        if (max > limitMid || min < -limitMid) return 15;
        if (max > limitLow || min < -limitLow) return 10;
        else return 5;
    }

    public static void prepareSignal(Context context, int type) { // 0 - sweep, 1 - band/tone pulses, 2 - custom signal
        // With a null context the method returns early and pcmBytes keeps its previous contents.
        if (context == null) return;
        double signal[] = null;

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);

        switch(type) {
            case 0:
                // Case 0 is silence except for the last tail samples, which carry a pulseFrequency
                // sine: 15435 samples, of which the final 44 are non-zero.
                int len = sweepMs*defaultSampleRate/1000;
                int tail = tailMs*defaultSampleRate/1000;
                signal = new double[len];

                for(int i = 0; i < len; i++) {
                    if (i < len-tail) {
                        signal[i] = 0;
                    }
                    else {
                        signal[i] =  (float)Math.sin(2 * Math.PI * i * pulseFrequency/((float)defaultSampleRate));
                    }
                }
                break;

            case 1:
                // The pulse uses half the analysis length; with fftSize 8192 each pulse is 4096
                // samples.
                int fftSizeSignal = fftSize / 2;
                // Converts the chosen pulse duration in ms into whole pulses, rounded. A 1000 ms
                // entry gives 1000*44100/4096000 = 10.77, plus 0.5, which truncates to 11.
                int pulseCount = (int)((float)context.getResources().getIntArray(R.array.integer_pulse_duration)[
                        SP.getInt("PULSE_DURATION", 0)] * defaultSampleRate / (fftSizeSignal*1000.0f) + 0.5);
                if (pulseCount > 40) pulseCount = 40;

                Log.i("AUDIO", "#################################################### LOOP: " + fftSizeSignal + ":" + pulseCount);

                spectrum = new double[fftSizeSignal/2];

                // The bin pattern starts all zero; each enabled band or tone sets its bins to 1.
                Complex[] fftInput = new Complex[fftSizeSignal];
                for(int i = 0; i < fftSizeSignal; i++) fftInput[i] = new Complex(0,0);

                if (SP.getInt("CHECK_BAND1", 0) > 0) {
                    // Hz are mapped to bins as fftSizeSignal*Hz/44100. For example, 18000 Hz with
                    // 4096 bins lands in bin 1671. Forcing stop above start guarantees that even a
                    // zero-width band lights one bin.
                    int start = fftSizeSignal*SP.getInt("BAND1_START", 0)/defaultSampleRate;
                    int stop = fftSizeSignal*SP.getInt("BAND1_STOP", 0)/defaultSampleRate;
                    if (stop <= start) stop = start+1;
                    for(int i = start; i < stop; i++) fftInput[i] = new Complex(1, 0);
                }
                if (SP.getInt("CHECK_BAND2", 0) > 0) {
                    int start = fftSizeSignal*SP.getInt("BAND2_START", 0)/defaultSampleRate;
                    int stop = fftSizeSignal*SP.getInt("BAND2_STOP", 0)/defaultSampleRate;
                    if (stop <= start) stop = start+1;
                    for(int i = start; i < stop; i++) fftInput[i] = new Complex(1, 0);
                }
                if (SP.getInt("CHECK_TONE1", 0) > 0) {
                    // A tone lights a single bin computed the same way as a band edge.
                    int index = fftSizeSignal*SP.getInt("TONE1", 0)/defaultSampleRate;
                    fftInput[index] = new Complex(1, 0);
                }
                if (SP.getInt("CHECK_TONE2", 0) > 0) {
                    int index = fftSizeSignal*SP.getInt("TONE2", 0)/defaultSampleRate;
                    fftInput[index] = new Complex(1, 0);
                }
                if (SP.getInt("CHECK_TONE3", 0) > 0) {
                    int index = fftSizeSignal*SP.getInt("TONE3", 0)/defaultSampleRate;
                    fftInput[index] = new Complex(1, 0);
                }
                if (SP.getInt("CHECK_TONE4", 0) > 0) {
                    int index = fftSizeSignal*SP.getInt("TONE4", 0)/defaultSampleRate;
                    fftInput[index] = new Complex(1, 0);
                }

                // Keeps the lower half of the designed bin pattern (1 where a band or tone is set,
                // 0 elsewhere) for later reference.
                for(int i = 0; i < fftSizeSignal/2; i++) spectrum[i] = fftInput[i].x;

                Fft fft = new Fft(fftSizeSignal,0,0);
                // Only the real part .x of the transform output is used, as one pulse in time.
                Complex fftOutput[] = fft.transform(fftInput);

                // Both extremes are seeded from bin 0 so the range covers every output value.
                double maxMod = 0, minMod = 0;
                for(int i = 0; i < fftSizeSignal; i++) {
                    if (i == 0) maxMod = minMod = fftOutput[i].x;
                    else {
                        if (fftOutput[i].x > maxMod) maxMod = fftOutput[i].x;
                        if (fftOutput[i].x < minMod) minMod = fftOutput[i].x;
                    }
                }

                // normalize so that the largest excursion reaches targetPeak
                double ratioMod = Math.max(Math.abs(maxMod), Math.abs(minMod));
                ratioMod = targetPeak / ratioMod;

                // The same pulse is repeated back to back; 11 pulses of 4096 samples give 45056
                // samples.
                signal = new double[pulseCount * fftSizeSignal];

                for(int j = 0; j < pulseCount; j++) {
                    for (int i = 0; i < fftSizeSignal; i++) {
                        signal[j * fftSizeSignal + i] = fftOutput[i].x * ratioMod;
                    }
                }
                break;

            case 2:
                // If customSignal is null, signal stays null and pcmBytes is not rebuilt.
                signal = customSignal;
                break;
        }

        if (signal != null) {
            // interleaved 16-bit little-endian stereo frames
            pcmBytes = new byte[signal.length * 4];
            short sample;
            int byteIndex = 0;

            int checkLeft = SP.getInt("CHECK_LEFT", 1);
            int checkRight = SP.getInt("CHECK_RIGHT", 1);

            for (double smp : signal) {
                // Scales [-1, 1] to the 16-bit range, so 0.95 becomes 31128.
                sample = (short) (smp * 32767);

                if (checkLeft > 0) {
                    // Low byte first, then the high byte, for little-endian PCM.
                    pcmBytes[byteIndex++] = (byte) (sample & 0xff);
                    pcmBytes[byteIndex++] = (byte) ((sample & 0xff00) >>> 8);
                } else {
                    // A disabled channel still writes two zero bytes, so every frame stays 4 bytes
                    // and the two channels stay aligned.
                    pcmBytes[byteIndex++] = 0;
                    pcmBytes[byteIndex++] = 0;
                }

                if (checkRight > 0) {
                    pcmBytes[byteIndex++] = (byte) (sample & 0xff);
                    pcmBytes[byteIndex++] = (byte) ((sample & 0xff00) >>> 8);
                }
                else {
                    pcmBytes[byteIndex++] = 0;
                    pcmBytes[byteIndex++] = 0;
                }
            }
        }
    }

    /**
     * Import mode configures source, FFT size and rate from settings and prepares the pulse
     * signal. Otherwise it opens the microphone at 44100 Hz with the current static settings.
     */
    public AudioAnalyzer(Context _context, boolean modeImport) {
        if (modeImport) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(_context);

            int source = sourceMap[SettingsReader.readIndex(_context, "SOURCE", R.array.source)];

            fftSize = SettingsReader.readStringArrayValue(_context, "FFT_SIZE", R.array.fft_size, 0);
            // This local shadows the static sampleRate, so the check below names
            // AudioAnalyzer.sampleRate to get the post-downsampling value set by initRecorder.
            int sampleRate = SettingsReader.readIntArrayValue(_context, "SAMPLE_RATE", R.array.integer_sample_rate);

            initRecorder(_context, sampleRate, source);

            lowFreq = SP.getInt("LOW_FREQ", 17000);
            // A low frequency above the Nyquist limit of the effective rate falls back to 17000.
            if (lowFreq > AudioAnalyzer.sampleRate / 2) lowFreq = 17000;

            prepareSignal(_context, 1);
        }
        else {
            initRecorder(_context, 44100, MediaRecorder.AudioSource.MIC);
        }
    }

    /**
     * Sets the shared frame bookkeeping, releases any previous recorder and player through reset,
     * then creates a new AudioRecord at the raw rate.
     */
    private void initRecorder(Context _context, int _sampleRate, int source) {
        context = _context;

        // For example, a delay value of 2 and a speed value of 500 give 2*1000/500 = 4
        // subdivisions. Integer division can reach 0, hence the clamp to 1.
        int frameSub = SettingsReader.readIntArrayValueDefault(_context, "ALARM_DELAY", R.array.integer_alarm_delay2, 2) * 1000 /
                SettingsReader.readIntArrayValueDefault(_context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
        if (frameSub < 1) frameSub = 1;

        frameIndex = 0;
        frameTimes = new int[frameSub];
        frameLevels = new double[frameSub];

        smoothingFilterL.configure(3, 8);
        smoothingFilterR.configure(3, 8);

        Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++Init() ");

        sampleRate = _sampleRate/downsampleFactor;

        state = 1;
        // reset must run before the new recorder is assigned; otherwise it would release the
        // recorder just created.
        reset();

        // A negative error value here makes the AudioRecord constructor throw, which the catch
        // below turns into state 2.
        minBufferSize = AudioRecord.getMinBufferSize(_sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        recorder = null;

        // A source of -1 leaves recorder null, so startRecording later reports error 3.
        if (source != -1) {
            try {
                recorder = new AudioRecord(source,
                        _sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            }
            catch (IllegalArgumentException e) {
                state = 2;
                Log.i("AUDIO", "------------------------------------------------------------------ error init: " + e);
            }
        }

        // The device may not grant the requested rate. The mismatch is flagged as state 2, but the
        // recorder is kept.
        if (recorder != null && _sampleRate != recorder.getSampleRate()) {
            state = 2;
            Log.i("AUDIO", "------------------------------------------------------------------2");
        }
    }

    /**
     * Each failure site passes its own code. Only DEBUG_MODE or code 41 (recorder failed to start)
     * sends the error to the UI.
     */
    private void reportError(int code) {
        state = 2;

        Log.i("AUDIO", "------------------------------------------------------------------error: " + code);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        boolean debug = SP.getInt("DEBUG_MODE", 0) > 0 || code == 41;

        if (debug) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_ERROR").putExtra("error", code));
        }
    }

    /**
     * Fills frameSamples from rawBuffer, averaging downsampleFactor raw samples per output sample;
     * for example, factor 2 turns [100, 300] into 200. The length checks reject a rawBuffer sized
     * for another fftSize, factor or mode, and return false after reporting.
     */
    private boolean downsampleBuffer() {
        int size = frameSamples.length;

        if (downsampleFactor > 1) {
            if (HeavyService.startStopMode) {
                if (rawBuffer.length != size*downsampleFactor) {
                    reportError(91);
                    return false;
                }
                int sum;
                for (int i = 0; i < size; i++) {
                    sum = 0;
                    for (int j = 0; j < downsampleFactor; j++) sum += rawBuffer[i * downsampleFactor + j];
                    // Integer division truncates toward zero, so an average of -1.5 becomes -1.
                    frameSamples[i] = (short)(sum / downsampleFactor);
                }
            }
            else {
                if (rawBuffer.length != size*downsampleFactor*2) {
                    reportError(92);
                    return false;
                }
                // Continuous mode reads the ring in time order, starting at writePos (the oldest
                // sample) and wrapping at the end of the first half.
                int sum, index = writePos;
                for (int i = 0; i < size; i++) {
                    sum = 0;
                    for (int j = 0; j < downsampleFactor; j++) sum += rawBuffer[index + j];
                    frameSamples[i] = (short)(sum / downsampleFactor);
                    index += downsampleFactor;
                    if (index >= size*downsampleFactor) index = 0;
                }
            }
        }
        else {
            if (HeavyService.startStopMode) {
                if (rawBuffer.length != size) {
                    reportError(93);
                    return false;
                }
                // No copy is made: the frame now refers to the capture buffer itself.
                frameSamples = rawBuffer;
            }
            else {
                if (rawBuffer.length != 2 * size) {
                    reportError(94);
                    return false;
                }

                // For factor 1 the ring is fftSize long, so wrapping at size reads oldest to
                // newest.
                int index = writePos;
                for (int i = 0; i < size; i++, index++) {
                    if (index >= size) index = 0;
                    frameSamples[i] = rawBuffer[index];
                }
            }
        }

        return true;
    }

    /**
     * Runs on the capture thread when a start-stop capture ends, or on the caller's thread when
     * continuous mode is polled. It sets state back to 1 only if downsampling succeeds.
     */
    private void processFrame() {
        if (rawBuffer == null) {
            reportError(8);
            return;
        }

        int size = AudioAnalyzer.fftSize;
        // The frame is reallocated only when fftSize has changed.
        if (frameSamples == null || frameSamples.length != size) frameSamples = new short[size];
        if (!downsampleBuffer()) return;

        // Seeding both extremes with the first sample means a constant frame gives max equal to
        // min.
        minSample = frameSamples[0];
        maxSample = frameSamples[0];
        for(int i = 1; i < frameSamples.length; i++) {
            int val = frameSamples[i];

            if (val > maxSample) maxSample = (short)val;
            if (val < minSample) minSample = (short)val;
        }
        signalLevel = classifyLevel(minSample, maxSample);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY"));
        state = 1;
    }

    public void startRecording() {
        // While a thread is still alive, start-stop mode treats the call as an overlapping request
        // (error 39). Continuous mode instead analyses the current ring contents and returns.
        if (recordThread != null && recordThread.isAlive()) {
            if (HeavyService.startStopMode) reportError(39);
            else processFrame();
            return;
        }

        if (recorder == null) {
            reportError(3);
            return;
        }

        if (!SettingsReader.checkPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, 0)) {
            reportError(31);
            return;
        }

        recordThread = new Thread() {
            public void run() {
                running = true;
                // sampleRate times downsampleFactor restores the raw rate, so each read asks for
                // about a quarter second; 22050*2/4 = 11025 samples.
                int n_read, size, buffer_size = sampleRate * downsampleFactor / 4;

                // For example, fftSize 8192 with factor 2 gives 16384 raw samples, or 32768 in
                // continuous mode.
                size = (fftSize)*downsampleFactor;
                state = 0;

                if (!HeavyService.startStopMode) {
                    size *= 2;
                    state = 1;
                }

                // The buffer is reused when its size matches, so old samples remain until they are
                // overwritten.
                if (rawBuffer == null || rawBuffer.length != size) {
                    Log.i("AUDIO", "bufSize: " + size);
                    rawBuffer = new short[size];
                }
                writePos = 0;

                if (recorder == null) {
                    reportError(4);
                    return;
                }

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                // Start-stop mode stops the recorder after each frame, so every capture restarts
                // it and discards the first reads. A continuous capture starts it only once.
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        recorder.startRecording();
                    } catch (Exception e) {
                        reportError(41);
                        return;
                    }
                    // discard the first reads after starting
                    short[] buffer = new short[minBufferSize];
                    for (int i = 0; i < readPasses; i++) {
                        if (recorder == null) {
                            reportError(5);
                            return;
                        }
                        recorder.read(buffer, 0, buffer.length);
                    }
                }

                // In start-stop mode the loop ends when the buffer is full. In continuous mode the
                // shift below keeps writePos under size/2, so the loop runs until running is
                // cleared or an error occurs.
                while (writePos < size) {
                    if (!running) return;

                    if (recorder == null) {
                        reportError(6);
                        return;
                    }

                    int n_packet = buffer_size;
                    // The packet is trimmed to the space left, so a read never runs past the end
                    // of rawBuffer.
                    if ((size - writePos) < n_packet) n_packet = size - writePos;

                    try {
                        n_read = recorder.read(rawBuffer, writePos, n_packet);
                    }
                    catch (Exception e) {
                        Log.i("AUDIO", "------------------------------------------------------------------61" + e);
                        reportError(61);
                        return;
                    }
                    // A zero or negative result (AudioRecord error codes) leaves writePos
                    // unchanged, and the loop simply reads again.
                    if (n_read > 0) {
                        writePos += n_read;
                    }

                    // continuous mode: keep the newest half by shifting it to the front
                    if (!HeavyService.startStopMode) {
                        // With size 32768, a writePos of 19384 becomes 3000, and 3000 samples move
                        // from index 16384 to the front. Indices 3000 onward still hold older
                        // samples, which makes the first half a ring whose oldest sample is at
                        // writePos.
                        if (writePos >= (size / 2)) {
                            writePos -= size / 2;
                            if (writePos < 0) writePos = 0;

                            System.arraycopy(rawBuffer, size / 2, rawBuffer, 0, writePos);
                        }
                    }
                }

                if (recorder == null) {
                    reportError(7);
                    return;
                }

                if (HeavyService.startStopMode) {
                    try {
                        // Stopping here is what makes the next startRecording restart the
                        // recorder.
                        recorder.stop();
                        Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mAudioRecorder.stop() 2");
                    }
                    catch (Exception e) {
                        reportError(71);
                        return;
                    }
                }

                processFrame();
            }
        };

        recordThread.start();
    }

    void playSignal(int _sampleRate) {
        // Plays pcmBytes as 16-bit stereo in static mode, releasing any earlier track first. If
        // pcmBytes was never prepared, the exception is caught and only logged.
        if (!playbackEnabled) return;

        if (player != null) {
            player.release();
        }

        try {
            player = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, pcmBytes.length, AudioTrack.MODE_STATIC);
            player.write(pcmBytes, 0, pcmBytes.length);
            player.play();
        }
        catch (Exception err) {
            Log.e("AUDIO", "Playback failed");
        }
    }

    public void stopRecording() {
        // Clearing the flag first lets the capture loop exit at its next check. Exceptions from
        // stop, including a null recorder, are ignored.
        running = false;

        try {
            recorder.stop();
            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mAudioRecorder.stop() 1");
        } catch (Exception e) {
        }

        if (recordThread != null && recordThread.isAlive()) {
            int n = 0;
            // Interrupts and waits 100 ms per round, for at most 15 rounds (about 1.5 s). It then
            // drops the thread reference even if the thread is still alive.
            while (recordThread.isAlive()) {
                if (n < 15) {
                    recordThread.interrupt();
                    n++;
                } else break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recordThread = null;

            Log.i("AUDIO", "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mThread.interrupt() " + n);
        }

        // State is reset to ready whether or not the thread actually ended.
        state = 1;
    }

    /**
     * Stops capture and releases both the recorder and the player. After this, startRecording
     * reports error 3 until a new instance creates a recorder.
     */
    public void reset()
    {
        stopRecording();

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void playDefault() {
        // Plays at 44100 Hz, the same rate prepareSignal used for its sample and bin arithmetic.
        playSignal(defaultSampleRate);
    }
}
