/*
 * Drives the whole app under Robolectric on one real file named by a system property. The file is
 * copied into external storage, and is then either run through the converter screen or taken
 * through the cutter's chain of screens and saved. Each screen is built from the intent its
 * predecessor started. Waits poll the UI until a state changes, and each screen's visible text is
 * printed so a run can be followed on the console.
 */
package com.pribezo.videoMp3Converter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Runs the app under Robolectric with the host stand-ins, on demand only:
 * mvn -q test -Dtest=Start -Dvideo=FILE converts a video on the converter screen;
 * mvn -q test -Dtest=Start -Daudio=FILE opens the cutter through its audio list and saves the default range.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.grantStorage();
        // When both properties are given, only the video is used.
        if (System.getProperty("video") != null) {
            convert(copy(System.getProperty("video"), "Movies"));
        } else if (System.getProperty("audio") != null) {
            cut(copy(System.getProperty("audio"), "Music"));
        } else {
            System.out.println("Give -Dvideo=FILE or -Daudio=FILE");
        }
    }

    private static File copy(String path, String folder) throws Exception {
        File source = new File(path);
        File target = new File(Environment.getExternalStorageDirectory(), folder + "/" + source.getName());
        target.getParentFile().mkdirs();
        // Files.copy with no options throws if the target already exists.
        Files.copy(source.toPath(), target.toPath());
        return target;
    }

    private static void convert(File video) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fileUpload).performClick();
        Device.pick(main, video);
        final View loading = main.findViewById(R.id.progressBarLoad);
        // Reading the picked video is done once the loading bar is gone.
        Device.waitFor(() -> loading.getVisibility() == View.GONE);
        show("Video read:", main);
        final TextView convert = main.findViewById(R.id.btn_ok);
        // If the convert button is still off after reading, nothing is converted and only the
        // screen printed above remains.
        if (convert.isEnabled()) {
            convert.performClick();
            // The button shows the cancel string while converting, so the wait ends when that
            // label changes.
            Device.waitFor(() -> !convert.getText().equals(main.getString(R.string.cancel)));
            show("Conversion ended:", main);
            File out = new File(((TextView) main.findViewById(R.id.audioPath)).getText().toString());
            System.out.println("Output file: " + out + ", " + out.length() + " bytes");
        }
    }

    private static void cut(File audio) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_cuter).performClick();
        // The cutter button first starts another screen; the positive answer in its dialog then
        // starts the audio list, built from that screen's intent.
        Activity empty = launch(main);
        Device.press(DialogAction.POSITIVE);
        SelectAudioActivity list = (SelectAudioActivity) launch(empty);
        Device.tap(list, audio);
        final AudioCuterActivity cutter = (AudioCuterActivity) launch(list);
        final TextView end = cutter.findViewById(R.id.endtext);
        // The wait ends when the end time is filled in, or when the cutter closes itself instead.
        Device.waitFor(() -> end.getText().length() > 0 || cutter.isFinishing());
        show("Loaded:", cutter);
        cutter.findViewById(R.id.btn_save).performClick();
        Device.press(DialogAction.POSITIVE);
        Device.waitFor(() -> cutter.isFinishing());
        // The last screen started by the cutter carries the folder of the saved file, and that
        // folder's contents are listed.
        Intent browser = shadowOf(cutter).getNextStartedActivity();
        File folder = new File(browser.getStringExtra("INITIAL_DIRECTORY"));
        for (File file : folder.listFiles()) {
            System.out.println("Saved: " + file + ", " + file.length() + " bytes");
        }
    }

    /**
     * Builds and fully sets up the activity named by the latest intent that from started, passing
     * that intent so its extras arrive.
     */
    private static Activity launch(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println(title);
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, and an invisible view hides its whole subtree. For example,
     * text "a\nb" on a disabled view prints as "  a | b (off)".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | ")
                    + (view.isEnabled() ? "" : " (off)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
