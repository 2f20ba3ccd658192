package com.dradavex.secondscreen.client.controls.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.dradavex.secondscreen.client.channel.DpadHandler;
import com.dradavex.secondscreen.client.channel.SliderHandler;
import com.dradavex.secondscreen.client.controls.parser.ControlScheme;
import com.dradavex.secondscreen.client.controls.parser.DisplayObject;
import com.dradavex.secondscreen.client.controls.parser.Orientation;
import com.dradavex.secondscreen.client.controls.parser.Resource;

/**
 * Builds a ControlView from a parsed ControlScheme and, on later schemes, updates it in place. It
 * reuses existing elements by id and keeps one cached bitmap per resource id.
 */
public class ControlViewBuilder {
    private static final String TAG = "ControlViewBuilder";

    private final ControlView layout;

    private final SparseArray<Bitmap> resources = new SparseArray<Bitmap>();

    private DpadHandler dpadHandler;
    private SliderHandler sliderHandler;

    public ControlViewBuilder(Context c, ControlInputHandler controlInputHandler) {
        layout = new ControlView(c);
        layout.setInputHandler(controlInputHandler);
    }

    public void setDpadHandler(DpadHandler h) {
        dpadHandler = h;
    }

    public void setSliderHandler(SliderHandler sliderHandler) {
        this.sliderHandler = sliderHandler;
    }

    /**
     * The scheme's explicit size wins. Otherwise the target defaults to 480x320 in landscape or
     * 320x480 in portrait. Objects whose type matches none of the strings below are skipped
     * without notice.
     */
    public ControlView build(ControlScheme scheme) {
        boolean landscape = scheme.getOrientation() == Orientation.LANDSCAPE;

        if (scheme.hasSize()) {
            layout.setTargetSize(scheme.getWidth(), scheme.getHeight());
        }
        else if (landscape) {
            layout.setTargetSize(480, 320);
        }
        else {
            layout.setTargetSize(320, 480);
        }

        // Resources are cached before any element is built, because every getBitmap call below
        // reads from this cache.
        cacheResources(scheme);

        for (DisplayObject displayObject : scheme.getLayout()) {
            if (displayObject.getType().equals("button")) {
                addButton(displayObject);
            }
            else if (displayObject.getType().equals("image")) {
                addImage(displayObject);
            }
            else if (displayObject.getType().equals("text")) {
                addText(displayObject);
            }
            else if (displayObject.getType().equals("dpad")) {
                addDpad(displayObject);
            }
            else if (displayObject.getType().equals("slider")) {
                addSlider(displayObject);
            }
        }

        return layout;
    }

    /**
     * Bitmaps are recached first. That recycles any old bitmap whose id reappears, so each element
     * in the new layout is rebound to the fresh bitmap by the loop below. Every element, reused or
     * new, is re-added between prepareForUpdate and completeUpdate.
     */
    public void update(ControlScheme scheme) {
        cacheResources(scheme);

        layout.prepareForUpdate();
        for (DisplayObject displayObject : scheme.getLayout()) {
            if (displayObject.getType().equals("button")) {
                updateButton(displayObject);
            }
            else if (displayObject.getType().equals("image")) {
                updateImage(displayObject);
            }
            else if (displayObject.getType().equals("text")) {
                updateText(displayObject);
            }
            else if (displayObject.getType().equals("dpad")) {
                updateDpad(displayObject);
            }
            else if (displayObject.getType().equals("slider")) {
                updateSlider(displayObject);
            }
        }
        layout.completeUpdate();
    }

    private void addImage(DisplayObject mObj) {
        ImageElement up = getImage(mObj, "up");
        up.setBounds(getBounds(mObj));
        up.setHidden(mObj.isHidden());
        up.setId(mObj.getId());
        up.setSampleMode(mObj.getSampleMode());

        layout.addImage(up);
    }

