/*
 * A touch-driven directional pad that maps a touch point to one of nine sectors, shows that
 * sector's image and reports the direction to a DpadHandler. markTouch picks the sector from the
 * point's angle around the pad centre. A point inside the dead zone, or no point at all, selects
 * the centre sector. When followTouch is on, the pad is also dragged so it stays under a finger
 * that moves past its edge. Drawing, bounds, id, visibility and sampling are passed to an inner
 * ImageElement whose bitmap changes on each sector change; setImageSpec must be called before any
 * sector change, because refreshImage reads the spec.
 */
package com.dradavex.secondscreen.client.controls.basic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dradavex.secondscreen.client.channel.DpadHandler;
import com.dradavex.secondscreen.client.controls.parser.SampleMode;

class DpadElement implements ControlElement, TouchHandler {

    /**
     * Index 4 is "inactive" in SECTOR_NAMES and reports (0, 0) to the handler.
     */
    private static final int DEFAULT_SECTOR = 4;
    private static final int SECTOR_COUNT = 9;

    private final ImageElement imageElement = new ImageElement();

    private int currentSector = DEFAULT_SECTOR;
    /**
     * The bounds last given by the scheme, kept apart from the current bounds, which moveToTouch
     * shifts.
     */
    private final RectF baseBounds = new RectF();
    private final RectF hitRect = new RectF();
    private final RectF centerRect = new RectF();
    private final RectF deadZone = new RectF();
    private final RectF dirtyRect = new RectF();
    /**
     * Vertical offsets are multiplied by this before distances and angles are measured, so the
     * dead zone and sectors are judged in corrected units.
     */
    private float aspectRatio = 1f;
    private boolean followTouch = true;
    private DpadHandler handler;
    /**
     * A fraction of the pad width: deadZoneRadius() turns it into pixels, and scaleRect uses it to
     * shrink the dead-zone rectangle.
     */
    private float deadZoneRadius;

    private final PointF center = new PointF();
    private final PointF offset = new PointF();
    private ImageSpec imageSpec;

    private static final Paint sCenterPaint = new Paint();
    private static final Paint sDeadZonePaint = new Paint();
    private static final Paint sHitRectPaint = new Paint();

    static {
        sCenterPaint.setColor(Color.BLUE);
        sCenterPaint.setStyle(Paint.Style.STROKE);

        sDeadZonePaint.setColor(Color.GREEN);
        sDeadZonePaint.setStyle(Paint.Style.STROKE);

        sHitRectPaint.setColor(Color.RED);
        sHitRectPaint.setStyle(Paint.Style.STROKE);
    }

    DpadElement(int id) {
        imageElement.setId(id);
    }

    @Override
    public int getId() {
        return imageElement.getId();
    }

    @Override
    public void draw(Canvas c) {
        imageElement.draw(c);
    }

    @Override
    public RectF getBounds() {
        return imageElement.getBounds();
    }

    private float deadZoneRadius() {
        // Example: a width of 120 and a fraction of 0.25 give a dead-zone radius of 15 pixels.
        return getBounds().width() * deadZoneRadius * 0.5f;
    }

    /**
     * Scales the rectangle about its centre to scale times its size; a 90-wide rectangle at 1/3 is
     * inset 30 on each side, leaving 30 in the middle.
     */
    private static void scaleRect(RectF rect, float scale) {
        rect.inset(rect.width() * (1 - scale) / 2, rect.height() * (1 - scale) / 2);
    }

    public void setBaseBounds(RectF rect) {
        // When the scheme's bounds have not changed, the pad keeps its current, possibly dragged,
        // position but still recomputes the derived rectangles, so a changed dead-zone radius
        // takes effect.
        if (!baseBounds.equals(rect)) {
            baseBounds.set(rect);
            setBounds(rect);
        } else {
            setBounds(getBounds());
        }
    }

    private void setBounds(RectF rect) {
        imageElement.setBounds(rect);
        centerRect.set(rect);
        deadZone.set(rect);
        scaleRect(centerRect, 1f / 3);
        scaleRect(deadZone, deadZoneRadius);
        // center is the origin for both sector angles and drag distances.
        center.set(rect.centerX(), rect.centerY());
    }

    @Override
    public boolean isHidden() {
        return imageElement.isHidden();
    }

    public void setHidden(boolean hidden) {
        imageElement.setHidden(hidden);
    }

    void setFollowTouch(boolean flag) {
        followTouch = flag;
    }

    @Override
    public void cleanUp() {
        imageElement.cleanUp();
        // Going back to the centre sector notifies the handler with (0, 0) if a direction was
        // active.
        setSector(DEFAULT_SECTOR);
    }

    public void setImageSpec(ImageSpec spec) {
        imageSpec = spec;
        imageElement.setBitmap(spec.getImage(currentSector));
    }

    @Override
    public boolean contains(PointF point) {
        return hitRect.contains(point.x, point.y);
    }

    RectF getHitRect() {
        return hitRect;
    }

    @Override
    public RectF getDirtyRect() {
        return dirtyRect;
    }

    private static final double PI_OVER_8 = Math.PI / 8;

    /**
     * Maps each pi/8 slice of the shifted angle to a sector index. The 17th entry covers theta of
     * exactly pi, which gives a section of 16. Slices 13 and 14 are never assigned and stay 0,
     * which is "left_up" in SECTOR_NAMES.
     */
    private static final int[] ANGLE_TO_SECTOR = new int[17];

