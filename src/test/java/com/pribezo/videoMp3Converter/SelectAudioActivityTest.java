/*
 * Checks the audio picker end to end. With two audio files and one video on external storage, the
 * list must show exactly two rows. Tapping one must start the cutter with that file's path, title,
 * album, artist and duration as string extras, and the picker must then finish.
 */
package com.pribezo.videoMp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioActivityTest {
    @Test
    public void listsTheAudioFilesAndOpensTheCutter() throws Exception {
        Device.grantStorage();
        Device.make("Music/a.mp3", "-f", "lavfi", "-i", "sine=d=1");
        File converted = Device.make("VideoMp3Converter/Audio/b.aac", "-f", "lavfi", "-i", "sine=d=2", "-c:a", "aac");
        // The video is there so that a count of two rows shows video files are left out of the
        // list.
        Device.video("v.mp4", true, 1);
        SelectAudioActivity list = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        assertEquals("Select Audio", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        ListView rows = list.findViewById(R.id.audio_list);
        assertEquals(2, rows.getCount());

        shadowOf(rows).performItemClick(1);
        Intent cut = shadowOf(list).getNextStartedActivity();
        assertEquals(AudioCuterActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(converted.getPath(), cut.getStringExtra("filepath"));
        assertEquals("b", cut.getStringExtra("filetitle"));
        // The expected album is the name of the folder holding the file, and the artist is the
        // literal unknown marker.
        assertEquals("Audio", cut.getStringExtra("filealbum"));
        assertEquals("<unknown>", cut.getStringExtra("fileartist"));
        // The tone lasts two seconds, so the duration extra must parse to about 2000 ms, within
        // 100.
        assertEquals(2000, Long.parseLong(cut.getStringExtra("fileduration")), 100);
        assertTrue(list.isFinishing());
    }
}
