/*
 * Stand-in for the zxing Android app's ViewfinderView (the app-side scanner classes, which no
 * registry serves): darkens the preview around a centred square frame, and shows the decoded
 * barcode picture in that frame once one is drawn.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import object.chinav.client.R;

public final class ViewfinderView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mMaskColor;
    private final int mResultColor;
    private Bitmap mResultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskColor = context.getResources().getColor(R.color.zxing_viewfinder_mask);
        mResultColor = context.getResources().getColor(R.color.zxing_result_view);
    }

    /** Back to scanning: drops the result picture. */
    public void drawViewfinder() {
        mResultBitmap = null;
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        mResultBitmap = barcode;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is fixed at five eighths of the shorter side, whereas zxing takes it from
        // CameraManager's framing rectangle.
        int side = Math.min(width, height) * 5 / 8;
        Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        mPaint.setColor(mResultBitmap != null ? mResultColor : mMaskColor);
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        // Unlike zxing's view, no laser line or possible result points are drawn and no redraw is
        // scheduled, so the view repaints only on invalidate.
        if (mResultBitmap != null) {
            canvas.drawBitmap(mResultBitmap, null, frame, null);
        }
    }
}
