/*
 * Decodes an audio file into one buffer of interleaved little-endian 16-bit samples, then reduces
 * them to one loudness value per frame of 1024 samples. create checks the file's extension and
 * that the file exists. decode takes the first audio track, feeds its compressed samples into a
 * MediaCodec decoder and copies each output chunk into a growing byte buffer, reporting progress
 * as it goes. The decoder's output format can replace the sample rate and channel count read from
 * the container. computeGains runs on the finished buffer, and the getters expose the results.
 */
package com.pribezo.videoMp3Converter.CustomVIew.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * An audio file decoded to 16-bit PCM with MediaExtractor and MediaCodec, with one gain value for
 * each frame of SAMPLES_PER_FRAME samples.
 */
public class SoundFile {
    /**
     * Only these lower-case extensions are decoded; create returns null for any other.
     */
    private static final String[] EXTENSIONS = {"aac", "amr", "3gp", "3gpp", "m4a", "mp3", "ogg", "opus", "wav"};
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * The upper-cased extension, such as MP3.
     */
    private String fileType;
    private int fileSize;
    private int sampleRate;
    private int channels;
    /**
     * The count of sample frames, per channel: a stereo buffer of 2000 shorts gives 1000.
     */
    private int numSamples;
    private ShortBuffer samples;
    private int[] frameGains;

    public interface ProgressListener {
        /**
         * Gets the decoded fraction, 0 to 1; returning false stops the decoding.
         */
        boolean onProgress(double fractionComplete);
    }

    /**
     * Returns null when the extension is not one that is decoded; throws when the file can't be read.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        String name = new File(path).getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, so song.backup.MP3 passes as mp3 and a name
        // with no dot returns null.
        if (dot < 0 || !Arrays.asList(EXTENSIONS).contains(name.substring(dot + 1))) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.fileType = name.substring(dot + 1).toUpperCase();
        soundFile.fileSize = (int) file.length();
        soundFile.decode(path, listener);
        return soundFile;
    }

    private void decode(String path, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            // The first track whose MIME type starts with audio/ is decoded, and the other tracks
            // are ignored.
            if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                format = trackFormat;
                break;
            }
        }
        if (format == null) {
            extractor.release();
            throw new IOException("No audio track in " + path);
        }
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // A missing duration leaves 0, which turns progress reporting off and avoids dividing by
        // zero.
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The buffer starts at 1 MiB and grows as needed.
        ByteBuffer pcm = ByteBuffer.allocate(1 << 20);
        boolean inputDone = false;
        boolean outputDone = false;
        try {
            while (!outputDone) {
                if (!inputDone) {
                    // This waits up to 10 ms (10000 µs) for a free input buffer. If none is free,
                    // the loop goes on to drain output so the decoder can make room.
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(inIndex), 0);
                        if (size < 0) {
                            // An empty buffer flagged as end of stream tells the decoder that no
                            // more input follows. From then on the loop only drains output until
                            // that flag comes back.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    // The decoder's real output rate and channel count replace the container's
                    // values, because they describe the PCM that is collected.
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    // Only info.size bytes starting at info.offset hold valid PCM.
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    if (pcm.remaining() < info.size) {
                        // With 1 MiB of capacity, 100 bytes free and a 4096-byte chunk, the new
                        // buffer is 2 MiB. The max covers one chunk too big for plain doubling.
                        ByteBuffer bigger = ByteBuffer.allocate(Math.max(pcm.capacity() * 2, pcm.position() + info.size));
                        // Flipping makes the bytes written so far readable, so they can be copied
                        // into the bigger buffer.
                        pcm.flip();
                        bigger.put(pcm);
                        pcm = bigger;
                    }
                    pcm.put(out);
                    codec.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    if (listener != null && durationUs > 0) {
                        // Bytes become microseconds at 2 bytes per sample: 882000 bytes of 44.1
                        // kHz stereo is 5 s, or 5e6 µs.
                        double decodedUs = pcm.position() / 2.0 / channels / sampleRate * 1e6;
                        if (!listener.onProgress(Math.min(1.0, decodedUs / durationUs))) {
                            // A false from the listener leaves the loop. The finally block still
                            // releases the codec and extractor, and the samples decoded so far are
                            // kept.
                            break;
                        }
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            extractor.release();
        }
        pcm.flip();
        // A ByteBuffer starts big-endian, so the order is set before asShortBuffer, which reads
        // the bytes in the order the buffer has at that moment.
        pcm.order(ByteOrder.LITTLE_ENDIAN);
        samples = pcm.asShortBuffer();
        numSamples = samples.limit() / channels;
        computeGains();
    }

    /**
     * Each frame's gain is the root mean square of its samples, all channels together.
     */
    private void computeGains() {
        // Rounding up gives a partial last frame its own gain: 2500 samples make 3 frames, and the
        // last holds 452.
        frameGains = new int[(numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
        for (int frame = 0; frame < frameGains.length; frame++) {
            int from = frame * SAMPLES_PER_FRAME * channels;
            // These indices count shorts, so the frame bounds are multiplied by channels.
            int to = Math.min(numSamples, (frame + 1) * SAMPLES_PER_FRAME) * channels;
            double sum = 0;
            for (int i = from; i < to; i++) {
                double value = samples.get(i);
                sum += value * value;
            }
            // Dividing by the real count and not by 1024 keeps a short last frame comparable. A
            // frame of values that are all 1000 or -1000 gets a gain of 1000.
            frameGains[frame] = (int) Math.sqrt(sum / (to - from));
        }
    }

    public String getFiletype() {
        return fileType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getAvgBitrateKbps() {
        // File bits times the sample rate over the sample count gives bits per second: 480000
        // bytes over 44100 × 30 samples gives 128 kbps. The long cast keeps the product from
        // overflowing an int.
        return numSamples == 0 ? 0 : (int) ((long) fileSize * 8 * sampleRate / numSamples / 1000);
    }

    /**
     * The interleaved 16-bit samples of all channels.
     */
    public ShortBuffer getSamples() {
        // A duplicate has its own position and limit, so one reader does not move another's. The
        // shorts themselves are shared.
        return samples.duplicate();
    }

    public int getNumSamples() {
        return numSamples;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }
}
