/*
 * Turns gestures from a GestureDetector into calls on a PlayTouchListener: a confirmed single tap
 * becomes onVideoViewTaped, and flings and long enough scrolls become PTZ command codes. Scrolls
 * are throttled by distance and time, and every gesture handler here returns false except onFling.
 */
package object.chinav.client.media;

import android.view.GestureDetector;
import android.view.MotionEvent;

import object.chinav.client.utils.LogUtil;

/**
 * 播放控件触摸事件
 */
public class VideoTouchHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    public interface PlayTouchListener {

        /** 单击视频事件 */
        public void onVideoViewTaped();

        /** 发送PTZ控制命令 */
        public void sendPtzControl(int type);

    }

    /**
     * Minimum movement, in pixels, along at least one axis before a scroll sends a command.
     */
    private static final int MINLEN = 50;
    protected LogUtil log = LogUtil.getLog(getClass());
    private final PlayTouchListener mListener;
    /**
     * Time of the last scroll command; starting at 0 lets the first one through.
     */
    private long mLastTime = 0;

    public VideoTouchHandler(PlayTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        if (mListener != null) {
            // A fling sends code 1 whatever its direction or speed.
            mListener.sendPtzControl(1);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        float startX = e1.getX();
        float startY = e1.getY();
        float endX = e2.getX();
        float endY = e2.getY();
        // Positive dx or dy means the finger moved left or up from where it went down.
        float dx = startX - endX;
        float dy = startY - endY;

        // 有增量才响应
        if (Math.abs(dx) < MINLEN && Math.abs(dy) < MINLEN) {
            return false;
        }
        // 时间间隔小于200毫秒不响应
        long curTime = System.currentTimeMillis();
        // Drags are throttled to one command per 200 ms, counted from the last command sent.
        if (Math.abs(curTime - mLastTime) < 200) {
            return false;
        }
        // 按滑动方向选择PTZ命令码
        int code = -1;
        // The larger axis wins and ties go vertical. Example: start (100,100), end (30,120) gives
        // dx=70, dy=-20, so horizontal, and startX>endX gives 6; a move downward gives 0.
        if (Math.abs(dx) > Math.abs(dy)) {
            code = startX > endX ? 6 : 4;
        } else {
            code = startY > endY ? 2 : 0;
        }
        if (code >= 0) {
            log.e("onScroll: " + dx + "/" + dy + ":" + code);
            if (mListener != null) {
                mListener.sendPtzControl(code);
            }
            mLastTime = curTime;

        }

        // Returns false even after sending a command.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        log.w("onSingleTapConfirmed:" + e);
        if (mListener != null) {
            // Only confirmed single taps reach the listener, so the first tap of a double tap is
            // not reported.
            mListener.onVideoViewTaped();
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
