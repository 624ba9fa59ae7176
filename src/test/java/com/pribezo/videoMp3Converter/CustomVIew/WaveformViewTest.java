/*
 * Checks how the waveform view converts between pixels, seconds and milliseconds for the
 * two-second half-loud clip, and how zooming rescales its length and its start, end and offset.
 */
package com.pribezo.videoMp3Converter.CustomVIew;

import static org.junit.Assert.assertEquals;

import com.pribezo.videoMp3Converter.CustomVIew.audio.SoundFile;
import com.pribezo.videoMp3Converter.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaveformViewTest {
    @Test
    public void convertsBetweenPixelsAndTimeAtEachZoomLevel() throws Exception {
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication(), null);
        view.setSoundFile(SoundFile.create(Device.halfLoud().getPath(), null));
        view.recomputeHeights(1);
        // 8000 Hz in frames of 1024 samples: one pixel a frame at the opening level.
        assertEquals(16, view.maxPos());
        // 1.024 s at 8000 Hz is 8192 samples, which is 8 frames of 1024 and so 8 pixels; the
        // millisecond methods must also give 8 for 1024 ms, and the reverse.
        assertEquals(8, view.secondsToPixels(1.024));
        assertEquals(1.024, view.pixelsToSeconds(8), 1e-9);
        assertEquals(8, view.millisecsToPixels(1024));
        assertEquals(1024, view.pixelsToMillisecs(8));

        // A zoom-in doubles every position: the length goes from 16 to 32, 1.024 s from 8 to 16
        // pixels, and 4, 8, 2 become start 8, end 16 and offset 4.
        view.setParameters(4, 8, 2);
        view.zoomIn();
        assertEquals(32, view.maxPos());
        assertEquals(16, view.secondsToPixels(1.024));
        assertEquals(1024, view.pixelsToMillisecs(16));
        assertEquals(8, view.getStart());
        assertEquals(16, view.getEnd());
        assertEquals(4, view.getOffset());

        // Three zoom-outs from 32 end at 8, not 4, so only two of them halve the scale; start, end
        // and offset end at half their values before the zoom-in.
        view.zoomOut();
        view.zoomOut();
        view.zoomOut();
        assertEquals(8, view.maxPos());
        assertEquals(2, view.getStart());
        assertEquals(4, view.getEnd());
        assertEquals(1, view.getOffset());
    }
}