    private void addButton(DisplayObject mObj) {
        ImageElement up = getImage(mObj, "up");
        ImageElement down = getImage(mObj, "down");
        ButtonElement button = new ButtonElement(mObj.getId(), up, down);
        button.setFunctionName(mObj.getFunctionHandler());
        button.setBounds(getBounds(mObj));
        button.setHidden(mObj.isHidden());
        button.setSampleMode(mObj.getSampleMode());
        mObj.fillHitRect(button.getHitRect());

        layout.addButton(button);
    }

    private void addDpad(DisplayObject mObj) {
        DpadElement dpad = new DpadElement(mObj.getId());
        // The aspect ratio and handler are set before the shared update, so sector calculation and
        // notifications use them from the first touch.
        dpad.setAspectRatio(layout.getAspectRatio());
        dpad.setHandler(dpadHandler);
        updateDpad(mObj, dpad);
        layout.addDpad(dpad);
    }

    private void addSlider(DisplayObject mObj) {
        SliderElement slider = new SliderElement(mObj.getId());
        slider.setSliderHandler(sliderHandler);
        updateSlider(mObj, slider);
        layout.addSlider(slider);
    }

    /**
     * Sector index i pairs with SECTOR_NAMES[i], which is the same numbering DpadElement uses for
     * currentSector. A missing asset leaves that sector's bitmap null.
     */
    private DpadElement.ImageSpec getImageSpec(DisplayObject mObj) {
        DpadElement.ImageSpec spec = new DpadElement.ImageSpec();
        for (int i = 0; i < DpadElement.ImageSpec.SECTOR_NAMES.length; i++) {
            String sectorName = DpadElement.ImageSpec.SECTOR_NAMES[i];
            Bitmap sectorBitmap = getBitmap(mObj, sectorName);
            spec.setImage(i, sectorBitmap);
        }
        return spec;
    }

    /**
     * This is shared by creation and update. refresh must come last, because it positions the
     * handle from the bounds, value and handle size set above.
     */
    private void updateSlider(DisplayObject mObj, SliderElement slider) {
        slider.setBackgroundRect(getBounds(mObj));
        slider.setHidden(mObj.isHidden());
        slider.setSliderId(mObj.getSliderId());
        slider.setValue(mObj.getValue());
        slider.setHandleSize(mObj.getHandleWidth(), mObj.getHandleHeight());
        slider.setHorizontal(mObj.getOrientation() == Orientation.LANDSCAPE);
        slider.setUpImage(getBitmap(mObj, "up"));
        slider.setDownImage(getBitmap(mObj, "down"));
        slider.setBackgroundImage(getBitmap(mObj, "background"));
        slider.setSampleMode(mObj.getSampleMode());
        slider.refresh();
    }

    /**
     * The dead zone radius is set before the base bounds, because setBaseBounds recomputes the
     * dead zone rectangle from it.
     */
    private void updateDpad(DisplayObject mObj, DpadElement dpad) {
        dpad.setDeadZoneRadius(mObj.getDeadZone());
        dpad.setBaseBounds(getBounds(mObj));
        dpad.setHidden(mObj.isHidden());
        dpad.setSampleMode(mObj.getSampleMode());
        // This fills the dpad's own hit rectangle in place, since getHitRect returns its internal
        // field.
        mObj.fillHitRect(dpad.getHitRect());
        dpad.setImageSpec(getImageSpec(mObj));
    }

    private void addText(DisplayObject mObj) {
        TextElement te = new TextElement(mObj.getId());
        te.setBounds(getBounds(mObj));
        te.setHidden(mObj.isHidden());
        te.setText(mObj.getText());
        te.setColor(mObj.getColor());
        te.setTextSize(mObj.getTextSize());
        te.setAspectRatio(layout.getAspectRatio());

        layout.addText(te);
    }

