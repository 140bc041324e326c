/*
 * Lists projectors found by the Falcon search and returns the one the user picks to
 * HomeScreenActivity. A search starts on resume, on pull-to-refresh and on every Wifi
 * network-state broadcast, and each one clears the list. Results arrive through
 * falconSearchDidFindProjector, which filters them with shouldListProjector into a sorted set that
 * backs the adapter. A tap stores the projector and either returns it at once or, when it has a
 * passcode, waits for PasscodeDialogFragment to call back. The listener is added in onResume and
 * removed in onPause, where the search is also stopped.
 */
package com.brarovex.ezqpresenter2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.Falcon.ProjectorInfo;
import com.teltetix.utils.Reachability;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Iterator;
import java.util.TreeSet;

public class ListProjectorActivity extends Activity implements Falcon.SearchReultListener, PasscodeDialogFragment.OnClickListener  {

	protected static final String TAG = "ListProjectorActivity";
	private PullToRefreshListView ProjectorList;
	private ProjectorInfo projectorInfo;
	
	/**
	 * Backing store for the adapter; the TreeSet keeps projectors in its own order and drops any
	 * projector that compares equal to one already held.
	 */
	private TreeSet<ProjectorInfo> projectors = new TreeSet<ProjectorInfo>();
	
	private void sendBackResult() {
	    // The launching intent is reused as the result; HomeScreenActivity reads PROJ_INFO from it
	    // under request code 100.
	    Intent intent = getIntent();
	    intent.putExtra(HomeScreenActivity.PROJ_INFO, projectorInfo);
	    setResult(Activity.RESULT_OK, intent);
	    finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listprojector_acitivity);
		
