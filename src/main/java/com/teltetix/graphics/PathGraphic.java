/*
 * Records a freehand stroke twice: as a Path for drawing and as a flat list of x, y floats that
 * can be parcelled, since the Path itself is never written. The constructor moves to the first
 * point and lineTo extends both records. The CREATOR rebuilds the stroke by replaying the saved
 * points through the same two calls.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A freehand stroke: a polyline from its first point, drawn with its own copy of the paint, so
 * that a later change to the shared drawing paint does not recolour it.
 */
public class PathGraphic implements Graphic {
    private final Paint paint;
    /**
     * Holds the pairs x0, y0, x1, y1 and so on. size counts floats, so it is always even and twice
     * the number of points. The array starts with room for 8 points.
     */
    private float[] points = new float[16];
    private int size;
    private final Path path = new Path();

    public PathGraphic(float x, float y, Paint paint) {
        this.paint = new Paint(paint);
        path.moveTo(x, y);
        add(x, y);
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        add(x, y);
    }

    private void add(float x, float y) {
        // Doubles when the next pair would not fit: after 8 points the array of 16 is full, so the
        // ninth point copies everything into 32 floats.
        if (size + 2 > points.length) {
            float[] bigger = new float[points.length * 2];
            System.arraycopy(points, 0, bigger, 0, size);
            points = bigger;
        }
        points[size++] = x;
        points[size++] = y;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PaintParcel.write(paint, dest);
        // The float count is written, not the point count, which is why the reader steps by 2.
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeFloat(points[i]);
        }
    }

    public static final Parcelable.Creator<PathGraphic> CREATOR = new Parcelable.Creator<PathGraphic>() {
        @Override
        public PathGraphic createFromParcel(Parcel in) {
            Paint paint = PaintParcel.read(in);
            int size = in.readInt();
            PathGraphic graphic = null;
            for (int i = 0; i < size; i += 2) {
                float x = in.readFloat();
                float y = in.readFloat();
                // The first pair goes through the constructor, which copies the paint that was
                // read and moves to that point; later pairs become lines. With a count of 0 no
                // graphic is built and null is returned.
                if (graphic == null) {
                    graphic = new PathGraphic(x, y, paint);
                } else {
                    graphic.lineTo(x, y);
                }
            }
            return graphic;
        }

        @Override
        public PathGraphic[] newArray(int size) {
            return new PathGraphic[size];
        }
    };
}
