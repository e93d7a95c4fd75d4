package com.brabetix.android.ui.sign.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: the finger draws black strokes on a transparent bitmap the size of the view,
 * shown on white. An existing signature given to the constructor is drawn first and can be drawn
 * over. getSignature hands the drawing back, or null while the pad is empty.
 */
public class SignatureView2 extends View {

    private static final float TOUCH_TOLERANCE = 2f;

    private final Paint mPaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    private final Path mPath = new Path();
    private Bitmap mExisting;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mX, mY;
    private boolean mEmpty = true;

    public SignatureView2(Context context) {
        this(context, null);
    }

    public SignatureView2(Context context, Bitmap existing) {
        super(context);
        mExisting = existing;
        mEmpty = existing == null;

        setBackgroundColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
    }

    /**
     * A new size gets a new bitmap, carrying over what was drawn so far.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        Bitmap old = mBitmap != null ? mBitmap : mExisting;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (old != null)
            mCanvas.drawBitmap(old, 0, 0, mBitmapPaint);
        mExisting = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanvas == null)
            return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE) {
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without movement leaves a dot.
                mPath.lineTo(x + 0.1f, y + 0.1f);
                mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                mEmpty = false;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        mExisting = null;
        if (mBitmap != null)
            mBitmap.eraseColor(Color.TRANSPARENT);
        mEmpty = true;
        invalidate();
    }

    /**
     * A copy of the drawing, or null when nothing has been drawn.
     */
    public Bitmap getSignature() {
        if (mEmpty)
            return null;
        if (mBitmap == null)
            return mExisting;
        return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
