/*
 * Copies a Paint's stroke settings into a Parcel and builds a fresh Paint from them, for the
 * graphics' writeToParcel and CREATOR. read must take the fields in exactly the order write puts
 * them: colour, width, cap, join, style, anti-alias flag, blend mode.
 */
package com.teltetix.graphics;

import android.graphics.BlendMode;
import android.graphics.Paint;
import android.os.Parcel;

/**
 * Writes and reads the parts of a Paint that the sketch tools set: colour and alpha, width, cap,
 * join, style, anti-aliasing and the blend mode that the eraser's PorterDuff CLEAR sets.
 */
class PaintParcel {

    static void write(Paint paint, Parcel dest) {
        dest.writeInt(paint.getColor());
        dest.writeFloat(paint.getStrokeWidth());
        // Enums travel as ordinals, and read maps them back with values()[i], so both sides need
        // the same enum order.
        dest.writeInt(paint.getStrokeCap().ordinal());
        dest.writeInt(paint.getStrokeJoin().ordinal());
        dest.writeInt(paint.getStyle().ordinal());
        dest.writeInt(paint.isAntiAlias() ? 1 : 0);
        BlendMode mode = paint.getBlendMode();
        // -1 marks no blend mode; read then leaves the new Paint's default in place.
        dest.writeInt(mode == null ? -1 : mode.ordinal());
    }

    static Paint read(Parcel in) {
        Paint paint = new Paint();
        paint.setColor(in.readInt());
        paint.setStrokeWidth(in.readFloat());
        paint.setStrokeCap(Paint.Cap.values()[in.readInt()]);
        paint.setStrokeJoin(Paint.Join.values()[in.readInt()]);
        paint.setStyle(Paint.Style.values()[in.readInt()]);
        paint.setAntiAlias(in.readInt() == 1);
        int mode = in.readInt();
        if (mode >= 0) {
            paint.setBlendMode(BlendMode.values()[mode]);
        }
        return paint;
    }
}
