/*
 * Declares the video decoder contract: start, stop and close, a Surface or SurfaceView target,
 * writeSampleData for encoded samples, and queries for size, time, image and decoding state.
 */
package object.chinav.client.media;

import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceView;

import org.garritia.media.MMediaBuffer;

public interface MediaDecoder {

    void close();

    Bitmap getCurrentImage();

    long getCurrentTime();

    int getVideoHeight();

    int getVideoWidth();

    boolean isDecoding();

    void setSurface(Surface surface);

    void setSurfaceView(SurfaceView surface);

    void start();

    void stop();

    void writeSampleData(MMediaBuffer mediaSample);

}
