/*
 * Draws a set of control elements in a virtual unit square that is fitted, and rotated when
 * needed, into the view, and turns multi-touch input into button, dpad and slider state. onLayout
 * builds the rotate and scale matrices, and draw applies them. onTouchEvent maps each pointer back
 * into unit coordinates, checks every touch handler and slider again, and invalidates only the
 * changed area. Callers rebuild the controls with prepareForUpdate, then the add methods, then
 * completeUpdate, reusing elements that carry over.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.dradavex.secondscreen.client.session.OnTransformedTouchListener;

import java.util.ArrayList;
import java.util.List;

public class ControlView extends View {

    /**
     * Concatenated in that order, mRotateMatrix and mScaleMatrix map unit-square coordinates to
     * view pixels. mInvRotate and mInvScale undo them for touches, and mTouchMatrix maps view
     * pixels to target-size pixels for the listener.
     */
    private final Matrix mScaleMatrix;
    private final Matrix mRotateMatrix;
    private final Matrix mInvRotate;
    private final Matrix mInvScale;
    private final Matrix mTouchMatrix;
    private final List<ControlElement> mControls;
    private final List<TouchHandler> mTouchHandlers;
    private final List<SliderElement> mSliders;
    /**
     * Controls from before prepareForUpdate that have not been added again; whatever is still here
     * at completeUpdate has its cleanUp called.
     */
    private final List<ControlElement> mPreviousControls;
    private final Point mTargetSize;
    /**
     * Current touch positions in unit coordinates, keyed by MotionEvent pointer id.
     */
    private final SparseArray<PointF> mTouchPositions;
    /**
     * Scratch buffer for Matrix.mapPoints, so mapping a touch creates no new array on each event.
     */
    private final float[] mTempPoint;
    /**
     * Shared result of updateButtons, reset and reused on every call.
     */
    private final RectF dirtyRect = new RectF();

    private ControlInputHandler mInputHandler;
    private OnTransformedTouchListener mTransformedTouchListener;

    public ControlView(Context context) {
        super(context);
        mScaleMatrix = new Matrix();
        mRotateMatrix = new Matrix();
        mInvRotate = new Matrix();
        mInvScale = new Matrix();
        mTouchMatrix = new Matrix();
        mControls = new ArrayList<ControlElement>();
        mPreviousControls = new ArrayList<ControlElement>();
        mTouchHandlers = new ArrayList<TouchHandler>();
        mSliders = new ArrayList<SliderElement>();
        mTouchPositions = new SparseArray<PointF>();
        mTargetSize = new Point();
        mTempPoint = new float[2];

        // A clickable View returns true from super.onTouchEvent, so this view keeps receiving the
        // rest of each gesture.
        setClickable(true);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * Target width over height as floats: 1920x1080 gives about 1.78. A zero height gives an
     * infinite or NaN ratio rather than an exception.
     */
    float getAspectRatio() {
        return (float)mTargetSize.x / mTargetSize.y;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

// Adjust coordinate system to the virtual pixel size
        canvas.concat(mRotateMatrix);
        // Scale is concatenated after rotate, so it acts on points first: unit coordinates are
        // scaled into the fitted rectangle, then rotated into the view.
        canvas.concat(mScaleMatrix);

// Set the virtual viewport size
        canvas.clipRect(0, 0, 1, 1);

// Draw a white background
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);

        // Elements draw in unit coordinates in list order, so later controls paint over earlier
        // ones; hidden ones are skipped but stay in the list.
        for (ControlElement cont : mControls) {
            if (!cont.isHidden()) {
                cont.draw(canvas);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The matrices are rebuilt only when the layout bounds change, so setTargetSize must be
        // called before layout for the new size to take effect.
        if (changed) {
            float viewWidth = right - left;
            float viewHeight = bottom - top;
            // Rotates when the view and the target differ in orientation, and equal sides count as
            // portrait. A 1080x1920 view with a 1920x1080 target is rotated 90 degrees, then
            // fitted as if the view were 1920x1080.
            boolean switchSizes = viewWidth > viewHeight ^ mTargetSize.x > mTargetSize.y;
            mRotateMatrix.reset();
            if (switchSizes) {
                float temp = viewWidth;
                viewWidth = viewHeight;
                viewHeight = temp;
                float w2 = viewWidth / 2;
                float h2 = viewHeight / 2;
                // The pre-translate acts on points before the rotation about the swapped centre,
                // so the content lands inside the view: with swapped sizes 1920x1080, virtual
                // (0,0) ends at view (1080,0).
                mRotateMatrix.preRotate(90, w2, h2);
                mRotateMatrix.preTranslate(w2 - h2, w2 - h2);
            }
            mRotateMatrix.invert(mInvRotate);
            float scaleX = viewWidth / mTargetSize.x;
            float scaleY = viewHeight / mTargetSize.y;
            // The smaller scale fits the whole target inside the view, and the space left over
            // becomes equal margins. A 1000x500 view with a 1600x900 target gives scale 0.5556, a
            // 888.9x500 area and 55.6-pixel margins on the left and right.
            float scale = Math.min(scaleX, scaleY);
            float translateX = viewWidth - mTargetSize.x * scale;
            float translateY = viewHeight - mTargetSize.y * scale;
            // Maps the unit square straight onto the fitted rectangle, which is why draw clips to
            // 0..1 and elements work in unit coordinates.
            mScaleMatrix.setScale(mTargetSize.x * scale, mTargetSize.y * scale);
            mScaleMatrix.postTranslate(0.5f * translateX, 0.5f * translateY);
            mScaleMatrix.invert(mInvScale);
            // Undoes the rotation and the margin, then divides by scale, which gives touch
            // coordinates in target-size pixels rather than unit coordinates.
            mTouchMatrix.set(mInvRotate);
            mTouchMatrix.postTranslate(-0.5f * translateX, -0.5f * translateY);
            mTouchMatrix.postScale(1 / scale, 1 / scale);
        }
    }

    private PointF getOrCreatePoint(int pointerId) {
        PointF pos = mTouchPositions.get(pointerId);
        if (pos == null) {
            pos = createPoint(pointerId);
        }
        return pos;
    }

    private PointF createPoint(int pointerId) {
        PointF newPoint = new PointF();
        mTouchPositions.put(pointerId, newPoint);
        return newPoint;
    }

    /**
     * Down and up actions change only the pointer that went down or up, and cancel drops every
     * touch. Moves and any other action refresh all pointers, creating entries for ids not yet
     * seen.
     */
    private void updateTouchPositions(MotionEvent event) {
        int numberTouches = event.getPointerCount();
        int actionCode = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId;
        PointF pos;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerId = event.getPointerId(pointerIndex);
                pos = createPoint(pointerId);
                getTransformedPoint(event, pos, pointerIndex);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerId = event.getPointerId(pointerIndex);
                mTouchPositions.remove(pointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchPositions.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            default:
                for (int i = 0; i < numberTouches; i++) {
                    pointerId = event.getPointerId(i);
                    pos = getOrCreatePoint(pointerId);
                    getTransformedPoint(event, pos, i);
                }
                break;
        }
    }

    private void getTransformedPoint(MotionEvent event, PointF pos, int pointerIndex) {
        mTempPoint[0] = event.getX(pointerIndex);
        mTempPoint[1] = event.getY(pointerIndex);
        // Applies the inverses in the reverse of draw's order, rotation first, so the result is in
        // the same unit space as the element bounds.
        mInvRotate.mapPoints(mTempPoint);
        mInvScale.mapPoints(mTempPoint);
        pos.x = mTempPoint[0];
        pos.y = mTempPoint[1];
    }

    /**
     * A hidden button reports no touch, which markTouch treats as a release. Otherwise the first
     * touch inside the button wins, in ascending pointer-id order.
     */
    private PointF findTouchOverButton(TouchHandler button) {
        if(button.isHidden()){
            return null;
        }
        int n = mTouchPositions.size();
        for (int i = 0; i < n; i++) {
            PointF pos = mTouchPositions.valueAt(i);
            if (button.contains(pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Sliders are prepared, every current touch is offered to them, and then complete decides
     * which sliders changed and adds their dirty rectangles.
     */
    private void updateSliders(RectF dirtyRect) {
        for (SliderElement slider : mSliders) {
            slider.prepare();
        }

        int n = mTouchPositions.size();
        for (int i = 0; i < n; i++) {
            int touchId = mTouchPositions.keyAt(i);
            PointF pos = mTouchPositions.valueAt(i);
            sliderForTouch(touchId, pos);
        }

        for (SliderElement slider : mSliders) {
            if (slider.complete()) {
                dirtyRect.union(slider.getDirtyRect());
            }
        }
    }

    /**
     * Each touch marks at most one slider, because both loops stop at the first markTouch that
     * returns true.
     */
    private void sliderForTouch(int touchId, PointF pos) {
        // first try sliders whose last touch was a different one
        for (SliderElement slider : mSliders) {
            if (!slider.isHidden() && slider.getLastTouchId() != touchId && slider.markTouch(touchId, pos)) {
                return;
            }
        }
        // if that failed, use any old slider
        for (SliderElement slider : mSliders) {
            if (!slider.isHidden() && slider.markTouch(touchId, pos)) {
                return;
            }
        }
    }

    /**
     * Buttons and dpads go first, then sliders. The returned rectangle is the shared field, in
     * unit coordinates, and it is cleared on every call.
     */
    private RectF updateButtons() {
        dirtyRect.setEmpty();
        for (TouchHandler cont : mTouchHandlers) {
            if (cont.markTouch(findTouchOverButton(cont))) {
                dirtyRect.union(cont.getDirtyRect());
            }
        }
        updateSliders(dirtyRect);
        return dirtyRect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mTransformedTouchListener != null){
            // The listener gets the raw event before the touch state changes, along with the
            // matrix and the size it needs to map the event itself.
            mTransformedTouchListener.onTransformedTouch(event, mTouchMatrix, mTargetSize);
        }
        updateTouchPositions(event);
        RectF dirty = updateButtons();
        if (!dirty.isEmpty()) {
            // Maps the dirty area through scale, then rotate, into view pixels; the extra pixel on
            // the right and bottom makes up for the int truncation.
            mScaleMatrix.mapRect(dirty);
            mRotateMatrix.mapRect(dirty);
            invalidate((int) dirty.left, (int) dirty.top, 1 + (int) dirty.right, 1 + (int) dirty.bottom);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Removing the element from mPreviousControls marks a reused element as kept, so
     * completeUpdate will not clean it up; every add method does this.
     */
    void addImage(ImageElement im) {
        mControls.add(im);
        mPreviousControls.remove(im);
    }

    void addText(TextElement te) {
        mControls.add(te);
        mPreviousControls.remove(te);
    }

    void addButton(ButtonElement but) {
        // The handler is copied when the button is added, so setInputHandler has to run before
        // buttons are added; a later change does not reach buttons already added.
        but.inputHandler = mInputHandler;
        mControls.add(but);
        mTouchHandlers.add(but);
        mPreviousControls.remove(but);
    }

    void addDpad(DpadElement dpad) {
        mControls.add(dpad);
        mTouchHandlers.add(dpad);
        mPreviousControls.remove(dpad);
    }

    void addSlider(SliderElement slider) {
        mControls.add(slider);
        mSliders.add(slider);
        mPreviousControls.remove(slider);
    }

    void setTargetSize(int targetWidth, int targetHeight) {
        // The virtual layout size; it sets the aspect of the drawing area and the coordinate space
        // of mTouchMatrix.
        mTargetSize.x = targetWidth;
        mTargetSize.y = targetHeight;
    }

    public void setInputHandler(ControlInputHandler inputHandler) {
        this.mInputHandler = inputHandler;
    }

    // delta update layout methods
    void prepareForUpdate() {
        // Moves every live control into mPreviousControls and empties the draw and touch lists.
        // Callers then add elements again, reusing old ones through getPreviousControlWithId, and
        // finish with completeUpdate.
        mPreviousControls.clear();
        mPreviousControls.addAll(mControls);
        mControls.clear();
        mSliders.clear();
        mTouchHandlers.clear();
    }

    void completeUpdate() {
        // Elements that were not added again get cleanUp, which for a pressed button sends its
        // release.
        for (ControlElement elem : mPreviousControls) {
            elem.cleanUp();
        }
        mPreviousControls.clear();
        // Matches the current fingers against the new layout again, so a finger that is now over a
        // newly added button presses it.
        updateButtons();
        // reflect new hidden states and/or functions
        invalidate();
    }

    public void cleanUp(){
        // Empties the lists without calling each element's cleanUp, unlike completeUpdate.
        mPreviousControls.clear();
        mControls.clear();
        mTouchHandlers.clear();
    }

    ControlElement getPreviousControlWithId(int id) {
        // Linear search that returns the first match, or null when no previous control has that
        // id.
        for (ControlElement elem : mPreviousControls) {
            if (elem.getId() == id) {
                return elem;
            }
        }
        return null;
    }

    public void setTransformedTouchListener(OnTransformedTouchListener transformedTouchListener) {
        this.mTransformedTouchListener = transformedTouchListener;
    }

}
