/*
 * A push button drawn with one of two image elements; it shows the down image while a touch lies
 * inside its hit rectangle. ControlView calls markTouch with the touch over the button or with
 * null. Each change of pressed state calls the input handler with the current function name, and
 * the return value tells ControlView to redraw.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dradavex.secondscreen.client.controls.parser.SampleMode;

class ButtonElement implements ControlElement, TouchHandler {

    private final int id;
    /**
     * The touch area is kept apart from the drawn bounds: setBounds leaves it unchanged, so
     * callers fill it through getHitRect.
     */
    private final RectF hitRect = new RectF();

    private final ImageElement upElement;
    private final ImageElement downElement;
    private String functionName;
    /**
     * Assigned by ControlView.addButton before the button takes part in touch handling.
     */
    ControlInputHandler inputHandler;
    private boolean isDown;
    private boolean isHidden = false;

    ButtonElement(int id, ImageElement upElement, ImageElement downElement) {
        this.id = id;
        this.upElement = upElement;
        this.downElement = downElement;
    }

    @Override
    public boolean contains(PointF pos) {
        return hitRect.contains(pos.x, pos.y);
    }

    RectF getHitRect() {
        return hitRect;
    }

    @Override
    public void draw(Canvas canvas) {
        currentElement().draw(canvas);
    }

    private ControlElement currentElement() {
        return isDown ? downElement : upElement;
    }

    @Override
    public RectF getBounds() {
        return currentElement().getBounds();
    }

    @Override
    public boolean markTouch(PointF touch) {
        return setDown(touch != null);
    }

    /**
     * Calls down or up only on a real transition and returns whether the state changed, so
     * repeated touches in the same state send nothing.
     */
    private boolean setDown(boolean isDown) {
        if(isDown != this.isDown){
            this.isDown = isDown;
            if(this.isDown){
                inputHandler.handleButtonDown(functionName);
            } else {
                inputHandler.handleButtonUp(functionName);
            }
            return true;
        } else {
            return false;
        }
    }

    void reset() {
        setDown(false);
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    @Override
    public RectF getDirtyRect() {
        return getBounds();
    }

    @Override
    public int getId() {
        return id;
    }

    public void setBounds(RectF bounds) {
        upElement.setBounds(bounds);
        downElement.setBounds(bounds);
    }

    void setSampleMode(SampleMode sampleMode) {
        upElement.setSampleMode(sampleMode);
        downElement.setSampleMode(sampleMode);
    }

    public void setFunctionName(String functionName) {
        // Compares with nulls handled, so two nulls or two equal strings change nothing. While the
        // button is pressed, a rename releases the old function and presses the new one, so each
        // down is matched by an up.
        if(functionName == null && this.functionName != null || functionName != null && !functionName.equals(this.functionName)){
            if(isDown){
                // Swap functions
                inputHandler.handleButtonUp(this.functionName);
                inputHandler.handleButtonDown(functionName);
            }
            this.functionName = functionName;
        }
    }

    void setUpBitmap(Bitmap bm) {
        upElement.setBitmap(bm);
    }

    void setDownBitmap(Bitmap bm) {
        downElement.setBitmap(bm);
    }

    @Override
    public void cleanUp() {
        reset();
    }
}
