/*
 * Scales a bitmap into width and height bounds in one of two modes: CROP cuts a centered source
 * region with the bounds' aspect ratio and stretches it to exactly maxWidth by maxHeight, while
 * FIT keeps the whole source and shrinks the output to fit inside the bounds. scale computes the
 * source and target rectangles, draws the one into the other on a new ARGB_8888 bitmap with
 * filtering and returns that bitmap, leaving the source untouched.
 */
package fortune.audiocutter.audioeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {
    public enum ScaleMode {
        CROP, FIT
    }

    /**
     * The source rectangle
     */
    private Rect cropSourceRect(int srcWidth, int srcHeight,
                                int maxWidth, int maxHeight, ScaleMode scaleMode) {
        // A source wider than the target ratio keeps its full height and takes a centered width;
        // otherwise it keeps its full width and takes a centered height. For 400×200 into 100×100
        // the ratio 2 exceeds 1, so the width is 200 and left is 100, giving (100,0,300,200).
        if (scaleMode == ScaleMode.CROP) {
            float targetRatio = (float) maxWidth / (float) maxHeight;
            float sourceRatio = (float) srcWidth / (float) srcHeight;

            int newWidth = srcWidth;
            int newHeight = srcHeight;
            int left =0;
            int right = 0;
            int top = 0;
            int bottom = 0;

            if (sourceRatio > targetRatio) {
                newHeight = srcHeight;
                newWidth = (int)(srcHeight * targetRatio);
                left = (srcWidth - newWidth) / 2;
                top = 0;
                right = left + newWidth;
                bottom = newHeight;
            }
            else {
                newWidth = srcWidth;
                newHeight = (int)(srcWidth / targetRatio);
                left = 0;
                top = (srcHeight - newHeight) / 2;
                right = newWidth;
                bottom = top + newHeight;
            }

            return new Rect(left, top, right, bottom);
        }
        else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * The target rectangle
     */
    private Rect fitTargetRect(int srcWidth, int srcHeight,
                               int maxWidth, int maxHeight, ScaleMode scaleMode) {
        // The output keeps the source ratio: the limiting side equals its bound and the other
        // shrinks, so 400×200 into 100×100 gives 100×50. In CROP the target is the full bounds.
        if (scaleMode == ScaleMode.FIT) {
            float sourceRatio = (float) srcWidth / (float) srcHeight;
            float boundsRatio = (float) maxWidth / (float) maxHeight;

            int newWidth = maxWidth;
            int newHeight = maxHeight;

            if (sourceRatio > boundsRatio) {
                newHeight = (int)(newWidth / sourceRatio);
            }
            else {
                newWidth = (int)(newHeight * sourceRatio);
            }

            return new Rect(0, 0, newWidth, newHeight);
        }
        else {
            return new Rect(0, 0, maxWidth, maxHeight);
        }
    }

    public Bitmap scale(Bitmap srcBitmap, int maxWidth, int maxHeight, ScaleMode scaleMode) {
        Rect srcRect = cropSourceRect(srcBitmap.getWidth(), srcBitmap.getHeight(), maxWidth, maxHeight, scaleMode);
        Rect dstRect = fitTargetRect(srcBitmap.getWidth(), srcBitmap.getHeight(), maxWidth, maxHeight, scaleMode);

        // The output is sized to dstRect, so in FIT mode it can be smaller than the bounds on one
        // side.
        Bitmap finalBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);

        return finalBitmap;
    }
}
