package com.pribezo.videoMp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCuterActivityTest {
    @Test
    public void loadsAndSaves() throws Exception {
        Device.grantStorage();
        File song = Device.make("Music/song.mp3", "-f", "lavfi", "-i", "sine=f=440:d=20");
        SelectAudioActivity list = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        ListView view = list.findViewById(R.id.audio_list);
        shadowOf(view).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        final AudioCuterActivity cutter = Robolectric.buildActivity(AudioCuterActivity.class, intent).setup().get();
        final EditText end = cutter.findViewById(R.id.endtext);
        Device.waitFor(() -> end.getText().length() > 0);
        System.out.println(((EditText) cutter.findViewById(R.id.starttext)).getText() + " " + end.getText());
        cutter.findViewById(R.id.btn_save).performClick();
        Device.dialog().getInputEditText().setText("cut");
        Device.press(DialogAction.POSITIVE);
        Device.waitFor(() -> cutter.isFinishing());
        System.out.println(shadowOf(cutter).getNextStartedActivity());
    }
}
