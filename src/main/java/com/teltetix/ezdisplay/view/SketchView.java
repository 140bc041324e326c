/*
 * Records multi-touch strokes and laser-pointer marks as graphics and draws them, optionally over
 * an offscreen bitmap. Touch events go to the down, move and up handlers, which share the
 * per-pointer maps of last points and live graphics. The ordered list holds every graphic that
 * onDraw must still paint. A down event creates a graphic from the delegate's current paint, moves
 * extend or reposition it, and an up event bakes a finished path into the bitmap when a canvas
 * exists, or drops a pointer mark. The bitmap and the list survive configuration changes through a
 * saved Bundle.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.teltetix.graphics.Graphic;
import com.teltetix.graphics.PathGraphic;
import com.teltetix.graphics.Point;
import com.teltetix.graphics.PointerGraphic;
import com.teltetix.utils.Log;

import java.util.ArrayList;

public class SketchView extends View {
    private static final String TAG = "SketchView";

    private static final boolean createOffscreenBuffer = false;
    /**
     * Last seen position of each active pointer, keyed by pointer id; its keys decide which
     * pointers onPointerMove updates.
     */
    private final SparseArray<Point> lastPoints = new SparseArray<Point>();
    /**
     * Graphic being built by each active pointer, keyed by the same pointer ids as lastPoints.
     */
    private final SparseArray<Graphic> currentGraphics = new SparseArray<Graphic>();
    /**
     * Graphics in the order they were started, which is also the order onDraw paints them.
     */
    private final ArrayList<Graphic> orderedGraphics = new ArrayList<Graphic>();
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private DrawingToolDelegate drawingToolDelegate;
    /**
     * Reused by onDraw for the clip bounds, so no Rect is allocated per frame.
     */
    private final Rect clip = new Rect();
    private Delegate delegate;

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public static interface Delegate {
        /**
         * Called on every down, including secondary pointers, after the new graphic is registered.
         */
        void onSketchBeginWithEvent(SketchView sketchView, MotionEvent motionEvent);

        /**
         * Called once for each lifted or cancelled pointer that still had a valid index in the
         * event.
         */
        void onSketchEndWithEvent(SketchView sketchView, MotionEvent motionEvent);
    }


    public SketchView(Context context) {
        super(context);
        // Each constructor sets a software layer, so every inflation path renders the same way.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private static final String BUNDLE_KEY_SUPER_VIEW_STATE = "super_view_state";
    private static final String BUNDLE_KEY_BITMAP = "bitmap";
    private static final String BUNDLE_KEY_ORDERED_GRAPHICS = "orderedGraphics";

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_SUPER_VIEW_STATE, superState);
        bundle.putParcelable(BUNDLE_KEY_BITMAP, this.bitmap);
        // The list is copied, so later edits to orderedGraphics do not change the saved state;
        // Graphic must be Parcelable for this call to compile.
        bundle.putParcelableArrayList(BUNDLE_KEY_ORDERED_GRAPHICS, new ArrayList<Graphic>(orderedGraphics));
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = null;
        // Any state that is not the Bundle built by onSaveInstanceState is ignored, and the
        // superclass gets null.
        if (state != null && (state instanceof Bundle)) {
            bundle = (Bundle) state;
        }
        if (bundle != null) {
            Parcelable superState = bundle.getParcelable(BUNDLE_KEY_SUPER_VIEW_STATE);
            this.bitmap = bundle.getParcelable(BUNDLE_KEY_BITMAP);
            ArrayList<Graphic> graphics = bundle.getParcelableArrayList(BUNDLE_KEY_ORDERED_GRAPHICS);
            // The current list is replaced only when the Bundle actually held one.
            if (graphics != null) {
                orderedGraphics.clear();
                orderedGraphics.addAll(graphics);
            }
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(null);
        }
    }

    /**
     * When a tool delegate is set, its paint is asked for on every call; otherwise a red, 5-pixel,
     * round-capped paint is created once and reused.
     */
    private Paint getCurrentPaint() {
        Paint result;
        if (drawingToolDelegate != null) {
            result = drawingToolDelegate.getDrawingPaint();
        } else {
            if (paint == null) {
                paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStrokeWidth(5.0f);
                paint.setStrokeCap(Paint.Cap.ROUND);
            }
            result = paint;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps parent containers, such as a scrolling one, from taking over the gesture once
        // drawing starts.
        getParent().requestDisallowInterceptTouchEvent(true);
        Log.d(TAG, "event.getActionMasked():" + event.getActionMasked() + " event.getPointerCount():" + event.getPointerCount());
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            // A cancelled gesture ends like a lift, so its graphic is finished or removed.
            case MotionEvent.ACTION_CANCEL:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onPointerMove(event);
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void onPointerUp(MotionEvent event) {
        // The lifting pointer is the one at the action index; looking its id up again guards
        // against an index that is no longer valid.
        int id = event.getPointerId(event.getActionIndex());
        int pointerIndex = event.findPointerIndex(id);
        if (pointerIndex >= 0) {
            Graphic graphic = currentGraphics.get(id);
            Point point = lastPoints.get(id);
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            Log.d(TAG, "onPointerUp: x:" + x + ", y:" + y + ", id:" + id);
            // Laser marks exist only while the finger is down, so their circle is repainted away
            // and the graphic is dropped.
            if (graphic instanceof PointerGraphic) {
                PointerGraphic pointerGraphic = (PointerGraphic) graphic;
                invalidate(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                orderedGraphics.remove(graphic);
            } else if (graphic instanceof PathGraphic) {
                PathGraphic pathGraphic = (PathGraphic) graphic;
                pathGraphic.lineTo(x, y);
                // With an offscreen canvas the finished path is painted into the bitmap once and
                // leaves the list; without one it stays in the list so onDraw keeps painting it.
                if (canvas != null) {
                    graphic.draw(canvas);
                    orderedGraphics.remove(graphic);
                }
                invalidate(point.x, point.y, x, y);
            }
            // The shared Point is marked as untracked before removal, which is the value drawLine
            // checks for.
            point.y = SketchView.NULL_POINT_VALUE;
            point.x = SketchView.NULL_POINT_VALUE;
            lastPoints.delete(id);
            currentGraphics.delete(id);
            if (delegate != null) {
                delegate.onSketchEndWithEvent(this, event);
            }
        }
    }

    /**
     * Example: x 12.7, y 5, radius 10 gives RectF(2.7, -5, 22.7, 15), which the int casts truncate
     * to Rect(2, -5, 22, 15).
     */
    private void invalidate(float x, float y, float radius) {
        RectF rectF = new RectF(x - radius, y - radius, x + radius, y + radius);
        Rect rect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        invalidate(rect);
    }

    private boolean isCurrentToolLaserBeam() {
        if (drawingToolDelegate != null) {
            return drawingToolDelegate.isLaserBeam();
        }
        return false;
    }

    private void onPointerMove(MotionEvent event) {
        final int historySize = event.getHistorySize();
        Log.d(TAG, "onPointerMove: historySize:" + historySize);

        // Only pointers that went down on this view are in lastPoints; ids missing from this event
        // have index -1 and are skipped.
        for (int i = 0; i < lastPoints.size(); i++) {
            int id = lastPoints.keyAt(i);
            float x;
            float y;
            int pointerIndex = event.findPointerIndex(id);
            if (pointerIndex >= 0) {
                Graphic graphic = currentGraphics.get(id);
                Point point = lastPoints.get(id);
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
                if (graphic instanceof PointerGraphic) {
                    PointerGraphic pointerGraphic = (PointerGraphic) graphic;
                    // The old circle and then the moved circle are invalidated, so the previous
                    // position is erased and the new one drawn.
                    invalidate(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                    pointerGraphic.setX(x);
                    pointerGraphic.setY(y);
                    invalidate(pointerGraphic.getX(), pointerGraphic.getY(), pointerGraphic.getRadius());
                } else if (graphic instanceof PathGraphic) {
                    PathGraphic pathGraphic = (PathGraphic) graphic;
                    // Batched historical samples are replayed oldest first so fast strokes keep
                    // their intermediate points, each segment invalidated from the previous point;
                    // the stroke then ends at the current sample.
                    for (int j = 0; j < historySize; j++) {
                        x = event.getHistoricalX(pointerIndex, j);
                        y = event.getHistoricalY(pointerIndex, j);
                        pathGraphic.lineTo(x, y);
                        invalidate(point.x, point.y, x, y);
                        point.x = x;
                        point.y = y;
                    }
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                    pathGraphic.lineTo(x, y);
                    invalidate(point.x, point.y, x, y);
                }
                // For a path this repeats the last sample; for a laser mark it is the only place
                // the point is updated.
                point.x = x;
                point.y = y;
                Log.d(TAG, "onPointerMove: x:" + x + ", y:" + y + ", id:" + id);
            }
        }
    }

    private void onPointerDown(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        int id = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        Log.d(TAG, "getCurrentPaint.getColor():" + getCurrentPaint().getColor());
        // A Point already stored for a reused pointer id is updated in place rather than replaced.
        Point point = lastPoints.get(id);
        if (point == null) {
            point = new Point(x, y);
            lastPoints.put(id, point);
        } else {
            point.x = x;
            point.y = y;
        }
        Graphic graphic;
        if (isCurrentToolLaserBeam()) {
            // Laser marks use a fixed radius of 10 and take the current paint when the finger goes
            // down.
            PointerGraphic pointerGraphic = new PointerGraphic(getCurrentPaint(), 10.0f);
            pointerGraphic.setX(x);
            pointerGraphic.setY(y);
            graphic = pointerGraphic;
        } else {
            // The path also keeps the paint current at this moment, so a later tool change does
            // not restyle a stroke already in progress.
            graphic = new PathGraphic(x, y, getCurrentPaint());
        }
        currentGraphics.put(id, graphic);
        // Adding the graphic to the ordered list here is what makes onDraw paint it while the
        // finger moves.
        orderedGraphics.add(graphic);
        if (delegate != null) {
            delegate.onSketchBeginWithEvent(this, event);
        }
        Log.d(TAG, "onPointerDown: x:" + x + ", y:" + y + ", id:" + id);
    }

    private void drawLine(float lastX, float lastY, float newX, float newY) {
        // Nothing is drawn when the start point is untracked or the segment has zero length.
        if (lastX != SketchView.NULL_POINT_VALUE && lastY != SketchView.NULL_POINT_VALUE && !(lastX == newX && lastY == newY)) {
            final Paint paint = getCurrentPaint();
            canvas.drawLine(lastX, lastY, newX, newY, paint);
            invalidate(lastX, lastY, newX, newY);
        }
    }

    /**
     * Example: from (10.2, 20) to (4.5, 30.6) with stroke width 5, the floor and ceil bounds are
     * (4, 20, 11, 31); half the width rounds up to 3, so the dirty rect grows to (1, 17, 14, 34)
     * and covers the stroke's thickness.
     */
    private void invalidate(float lastX, float lastY, float newX, float newY) {
        final Paint paint = getCurrentPaint();
        Rect r = new Rect((int) FloatMath.floor(Math.min(lastX, newX)),
                (int) FloatMath.floor(Math.min(lastY, newY)),
                (int) FloatMath.ceil(Math.max(lastX, newX)),
                (int) FloatMath.ceil(Math.max(lastY, newY)));
        int reallyDirty = (int) FloatMath.ceil(paint.getStrokeWidth() / 2.0f);
        r.inset(-reallyDirty, -reallyDirty);
        invalidate(r);
    }

    private void prepareBitmap() {
        if (bitmap == null) {
            // The bitmap matches the view's current size; the canvas is then built over whichever
            // bitmap is present.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (canvas == null && bitmap != null) {
            canvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // A bitmap sized for the old dimensions no longer fits, so it is released here.
        cleanOffscreenCanvas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Graphics with a PorterDuff mode go onto the offscreen bitmap, the rest are drawn on top of it.
            for (Graphic graphic : orderedGraphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();
                if (xfermode instanceof PorterDuffXfermode) {
                    graphic.draw(this.canvas);
                }
            }
            // Only the dirty clip region of the bitmap is copied, with identical source and
            // destination rects, so pixels map one to one.
            if (canvas.getClipBounds(clip)) {
                canvas.drawBitmap(bitmap, clip, clip, null);
            }
            for (Graphic graphic : orderedGraphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();
                if (!(xfermode instanceof PorterDuffXfermode)) {
                    graphic.draw(canvas);
                }
            }
        } else {
            // Without a bitmap every graphic is painted straight onto the view, whatever its
            // transfer mode.
            for (Graphic graphic : orderedGraphics) {
                graphic.draw(canvas);
            }
        }
    }

    // Marks a point that is no longer tracked.
    static final float NULL_POINT_VALUE = -1000000.0f;

    public void clear() {
        if (canvas != null) {
            // Color 0 with CLEAR mode wipes the whole bitmap to transparent.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        orderedGraphics.clear();
        // The whole view is invalidated, because the erased content may cover any part of it.
        invalidate();
    }

    public static interface DrawingToolDelegate {
        Paint getDrawingPaint();

        boolean isLaserBeam();
    }

    public void setDrawingToolDelegate(DrawingToolDelegate drawingToolDelegate) {
        this.drawingToolDelegate = drawingToolDelegate;
    }

    public DrawingToolDelegate getDrawingToolDelegate() {
        return drawingToolDelegate;
    }

    public void cleanUp() {
        // The bitmap is released first, so clear finds no canvas and only empties the list and
        // redraws.
        cleanOffscreenCanvas();
        clear();
    }

    private void cleanOffscreenCanvas() {
        if (bitmap != null) {
            // Recycling frees the pixel memory at once; the canvas is also dropped because it
            // wraps the recycled bitmap.
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
    }

    @Override
    public void buildDrawingCache(boolean autoScale) {
        super.buildDrawingCache(autoScale);
    }

    @Override
    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }


}