    static {
        ANGLE_TO_SECTOR[0] = 3;
        ANGLE_TO_SECTOR[15] = 3;
        ANGLE_TO_SECTOR[16] = 3;
        ANGLE_TO_SECTOR[1] = 6;
        ANGLE_TO_SECTOR[2] = 6;
        ANGLE_TO_SECTOR[3] = 7;
        ANGLE_TO_SECTOR[4] = 7;
        ANGLE_TO_SECTOR[5] = 8;
        ANGLE_TO_SECTOR[6] = 8;
        ANGLE_TO_SECTOR[7] = 5;
        ANGLE_TO_SECTOR[8] = 5;
        ANGLE_TO_SECTOR[9] = 2;
        ANGLE_TO_SECTOR[10] = 2;
        ANGLE_TO_SECTOR[11] = 1;
        ANGLE_TO_SECTOR[12] = 1;
    }

    private int calculateRadialSector(PointF pt) {
        offset.set(pt.x - center.x, pt.y - center.y);
        offset.y *= aspectRatio;

        if (offset.length() < deadZoneRadius()) {
            return DEFAULT_SECTOR;
        }

        // The y offset is negated because screen y grows downward, which makes theta positive
        // above the centre. Adding pi moves the range to 0..2pi, so section falls between 0 and
        // 16. Example: a point straight to the right gives theta 0, section 8 and sector 5
        // ("right"); a point straight up gives theta pi/2, section 12 and sector 1 ("up").
        final double theta = Math.atan2(-offset.y, offset.x);
        final double adjusted = theta + Math.PI;
        final double section = adjusted / PI_OVER_8;

        final int index = (int) section;
        return ANGLE_TO_SECTOR[index];
    }

    /**
     * Returns the control sector under the given point, or the default sector when there is no point.
     */
    private int sectorUnderPoint(PointF pt) {
        if (pt == null) {
            return DEFAULT_SECTOR;
        }

        return calculateRadialSector(pt);
    }

    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    private float visualRadius() {
        return getBounds().width() / 2;
    }

    /**
     * Shifts the rectangle without resizing it so that it lies inside hitRect; on an axis where it
     * is larger than hitRect, it ends with one edge aligned and overhangs the other.
     */
    private void clampToHitRect(RectF rect) {
        if (rect.left < hitRect.left) {
            rect.offset(hitRect.left - rect.left, 0f);
        } else if (rect.right > hitRect.right) {
            rect.offset(hitRect.right - rect.right, 0f);
        }

        if (rect.top < hitRect.top) {
            rect.offset(0f, hitRect.top - rect.top);
        } else if (rect.bottom > hitRect.bottom) {
            rect.offset(0f, hitRect.bottom - rect.bottom);
        }
    }

    private boolean moveToTouch(PointF pt) {
        if (pt == null) {
            return false;
        }

        offset.set(pt.x - center.x, pt.y - center.y);
        offset.y *= aspectRatio;
        float radius = visualRadius();
        float length = offset.length();

        // A touch within the visual radius of the centre leaves the pad where it is.
        if (length <= radius) {
            return false;
        }

        // Moves the pad toward the touch by the distance beyond the radius, so the touch ends
        // exactly on the rim. Example: radius 50 and a touch 80 away give scale 30/80 and a
        // 30-unit move. Dividing y by aspectRatio undoes the earlier correction.
        float offsetRadius = length - radius;
        float scale = offsetRadius / length;
        offset.x *= scale;
        offset.y *= scale / aspectRatio;

        // The current bounds object is moved in place and passed back to setBounds, so the matrix,
        // centre and dead zone follow it.
        RectF r = imageElement.getBounds();
        r.offset(offset.x, offset.y);
        clampToHitRect(r);
        setBounds(r);
        dirtyRect.union(r);
        return true;
    }

    @Override
    public boolean markTouch(PointF pt) {
        // setSector returns true only when the sector actually changes, and only then updates the
        // image and notifies the handler.
        boolean changed = setSector(sectorUnderPoint(pt));

        // add the current bounds by default - this ensures that the
        // previous location is erased
        dirtyRect.set(getBounds());

        if (followTouch) {
            changed |= moveToTouch(pt);
        }

        return changed;
    }

    void setDeadZoneRadius(float deadZoneRadius) {
        this.deadZoneRadius = deadZoneRadius;
    }

    void setHandler(DpadHandler handler) {
        this.handler = handler;
    }

    void setSampleMode(SampleMode sampleMode) {
        imageElement.setSampleMode(sampleMode);
    }

    private boolean setSector(int newSector) {
        if (newSector != currentSector) {
            currentSector = newSector;
            refreshImage();
            notifyHandler();
            return true;
        } else {
            return false;
        }
    }

    private void notifyHandler() {
        if (handler != null) {
            // Turns a sector index into a direction: column minus one for x and row minus one for
            // y, each from -1 to 1, with y negative upward. Example: sector 2 ("right_up") gives
            // (1, -1).
            handler.onDpadChanged(currentSector % 3 - 1, (currentSector / 3) - 1);
        }
    }

    private void refreshImage() {
        imageElement.setBitmap(imageSpec.getImage(currentSector));
    }

    static class ImageSpec {
        /**
         * Indexed by sector, in the same order as SECTOR_NAMES.
         */
        private final Bitmap[] bitmaps = new Bitmap[SECTOR_COUNT];

        static final String[] SECTOR_NAMES = {
                "left_up",
                "up",
                "right_up",
                "left",
                "inactive",
                "right",
                "left_down",
                "down",
                "right_down"
        };

        void setImage(int sector, Bitmap bitmap) {
            bitmaps[sector] = bitmap;
        }

        Bitmap getImage(int sector) {
            return bitmaps[sector];
        }
    }
}
