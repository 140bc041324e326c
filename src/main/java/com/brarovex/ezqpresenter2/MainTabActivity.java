/*
 * Hosts four action-bar tabs for files, camera, web and remote, each backed by a fragment that a
 * MyTabListener creates lazily from a Bundle describing the projector passed in the launching
 * Intent. When that Intent carries projector info, onCreate opens a Pigeon client to the projector
 * on port 2425 and registers the activity for its exceptions and notifications. A client exception
 * or a camera-fragment alert shows a connection-error dialog: one choice opens Wi-Fi settings and
 * closes the activity on return, the other closes it at once. Each tab selection updates
 * currentTab, webfragment and filesListTabFragment, so that Back and finishByDialog can detach the
 * inner fragment of the Web or Files tab before leaving. releasePigeon clears the listeners and
 * releases the client on destroy or on dialog exit.
 */
package com.brarovex.ezqpresenter2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.falcon.Falcon;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.brarovex.ezqpresenter2.maintab_fragments.CameraMainFragment;
import com.brarovex.ezqpresenter2.maintab_fragments.FilesMainFragment;
import com.brarovex.ezqpresenter2.maintab_fragments.GP20RemoteMainFragment;
import com.brarovex.ezqpresenter2.maintab_fragments.WebsMainFragment;
import com.brarovex.qpresenter2.dialogs.TwoOptionsDialog;

public class MainTabActivity extends Activity implements Client.OnNotificationListener, Client.OnExceptionListener {
	private static final String TAG = "MainTabActivity";
	private static final String BUNDLE_KEY_SELECTED_TAB_INDEX = "selectedTabIndex";
	private ActionBar actionBar;

