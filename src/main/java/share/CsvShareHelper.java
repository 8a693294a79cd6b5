package share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Writes a CSV text to a file in the app's storage and offers it to other apps. */
public class CsvShareHelper {

    /**
     * Writes csv to name.csv and opens the chooser titled chooserTitle to send that file. extra is
     * passed as null by every caller and is not used.
     */
    public static void share(Context context, String name, String chooserTitle, Object extra, String csv) {
        // A later share under the same name overwrites this file.
        File file = new File(context.getExternalFilesDir(null), name + ".csv");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(csv);
        } catch (IOException e) {
            Log.e("CSV_SHARE", "Writing " + file + " failed", e);
            // If writing fails, the error is only logged and no chooser is shown.
            return;
        }
        // Uri.fromFile gives a file: URI, which the receiving app reads by path.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .putExtra(Intent.EXTRA_SUBJECT, name);
        // The chooser lets the user pick the target app each time, even if a default is set.
        context.startActivity(Intent.createChooser(send, chooserTitle));
    }
}
