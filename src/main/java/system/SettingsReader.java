package system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.microcadsystems.serge.audioanalyzer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the settings, which are ints in the default SharedPreferences, and holds the
 * small helpers that the tabs and the service share.
 */
@SuppressWarnings("deprecation")
public class SettingsReader {

    /** Keys under which logDebugEvent counts events: 2 detach, 3 background tick, 4 wake lock. */
    public static final String[] debugEventKeys = {"DEBUG_EVENT_0", "DEBUG_EVENT_1", "DEBUG_DETACH",
            "DEBUG_BACKGROUND_TICK", "DEBUG_WAKE_LOCK"};

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int readInt(Context context, String key) {
        // A missing key reads as 0.
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // apply() writes to disk later, but reads in this process see the value at once.
        preferences(context).edit().putInt(key, value).apply();
    }

    /** The stored index, or def when none is stored, kept inside an array of that length. */
    private static int storedIndex(Context context, String key, int def, int length) {
        int index = preferences(context).getInt(key, def);
        // The index is kept within the array: 7 with length 3 gives 2, and -1 gives 0.
        return Math.max(0, Math.min(index, length - 1));
    }

    public static int readIndex(Context context, String key, int arrayId) {
        return storedIndex(context, key, 0, context.getResources().getStringArray(arrayId).length);
    }

    /** The integer array's entry at the stored index; def is the index used when none is stored. */
    public static int readIntArrayValueDefault(Context context, String key, int arrayId, int def) {
        int[] values = context.getResources().getIntArray(arrayId);
        // def is an index into the array, not a value of it.
        return values[storedIndex(context, key, def, values.length)];
    }

    public static int readIntArrayValue(Context context, String key, int arrayId) {
        return readIntArrayValueDefault(context, key, arrayId, 0);
    }

    /** The number that the string array's entry at the stored index begins with. */
    public static int readStringArrayValue(Context context, String key, int arrayId, int def) {
        String[] values = context.getResources().getStringArray(arrayId);
        return parseFftSize(values[storedIndex(context, key, def, values.length)]);
    }

    /** An fft_size entry such as "8192 points" gives 8192. */
    public static int parseFftSize(String entry) {
        // An entry with no space is parsed whole. A non-numeric first word gives 0.
        return parseInt(entry.split(" ")[0]);
    }

    /** The number typed, or 0 for an empty or non-numeric text. */
    public static int parseInt(String text) {
        try {
            // trim() lets " 500 " parse as 500.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * requestCode is not used. The check stops at the first permission not granted, and an empty
     * array gives true.
     */
    public static boolean checkPermissions(Context context, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void setKeepAwake(Activity activity, boolean keepAwake) {
        if (keepAwake)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void showMessage(Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** "No" in the default-settings dialog: the settings stay as they are. */
    public static void onDeclined(Context context) {
    }

    /** A tap on the view with the given id name in root shows the help text of the same name. */
    public static void setupHelpButton(final Context context, View root, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource has that name, so name must match both a string
        // and a view id in root.
        final int textId = resources.getIdentifier(name, "string", context.getPackageName());
        root.findViewById(resources.getIdentifier(name, "id", context.getPackageName()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessage(context, R.string.text_help, textId);
                    }
                });
    }

    public static double findPeak(double[] values) {
        return findPeak(values, 0, values.length);
    }

    /** The highest of values[start] .. values[stop - 1]. */
    public static double findPeak(double[] values, int start, int stop) {
        // An empty range (stop <= start) returns negative infinity.
        double peak = Double.NEGATIVE_INFINITY;
        for (int i = start; i < stop; i++)
            if (values[i] > peak) peak = values[i];
        return peak;
    }

    /** The date of time, and its time of day when withTime is set, in a form a file name holds; style is not used. */
    public static String formatDate(Context context, int style, long time, boolean withTime) {
        // Locale.US keeps ASCII digits, and the dashes and underscore avoid colons, so the text
        // fits in a file name.
        String pattern = withTime ? "yyyy-MM-dd_HH-mm-ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String getNotificationTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    /** Counts the event under its key, where readInt reads it back. */
    public static void logDebugEvent(Context context, String key) {
        // A key not yet stored counts from 0, so the first event stores 1.
        putInt(context, key, readInt(context, key) + 1);
    }
}
