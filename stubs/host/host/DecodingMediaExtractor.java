/*
 * Host stand-in: the device's media decoders. Robolectric's MediaExtractor reads only the tracks
 * registered with ShadowMediaExtractor; this shadow registers a file's PCM, decoded by Debian's
 * ffmpeg, when the app opens it, and Robolectric's default MediaCodec passes the PCM through.
 * A file that ffmpeg can't decode gets no track, as an unreadable file has none.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;

@Implements(MediaExtractor.class)
public class DecodingMediaExtractor extends ShadowMediaExtractor {
    private static final Set<String> registered = new HashSet<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (registered.add(path)) {
            String stream = Ffmpeg.run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                    "stream=sample_rate,channels", "-of", "default=nw=1", path);
            byte[] pcm = Ffmpeg.bytes("ffmpeg", "-v", "error", "-i", path, "-vn", "-f", "s16le", "-acodec", "pcm_s16le", "-");
            if (stream.matches("(?s).*sample_rate=[1-9].*channels=[1-9].*") && pcm.length > 0) {
                int rate = Integer.parseInt(stream.replaceAll("(?s).*sample_rate=(\\d+).*", "$1"));
                int channels = Integer.parseInt(stream.replaceAll("(?s).*channels=(\\d+).*", "$1"));
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                format.setLong(MediaFormat.KEY_DURATION, pcm.length / 2L / channels * 1000000L / rate);
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
            }
        }
        super.setDataSource(path);
    }

    @Resetter
    public static void reset() {
        registered.clear();
        ShadowMediaExtractor.reset();
    }
}
