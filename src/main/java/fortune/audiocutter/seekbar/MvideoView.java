/*
 * MvideoView adds no behaviour to VideoView; its three constructors pass the context, XML
 * attributes and default style straight through, so layouts can inflate it.
 */
package fortune.audiocutter.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView of the video-to-audio screen.
 */
public class MvideoView extends VideoView {

    public MvideoView(Context context) {
        super(context);
    }

    public MvideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MvideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
