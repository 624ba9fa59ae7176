/*
 * Drives MainActivity through Robolectric: it picks generated videos from the MediaStore, reads
 * their stream report, sets the output type, bitrate and name, then converts with the ffmpeg
 * binary in the app's files folder. Device.waitFor pumps the main looper while the real ffmpeg
 * runs, and the host ffprobe checks each written file. A slowed ffmpeg keeps a run alive long
 * enough to test progress, cancel, back and the cutter prompt while converting.
 */
package com.pribezo.videoMp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import host.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by open(), or directly in the permission test; view and text read from it.
     */
    private MainActivity main;

    /**
     * Both storage permissions are granted before the activity is created, started and resumed, so
     * setup does not stop at a permission request.
     */
    private MainActivity open() {
        Device.grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Taps upload, answers the pick with the file's MediaStore row, then pumps the looper until
     * the load spinner is gone, which marks the end of reading the stream report.
     */
    private void read(File video) {
        view(R.id.fileUpload).performClick();
        Device.pick(main, video);
        Device.waitFor(() -> view(R.id.progressBarLoad).getVisibility() == View.GONE);
    }

    /**
     * A three-second clip whose audio is AAC at 96k.
     */
    private void readClip() throws Exception {
        open();
        read(Device.video("clip.mp4", true, 3));
    }

    /**
     * Waits until the button stops showing "Cancel", which covers both a finished run ("Play") and
     * a failed one.
     */
    private void convert() {
        view(R.id.btn_ok).performClick();
        Device.waitFor(() -> !text(R.id.btn_ok).equals("Cancel"));
    }

    /**
     * The slowed binary sleeps three seconds before each command, so the run can be caught while
     * it is still going.
     */
    private void startSlowConversion() throws Exception {
        Device.slowFfmpeg();
        view(R.id.btn_ok).performClick();
        Device.waitFor(() -> FFmpeg.getInstance(main).isFFmpegCommandRunning());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * With csv=p=0 ffprobe prints one line per stream as codec_name,bit_rate, for example
     * mp3,192000.
     */
    private static String probe(String path) {
        return Ffmpeg.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,bit_rate", "-of", "csv=p=0", path).trim();
    }

    @Test
    public void opensAndClosesWhenPermissionsAreRefused() {
        // No permissions are granted here, so the activity must ask for both storage permissions,
        // yet still create the Audio folder, start the recents service and register the reset
        // receiver.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Video Converter", ((Toolbar) view(R.id.toolbar)).getTitle());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "VideoMp3Converter/Audio").isDirectory());
        assertEquals(OnClearFromRecentService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.pribezo.videotomp3.resetData")));
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void picksFromTheGalleryOrGooglePhotos() {
        open();
        view(R.id.fileUpload).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        // A cancelled pick must leave the spinner hidden and conversion disabled.
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, view(R.id.progressBarLoad).getVisibility());
        assertFalse(view(R.id.btn_ok).isEnabled());

        String photos = "com.google.android.apps.photos";
        PackageInfo info = new PackageInfo();
        info.packageName = photos;
        shadowOf(main.getPackageManager()).installPackage(info);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = photos;
        picker.activityInfo.name = photos + ".Picker";
        // Once the photos package is installed and resolves the video pick, the next pick must go
        // straight to its Picker component.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("video/*"), picker);
        view(R.id.fileUpload).performClick();
        assertEquals(photos + ".Picker", shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void readsTheStreamReport() throws Exception {
        readClip();
        assertTrue(text(R.id.txt_video_detail).startsWith("Duration: 00:00:03\nAudio: aac (LC)"));
        assertTrue(text(R.id.audioPath).endsWith("/VideoMp3Converter/Audio/clip.aac"));
        assertEquals("aac(copy)", text(R.id.type));
        // (?s) lets . cross lines, and the greedy first .* makes the regex take the last " N kb/s"
        // in the report; the bitrate field must show that figure as CBR.
        String bitrate = text(R.id.txt_video_detail).replaceAll("(?s).* (\\d+) kb/s.*", "$1");
        assertEquals(bitrate + " kb/s(CBR)", text(R.id.bitrat));
        assertTrue(view(R.id.btn_ok).isEnabled() && view(R.id.type).isEnabled() && view(R.id.btn_change_file_nm).isEnabled());

        read(Device.video("silent.mp4", false, 2));
        assertTrue(ShadowToast.showedToast("There is no Audio for Stream"));
        assertFalse(view(R.id.btn_ok).isEnabled());

        // Raw s16le PCM saved under an .mp4 name is used as an unreadable video.
        read(Device.make("Movies/broken.mp4", "-f", "lavfi", "-i", "sine=d=1", "-f", "s16le"));
        assertEquals("Corrupted video, we can not convert.", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btn_ok).isEnabled());
    }

    @Test
    public void vorbisLeavesMp3Only() throws Exception {
        open();
        // For a Vorbis track the type list offers only MP3, with an enabled bitrate and an .mp3
        // output path.
        read(Device.make("Movies/vorbis.mkv", "-f", "lavfi", "-i", "testsrc=s=64x48:r=10:d=2", "-f", "lavfi", "-i", "sine=d=2",
                "-c:v", "mpeg4", "-c:a", "libvorbis"));
        assertEquals("MP3", text(R.id.type));
        assertTrue(view(R.id.bitrat).isEnabled());
        assertTrue(text(R.id.audioPath).endsWith("/vorbis.mp3"));
        view(R.id.type).performClick();
        assertEquals(Arrays.asList("MP3"), Device.dialog().getItems());
    }

    @Test
    public void typeAndBitrateDialogs() throws Exception {
        readClip();
        view(R.id.type).performClick();
        // Row 1 of the type list is MP3 and row 0 keeps the AAC stream copied, which disables the
        // bitrate.
        Device.choose(1);
        assertTrue(text(R.id.audioPath).endsWith("/clip.mp3"));
        assertTrue(view(R.id.bitrat).isEnabled());

        view(R.id.bitrat).performClick();
        assertEquals(Arrays.asList("245kb/s(VBR)", "192kb/s(VBR)", "128kb/s(VBR)", "245kb/s(CBR)", "192kb/s(CBR)", "128kb/s(CBR)"),
                Device.dialog().getItems().subList(1, 7));
        assertTrue(Device.dialog().getItems().get(0).toString().matches("\\d+ kb/s"));
        Device.choose(5);
        assertEquals("192kb/s(CBR)", text(R.id.bitrat));

        view(R.id.type).performClick();
        Device.choose(0);
        assertTrue(text(R.id.audioPath).endsWith("/clip.aac"));
        assertFalse(view(R.id.bitrat).isEnabled());
    }

    @Test
    public void renamesTheOutput() throws Exception {
        readClip();
        view(R.id.btn_change_file_nm).performClick();
        Device.dialog().getInputEditText().setText("song");
        Device.press(DialogAction.POSITIVE);
        assertTrue(text(R.id.audioPath).endsWith("/Audio/song.aac"));

        view(R.id.btn_change_file_nm).performClick();
        // An empty name leaves the previous one in the output path.
        Device.dialog().getInputEditText().setText("");
        Device.press(DialogAction.POSITIVE);
        assertTrue(text(R.id.audioPath).endsWith("/Audio/song.aac"));
    }

    @Test
    public void convertsWithProgressAndNotifications() throws Exception {
        readClip();
        view(R.id.type).performClick();
        Device.choose(1);
        view(R.id.bitrat).performClick();
        Device.choose(5);
        Device.slowFfmpeg();
        view(R.id.btn_ok).performClick();
        assertEquals("Cancel", text(R.id.btn_ok));

        // The response handler of the running task is read by reflection so that ffmpeg log lines
        // can be fed by hand; the slowed binary makes sure the task still exists.
        FFmpegExecuteResponseHandler handler = ReflectionHelpers.getField(
                ReflectionHelpers.getField(FFmpeg.getInstance(main), "ffmpegExecuteAsyncTask"), "ffmpegExecuteResponseHandler");
        handler.onProgress("size=      10kB time=00:00:01.50 bitrate=  64.0kbits/s speed=10x");
        handler.onProgress("  Duration: 00:00:03.00, start: 0.000000, bitrate: 133 kb/s");
        handler.onProgress("size=      30kB time=00:00:09.00 bitrate=  64.0kbits/s speed=10x");
        ProgressBar bar = (ProgressBar) view(R.id.progressBar);
        // Times are counted in hundredths of a second: the 3.00 s duration gives a max of 300 and
        // 1.50 s gives 150, or 50%. The 9.00 s line, past the duration, leaves the bar at 150.
        assertEquals(300, bar.getMax());
        assertEquals(150, bar.getProgress());
        assertEquals("50%", text(R.id.txt_per));
        Notification ongoing = notifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Conversion in progress... 50%", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The slowed run then finishes for real and must leave an MP3 at 192000 b/s.
        Device.waitFor(() -> text(R.id.btn_ok).equals("Play"));
        assertEquals(View.VISIBLE, view(R.id.txtOpenFile).getVisibility());
        assertEquals("Conversion Completed", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("mp3,192000", probe(text(R.id.audioPath)));
    }

    @Test
    public void eachTypeAndBitrateWritesItsFile() throws Exception {
        readClip();
        convert();
        // The default AAC choice copies the stream, so the file's first stream is aac.
        assertEquals("aac", probe(text(R.id.audioPath)).split(",")[0]);

        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        // Bitrate rows 0, 3 and 1 are the source 96k, 128 VBR and 245 VBR; the VBR files are
        // checked for codec only, as expected holds just "mp3".
        int[] choices = {0, 3, 1};
        String[] expected = {"mp3,96000", "mp3", "mp3"};
        long[] sizes = new long[3];
        for (int i = 0; i < 3; i++) {
            read(clip);
            view(R.id.type).performClick();
            Device.choose(1);
            view(R.id.bitrat).performClick();
            Device.choose(choices[i]);
            convert();
            File out = new File(text(R.id.audioPath));
            assertTrue(probe(out.getPath()).startsWith(expected[i]));
            sizes[i] = out.length();
            // Each output is renamed with its index, so the next run writes a fresh file and its
            // size stays on record.
            out.renameTo(new File(out.getPath() + i));
        }
        assertTrue("VBR 245 is larger than VBR 128", sizes[2] > sizes[1]);

        read(clip);
        // Deleting the app's ffmpeg binary forces the failure path: a toast and a disabled convert
        // button.
        new File(main.getFilesDir(), "ffmpeg").delete();
        convert();
        assertEquals("Failed to convert", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btn_ok).isEnabled());
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        readClip();
        startSlowConversion();
        // A second tap during the run cancels it: the label goes back to Convert, the process ends
        // and no notification is left.
        view(R.id.btn_ok).performClick();
        assertEquals("Convert", text(R.id.btn_ok));
        Device.waitFor(() -> !FFmpeg.getInstance(main).isFFmpegCommandRunning());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void playsAndOpensTheFolder() throws Exception {
        readClip();
        convert();
        view(R.id.btn_ok).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(new File(text(R.id.audioPath))), play.getData());

        view(R.id.txtOpenFile).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        String folder = new File(text(R.id.audioPath)).getParent();
        assertEquals(folder, browse.getStringExtra("INITIAL_DIRECTORY"));
        // The notification's content intent opens the same folder in the file browser as the
        // open-folder link.
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("com.aditya.filebrowser.FileBrowser", tapped.getComponent().getClassName());
        assertEquals(folder, tapped.getStringExtra("INITIAL_DIRECTORY"));
    }

    @Test
    public void opensTheCutterAskingFirstWhileConverting() throws Exception {
        readClip();
        // Earlier starts, such as the gallery pick, are cleared so that the next started activity
        // is the cutter.
        shadowOf(main).clearNextStartedActivities();
        view(R.id.btn_cuter).performClick();
        assertEquals(AudioCuterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        startSlowConversion();
        view(R.id.btn_cuter).performClick();
        // During a run the cutter waits for the dialog; a positive answer opens it and stops the
        // run.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        Device.press(DialogAction.POSITIVE);
        assertEquals(AudioCuterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Device.waitFor(() -> !FFmpeg.getInstance(main).isFFmpegCommandRunning());
        assertEquals("Convert", text(R.id.btn_ok));
    }

    @Test
    public void backWhileConvertingAsksFirst() throws Exception {
        readClip();
        startSlowConversion();
        main.onBackPressed();
        // Back during a run only asks; the positive answer finishes the activity and the run
        // stops.
        assertFalse(main.isFinishing());
        Device.press(DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
        Device.waitFor(() -> !FFmpeg.getInstance(main).isFFmpegCommandRunning());
    }

    @Test
    public void swipedFromRecentsResetsTheScreen() {
        open();
        // Removing the task from recents with a null intent sends the reset broadcast; the looper
        // is idled so it reaches the activity's receiver, which logs under "TAG_".
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("TAG_").stream().anyMatch(log -> log.msg.equals("CALL from reciver")));
    }
}
