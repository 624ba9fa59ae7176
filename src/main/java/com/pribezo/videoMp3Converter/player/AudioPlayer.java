/*
 * Streams a SoundFile's 16-bit samples to an AudioTrack in stream mode from a writer thread.
 * playbackStart is the sample frame where the current or next run begins, and while playing the
 * position is playbackStart plus the track's head position. start launches a writer from
 * playbackStart. pause, seekTo and stop halt it by clearing keepPlaying, pausing and flushing the
 * track, and joining the thread. At a natural end the writer pauses the track, moves playbackStart
 * to the end and posts onComplete to the main thread. The public methods that change state are
 * synchronized on the player.
 */
package com.pribezo.videoMp3Converter.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.pribezo.videoMp3Converter.CustomVIew.audio.SoundFile;

import java.nio.ShortBuffer;

/**
 * Plays a SoundFile's decoded samples through an AudioTrack, from a writer thread. Positions are
 * in sample frames inside, milliseconds outside.
 */
public class AudioPlayer {
    public interface OnCompleteListener {
        void onComplete();
    }

    private final ShortBuffer samples;
    private final int sampleRate;
    private final int channels;
    private final int numSamples;
    private final AudioTrack track;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final byte[] buffer;
    private OnCompleteListener listener;
    private Thread writer;
    private volatile boolean keepPlaying;
    private int playbackStart;

    public AudioPlayer(SoundFile soundFile) {
        samples = soundFile.getSamples();
        sampleRate = soundFile.getSampleRate();
        channels = soundFile.getChannels();
        numSamples = soundFile.getNumSamples();
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The buffer holds at least 0.2 s of audio: at 44100 Hz stereo that is 44100 × 2 × 2 / 5 =
        // 35280 bytes, used when the minimum is smaller.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate * channels * 2 / 5);
        // Each write sends a chunk of half the track buffer.
        buffer = new byte[bufferSize / 2];
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    public synchronized void start() {
        if (isPlaying()) {
            return;
        }
        keepPlaying = true;
        // Flushing clears data still queued from an earlier run before the new one starts.
        track.flush();
        track.play();
        // The start is copied for the thread, because pause or seekTo can change playbackStart
        // while it runs.
        final int from = playbackStart;
        writer = new Thread() {
            public void run() {
                write(from);
            }
        };
        writer.start();
    }

    private void write(int from) {
        ShortBuffer source = samples.duplicate();
        int end = numSamples * channels;
        int position = from * channels;
        while (keepPlaying && position < end) {
            // Each pass copies up to buffer.length / 2 shorts, low byte first, as little-endian
            // PCM.
            int count = Math.min(buffer.length / 2, end - position);
            source.position(position);
            for (int i = 0; i < count; i++) {
                short value = source.get();
                buffer[2 * i] = (byte) value;
                buffer[2 * i + 1] = (byte) (value >> 8);
            }
            // In stream mode this write blocks until the track has room, which paces the thread to
            // the playback.
            track.write(buffer, 0, count * 2);
            position += count;
        }
        // The thread waits until the track has played every frame written: from a start of 1000 in
        // a 5000-frame file, that is 4000 head frames.
        while (keepPlaying && track.getPlaybackHeadPosition() < numSamples - from) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Only a natural end gets here with keepPlaying still true. Pause, seek and stop clear it
        // first, so they post no completion.
        if (keepPlaying) {
            keepPlaying = false;
            track.pause();
            playbackStart = numSamples;
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }

    private void stopWriter() {
        keepPlaying = false;
        track.pause();
        track.flush();
        // A thread that joins itself would wait forever, so the join is skipped on the writer's
        // own thread.
        if (writer != null && writer != Thread.currentThread()) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        writer = null;
    }

    public synchronized void pause() {
        if (isPlaying()) {
            // The position is read while the track still plays. After stopWriter, isPlaying is
            // false and currentFrame would return the old start.
            int position = currentFrame();
            stopWriter();
            playbackStart = position;
        }
    }

    public synchronized void stop() {
        stopWriter();
        track.stop();
        playbackStart = 0;
    }

    public synchronized void release() {
        stop();
        track.release();
    }

    /**
     * Moves the playback to the given millisecond; playing goes on from there.
     */
    public synchronized void seekTo(int msec) {
        boolean wasPlaying = isPlaying();
        if (wasPlaying) {
            stopWriter();
        }
        // Milliseconds become sample frames, clamped to the file: 1500 ms at 44100 Hz is frame
        // 66150.
        playbackStart = Math.max(0, Math.min(numSamples, (int) ((long) msec * sampleRate / 1000)));
        if (wasPlaying) {
            start();
        }
    }

    private int currentFrame() {
        // When the track is not playing, the position is the saved start alone.
        return isPlaying() ? Math.min(numSamples, playbackStart + track.getPlaybackHeadPosition()) : playbackStart;
    }

    public int getCurrentPosition() {
        return (int) ((long) currentFrame() * 1000 / sampleRate);
    }
}
