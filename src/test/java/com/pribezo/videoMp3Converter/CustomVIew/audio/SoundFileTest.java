/*
 * Decodes audio made by ffmpeg through SoundFile.create and checks the header values, per-frame
 * gains and progress reports it gives. It also checks that a .flac or extensionless path gives
 * null, that a missing .mp3 throws, and that a progress listener returning false cuts the decoding
 * short.
 */
package com.pribezo.videoMp3Converter.CustomVIew.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pribezo.videoMp3Converter.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {
    @Test
    public void decodesTheFileAndMeasuresEachFrame() throws Exception {
        final List<Double> progress = new ArrayList<>();
        // List.add returns true, so this listener records each fraction and lets the decoding go
        // on.
        SoundFile sound = SoundFile.create(Device.halfLoud().getPath(), fraction -> progress.add(fraction));
        assertEquals("WAV", sound.getFiletype());
        assertEquals(8000, sound.getSampleRate());
        assertEquals(1, sound.getChannels());
        // Two seconds at 8000 Hz is 16000 samples; 16000 / 1024 is 15.6, and the partial last
        // frame still counts, giving 16.
        assertEquals(16000, sound.getNumSamples());
        assertEquals(16, sound.getNumFrames());
        // 8000 samples a second of 16-bit mono is 128000 bits a second, about 128 kb/s.
        assertEquals(128, sound.getAvgBitrateKbps(), 1);
        // Frame 3 holds samples 3072 to 4095, inside the loud first second; frame 12 starts at
        // sample 12288, in the silence, so its gain is 0.
        assertTrue(sound.getFrameGains()[3] > 10000);
        assertEquals(0, sound.getFrameGains()[12]);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void refusesUnknownExtensionsAndMissingFiles() throws Exception {
        File flac = Device.make("Music/song.flac", "-f", "lavfi", "-i", "sine=d=1");
        assertNull(SoundFile.create(flac.getPath(), null));
        assertNull(SoundFile.create(flac.getParent() + "/song", null));
        try {
            SoundFile.create(flac.getParent() + "/gone.mp3", null);
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aListenerThatSaysNoStopsTheDecoding() throws Exception {
        // The listener says no at its first report, so fewer than the full 16000 samples are kept.
        SoundFile sound = SoundFile.create(Device.halfLoud().getPath(), fraction -> false);
        assertTrue(sound.getNumSamples() < 16000);
    }
}
