/*
 * Provides the drawing tool palette that a SketchView queries for the Paint to draw with. The
 * constructor sets up two round-capped stroke paints, one for drawing and one that clears pixels
 * for erasing. onCreateView inflates the layout, looks up its views, attaches listeners and sets
 * the starting choices. The four top buttons highlight themselves, show or hide their sub-panel,
 * and switch the eraser flag. Colour, width and opacity are not applied when picked:
 * getDrawingPaint reads the radio groups and seek bar each time it is called and writes them into
 * the selected Paint.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.teltetix.ezdisplay.view.SketchView;
import com.brarovex.ezqpresenter2.R;

public class SketchDrawingToolFragment extends Fragment implements SketchView.DrawingToolDelegate {

	private View view;
	private ImageButton color_btn;
	private ImageButton width_btn;
	private ImageButton alpha_btn;
	private ImageButton eraser_btn;		
	private RadioGroup toolPalette;
	private RadioGroup widthPalette;
	private SeekBar opacityBar;	
	private RadioButton red;
	private RadioButton blue;
	private RadioButton yellow;
	private RadioButton white;
	private RadioButton black;
	private RadioButton width1;
	private RadioButton width2;
	private RadioButton width3;
	private RadioButton width4;
	private RadioButton width5;	
	/**
	 * Chooses which Paint getDrawingPaint returns. The colour button clears it and the eraser
	 * button sets it, while the width and opacity buttons leave it unchanged.
	 */
	private boolean isEraser = false;
	private RelativeLayout relative_color;
	private RelativeLayout relative_width;
	private RelativeLayout relative_alpha;
	/**
	 * The same two Paint objects are changed and handed out on every getDrawingPaint call, so
	 * callers share them.
	 */
	private Paint drawingPaint = new Paint();
	private Paint eraserPaint = new Paint();
	/**
	 * Ids used by HighLightButton and showSubMenu to tell the four top buttons apart.
	 */
	private final static int color = 1;
	private final static int width = 2; 
	private final static int alpha = 3;  
	private final static int eraser = 4;
	
	public SketchDrawingToolFragment(){
		drawingPaint.setAntiAlias(true);
		drawingPaint.setStrokeCap(Cap.ROUND);
		drawingPaint.setStyle(Style.STROKE);
		
		eraserPaint.setAntiAlias(true);
		eraserPaint.setStrokeCap(Cap.ROUND);
		eraserPaint.setStyle(Style.STROKE);
		eraserPaint.setColor(Color.TRANSPARENT);
		// The CLEAR transfer mode turns the pixels under the stroke transparent, which is what
		// makes this paint erase.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated with no parent, so the root's layout parameters from the XML are
		// not tied to the container.
		view = inflater.inflate(R.layout.sketchdrawingtool_fragment, null);
		
		// findViews also attaches listeners, so every id it looks up has to exist in the layout.
		// It must run before initializePaletteValues uses the palettes.
		findViews();
		initializePaletteValues();
		return view;
	}
	
	private void findViews(){
		color_btn = (ImageButton) view.findViewById(R.id.color_btn);
		width_btn = (ImageButton) view.findViewById(R.id.width_btn);
		alpha_btn = (ImageButton) view.findViewById(R.id.alpha_btn);
		eraser_btn = (ImageButton) view.findViewById(R.id.eraser_btn);
		toolPalette = (RadioGroup) view.findViewById(R.id.color_radiogroup);
		widthPalette = (RadioGroup) view.findViewById(R.id.width_radiogroup);
		opacityBar = (SeekBar) view.findViewById(R.id.alpha_seekbar);
		red = (RadioButton) view.findViewById(R.id.red);
		blue = (RadioButton) view.findViewById(R.id.blue);
		yellow = (RadioButton) view.findViewById(R.id.yellow);
		white = (RadioButton) view.findViewById(R.id.white);
		black = (RadioButton) view.findViewById(R.id.black);	
		width1 = (RadioButton) view.findViewById(R.id.width1);
		width2 = (RadioButton) view.findViewById(R.id.width2);
		width3 = (RadioButton) view.findViewById(R.id.width3);
		width4 = (RadioButton) view.findViewById(R.id.width4);
		width5 = (RadioButton) view.findViewById(R.id.width5);		
		relative_color = (RelativeLayout) view.findViewById(R.id.SubMenuColor);
		relative_width = (RelativeLayout) view.findViewById(R.id.SubMenuWidth);
		relative_alpha = (RelativeLayout) view.findViewById(R.id.SubMenuAlpha);
		setButtonListener();
	}
	
	/**
	 * Starts on red, the width3 radio (12 in getDrawingPaint) and opacity 255, which is fully
	 * opaque since Paint alpha ranges from 0 to 255.
	 */
	private void initializePaletteValues(){
		isEraser = false;
		if (toolPalette != null)
			toolPalette.check(R.id.red);		
		if(widthPalette != null){
			widthPalette.check(R.id.width3);
		}
		if(opacityBar != null){
			opacityBar.setProgress(255);
		}		
	}
	
	private void setButtonListener() {
		red.setOnClickListener(subMenuItemClickListener);
		blue.setOnClickListener(subMenuItemClickListener);
		yellow.setOnClickListener(subMenuItemClickListener);
		white.setOnClickListener(subMenuItemClickListener);
		black.setOnClickListener(subMenuItemClickListener);
		width1.setOnClickListener(subMenuItemClickListener);
		width2.setOnClickListener(subMenuItemClickListener);
		width3.setOnClickListener(subMenuItemClickListener);
		width4.setOnClickListener(subMenuItemClickListener);
		width5.setOnClickListener(subMenuItemClickListener);
		// Returning false lets the seek bar still handle the drag itself. Lifting the finger hides
		// the open sub-panels.
		opacityBar.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP)
					  setSubMenuGone();
				return false;
			}
		});
		
		color_btn.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				HighLightButton(color);
				isEraser = false;
			}			
		});
		
		width_btn.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				HighLightButton(width);				
			}			
		});
		
		alpha_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				HighLightButton(alpha);								
			}			
		});
		
		eraser_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				HighLightButton(eraser);
				isEraser = true;			
			}				
		});
	}
	
	/**
	 * Choosing a colour or width only hides the panels. The checked value is read later, in
	 * getDrawingPaint.
	 */
	OnClickListener subMenuItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
		    setSubMenuGone();
		}
	};
	
	@Override
	public Paint getDrawingPaint() {
	    // For example, blue, width4 and progress 128 give the drawing paint blue, a stroke width
	    // of 16 and alpha 128.
	    Paint paint = isEraser?eraserPaint:drawingPaint;
		// The eraser keeps its transparent colour. Only its width and alpha follow the palette.
		if(!isEraser)
		{
			int colorId = toolPalette.getCheckedRadioButtonId();
			if (colorId == R.id.red)
				drawingPaint.setColor(Color.RED);
			else if (colorId == R.id.yellow)
				drawingPaint.setColor(Color.YELLOW);
			else if (colorId == R.id.blue)
				drawingPaint.setColor(Color.BLUE);
			else if (colorId == R.id.black)
				drawingPaint.setColor(Color.BLACK);
			else if (colorId == R.id.white)
				drawingPaint.setColor(Color.WHITE);
			else 
				drawingPaint.setColor(Color.RED);
		}
				
		// The width applies to whichever paint was chosen. When no button is checked the id is -1,
		// so it falls back to 4.
		int widthId = widthPalette.getCheckedRadioButtonId();
		if (widthId == R.id.width1)
			paint.setStrokeWidth(4);
		else if (widthId == R.id.width2)
			paint.setStrokeWidth(8);
		else if (widthId == R.id.width3)
			paint.setStrokeWidth(12);
		else if (widthId == R.id.width4)
			paint.setStrokeWidth(16);
		else if (widthId == R.id.width5)
			paint.setStrokeWidth(20);
		else
			paint.setStrokeWidth(4);
		
		// This runs after setColor because setColor also resets alpha from the colour; reversed,
		// Color.RED would force the alpha back to 255.
		if(opacityBar != null){			
			paint.setAlpha(opacityBar.getProgress());
		}		
		return paint;
	}
	
	/**
	 * Leaves exactly one of the four top buttons selected, then toggles the sub-panel that matches
	 * it.
	 */
	private void HighLightButton(int position){ 
		switch(position)
		{
		case color:
			color_btn.setSelected(true);
			width_btn.setSelected(false);
			alpha_btn.setSelected(false);
			eraser_btn.setSelected(false);
			showSubMenu(position);
			break;
		case width:
			color_btn.setSelected(false);
			width_btn.setSelected(true);
			alpha_btn.setSelected(false);
			eraser_btn.setSelected(false);
			showSubMenu(position);
			break;
		case alpha:
			color_btn.setSelected(false);
			width_btn.setSelected(false);
			alpha_btn.setSelected(true);
			eraser_btn.setSelected(false);
			showSubMenu(position);
			break;
		case eraser:
			color_btn.setSelected(false);
			width_btn.setSelected(false);
			alpha_btn.setSelected(false);
			eraser_btn.setSelected(true);
			showSubMenu(position);
			break;
		}
	}
	
	/**
	 * Pressing the same button again hides its panel. Otherwise every panel is hidden first, so at
	 * most one is visible. isShown also takes ancestor visibility into account.
	 */
	private void showSubMenu(int position){
		switch(position)
		{
		case color:
			if(!relative_color.isShown())
			{
				setSubMenuGone();
				relative_color.setVisibility(View.VISIBLE);
			}
			else
				relative_color.setVisibility(View.GONE);
			break;
		case width:
			if(!relative_width.isShown())
			{
				setSubMenuGone();
				relative_width.setVisibility(View.VISIBLE);
			}
			else
				relative_width.setVisibility(View.GONE);
			break;
		case alpha:
			if(!relative_alpha.isShown())
			{
				setSubMenuGone();
				relative_alpha.setVisibility(View.VISIBLE);
			}
			else
				relative_alpha.setVisibility(View.GONE);
			break;
		// The eraser has no panel of its own, so it only closes any open one.
		case eraser:
				setSubMenuGone();
			break;
		}
	}
		
	  public void setSubMenuGone(){
		  relative_color.setVisibility(View.GONE);
		  relative_width.setVisibility(View.GONE);
		  relative_alpha.setVisibility(View.GONE);
	  }

	@Override
	public boolean isLaserBeam() {
		// This palette never asks the SketchView for laser-beam mode.
		return false;
	}
}
