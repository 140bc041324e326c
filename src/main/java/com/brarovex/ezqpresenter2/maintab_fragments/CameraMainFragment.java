/*
 * Shows a live camera feed from a server and lets the user freeze a frame, sketch on it, and save
 * the sketch. onCreateView copies the server version, address and port from this fragment's own
 * arguments into a new LiveCamViewerFragment, and every control afterwards acts through that
 * viewer. Two flags drive the screen: isFullScreen swaps the camera control strip for a fake
 * action bar, and isSketching switches the viewer's sketch mode. The viewer reports sketch mode
 * through onSketchEnabled and onSketchDisabled, which attach or detach the drawing tool fragment.
 * While a stroke is drawn, the bar and the tool slide away, and they come back when the stroke
 * ends.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.helper.Utils;

public class CameraMainFragment extends Fragment implements  LiveCamViewerFragment.LiveCamViewerDelegate,SketchFragment.SketchFragmentDelegate,SketchView.Delegate {
	private String mTag = "liveCamViewerFragment";
	
	private SketchDrawingToolFragment sketchDrawingTool;
	private LiveCamViewerFragment liveCamViewerFragment;
	/**
	 * Passed on to the viewer only if it is set before onCreateView runs.
	 */
	private LiveCamViewerFragment.AlertDialogInterface alertDialogInterface;
//-----camera
	private View view;
	
	private RelativeLayout cameraItemPlace;
	private ImageButton cameraSwitch;
	private ImageButton cameraShutter;
	private ImageButton resolutionHigh;
	private ImageButton resolutionLow;
	private SeekBar  cameraSlider;
	
