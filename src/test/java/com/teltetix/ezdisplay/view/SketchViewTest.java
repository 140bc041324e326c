/*
 * Checks SketchView by dispatching real touch events to a 100 by 50 view wired to a
 * SketchActionProvider. One test parcels the saved view state, restores it into a new view and
 * draws that view into a bitmap to look for the stroke's pixels. The other test watches the
 * delegate for the end of a cancelled gesture.
 */
package com.teltetix.ezdisplay.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teltetix.ezdisplay.activity.SketchActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes draw() rasterise real pixels, which the pixel checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchViewTest {
    /** A sketch view drawing with the viewers' toolbox (red pen, its default width and opacity). */
    private static SketchView sketch() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SketchView sketch = new SketchView(RuntimeEnvironment.getApplication());
        SketchActionProvider toolbox = new SketchActionProvider(RuntimeEnvironment.getApplication());
        toolbox.onCreateActionView();
        toolbox.onCreateAccessoryView();
        sketch.setDrawingToolDelegate(toolbox);
        // saveHierarchyState and restoreHierarchyState skip views without an id, so both views get
        // the same id 1 and the state can find its way back.
        sketch.setId(1);
        parent.addView(sketch);
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // An exact measure and layout give the view its 100 by 50 size, matching the bitmap it is
        // drawn into later.
        parent.layout(0, 0, 100, 50);
        return sketch;
    }

    /** The view state is parcelled and restored into a new view, as when the activity is recreated. */
    @Test
    public void aStrokeSurvivesTheViewStateParcelledAndRestored() {
        SketchView sketch = sketch();
        long time = SystemClock.uptimeMillis();
        // A horizontal stroke at y 20, from x 10 through 60 to 80.
        sketch.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 20, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 20, 0));
        sketch.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 80, 20, 0));
        SparseArray<Parcelable> views = new SparseArray<Parcelable>();
        sketch.saveHierarchyState(views);
        Bundle saved = new Bundle();
        saved.putSparseParcelableArray("views", views);
        // Writing the Bundle to a Parcel and reading it back forces the state through its
        // Parcelable code instead of passing the same object along.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader lets the Bundle rebuild the view's own saved-state class when the array
        // is read.
        restored.setClassLoader(SketchView.class.getClassLoader());

        SketchView again = sketch();
        again.restoreHierarchyState(restored.<Parcelable>getSparseParcelableArray("views"));
        Bitmap drawn = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        again.draw(new Canvas(drawn));
        // (40, 20) lies on the stroke and (70, 24) lies four pixels below it, so the restored
        // stroke keeps the pen's width and opaque red; (40, 35) is fifteen pixels below and stays
        // fully transparent.
        assertEquals(Color.RED, drawn.getPixel(40, 20));
        assertEquals(Color.RED, drawn.getPixel(70, 24));
        assertEquals(0, drawn.getPixel(40, 35));
    }

    /** A gesture that the system cancels ends its stroke, as a lift does. */
    @Test
    public void aCancelledGestureEndsItsStroke() {
        SketchView sketch = sketch();
        final List<Integer> ended = new ArrayList<Integer>();
        sketch.setDelegate(new SketchView.Delegate() {
            public void onSketchBeginWithEvent(SketchView sketchView, MotionEvent motionEvent) {
            }

            public void onSketchEndWithEvent(SketchView sketchView, MotionEvent motionEvent) {
                ended.add(motionEvent.getActionMasked());
            }
        });
        long time = SystemClock.uptimeMillis();
        sketch.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // A cancel with no UP must still reach onSketchEndWithEvent exactly once, carrying the
        // cancel event itself.
        sketch.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_CANCEL, 60, 20, 0));
        assertEquals(1, ended.size());
        assertEquals(MotionEvent.ACTION_CANCEL, (int) ended.get(0));
    }
}
