package com.pribezo.videoMp3Converter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a user and the device do around the app in the tests and the start.
 */
public final class Device {
    private Device() {
    }

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs ffmpeg with the given arguments to write a file on external storage.
     */
    public static File make(String path, String... args) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(file.getPath());
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed: " + command);
        }
        return file;
    }

    /**
     * Two seconds of mono audio at 8000 Hz: a loud tone, then one second of silence.
     */
    public static File halfLoud() throws Exception {
        return make("Music/half.wav", "-f", "lavfi", "-i", "aevalsrc='if(lt(t,1),0.8*sin(880*PI*t),0)':s=8000:d=2");
    }

    /**
     * A few seconds of video, with a sine tone as its AAC audio or without audio.
     */
    public static File video(String name, boolean audio, int seconds) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=s=64x48:r=10:d=" + seconds));
        if (audio) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-c:a", "aac", "-b:a", "96k"));
        }
        args.addAll(Arrays.asList("-c:v", "mpeg4"));
        return make("Movies/" + name, args.toArray(new String[0]));
    }

    /**
     * The device's ffmpeg takes three seconds more for each command, so that a run can be caught.
     */
    public static void slowFfmpeg() throws Exception {
        File ffmpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        ffmpeg.delete();
        Files.write(ffmpeg.toPath(), "#!/bin/sh\nsleep 3\nexec /usr/bin/ffmpeg \"$@\"\n".getBytes());
        ffmpeg.setExecutable(true);
    }

    /**
     * Answers the activity's gallery pick with the file, as the MediaStore knows it.
     */
    public static void pick(Activity activity, File file) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = activity.getContentResolver().query(videos, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)).equals(file.getPath())) {
                    Intent result = new Intent().setData(ContentUris.withAppendedId(videos, cursor.getLong(0)));
                    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
                    return;
                }
            }
        }
        throw new AssertionError(file + " is not in " + videos);
    }

    /**
     * Taps the audio list's row that shows the file's path.
     */
    public static void tap(SelectAudioActivity list, File file) {
        ListView rows = list.findViewById(R.id.audio_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((TextView) rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text2)).getText()
                    .toString().equals(file.getPath())) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(file + " is not in the audio list");
    }

    /**
     * Runs the main looper until the condition holds; background work goes on meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a row of the shown list dialog.
     */
    public static void choose(int position) {
        RecyclerView list = dialog().getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
