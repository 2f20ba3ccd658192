/*
 * Turns a parsed ControlScheme into a ControlView, and later changes that same view in place when
 * a new scheme arrives. build sets the target size and caches the scheme's bitmaps by resource id.
 * It then walks the layout list and creates one element for each recognised type string. update
 * does the same caching, but wraps the walk in prepareForUpdate and completeUpdate, so an element
 * whose id and class match one from the previous pass is reused instead of recreated. Elements get
 * their images from the shared bitmap cache, so cleanUp, which recycles every cached bitmap,
 * should only run once the view is no longer drawn.
 */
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

public class ControlViewBuilder {
    private static final String TAG = "ControlViewBuilder";

    /**
     * The single view owned by this builder; build and update both fill it, and build returns this
     * same instance every time.
     */
    private final ControlView layout;

    /**
     * Bitmaps keyed by resource id, filled by cacheResources and read by getBitmap; entries from
     * earlier schemes stay until the same id replaces them or cleanUp clears them.
     */
    private final SparseArray<Bitmap> resources = new SparseArray<Bitmap>();

    /**
     * Each dpad takes this handler when it is created, so it must be set before build or update
     * creates one; existing dpads keep the handler they were built with.
     */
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

    public ControlView build(ControlScheme scheme) {
        boolean landscape = scheme.getOrientation() == Orientation.LANDSCAPE;

        // An explicit size wins; otherwise the default is 480x320 for landscape and 320x480 for
        // portrait.
        if (scheme.hasSize()) {
            layout.setTargetSize(scheme.getWidth(), scheme.getHeight());
        }
        else if (landscape) {
            layout.setTargetSize(480, 320);
        }
        else {
            layout.setTargetSize(320, 480);
        }

        // Resources are cached before the layout walk because every add method reads its bitmaps
        // from the cache.
        cacheResources(scheme);

        // Types other than the five strings checked here are skipped without any message.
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
     * Reuses an element from the previous pass when its id and element class match; a new id, or
     * an id whose previous element has a different class, gets a fresh element through the add
     * path.
     */
    public void update(ControlScheme scheme) {
        // Replacing a cached id recycles the old bitmap, so reused elements are pointed at the new
        // bitmap during the walk that follows.
        cacheResources(scheme);

        // The view must be told an update is starting before any getPreviousControlWithId lookup,
        // and completeUpdate must follow the walk.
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

    private void addImage(DisplayObject displayObject) {
        ImageElement up = getImage(displayObject, "up");
        up.setBounds(getBounds(displayObject));
        up.setHidden(displayObject.isHidden());
        up.setId(displayObject.getId());
        up.setSampleMode(displayObject.getSampleMode());

        layout.addImage(up);
    }

    private void addButton(DisplayObject displayObject) {
        ImageElement up = getImage(displayObject, "up");
        ImageElement down = getImage(displayObject, "down");
        ButtonElement button = new ButtonElement(displayObject.getId(), up, down);
        button.setFunctionName(displayObject.getFunctionHandler());
        button.setBounds(getBounds(displayObject));
        button.setHidden(displayObject.isHidden());
        button.setSampleMode(displayObject.getSampleMode());
        displayObject.fillHitRect(button.getHitRect());

        layout.addButton(button);
    }

    private void addDpad(DisplayObject displayObject) {
        DpadElement dpad = new DpadElement(displayObject.getId());
        // The aspect ratio is read from the view when the dpad is created, and the update path
        // does not refresh it.
        dpad.setAspectRatio(layout.getAspectRatio());
        dpad.setHandler(dpadHandler);
        // The shared update routine fills bounds, images and dead zone, so new and reused dpads
        // are configured the same way.
        updateDpad(displayObject, dpad);
        layout.addDpad(dpad);
    }

    private void addSlider(DisplayObject displayObject) {
        SliderElement slider = new SliderElement(displayObject.getId());
        slider.setSliderHandler(sliderHandler);
        updateSlider(displayObject, slider);
        layout.addSlider(slider);
    }

    /**
     * Builds the nine dpad images in SECTOR_NAMES order, so sector index i gets the asset named
     * SECTOR_NAMES[i]; a missing asset leaves a null entry.
     */
    private DpadElement.ImageSpec getImageSpec(DisplayObject displayObject) {
        DpadElement.ImageSpec spec = new DpadElement.ImageSpec();
        for (int i = 0; i < DpadElement.ImageSpec.SECTOR_NAMES.length; i++) {
            String sectorName = DpadElement.ImageSpec.SECTOR_NAMES[i];
            Bitmap sectorBitmap = getBitmap(displayObject, sectorName);
            spec.setImage(i, sectorBitmap);
        }
        return spec;
    }

    private void updateSlider(DisplayObject displayObject, SliderElement slider) {
        slider.setBackgroundRect(getBounds(displayObject));
        slider.setHidden(displayObject.isHidden());
        // The slider id is set before setValue because setValue may report to the handler straight
        // away, and that report carries the id.
        slider.setSliderId(displayObject.getSliderId());
        slider.setValue(displayObject.getValue());
        slider.setHandleSize(displayObject.getHandleWidth(), displayObject.getHandleHeight());
        // A LANDSCAPE orientation gives horizontal travel; any other orientation gives vertical
        // travel.
        slider.setHorizontal(displayObject.getOrientation() == Orientation.LANDSCAPE);
        slider.setUpImage(getBitmap(displayObject, "up"));
        slider.setDownImage(getBitmap(displayObject, "down"));
        slider.setBackgroundImage(getBitmap(displayObject, "background"));
        slider.setSampleMode(displayObject.getSampleMode());
        // refresh comes last so the handle position is computed from the new value, handle size,
        // orientation and background rectangle.
        slider.refresh();
    }

    private void updateDpad(DisplayObject displayObject, DpadElement dpad) {
        // The dead-zone radius must be set before setBaseBounds, which uses it to rescale the
        // dead-zone rectangle.
        dpad.setDeadZoneRadius(displayObject.getDeadZone());
        dpad.setBaseBounds(getBounds(displayObject));
        dpad.setHidden(displayObject.isHidden());
        dpad.setSampleMode(displayObject.getSampleMode());
        // The hit rectangle is filled in place on the dpad's own RectF, which clampToHitRect later
        // uses to limit dragging.
        displayObject.fillHitRect(dpad.getHitRect());
        dpad.setImageSpec(getImageSpec(displayObject));
    }

    private void addText(DisplayObject displayObject) {
        TextElement te = new TextElement(displayObject.getId());
        te.setBounds(getBounds(displayObject));
        te.setHidden(displayObject.isHidden());
        te.setText(displayObject.getText());
        te.setColor(displayObject.getColor());
        te.setTextSize(displayObject.getTextSize());
        te.setAspectRatio(layout.getAspectRatio());

        layout.addText(te);
    }

    private void updateImage(DisplayObject displayObject) {
        // Looks up the element that had this id before prepareForUpdate; an ImageElement is reused
        // and any other element class goes through addImage.
        ControlElement previous = layout.getPreviousControlWithId(displayObject.getId());

        if (previous instanceof ImageElement) {
            ImageElement ie = (ImageElement) previous;
            ie.setBitmap(getBitmap(displayObject, "up"));
            ie.setBounds(getBounds(displayObject));
            ie.setHidden(displayObject.isHidden());
            ie.setSampleMode(displayObject.getSampleMode());
            layout.addImage(ie);
        }
        else {
            addImage(displayObject);
        }
    }

    private void updateDpad(DisplayObject displayObject) {
        ControlElement previous = layout.getPreviousControlWithId(displayObject.getId());
        if (previous instanceof DpadElement) {
            DpadElement dpad = (DpadElement) previous;
            updateDpad(displayObject, dpad);
            layout.addDpad(dpad);
        }
        else {
            addDpad(displayObject);
        }
    }

    private void updateSlider(DisplayObject displayObject) {
        ControlElement previous = layout.getPreviousControlWithId(displayObject.getId());
        if (previous instanceof SliderElement) {
            SliderElement slider = (SliderElement) previous;
            updateSlider(displayObject, slider);
            layout.addSlider(slider);
        }
        else {
            addSlider(displayObject);
        }
    }

    private void updateButton(DisplayObject displayObject) {
        ControlElement previous = layout.getPreviousControlWithId(displayObject.getId());

        if (previous instanceof ButtonElement) {
            ButtonElement be = (ButtonElement) previous;
            be.setFunctionName(displayObject.getFunctionHandler());
            be.setUpBitmap(getBitmap(displayObject, "up"));
            be.setDownBitmap(getBitmap(displayObject, "down"));
            be.setBounds(getBounds(displayObject));
            be.setHidden(displayObject.isHidden());
            be.setSampleMode(displayObject.getSampleMode());
            displayObject.fillHitRect(be.getHitRect());
            layout.addButton(be);
        }
        else {
            addButton(displayObject);
        }
    }

    private void updateText(DisplayObject displayObject) {
        ControlElement previous = layout.getPreviousControlWithId(displayObject.getId());

        if (previous instanceof TextElement) {
            // Even when the previous element is text, a new TextElement is built with the same
            // settings as addText, so nothing from the old element carries over.
            TextElement te = new TextElement(displayObject.getId());
            te.setBounds(getBounds(displayObject));
            te.setHidden(displayObject.isHidden());
            te.setText(displayObject.getText());
            te.setColor(displayObject.getColor());
            te.setTextSize(displayObject.getTextSize());
            te.setAspectRatio(layout.getAspectRatio());

            layout.addText(te);
        }
        else {
            addText(displayObject);
        }
    }

    /**
     * Returns a fresh RectF on each call, so elements that keep the rectangle by reference never
     * share it with one another.
     */
    private RectF getBounds(DisplayObject displayObject) {
        RectF bounds = new RectF();
        displayObject.fillRect(bounds);
        return bounds;
    }

    private ImageElement getImage(DisplayObject displayObject, String assetName) {
        return new ImageElement(getBitmap(displayObject, assetName));
    }

    /**
     * If an id is already cached, its old bitmap is recycled before the new one is stored; ids
     * missing from this scheme keep their old bitmap.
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

    private Bitmap getBitmap(DisplayObject displayObject, String assetName) {
        // A negative id is logged and still looked up; when nothing is stored under it the result
        // is null, and the element then draws no image for that asset.
        int id = displayObject.getResourceForName(assetName);

        if (id < 0) {
            Log.w(TAG, "Could not find asset " + assetName + " for object " + displayObject.getId());
        }

        return resources.get(id);
    }

    /**
     * Recycles every cached bitmap, empties the cache, then lets the view clean up its elements;
     * bitmaps that elements still hold cannot be used after this.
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