		registerReceiver(wifiConnectivityReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		
		ProjectorList = (PullToRefreshListView) findViewById(R.id.ProjectorList);
		ProjectorList.setAdapter(mainListAdaptor);
		ProjectorList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            
            public void onRefresh() {
            	doSearch();
            }
        });
		ProjectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				onProjectorClick((ProjectorInfo) adapter.getItemAtPosition(position));
			}
		});
	}
	
	public void onProjectorClick(ProjectorInfo projector) {
	    // Stored before the branch because onUserSubmitPasscode checks the passcode against this
	    // projector.
	    projectorInfo = projector;
	    if (projectorInfo.hasNoPasscode()) {
	        sendBackResult();
	    } else {
            PasscodeDialogFragment passcodeDialogFragment = PasscodeDialogFragment.newInstance();
            passcodeDialogFragment.setOnClickListener(this);
            passcodeDialogFragment.show(getFragmentManager(), "passcode_dialog_fragment");
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Falcon.getInstance().addSearchResultListener(this);
		
		doSearch();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Falcon.getInstance().removeSearchResultListener(this);
		// Stopping here means no search runs while the list is not in the foreground; onResume
		// starts a fresh one.
		Falcon.getInstance().stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate; the receiver stays registered while paused, so
		// a broadcast then still calls doSearch.
		unregisterReceiver(wifiConnectivityReceiver);
	}
	
	
	
	private BroadcastReceiver wifiConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				doSearch();
			}
		}
		
	};
	
	/**
	 * Clears the old list and starts a new search. After 3000 ms it refreshes the adapter and ends
	 * the pull-to-refresh indicator, whatever has been found by then.
	 */
	private void doSearch() {
		// Skip the search when neither a Wifi connection nor a Wifi AP is available
		if(!Reachability.hasWifiConnection(this) && !Reachability.isWifiApEnabled(this)) {
			// The indicator is still closed, so a pull without Wifi does not leave it spinning.
			if(ProjectorList!=null) ProjectorList.onRefreshComplete();
			return;
		}
		projectors.clear();
		mainListAdaptor.notifyDataSetChanged();
		if(ProjectorList!=null) ProjectorList.prepareForRefresh();
		Falcon.getInstance().search();
		if(ProjectorList!=null) ProjectorList.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(ProjectorList!=null) {
					mainListAdaptor.notifyDataSetChanged();
					ProjectorList.onRefreshComplete();
				}
			}
		}, 3000);
	}
	
	/**
	 * Walks the set in order, counting index down. For a set of three, index 2 returns the third
	 * entry, and index 3 runs off the end and returns null. Each call is linear, and getView and
	 * getItem call it for every row.
	 */
	public ProjectorInfo projectorAtIndex(int index) {
		Iterator<ProjectorInfo> iter = projectors.iterator();
		ProjectorInfo result = null;
		while(iter.hasNext()) {
			result = iter.next();
			if(index==0) return result;
			index--;
		}
		return null;
	}
	
	private final BaseAdapter mainListAdaptor = new BaseAdapter() {
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listprojector_listitem, parent, false);
			}
			
			ProjectorInfo projectorInfo = projectorAtIndex(position);
			
			TextView textView = (TextView) convertView.findViewById(R.id.text1);
			textView.setText(projectorInfo.getName()!=null?projectorInfo.getName():"Device ("+projectorInfo.getModel()+")");
			
			TextView textView2 = (TextView) convertView.findViewById(R.id.text2);
			StringBuilder subtitle = new StringBuilder();
			subtitle.append(projectorInfo.getAddress().getHostAddress());
			if(projectorInfo.getOsVerion()!=null) {
				subtitle.append(" v"+projectorInfo.getOsVerion());
			}
			if(projectorInfo.getRemoteControlPortNumber()!=0) {
				subtitle.append(" (EZ Remote Enabled)");
			}
			if(projectorInfo.getWifiDisplayPortNumber()!= 0) {
				subtitle.append(" (EZ Wifi Enabled)");
			}
			textView2.setText(subtitle.toString());
			return convertView;			
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public Object getItem(int position) {
			return projectorAtIndex(position);
		}
		
		public int getCount() {
			return projectors.size();
		}
	};

	@Override
	public void falconSearchDidFindProjector(Falcon falcon, ProjectorInfo projectorInfo) {
		if(shouldListProjector(projectorInfo))
			projectors.add(projectorInfo);
		mainListAdaptor.notifyDataSetChanged();
	}
	
	private String getVendorString() {
		try {
			ActivityInfo app = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			if(app.metaData!=null) {
				return app.metaData.getString("vendor");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads min_discovery_protocol from this activity's manifest meta-data. With no meta-data, no
	 * such key or a failed lookup it yields 0, so the version check in shouldListProjector passes
	 * any non-negative version.
	 */
	private int getMinDiscoveryVersion() {
		try {
			ActivityInfo app = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
			if(app.metaData!=null) {
				return app.metaData.getInt("min_discovery_protocol");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Checks in order: the Wifi display port must be nonzero, the discovery version must reach the
	 * manifest minimum, and from version 1 on the vendor must match the manifest vendor, ignoring
	 * case. Example with minimum 1 and vendor meta-data set: a version-0 projector fails the
	 * second check, and a version-2 projector from another vendor fails the third. Version-0
	 * projectors skip the vendor check, and with no vendor meta-data any vendor passes.
	 */
	public boolean shouldListProjector(ProjectorInfo projectorInfo) {
		// check if the projector support wifi-display
		if(projectorInfo.getWifiDisplayPortNumber()==0)
			return false;
		// require the minimum discovery protocol version
		if(projectorInfo.getDiscoveryVersion()<getMinDiscoveryVersion())
			return false;
		// check vendor
		if(projectorInfo.getDiscoveryVersion()>=1) {
			String vendor = getVendorString();
			if(vendor==null)
				return true;
			if(projectorInfo.getVendor().equalsIgnoreCase(vendor))
				return true;
			return false;
		}
		return true;
	}

    @Override
    public void onUserSubmitPasscode(String passcode) {
        // A wrong or null passcode keeps the user on the list with an error dialog, and they can
        // tap a projector again.
        if (passcode != null && passcode.equals(projectorInfo.getPasscode())) {
            sendBackResult();
        } else {
            NonCancelableDialogFragment dialogFragment = NonCancelableDialogFragment.newInstance("Login Password", "Invalid Login Password", android.R.drawable.ic_dialog_alert);
            dialogFragment.show(getFragmentManager(), "NonCancelableDialogFragment");
            dialogFragment.setPositiveButtonOnClickListener(new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    @Override
    public void onUserCancel() {
    }
}
