/*
 * A slider whose handle travels along a background image, with a value of 0 at the left or top end
 * and 1 at the right or bottom end. Each input pass calls prepare, then markTouch for each
 * pointer, then complete. complete compares the new down state and value with those saved in
 * prepare, and when either changed it moves the handle and reports to the SliderHandler. refresh
 * works out the handle and hit rectangles from the background rectangle, handle size and value.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dradavex.secondscreen.client.channel.SliderHandler;
import com.dradavex.secondscreen.client.controls.parser.SampleMode;

class SliderElement implements ControlElement {

    private boolean hidden;

    private final int id;
    private float value;
    private final RectF hitRect = new RectF();
    private final RectF backgroundRect = new RectF();
    private final RectF handleRect = new RectF();
    private boolean horizontal;
    private float handleWidth, handleHeight;
    private int sliderId;
    /**
     * markTouch sets down during the current pass; wasDown keeps the previous pass's state for the
     * comparison in complete.
     */
    private boolean down, wasDown;
    /**
     * initialValue is the last value set from outside, so setValue ignores a repeat of it and a
     * dragged value survives an unchanged scheme; previousValue is the value saved in prepare.
     */
    private float initialValue, previousValue;
    private Bitmap upImage, downImage;
    private SliderHandler sliderHandler;
    private final ImageElement handleElement = new ImageElement();
    private final ImageElement backgroundElement = new ImageElement();
    /**
     * Pointer id of the last touch on the slider, or -1 when none; it lets a drag continue after
     * the finger leaves the hit rectangle.
     */
    private int lastTouchId = -1;

    SliderElement(int id) {
        this.id = id;
    }

    boolean contains(PointF tp) {
        return hitRect.contains(tp.x, tp.y);
    }

    public void prepare() {
        wasDown = down;
        down = false;
        // Must be called before markTouch in each pass, since it clears down.
        previousValue = value;
    }

    public boolean complete() {
        // Counts as changed when the pressed state flipped between passes.
        boolean changed = wasDown ^ down;

        // With no touch in this pass the pointer is released, so a later touch must start inside
        // the hit rectangle again.
        if (!down) {
            lastTouchId = -1;
        }

        if (value != previousValue) {
            refresh();
            changed = true;
        }

        if (changed) {
            // Applies the pressed state again to pick the up or down handle image before
            // reporting.
            setDown(down);
            sendUpdate();
        }

        return changed;
    }

    public boolean markTouch(int pid, PointF tp) {
        // Accepts a point inside the hit rectangle, or any point from the pointer that last held
        // the slider, as long as no touch has already claimed the slider in this pass.
        final boolean contains =
                contains(tp) || (pid == lastTouchId && !down);
        if (!contains) {
            return false;
        } else {
            down = true;
            moveToTouch(tp);
            lastTouchId = pid;
            return true;
        }
    }

    public RectF getDirtyRect() {
        return hitRect;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void draw(Canvas c) {
        backgroundElement.draw(c);
        handleElement.draw(c);
    }

    @Override
    public RectF getBounds() {
        return hitRect;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getLastTouchId() {
        return lastTouchId;
    }

    @Override
    public void cleanUp() {
        // A slider still held at cleanup reports a release with its current value.
        if (down) {
            down = false;
            sendUpdate();
        }
    }

    public void setSliderId(int id) {
        sliderId = id;
    }

    void setSliderHandler(SliderHandler handler) {
        sliderHandler = handler;
    }

    public void setValue(float value) {
        if (value != initialValue) {
            initialValue = value;
            this.value = value;

            sendUpdate();
        }
    }

    private void setDown(boolean down) {
        this.down = down;
        // Falls back to the up image when no down image is given.
        if (down && downImage != null) {
            handleElement.setBitmap(downImage);
        } else {
            handleElement.setBitmap(upImage);
        }
    }

    void setBackgroundImage(Bitmap bi) {
        backgroundElement.setBitmap(bi);
    }

    void setSampleMode(SampleMode sm) {
        handleElement.setSampleMode(sm);
        backgroundElement.setSampleMode(sm);
    }

    void setUpImage(Bitmap image) {
        upImage = image;
        if (!down) {
            handleElement.setBitmap(image);
        }
    }

    void setDownImage(Bitmap image) {
        downImage = image;
        if (down && downImage != null) {
            handleElement.setBitmap(image);
        }
    }

    void setBackgroundRect(RectF rect) {
        backgroundRect.set(rect);
        backgroundElement.setBounds(backgroundRect);
    }

    void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    void setHandleSize(float width, float height) {
        handleWidth = width;
        handleHeight = height;
    }

    void refresh() {
        final float bgW = backgroundRect.width();
        final float bgH = backgroundRect.height();
        // dw and dh are the travel lengths. Example: a background from x 0 to 200 with a 40-wide
        // handle gives a travel of 160, and value 0.5 puts the handle from 80 to 120, centred on
        // the other axis.
        final float dw = bgW - handleWidth;
        final float dh = bgH - handleHeight;

        if (horizontal) {
            handleRect.left = backgroundRect.left + value * dw;
            handleRect.top = backgroundRect.top + dh * 0.5f;
        } else {
            handleRect.left = backgroundRect.left + dw * 0.5f;
            handleRect.top = backgroundRect.top + value * dh;
        }

        handleRect.right = handleRect.left + handleWidth;
        handleRect.bottom = handleRect.top + handleHeight;
        handleElement.setBounds(handleRect);

        // The hit rectangle also covers the handle where it overhangs the background.
        hitRect.set(backgroundRect);
        hitRect.union(handleRect);
    }

    private void moveToTouch(PointF tp) {
        float value;

        if (horizontal) {
            final float dw = backgroundRect.width() - handleWidth;
            // The inverse of refresh, taking the touch as the handle's centre; with the example
            // above, a touch at x 100 gives (100 - 20) / 160 = 0.5, and the result is clamped to
            // 0..1.
            value = (tp.x - backgroundRect.left - handleWidth * 0.5f) / dw;
        } else {
            final float dh = backgroundRect.height() - handleHeight;
            value = (tp.y - backgroundRect.top - handleHeight * 0.5f) / dh;
        }

        value = Math.min(1f, Math.max(0f, value));
        this.value = value;
    }

    private void sendUpdate() {
        if (sliderHandler != null) {
            sliderHandler.onSliderChanged(value, down, sliderId);
        }
    }
}
