/*
 * Renders a waveform as one vertical line per pixel column, reads its heights from a SoundFile's
 * frame gains once recomputeHeights has scaled them, and shades columns between start and end
 * apart from the rest. Start, end, offset (the pixel at the left edge) and playback are all pixels
 * at the current zoom level, and the conversion helpers turn pixels into seconds or milliseconds
 * from the file's sample rate and frame size, so they need a SoundFile set. Touches and pinches
 * change nothing here and are only passed to a WaveformListener. Positions change only through
 * setParameters and zooming, and after setSoundFile nothing is drawn until recomputeHeights runs.
 */
package com.pribezo.videoMp3Converter.CustomVIew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.pribezo.videoMp3Converter.CustomVIew.audio.SoundFile;

/**
 * Draws a SoundFile's frame gains at a zoom level, the selection between start and end, and the
 * playback line. Positions are pixels at the current zoom level.
 */
public class WaveformView extends View {
    public interface WaveformListener {
        void onTouchStart(float x);

        void onTouchMove(float x);

        void onTouchEnd(float velocity);

        void onTouchClick();

        void onZoomIn();

        void onZoomOut();

        void onLayoutChanged();

        void onScrollIdle();
    }

    /**
     * Pixels for each frame at every zoom level; the view opens at level 1.
     */
    private static final double[] ZOOM_FACTORS = {0.5, 1, 2, 4, 8};

    private final Paint gridPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    /**
     * This is how many pixels a finger must move from where it went down before a touch counts as
     * a drag and not a click.
     */
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private WaveformListener listener;
    private SoundFile soundFile;
    /**
     * Holds frame gains scaled to 0..1, and is null until recomputeHeights runs for the current
     * file.
     */
    private double[] heights;
    private int zoomLevel = 1;
    private int start;
    private int end;
    /**
     * The pixel at the view's left edge, so a draw shows pixels offset up to offset plus width.
     */
    private int offset;
    /**
     * -1 lies left of any offset of 0 or more, so no playback line is drawn until setPlayback
     * gives a position.
     */
    private int playback = -1;
    /**
     * The screen density, used to keep a 2 dp margin above and below the tallest line.
     */
    private float density = 1;
    private float touchDownX;
    /**
     * Becomes true once the finger strays past touchSlop, and stays true for the rest of the touch
     * even if the finger comes back.
     */
    private boolean moved;
    private boolean initialized;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.LTGRAY);
        selectedPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        unselectedPaint.setColor(Color.GRAY);
        playbackPaint.setColor(Color.RED);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The finger distance at the last zoom step. Each 1.5 times growth or shrink from it
            // fires one zoom and resets it, so one long pinch can go through several levels.
            private float span;

            public boolean onScaleBegin(ScaleGestureDetector detector) {
                span = detector.getCurrentSpan();
                return true;
            }

            public boolean onScale(ScaleGestureDetector detector) {
                float current = detector.getCurrentSpan();
                // From a span of 400 px, zoom in fires once the fingers pass 600 px, and zoom out
                // fires below about 266.7 px.
                if (current > span * 1.5f) {
                    listener.onZoomIn();
                    span = current;
                } else if (current < span / 1.5f) {
                    listener.onZoomOut();
                    span = current;
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // The old heights are dropped so onDraw returns early until recomputeHeights has scaled
        // the new file.
        heights = null;
        initialized = false;
    }

    /**
     * Scales the frame gains to 0..1 of the view's height, the loudest frame at 1.
     */
    public void recomputeHeights(float density) {
        this.density = density;
        int[] gains = soundFile.getFrameGains();
        // Starting the maximum at 1 avoids dividing by zero for a silent file, whose heights all
        // become 0. Gains of 100, 50 and 200 give heights of 0.5, 0.25 and 1.
        int max = 1;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        heights = new double[gains.length];
        for (int i = 0; i < gains.length; i++) {
            heights[i] = (double) gains[i] / max;
        }
        initialized = true;
    }

    private double pixelsPerSecond() {
        // At level 1, with 44100 Hz and 1024 samples per frame, this is about 43.07 pixels per
        // second.
        return ZOOM_FACTORS[zoomLevel] * soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public int maxPos() {
        // The width of the whole file in pixels at this zoom: 1000 frames at level 3 (factor 4)
        // make 4000.
        return (int) (soundFile.getNumFrames() * ZOOM_FACTORS[zoomLevel]);
    }

    public int secondsToPixels(double seconds) {
        // Adding 0.5 before the cast rounds a non-negative value to the nearest pixel.
        return (int) (seconds * pixelsPerSecond() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / pixelsPerSecond();
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * pixelsPerSecond() / 1000 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * 1000 / pixelsPerSecond() + 0.5);
    }

    public void zoomIn() {
        // The level stays inside the table, so a zoom request past either end does nothing.
        if (zoomLevel < ZOOM_FACTORS.length - 1) {
            setZoomLevel(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (zoomLevel > 0) {
            setZoomLevel(zoomLevel - 1);
        }
    }

    /**
     * Start, end and offset keep their times: they are scaled by the change of pixels per second.
     */
    private void setZoomLevel(int level) {
        // From level 1 to level 2 the ratio is 2, so a start at 150 px becomes 300. The casts
        // truncate, so 151 zoomed out and back in comes back as 150.
        double ratio = ZOOM_FACTORS[level] / ZOOM_FACTORS[zoomLevel];
        zoomLevel = level;
        start = (int) (start * ratio);
        end = (int) (end * ratio);
        offset = (int) (offset * ratio);
        invalidate();
    }

    /**
     * Nothing calls invalidate here, so the new values show only on the next draw.
     */
    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public void setPlayback(int pos) {
        playback = pos;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listener != null) {
            listener.onLayoutChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and while a pinch runs, drags and clicks are
        // not reported.
        scaleDetector.onTouchEvent(event);
        if (scaleDetector.isInProgress()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                moved = false;
                // A new tracker is made for each gesture and recycled at ACTION_UP.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                listener.onTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                moved |= Math.abs(event.getX() - touchDownX) > touchSlop;
                listener.onTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(event);
                // The unit of 1000 gives the velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                // A touch that never left the slop counts as a click and gets no velocity.
                if (moved) {
                    listener.onTouchEnd(velocity);
                } else {
                    listener.onTouchClick();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!initialized) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int centre = height / 2;
        canvas.drawLine(0, centre, width, centre, gridPaint);
        double factor = ZOOM_FACTORS[zoomLevel];
        // The frame for a column is pixel divided by factor. At factor 4 one frame fills four
        // columns, and at factor 0.5 each column shows every second frame.
        for (int x = 0; x < width; x++) {
            int pixel = offset + x;
            int frame = (int) (pixel / factor);
            // Columns past the file's last frame are left blank.
            if (frame >= heights.length) {
                break;
            }
            // This is the half height with a 2 dp margin: a height of 1 in a 200 px view at
            // density 2 reaches 96 px above and below the centre.
            float half = (float) (heights[frame] * (centre - 2 * density));
            // The start pixel is inside the selection and the end pixel is outside it.
            Paint paint = pixel >= start && pixel < end ? selectedPaint : unselectedPaint;
            canvas.drawLine(x, centre - half, x, centre + half, paint);
        }
        if (playback >= offset && playback < offset + width) {
            canvas.drawLine(playback - offset, 0, playback - offset, height, playbackPaint);
        }
        if (listener != null) {
            // The listener is also told after each draw, not only on layout.
            listener.onLayoutChanged();
        }
    }
}
