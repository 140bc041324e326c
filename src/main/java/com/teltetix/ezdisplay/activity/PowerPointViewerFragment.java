/*
 * Opens the presentation file whose path comes in the arguments as a DocumentSession and shows one
 * slide at a time in a PersentationView. The session reports back through the
 * DocumentSessionStatusListener methods, which post their work to the UI thread. When the document
 * is ready, a SlideShowNavigator is built and the first slide is shown. After that, the bottom
 * buttons or the menu arrows move currentSlideNumber within the slide range, and the delegate
 * decides which of the two is used. A seek bar and pinch zoom share one scale, where 250 progress
 * steps equal a factor of 1. Sketch mode hides these controls.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.view.SketchView;
import com.olivephone.office.powerpoint.DocumentSession;
import com.olivephone.office.powerpoint.DocumentSessionBuilder;
import com.olivephone.office.powerpoint.DocumentSessionStatusListener;
import com.olivephone.office.powerpoint.IMessageProvider;
import com.olivephone.office.powerpoint.ISystemColorProvider;
import com.olivephone.office.powerpoint.MultiTouchScaleListener;
import com.olivephone.office.powerpoint.android.AndroidFileStorageProvider;
import com.olivephone.office.powerpoint.android.AndroidMessageProvider;
import com.olivephone.office.powerpoint.android.AndroidSystemColorProvider;
import com.olivephone.office.powerpoint.view.PersentationView;
import com.olivephone.office.powerpoint.view.SlideShowNavigator;
import com.olivephone.office.powerpoint.view.SlideView;

import java.io.File;

public class PowerPointViewerFragment extends SketchableBaseFragment implements DocumentSessionStatusListener {
	protected static final String TAG = "PowerPointViewerFragment";
	public static final String FILE_PATH_BUNDLE_KEY = "file_path";
	private PersentationView content;
	private DocumentSession session;
	private SeekBar scale;
	private SlideShowNavigator navitator;
	private int currentSlideNumber;
	private Button next, prev;
	/**
	 * Set to true in onDocumentReady; until then the sketch menu item and both menu arrows stay
	 * disabled.
	 */
	protected boolean documentReady;
	private View controlBox;

	/**
	 * Read in onCreateView to decide whether the bottom buttons are bound, and read again whenever
	 * controls are shown or hidden; a null delegate turns both features off.
	 */
	PowerPointViewerDelegate powerPointViewerDelegate;

	public void setPowerPointViewerDelegate(PowerPointViewerDelegate powerPointViewerDelegate) {
		this.powerPointViewerDelegate = powerPointViewerDelegate;
	}

	private boolean wantsBottomPageSwitchButton() {
		return powerPointViewerDelegate!=null?powerPointViewerDelegate.wantsBottomPageSwitchButton():false;
	}

	private boolean wantsScale() {
		return powerPointViewerDelegate!=null?powerPointViewerDelegate.wantsScale():false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.powerpoint_viewer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		scale = (SeekBar) v.findViewById(R.id.scale);
		scale.setVisibility(View.GONE);
		content = (PersentationView) v.findViewById(R.id.content);
		content.enableAutoFixScreen();
		// A pinch factor becomes seek bar progress at 250 steps per unit, so a factor of 0.4 moves
		// the bar to 100.
		content.enableMultiTouchScale(new MultiTouchScaleListener() {

			@Override
			public void onMultiTouchScaling(float scaleFactor) {
				Log.d(TAG, "onMultiTouchScaling:" + scaleFactor);
				scale.setProgress((int) (scaleFactor * 250));
			}

			@Override
			public boolean isValidateScaling(float scaleFactor) {
				Log.d(TAG, "isValidateScaling:" + scaleFactor);
				content.disableAutoFixScreen();
				// Checking any pinch turns off fit-to-screen so the view keeps the user's zoom;
				// the result is true only for factors up to 0.8.
				return scaleFactor <= 0.8;
			}
		});
		scale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only drags by the user scale the view, so the setProgress call from pinch zoom
				// does not feed back into notifyScale.
				if (fromUser) {
					// Progress 0 is raised to 1 so the factor never reaches zero; for example,
					// progress 125 gives a factor of 0.5.
					if (progress < 1) {
						progress = 1;
					}
					Log.d(TAG, "onProgressChanged:" + progress);
					content.notifyScale((float) (progress / 250.0));
				}
			}
		});

		if (wantsBottomPageSwitchButton()) {
			controlBox = v.findViewById(R.id.control_box);

			prev = (Button) v.findViewById(R.id.prev);
			prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prev();
				}
			});
			next = (Button) v.findViewById(R.id.next);
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}

		Activity context = getActivity();
		IMessageProvider msgProvider = new AndroidMessageProvider(context);
		AndroidFileStorageProvider fileStorage = new AndroidFileStorageProvider(
				context);
		ISystemColorProvider sysColorProvider = new AndroidSystemColorProvider();
		try {
			// A view made again for this fragment opens a new session, so the one before ends.
			if (session != null) {
				session.endSession();
				session = null;
			}
			session = new DocumentSessionBuilder(new File(
					getArguments().getString(FILE_PATH_BUNDLE_KEY)), context)
					.setMessageProvider(msgProvider)
					.setFileStorageProvider(fileStorage)
					.setSystemColorProvider(sysColorProvider)
					.setSessionStatusListener(this).build();
			// Later progress arrives through the listener callbacks set above, which begin with
			// onSessionStarted and then onDocumentReady or onDocumentException.
			session.startSession();
		} catch (Exception e) {
			// A failure to build or start the session is handled like a document error, which pops
			// the viewer off the back stack, and any session already built is ended.
			onDocumentException(e);
			if (session != null) {
				session.endSession();
			}
		}

		// Sketching stays off until onCreateOptionsMenu sees documentReady.
		setSketchMenuItemEnabled(false);

		// Keeps the zoom bar's bottom margin in step with the split action bar; the listener is
		// removed in onDestroyView.
		scale.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears the content each time the fragment starts; a slide appears again only when
		// navigateTo sets one.
		content.setContentView(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The indeterminate spinner shows while the document loads and is turned off in
		// onDocumentReady.
		getActivity().setProgressBarIndeterminate(true);
		getActivity().setProgressBarVisibility(false);
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener is removed before scale is cleared; the listener also returns early when
		// scale is null.
		scale.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		scale = null;
	}

	@Override
	public void onDestroy() {
		getActivity().setProgressBarVisibility(false);
		getActivity().setProgressBarIndeterminateVisibility(false);
		if (session != null) {
			// Ends the session when the fragment is destroyed.
			session.endSession();
		}
		super.onDestroy();
	}

	@Override
	public void onDocumentException(Exception e) {
		e.printStackTrace();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Popping the back stack closes the viewer; this runs on the UI thread because the
				// callback may come from elsewhere.
				getFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onDocumentReady() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				documentReady = true;
				if(wantsScale()) {
					scale.setVisibility(View.VISIBLE);
				}
				if(wantsBottomPageSwitchButton()) {
					controlBox.setVisibility(View.VISIBLE);
				}
				navitator = new SlideShowNavigator(session.getPPTContext());
				// Starts one below the first slide so that next() moves onto it: with a first
				// slide of 1, the number becomes 0 and next() shows slide 1.
				setCurrentSlideNumber(navitator.getFirstSlideNumber() - 1);
				next();
				getActivity().invalidateOptionsMenu();
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.powerpoint, menu);
		setSketchMenuItemEnabled(documentReady);
		if(!wantsBottomPageSwitchButton()) {
			if (documentReady) {
				// Prev is enabled above the first slide, and next below the last, which is first +
				// count - 1; with first 1 and count 5, next turns off at slide 5.
				menu.findItem(R.id.prev).setEnabled(
						navitator.getFirstSlideNumber() < currentSlideNumber);
				menu.findItem(R.id.next).setEnabled(
						navitator.getFirstSlideNumber()
								+ navitator.getSlideCount() - 1 > currentSlideNumber);
			} else {
				menu.findItem(R.id.prev).setEnabled(false);
				menu.findItem(R.id.next).setEnabled(false);
			}

			// While sketching, the menu arrows are hidden but keep their enabled state.
			if (isSketchEnabled()) {
				menu.findItem(R.id.prev).setVisible(false);
				menu.findItem(R.id.next).setVisible(false);
			} else {
				menu.findItem(R.id.prev).setVisible(true);
				menu.findItem(R.id.next).setVisible(true);
			}
		} else {
			// When the host wants bottom buttons, those buttons handle paging and the menu arrows
			// are never shown.
			menu.findItem(R.id.prev).setVisible(false);
			menu.findItem(R.id.next).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.prev) {
			prev();
		} else if (id == R.id.next) {
			next();
		} else {
			// Returning false lets other handlers process menu items that are not arrows.
			return false;
		}
		return true;
	}

	@Override
	public void onSessionEnded() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onSessionStarted() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().setProgressBarIndeterminateVisibility(true);
				scale.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Renders the slide into the view's graphics context and records the number; setting the
	 * number refreshes the menu so the arrows update.
	 */
	private void navigateTo(int slideNumber) {
		SlideView slideShow = navitator.navigateToSlide(
				content.getGraphicsContext(), slideNumber);
		content.setContentView(slideShow);
		setCurrentSlideNumber(slideNumber);
	}

	private void setCurrentSlideNumber(int slideNumber) {
		currentSlideNumber = slideNumber;
		getActivity().invalidateOptionsMenu();
	}

	private void next() {
		if (navitator != null
				&& navitator.getFirstSlideNumber() + navitator.getSlideCount()
				- 1 > currentSlideNumber) {
			// The pre-increment changes the field before navigateTo, which then stores the same
			// value again.
			navigateTo(++currentSlideNumber);
		}
	}

	private void prev() {
		if (navitator != null
				&& navitator.getFirstSlideNumber() < currentSlideNumber) {
			navigateTo(--currentSlideNumber);
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// The listener can still fire after the view is destroyed or the fragment is detached,
			// so it returns early then.
			if (scale == null || getActivity() == null) {
				return;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scale
					.getLayoutParams();
			int margin = 0;
			// The margin is 0 unless the action bar is split. The layout params are reassigned
			// only on a change, because setLayoutParams requests another layout pass and would
			// otherwise start a loop.
			boolean isActionBarSplitted = com.teltetix.utils.Utils.isActionBarSplitted();
			if (isActionBarSplitted) {
				margin = com.teltetix.utils.Utils.getBottomMargin(getActivity());
			}
			if (margin != params.bottomMargin) {
				params.bottomMargin = margin;
				scale.setLayoutParams(params);
			}
		}
	};

	@Override
	protected void onSketchEnabled(SketchView sketchView) {
		// Entering sketch mode hides the zoom bar and bottom buttons, and refreshes the menu so
		// the arrows hide too.
		if(wantsScale()) {
			scale.setVisibility(View.GONE);
		}
		if(wantsBottomPageSwitchButton()) {
			controlBox.setVisibility(View.GONE);
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	protected void onSketchDisabled() {
		// Leaving sketch mode brings back only the controls the delegate asks for.
		if(wantsScale()) {
			scale.setVisibility(View.VISIBLE);
		}
		if(wantsBottomPageSwitchButton()) {
			controlBox.setVisibility(View.VISIBLE);
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Lets the host pick between bottom paging buttons and menu arrows, and whether the zoom bar
	 * appears.
	 */
	public interface PowerPointViewerDelegate {
		boolean wantsBottomPageSwitchButton();
		boolean wantsScale();
	}
}
