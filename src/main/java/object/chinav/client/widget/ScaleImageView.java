/*
 * Drives the image through one Matrix. fitImage resets it to the fitted, centred scale. Pinch
 * gestures call zoom, and drag gestures call pan. Both finish in keepInBounds, which corrects the
 * translation and applies the matrix. mFitScale, set in fitImage, is the lower bound for zoom.
 */
package object.chinav.client.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view at first, then zoomed by a pinch (up to four times the fitted size)
 * and panned by a drag within its edges. A new image or a new size fits it again.
 */
public class ScaleImageView extends ImageView {

	private static final float MAX_SCALE = 4.0f;

	private final Matrix mMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale, so no array is allocated on each gesture step.
	 */
	private final float[] mValues = new float[9];
	private float mFitScale = 1.0f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The image matrix only takes effect with the MATRIX scale type.
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are the previous point minus the current one, so they are negated
				// to move the image with the finger.
				pan(-distanceX, -distanceY);
				return true;
			}
		});
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		// While a pinch is in progress, drags are not passed on, so a pinch never also pans the
		// image.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Consuming every event keeps the whole gesture stream coming to this view.
		return true;
	}

	/**
	 * Centres the whole image in the view at the largest scale that shows all of it.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// The constructor of ImageView may set an image before this class has its fields.
		if (mScaleDetector == null || drawable == null || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int imageWidth = drawable.getIntrinsicWidth();
		int imageHeight = drawable.getIntrinsicHeight();
		if (imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		// For example, a 1000x500 view and a 2000x500 image give min(0.5, 1.0) = 0.5. The image is
		// drawn at 1000x250 and moved down by 125.
		mFitScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
		mMatrix.reset();
		mMatrix.postScale(mFitScale, mFitScale);
		mMatrix.postTranslate((viewWidth - imageWidth * mFitScale) / 2, (viewHeight - imageHeight * mFitScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		// Only uniform scaling and translation are applied, so the X scale is the scale.
		return mValues[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float focusX, float focusY) {
		float scale = getScale();
		// Clamps the target and then rescales the factor to match. For example, with a fit of 0.5,
		// a scale of 1.8 and a factor of 1.5, the target 2.7 is clamped to 2.0, and the factor
		// becomes 2.0 / 1.8, about 1.11.
		float target = Math.max(mFitScale, Math.min(scale * factor, mFitScale * MAX_SCALE));
		factor = target / scale;
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInBounds();
	}

	private void pan(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		keepInBounds();
	}

	/**
	 * A side smaller than the view stays centred; a larger side may not leave a gap at its edges.
	 */
	private void keepInBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= viewWidth) {
			// Moves the left edge to the centring offset, whichever way the image has drifted.
			dx = (viewWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			// Pulls a gap at the left edge back to 0.
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			// Pulls a gap at the right edge back to the view's edge.
			dx = viewWidth - rect.right;
		}
		if (rect.height() <= viewHeight) {
			dy = (viewHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
