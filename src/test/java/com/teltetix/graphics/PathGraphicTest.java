package com.teltetix.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PathGraphicTest {

    @Test
    public void strokesSurviveAParcelRoundTripWithTheirOwnPaint() {
        Paint shared = new Paint();
        shared.setColor(Color.RED);
        shared.setStrokeWidth(12);
        PathGraphic red = new PathGraphic(1, 2, shared);
        red.lineTo(30, 40);
        shared.setColor(Color.TRANSPARENT);
        shared.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        PathGraphic eraser = new PathGraphic(5, 5, shared);
        shared.setColor(Color.BLUE);
        PointerGraphic laser = new PointerGraphic(shared, 10);
        laser.setX(7);

        ArrayList<Graphic> graphics = new ArrayList<Graphic>();
        graphics.add(red);
        graphics.add(eraser);
        graphics.add(laser);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("orderedGraphics", graphics);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(getClass().getClassLoader());
        ArrayList<Graphic> back = restored.getParcelableArrayList("orderedGraphics");

        assertEquals(Color.RED, back.get(0).getPaint().getColor());
        assertEquals(12f, back.get(0).getPaint().getStrokeWidth(), 0);
        assertEquals(BlendMode.CLEAR, back.get(1).getPaint().getBlendMode());
        assertEquals(Color.BLUE, back.get(2).getPaint().getColor());
        assertEquals(7f, ((PointerGraphic) back.get(2)).getX(), 0);
    }
}
