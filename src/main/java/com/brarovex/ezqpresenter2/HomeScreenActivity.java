/*
 * Entry screen that sends the user either to projector discovery or to file management. Projector
 * List first checks Wifi, then opens ListProjectorActivity with request code 100. Its result
 * supplies projectorInfo, which startMainActivity uses to create a pigeon client and ask for
 * streaming on a background thread before opening MainTabActivity with request code 200. Manage
 * Files sets offlineMode and opens MainTabActivity directly, with no client. The client is kept in
 * pigeonClient and released when MainTabActivity returns, when streaming is not allowed, or when
 * this activity is destroyed.
 */
package com.brarovex.ezqpresenter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teltetix.falcon.Falcon.ProjectorInfo;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;

public class HomeScreenActivity extends Activity {
	public static final String TAG = "HomeScreenActivity";
	public static final String PROJ_INFO = "projInfo";
	public static final String OFFLINE_MODE_BUNDLE_KEY = "offlineMode";
	
	private RelativeLayout homeBg;
	private Button ProjectorList_Button, ManageFiles_Button, informationButton;
	/**
	 * Projector chosen in ListProjectorActivity; it survives recreation through
	 * onSaveInstanceState and is read back in onCreate.
	 */
	private ProjectorInfo projectorInfo;
	private Client pigeonClient;
	/**
	 * Set by Manage Files and cleared by startListProjActivity; it is not saved in the instance
	 * state, so a recreated activity starts with false.
	 */
	private boolean offlineMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen_activity);
		
		if(savedInstanceState != null) {
			projectorInfo = savedInstanceState.getParcelable(PROJ_INFO);
		}
		
		setupView();
	}
	
	private void setupView(){	
		homeBg = (RelativeLayout) findViewById(R.id.home_bg);
		
		ProjectorList_Button = (Button) findViewById(R.id.ProjectorListButton);
		ManageFiles_Button = (Button) findViewById(R.id.ManageFilesButton);
		
		ProjectorList_Button.setOnClickListener(ProjectorList_Button_Listener);
		ManageFiles_Button.setOnClickListener(ManageFiles_Button_Listener);
		
		informationButton = (Button) findViewById(R.id.information_button);
		informationButton.setOnClickListener(informationButtonListener);
	}
	
    private void startMainActivity(){
        // The online path needs projectorInfo from a request-code-100 result; the offline path
        // passes no projector extra.
        if(!offlineMode) {
            pigeonClient = Pigeon.createPigeonClient(projectorInfo.getOsVerion(), projectorInfo.getAddress().getHostAddress(), 2425);
            // Copied to a final local so the thread keeps using this client even if pigeonClient
            // is later replaced or cleared.
            final Client client = pigeonClient;
            // The projector's answer is awaited off the UI thread, and acted on back on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
            final Client.RequestResult result = client.requestStreaming(0, 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            // The request may finish after the activity is gone; in that case nothing is started
            // and no state is touched.
            if (isDestroyed()) {
                return;
            }
            if(result == Client.RequestResult.ALLOW) {
                
                    Intent intent = new Intent(HomeScreenActivity.this, MainTabActivity.class);
                    intent.putExtra(OFFLINE_MODE_BUNDLE_KEY, offlineMode);
                    intent.putExtra(PROJ_INFO, projectorInfo);
                    // Request code 200 makes onActivityResult release the client when
                    // MainTabActivity returns.
                    startActivityForResult(intent,200);
            } else {
                // A refused or failed request keeps no client.
                releasePigeon();
            }
                }
            });
                }
            }).start();
        }else{
            Intent intent = new Intent(HomeScreenActivity.this, MainTabActivity.class);
            intent.putExtra(OFFLINE_MODE_BUNDLE_KEY, offlineMode);
            startActivityForResult(intent, 200);
        }
    }
  

	
    private void startListProjActivity()
    {
    	// Cleared here because Manage Files leaves it true; otherwise a projector picked later
    	// would take the offline path.
    	offlineMode = false;
    	Intent intent = new Intent(HomeScreenActivity.this, ListProjectorActivity.class);
		startActivityForResult(intent, 100);
    }
 
    private void releasePigeon() {
    	if(pigeonClient != null) {
    		Pigeon.releasePigeonClient(pigeonClient);
    		pigeonClient = null;
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 100:
			// Only RESULT_OK carries a projector; backing out of the list returns no data, and
			// nothing starts.
			if(resultCode == Activity.RESULT_OK) {				
				projectorInfo = data.getParcelableExtra(HomeScreenActivity.PROJ_INFO);
				startMainActivity();
			}
			break;
		case 200:
			// Any result from MainTabActivity, OK or not, releases the client.
			releasePigeon();
			break;
		}
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		
		// The background drawable is set on every resume and cleared in onStop, so it is not held
		// while the screen is hidden.
		homeBg.setBackgroundResource(R.drawable.bg);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		homeBg.setBackgroundResource(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releasePigeon();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(PROJ_INFO, projectorInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_screen, menu);
		return true;
	}

	private OnClickListener ProjectorList_Button_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a connected Wifi network the list is not opened, and the dialog offers the
			// system Wifi settings instead.
			if(!checkWifiConnect())
			{
				AlertDialog alertdialog = alertDialog();
				alertdialog.show();
				
			}else{
				startListProjActivity();
			}
		}
	};
	
	private OnClickListener ManageFiles_Button_Listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			offlineMode = true;
			startMainActivity();
		}
	};
	
	private OnClickListener informationButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeScreenActivity.this, InformationActivity.class);
			startActivity(intent);
		}
	};
	
	private AlertDialog alertDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(HomeScreenActivity.this);
		builder.setTitle("Wifi Setting");
		builder.setMessage("Please turn on Wifi");
		builder.setPositiveButton("Wifi Settings", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
					HomeScreenActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		builder.setNegativeButton("Cancel", null);
		
		return builder.create();
			
	}
	
	private boolean checkWifiConnect()
	{
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		return mWifi.isConnected();
	}

}