    private void updateImage(DisplayObject mObj) {
        // An earlier element is reused only if it has the same id and the same element type.
        // Otherwise a new one is created.
        ControlElement cObj = layout.getPreviousControlWithId(mObj.getId());

        if (cObj instanceof ImageElement) {
            ImageElement ie = (ImageElement) cObj;
            ie.setBitmap(getBitmap(mObj, "up"));
            ie.setBounds(getBounds(mObj));
            ie.setHidden(mObj.isHidden());
            ie.setSampleMode(mObj.getSampleMode());
            layout.addImage(ie);
        }
        else {
            addImage(mObj);
        }
    }

    private void updateDpad(DisplayObject mObj) {
        ControlElement cObj = layout.getPreviousControlWithId(mObj.getId());
        if (cObj instanceof DpadElement) {
            DpadElement dpad = (DpadElement) cObj;
            updateDpad(mObj, dpad);
            layout.addDpad(dpad);
        }
        else {
            addDpad(mObj);
        }
    }

    private void updateSlider(DisplayObject mObj) {
        ControlElement cObj = layout.getPreviousControlWithId(mObj.getId());
        if (cObj instanceof SliderElement) {
            SliderElement slider = (SliderElement) cObj;
            updateSlider(mObj, slider);
            layout.addSlider(slider);
        }
        else {
            addSlider(mObj);
        }
    }

    private void updateButton(DisplayObject mObj) {
        ControlElement cObj = layout.getPreviousControlWithId(mObj.getId());

        if (cObj instanceof ButtonElement) {
            ButtonElement be = (ButtonElement) cObj;
            be.setFunctionName(mObj.getFunctionHandler());
            be.setUpBitmap(getBitmap(mObj, "up"));
            be.setDownBitmap(getBitmap(mObj, "down"));
            be.setBounds(getBounds(mObj));
            be.setHidden(mObj.isHidden());
            be.setSampleMode(mObj.getSampleMode());
            mObj.fillHitRect(be.getHitRect());
            layout.addButton(be);
        }
        else {
            addButton(mObj);
        }
    }

    private void updateText(DisplayObject mObj) {
        ControlElement cObj = layout.getPreviousControlWithId(mObj.getId());

        if (cObj instanceof TextElement) {
            TextElement te = new TextElement(mObj.getId());
            te.setBounds(getBounds(mObj));
            te.setHidden(mObj.isHidden());
            te.setText(mObj.getText());
            te.setColor(mObj.getColor());
            te.setTextSize(mObj.getTextSize());
            te.setAspectRatio(layout.getAspectRatio());

            layout.addText(te);
        }
        else {
            addText(mObj);
        }
    }

    private RectF getBounds(DisplayObject mObj) {
        RectF bounds = new RectF();
        mObj.fillRect(bounds);
        return bounds;
    }

    private ImageElement getImage(DisplayObject mObj, String assetName) {
        return new ImageElement(getBitmap(mObj, assetName));
    }

    /**
     * A cached bitmap with the same id is recycled before it is replaced. Anything still holding
     * the old one must not draw it afterwards.
     */
    private void cacheResources(ControlScheme scheme) {
        for (Resource resource : scheme.getResources()) {
            Bitmap oldBitmap = resources.get(resource.getId());
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
            Bitmap newBitmap = resource.getImage();
            resources.put(resource.getId(), newBitmap);
        }
    }

    /**
     * A negative id is only logged. The SparseArray lookup then yields null, and ImageElement
     * draws nothing for a null bitmap.
     */
    private Bitmap getBitmap(DisplayObject mObj, String assetName) {
        int id = mObj.getResourceForName(assetName);

        if (id < 0) {
            Log.w(TAG, "Could not find asset " + assetName + " for object " + mObj.getId());
        }

        return resources.get(id);
    }

    /**
     * Recycles every cached bitmap and empties the cache, so elements built by this builder must
     * not be drawn afterwards.
     */
    public void cleanUp() {
        final int len = resources.size();
        for (int i = 0; i < len; i++) {
            Bitmap bm = resources.valueAt(i);
            if (bm != null) {
                bm.recycle();
            }
        }
        resources.clear();
        layout.cleanUp();
    }
}