	private Bundle bundle;
	/**
	 * Each flag decides in setupTabs whether its tab is added. All start true, so the tab order is
	 * Files, Camera, Webs, Remote, and the saved selected index refers to that order.
	 */
	private boolean FilesTabEnable = true;
	private boolean CameraTabEnable = true;
	private boolean WebsTabEnable = true;
	private boolean RemoteTabEnable = true;
	private WebsMainFragment webfragment;
	private FilesMainFragment filesListTabFragment;
	/**
	 * Values stored in currentTab. Any other tab stores 0, for which detachNestedFragmentOp
	 * detaches nothing.
	 */
	private static final int WEBMAINFRAGMENT = 1;
	private static final int FILESMAINFRAGMENT = 2;
	private int currentTab;
	private Client pigeonClient;
	private Falcon.ProjectorInfo projectorInfo;
	/**
	 * Request code for the Wi-Fi settings screen; onActivityResult matches it to finish the
	 * activity once the user comes back.
	 */
	private static final int WIFI_SETTING_REQUEST_CODE = 5973;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use xml to create main view
		setContentView(R.layout.main_tab_activity);
		//create pigeon instance and set to this activity
		projectorInfo = getIntent().getParcelableExtra("projInfo");
		// Without projector info no client is created and pigeonClient stays null. The camera
		// alert hookup and releasePigeon both check for that.
		if (projectorInfo != null){
			// Port 2425 is also handed to the tab fragments through their bundles in setupTabs.
			pigeonClient = Pigeon.createPigeonClient(projectorInfo.getOsVerion(), projectorInfo.getAddress().getHostAddress(), 2425);
			pigeonClient.setOnExceptionListener(this);
			pigeonClient.setOnNotificationListener(this);
		}
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// add all tabs
		setupTabs();
		// After recreation the tab shown before is selected again, so its restored fragment is the
		// only one attached.
		if (savedInstanceState != null)
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(BUNDLE_KEY_SELECTED_TAB_INDEX, 0));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the selected tab position so onCreate can reselect it after the activity is
		// recreated.
		outState.putInt(BUNDLE_KEY_SELECTED_TAB_INDEX, actionBar.getSelectedNavigationIndex());
	}

	/**
	 * Adds one tab per enabled flag, and each tab gets a freshly created Bundle. The bundle field
	 * is reassigned for every tab, so each listener keeps a reference to its own bundle. Without
	 * projector info the bundles stay empty.
	 */
	private void setupTabs() {

		if (FilesTabEnable) {
			// create outside bundle to pass data to Fragment
			bundle = new Bundle();
			// The Files bundle carries version, host address and port under WifiDisplayFragment
			// keys, plus the whole ProjectorInfo under "projector_info".
			if (projectorInfo != null) {
					bundle.putString(
									"com.teltetix.remote.WifiDisplayFragment.server_version",
									projectorInfo.getOsVerion());
					bundle.putString(
									"com.teltetix.remote.WifiDisplayFragment.server_address",
									projectorInfo.getAddress().getHostAddress());
					bundle.putInt(
							"com.teltetix.remote.WifiDisplayFragment.server_port_number",
							2425);
					bundle.putParcelable("projector_info", projectorInfo);
				}
			// set icon for FilesTab
			ActionBar.Tab FilesTab = actionBar.newTab().setIcon(
					R.drawable.tab_icon_documents);
			MyTabListener<FilesMainFragment> FilesTabListener = new MyTabListener<FilesMainFragment>(
					this, FilesMainFragment.class, bundle);
			// add listener to FilesTab;
			FilesTab.setTabListener(FilesTabListener);
			actionBar.addTab(FilesTab);

		}

		if (CameraTabEnable) {
			// The Camera bundle uses LiveCamViewerFragment keys and carries no ProjectorInfo.
			bundle = new Bundle();
			if (projectorInfo != null) {
				bundle.putString(
								"com.teltetix.remote.LiveCamViewerFragment.server_version",
								projectorInfo.getOsVerion());
				bundle.putString(
								"com.teltetix.remote.LiveCamViewerFragment.server_address",
								projectorInfo.getAddress().getHostAddress());
				bundle.putInt(
						"com.teltetix.remote.LiveCamViewerFragment.server_port_number",
						2425);
			}
			ActionBar.Tab CameraTab = actionBar.newTab().setIcon(
					R.drawable.tab_icon_camera);
			MyTabListener<CameraMainFragment> CameraTabListener = new MyTabListener<CameraMainFragment>(
					this, CameraMainFragment.class, bundle);
			CameraTab.setTabListener(CameraTabListener);
			actionBar.addTab(CameraTab);
		}
		if (WebsTabEnable) {
			// similar to Files Tab;
			bundle = new Bundle();
			if (projectorInfo != null) {
					bundle.putString(
									"com.teltetix.remote.WifiDisplayFragment.server_version",
									projectorInfo.getOsVerion());
					bundle.putString(
									"com.teltetix.remote.WifiDisplayFragment.server_address",
									projectorInfo.getAddress().getHostAddress());
					bundle.putInt(
							"com.teltetix.remote.WifiDisplayFragment.server_port_number",
							2425);
					bundle.putParcelable("projector_info", projectorInfo);
			}

			ActionBar.Tab WebsTab = actionBar.newTab().setIcon(R.drawable.tab_icon_web);
			MyTabListener<WebsMainFragment> WebsTabListener = new MyTabListener<WebsMainFragment>(
					this, WebsMainFragment.class, bundle
					);
			WebsTab.setTabListener(WebsTabListener);
			actionBar.addTab(WebsTab);
		}
		if (RemoteTabEnable) {
			// The Remote tab receives only the ProjectorInfo parcelable.
			bundle = new Bundle();
			if (projectorInfo != null) {
				bundle.putParcelable("projector_info", projectorInfo);
			}
			ActionBar.Tab RemoteTab = actionBar.newTab().setIcon(
					R.drawable.tab_icon_remote);
			MyTabListener<GP20RemoteMainFragment> RemoteTabListener = new MyTabListener<GP20RemoteMainFragment>(
					this, GP20RemoteMainFragment.class, bundle);
			RemoteTab.setTabListener(RemoteTabListener);
			actionBar.addTab(RemoteTab);
		}

	}




	/**
	 * Keeps one fragment of class T per tab. On selection it either adds the fragment or
	 * reattaches it, and on unselection it detaches it, so the instance stays in the
	 * FragmentManager between switches.
	 */
	public class MyTabListener<T extends Fragment> implements ActionBar.TabListener {
		private T MyFragment;
		Activity activity;
		private String mTag;
		private Class<T> cls;
		private Bundle bundle;

		public MyTabListener(Activity activity, Class<T> cls, Bundle bundle) {
			this.activity = activity;
			this.cls = cls;
			this.bundle = bundle;
			// The tag is the class's toString, for example "class ...FilesMainFragment". That
			// makes it unique per tab class and stable across recreation.
			this.mTag = cls.toString();
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Looks up a fragment the manager restored after recreation, so a second copy is not
			// added over it.
			if (MyFragment == null)
				MyFragment = (T) getFragmentManager().findFragmentByTag(mTag);
			if (MyFragment == null) {
				// Fragment.instantiate sets the bundle as the new fragment's arguments.
				MyFragment = (T) Fragment.instantiate(activity, cls.getName(), bundle);
				ft.add(R.id.fragmentplace, MyFragment, mTag);
			} else {
				// The fragment was detached by onTabUnselected; attaching it rebuilds its view on
				// the same instance.
				ft.attach(MyFragment);
			}
			// The Webs and Files instances are kept, one that the manager restored too, so
			// detachNestedFragmentOp can reach their inner fragments.
			if (cls == WebsMainFragment.class){
				webfragment = (WebsMainFragment)MyFragment;
			}
			if (cls == FilesMainFragment.class){
				filesListTabFragment = (FilesMainFragment)MyFragment; 
			}
			
			// A callback that raises the connection-error dialog is installed on the camera
			// fragment only when a client exists.
			if (cls == CameraMainFragment.class && pigeonClient != null){
				CameraMainFragment cameraMainFragment = (CameraMainFragment)MyFragment;
				cameraMainFragment.setAlertDialogInterface(new LiveCamViewerFragment.AlertDialogInterface() {
					
					@Override
					public void onAlertDialogShow() {
						invokeConnectionProblemDialog();
					}
				});
			}
			// currentTab records which tab was selected last, and detachNestedFragmentOp reads it.
			if (cls == WebsMainFragment.class)
				currentTab = WEBMAINFRAGMENT;
			else if(cls == FilesMainFragment.class){
				currentTab = FILESMAINFRAGMENT;
			}
			else {
				currentTab = 0;
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Detaching keeps the instance in the manager but tears down its view. MyFragment was
			// set when this tab was selected.
			ft.detach(MyFragment);

		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}
	@Override
	public void onBackPressed() {
		// With a back stack entry, such as the player over the Web tab, Back pops it and no more.
		if (getFragmentManager().popBackStackImmediate()) {
			return;
		}
		super.onBackPressed();
		// Reached only when there is no back stack entry to pop, so the default handling runs
		// first. The inner Web or Files fragment is then detached.
		detachNestedFragmentOp();
	}
	
	/**
	 * Detaches the inner fragment of the Web or Files tab, whichever was selected last.
	 * executePendingTransactions runs it at once rather than later. With currentTab 0 an empty
	 * transaction is committed.
	 */
	private void detachNestedFragmentOp() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if(currentTab == WEBMAINFRAGMENT){
			ft.detach(webfragment.getWebViewerFragment());
		}	
		if (currentTab == FILESMAINFRAGMENT){
			ft.detach(filesListTabFragment.getFilesTabFragment());
		}
		ft.commit();
		getFragmentManager().executePendingTransactions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePigeon();
	}
	
	private void releasePigeon(){
		if (pigeonClient != null){
			// Listeners are cleared before the release so the client stops calling into this
			// activity. Setting the field to null makes a second call, such as finishByDialog
			// followed by onDestroy, do nothing.
			pigeonClient.setOnExceptionListener(null);
			pigeonClient.setOnNotificationListener(null);
			Pigeon.releasePigeonClient(pigeonClient);
			pigeonClient = null;
		}

	}

	@Override
	public void onException(Client client, Exception e) {
		// The exception listener is removed first, so later exceptions from this client do not
		// reach the activity again.
		pigeonClient.setOnExceptionListener(null);
		invokeConnectionProblemDialog();
	}
	
	@Override
	public void onRemoteRequestToStart(Client client, int numberOfWindows,
			int windowStyle) {
		// The start, stop and position requests are only logged.
		Log.d("exception log", "requesttostart");
		
	}

	@Override
	public void onRemoteRequestToStop(Client client) {
		Log.d("exception log", "requesttostop");
		
	}

	@Override
	public void onRemoteRequestToChangePostion(Client client,
			int numberOfWindows, int NewWindowIndex) {
		Log.d("exception log", "requestchangeposition");
	}

	@Override
	public void onRemoteRequestToDisconnect(Client client) {
		// After a remote disconnect, client exceptions no longer reach onException, so no
		// connection-error dialog follows.
		pigeonClient.setOnExceptionListener(null);
		Log.d("exception log", "requesdisconnect");
	}
	
	/**
	 * Confirm opens Wi-Fi settings, and the activity finishes when that screen returns. Cancel
	 * finishes immediately.
	 */
	private void invokeConnectionProblemDialog(){
		TwoOptionsDialog connAlert = new TwoOptionsDialog();
		connAlert.setTitle("Connection Error");
		connAlert.setPositiveString("Confirm");
		connAlert.setNegativeString("Cancel");
		connAlert.setPositiveCallBack(new TwoOptionsDialog.PositiveCallBack() {
			@Override
			public void onPositiveClick() {
				// open the system Wi-Fi settings
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),WIFI_SETTING_REQUEST_CODE);
			}
		});
		connAlert.setNegativeCallBack(new TwoOptionsDialog.NegativeCallBack() {
			@Override
			public void onNegativeClick() {
				finishByDialog();
			}
		});
		connAlert.show(getFragmentManager(), "");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result from the Wi-Fi settings screen closes the activity, whatever resultCode is.
		if (requestCode == WIFI_SETTING_REQUEST_CODE){
			finishByDialog();
		}
	}
	/**
	 * Detaches the inner tab fragment and releases the client, in that order, before finishing.
	 */
	private void finishByDialog() {
		detachNestedFragmentOp();
		releasePigeon();
		finish();
	}
}
