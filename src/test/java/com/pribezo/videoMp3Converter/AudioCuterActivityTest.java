/*
 * Robolectric tests that drive the audio cutter as a user would: each one opens the song list,
 * taps a generated file and checks the cutter's text fields, waveform positions, markers, play
 * button label, dialogs and saved output. song builds test audio from ffmpeg's lavfi sine source,
 * so a file of known length sits under Music. open waits for the load to end or fail, and touch,
 * key and pinch build raw input events. The tests rely on what the cutter shows here: a default
 * range of 15 s, and a play button whose content description switches between Play and Stop.
 */
package com.pribezo.videoMp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.pribezo.videoMp3Converter.CustomVIew.MarkerView;
import com.pribezo.videoMp3Converter.CustomVIew.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

import host.Ffmpeg;

@RunWith(RobolectricTestRunner.class)
public class AudioCuterActivityTest {
    private ActivityController<AudioCuterActivity> controller;
    private AudioCuterActivity cutter;
    private WaveformView waveform;

    private static File song(String name, int seconds) throws Exception {
        // A 440 Hz sine that lasts the given number of seconds.
        return Device.make("Music/" + name, "-f", "lavfi", "-i", "sine=f=440:d=" + seconds);
    }

    /**
     * Opens the cutter on the file by a tap in the audio list, and waits for the load to end.
     */
    private void open(File file) {
        Device.grantStorage();
        SelectAudioActivity list = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        Device.tap(list, file);
        controller = Robolectric.buildActivity(AudioCuterActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        cutter = controller.get();
        waveform = cutter.findViewById(R.id.waveform);
        // The first wait ends once the waveform has heights or a dialog other than the loading one
        // shows, as a failure does. The second waits for the end field's text, the screen
        // finishing, or a waveform that never loaded.
        Device.waitFor(() -> waveform.isInitialized() || ShadowDialog.getLatestDialog() != cutter.loadingDialog);
        Device.waitFor(() -> text(R.id.endtext).length() > 0 || cutter.isFinishing() || !waveform.isInitialized());
    }

    private String text(int id) {
        return ((EditText) cutter.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, long time) {
        // The event is at the given x and a fixed y of 10. Its event time is the given time, so
        // VelocityTracker can work out a speed across calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 10, 0));
    }

    private static void key(View view, int code, int repeat) {
        // Only the down event carries the repeat count, which MarkerView turns into a step of
        // repeat plus 1.
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
    }

    private static String[] probe(File file) {
        return Ffmpeg.run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name,bit_rate", "-of", "csv=p=0",
                file.getPath()).split("\n");
    }

    private String playLabel() {
        return cutter.findViewById(R.id.play).getContentDescription().toString();
    }

    @Test
    public void loadsTheWaveformWithTheDefaultRange() throws Exception {
        open(song("long.mp3", 20));
        // The loading dialog's title is the song's title, here the file name without its
        // extension.
        assertEquals("long", cutter.loadingDialog.getTitleView().getText().toString());
        assertEquals("0.00", text(R.id.starttext));
        assertEquals("15.00", text(R.id.endtext));
        assertEquals(0, waveform.getStart());
        assertEquals(waveform.secondsToPixels(15), waveform.getEnd());
        MarkerView start = cutter.findViewById(R.id.startmarker);
        MarkerView end = cutter.findViewById(R.id.endmarker);
        assertEquals(1f, start.getAlpha(), 0);
        assertEquals(1f, end.getAlpha(), 0);
        // The end marker sits to the right of the start marker.
        assertTrue(((ViewGroup.MarginLayoutParams) end.getLayoutParams()).leftMargin > ((ViewGroup.MarginLayoutParams) start.getLayoutParams()).leftMargin);

        open(song("short.mp3", 5));
        // A 5 s song is shorter than the default 15 s range, so end is held at the whole waveform.
        assertEquals(waveform.maxPos(), waveform.getEnd());
    }

    private void assertFailure(File file, String message) {
        open(file);
        assertEquals("Failure", Device.dialog().getTitleView().getText().toString());
        assertEquals(message, Device.dialog().getContentView().getText().toString());
        Device.press(DialogAction.POSITIVE);
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void failuresCloseTheScreen() throws Exception {
        // flac is not in SoundFile's extension list. broken.mp3 holds raw s16le bytes under an mp3
        // name, so its decode fails.
        assertFailure(Device.make("Music/lossless.flac", "-f", "lavfi", "-i", "sine=d=1"), "Unsupported file type: flac");
        assertFailure(Device.make("Music/broken.mp3", "-f", "lavfi", "-i", "sine=d=1", "-f", "s16le"), "Error while reading the file");
    }

    @Test
    public void typedSecondsAreFilteredAndClamped() throws Exception {
        open(song("song.mp3", 20));
        EditText start = cutter.findViewById(R.id.starttext);
        EditText end = cutter.findViewById(R.id.endtext);
        start.requestFocus();
        start.setText("3");
        // 3 seconds puts start at secondsToPixels(3).
        assertEquals(waveform.secondsToPixels(3), waveform.getStart());
        start.setText("3.456");
        // A value with three decimals is rejected and the field is emptied.
        assertEquals("", start.getText().toString());
        end.requestFocus();
        end.setText("1");
        // An end of 1 before a start of 3 is raised to the start and shown with two decimals.
        assertEquals("3.00", end.getText().toString());
        end.setText("99");
        // 99 seconds is past the 20 s song, so end is clamped to maxPos.
        assertEquals(waveform.maxPos(), waveform.getEnd());
    }

    @Test
    public void markersMoveByDragAndKeys() throws Exception {
        open(song("song.mp3", 20));
        int end = waveform.getEnd();
        MarkerView startMarker = cutter.findViewById(R.id.startmarker);
        touch(startMarker, MotionEvent.ACTION_DOWN, 100, 0);
        touch(startMarker, MotionEvent.ACTION_MOVE, 130, 10);
        touch(startMarker, MotionEvent.ACTION_UP, 130, 20);
        // Dragging the start marker 30 screen pixels moves start and end together by 30, so the
        // range keeps its length.
        assertEquals(30, waveform.getStart());
        assertEquals(end + 30, waveform.getEnd());

        MarkerView endMarker = cutter.findViewById(R.id.endmarker);
        endMarker.requestFocus();
        // Focusing the end marker scrolls the waveform, so offset is no longer 0.
        assertTrue(waveform.getOffset() > 0);
        key(endMarker, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(end + 31, waveform.getEnd());
        // Repeat 2 gives a step of 3, so end goes from end + 31 to end + 28.
        key(endMarker, KeyEvent.KEYCODE_DPAD_LEFT, 2);
        assertEquals(end + 28, waveform.getEnd());
        startMarker.requestFocus();
        // Repeat 39 asks for a step of 40 from a start of 30. Start stops at 0, and end, which
        // moves with it, lands at end + 28 - 30 = end - 2.
        key(startMarker, KeyEvent.KEYCODE_DPAD_LEFT, 39);
        assertEquals(0, waveform.getStart());
        assertEquals(end - 2, waveform.getEnd());
    }

    @Test
    public void waveformScrollsFlingsAndZooms() throws Exception {
        open(song("song.mp3", 60));
        touch(waveform, MotionEvent.ACTION_DOWN, 200, 0);
        touch(waveform, MotionEvent.ACTION_MOVE, 100, 50);
        // Dragging 100 px to the left scrolls offset to 100.
        assertEquals(100, waveform.getOffset());
        touch(waveform, MotionEvent.ACTION_MOVE, 60, 60);
        touch(waveform, MotionEvent.ACTION_UP, 20, 70);
        // A quick leftward release flings, so offset goes past 140, where the last move left it.
        assertTrue(waveform.getOffset() > 140);

        double end = waveform.pixelsToSeconds(waveform.getEnd());
        cutter.findViewById(R.id.imgbtn_zoomin).performClick();
        // Zooming in keeps end's time within 0.05 s.
        assertEquals(end, waveform.pixelsToSeconds(waveform.getEnd()), 0.05);
        // End equals 15 s at the new zoom, give or take the pixel lost to truncation.
        assertEquals(2 * waveform.secondsToPixels(15) / 2, waveform.getEnd(), 1);
        int zoomedIn = waveform.maxPos();
        cutter.findViewById(R.id.imgbtn_zoomout).performClick();
        // Going from factor 2 back to factor 1 halves maxPos.
        assertEquals(zoomedIn / 2, waveform.maxPos(), 1);

        // 450 stays below 600, which is 1.5 × 400, and 700 passes it, so exactly one zoom in
        // fires. In the reverse pinch, 650 stays above about 466.7 and 400 falls below it, so one
        // zoom out fires.
        pinch(400, 450, 700);
        assertEquals(zoomedIn, waveform.maxPos(), 1);
        pinch(700, 650, 400);
        assertEquals(zoomedIn / 2, waveform.maxPos(), 1);
    }

    /**
     * Two fingers at the given distances, one event each after the second finger lands.
     */
    private void pinch(float... spans) {
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        pointers[0].id = 0;
        touch(waveform, MotionEvent.ACTION_DOWN, 10, 0);
        // Sends spans.length + 1 events: first ACTION_POINTER_DOWN, then moves, and last
        // POINTER_UP at the final span.
        for (int i = 0; i <= spans.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 10;
            coords[1].x = 10 + spans[Math.min(i, spans.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i == spans.length ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            // 1 << 8 puts pointer index 1 in the action, marking the second finger as the one
            // going down or up.
            waveform.dispatchTouchEvent(MotionEvent.obtain(0, 10 + 10 * i, action | (i == 0 || i == spans.length ? 1 << 8 : 0),
                    2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(waveform, MotionEvent.ACTION_UP, 10, 100);
    }

    @Test
    public void playsAndMarksAtThePlayhead() throws Exception {
        open(song("song.mp3", 20));
        cutter.findViewById(R.id.play).performClick();
        assertEquals("Stop", playLabel());
        // A 20 s song plays to its end, and the label goes back to Play.
        Device.waitFor(() -> playLabel().equals("Play"));

        // From here the device's speaker takes each write until the track is paused, as a slow one would.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                Thread.yield();
            }
        };
        // While the listener blocks, the writer stays inside track.write, so playback cannot reach
        // a natural end during the steps below.
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            cutter.findViewById(R.id.play).performClick();
            controller.pause().stop();
            // Pausing and stopping the screen stops playback.
            assertEquals("Play", playLabel());
            controller.restart().resume();
            cutter.findViewById(R.id.play).performClick();
            assertEquals("Stop", playLabel());
            cutter.findViewById(R.id.play).performClick();
            marksAtThePlayhead();
        } finally {
            // Removing the listener in finally keeps it from blocking writes in later tests.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    private void marksAtThePlayhead() {
        touch(waveform, MotionEvent.ACTION_DOWN, 50, 0);
        touch(waveform, MotionEvent.ACTION_UP, 50, 10);
        // A tap on the waveform while playing keeps it playing.
        assertEquals("Stop", playLabel());
        touch(waveform, MotionEvent.ACTION_DOWN, 100, 20);
        touch(waveform, MotionEvent.ACTION_UP, 100, 30);
        assertEquals("Stop", playLabel());
        cutter.findViewById(R.id.mark_start).performClick();
        // Marking at the playhead puts start at 50 or later, where the tap sent playback.
        assertTrue(waveform.getStart() >= 50);
        cutter.findViewById(R.id.mark_end).performClick();
        assertTrue(waveform.getEnd() >= waveform.getStart());
        // Marking the end stops playback.
        assertEquals("Play", playLabel());

        touch(waveform, MotionEvent.ACTION_DOWN, 200, 40);
        touch(waveform, MotionEvent.ACTION_UP, 200, 50);
        touch(waveform, MotionEvent.ACTION_DOWN, 10, 60);
        touch(waveform, MotionEvent.ACTION_UP, 10, 70);
        // Taps while stopped do not start playback.
        assertEquals("Play", playLabel());
    }

    @Test
    public void savesTheRangeAndOpensTheFolder() throws Exception {
        open(song("song.mp3", 20));
        cutter.findViewById(R.id.btn_save).performClick();
        // The save dialog suggests the song's title as the name.
        assertEquals("song", Device.dialog().getInputEditText().getText().toString());
        Device.dialog().getInputEditText().setText("cut");
        Device.press(DialogAction.POSITIVE);
        Device.waitFor(() -> cutter.isFinishing());
        Intent browser = shadowOf(cutter).getNextStartedActivity();
        File cut = new File(browser.getStringExtra("INITIAL_DIRECTORY"), "cut.mp3");
        assertTrue(cut.getPath().endsWith("/VideoMp3Converter/AudioCuter/cut.mp3"));
        String[] probe = probe(cut);
        // The cut has the same codec and bit-rate line as the source, and 15 s matches the default
        // range.
        assertEquals(probe(new File(cut.getParentFile().getParentFile().getParentFile(), "Music/song.mp3"))[0], probe[0]);
        assertEquals(15.0, Double.parseDouble(probe[1]), 0.1);
        controller.pause().stop().destroy();
        Handler handler = ReflectionHelpers.getField(cutter, "handler");
        // After destroy, no timer callback is still queued on the handler.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(cutter, "timerRunnable")));

        // Saves under Locale.GERMANY, whose decimal separator is a comma. A start of 2.5 with the
        // default end of 15 should give 12.5 s.
        Locale.setDefault(Locale.GERMANY);
        try {
            open(song("song.mp3", 20));
            EditText start = cutter.findViewById(R.id.starttext);
            start.requestFocus();
            start.setText("2.5");
            cutter.findViewById(R.id.btn_save).performClick();
            Device.dialog().getInputEditText().setText("comma");
            Device.press(DialogAction.POSITIVE);
            Device.waitFor(() -> cutter.isFinishing());
            assertEquals(12.5, Double.parseDouble(probe(new File(cut.getParentFile(), "comma.mp3"))[1]), 0.1);
        } finally {
            // Restoring the locale in finally keeps later tests in Locale.US.
            Locale.setDefault(Locale.US);
        }

        open(song("song.mp3", 20));
        cutter.findViewById(R.id.btn_save).performClick();
        Device.dialog().getInputEditText().setText("no/cut");
        Device.press(DialogAction.POSITIVE);
        // A name containing a slash is expected to fail, shown as a toast.
        Device.waitFor(() -> " Fail to cute".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withNoFileAsksForASong() {
        Device.grantStorage();
        cutter = Robolectric.buildActivity(AudioCuterActivity.class).setup().get();
        // With no file extra the cutter asks for a song. OK opens the list and finishes the
        // screen.
        assertEquals("Select Song For Cut", Device.dialog().getContentView().getText().toString());
        Device.press(DialogAction.POSITIVE);
        assertEquals(SelectAudioActivity.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cutter.isFinishing());

        cutter = Robolectric.buildActivity(AudioCuterActivity.class).setup().get();
        Device.dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog also finishes the screen once the main looper has run its queued
        // work.
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void addNewOpensTheListAskingFirstWhileCutting() throws Exception {
        File song = song("song.mp3", 20);
        open(song);
        shadowOf(cutter).clickMenuItem(R.id.action_add_new);
        assertEquals(SelectAudioActivity.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cutter.isFinishing());

        open(song);
        // This lets the cut still be running when the menu item is clicked, as the next wait
        // checks.
        Device.slowFfmpeg();
        cutter.findViewById(R.id.btn_save).performClick();
        Device.press(DialogAction.POSITIVE);
        Device.waitFor(() -> FFmpeg.getInstance(cutter).isFFmpegCommandRunning());
        shadowOf(cutter).clickMenuItem(R.id.action_add_new);
        // Choosing add new while a cut runs asks first in a Process dialog.
        assertEquals("Process", Device.dialog().getTitleView().getText().toString());
        Device.press(DialogAction.POSITIVE);
        assertEquals(SelectAudioActivity.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
        // Waiting for the cut to finish keeps it from running on into the next test.
        Device.waitFor(() -> !FFmpeg.getInstance(cutter).isFFmpegCommandRunning());
    }
}