//-----edit
	private boolean isSketching=false;
	/**
	 * Starts false. setFullScreen is always called with this field, so each call flips the mode.
	 */
	private boolean isFullScreen ;
	
	private RelativeLayout fakeActionBar;
	private Button fCancelButton;
	private Button fSaveButton;
	private Button fCleanButton;
	private ImageButton fSketchButton;
	
	public void setAlertDialogInterface(LiveCamViewerFragment.AlertDialogInterface alerDialogInterface){
		this.alertDialogInterface=alerDialogInterface;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.camera_main_fragment, null);
		
		// Needed so that onCreateOptionsMenu adds camera_menu and onOptionsItemSelected receives
		// the home item.
		setHasOptionsMenu(true);
		setupViews();

		// The fragment must have been given arguments. A missing string key is copied as null, and
		// a missing port is copied as 0.
		Bundle argu = new Bundle();
		argu.putString("com.teltetix.remote.LiveCamViewerFragment.server_version",getArguments().getString("com.teltetix.remote.LiveCamViewerFragment.server_version"));
		argu.putString("com.teltetix.remote.LiveCamViewerFragment.server_address", getArguments().getString("com.teltetix.remote.LiveCamViewerFragment.server_address"));
		argu.putInt("com.teltetix.remote.LiveCamViewerFragment.server_port_number", getArguments().getInt("com.teltetix.remote.LiveCamViewerFragment.server_port_number"));
		
		FragmentManager fragmentManager=getFragmentManager() ;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		liveCamViewerFragment = new LiveCamViewerFragment();
		liveCamViewerFragment.setArguments(argu);
		liveCamViewerFragment.setDelegate(this);
		if(alertDialogInterface!=null)
			liveCamViewerFragment.setAlertDialogInterface(alertDialogInterface);
		
		// The viewer goes into R.id.root_view through the same fragment manager that holds this
		// fragment, replacing any fragment already there.
		ft.replace(R.id.root_view, liveCamViewerFragment);
		ft.commit();
		
		return view;        
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The feed is frozen whenever the fragment pauses. It stays frozen until the shutter, or
		// leaving full screen, unfreezes it.
		liveCamViewerFragment.freezeLiveCam();
	}
	
	 private void setupViews() {
	     	 //-----camera
	    	 cameraItemPlace=(RelativeLayout) view.findViewById(R.id.camera_item_place);
		 	 cameraSwitch=(ImageButton) view.findViewById(R.id.camera_switch);
		 	 cameraShutter=(ImageButton) view.findViewById(R.id.camera_shutter);
		     resolutionHigh=(ImageButton) view.findViewById(R.id.resolution_high);
		     resolutionLow=(ImageButton) view.findViewById(R.id.resolution_low);
		     cameraSlider=(SeekBar) view.findViewById(R.id.camera_slider);
		     // Progress 0 stands for low quality and 1 for high, so the slider starts at low.
		     cameraSlider.setProgress(0);
		     
		     //-----edit
		     fakeActionBar=(RelativeLayout) view.findViewById(R.id.fake_actionbar);
		     fCancelButton=(Button) view.findViewById(R.id.f_cancel);
		     fSaveButton=(Button) view.findViewById(R.id.f_save);
		     fCleanButton=(Button) view.findViewById(R.id.f_clean);
		     fSketchButton=(ImageButton) view.findViewById(R.id.f_sketch);
		     
		     cameraSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Nothing happens when the viewer reports a single camera.
						if(liveCamViewerFragment.hasMoreThanOneCamera()) 
							liveCamViewerFragment.switchCameraFacing();
					}
				});
		     
		     cameraShutter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// In sketch mode the shutter only resumes the feed. Otherwise it freezes
						// the current frame and flips full screen, so from the normal view it
						// opens the edit screen.
						if(liveCamViewerFragment.isSketchMode()){
							liveCamViewerFragment.unfreezeLiveCam();
						}
						else{
							liveCamViewerFragment.freezeLiveCam();
							setFullScreen(isFullScreen);
						}
					}
				});
		     
		     
		     resolutionHigh.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							// setProgress fires onProgressChanged when the value changes, so the
							// slider listener also requests the same quality as the call below.
							cameraSlider.setProgress(1);
							if(liveCamViewerFragment.supportsQualitySwitch()) 
								liveCamViewerFragment.switchToHighQuality();
						}
					});
		     	
		     	resolutionLow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cameraSlider.setProgress(0);
						if(liveCamViewerFragment.supportsQualitySwitch()) 
							liveCamViewerFragment.switchToLowQuality();

					}
				});
		     	
		     	cameraSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						// Only progress 0 and 1 map to a quality; any other value changes nothing.
						// Both branches check supportsQualitySwitch first.
						if(arg1==0){
							if(liveCamViewerFragment.supportsQualitySwitch()) 
								liveCamViewerFragment.switchToLowQuality();
						}
						if(arg1==1){
							if(liveCamViewerFragment.supportsQualitySwitch()) 
								liveCamViewerFragment.switchToHighQuality();

						}
					}
				});
		     	
		     	fCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// While sketching, cancel leaves sketch mode, and
						// notifyOnSketchActionModeStart(false) then flips full screen. Otherwise
						// cancel flips full screen directly, which from the edit screen means
						// leaving it.
						if(isSketching){
							onSketchClick();
						}
						else{
							setFullScreen(isFullScreen);
						}
					}
				});
		     	
		     	fSaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						liveCamViewerFragment.saveSketch();
					}
				});
		     	
		     	
		     	fCleanButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						liveCamViewerFragment.clearSketchView();
					}
				});
		     	
		     	fSketchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onSketchClick();
					}
				});
		     
	    }
	 
	 /**
	  * The parameter hides the field of the same name. Callers pass the field, so false enters the
	  * edit screen and true leaves it, and the field ends as the opposite of the argument.
	  */
	 private void setFullScreen(boolean isFullScreen){
		if(!isFullScreen)
		{
			fakeActionBar.setVisibility(View.VISIBLE);
			fSketchButton.setVisibility(View.VISIBLE);
			cameraItemPlace.setVisibility(View.GONE);
			
			// Hides the status bar and the activity's action bar; the fake action bar is shown in
			// their place.
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getActionBar().hide();
			
			this.isFullScreen=true;
		}
		else
		{
			// Save and clean are hidden on leaving, so the next edit screen opens with only the
			// sketch button.
			fSaveButton.setVisibility(View.GONE);
			fCleanButton.setVisibility(View.GONE);
			
			fakeActionBar.setVisibility(View.GONE);
			fakeActionBar.clearAnimation();
			
			fSketchButton.setVisibility(View.GONE);
			cameraItemPlace.setVisibility(View.VISIBLE);

			// Leaving full screen always resumes the live feed.
			liveCamViewerFragment.unfreezeLiveCam();

			getActivity().getWindow().clearFlags(
				    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getActionBar().show();

			this.isFullScreen=false;

		}
	}
	 
	/**
	 * Flips isSketching, switches the viewer's sketch mode to match, and then updates the bar
	 * buttons.
	 */
	private void onSketchClick() {
		if(isSketching){
			isSketching=false;		
			liveCamViewerFragment.disableSketch();
			notifyOnSketchActionModeStart(false);

		}
		else{
			isSketching=true;
			liveCamViewerFragment.enableSketch();
			notifyOnSketchActionModeStart(true);
		}
			
		
	}
	
	public void notifyOnSketchActionModeStart(boolean onSketchStart){
		// Entering sketch mode enters full screen first if needed, then replaces the sketch button
		// with save and clean.
		if (onSketchStart) {
			if (!isFullScreen)
				setFullScreen(isFullScreen);
			fSketchButton.setVisibility(View.GONE);
			fSaveButton.setVisibility(View.VISIBLE);
			fCleanButton.setVisibility(View.VISIBLE);
			
		} else {
			// Flips full screen, then calls disableSketch itself, so callers other than
			// onSketchClick also end sketch mode in the viewer.
			setFullScreen(isFullScreen);
			if (liveCamViewerFragment != null) {
				liveCamViewerFragment.disableSketch();
            }
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.camera_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.HomeButton:
			// The home item closes the whole host activity; other items go to the default
			// handling.
			getActivity().finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean wantsMenu() {
		return false;
	}


	@Override
	public boolean wantsSketchMenu() {
		return false;
	}


	@Override
	public void onSketchEnabled(SketchView sketchView) {
		// This local tag is the class name and hides the mTag field. It lets the tool be found
		// through the fragment manager while the field is still null.
		String mTag = SketchDrawingToolFragment.class.getName();
		FragmentManager fragmentManager=getFragmentManager() ;
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if(sketchDrawingTool==null)
			sketchDrawingTool = (SketchDrawingToolFragment) fragmentManager.findFragmentByTag(mTag);
		// On first use the tool is created and added into R.id.sketchdrawingtool_place. Later uses
		// reattach the instance that onSketchDisabled detached.
		if(sketchDrawingTool==null){
			sketchDrawingTool = (SketchDrawingToolFragment) Fragment.instantiate(getActivity(), SketchDrawingToolFragment.class.getName(), null);
			 ft.add(R.id.sketchdrawingtool_place, sketchDrawingTool,mTag);
		}
		else
			ft.attach(sketchDrawingTool);
		// The sketch view gets the tool as its drawing tool delegate and this fragment as its
		// delegate, which routes onSketchBeginWithEvent and onSketchEndWithEvent here.
		sketchView.setDrawingToolDelegate(sketchDrawingTool);
		sketchView.setDelegate(this);
		ft.commit();
		
	}

	@Override
	public void onSketchDisabled() {
		FragmentManager fragmentManager=getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();	
		// Detaching keeps the tool instance in the fragment manager so that onSketchEnabled can
		// attach it again. sketchDrawingTool must already have been set by onSketchEnabled.
		ft.detach(sketchDrawingTool);
		ft.commit();
		
	}
	
	private void hideSketchDrawingTool(View drawingToolView){
		// Hiding and showing pass the same two offsets, 0 and the tool's height, in opposite
		// order.
		Utils.hideshowViewSmoothlyY(drawingToolView, 0, drawingToolView.getHeight(), 1000);
	}
	
	
	private void showSketchDrawingTool(View drawingToolView){
		Utils.hideshowViewSmoothlyY(drawingToolView,  drawingToolView.getHeight(),0, 1000);
	}
	
	private void hideFakeActionBar(){
		// The bar uses minus its own height where the tool uses plus, and 500 where the tool uses
		// 1000.
		Utils.hideshowViewSmoothlyY(fakeActionBar, 0, -fakeActionBar.getHeight(), 500);
	}
	
	private void showFakeActionBar(){
		Utils.hideshowViewSmoothlyY(fakeActionBar, -fakeActionBar.getHeight(), 0, 500);
	}

	@Override
	public void onSketchBeginWithEvent(SketchView sketchView, MotionEvent event) {
		// At the start of a stroke, the bar and the tool are moved off and the tool's submenu is
		// closed.
		hideFakeActionBar();
		hideSketchDrawingTool(sketchDrawingTool.getView());
		sketchDrawingTool.setSubMenuGone();
	}

	@Override
	public void onSketchEndWithEvent(SketchView sketchView, MotionEvent event) {
		// When the stroke ends, both come back, but the submenu stays closed.
		showFakeActionBar();
		showSketchDrawingTool(sketchDrawingTool.getView());
	}
}
