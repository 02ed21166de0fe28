package object.chinav.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a press and release within 5 pixels as a single tap, and keeps parents from taking
 * swipes while there is more than one page.
 */
@SuppressLint("ClickableViewAccessibility")
public class BaseViewPager extends ViewPager {
    
    private OnSingleTouchListener onSingleTouchListener;
    private PointF downPoint = new PointF();
    
    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseViewPager(Context context) {
        super(context);
    }
    
    public void onSingleTouch(View v) {
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch(v);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                // With more than one child, ancestors are kept from intercepting so horizontal
                // drags reach the pager. This is repeated on every move.
                if (getChildCount() > 1) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (getChildCount() > 1) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            	// A release close to the press point counts as a single tap
            	float length = PointF.length(event.getX() - downPoint.x, event.getY() - downPoint.y);
            	// The distance is straight-line, so dx 3 and dy 4 give exactly 5, which is not a
            	// tap. The pager still gets this ACTION_UP, so a drag that came back settles.
            	if (length < 5) {
            		onSingleTouch(this);
                	return super.onTouchEvent(event);
            	}
                break;
            default:
                break;
        }
        // Every event, a tap release too, reaches ViewPager, so paging keeps working.
        result = super.onTouchEvent(event);
        return result;
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    public interface OnSingleTouchListener {
        public void onSingleTouch(View v);
    }
}
