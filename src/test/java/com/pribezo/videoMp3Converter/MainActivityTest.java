package com.pribezo.videoMp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void readsAndConverts() throws Exception {
        Device.grantStorage();
        System.out.println("APP " + org.robolectric.RuntimeEnvironment.getApplication().getClass());
        File video = Device.video("clip.mp4", true, 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fileUpload).performClick();
        Device.pick(activity, video);
        final Button convert = activity.findViewById(R.id.btn_ok);
        Device.waitFor(() -> convert.isEnabled());
        System.out.println(((TextView) activity.findViewById(R.id.txt_video_detail)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.audioPath)).getText());
        convert.performClick();
        Device.waitFor(() -> convert.getText().toString().equals("Play"));
        File out = new File(((TextView) activity.findViewById(R.id.audioPath)).getText().toString());
        assertTrue(out.length() > 0);
    }
}
