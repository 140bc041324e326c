/*
 * A Parcelable shape that exposes its Paint and draws itself onto a Canvas.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

public interface Graphic extends Parcelable  {
	Paint getPaint();

	void draw(Canvas canvas);
}
