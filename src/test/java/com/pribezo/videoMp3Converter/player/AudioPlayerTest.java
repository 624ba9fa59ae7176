/*
 * Seeks into a file, plays it to the end and waits for the completion callback, then checks that
 * the position sits at the full 2000 ms. It then checks that a second seek, start and pause leaves
 * the player paused at or past the new point.
 */
package com.pribezo.videoMp3Converter.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribezo.videoMp3Converter.CustomVIew.audio.SoundFile;
import com.pribezo.videoMp3Converter.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    @Test
    public void playsFromTheSeekedPositionToTheEnd() throws Exception {
        AudioPlayer player = new AudioPlayer(SoundFile.create(Device.halfLoud().getPath(), null));
        // A one-element array lets the listener lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] completed = {false};
        player.setOnCompleteListener(() -> completed[0] = true);
        player.seekTo(500);
        assertEquals(500, player.getCurrentPosition());
        player.start();
        assertTrue(player.getCurrentPosition() >= 500);
        Device.waitFor(() -> completed[0]);
        assertFalse(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());

        player.seekTo(1000);
        player.start();
        player.pause();
        assertTrue(player.isPaused());
        assertTrue(player.getCurrentPosition() >= 1000);
        player.release();
    }
}
