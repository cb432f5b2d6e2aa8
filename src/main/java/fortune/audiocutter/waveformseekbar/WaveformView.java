/*
 * Holds the display state (normalised heights, zoom, selection, scroll offset and playback pixel)
 * and converts between pixels, frames and time for the caller that drives it. The caller sets the
 * sound file, then calls recomputeHeights before any waveform is drawn, and pushes positions in
 * through setParameters and setPlayback. All positions are pixels at the current zoom, so rescale
 * rewrites start, end and offset whenever the zoom changes. onDraw maps each screen column x to
 * frame (offset + x) / pixelsPerFrame.
 */
package fortune.audiocutter.waveformseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import fortune.audiocutter.soundfile.SoundFile;

/**
 * Draws the frame gains of a SoundFile as vertical lines, the selection between start and end
 * brighter, and the playback position as a line. Positions are pixels at the current zoom,
 * pixelsPerFrame pixels for every frame of the sound file; the zoom doubles or halves between
 * 1/8 and 4 pixels per frame. Touches go to the listener: down, move and up, or a fling instead
 * of the up.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();
    }

    /**
     * From 1.0, zoomOut halves while above this bound, through 0.5 and 0.25 down to exactly 0.125.
     */
    private static final double MIN_PIXELS_PER_FRAME = 0.125;
    /**
     * zoomIn doubles while below this bound, so from 1.0 the largest zoom reached is exactly 4,
     * through 2.
     */
    private static final double MAX_PIXELS_PER_FRAME = 4.0;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    /** Frame heights scaled to 0..1 of the loudest frame. */
    private float[] heights;
    private double pixelsPerFrame = 1.0;
    /**
     * Start and end of the selection and the scroll offset, all in pixels at the current zoom.
     */
    private int start;
    private int end;
    private int offset;
    private int playbackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selectedPaint.setColor(Color.rgb(80, 200, 255));
        this.unselectedPaint.setColor(Color.rgb(90, 90, 110));
        this.playbackPaint.setColor(Color.WHITE);
        // The detector sees every touch first; a fling consumes the up, so onTouchEvent sends
        // waveformFling in place of waveformTouchEnd.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Passes the horizontal fling velocity, in pixels per second, as the argument.
                WaveformView.this.listener.waveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return this.soundFile != null;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // Cleared so onDraw draws no lines until recomputeHeights has run for the new file.
        this.heights = null;
    }

    /** Scales the frame gains to heights and the line widths to the screen density. */
    public void recomputeHeights(float density) {
        int[] gains = this.soundFile.getFrameGains();
        int numFrames = this.soundFile.getNumFrames();
        // Starting at 1 keeps the division defined for an all-silent file, whose heights all
        // become 0. Gains {0, 50, 100} give max 100 and heights 0, 0.5, 1.
        int max = 1;
        for (int i = 0; i < numFrames; i++) {
            max = Math.max(max, gains[i]);
        }
        this.heights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            this.heights[i] = (float) gains[i] / max;
        }
        // At density 3 the playback line is 6 pixels wide.
        this.playbackPaint.setStrokeWidth(2 * density);
    }

    public boolean isInitialized() {
        return this.soundFile != null;
    }

    public int maxPos() {
        // Width of the whole file at this zoom: 1000 frames at 0.5 pixels per frame give 500.
        return (int) Math.round(this.soundFile.getNumFrames() * this.pixelsPerFrame);
    }

    public double pixelsToSeconds(int pixels) {
        // Pixels become frames, frames become samples, and samples become seconds. 100 pixels at 2
        // pixels per frame are 50 frames; at 1152 samples per frame and 44100 Hz that is 57600 /
        // 44100 ≈ 1.306 s.
        return pixels / this.pixelsPerFrame * this.soundFile.getSamplesPerFrame() / this.soundFile.getSampleRate();
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) Math.round(this.pixelsToSeconds(pixels) * 1000.0);
    }

    public int secondsToPixels(double seconds) {
        // Inverse of pixelsToSeconds, rounded to the nearest pixel: 1.306 s gives 49.997 frames,
        // times 2 is 99.99, which rounds to 100.
        return (int) Math.round(seconds * this.soundFile.getSampleRate() / this.soundFile.getSamplesPerFrame() * this.pixelsPerFrame);
    }

    public int millisecsToPixels(int msecs) {
        // Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 s and not 1.
        return this.secondsToPixels(msecs / 1000.0);
    }

    /** Frame index of a time, the same at every zoom. */
    public int secondsToFrames(double seconds) {
        return (int) Math.round(seconds * this.soundFile.getSampleRate() / this.soundFile.getSamplesPerFrame());
    }

    /**
     * Taken as pixels at the current zoom; they are not checked against each other or against
     * maxPos.
     */
    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public int getOffset() {
        return this.offset;
    }

    public void zoomIn() {
        if (this.pixelsPerFrame < MAX_PIXELS_PER_FRAME) {
            this.rescale(2.0);
        }
    }

    public void zoomOut() {
        if (this.pixelsPerFrame > MIN_PIXELS_PER_FRAME) {
            this.rescale(0.5);
        }
    }

    /** Changes the zoom and moves the positions with it, keeping the view centre on the same time. */
    private void rescale(double factor) {
        // The centre is taken in old pixels, before the zoom changes.
        int centre = this.offset + this.getMeasuredWidth() / 2;
        this.pixelsPerFrame *= factor;
        // Start 100 and end 300 become 200 and 600 when zooming in.
        this.start = (int) Math.round(this.start * factor);
        this.end = (int) Math.round(this.end * factor);
        // Width 400 and offset 100 give centre 300; doubling gives 600 - 200 = offset 400. Zooming
        // out from offset 50 gives 125 - 200 = -75, which is clamped to 0.
        this.offset = Math.max(0, (int) Math.round(centre * factor) - this.getMeasuredWidth() / 2);
        this.invalidate();
    }

    /** -1 hides the playback line. */
    public void setPlayback(int pos) {
        this.playbackPos = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With SimpleOnGestureListener only a fling reports handled, so downs and moves always
        // reach the switch.
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                this.listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                this.listener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getMeasuredWidth();
        int centre = this.getMeasuredHeight() / 2;
        if (this.heights != null) {
            for (int x = 0; x < width; x++) {
                // At offset 100, column 20 and 0.5 pixels per frame the frame is 240; at 4 pixels
                // per frame, four columns share each frame.
                int frame = (int) ((this.offset + x) / this.pixelsPerFrame);
                // Columns past the last frame stay empty.
                if (frame >= this.heights.length) {
                    break;
                }
                // The loudest frame, height 1, fills the whole view height.
                float half = this.heights[frame] * centre;
                // The selection is half open: the pixel at start is drawn bright, the pixel at end
                // is not.
                Paint paint = this.offset + x >= this.start && this.offset + x < this.end ? this.selectedPaint : this.unselectedPaint;
                // The +1 keeps a silent frame visible as a one-pixel line.
                canvas.drawLine(x, centre - half, x, centre + half + 1, paint);
            }
        }
        if (this.playbackPos >= 0) {
            // The playback pixel is moved to screen x by subtracting the offset; a position
            // outside the view falls off the canvas.
            canvas.drawLine(this.playbackPos - this.offset, 0, this.playbackPos - this.offset, this.getMeasuredHeight(), this.playbackPaint);
        }
        if (this.listener != null) {
            this.listener.waveformDraw();
        }
    }
}
