/*
 * Draws one bitmap stretched to fill a bounds rectangle; the image, button, dpad and slider
 * elements are built on it. A matrix that maps the bitmap's pixel rectangle onto the bounds is
 * recomputed whenever the bitmap or bounds change, and draw applies it around a single drawBitmap
 * call.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dradavex.secondscreen.client.controls.parser.SampleMode;

class ImageElement implements ControlElement {

    private Bitmap bitmap;
    private RectF bounds;
    private final Matrix matrix = new Matrix();
    private int id;
    private boolean isHidden;
    /**
     * Null until setSampleMode is called, in which case drawBitmap draws with no paint.
     */
    private Paint paint;

    /**
     * Shared by all instances: the filter flag gives smoothed scaling, while the plain paint gives
     * unfiltered sampling.
     */
    private static final Paint sLinearPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint sNearestPaint = new Paint();

    public ImageElement(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ImageElement() {
    }

    @Override
    public void draw(Canvas c) {
        if (bitmap != null) {
            c.save();
            c.concat(matrix);
            c.drawBitmap(bitmap, 0, 0, paint);
            c.restore();
        }
    }

    void setBitmap(Bitmap bitmap) {
        // Compared by reference, so the matrix is rebuilt only for a different bitmap object.
        if (bitmap != this.bitmap) {
            this.bitmap = bitmap;
            updateMatrix();
        }
    }

    private void updateMatrix() {
        if (bitmap != null && bounds != null) {
            // FILL stretches each axis on its own, so a 64x32 bitmap in 100x100 bounds is scaled
            // by about 1.56 across and 3.125 down.
            matrix.setRectToRect(
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    bounds,
                    Matrix.ScaleToFit.FILL);
        }
    }

    void setSampleMode(SampleMode sm) {
        paint = sm == SampleMode.BILINEAR ? sLinearPaint : sNearestPaint;
    }

    @Override
    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        // The rectangle is kept by reference; a caller that changes it later must call setBounds
        // again for the matrix to follow.
        this.bounds = bounds;
        updateMatrix();
    }

    @Override
    public void cleanUp() {
    }
}
