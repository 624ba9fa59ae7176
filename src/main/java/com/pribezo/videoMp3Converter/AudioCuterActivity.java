/*
 * Loads an audio file named in the launching intent, draws its waveform with a start and an end
 * marker around a selection, plays that selection and cuts it out with FFmpeg into an AudioCuter
 * folder on external storage. Startup runs onCreate, then checkPermissionsAndInit, then
 * initFromIntent, which builds the views, starts a 100 ms text-refresh timer and decodes the file
 * on a background thread that posts onSoundFileLoaded back through the handler. All positions
 * (startPos, endPos, scrollOffset, offsetGoal, maxPos) are waveform pixels shared by the marker
 * and waveform callbacks, the text watcher and updateDisplay, which eases the scroll and places
 * the markers. Saving runs showSaveDialog, saveFile, buildOutputPath and cutAudio, and on success
 * opens a file browser on the output folder.
 */
package com.pribezo.videoMp3Converter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aditya.filebrowser.FileBrowser;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.pribezo.videoMp3Converter.CustomVIew.MarkerView;
import com.pribezo.videoMp3Converter.CustomVIew.WaveformView;
import com.pribezo.videoMp3Converter.CustomVIew.audio.SoundFile;
import com.pribezo.videoMp3Converter.player.AudioPlayer;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Receives marker and waveform touch events through both listener interfaces, so every gesture
 * ends by changing the shared pixel fields and calling updateDisplay.
 */
