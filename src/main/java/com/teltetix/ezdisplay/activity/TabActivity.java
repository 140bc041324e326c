/*
 * Runs the session screen for one projector server and shows one action-bar tab per feature that
 * the projector reports and the device allows. Each tab's fragment is attached by a TabListener
 * under the same string used as the tab's tag. onCreate reads the server version, address, ports
 * and projector info from the launching Intent, creates a Pigeon client from them, builds the tabs
 * and then picks a tab from saved state or the default-tab extra. The client's exception and
 * notification callbacks open dialogs here, and onDestroy detaches and releases the client. Back
 * presses go first to the selected fragment, then to the fragment back stack, then to a two-press
 * exit.
 */
package com.teltetix.ezdisplay.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.teltetix.dropbox.DropboxCacheManager;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.helper.TabListener;
import com.teltetix.falcon.Falcon;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.MediaStreaming;
import com.teltetix.pigeon.MultiRegionsDisplay;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Device;
import com.teltetix.utils.Log;
import com.teltetix.utils.Reachability;
import com.teltetix.utils.Screen;

/**
 * Listens to the back stack so that any push or pop cancels a half-done two-press exit, and
 * listens to the client for errors and for projector start, stop, reposition and disconnect
 * requests.
 */
public class TabActivity extends Activity implements FragmentManager.OnBackStackChangedListener,
		Client.OnExceptionListener, Client.OnNotificationListener {
	protected static final String TAG = "TabActivity";

	/**
	 * Holds the selected navigation index, which is -1 when no tab was selected.
	 */
	private static final String BUNDLE_KEY_SELECTED_TAB_INDEX = "BUNDLE_KEY_SELECTED_TAB_INDEX";

	/**
	 * These ids serve both as ActionBar tab tags and as fragment tags for the TabListeners, and
	 * getTabIndexByTag and getSelectedTabFragment depend on that. DEFAULT_TAB_BUNDLE_KEY is
	 * expected to carry one of them.
	 */
	public static final String TAB_ID_PHOTO_VIEWER = "com.teltetix.remote.TabActivity.photo_viewer";
	public static final String TAB_ID_LIVE_CAM_VIEWER = "com.teltetix.remote.TabActivity.live_cam_viewer";
	public static final String TAB_ID_DOC_VIEWER = "com.teltetix.remote.TabActivity.doc_viewer";
	public static final String TAB_ID_WEB_VIEWER = "com.teltetix.remote.TabActivity.web_viewer";
	public static final String TAB_ID_MEDIA_STREAMING = "com.teltetix.remote.TabActivity.media_streaming";
	private static final String TAB_ID_DROPBOX = "com.teltetix.remote.TabActivity.dropbox";
	private static final String TAB_ID_REMOTE_CONTROL = "com.teltetix.remote.TabActivity.remote_control";
	public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.TabActivity.server_version";
	public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.TabActivity.server_address";
	public static final String SERVER_WIFI_DISPLAY_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.TabActivity.ez_display_port_number";
	public static final String SERVER_EZ_REMOTE_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.TabActivity.ez_remote_port_number";
	private static final String TAB_ID_MULTI_REGIONS_DISPLAY = "com.teltetix.remote.TabActivity.multi_regions_display";
	public static final String DEFAULT_TAB_BUNDLE_KEY = "com.teltetix.remote.TabActivity.default_tab";
	public static final String DEFAULT_URL_BUNDLE_KEY = "com.teltetix.remote.TabActivity.default_url";
	public static final String PROJECTOR_INFO_BUNDLE_KEY = "com.teltetix.remote.TabActivity.projector_info";
	/**
	 * Reassigned each time updateTabs adds the media streaming tab.
	 */
	private ActionBar.Tab mediaStreamingTab;
	/**
	 * True from a back press that would otherwise exit until ClearBackHistory runs, a tab is
	 * selected, the back stack changes or onResume runs.
	 */
	private boolean doubleBackToExitPressedOnce;
	/**
	 * These defaults match the fallbacks onCreate passes to getIntExtra. A port of 0 from the
	 * Intent makes updateTabs skip that port's group of tabs.
	 */
	private int ezRemotePortNumber = 63630;
	private int wifiDisplayPortNumber = 2425;
	/**
	 * Set when a stop request shows the pause dialog, cleared by the dialog's positive button, and
	 * dismissed by a later start request.
	 */
	private NonCancelableDialogFragment pausedByProjectorAlert;
	private Client pigeonClient;
	private String userAgentString;
	private String serverVersion;
	/**
	 * Kept so the delayed runnable can be removed from the decor view before it fires.
	 */
	private ClearBackHistory pendingClearBackHistoryTask;
	private String serverAddress;
	private Falcon.ProjectorInfo projectorInfo;
	/**
	 * Reacts only to network state changes that carry NetworkInfo. When the link is neither
	 * connected nor connecting and the device's own Wi-Fi access point is off, it shows a
	 * non-cancelable warning dialog. A null NetworkInfo is ignored.
	 */
	private BroadcastReceiver wifiConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				Log.d(TAG, "EXTRA_NETWORK_INFO :" + info);
				if (info != null) {
					if (!info.isConnectedOrConnecting() && !Reachability.isWifiApEnabled(TabActivity.this)) {
						NonCancelableDialogFragment noConnectionAlert = NonCancelableDialogFragment.newInstance(
								R.string.title_no_wifi_connection, getString(R.string.message_no_wifi_connection),
								android.R.drawable.ic_dialog_alert);
						noConnectionAlert.show(getFragmentManager(), "NonCancelableDialogFragment");
					}
				}
			}
		};
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the removal in onDestroy.
		getFragmentManager().addOnBackStackChangedListener(this);

		// Window features must be requested before content is added, so these calls come before
		// getActionBar. The progress features make the setProgressBar calls in onResume valid.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// Only tablets are locked to landscape. Other devices follow their sensor and settings.
		if (Device.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Screen.setKeepScreenOn(this, true);

		ActionBar actionBar = getActionBar();
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
		actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));

		// Missing int extras fall back to the same defaults as the fields. Missing strings stay
		// null.
		Intent intent = getIntent();

		serverVersion = intent.getStringExtra(SERVER_VERSION_BUNDLE_KEY);
		serverAddress = intent.getStringExtra(SERVER_ADDRESS_BUNDLE_KEY);
		ezRemotePortNumber = intent.getIntExtra(SERVER_EZ_REMOTE_PORT_NUMBER_BUNDLE_KEY, 63630);
		wifiDisplayPortNumber = intent.getIntExtra(SERVER_WIFI_DISPLAY_PORT_NUMBER_BUNDLE_KEY, 2425);
		// updateTabs calls methods on projectorInfo whenever the display port is nonzero or the
		// client implements MultiRegionsDisplay, so the Intent must carry it in those cases.
		projectorInfo = (Falcon.ProjectorInfo) intent.getParcelableExtra(PROJECTOR_INFO_BUNDLE_KEY);
		// The client's concrete type decides, through the instanceof checks in updateTabs, whether
		// the media streaming and multi-region tabs can appear.
		pigeonClient = Pigeon.createPigeonClient(serverVersion, serverAddress, wifiDisplayPortNumber);
		pigeonClient.setOnExceptionListener(this);
		pigeonClient.setOnNotificationListener(this);

		// The ActionBar selects the first tab added, so a tab is already selected before the
		// choice below.
		initializeTabs();

		// A saved index refers to the tab order built by updateTabs(). It is only valid if the
		// same tabs are added in the same order after recreation; -1 is saved when there was none.
		if (savedInstanceState != null) {
			// The fallback of 0 applies only when the key is absent.
			int index = savedInstanceState.getInt(BUNDLE_KEY_SELECTED_TAB_INDEX, 0);
			if (index != -1) {
				selectTabAtIndex(index);
			}
		} else {
			// A null or unknown id matches no tab and gives -1, which leaves the first tab
			// selected. For example, with the photo, doc and remote tabs present,
			// TAB_ID_DOC_VIEWER gives index 1.
			String defaultTabId = intent.getStringExtra(DEFAULT_TAB_BUNDLE_KEY);
			int index = getTabIndexByTag(defaultTabId);
			if (index != -1) {
				selectTabAtIndex(index);
			}
		}
	}

	/**
	 * Selecting a tab calls its listener's onTabSelected, which attaches that tab's fragment.
	 */
	private void selectTabAtIndex(int index) {
		ActionBar actionBar = getActionBar();
		actionBar.setSelectedNavigationItem(index);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the pending exit timer from running against a destroyed activity.
		removePendingClearHistoryTask();

		getFragmentManager().removeOnBackStackChangedListener(this);

		// Listeners are cleared before release so no further client callback reaches this
		// activity.
		if (pigeonClient != null) {
			pigeonClient.setOnExceptionListener(null);
			pigeonClient.setOnNotificationListener(null);
			Pigeon.releasePigeonClient(pigeonClient);
			pigeonClient = null;
		}

		DropboxCacheManager.getInstance().clearCache(this);
	}

	private void removePendingClearHistoryTask() {
		if (pendingClearBackHistoryTask != null) {
			getWindow().getDecorView().removeCallbacks(pendingClearBackHistoryTask);
			pendingClearBackHistoryTask = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The Up button is handled by the utility rather than by stepping back through the
		// fragment back stack.
		case android.R.id.home:
			com.teltetix.utils.Utils.popAllBackStackAndFinish(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// getSelectedNavigationIndex returns -1 when no tab is selected, which onCreate then
		// skips.
		if (outState != null) {
			outState.putInt(BUNDLE_KEY_SELECTED_TAB_INDEX, getActionBar().getSelectedNavigationIndex());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The exception listener is attached only while the activity is resumed, because onPause
		// clears it. The notification listener stays attached from onCreate to onDestroy.
		pigeonClient.setOnExceptionListener(this);

		// Hides any progress indicators that are still showing.
		setProgressBarVisibility(false);
		setProgressBarIndeterminate(false);
		setProgressBarIndeterminateVisibility(false);

		// NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the receiver gets the current
		// state at once. A link that is already down shows the warning on resume.
		registerReceiver(wifiConnectivityReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

		// Each resume starts with a fresh two-press state.
		doubleBackToExitPressedOnce = false;
	}

	@Override
	public void onBackPressed() {
		boolean handled = false;

		// The selected fragment gets the first chance to consume the press, for example to go back
		// inside its own content.
		Fragment fragment = getSelectedTabFragment();
		if (fragment != null && fragment instanceof BackPressedHandler) {
			handled = ((BackPressedHandler) fragment).onBackPressed();
		}

		// popBackStackImmediate returns false when there is nothing to pop. A successful pop also
		// triggers onBackStackChanged, which resets the exit state.
		if (!handled && !getFragmentManager().popBackStackImmediate()) {
			// The first such press shows a toast and schedules ClearBackHistory for 2000 ms, and a
			// second press within that time reaches super, which finishes. After 2000 ms the flag
			// resets and the sequence starts over.
			if (shouldDoublePressToExit() && !doubleBackToExitPressedOnce) {
				doubleBackToExitPressedOnce = true;

				Toast.makeText(this, R.string.message_press_back_again_to_exit, Toast.LENGTH_SHORT).show();
				pendingClearBackHistoryTask = new ClearBackHistory();
				getWindow().getDecorView().postDelayed(pendingClearBackHistoryTask, 2000);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Subclasses can return false so that a single press at the root exits.
	 */
	protected boolean shouldDoublePressToExit() {
		return true;
	}

	@SuppressLint("NewApi")
	private void initializeTabs() {
		ActionBar actionBar = getActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		// Enables the home item that onOptionsItemSelected handles.
		actionBar.setDisplayHomeAsUpEnabled(true);

		updateTabs();
	}

	private void updateTabs() {
		ActionBar actionBar = getActionBar();

		// Clearing first means a repeat call rebuilds the tabs instead of duplicating them.
		actionBar.removeAllTabs();

		// The tab order is fixed: photo, doc, web, cloud storage, live cam, media streaming, then
		// multi-region, then remote control. Saved indexes depend on it. For example, with doc and
		// web supported and both ports nonzero, doc is 0, web is 1 and remote control is 2.
		if (wifiDisplayPortNumber != 0) {
			if (projectorInfo.supportsPixViewer()) {
				addPhotoViewerTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
			}

			if (projectorInfo.supportsStreamingDoc()) {
				addDocViewerTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
			}

			if (projectorInfo.supportsWebViewer()) {
				addWebViewerTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
			}

			if (projectorInfo.supportsDropbox() && shouldAddDropboxTab()) {
				addDropboxTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
			}

			// The live cam tab also needs at least one camera on the device.
			if (Camera.getNumberOfCameras() > 0) {
				if (projectorInfo.supportsLiveCam()) {
					addLiveCamViewerTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
				}
			}

			// The media streaming tab needs a client that implements MediaStreaming as well as
			// projector support.
			if (pigeonClient != null && pigeonClient instanceof MediaStreaming) {
				if (projectorInfo.supportsMediaStreaming()) {
					addMediaStreamingTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
				}
			}
		}

		// Add multi-regions display tab if possible
		if (pigeonClient != null && pigeonClient instanceof MultiRegionsDisplay) {
			// The multi-region tab does not depend on the display port, only on the client type,
			// projector support and the subclass hook.
			if (projectorInfo.supportsSplitScreen()) {
				if (shouldAddMultiRegionsDisplayTab()) {
					addMultiRegionsDisplayTab(actionBar, serverVersion, serverAddress, wifiDisplayPortNumber);
				}
			}
		}

		// The remote control tab needs only the address and the remote port.
		if (ezRemotePortNumber != 0) {
			addRemoteControlTab(actionBar, serverAddress, ezRemotePortNumber);
		}
	}

	/**
	 * These hooks let subclasses drop the tab even when the projector supports it.
	 */
	protected boolean shouldAddDropboxTab() {
		return true;
	}

	protected boolean shouldAddMultiRegionsDisplayTab() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Balances the registerReceiver call in onResume.
		unregisterReceiver(wifiConnectivityReceiver);

		// Exceptions raised while the activity is paused do not open a dialog.
		pigeonClient.setOnExceptionListener(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	private void addRemoteControlTab(ActionBar actionBar, String serverAddress, int remoteControlPortNumber) {
		Bundle arguments = new Bundle();
		// The fragments read this value under the key "projector_info".
		arguments.putParcelable("projector_info", projectorInfo);

		ActionBar.Tab tab = actionBar.newTab().setText(R.string.title_remote_control)
				.setIcon(R.drawable.ic_tab_remote_control)
				.setTabListener(
						new ClearBackHistoryTabListener<RemoteControlFragment>(this, TAB_ID_REMOTE_CONTROL,
								RemoteControlFragment.class, arguments)).setTag(TAB_ID_REMOTE_CONTROL);

		actionBar.addTab(tab);
	}

	@SuppressLint("NewApi")
	private void addPhotoViewerTab(ActionBar actionBar, final String serverVersion, final String serverAddress,
			int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("projector_info", projectorInfo);

		ActionBar.Tab tab = actionBar.newTab().setText(R.string.title_photo_viewer)
				.setIcon(R.drawable.ic_tab_photo_viewer)
				.setTabListener(
						new ClearBackHistoryTabListener<GalleryFragment>(this, TAB_ID_PHOTO_VIEWER,
								GalleryFragment.class, arguments)).setTag(TAB_ID_PHOTO_VIEWER);

		actionBar.addTab(tab);
	}

	@SuppressLint("NewApi")
	private void addDocViewerTab(ActionBar actionBar, final String serverVersion, final String serverAddress,
			int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		// The doc and web viewers share the server keys, and the web viewer also gets the
		// projector info and the default URL.
		arguments.putString("com.teltetix.remote.WifiDisplayFragment.server_version", serverVersion);
		arguments.putString("com.teltetix.remote.WifiDisplayFragment.server_address", serverAddress);
		arguments.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number", wifiDisplayPortNumber);

		ActionBar.Tab tab = actionBar.newTab().setText(R.string.title_doc_viewer).setIcon(R.drawable.ic_tab_doc_viewer)
				.setTabListener(
						new ClearBackHistoryTabListener<DocViewerFragment>(this, TAB_ID_DOC_VIEWER,
								DocViewerFragment.class, arguments)).setTag(TAB_ID_DOC_VIEWER);

		actionBar.addTab(tab);
	}

	@SuppressLint("NewApi")
	private void addWebViewerTab(ActionBar actionBar, final String serverVersion, final String serverAddress,
			int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		arguments.putString("com.teltetix.remote.WifiDisplayFragment.server_version", serverVersion);
		arguments.putString("com.teltetix.remote.WifiDisplayFragment.server_address", serverAddress);
		arguments.putInt("com.teltetix.remote.WifiDisplayFragment.server_port_number", wifiDisplayPortNumber);
		arguments.putParcelable("projector_info", projectorInfo);
		// The default URL is null when the Intent has no such extra.
		String defaultURL = getIntent().getStringExtra(DEFAULT_URL_BUNDLE_KEY);
		arguments.putString("default_url", defaultURL);

		ActionBar.Tab tab = actionBar.newTab().setText(R.string.title_web_viewer).setIcon(R.drawable.ic_tab_web_viewer)
				.setTabListener(new WebViewerTabListener(arguments)).setTag(TAB_ID_WEB_VIEWER);

		actionBar.addTab(tab);
	}

	/**
	 * Behaves as ClearBackHistoryTabListener with a fixed web viewer tag and a fragment creation
	 * hook that does nothing.
	 */
	public class WebViewerTabListener extends ClearBackHistoryTabListener<WebViewerFragment> {
		public WebViewerTabListener(Bundle arguments) {
			super(TabActivity.this, TAB_ID_WEB_VIEWER, WebViewerFragment.class, arguments);
		}

		@Override
		protected void fragmentDidCreate(WebViewerFragment fragment) {
		}
	}

	@SuppressLint("NewApi")
	private void addDropboxTab(ActionBar actionBar, final String serverVersion, final String serverAddress,
			int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("projector_info", projectorInfo);

		ActionBar.Tab tab = actionBar.newTab().setText(R.string.title_dropbox).setIcon(R.drawable.ic_tab_dropbox)
				.setTabListener(
						new ClearBackHistoryTabListener<DropboxFragment>(this, TAB_ID_DROPBOX, DropboxFragment.class,
								arguments)).setTag(TAB_ID_DROPBOX);

		actionBar.addTab(tab);
	}

	@SuppressLint("NewApi")
	private void addLiveCamViewerTab(ActionBar actionBar, final String serverVersion, final String serverAddress,
			int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		// The live cam fragment reads the same three server values under its own key prefix.
		arguments.putString("com.teltetix.remote.LiveCamViewerFragment.server_version", serverVersion);
		arguments.putString("com.teltetix.remote.LiveCamViewerFragment.server_address", serverAddress);
		arguments.putInt("com.teltetix.remote.LiveCamViewerFragment.server_port_number", wifiDisplayPortNumber);

		ActionBar.Tab tab = actionBar
				.newTab()
				.setText(R.string.title_live_cam_viewer)
				.setIcon(R.drawable.ic_tab_live_cam)
				.setTabListener(
						new ClearBackHistoryTabListener<LiveCamViewerFragment>(this, TAB_ID_LIVE_CAM_VIEWER,
								LiveCamViewerFragment.class, arguments)).setTag(TAB_ID_LIVE_CAM_VIEWER);

		actionBar.addTab(tab);
	}

	@SuppressLint("NewApi")
	protected ActionBar.Tab getMediaStreamingTab(ActionBar actionBar, Falcon.ProjectorInfo projectorInfo) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("projector_info", projectorInfo);

		return actionBar.newTab()
				.setTabListener(
						new ClearBackHistoryTabListener<MediaListFragment>(this, TAB_ID_MEDIA_STREAMING,
								MediaListFragment.class, arguments));
	}

	@SuppressLint("NewApi")
	private void addMediaStreamingTab(ActionBar actionBar, String serverVersion, String serverAddress,
			int wifiDisplayPortNumber) {
		mediaStreamingTab = getMediaStreamingTab(actionBar, projectorInfo).setText(R.string.title_media_streaming)
				.setIcon(R.drawable.ic_tab_media_streaming).setTag(TAB_ID_MEDIA_STREAMING);

		actionBar.addTab(mediaStreamingTab);
	}

	@SuppressLint("NewApi")
	private void addMultiRegionsDisplayTab(ActionBar actionBar, String serverVersion, String serverAddress,
			final int wifiDisplayPortNumber) {
		Bundle arguments = new Bundle();
		// The multi-region fragment reads the server values under its own key prefix.
		arguments.putString("com.teltetix.remote.MultiRegionsDisplayFragment.server_version", serverVersion);
		arguments.putString("com.teltetix.remote.MultiRegionsDisplayFragment.server_address", serverAddress);
		arguments.putInt("com.teltetix.remote.MultiRegionsDisplayFragment.server_port_number",
				wifiDisplayPortNumber);

		ActionBar.Tab tab = actionBar
				.newTab()
				.setText(R.string.title_multi_regions_display)
				.setIcon(R.drawable.ic_quad_split)
				.setTabListener(
						new ClearBackHistoryTabListener<MultiRegionsDisplayFragment>(this, TAB_ID_MULTI_REGIONS_DISPLAY,
								MultiRegionsDisplayFragment.class, arguments)).setTag(TAB_ID_MULTI_REGIONS_DISPLAY);

		actionBar.addTab(tab);
	}

	@Override
	public void onBackStackChanged() {
		// Any back stack push or pop disarms a pending double-back-to-exit, and its timer.
		doubleBackToExitPressedOnce = false;
		// Removing the timer also clears the reference to it.
		removePendingClearHistoryTask();
	}

	private Fragment getSelectedTabFragment() {
		// Relies on each tab's tag being the same string its TabListener uses as the fragment tag,
		// as every tab added here does.
		// With no tab added there is no selected tab, and so no fragment.
		ActionBar.Tab selectedTab = getActionBar().getSelectedTab();
		String tag = selectedTab != null ? (String) selectedTab.getTag() : null;
		return tag != null ? getFragmentManager().findFragmentByTag(tag) : null;
	}

	/**
	 * Does a linear scan that returns the first tab whose tag equals the argument, or -1. A null
	 * argument never matches, because equals(null) is false.
	 */
	private int getTabIndexByTag(String tag) {
		ActionBar actionBar = getActionBar();
		int tabCount = actionBar.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			if (actionBar.getTabAt(i).getTag().equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Exceptions from the resend are printed and swallowed, so a projector request never fails
	 * because of one.
	 */
	private void resendImage() {
		if (pigeonClient != null) {
			try {
				pigeonClient.resendLastImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRemoteRequestToStart(Client client, int numberOfWindows, int position) {
		// The projector resumed, so the last image is sent again and any pause dialog is closed.
		resendImage();

		if (pausedByProjectorAlert != null) {
			pausedByProjectorAlert.dismiss();
		}
	}

	@Override
	public void onRemoteRequestToStop(Client client) {
		// The pause dialog is shown only while this window has focus. Otherwise the request shows
		// nothing and leaves pausedByProjectorAlert unchanged.
		if (hasWindowFocus()) {
			pausedByProjectorAlert = NonCancelableDialogFragment.newInstance(0,
					getString(R.string.message_paused_by_projector), android.R.drawable.ic_dialog_info);
			pausedByProjectorAlert.setPositiveButtonOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					pausedByProjectorAlert = null;
				}
			});
			pausedByProjectorAlert.show(getFragmentManager(), "pausedByProjectorAlert");
		}
	}

	@Override
	public void onRemoteRequestToChangePostion(Client client, int numberOfWindows, int position) {
		// A layout change on the projector needs the last image again.
		resendImage();
	}

	@Override
	public void onRemoteRequestToDisconnect(Client client) {
		// Clearing the exception listener first means that errors from this client show no
		// exception dialog after a disconnect.
		client.setOnExceptionListener(null);

		// With focus the activity stays open behind a dialog. Without focus it is closed at once.
		if (hasWindowFocus()) {
			NonCancelableDialogFragment dialog = NonCancelableDialogFragment.newInstance(0,
					getString(R.string.message_stopped_by_projector), android.R.drawable.ic_dialog_info);
			dialog.show(getFragmentManager(), "stoppedByProjectorAlert");
		} else {
			com.teltetix.utils.Utils.popAllBackStackAndFinish(this);
		}
	}

	@Override
	public void onException(Client client, final Exception e) {
		// Clearing the listener means only the first exception is reported until onResume sets it
		// again.
		client.setOnExceptionListener(null);

		// runOnUiThread runs the block directly on the UI thread, or posts it there, because
		// dialog fragments must be shown from that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hasWindowFocus()) {
					// For an IOException the title becomes the localized title, then " -
					// java.io.IOException".
					String title = getString(R.string.title_exception_dialog) + " - " + e.getClass().getName();
					DialogFragment dialog = ExceptionAlertDialogFragment.newInstance(title, e);
					dialog.show(getFragmentManager(), "ExceptionAlertDialogFragment");
				}
			}
		});
	}

	/**
	 * Every tab here uses this listener so that switching tabs cancels a half-done two-press exit
	 * before the base listener attaches the fragment.
	 */
	public class ClearBackHistoryTabListener<T extends Fragment> extends TabListener<T> {

		public ClearBackHistoryTabListener(Activity activity, String tag, Class<T> clz, Bundle args) {
			super(activity, tag, clz, args);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Resets the exit state so that a back press on the new tab starts a fresh two-press
			// sequence.
			doubleBackToExitPressedOnce = false;

			removePendingClearHistoryTask();

			super.onTabSelected(tab, ft);

		}
	}

	/**
	 * Runs 2000 ms after the first back press and clears both the flag and its own reference. The
	 * flag reset ends that two-press window.
	 */
	private class ClearBackHistory implements Runnable {
		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
			pendingClearBackHistoryTask = null;
		}
	}
}
