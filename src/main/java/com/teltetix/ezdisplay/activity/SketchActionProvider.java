/*
 * Provides the sketch toolbox, either as an action view or as a separate accessory view, and
 * supplies SketchView with the paint for each stroke. Either view restores the last tool, width
 * and opacity from private preferences. The controls of the most recently inflated view are the
 * ones that getDrawingPaint and saveSettings read. Each getDrawingPaint call mutates and returns
 * one of two reused Paint objects: one recoloured for the pens, and one that clears pixels for the
 * eraser.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.view.SketchView;

public class SketchActionProvider extends ActionProvider implements SketchView.DrawingToolDelegate {

    /**
     * Default width bar position, turned into a pixel width in getDrawingPaint.
     */
    private static final int DEFAULT_WIDTH = 10;
    /**
     * Default opacity bar position; it is used directly as alpha, so 255 draws fully opaque.
     */
    private static final int DEFAULT_OPACITY = 255;

    private static final String PREFERENCE_KEY_TOOL_ID = "toolId";
    private static final String PREFERENCE_KEY_WIDTH = "width";
    private static final String PREFERENCE_KEY_OPACITY = "opacity";

    private final Context context;
    private RadioGroup toolPalette;
    private SeekBar widthBar;
    private SeekBar opacityBar;
    private OnSaveListener onSaveListener;

    private Paint drawingPaint = new Paint();
    private Paint eraserPaint = new Paint();

    /**
     * Screen density, so the same bar position gives the same physical width on any screen.
     */
    private float strokeWidthScaleFactor;

    public SketchActionProvider(Context context) {
        super(context);
        this.context = context;
        drawingPaint.setAntiAlias(true);
        drawingPaint.setStrokeCap(Paint.Cap.ROUND);
        drawingPaint.setStyle(Paint.Style.STROKE);

        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setColor(Color.TRANSPARENT);// alpha is 0
        // CLEAR mode wipes the pixels under the stroke whatever the paint colour, which is how the
        // eraser removes earlier strokes.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        strokeWidthScaleFactor = dm.density;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.sketch_toolbox, null, false);
        initializeSubViews(view);
        return view;
    }

    private void initializeSubViews(View view) {
        RadioGroup toolPalette = (RadioGroup) view.findViewById(R.id.toolPalette);
        SeekBar widthBar = (SeekBar) view.findViewById(R.id.widthBar);
        SeekBar opacityBar = (SeekBar) view.findViewById(R.id.opacityBar);
        ImageButton saveButton = (ImageButton) view.findViewById(R.id.saveButton);

        // Same preference file as saveSettings; the names must match for settings to carry over.
        SharedPreferences preferences = context.getSharedPreferences("SketchActionProvider", Context.MODE_PRIVATE);

        if (toolPalette != null) {
            // Defaults to the red pen when nothing has been saved.
            toolPalette.check(preferences.getInt(PREFERENCE_KEY_TOOL_ID, R.id.redPen));
            // Fields are replaced only for controls found in this layout, so a layout missing a
            // control keeps the one from the previously inflated view.
            this.toolPalette = toolPalette;
        }
        if (widthBar != null) {
            widthBar.setProgress(preferences.getInt(PREFERENCE_KEY_WIDTH, DEFAULT_WIDTH));
            this.widthBar = widthBar;
        }
        if (opacityBar != null) {
            opacityBar.setProgress(preferences.getInt(PREFERENCE_KEY_OPACITY, DEFAULT_OPACITY));
            this.opacityBar = opacityBar;
        }

        if (saveButton != null) {
            // The button only forwards to the listener; with none set, a click does nothing.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSaveListener != null) {
                        onSaveListener.onSave(SketchActionProvider.this);
                    }
                }
            });
        }
    }

    public View onCreateAccessoryView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.sketch_accessory, null, false);
        initializeSubViews(view);
        return view;
    }

    @Override
    public Paint getDrawingPaint() {
        Paint toolPaint;
        // toolPalette must already be set by inflating one of the views, or this throws. When no
        // button is checked, or the id matches no case, the red pen is used.
        int checkedId = toolPalette.getCheckedRadioButtonId();
        if (checkedId == R.id.redPen) {
            drawingPaint.setColor(Color.RED);
            toolPaint = drawingPaint;
        } else if (checkedId == R.id.greenPen) {
            drawingPaint.setColor(Color.GREEN);
            toolPaint = drawingPaint;
        } else if (checkedId == R.id.bluePen) {
            drawingPaint.setColor(Color.BLUE);
            toolPaint = drawingPaint;
        } else if (checkedId == R.id.blackPen) {
            drawingPaint.setColor(Color.BLACK);
            toolPaint = drawingPaint;
        } else if (checkedId == R.id.whitePen) {
            drawingPaint.setColor(Color.WHITE);
            toolPaint = drawingPaint;
        } else if (checkedId == R.id.eraser) {
            toolPaint = eraserPaint;
        } else {
            drawingPaint.setColor(Color.RED);
            toolPaint = drawingPaint;
        }

        if (widthBar != null) {
            // Width is 1 plus the bar position scaled by density: position 10 on a density-2
            // screen gives 1 + 10 × 2 = 21 pixels, and position 0 still draws 1 pixel.
            toolPaint.setStrokeWidth(1 + (widthBar.getProgress() * strokeWidthScaleFactor));
        }
        if (opacityBar != null) {
            // The bar position is applied unchanged as the alpha value, for the eraser as well as
            // the pens.
            toolPaint.setAlpha(opacityBar.getProgress());
        }

        return toolPaint;
    }

    public void saveSettings() {
        SharedPreferences toolSettings =
                context.getSharedPreferences("SketchActionProvider", Context.MODE_PRIVATE);
        SharedPreferences.Editor toolSettingsEditor = toolSettings.edit();
        if (widthBar != null) {
            toolSettingsEditor.putInt(PREFERENCE_KEY_WIDTH, widthBar.getProgress());
        }

        if (opacityBar != null) {
            toolSettingsEditor.putInt(PREFERENCE_KEY_OPACITY, opacityBar.getProgress());
        }

        if (toolPalette != null) {
            toolSettingsEditor.putInt(PREFERENCE_KEY_TOOL_ID, toolPalette.getCheckedRadioButtonId());
        }

        // commit writes synchronously, so the values are stored before the next inflate reads
        // them.
        toolSettingsEditor.commit();
    }

    public OnSaveListener getOnSaveListener() {
        return onSaveListener;
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    @Override
    public boolean isLaserBeam() {
        // Reports false for every tool, the eraser included.
        return false;
    }

    public interface OnSaveListener {
        public void onSave(SketchActionProvider sketchActionProvider);
    }
}