public class AudioCuterActivity extends AppCompatActivity implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    /**
     * Defaults to ".mp3", but initFromIntent replaces it with the input path's suffix from the
     * last dot (dot included), or null when there is no dot; hasExtension records which case
     * applies.
     */
    private String extension = ".mp3";

    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;
    /**
     * Mirror the markers' alpha so updateDisplay hides or shows a marker only when its on-screen
     * state actually changes.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    private EditText startText;
    private EditText endText;
    private ImageButton playButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private Button saveButton;


    /**
     * Filled in onSoundFileLoaded with file type, sample rate, bitrate and length in seconds.
     */
    private String fileInfo = "";


    private File inputFile;

    /**
     * Time of the last waveform touch-down; onTouchClick treats a release within 300 ms of it as a
     * tap.
     */
    private long touchDownTime;
    /**
     * Throttles loading-dialog updates to at most one every 100 ms.
     */
    private long lastProgressTime;

    /**
     * Cleared when loading starts; if loading has been stopped and this is set, the loader thread
     * finishes the activity instead of showing the file.
     */
    private boolean finishAfterLoad;
    private boolean playing;
    /**
     * Returned by the progress listener to SoundFile on every report; the loader thread only hands
     * a decoded file to the UI while it is still true, and onDestroy clears it.
     */
    private boolean loadRunning;
    /**
     * While a finger is on the waveform or a marker, setOffsetGoal ignores requests and
     * updateDisplay skips both fling and easing, so the finger alone moves scrollOffset.
     */
    private boolean touching;
    /**
     * Set by the marker move callbacks; while set, onLayoutChanged does not redraw merely because
     * scrollOffset has not reached offsetGoal.
     */
    private boolean dragging;

    /**
     * Last positions written into the text fields by timerRunnable; resetting them to -1 forces
     * the next tick to rewrite both fields.
     */
    private int lastShownStart;
    private int lastShownEnd;
    /**
     * Target scroll position; when no fling is active, each updateDisplay call moves scrollOffset
     * a step toward it.
     */
    private int offsetGoal;
    private int dragStartOffset;

    /**
     * Remaining fling speed; updateDisplay turns it into scroll movement and decays it toward
     * zero.
     */
    private int flingDelta;
    /**
     * Marker positions captured in onMarkerDragStart; onMarkerDrag adds the finger's travel to
     * these rather than to the live values.
     */
    private int dragStartPos;
    private int dragEndPos;
    /**
     * Playback window in milliseconds, not pixels; updateDisplay stops playback once the player
     * reaches playEndPos.
     */
    private int playStartPos;
    private int playEndPos;

    /**
     * Selection bounds in waveform pixels at the current zoom; zooming rereads them from the
     * waveform because the pixel scale changes.
     */
    private int startPos;
    private int endPos;
    /**
     * Pixel length of the whole waveform at the current zoom; zero until a file is loaded, and the
     * upper bound for every clamp.
     */
    private int maxPos;
    /**
     * Measured waveform width, refreshed in onLayoutChanged; half of it is subtracted wherever a
     * position is to be centred on screen.
     */
    private int waveWidth;
    /**
     * Waveform pixel shown at the left edge of the view.
     */
    private int scrollOffset;
    /**
     * Marker insets in pixels, computed in initViews from density-independent sizes.
     */
    private int markerTopInset;
    private int markerBottomInset;
    private int markerLeftInset;
    private int endMarkerRightInset;

    private float density;

    private float touchDownX;

    private Thread loadThread;
    /**
     * Created on the main thread in initFromIntent; the loader thread and the marker code post
     * through it so their work runs on the UI thread.
     */
    private Handler handler;
    private AudioPlayer player;
    private SoundFile soundFile;

    private String dialogTitle;
    private String artistName;
    private String fileTitle;
    private String fileAlbum;
    private String fileArtist;
    private String fileDuration;

    private String filePath;
    private FFmpeg ffmpeg;
    /**
     * Set as a side effect of buildOutputPath and read again by the FFmpeg success callback to
     * open the file browser there.
     */
    private File outputDir;
    private Bundle extras;


    MaterialDialog loadingDialog;
    MaterialDialog savingDialog;

    private boolean hasExtension = false;


    /**
     * Centres the view on the start marker and redraws; e.g. startPos 600 with waveWidth 1000 asks
     * for offset 100, which setOffsetGoal then clamps.
     */
    private void scrollToStartMarker() {
        setOffsetAndRedraw(startPos - waveWidth / 2);
    }


    private void scrollToEndMarker() {
        setOffsetAndRedraw(endPos - waveWidth / 2);
    }


    /**
     * Only sets the goal without redrawing; onMarkerTouchEnd, the caller, posts the redraw that
     * starts the easing.
     */
    private void setOffsetToStart() {
        setOffsetGoal(startPos - waveWidth / 2);
    }


    private void setOffsetToEnd() {
        setOffsetGoal(endPos - waveWidth / 2);
    }

    /**
     * One watcher serves both fields and acts only on the focused one, so the timer's writes into
     * an unfocused field never change positions.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }


        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {


        }

        public void afterTextChanged(Editable s) {
            if (startText.hasFocus()) {
                try {
                    // The typed value is in seconds and is converted to pixels; text that does not
                    // parse, such as an empty field, throws before the assignment and leaves
                    // startPos unchanged.
                    startPos = waveform.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    if (startPos < 0) {


                        startPos = 0;
                        startText.setText(formatPosition(startPos));
                        startText.setSelection(formatPosition(startPos).length());
                    } else if (startPos > waveform.secondsToPixels(waveform.pixelsToSeconds(maxPos))) {
                        startPos = waveform.secondsToPixels(waveform.pixelsToSeconds(maxPos));
                        startText.setText(formatPosition(startPos));
                        startText.setSelection(formatPosition(startPos).length());


                    }
                    // The start may not fall after the end, so a later typed start snaps to the end.
                    if (startPos > endPos) {
                        startPos = endPos;
                        startText.setText(formatPosition(startPos));
                        startText.setSelection(formatPosition(startPos).length());
                    }
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    endPos = waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    // The end cannot precede the start, so a smaller typed end snaps to the start;
                    // this check runs before the upper-bound check.
                    if (endPos < startPos) {
                        endPos = startPos;
                        endText.setText(formatPosition(endPos));
                        endText.setSelection(formatPosition(endPos).length());

                    } else if (endPos > waveform.secondsToPixels(waveform.pixelsToSeconds(maxPos))) {

                        endPos = waveform.secondsToPixels(waveform.pixelsToSeconds(maxPos));
                        endText.setText(formatPosition(endPos));
                        endText.setSelection(formatPosition(endPos).length());
                    }
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
        }
    };


    /**
     * Every 100 ms copies the selection into the text fields unless the user is typing in that
     * field, then reschedules itself; onDestroy removes it from the handler.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {

            if (startPos != lastShownStart && !startText.hasFocus()) {
                startText.setText(formatPosition(startPos));
                lastShownStart = startPos;
            }
            if (endPos != lastShownEnd && !endText.hasFocus()) {
                endText.setText(formatPosition(endPos));
                lastShownEnd = endPos;

            }


            handler.postDelayed(timerRunnable, 100);
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View sender) {
            // playFrom toggles, so pressing play while playing stops playback instead of
            // restarting it.
            playFrom(startPos);
        }
    };


    /**
     * Formats seconds with two decimals, rounding to the nearest hundredth: 12.345 gives s 12 and
     * ms 35, so "12.35"; 3.999 rounds ms to 100, which carries into s and gives "4.00"; 5.05 gives
     * "5.05" through the leading-zero branch.
     */
    private String formatSeconds(double seconds) {
        double val = seconds;
        int s = (int) val;
        val -= s;
        int ms = (int) (100 * val + 0.5);
        if (ms >= 100) {
            s++;
            ms -= 100;
            if (ms < 10)
                ms *= 10;
        }
        if (ms < 10)
            return "" + s + ".0" + ms;
        else
            return "" + s + "." + ms;
    }

    private View.OnClickListener markStartListener = new View.OnClickListener() {
        public void onClick(View sender) {
            // Only acts during playback, setting the start to the player's current time converted
            // to pixels.
            if (playing) {
                startPos = waveform.millisecsToPixels(player.getCurrentPosition());
                updateDisplay();

            }
        }
    };


    private View.OnClickListener markEndListener = new View.OnClickListener() {
        public void onClick(View sender) {
            if (playing) {
                // Sets the end at the current playback time and then stops playback, since the
                // selection is now closed.
                endPos = waveform.millisecsToPixels(player.getCurrentPosition());
                updateDisplay();
                stopPlayback();
            }
        }
    };


    private View.OnClickListener zoomInListener = new View.OnClickListener() {
        public void onClick(View v) {

            // While playing, the first press only stops playback; a later press zooms, after which
            // the positions are reread because the pixel scale has changed.
            if (playing) {
                stopPlayback();
            } else {


                waveform.zoomIn();
                startPos = waveform.getStart();
                endPos = waveform.getEnd();
                maxPos = waveform.maxPos();

                // The goal is the new start pixel itself, not centred, and updateDisplay eases the
                // view there.
                offsetGoal = startPos;
                updateDisplay();

            }
        }
    };


    private View.OnClickListener zoomOutListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (playing) {
                stopPlayback();
            } else {

                waveform.zoomOut();
                startPos = waveform.getStart();
                endPos = waveform.getEnd();
                maxPos = waveform.maxPos();
                offsetGoal = startPos;

                updateDisplay();

            }
        }
    };


    /**
     * Whole hours, minutes and seconds, fractions dropped: 3,723,400 ms gives 1 h, 62 − 60 = 2 min
     * and 3,723 − 3,720 = 3 s, so "01:02:03".
     */
    public static String formatDuration(long millis) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }


    /**
     * Shared with the save dialog's callbacks; the buttons set saveConfirmed and the input
     * callback reads it.
     */
    CharSequence outputName = "";
    boolean saveConfirmed = false;

    private void showSaveDialog() {
        if (playing) {
            stopPlayback();
        }


        // The default name is the title without its last extension, cut to 50 characters to fit
        // the dialog's 3 to 50 range; "song.final.mp3" becomes "song.final".
        String fileName = fileTitle;
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        if (fileName.length() > 50) {
            fileName = fileName.substring(0, 50);
        }
        final String defaultName = fileName;
        // The file is written only if saveConfirmed is true at the moment the input callback runs;
        // the positive button sets it and the negative one clears it.
        new MaterialDialog.Builder(this).title(R.string.fileName).inputRange(3, 50, R.color.colorAccent).positiveText("Yes").negativeText("No").input(null, fileName, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence charSequence) {
                outputName = charSequence.toString();

                // An empty entry falls back to the default name rather than producing a file
                // called just the extension.
                if (outputName == null || outputName.equals("")) {
                    outputName = defaultName;
                }

                if (saveConfirmed) {
                    saveFile(outputName);
                }
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                dialog.dismiss();
                saveConfirmed = true;

            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                dialog.dismiss();
                saveConfirmed = false;
            }
        }).show();


    }

    /**
     * Creates the app folder and its AudioCuter subfolder under external storage as needed and
     * returns the full output path, with the trimmed name and an ext that includes its dot; "clip"
     * with ".m4a" ends in "/AudioCuter/clip.m4a".
     */
    private String buildOutputPath(CharSequence name, String ext) {
        String fileName = name.toString().trim();

        File newFolder = new File(Environment.getExternalStorageDirectory(), "/" + getResources().getString(R.string.app_name));
        if (!newFolder.exists()) {
            newFolder.mkdirs();

        }


        newFolder.setWritable(true);

        Log.e("TAG_", "main file " + newFolder.canWrite());

        // Sets the field, not a local, because the FFmpeg success callback later opens the file
        // browser in this folder.
        outputDir = new File(Environment.getExternalStorageDirectory(), "/" + getResources().getString(R.string.app_name) + "/AudioCuter");


        if (!outputDir.exists()) {
            outputDir.mkdirs();

        }
        Log.e("TAG_", "main file " + outputDir.canWrite());


        Log.e("TAG_", "fiole name in sava last " + fileName);


        return outputDir.getPath() + "/" + fileName + ext;
    }


    /**
     * Keeps the input's own extension when it has one and otherwise uses ".mp3"; cutAudio branches
     * on the same hasExtension flag when it builds the FFmpeg command.
     */
    private void saveFile(CharSequence fileName) {

        String outPutFileAbsolutePath;
        if (hasExtension) {
            outPutFileAbsolutePath = buildOutputPath(fileName, extension);
        } else {

            outPutFileAbsolutePath = buildOutputPath(fileName, ".mp3");
        }

        cutAudio(filePath, outPutFileAbsolutePath, fileName.toString());
    }


    private void showErrorRes(Exception e, int messageId) {
        showResult(e, getResources().getText(messageId));
    }


    /*
     * Shows the outcome in a dialog that closes the activity when confirmed.
     */
    private void showResult(Exception e, CharSequence message) {
        // A non-null exception marks failure, with the failure title and RESULT_CANCELED; a null
        // one shows the success title. The dialog cannot be cancelled, so only the OK button
        // closes it.
        CharSequence title;
        if (e != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);


        }

        new MaterialDialog.Builder(this).title(title).content(message).cancelable(false).positiveText(R.string.alert_ok_button).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction dialogAction) {

                finish();
            }
        }).show();


    }


    private void cutAudio(String inFile, String outputFileAbsolutePath, String title) {
        // An empty input path means no file was chosen, and only a toast is shown.
        if (!inFile.equals("")) {
            Log.e("TAG_", "outputFileAbsolutePath " + outputFileAbsolutePath);

            // Each marker is converted twice: to milliseconds for the whole-second "HH:MM:SS"
            // part, and to seconds for the fractional part appended below.
            double startTime = waveform.pixelsToSeconds(startPos);
            double endTime = waveform.pixelsToSeconds(endPos);

            double ssTime = waveform.pixelsToMillisecs(startPos);
            double toTime = waveform.pixelsToMillisecs(endPos);

            Log.e("TAG_", "ssTime " + ssTime);
            Log.e("TAG_", "toTime " + toTime);

            String ss = formatDuration((long) ssTime);
            String to = formatDuration((long) toTime);

            Log.e("TAG_", "startTime " + startTime);
            Log.e("TAG_", "endTime " + endTime);
            // The ROOT locale keeps "." as the decimal separator whatever the device language. For
            // 75.12345 s the format gives "75.123", ss is "00:01:15" and the fraction ".123", so
            // FFmpeg gets "00:01:15.123"; a whole 15 s gives "15", parsed back to 15.0, so ".0" is
            // appended.
            DecimalFormat df = new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
            double roundedStart = Double.parseDouble(df.format(startTime));
            double roundedEnd = Double.parseDouble(df.format(endTime));

            String startFraction = String.valueOf(roundedStart).substring(String.valueOf(roundedStart).lastIndexOf("."));
            String endFraction = String.valueOf(roundedEnd).substring(String.valueOf(roundedEnd).lastIndexOf("."));

            Log.e("TAG_", "ss " + ss);
            Log.e("TAG_", "to " + to);
            Log.e("TAG_", "ssmiles " + roundedStart);
            Log.e("TAG_", "tomiles " + roundedEnd);
            Log.e("TAG_", "ssmiles1 " + startFraction);
            Log.e("TAG_", "tomiles1 " + endFraction);
            ss += startFraction;
            to += endFraction;

            Log.e("TAG_", "ss " + ss);
            Log.e("TAG_", "to " + to);

            String[] command;
            // "-y" lets FFmpeg overwrite an existing output file. With the input's own extension
            // the audio stream is copied without re-encoding; otherwise FFmpeg chooses the encoder
            // from the ".mp3" output name.
            if (hasExtension) {

                command = new String[]{"-y", "-i", inFile, "-ss", ss, "-to", to, "-acodec", "copy", outputFileAbsolutePath};


            } else {
                command = new String[]{"-y", "-i", inFile, "-ss", ss, "-to", to, outputFileAbsolutePath};

            }


            try {
                // Only a load failure is reported to the user; the other load callbacks do
                // nothing.
                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                    @Override
                    public void onFailure() {
                        Toast.makeText(AudioCuterActivity.this, "Fail to load", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                Log.e("TAG_", "FFmpeg is not supported by device");
            }


            try {
                // The saving dialog is created in onStart and dismissed in both onSuccess and
                // onFailure.
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {


                    @Override
                    public void onFailure(String message) {
                        Log.e("TAG_", message);
                        Toast.makeText(AudioCuterActivity.this, " Fail to cute", Toast.LENGTH_SHORT).show();
                        savingDialog.dismiss();
                    }

                    @Override
                    public void onProgress(String message) {
                    }

                    @Override
                    public void onSuccess(String message) {
                        savingDialog.dismiss();
                        // The media-scanner broadcast makes the new file visible to other media
                        // apps before the file browser opens on the output folder and this
                        // activity finishes.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputFileAbsolutePath))));


                        Intent intent = new Intent(AudioCuterActivity.this, FileBrowser.class);
                        intent.putExtra("INITIAL_DIRECTORY", outputDir.getPath());
                        startActivity(intent);
                        finish();

                    }

                    @Override
                    public void onStart() {

                        savingDialog = new MaterialDialog.Builder(AudioCuterActivity.this)
                                .title("Save")
                                .content(R.string.progress_dialog_saving)
                                .progress(true, 100, true)
                                .show();

                    }

                    @Override
                    public void onFinish() {
                    }

                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // Handle if FFmpeg is already running

                Log.e("TAG_", "FFmpeg is already running");
                // Only one FFmpeg command may run at a time; a second save while cutting is
                // refused with a toast.
                Toast.makeText(this, " AlreadyRunning", Toast.LENGTH_SHORT).show();
            }


        } else {
            Toast.makeText(this, "pick file fist", Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Blocks the calling thread until the given thread has ended; an interrupt ends the wait early
     * and is ignored.
     */
    private void waitForThread(Thread thread) {
        if (thread != null) {
            if (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                }
            }
        }
    }


    /**
     * Uses checkSelfPermission, which exists from API 23; callers reach it only on Marshmallow or
     * later or from the permission result callback.
     */
    private boolean hasPermission(final String permission) {
        return PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission);
    }

    /**
     * Keeps the centre of the view within the waveform and the offset non-negative: with maxPos
     * 2000 and waveWidth 1000, 1800 becomes 1500 and −200 becomes 0; when maxPos is under half the
     * width the first clamp goes negative and the second sets 0.
     */
    private void setOffsetGoal(int offset) {
        if (touching) {
            return;
        }
        offsetGoal = offset;
        if (offsetGoal + waveWidth / 2 > maxPos) {
            offsetGoal = maxPos - waveWidth / 2;
        }
        if (offsetGoal < 0) {
            offsetGoal = 0;
        }
    }

    /**
     * Returns an empty string until the waveform has a loaded file, and an empty field then fails
     * to parse inside the text watcher, where the exception is caught.
     */
    private String formatPosition(int pos) {
        if (waveform != null) {
            if (waveform.isInitialized()) {
                return formatSeconds(waveform.pixelsToSeconds(pos));
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Chooses where playback stops from where it starts: before the selection it plays up to the
     * start marker, past the selection to the end of the file, and inside it to the end marker. It
     * is synchronized with stopPlayback and updateDisplay on the activity.
     */
    private synchronized void playFrom(int where) {
        if (playing) {
            stopPlayback();
            return;
        }
        // The player exists only after decoding succeeds, so taps before then do nothing.
        if (player == null) return;
        try {

            playStartPos = waveform.pixelsToMillisecs(where);
            if (where < startPos) {
                playEndPos = waveform.pixelsToMillisecs(startPos);
            } else if (where > endPos) {
                playEndPos = waveform.pixelsToMillisecs(maxPos);
            } else {
                playEndPos = waveform.pixelsToMillisecs(endPos);
            }
            player.setOnCompleteListener(new AudioPlayer.OnCompleteListener() {
                @Override
                public void onComplete() {
                    stopPlayback();
                }
            });
            // Set before seeking so that updateDisplay, called just after, already follows the
            // playhead.
            playing = true;
            player.seekTo(playStartPos);
            player.start();
            updateDisplay();
            updatePlayButton();
        } catch (Exception e) {
            // Any playback error opens the result dialog, whose OK button closes the activity.
            showErrorRes(e, R.string.play_error);

            return;
        }
    }

    /**
     * Limits a pixel position to the range 0 to maxPos.
     */
    private int clampPosition(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > maxPos) {
            value = maxPos;
        }
        return value;
    }

    private void setOffsetAndRedraw(int offset) {
        setOffsetGoal(offset);
        updateDisplay();
    }

    /**
     * Needs startText and endText from onCreate for the input filters, and runs before
     * loadAudioFile so the waveform and markers exist when the decoded file arrives.
     */
    private void initViews() {


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;


        // Converts dp to pixels; at density 2.0 the insets are 92, 96, 20 and 20 px.
        markerLeftInset = (int) (46 * density);
        endMarkerRightInset = (int) (48 * density);
        markerTopInset = (int) (10 * density);
        markerBottomInset = (int) (10 * density);

        //Input Filter
        InputFilter filterWithTwoDigitsAfterComma = new InputFilter() {

            final int maxIntDigits = 4;
            final int maxDecimalDigits = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Checks the text as it would look after the edit: up to four integer digits with
                // an optional dot and up to two decimals, empty allowed. "1234.56" and ".5" pass,
                // while "12345" and "1.234" fail.
                final StringBuilder builder = new StringBuilder(dest);
                builder.replace(dstart, dend, source
                        .subSequence(start, end).toString());
                if (!builder.toString().matches(
                        "(([0-9]{1})([0-9]{0,3})?)?(\\.[0-9]{0,2})?"
                )) {
                    // A rejected deletion (empty source) returns the removed text so it is put
                    // back; a rejected insertion returns "" so the typed characters are dropped;
                    // null accepts the edit unchanged.
                    if (source.length() == 0)
                        return dest.subSequence(dstart, dend);
                    return "";
                }

                return null;
            }
        };
        startText.setFilters(new InputFilter[]{filterWithTwoDigitsAfterComma});
        endText.setFilters(new InputFilter[]{filterWithTwoDigitsAfterComma});


        playButton = findViewById(R.id.play);

        playButton.setOnClickListener(playClickListener);

        saveButton = findViewById(R.id.btn_save);

        // The ripple background is applied only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            saveButton.setBackground(getResources().getDrawable(R.drawable.ripple));

        }


        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                showSaveDialog();

            }
        });


        zoomInButton = findViewById(R.id.imgbtn_zoomin);
        zoomInButton.setOnClickListener(zoomInListener);


        zoomOutButton = findViewById(R.id.imgbtn_zoomout);
        zoomOutButton.setOnClickListener(zoomOutListener);
        findViewById(R.id.mark_start).setOnClickListener(markStartListener);
        findViewById(R.id.mark_end).setOnClickListener(markEndListener);


        updatePlayButton();

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);


        // No file is loaded yet, so maxPos is zero, and -1 makes the timer fill both fields once
        // positions exist.
        maxPos = 0;
        lastShownStart = -1;
        lastShownEnd = -1;


        // Attaches a file decoded earlier if the waveform lacks one; initFromIntent clears
        // soundFile before calling this method.
        if (soundFile != null && !waveform.hasSoundFile()) {
            waveform.setSoundFile(soundFile);
            waveform.recomputeHeights(density);
            maxPos = waveform.maxPos();
        }


        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);

        endMarkerVisible = true;


        //ffmpeg init

        ffmpeg = FFmpeg.getInstance(this);


        updateDisplay();
    }


    /**
     * Pauses rather than stops, so a later playFrom can seek and start the same player;
     * setPlayback(-1) removes the playhead from the waveform.
     */
    private synchronized void stopPlayback() {

        if (player != null && player.isPlaying()) {
            player.pause();
        }
        waveform.setPlayback(-1);
        playing = false;
        updatePlayButton();
    }


    /**
     * Each call does one frame: follow the playhead during playback, then advance a fling or ease
     * toward offsetGoal unless a finger is down, then push the state to the waveform and place
     * both markers.
     */
    private synchronized void updateDisplay() {
        if (playing) {
            int now = player.getCurrentPosition();
            // The playhead is converted to pixels and the goal is set to centre it, so the view
            // scrolls along; reaching playEndPos stops playback.
            int frames = waveform.millisecsToPixels(now);
            waveform.setPlayback(frames);
            setOffsetGoal(frames - waveWidth / 2);
            if (now >= playEndPos) {
                stopPlayback();
            }
        }

        if (!touching) {
            if (flingDelta != 0) {
                // Each frame moves by a thirtieth of the fling and cuts it by 80: starting at 400
                // the steps are 13, 10, 8, 5 and 2 px, after which the value at 80 drops to zero,
                // for 38 px in all.
                int offsetDelta = flingDelta / 30;
                if (flingDelta > 80) {
                    flingDelta -= 80;
                } else if (flingDelta < -80) {
                    flingDelta += 80;
                } else {
                    flingDelta = 0;
                }


                scrollOffset += offsetDelta;
                // Hitting either end stops the fling at once, and the goal follows the fling so
                // easing does not pull the view back afterwards.
                if (scrollOffset + waveWidth / 2 > maxPos) {
                    scrollOffset = maxPos - waveWidth / 2;
                    flingDelta = 0;
                }
                if (scrollOffset <= 0) {
                    scrollOffset = 0;
                    flingDelta = 0;
                }
                offsetGoal = scrollOffset;
            } else {
                // Moves a tenth of the remaining distance, or one pixel when within 10: goal 250
                // from 100 moves 15, a 5 px gap moves 1, and −25 moves −2 because integer division
                // rounds toward zero.
                int offsetDelta = offsetGoal - scrollOffset;
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }
                scrollOffset += offsetDelta;
            }
        }


        waveform.setParameters(startPos, endPos, scrollOffset);
        waveform.invalidate();


        startMarker.setContentDescription(getResources().getText(R.string.start_marker) + " " + formatPosition(startPos));
        endMarker.setContentDescription(getResources().getText(R.string.end_marker) + " " + formatPosition(endPos));

        // The start marker's left edge sits the left inset before its pixel; once the whole marker
        // is off the left edge it is hidden through alpha and pinned at x 0.
        int startX = startPos - scrollOffset - markerLeftInset;
        if (startX + startMarker.getWidth() >= 0) {


            if (!startMarkerVisible) {
                // Show the marker again from the message queue
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setAlpha(0f);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker is placed so that its right side, less the right inset, lines up with the
        // end pixel; it is hidden and pinned the same way as the start marker.
        int endX = endPos - scrollOffset - endMarker.getWidth() + endMarkerRightInset;
        if (endX + endMarker.getWidth() >= 0) {


            if (!endMarkerVisible) {
                // Show the marker again from the message queue
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(1f);
                    }
                }, 0);
            }
        } else {
            if (endMarkerVisible) {
                endMarker.setAlpha(0f);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        // The start marker hangs from the top inset, and the end marker sits at the bottom of the
        // waveform, raised by its own height plus the bottom inset.
        RelativeLayout.LayoutParams startParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startParams.setMargins(
                startX,
                markerTopInset,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        startMarker.setLayoutParams(startParams);

        RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        endParams.setMargins(
                endX,
                waveform.getMeasuredHeight()
                        - endMarker.getHeight() - markerBottomInset,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        endMarker.setLayoutParams(endParams);
    }

    /**
     * Shows the pause icon during playback and the play icon otherwise, with matching
     * accessibility text.
     */
    private void updatePlayButton() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }


    /**
     * Shows a non-cancellable progress dialog and decodes the file on a new thread; results and
     * errors return to the UI thread through the handler.
     */
    private void loadAudioFile() {

        inputFile = new File(filePath);


        dialogTitle = fileTitle;
        artistName = fileArtist;

        setTitle(getResources().getString(R.string.app_name));

        lastProgressTime = currentTimeMs();
        loadRunning = true;
        finishAfterLoad = false;
        loadingDialog = new MaterialDialog.Builder(this)
                .title(dialogTitle)
                .content(R.string.progress_dialog_loading)
                .progress(false, 100, true)
                .cancelable(false)
                .show();

        Log.e("before", "listner");
        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            public boolean onProgress(double fractionComplete) {


                long now = currentTimeMs();
                // Rounds the fraction to two places for the dialog's 0 to 100 scale: 0.4567
                // formats as "0.46" and shows 46.
                if (now - lastProgressTime > 100) {
                    Log.e("TAG_", "fractionComplete " + fractionComplete);
                    Log.e("TAG_", "dialog.getMaxProgress() " + loadingDialog.getMaxProgress());
                    DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    double progress = Double.parseDouble(df.format(fractionComplete));
                    Log.e("TAG_", "progress " + (int) (progress * 100));

                    loadingDialog.setProgress((int) (progress * 100));

                    lastProgressTime = now;
                }
                return loadRunning;


            }
        };

        Log.e("after", "listner");


        loadThread = new Thread() {
            public void run() {
                try {

                    Log.e("hangler", "Start");
                    soundFile = SoundFile.create(inputFile.getAbsolutePath(), listener);

                    Log.e("hangler", "after create");
                    // A null result is reported from the file name: "track" with no dot gives the
                    // no-extension message, "clip.xyz" gives the bad-extension message followed by
                    // "xyz". The new Exception() makes showResult use the failure title.
                    if (soundFile == null) {
                        loadingDialog.dismiss();
                        String[] components = inputFile.getName().toLowerCase().split("\\.");
                        String err;
                        if (components.length < 2) {
                            err = getResources().getString(R.string.no_extension_error);
                        } else {
                            err = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                        }
                        final String finalErr = err;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResult(new Exception(), finalErr);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }

                    // The player is created only after a successful decode, which is what makes
                    // playFrom usable.
                    player = new AudioPlayer(soundFile);


                } catch (final Exception e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();

                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResult(e, getResources().getText(R.string.read_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                Log.e("handler", "yes");

                loadingDialog.dismiss();
                // The file is shown only if loading was not stopped meanwhile; a stopped load with
                // finishAfterLoad set closes the activity instead.
                if (loadRunning) {

                    Runnable runnable = new Runnable() {
                        public void run() {
                            Log.e("finish", "yes handler");
                            onSoundFileLoaded();
                        }
                    };
                    handler.post(runnable);
                } else if (finishAfterLoad) {
                    finish();
                }
            }
        };

        Log.e("before", "thread start");
        loadThread.start();
        Log.e("after", "thread start");
    }

    /**
     * System.nanoTime is monotonic, so only differences between these values have meaning.
     */
    private long currentTimeMs() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Runs on the UI thread: attaches the file to the waveform, resets scrolling, touch and fling
     * state, and selects 0 to 15 s, clipped so that a 9 s file ends at maxPos.
     */
    private void onSoundFileLoaded() {

        Log.e("finish", "yes");


        waveform.setSoundFile(soundFile);
        waveform.recomputeHeights(density);
        maxPos = waveform.maxPos();
        lastShownStart = -1;
        lastShownEnd = -1;
        touching = false;
        scrollOffset = 0;
        offsetGoal = 0;
        flingDelta = 0;

        setDefaultRange();

        if (endPos > maxPos)
            endPos = maxPos;


        fileInfo = soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " + formatPosition(maxPos) + " "
                + getResources().getString(R.string.time_seconds);


        updateDisplay();
        Log.e("finish", "complete");
    }


    private void setDefaultRange() {
        startPos = waveform.secondsToPixels(0.00);
        endPos = waveform.secondsToPixels(15.00);
    }

    /*
     * WaveformListener
     */

    /**
     * Called by the WaveformView when it is time to start scrolling.
     */
    @Override

    public void onTouchStart(float pos) {
        // Records where and when the touch began and the scroll at that moment, and cancels any
        // fling in progress.
        touching = true;
        touchDownX = pos;
        dragStartOffset = scrollOffset;
        flingDelta = 0;
        touchDownTime = currentTimeMs();
    }

    /**
     * Scrolls the waveform to the given marker.
     *
     * @param marker
     */
    @Override
    public void onMarkerFocus(MarkerView marker) {
        // Focusing a marker, such as by keyboard, clears the touch flag so setOffsetGoal is
        // allowed to centre on it.
        touching = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    /**
     * Called by the MarkerViews when we start dragging them
     *
     * @param marker
     * @param pos
     */
    @Override
    public void onMarkerDragStart(MarkerView marker, float pos) {
        // Snapshots both positions so onMarkerDrag can apply the finger's total travel to them.
        touching = true;

        touchDownX = pos;
        dragStartPos = startPos;
        dragEndPos = endPos;
    }

    @Override
    public void onMarkerMoveBack(MarkerView marker, int offset) {
        // Moving the start marker left shifts the end by the distance the start actually moved
        // after clamping, so the selection keeps its length until it hits 0: start 100, end 400
        // and offset 150 give start 0 and end 300.
        dragging = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos = clampPosition(startPos - offset);
            endPos = clampPosition(endPos - (saveStart - startPos));

            scrollToStartMarker();
        }
        if (marker == endMarker) {
            // When the two markers coincide the end marker carries the start with it; otherwise it
            // moves alone.
            if (endPos == startPos) {
                startPos = clampPosition(startPos - offset);
                endPos = startPos;
            } else {
                endPos = clampPosition(endPos - offset);
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }


    /**
     * Scrolls the waveform while it is being dragged.
     *
     * @param pos
     */
    @Override
    public void onTouchMove(float pos) {

        // Dragging the finger left scrolls right: dragStartOffset 200, down at 500 and now at 350
        // give offset 350, clamped to 0 to maxPos.
        scrollOffset = clampPosition((int) (dragStartOffset + (touchDownX - pos)));
        updateDisplay();

    }

    /**
     * Called by the MarkerViews when we drop them
     *
     * @param marker
     */
    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        // Sets the goal to centre the dropped marker and redraws 100 ms later, which starts the
        // easing.
        dragging = false;

        if (marker == startMarker) {
            setOffsetToStart();
        } else {
            setOffsetToEnd();
        }


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDisplay();
            }
        }, 100);
    }

    /*
     * MarkerListener
     */
    @Override
    public void onMarkerDrag(MarkerView marker, float pos) {

        // Travel is measured from touchDownX, which onMarkerDragStart set for this drag.
        float dragDelta = pos - touchDownX;

        if (marker == startMarker) {
            // Dragging the start marker moves the end by the same travel whenever the start is
            // above zero, so the whole selection slides; dragging the end marker moves it alone
            // and stops it at the start.
            startPos = clampPosition((int) (dragStartPos + dragDelta));
            if (startPos > 0) {
                endPos = clampPosition((int) (dragDelta + dragEndPos));
            }
        } else {
            endPos = clampPosition((int) (dragDelta + dragEndPos));
            if (endPos < startPos) {
                endPos = startPos;

            }
        }


        updateDisplay();


    }

    @Override
    public void onMarkerMoveForward(MarkerView marker, int offset) {
        // Moving the start marker right drags the end by the same actual step, each capped at
        // maxPos; the end marker moves alone with the same cap.
        dragging = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos += offset;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += (startPos - saveStart);
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToStartMarker();
        }


        if (marker == endMarker) {
            endPos += offset;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    /**
     * Starts a fling of the waveform with the given velocity.
     *
     * @param velocity
     */

    @Override
    public void onTouchEnd(float velocity) {
        // Releasing after a scroll hands the negated velocity to updateDisplay as a fling, and
        // resets the goal to the current offset so easing does not fight the fling.
        touching = false;
        offsetGoal = scrollOffset;
        flingDelta = (int) -velocity;
        updateDisplay();
    }

    @Override
    public void onMarkerEnter(MarkerView marker) {

        Log.e("TAG_", "markerEnter(MarkerView marker)");
    }


    @Override
    public void onMarkerScrollStop() {
        dragging = false;
        updateDisplay();
    }

    @Override
    public void onScrollIdle() {

    }

    /**
     * Without extras, asks the user to pick a song: cancelling finishes the activity, and OK opens
     * SelectAudioActivity and finishes this one.
     */
    public void initFromIntent() {

        final Intent intent = getIntent();
        extras = intent.getExtras();

        if (extras == null) {
            new MaterialDialog.Builder(this)
                    .title("Select")
                    .content("Select Song For Cut")
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .positiveText(R.string.alert_ok_button)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                            Intent intent1 = new Intent(AudioCuterActivity.this, SelectAudioActivity.class);
                            startActivity(intent1);
                            finish();

                        }
                    }).show();
        } else {

            Log.e("filename", intent.getStringExtra("filepath").toString());

            filePath = intent.getStringExtra("filepath").toString().replaceFirst("file://", "").replaceAll("%20", " ");
            fileTitle = intent.getStringExtra("filetitle").toString();
            fileAlbum = intent.getStringExtra("filealbum").toString();
            fileArtist = intent.getStringExtra("fileartist").toString();
            fileDuration = intent.getStringExtra("fileduration");

            Log.e("filename", filePath);

            int dotIndex = filePath.lastIndexOf(".");
            // Takes everything from the last dot in the path, so "/sdcard/My Song.m4a" gives
            // ".m4a" and the cut keeps that container.
            extension = dotIndex < 0 ? null : filePath.substring(dotIndex, filePath.length());

            if (extension == null) {
                hasExtension = false;

            } else {
                hasExtension = true;
            }


            soundFile = null;
            dragging = false;


            // The handler must exist before the timer is posted and before the loader thread,
            // which posts its results through it.
            handler = new Handler();
            initViews();
            handler.postDelayed(timerRunnable, 100);

            loadAudioFile();
        }
    }


    /**
     * Only a release within 300 ms counts as a tap. The tapped pixel is touchDownX plus
     * scrollOffset; during playback a tap inside the play window seeks there and any other tap
     * stops, and when stopped the tap starts playback from that point.
     */
    @Override
    public void onTouchClick() {
        touching = false;
        offsetGoal = scrollOffset;
        if ((currentTimeMs() - touchDownTime) < 300) {
            if (playing) {
                int seekMsec = waveform.pixelsToMillisecs(
                        (int) (touchDownX + scrollOffset));
                if (seekMsec >= playStartPos &&
                        seekMsec < playEndPos) {
                    player.seekTo(seekMsec);
                } else {
                    stopPlayback();
                }
            } else {
                playFrom((int) (touchDownX + scrollOffset));
            }
        }
    }

    /**
     * Updates waveWidth on every layout and advances the display only while something is still
     * moving: easing not yet at its goal with no marker drag, playback, or a fling.
     */
    @Override
    public void onLayoutChanged() {
        waveWidth = waveform.getMeasuredWidth();
        if (offsetGoal != scrollOffset && !dragging) {
            updateDisplay();
        } else if (playing) {
            updateDisplay();
        } else if (flingDelta != 0) {
            updateDisplay();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cuter);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.audio_cutter));
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });


        // The text fields are looked up here, before checkPermissionsAndInit, because initViews
        // later attaches input filters to them.
        startText = findViewById(R.id.starttext);
        startText.addTextChangedListener(textWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);

        startText.clearFocus();
        endText.clearFocus();


        player = null;


        playing = false;
        loadThread = null;

        ffmpeg = FFmpeg.getInstance(this);

        // Initialises at once when permission is already held; otherwise initFromIntent runs from
        // onRequestPermissionsResult.
        checkPermissionsAndInit();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.edit_options, menu);
        menu.findItem(R.id.action_add_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Ends any cut still running, then stops the loader by clearing loadRunning and waits for
        // its thread, before removing the timer and releasing the player.
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }

        loadRunning = false;
        // Blocks the UI thread until the decoding thread returns.
        waitForThread(loadThread);
        loadThread = null;
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }


        if (player != null) {
            if (player.isPlaying() || player.isPaused()) {
                player.stop();
                updatePlayButton();
            }
            player.release();
            player = null;
        }

        extras = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_new:
                // While a cut is running, the user must confirm killing it before going back to
                // the song picker.
                if (ffmpeg.isFFmpegCommandRunning()) {
                    new MaterialDialog.Builder(this)
                            .title("Process")
                            .content("Audio Cutting is running Do you cancle it")
                            .positiveText("Yes")
                            .negativeText("No")


                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                    ffmpeg.killRunningProcesses();
                                    dialog.dismiss();
                                    Intent intent = new Intent(AudioCuterActivity.this, SelectAudioActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    Intent intent = new Intent(this, SelectAudioActivity.class);
                    startActivity(intent);
                    finish();

                }
                break;
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 is the one used by checkPermissionsAndInit; both storage permissions are
        // required, and without either the activity closes.
        switch (requestCode) {
            case 1:
                if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    initFromIntent();


                } else {
                    // TODO Show an indication in the UI that the permission was not granted
                    this.finish();

                }
                break;
        }


    }


    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops when the screen is left. The player is kept for the return and released
        // in onDestroy.
        if (player != null && player.isPlaying()) {
            if (player.isPlaying() || player.isPaused()) {
                stopPlayback();
            }
        }
        // The intent extras are dropped whenever the activity stops.
        extras = null;
    }


    @Override
    public void onZoomIn() {
        // Zoom gestures also take the scroll offset from the waveform, which the zoom buttons do
        // not; these handlers do not check whether playback is running.
        waveform.zoomIn();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPos = waveform.maxPos();
        scrollOffset = waveform.getOffset();
        offsetGoal = scrollOffset;
        updateDisplay();
    }

    @Override
    public void onZoomOut() {
        waveform.zoomOut();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPos = waveform.maxPos();
        scrollOffset = waveform.getOffset();
        offsetGoal = scrollOffset;
        Log.e("TAG_", "zoom out ofset " + scrollOffset);
        updateDisplay();

    }


    /**
     * Returns true on every path, whether or not a permission request was made.
     */
    public boolean checkPermissionsAndInit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                initFromIntent();

            }
        } else {
            // Pre-Marshmallow
            initFromIntent();
        }
        return true;
    }


}
