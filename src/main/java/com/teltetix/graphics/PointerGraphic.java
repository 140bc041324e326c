/*
 * A dot with a fixed radius and a movable centre: callers move it with setX and setY and then
 * redraw. It parcels as paint, radius, x, y, and the CREATOR reads them back in that order.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/** The laser pointer: a filled dot at (x, y), drawn with its own copy of the paint. */
public class PointerGraphic implements Graphic {
    private final Paint paint;
    private final float radius;
    /**
     * Both coordinates are 0 until they are set.
     */
    private float x;
    private float y;

    public PointerGraphic(Paint paint, float radius) {
        // The copy is forced to FILL, so a stroke style on the shared paint still gives a solid
        // dot rather than a ring.
        this.paint = new Paint(paint);
        this.paint.setStyle(Paint.Style.FILL);
        this.radius = radius;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PaintParcel.write(paint, dest);
        dest.writeFloat(radius);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<PointerGraphic> CREATOR = new Parcelable.Creator<PointerGraphic>() {
        @Override
        public PointerGraphic createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the paint is read before the radius,
            // matching the order writeToParcel uses; x and y follow.
            PointerGraphic graphic = new PointerGraphic(PaintParcel.read(in), in.readFloat());
            graphic.setX(in.readFloat());
            graphic.setY(in.readFloat());
            return graphic;
        }

        @Override
        public PointerGraphic[] newArray(int size) {
            return new PointerGraphic[size];
        }
    };
}
