/*
 * Provides a GLSurfaceView that can be declared in layout XML, which needs this two-argument
 * constructor; it adds no behaviour of its own.
 */
package object.chinav.client.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view the software decoder draws into. The decoder sets the GL version and the
 * VideoRenderer itself (MediaSoftwareDecoder.setSurfaceView), so this view sets neither.
 */
public class VideoSurfaceView extends GLSurfaceView {

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
