/*
 * Lets the user pick a video, reads its audio details with FFmpeg, and extracts the audio into an
 * Audio folder under the app's external-storage directory. The audio is either copied as its own
 * codec or encoded to MP3. A pick returns through onActivityResult, which runs ffmpeg with only an
 * input and parses the error report for duration, codec and bitrate; that fills fileTypes,
 * bitrateOptions, outputFilePath and the button states. convertVideo then builds the ffmpeg
 * arguments from selectedType and selectedBitrate, and reports progress to a bar and an ongoing
 * notification, both measured in hundredths of a second. The convert button's label (convert,
 * cancel, play) is the state onClick reads, and resetState puts fields and views back to their
 * pre-pick values.
 */
package com.pribezo.videoMp3Converter;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aditya.filebrowser.FileBrowser;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for the upload, convert, type, bitrate, rename and cutter views,
 * which initializeView wires to this instance; most fields below are shared between those handlers
 * and the ffmpeg callbacks.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView fileUploadButton;
    private TextView videoPathView;
    private TextView videoDetailView;
    TextView openFileView;
    private TextView audioPathView;
    private Button typeButton;
    private Button bitrateButton;
    private Button convertButton;
    private Button audioCutterButton;
    private ProgressBar progressBar;
    /**
     * Lines of the last probe report, split on CR or LF in the probe's onFailure.
     */
    private String[] outputLogLines;
    private FFmpeg ffmpeg;
    /**
     * File path of the picked video from the MediaStore DATA column; resetState and the
     * conversion's onFinish set it to "", and convertVideo and the convert tap do nothing while it
     * is empty.
     */
    private String sourcePath;
    /**
     * Target file, rebuilt as outputDirectory/fileName.extension when a probe ends, the type
     * changes or the name is edited; the play action and media-scan broadcasts read it.
     */
    private String outputFilePath = "";
    private File outputDirectory;
    /**
     * Chosen entry of fileTypes; convertVideo compares it with "MP3" and with audioExtension +
     * "(copy)" to choose the command, so its exact text matters.
     */
    private String selectedType = "AAC(copy)";
    /**
     * Chosen entry of bitrateOptions; its digits become the -b:a value and its (CBR) or (VBR) tag
     * picks the MP3 command form.
     */
    private String selectedBitrate = "128kb/s(CBR)";
    private ArrayList<String> fileTypes;
    private ArrayList<String> bitrateOptions;
    private ArrayAdapter<String> bitrateAdapter;
    private RelativeLayout mainLayout;
    private RelativeLayout loadingLayout;
    private TextView progressPercentView;
    /**
     * The probe's "Duration: hh:mm:ss.cc" text, later cut back to whole seconds for display.
     */
    private String duration = "";
    private String fileName = "";
    /**
     * Source audio bitrate in kb/s as digits, "100" when the probe finds none; convertVideo uses
     * it when no explicit bitrate applies.
     */
    private String bitrate = "";
    /**
     * Input length in hundredths of a second as digits, from toHundredths on the duration line; it
     * stays "" until a probe succeeds, which blocks convertVideo.
     */
    private String totalHundredths = "";
    /**
     * Shared empty string used to clear texts and as the "not set" marker for selectedBitrate,
     * sourcePath and the probe's audio line.
     */
    private String emptyText = "";
    private String durationSuffix = "";
    /**
     * Source audio codec name after a probe (for example "aac"), used as the copy output's file
     * extension and in the "(copy)" type label; it starts as a label that onCreate also puts into
     * fileTypes.
     */
    private String audioExtension = "AAC (copy)";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One id for both the ongoing progress notification and the completion notification, so the
     * completion notice takes its place.
     */
    private int notificationId = 1;
    private int progressValue = 0;
    /**
     * totalHundredths as an int, used as the maximum of both the progress bar and the notification
     * bar.
     */
    private int maxHundredths = 0;
    private float percent = 0;
    /**
     * Preselected rows of the bitrate and type dialogs; a conversion's onStart sets both back to
     * the first row.
     */
    private int bitrateIndex = 0;
    private int typeIndex = 0;
    /**
     * Time reached in the latest progress line, in the same digit form as totalHundredths.
     */
    private String processedTime;
    ImageView changeFileNameButton;
    LinearLayout progressLayout;
    clearReceiver resetReceiver;
    ScrollView scrollView;
    /**
     * All lines of the last probe report; only their count is logged.
     */
    private ArrayList<String> outputLines;

    /**
     * Posts a dismissible notification with the default notification sound; tapping it opens
     * FileBrowser at outputDirectory through the INITIAL_DIRECTORY extra. The id is used as both
     * PendingIntent request code and notification id, and FLAG_UPDATE_CURRENT makes an existing
     * PendingIntent with that code take the new extras.
     */
    private void showNotification(String message, String title, int id) {
        Intent intent = new Intent(this, FileBrowser.class);
        intent.putExtra("INITIAL_DIRECTORY", outputDirectory.getPath());
        PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);
        // The accent color is applied only from Lollipop on; both branches set the same small
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor("#2196F3"));
            builder.setSmallIcon(R.drawable.small_icon);
        } else {
            builder.setSmallIcon(R.drawable.small_icon);
        }
        builder.setContentTitle(title); // Setting the title of notification
        builder.setContentText(message); //the Body message of the notification
        builder.setAutoCancel(true); // dismisses the notification on click
        builder.setSound(notification);
        builder.setContentIntent(pi);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package com.google.android.apps.photos
     * is absent, which maps to false.
     */
    public static boolean isGooglePhotosInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo("com.google.android.apps.photos", PackageManager.GET_ACTIVITIES) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The lazy prefix lets any label, such as "Duration:" or "time=", come before the time, while
     * the time itself, plus optional whitespace, must end the text.
     */
    private static final Pattern TIME_AT_END = Pattern.compile(".*?(\\d+):(\\d+):(\\d+)\\.(\\d+)\\s*");

    /**
     * Hundredths of a second of the FFmpeg time "hh:mm:ss.cc" that ends the text, as digits, so that
     * the progress and the total share one scale. Example: "  Duration: 00:01:30.50" gives "9050".
     * Text that does not end in such a time gives "".
     */
    private static String toHundredths(String text) {
        Matcher time = TIME_AT_END.matcher(text);
        // matches() needs the whole text to fit, so text with anything other than whitespace after
        // the time gives "".
        if (!time.matches()) {
            return "";
        }
        // Computed as a long and returned as text; callers parse it with Integer.parseInt, so a
        // time above Integer.MAX_VALUE hundredths (about 5965 hours) would throw there. The
        // fraction digits are added as a whole number, which yields hundredths for the two-digit
        // form ffmpeg prints.
        return String.valueOf(((Long.parseLong(time.group(1)) * 60 + Long.parseLong(time.group(2))) * 60
                + Long.parseLong(time.group(3))) * 100 + Long.parseLong(time.group(4)));
    }

    /**
     * checkSelfPermission exists from API 23; requestStoragePermissions calls this only behind its
     * M check, and onRequestPermissionsResult only follows a runtime request.
     */
    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both pickers use request code 1, so their results share the case 1 branch of
     * onActivityResult; the MediaStore picker is used only when the photos package is absent.
     */
    private void pickVideo() {
        if (MainActivity.isGooglePhotosInstalled(MainActivity.this)) {
            Log.e("TAG_", "Google photo");
            pickFromGooglePhotos(MainActivity.this);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Builds ffmpeg arguments from selectedType, selectedBitrate and the probed bitrate and runs
     * them; the callbacks drive the progress bar, the notification and the convert button label.
     * It needs a finished probe: an empty sourcePath or totalHundredths only shows a toast.
     */
    private void convertVideo() {
        if (!sourcePath.equals("") && !totalHundredths.equals("")) {

            String[] command = {};

            // Default -b:a value, the probed kb/s plus "k"; for example "128" becomes "128k".
            String bitrateValue = this.bitrate + "k";
            String qscale = "";
            // maxHundredths uses the same digit form as the progress values, so progressBar.setMax
            // and setProgress share one scale.
            maxHundredths = Integer.parseInt(totalHundredths);
            // MP3 output: -vn drops the video stream, and for the -b:a forms ffmpeg chooses the
            // encoder from the .mp3 extension of outputFilePath.
            if (selectedType.equalsIgnoreCase("MP3")) {
                // An empty selection keeps the probed default. For example, "192kb/s(VBR)" loses
                // every non-digit, leaving "192", which becomes "192k".
                if (!selectedBitrate.equals(emptyText)) {
                    bitrateValue = selectedBitrate.replaceAll("[^0-9]", "") + "k";
                }
                Log.e("Bitrat", bitrateValue);
                if (selectedBitrate.contains("(CBR)")) {
                    Log.e("TAG_", "CBR");
                    command = new String[]{"-y", "-i", sourcePath, "-vn", "-b:a", bitrateValue, outputFilePath};
                } else if (selectedBitrate.contains("(VBR)")) {
                    Log.e("TAG_", "VBR");
                    // Map the chosen VBR bitrate to a LAME quality level
                    if (bitrateValue.equals("245k")) {
                        qscale = "0";
                    }
                    if (bitrateValue.equals("192k")) {
                        qscale = "2";
                    }
                    if (bitrateValue.equals("128k")) {
                        qscale = "5";
                    }
                    // -qscale:a sets libmp3lame's variable-bitrate quality, lower numbers meaning
                    // higher quality; only the three VBR options of bitrateOptions are mapped, and
                    // any other value leaves qscale as "".
                    command = new String[]{"-y", "-i", sourcePath, "-vn", "-acodec", "libmp3lame", "-qscale:a", qscale, outputFilePath};
                } else {
                    // Reached by the untagged first option (the probed bitrate), which is encoded
                    // at a constant -b:a like the CBR case.
                    Log.e("TAG_", "else");
                    command = new String[]{"-y", "-i", sourcePath, "-vn", "-b:a", bitrateValue, outputFilePath};
                }
            }
            // Stream copy into the source codec; the copy label is "<codec>(copy)", such as
            // "aac(copy)" when audioExtension is "aac". When selectedType matches neither this nor
            // "MP3", command stays the empty array.
            if (selectedType.equalsIgnoreCase(audioExtension + "(copy)")) {
                command = new String[]{"-y", "-i", sourcePath, "-vn", "-acodec", "copy", "-b:a", bitrateValue, outputFilePath};
            }
            try {
                Log.e("TAG_", "TotleTime " + totalHundredths);
                // Set before execute so the first progress value already uses the right scale.
                progressBar.setMax(maxHundredths);
                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        // The play label makes the next convert tap open outputFilePath in an
                        // audio viewer.
                        convertButton.setText(getResources().getString(R.string.play));
                        // Asks the media scanner to index the new file so media apps can list it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputFilePath))));
                        openFileView.setVisibility(View.VISIBLE);
                        // Removes the ongoing progress notification before the completion one is
                        // posted under the same id.
                        notificationManager.cancel(notificationId);
                        showNotification("Conversion Completed", "Conversion", notificationId);
                        progressBar.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        progressPercentView.setText(emptyText);
                        Toast.makeText(MainActivity.this, "Converted successfully", Toast.LENGTH_SHORT).show();
                        Log.e("TAG_", "onSuccess " + s);
                    }

                    @Override
                    public void onProgress(String s) {
                        // Only lines containing "bitrate" are read. Example: "size= 256kB
                        // time=00:00:05.20 bitrate= 403.3kbits/s" is cut to the text before
                        // "bitrate"; the greedy ".*=" drops everything up to the last "=", leaving
                        // "00:00:05.20 ", and toHundredths gives "520". The Duration header also
                        // contains "bitrate", but its cut text does not end in a time, so it gives
                        // "" and is skipped.
                        if (s.contains("bitrate")) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.VISIBLE);
                            // Extract the processed time from the ffmpeg progress line
                            processedTime = s.split("bitrate")[0];
                            processedTime = processedTime.replaceAll(".*=", "");
                            processedTime = toHundredths(processedTime);
                            Log.e("TAG_", "prossetime " + processedTime);
                            // totalHundredths is built the same way from the Duration line, so both
                            // sides are hundredths of a second. For example, "00:01:30.50"
                            // becomes 9050. Empty values, and values past the total, are skipped
                            // so the bar never goes above its max.
                            if (processedTime != null && !processedTime.equals("") && Double.parseDouble(processedTime) <= Double.parseDouble(totalHundredths)) {
                                progressValue = Integer.parseInt(processedTime);
                                progressBar.setProgress(progressValue);
                                // Example: 520 / 9050 * 100 gives about 5.75, which is shown as
                                // "5%" after the int cast.
                                percent = Float.parseFloat(processedTime) / Float.parseFloat(totalHundredths) * 100;
                                progressPercentView.setText((int) percent + "%");
                                // notificationBuilder is created in onStart, so this relies on
                                // onStart having run before the first progress line.
                                notificationBuilder.setContentText("Conversion in progress... " + (int) percent + "%");
                                notificationBuilder.setProgress(maxHundredths, progressValue, false);
                                notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                        }
                    }

                    // Leaves the convert button disabled, so converting again needs a new pick,
                    // which the upload button re-enabled in onFinish allows.
                    @Override
                    public void onFailure(String s) {
                        Log.e("TAG_", "onFailure " + s);

                        notificationManager.cancel(notificationId);
                        progressBar.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        progressPercentView.setText(emptyText);
                        convertButton.setText(getResources().getString(R.string.convert));
                        openFileView.setVisibility(View.GONE);
                        convertButton.setEnabled(false);
                        Toast.makeText(MainActivity.this, "Failed to convert", Toast.LENGTH_SHORT).show();
                    }

                    // Switches the UI to the running state. The cancel label makes the next
                    // convert tap go to resetState, and upload and rename stay disabled until
                    // onFinish re-enables upload.
                    @Override
                    public void onStart() {

                        bitrateIndex = 0;
                        typeIndex = 0;
                        progressPercentView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.VISIBLE);
                        // Delayed so the newly shown progress views have likely been laid out
                        // before scrolling to the bottom.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 500);
                        fileUploadButton.setEnabled(false);
                        changeFileNameButton.setEnabled(false);
                        convertButton.setText(getResources().getString(R.string.cancel));
                        // A fresh ongoing builder for each run; onProgress updates its text and
                        // bar and reposts it under notificationId.
                        notificationBuilder = new NotificationCompat.Builder(MainActivity.this);
                        notificationBuilder.setOngoing(true);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.small_icon);
                        notificationBuilder.setLargeIcon(icon);
                        notificationBuilder.setContentTitle("Convert"); // Setting the title of notification
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            notificationBuilder.setColor(Color.parseColor("#2196F3"));
                            notificationBuilder.setSmallIcon(R.drawable.small_icon);
                        } else {
                            notificationBuilder.setSmallIcon(R.drawable.small_icon);
                        }
                        notificationBuilder.setAutoCancel(true);
                    }

                    // Clearing sourcePath means the same selection cannot be converted twice
                    // without a new pick, for which upload is enabled again.
                    @Override
                    public void onFinish() {
                        sourcePath = "";
                        fileUploadButton.setEnabled(true);
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                // Thrown when a command of the shared FFmpeg instance is still running, such as an
                // unfinished probe.
                Log.e("TAG_", "FFmpeg is already running");
                Toast.makeText(MainActivity.this, " AlreadyRunning", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.this, "pick file fist", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Opens a video ACTION_PICK pinned to an activity of the com.google.android.apps.photos
     * package, chosen from the activities that resolve the intent. Returns true only when one was
     * started; a null activity, a missing package or no matching resolver leave it false and start
     * nothing.
     */
    public boolean pickFromGooglePhotos(Activity activity) {
        boolean open = false;
        if (activity != null) {
            PackageManager pm = activity.getPackageManager();

            if (isGooglePhotosInstalled(activity)) {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("video/*");
                String[] mimetypes = {"video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

                // The first activity of that package in the resolver list is used, and the loop
                // stops after starting it.
                for (int i = 0; i < resInfo.size(); i++) {
                    ResolveInfo info = resInfo.get(i);
                    if (info != null) {
                        String packageName = resInfo.get(i).activityInfo.packageName;


                        if ("com.google.android.apps.photos".equals(packageName)) {
                            intent.setComponent(new ComponentName(packageName, resInfo.get(i).activityInfo.name));
                            activity.startActivityForResult(intent, 1);
                            open = true;
                            break;
                        }
                    }
                }

            }
        }
        return open;
    }

    /**
     * On API 23 and above, asks for both storage permissions when either is missing, with request
     * code 1 handled in onRequestPermissionsResult. It returns true whether or not they are
     * granted, so callers go on while the request is pending; a denial later closes the activity.
     */
    public boolean requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }
        return true;
    }

    /**
     * Handles request code 1 from both pickers: resolves the picked URI to a file path, loads the
     * ffmpeg binary, then probes the file and sets up the type, bitrate, name and output path from
     * the probe report. Cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    if (resultCode == RESULT_OK) {
                        // The loading overlay stays until the probe's onFailure hides it, in both
                        // its normal and its catch path.
                        loadingLayout.setVisibility(View.VISIBLE);
                        Uri videoUri = data.getData();
                        String[] filePathColumn = {MediaStore.Video.Media.DATA};
                        // Reads the MediaStore DATA column to get a plain file path, which is
                        // passed to ffmpeg as its -i argument.
                        Cursor c = getContentResolver().query(videoUri, filePathColumn, null, null, null);
                        c.moveToFirst();
                        String videoUrl = c.getString(c.getColumnIndex(filePathColumn[0]));
                        c.close();
                        sourcePath = videoUrl;

                        if (sourcePath != null && !sourcePath.equals("")) {
                            try {
                                // Prepares the library's ffmpeg binary before execute; its failure
                                // shows a toast, and an unsupported device is only logged.
                                ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onFinish() {

                                    }

                                    @Override
                                    public void onFailure() {
                                        Toast.makeText(MainActivity.this, "no Audio for converte", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess() {

                                    }
                                });
                            } catch (FFmpegNotSupportedException e) {
                                // Device does not support FFmpeg
                                Log.e("TAG_", "FFmpeg is not supported by device");

                            }
                            // Reset for each probe, so it holds only this file's lines.
                            try {
                                outputLines = new ArrayList<>();
                                String[] command = new String[]{"-i", sourcePath};
                                // Probing with only an input makes ffmpeg fail and print the stream details
                                ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputFilePath))));
                                        Log.e("TAG_", "onSuccess " + s);
                                    }

                                    @Override
                                    public void onFinish() {

                                    }

                                    @Override
                                    public void onProgress(String s) {

                                        Log.e("TAG_", "onProgress " + s);
                                    }

                                    // ffmpeg exits with an error when it gets no output file, so
                                    // the stream report arrives here. Without an "Audio:" stream,
                                    // the convert button is disabled.
                                    @Override
                                    public void onFailure(String s) {

                                        Log.e("TAG_", "onFailure " + s);
                                        if (!s.contains("Audio:")) {
                                            Toast.makeText(MainActivity.this, "There is no Audio for Stream", Toast.LENGTH_LONG).show();
                                            convertButton.setEnabled(false);

                                        }
                                        // For repeated matches, the last "Video" and "Audio:"
                                        // lines win, and "Duration:" keeps only the part before
                                        // the first comma. Example: "  Duration: 00:01:30.50,
                                        // start: 0.000000, bitrate: 1205 kb/s" becomes "
                                        // Duration: 00:01:30.50".
                                        outputLogLines = s.split("\\r?\\n");
                                        String videoDetailResult = "";
                                        // Defaults to "100" rather than empty, so with no audio
                                        // line the bitrate below still resolves to 100 kb/s.
                                        String audioDetailResult = "100";
                                        for (int i = 0; i < outputLogLines.length; i++) {
                                            outputLines.add(outputLogLines[i]);
                                            if (outputLogLines[i].contains("Video")) {

                                                videoDetailResult = outputLogLines[i];
                                            }
                                            if (outputLogLines[i].contains("Audio:")) {
                                                audioDetailResult = outputLogLines[i];
                                            }
                                            if (outputLogLines[i].contains("Duration:")) {
                                                duration = outputLogLines[i].split(",")[0];
                                            }
                                        }
                                        try {

                                            Log.e("TAG", "Video detail size " + outputLines.size());

                                            if (!audioDetailResult.equals(emptyText)) {
                                                Log.e("TAG", "Video detail " + audioDetailResult);
                                                Log.e("TAG", "Video detail for video " + videoDetailResult);
                                                // The greedy ".*," drops everything up to the last
                                                // comma. Example: "Stream #0:1: Audio: aac (LC),
                                                // 44100 Hz, stereo, fltp, 128 kb/s (default)" gives
                                                // " 128 kb/s (default)", whose digits are "128".
                                                String bitrate = audioDetailResult.replaceAll(".*,", "");
                                                MainActivity.this.bitrate = audioDetailResult.replaceAll("[^0-9]", "");
                                                MainActivity.this.bitrate = bitrate.replaceAll("[^0-9]", "");
                                                // An audio line with no digits after its last comma
                                                // falls back to 100 kb/s.
                                                if (MainActivity.this.bitrate.equals("") || MainActivity.this.bitrate == null) {
                                                    MainActivity.this.bitrate = "100";
                                                }
                                                // The first bitrate option becomes the probed value,
                                                // such as "128 kb/s", with no CBR or VBR tag, so an
                                                // MP3 conversion with it takes the plain -b:a
                                                // branch.
                                                bitrateOptions.set(0, MainActivity.this.bitrate + " kb/s");
                                                bitrateAdapter.notifyDataSetChanged();

                                                Log.e("TAG", "bit rat default for audio " + MainActivity.this.bitrate);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        try {
                                            // Example: "  Duration: 00:01:30.50" gives "9050",
                                            // which is parsed as 9050 in convertVideo.
                                            totalHundredths = toHundredths(duration);
                                            Log.e("TAG_", "duration " + duration);
                                            // Drops the fraction for display: "  Duration:
                                            // 00:01:30.50" becomes "  Duration: 00:01:30". A
                                            // duration with no "." (including an empty one) throws
                                            // here and lands in the "Corrupted video" catch.
                                            duration = duration.substring(0,
                                                    duration.lastIndexOf("."));
                                            Log.e("TAG_", "duration " + duration);
                                            // The audio part is the text after the last colon, for
                                            // example " aac (LC), 44100 Hz, stereo, fltp, 128 kb/s
                                            // (default)".
                                            String videoDetailText = duration.trim() + durationSuffix + "\nAudio:"
                                                    + audioDetailResult.replaceAll(".*:", "");
                                            videoDetailView.setText(videoDetailText);
                                            if(audioDetailResult.contains(":")){
                                                // Starts at the last colon, so trimming gives text
                                                // like ": aac (LC), ..."; without a colon,
                                                // audioExtension keeps its earlier value for the
                                                // split below.
                                                audioExtension = audioDetailResult.substring(audioDetailResult.lastIndexOf(":"), audioDetailResult.length()).trim();
                                            }
                                            Log.e("TAG_", "Extenction " + audioExtension);
                                            // The second space-separated token is the codec name:
                                            // ": aac (LC), ..." splits into ":", "aac" and the
                                            // rest, giving "aac". A token such as "aac," is cut at
                                            // its comma next; text with too few tokens throws and
                                            // reaches the catch.
                                            audioExtension = audioExtension.split(" ", 3)[1].trim();


                                            Log.e("TAG_", "Extenction " + audioExtension);
                                            if (audioExtension.contains(",")) {
                                                audioExtension = audioExtension.split(",", 2)[0].trim();

                                            }
                                            if (audioExtension == null || audioExtension.equals("")) {
                                                audioExtension = "aac";
                                            }

                                            // Vorbis is not offered as a copy target: the copy
                                            // entry is dropped and MP3 is forced. Any other codec
                                            // becomes the first type entry as "<codec>(copy)".
                                            // fileTypes holds a single entry only after a vorbis
                                            // file removed the copy entry; in that case the entry
                                            // is inserted again at the front.
                                            if (!audioExtension.equalsIgnoreCase("vorbis")) {
                                                if (fileTypes.size() >= 2) {

                                                    fileTypes.set(0, audioExtension + "(copy)");
                                                } else {
                                                    bitrateButton.setEnabled(false);

                                                    fileTypes.add(0, audioExtension + "(copy)");
                                                }
                                                selectedType = audioExtension + "(copy)";
                                                typeButton.setText(audioExtension + "(copy)");

                                            } else {
                                                if (fileTypes.size() >= 2) {

                                                    fileTypes.remove(0);
                                                }

                                                selectedType = "MP3";
                                                typeButton.setText("MP3");
                                                audioExtension = "mp3";
                                                bitrateButton.setEnabled(true);

                                            }

                                            // The local bitrate from the earlier block is out of
                                            // scope here, so this is the field, giving for example
                                            // "128 kb/s(CBR)".
                                            bitrateButton.setText(bitrate + " kb/s(CBR)");
                                            // selectedBitrate takes the untagged probed option,
                                            // for example "128 kb/s".
                                            selectedBitrate = bitrateOptions.get(0);
                                            loadingLayout.setVisibility(View.GONE);
                                            typeButton.setEnabled(true);

                                            Log.e("path", sourcePath);
                                            // The name lies between the last "/" and the last ".";
                                            // a path with no "." throws and reaches the catch.
                                            // Example: "/sdcard/DCIM/clip.mp4" gives "clip".
                                            fileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.lastIndexOf("."));
                                            // Cut to 50 characters, the same upper bound as the
                                            // rename dialog's inputRange.
                                            if (fileName.length() > 50) {
                                                fileName = fileName.substring(0, 50);
                                            }

                                            Log.e("TAG_", "Extenction " + audioExtension);
                                            // Convert is enabled only when the probe report names
                                            // an audio stream.
                                            convertButton.setEnabled(s.contains("Audio:"));
                                            changeFileNameButton.setEnabled(true);
                                            videoPathView.setText(sourcePath);
                                            // Example: fileName "clip" and audioExtension "aac"
                                            // give the Audio folder path plus "/clip.aac".
                                            outputFilePath = outputDirectory.getAbsolutePath() + "/" + fileName + "." + audioExtension;
                                            audioPathView.setText(outputFilePath);
                                        } catch (Exception e) {
                                            // Hides the loading overlay on any parse failure so it
                                            // does not stay on screen.
                                            Toast.makeText(MainActivity.this, "Corrupted video, we can not convert.", Toast.LENGTH_SHORT).show();
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } catch (FFmpegCommandAlreadyRunningException e) {
                                Log.e("TAG_", "FFmpeg is already running");
                                Toast.makeText(MainActivity.this, " AlreadyRunning", Toast.LENGTH_SHORT).show();

                            }
                        }
                        Log.e("TAG_", "videoUrl " + videoUrl);
                    }
            }
        }
    }

    /**
     * While ffmpeg runs, leaving needs confirmation; Yes kills the command through resetState and
     * clears notifications before finishing.
     */
    @Override
    public void onBackPressed() {
        if (ffmpeg.isFFmpegCommandRunning()) {
            new MaterialDialog.Builder(MainActivity.this).title("Confirm")
                    .content("Video is converting, Do you want to cancel ? ").positiveText("Yes").negativeText("No").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    resetState();
                    notificationManager.cancelAll();
                    finish();
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            }).show();

        } else {
            finish();
        }
    }

    /**
     * Returns the screen to its pre-pick state and kills any running ffmpeg command. fileTypes,
     * bitrateOptions, audioExtension and fileName are left as they are, and the next probe
     * rewrites them.
     */
    public void resetState() {
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        videoPathView.setText("Please select video to convert by tap this video button");
        audioPathView.setText(emptyText);
        videoDetailView.setText(emptyText);
        fileUploadButton.setEnabled(true);
        convertButton.setText(getResources().getString(R.string.convert));
        openFileView.setVisibility(View.GONE);
        convertButton.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        sourcePath = "";
        ffmpeg = FFmpeg.getInstance(this);
        progressPercentView.setText(emptyText);
        percent = 0;
        // Labels return to the values initializeView sets.
        typeButton.setText("AAC");
        bitrateButton.setText("128kb/s(CBR)");
        progressBar.setVisibility(View.GONE);
        selectedType = "AAC(copy)";
        selectedBitrate = "128kb/s(CBR)";
        duration = emptyText;
    }

    /**
     * Only logs; clearReceiver calls it for each resetData broadcast.
     */
    public void onResetReceived() {
        Log.e("TAG_", "CALL from reciver");
    }

    /**
     * Receives the action "com.pribezo.videotomp3.resetData", registered in onCreate and
     * unregistered in onDestroy, and forwards each broadcast to onResetReceived.
     */
    class clearReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResetReceived();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A new pick first stops any running command. pickVideo only launches the picker, so
            // resetState, run right after it, clears the old selection before the result reaches
            // onActivityResult.
            case R.id.fileUpload:
                if (ffmpeg.isFFmpegCommandRunning()) {
                    ffmpeg.killRunningProcesses();
                    Log.e("TAG_", "killRunningProcesses " + ffmpeg.killRunningProcesses());
                }
                if (requestStoragePermissions()) {
                    pickVideo();
                    typeButton.setEnabled(false);
                    bitrateButton.setEnabled(false);
                    resetState();
                }
                break;
            case R.id.btn_ok:
                // Rename is disabled on every convert-button tap, whatever the current label.
                changeFileNameButton.setEnabled(false);

                // The label is the button's state: convert starts convertVideo, play opens
                // outputFilePath, and cancel stops the command through resetState.
                if (convertButton.getText().equals(getResources().getString(R.string.convert))) {
                    if (!sourcePath.equals(emptyText)) {
                        bitrateButton.setEnabled(false);
                        typeButton.setEnabled(false);
                        convertVideo();
                    }
                } else if (convertButton.getText().equals(getResources().getString(R.string.play))) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(outputFilePath)), "audio/*");
                    startActivity(intent);
                } else if (convertButton.getText().equals(getResources().getString(R.string.cancel))) {
                    resetState();
                    notificationManager.cancel(notificationId);
                }
                break;

            case R.id.type:
                // Single-choice list preselecting typeIndex. Picking rebuilds outputFilePath,
                // using the source codec extension for the copy entry and .mp3 otherwise.
                new MaterialDialog.Builder(MainActivity.this).title("File Type").items(this.fileTypes).itemsCallbackSingleChoice(typeIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        typeIndex = position;
                        selectedType = fileTypes.get(position);
                        // The copy test below sets the bitrate button again, so its result decides
                        // the final state.
                        if (position == 0) {
                            bitrateButton.setEnabled(false);
                        } else {
                            bitrateButton.setEnabled(true);
                        }

                        if (selectedType.equals(audioExtension + "(copy)")) {
                            bitrateButton.setEnabled(false);
                            outputFilePath = outputDirectory.getAbsolutePath() + "/" + fileName + "." + audioExtension;

                        } else {
                            bitrateButton.setEnabled(true);
                            outputFilePath = outputDirectory.getAbsolutePath() + "/" + fileName + ".mp3";


                        }
                        Log.e("TAG_", "type select " + selectedType);
                        Log.e("TAG_", "type select " + position);
                        audioPathView.setText(outputFilePath);
                        typeButton.setText(selectedType);
                        return true;
                    }

                }).show();
                // Runs right after show(), before any selection, using the type chosen so far;
                // equalsIgnoreCase also matches "aac(copy)".
                if (selectedType.equalsIgnoreCase("AAC(copy)")) {
                    bitrateButton.setEnabled(false);
                } else {
                    bitrateButton.setEnabled(true);
                }
                break;

            case R.id.bitrat:
                {
                    // Preselects bitrateIndex; the choice is stored in selectedBitrate and shown
                    // on the button.
                    new MaterialDialog.Builder(MainActivity.this).title("Bitrate").items(bitrateOptions).itemsCallbackSingleChoice(bitrateIndex, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            bitrateIndex = position;
                            if (position >= 0) {
                                selectedBitrate = bitrateOptions.get(position);
                            }
                            bitrateButton.setText(selectedBitrate);
                            return true;
                        }
                    }).show();
                }

                break;

            case R.id.btn_change_file_nm:
                // Rename dialog limited to 3 to 50 characters and prefilled with fileName; the new
                // name rebuilds outputFilePath with the extension for the current type.
                new MaterialDialog.Builder(MainActivity.this).title(R.string.fileName).inputRange(3, 50, R.color.colorAccent).input(null, fileName, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String oldFileName = fileName;
                        fileName = input.toString();
                        // An empty input keeps the previous name.
                        if (fileName == null || fileName.equalsIgnoreCase("")) {
                            fileName = oldFileName;
                        }
                        if (selectedType.equals(audioExtension + "(copy)")) {
                            bitrateButton.setEnabled(false);
                            outputFilePath = outputDirectory.getAbsolutePath() + "/" + fileName + "." + audioExtension;

                        } else {
                            bitrateButton.setEnabled(true);
                            outputFilePath = outputDirectory.getAbsolutePath() + "/" + fileName + ".mp3";


                        }
                        audioPathView.setText(outputFilePath);
                        Log.e("TAG_", "File name " + fileName);
                    }
                }).show();
                break;

            case R.id.btn_cuter:
                // Opening AudioCuterActivity while converting needs confirmation; Yes stops the
                // conversion and clears notifications first.
                if (ffmpeg.isFFmpegCommandRunning()) {
                    new MaterialDialog.Builder(MainActivity.this).title("Video convert process")
                            .content("Video convert process is running, Do you want to cancel ? ").positiveText("Yes").negativeText("No").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            resetState();
                            notificationManager.cancelAll();
                            Intent intent = new Intent(MainActivity.this, AudioCuterActivity.class);
                            startActivity(intent);

                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    startActivity(new Intent(MainActivity.this, AudioCuterActivity.class));
                }
                break;

        }

    }

    /**
     * Sets up views, output folders, the reset receiver, the shared FFmpeg instance and the
     * initial type and bitrate lists; convert stays disabled until a probe succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.video_converter));
        setSupportActionBar(toolbar);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //Start service
        if (requestStoragePermissions())
            startService(new Intent(MainActivity.this, OnClearFromRecentService.class));
        // Creates the app folder and its Audio subfolder under external storage, named from
        // R.string.app_name; outputs and the file browser use the Audio folder.
        File appDirectory = new File(Environment.getExternalStorageDirectory(), "/" + getResources().getString(R.string.app_name));
        if (!appDirectory.exists()) {
            appDirectory.mkdirs();
        }
        resetReceiver = new clearReceiver();
        IntentFilter intentFilter = new IntentFilter("com.pribezo.videotomp3.resetData");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(resetReceiver, intentFilter);
        appDirectory.setWritable(true);
        Log.e("TAG_", "main file " + appDirectory.canWrite());
        outputDirectory = new File(Environment.getExternalStorageDirectory(), "/" + getResources().getString(R.string.app_name) + "/Audio");
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        Log.e("TAG_", "main file " + outputDirectory.canWrite());
        ffmpeg = FFmpeg.getInstance(this);
        // getting the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initializeView();
        // Starts as the placeholder label plus "MP3"; after a probe, entry 0 is the
        // "<codec>(copy)" entry, which the type dialog treats as position 0.
        fileTypes = new ArrayList<>();
        fileTypes.add(audioExtension);
        fileTypes.add("MP3");
        selectedType = audioExtension;
        bitrateOptions = new ArrayList<>();
        // Entry 0 stays empty until the probe writes the source bitrate there; an empty selection
        // makes convertVideo use the probed bitrate.
        bitrateOptions.add("");
        bitrateOptions.add("245kb/s(VBR)");
        bitrateOptions.add("192kb/s(VBR)");
        bitrateOptions.add("128kb/s(VBR)");
        bitrateOptions.add("245kb/s(CBR)");
        bitrateOptions.add("192kb/s(CBR)");
        bitrateOptions.add("128kb/s(CBR)");
        bitrateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, bitrateOptions);
    }

    /**
     * Binds views and listeners; type, bitrate, rename and convert start disabled, and the probe
     * enables them.
     */
    private void initializeView() {
        mainLayout = findViewById(R.id.lay_main);
        scrollView = findViewById(R.id.scrollView);
        progressLayout = findViewById(R.id.leyProgress);
        fileUploadButton = findViewById(R.id.fileUpload);
        fileUploadButton.setOnClickListener(this);
        videoPathView = findViewById(R.id.videoPath);
        videoDetailView = findViewById(R.id.txt_video_detail);
        openFileView = findViewById(R.id.txtOpenFile);
        // Opens FileBrowser at the output folder through the INITIAL_DIRECTORY extra, as the
        // completion notification does.
        openFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FileBrowser.class);
                intent.putExtra("INITIAL_DIRECTORY", outputDirectory.getPath());
                startActivity(intent);

            }
        });
        changeFileNameButton = findViewById(R.id.btn_change_file_nm);
        changeFileNameButton.setEnabled(false);
        changeFileNameButton.setOnClickListener(this);
        audioPathView = findViewById(R.id.audioPath);
        typeButton = findViewById(R.id.type);
        typeButton.setText("AAC");
        typeButton.setEnabled(false);
        typeButton.setOnClickListener(this);
        bitrateButton = findViewById(R.id.bitrat);
        bitrateButton.setText("128kb/s(CBR)");
        bitrateButton.setEnabled(false);
        bitrateButton.setOnClickListener(this);
        loadingLayout = findViewById(R.id.progressBarLoad);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        progressPercentView = findViewById(R.id.txt_per);
        convertButton = findViewById(R.id.btn_ok);
        audioCutterButton = findViewById(R.id.btn_cuter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            convertButton.setBackground(getResources().getDrawable(R.drawable.ripple));
            audioCutterButton.setBackground(getResources().getDrawable(R.drawable.ripple));
        }
        convertButton.setText(getResources().getString(R.string.convert));
        convertButton.setEnabled(false);
        convertButton.setOnClickListener(this);
        audioCutterButton.setOnClickListener(this);
    }

    /**
     * resetState stops any running ffmpeg command; the receiver registered in onCreate is then
     * removed and every notification cleared.
     */
    @Override
    protected void onDestroy() {
        Log.e("TAG_", "on Destroy");
        resetState();
        unregisterReceiver(resetReceiver);
        notificationManager.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Checks the current permission state rather than grantResults, and closes the activity unless
     * both storage permissions are held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (!(hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                    finish();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("TAG_", "on Stop");
    }
}
