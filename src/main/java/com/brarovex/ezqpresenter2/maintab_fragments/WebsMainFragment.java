/*
 * Hosts a web viewer child fragment and wraps it with a full-screen mode and a sketch mode.
 * onCreateView adds or reattaches the viewer and registers this fragment as its delegate,
 * onDestroyView detaches it, and onResume reattaches it, so one viewer instance outlives view
 * recreation. The options menu and the on-screen buttons route into onSketchClick and
 * setFullScreen. These share the isFullScreen flag and switch the fake action bar, the wall and
 * the sketch buttons on and off. When the viewer reports sketching enabled, a drawing-tool
 * fragment is added or reattached, and touches on the sketch view slide it and the fake bar out of
 * the way while drawing.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Fragment;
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

import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.ezdisplay.view.SketchView;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.helper.Utils;

public class WebsMainFragment extends Fragment implements WebViewerFragment.WebViewerDelegate,
		SketchFragment.SketchFragmentDelegate, SketchView.Delegate {
	private View view;
	private WebViewerFragment webViewerFragment;
	/**
	 * Tag the viewer is registered under, used to find an instance the fragment manager already
	 * holds.
	 */
	private String mTag = "webViewerFragment"; 
    /**
     * True while the window is full screen and the activity's action bar is hidden; only
     * setFullScreen changes it.
     */
    private boolean isFullScreen;
    private SketchDrawingToolFragment sketchDrawingTool;

    private RelativeLayout fakeActionBar;
    private RelativeLayout fWall;
    private Button fCancelButton,fSaveButton,fCleanButton;
    private ImageButton fSketchButton;
    
    /**
     * Duration given to the drawing-tool slide animation; the fake action bar uses 500 instead.
     */
    private final static int ANIMATIONDURATION = 1000;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.webs_main_fragment, null);
		setHasOptionsMenu(true);
		setupViews();
		// getArguments() must be non-null; the server version, address, port and projector info
		// are copied one by one into a fresh bundle for the viewer.
		Bundle bundle = new Bundle();
		
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_version",
    			getArguments().getString("com.teltetix.remote.WifiDisplayFragment.server_version"));
        bundle.putString("com.teltetix.remote.WifiDisplayFragment.server_address",
    			getArguments().getString("com.teltetix.remote.WifiDisplayFragment.server_address"));
        bundle.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number",
    			getArguments().getInt("com.teltetix.remote.WifiDisplayFragment.server_port_number"));
        bundle.putParcelable("projector_info", 
				getArguments().getParcelable("projector_info"));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The field survives onDestroyView, so a later onCreateView reuses it; only when it is
        // null is the manager searched by tag, for example after the activity is recreated.
        if (webViewerFragment == null) {
	        webViewerFragment = (WebViewerFragment) getFragmentManager()
	        		.findFragmentByTag(mTag);
        }
        // With no existing instance, create one, hand it the bundle and add it into root_view;
        // otherwise attach it, which rebuilds the view dropped by the detach in onDestroyView.
        if (webViewerFragment == null) {
        	webViewerFragment = new WebViewerFragment();       	
	        webViewerFragment.setArguments(bundle);
	        ft.add(R.id.root_view, webViewerFragment, mTag);
        }
        else {
		    ft.attach(webViewerFragment);
        }
        // A viewer restored after recreation reports to this fragment too.
        webViewerFragment.setWebViewerDelegate(this);
        webViewerFragment.setDelegate(this);
        ft.commit();

        return view;
	}
	
	private void setupViews(){

    	fakeActionBar = (RelativeLayout) view.findViewById(R.id.fake_actionbar);
    	fWall = (RelativeLayout) view.findViewById(R.id.wall);
	    fCancelButton = (Button) view.findViewById(R.id.f_cancel);
	    fSaveButton = (Button) view.findViewById(R.id.f_save);
	    fCleanButton = (Button) view.findViewById(R.id.f_clean);
	    fSketchButton = (ImageButton) view.findViewById(R.id.f_sketch);
 	    
	    fCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In sketch mode, cancel turns sketching off through onSketchClick; otherwise it
				// toggles full screen through the current flag.
				if (webViewerFragment.isSketchEnabled())
				onSketchClick();
				else
					setFullScreen(isFullScreen);
			}
		});
    	fSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 			    webViewerFragment.saveSketch();
			}
		});
    	fCleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    webViewerFragment.clearSketchView();
			}
		});
    	fSketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSketchClick();
			}
		});

	}

	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	    	inflater.inflate(R.menu.web_menu, menu);
	    }
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)  {
	        // Handled items return true; unknown ids take the superclass result.
	        boolean ret = true;
	        switch (item.getItemId()) {
	        case R.id.HomeButton:
	        	getActivity().onBackPressed();
	            break;
	        case R.id.FullScreen:
	            // Passing the current flag makes setFullScreen act as a toggle.
	            setFullScreen(isFullScreen);
	            break;
	        case R.id.Skecth:
	        	onSketchClick();
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	            break;
	        }

	        return ret;
	   }

		/**
		 * Decides from the viewer's own sketch state rather than a field here, then updates the
		 * surrounding views to match.
		 */
		private void onSketchClick() {
			if (webViewerFragment.isSketchEnabled()) {
				webViewerFragment.disableSketch();
				notifyOnSketchActionModeStart(false);
			} else {
				webViewerFragment.enableSketch();
				notifyOnSketchActionModeStart(true);
			}
		}

	      /**
	       * Called with true right after sketching is enabled and with false right after it is
	       * disabled.
	       */
	      public void notifyOnSketchActionModeStart(boolean onSketchStart)  {

	        if (onSketchStart) {
	       	 if (!isFullScreen) // must be full screen before sketch
 	          setFullScreen(isFullScreen);

	        	// Entering full screen above also showed the sketch button and the wall; here they
	        	// are hidden again and the save and clean buttons take their place.
	        	fSketchButton.setVisibility(View.GONE);
            	fSaveButton.setVisibility(View.VISIBLE);
            	fCleanButton.setVisibility(View.VISIBLE);
            	fWall.setVisibility(View.GONE);

	          }
	         else{
	        	 // This toggles rather than forces: from full screen it leaves full screen, but
	        	 // from a windowed state it enters it. disableSketch then runs even when
	        	 // onSketchClick already called it.
	        	 setFullScreen(isFullScreen);

	          if (webViewerFragment != null) 
	            webViewerFragment.disableSketch();
	        }
	        
	      }
	      
	      
	      /**
	       * The parameter shadows the field and every caller passes the field, so false enters
	       * full screen and true leaves it, and the field is flipped to the new state. Example:
	       * with isFullScreen false, the window flag is set, the action bar is hidden and the
	       * field becomes true.
	       */
	      private void setFullScreen(boolean isFullScreen){

	    	    if(!isFullScreen){
                	fakeActionBar.setVisibility(View.VISIBLE);
                	fSketchButton.setVisibility(View.VISIBLE);
                	fWall.setVisibility(View.VISIBLE);

	    	    	
	    	        getActivity().getWindow().setFlags(
	    	                 WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    	                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	        getActivity().getActionBar().hide();

	    	        this.isFullScreen = true;
	    	    }
	    	    else{
                	// Leaving full screen also hides the sketch-mode save and clean buttons and
                	// stops any running fake-bar animation.
                	fSaveButton.setVisibility(View.GONE);
                	fCleanButton.setVisibility(View.GONE);
                	fakeActionBar.setVisibility(View.GONE);
                	fakeActionBar.clearAnimation();
                	fSketchButton.setVisibility(View.GONE);
                	fWall.setVisibility(View.GONE);

	    	    	
	    	        getActivity().getWindow().clearFlags(
		   	             WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    	        getActivity().getActionBar().show();
	    
	    	        this.isFullScreen = false;
	    	    }
	      }

    @Override
    public void onResume() {
        super.onResume();        
        // Requires the viewer set in onCreateView; a viewer still detached at this point is
        // attached again.
        if (webViewerFragment.isDetached()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.attach(webViewerFragment);
            ft.commit();
        }
    }

	public void onPause() {
        super.onPause();
        
    }
	public void onStop() {  
		super.onStop();
	}
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Detaching tears down the child's view along with this one while keeping the instance for
        // onCreateView to reattach. Once the activity's state is saved, the manager keeps it as is.
        if (!getFragmentManager().isStateSaved() && !webViewerFragment.isDetached()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(webViewerFragment);
            ft.commit();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	/**
	 * These delegate answers tell the viewer not to show its own menu or sketch menu; this
	 * fragment inflates web_menu instead.
	 */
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

	      webViewerFragment.hideBars();

          // This local tag shadows the viewer's tag field; the class name keys the drawing tool in
          // the fragment manager.
          String mTag = SketchDrawingToolFragment.class.getName();;
          FragmentTransaction ft = getFragmentManager().beginTransaction();
          if (sketchDrawingTool == null)
          	sketchDrawingTool = (SketchDrawingToolFragment) getFragmentManager()
          			.findFragmentByTag(mTag);
          // The tool is created on first use into sketchdrawingtool_place; later enables attach
          // the instance that onSketchDisabled detached.
          if (sketchDrawingTool == null) {	
	    		sketchDrawingTool = (SketchDrawingToolFragment) Fragment
	            		.instantiate(getActivity(), 
	        					SketchDrawingToolFragment.class.getName(), null);
	            ft.add(R.id.sketchdrawingtool_place, sketchDrawingTool, mTag);
          }
          else 
            ft.attach(sketchDrawingTool);
          
          // The sketch view reports drawing-tool changes to the tool and reports touch begin and
          // end back to this fragment.
          sketchView.setDrawingToolDelegate(sketchDrawingTool);
          sketchView.setDelegate(this);
          ft.commit();
	}

	@Override
	public void onSketchDisabled() {
        // Relies on onSketchEnabled having set sketchDrawingTool; detaching keeps the instance for
        // the next enable.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
      	ft.detach(sketchDrawingTool);
        ft.commit();
 	  webViewerFragment.showBars();

	}
	
	
	/**
	 * Declines the viewer's exit-full-screen button; full screen is left through setFullScreen
	 * here instead.
	 */
	@Override
	public boolean wantsExitFullScreenButton() {
		return false;
	}

	private void hideSketchDrawingTool(View view){
			// Hiding passes offsets from 0 to the view's own height and showing passes them
			// reversed, both with ANIMATIONDURATION.
			Utils.hideshowViewSmoothlyY(view,0,view.getHeight(),ANIMATIONDURATION);
		}
	private void showSketchDrawingTool(View view){
			Utils.hideshowViewSmoothlyY(view,view.getHeight(),0,ANIMATIONDURATION);
	}
	
	private void hideFakeActionBar(){
        // The negative height moves the bar upward instead of downward, with 500 in place of
        // ANIMATIONDURATION.
        Utils.hideshowViewSmoothlyY(fakeActionBar,0,-fakeActionBar.getHeight(),500);
	}
	private void showFakeActionBar(){
        Utils.hideshowViewSmoothlyY(fakeActionBar,-fakeActionBar.getHeight(),0,500);			
	}



	@Override
	public void onSketchBeginWithEvent(SketchView sketchView, MotionEvent event) {
		  // Only ACTION_DOWN hides the fake bar and the tool and closes the tool's submenu, which
		  // leaves the canvas clear while drawing.
		  if (event.getAction() == MotionEvent.ACTION_DOWN) {
			  	hideFakeActionBar();
				hideSketchDrawingTool(sketchDrawingTool.getView());
				sketchDrawingTool.setSubMenuGone();
		  }
	}

	@Override
	public void onSketchEndWithEvent(SketchView sketchView, MotionEvent event) {
		  // CANCEL is handled like UP, so the bar and the tool come back even when the gesture is
		  // aborted.
		  if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			  	showFakeActionBar();
				showSketchDrawingTool(sketchDrawingTool.getView());
		  }
	}

/**
 * Null until onCreateView has run.
 */
public WebViewerFragment getWebViewerFragment(){
	return webViewerFragment;
	}

	
}
