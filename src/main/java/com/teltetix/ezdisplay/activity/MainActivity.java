/*
 * Drives the main screen: a projector list, a passcode check, and a streaming request made before
 * TabActivity opens. MainListFragment reports clicks here and calls shouldListProjector, which
 * filters discovered projectors against the manifest's vendor and minimum discovery-version
 * meta-data. Clicking a protected projector stores it and shows the passcode dialog, whose
 * submission returns through onUserSubmitPasscode; an unprotected one goes straight to
 * invokeTabActivity. That method creates a Pigeon client, requests streaming on a worker thread,
 * and starts TabActivity only when allowed. The client is released when TabActivity returns, on
 * denial, or when this activity is destroyed.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Device;

public class MainActivity extends Activity 
    implements MainListFragment.OnProjectorClickListener, 
               PasscodeDialogFragment.OnClickListener, 
               MainListFragment.MainListFragmentDelegate {
    
    private static final String PASSCODE_DIALOG_FRAGMENT_TAG = "passcodeDialogFragment";
    private static final String BUNDLE_PROJECTOR_INFO_KEY = "projectorInfo";
    /**
     * The projector waiting for a passcode. It is saved across recreation so onUserSubmitPasscode
     * can still compare against it after, for example, a rotation.
     */
    private Falcon.ProjectorInfo projectorInfo;
    /**
     * Holds at most one live client; releasePigeon releases it and sets it to null, so repeated
     * releases are harmless.
     */
    private Client pigeonClient;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The fragment is declared in the main layout, so it exists right after setContentView and
        // can be wired here.
        MainListFragment mainListFragment = (MainListFragment)getFragmentManager().findFragmentById(R.id.main_list);
        mainListFragment.setOnProjectorClickListener(this);
        mainListFragment.setDelegate(this);
        try {
            // Shows the app's versionName as the action bar subtitle; a lookup failure only prints
            // a stack trace.
            getActionBar().setSubtitle(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(Device.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Restores the pending projector, so a passcode submitted after recreation can still be
        // checked.
        if(savedInstanceState!=null)
            projectorInfo = (Falcon.ProjectorInfo)savedInstanceState.getParcelable(BUNDLE_PROJECTOR_INFO_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_PROJECTOR_INFO_KEY, projectorInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A dialog the FragmentManager restored after recreation is found by its tag, and this
        // activity is attached to it again as listener.
        PasscodeDialogFragment passcodeDialogFragment = (PasscodeDialogFragment) getFragmentManager().findFragmentByTag(PASSCODE_DIALOG_FRAGMENT_TAG);
        if (passcodeDialogFragment != null)
            passcodeDialogFragment.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releasePigeon();

    }

    @Override
    public void onProjectorClick(MainListFragment mainList, final Falcon.ProjectorInfo projectorInfo) {
        // hasNoPasscode returning false means the user must enter a passcode before connecting.
        if (!projectorInfo.hasNoPasscode()) {
            this.projectorInfo = projectorInfo;
            PasscodeDialogFragment passcodeDialogFragment = PasscodeDialogFragment.newInstance();
            passcodeDialogFragment.setOnClickListener(this);
            passcodeDialogFragment.show(getFragmentManager(), PASSCODE_DIALOG_FRAGMENT_TAG);
        } else {
            invokeTabActivity(projectorInfo);
        }
    }


    private void invokeTabActivity(final Falcon.ProjectorInfo projectorInfo) {
        final Intent intent = new Intent(this, TabActivity.class);
        // The extras carry the OS version, the host address, two fixed port numbers and the
        // ProjectorInfo itself. The display port value 2425 is the same one passed to the Pigeon
        // client below.
        intent.putExtra("com.teltetix.remote.TabActivity.server_version", projectorInfo.getOsVerion());
        intent.putExtra("com.teltetix.remote.TabActivity.server_address", projectorInfo.getAddress().getHostAddress());
        intent.putExtra("com.teltetix.remote.TabActivity.ez_remote_port_number", 63630);
        intent.putExtra("com.teltetix.remote.TabActivity.ez_display_port_number", 2425);
        intent.putExtra("com.teltetix.remote.TabActivity.projector_info", projectorInfo);

        pigeonClient = Pigeon.createPigeonClient(projectorInfo.getOsVerion(), projectorInfo.getAddress().getHostAddress(), 2425);
        // A final local copy lets the worker thread use the client made for this request, even if
        // pigeonClient is later released and set to null.
        final Client client = pigeonClient;
        // The projector's answer is awaited off the UI thread, and acted on back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
        final Client.RequestResult result = client.requestStreaming(0, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // The answer can arrive after the activity is destroyed; in that case no activity or
        // dialog is started.
        if (isDestroyed()) {
            return;
        }
        // Any result other than ALLOW counts as a denial: the client is released and an alert is
        // shown.
        if (result == Client.RequestResult.ALLOW) {
            // Started for a result so that onActivityResult releases the client when TabActivity
            // ends, whatever its result code.
            startActivityForResult(intent, 0);
        } else {
            releasePigeon();
            new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.title_request_denied)
            .setMessage(R.string.message_request_denied)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, null)
            .create().show();
        }
            }
        });
            }
        }).start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        releasePigeon();
    }

    private void releasePigeon() {
        if (pigeonClient != null) {
            Pigeon.releasePigeonClient(pigeonClient);
            pigeonClient = null;
        }
        
    }

    @Override
    public void onUserSubmitPasscode(String passcode) {
        // The comparison is exact and case-sensitive, and a null entry counts as wrong. A wrong
        // passcode shows a non-cancelable alert, and the user clicks the projector again to retry.
        if (passcode != null && passcode.equals(projectorInfo.getPasscode())) {
            invokeTabActivity(projectorInfo);
        } else {
            NonCancelableDialogFragment dialogFragment = NonCancelableDialogFragment.newInstance(R.string.title_passcode, getString(R.string.message_incorrect_passcode), android.R.drawable.ic_dialog_alert);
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

    private String getVendorString() {
        try {
            // Reads this activity's own manifest meta-data. It returns null when there is no
            // meta-data or no vendor key.
            ActivityInfo app = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (app.metaData != null) {
                return app.metaData.getString("vendor");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private int getMinDiscoveryVersion() {
        try {
            ActivityInfo app = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (app.metaData != null) {
                // getInt yields 0 for a missing key, the same as the fallback, so no minimum
                // applies then.
                return app.metaData.getInt("min_discovery_protocol");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean shouldListProjector(Falcon.ProjectorInfo projectorInfo) {
        // A projector is hidden if it has no wifi display port or a discovery version below the
        // manifest minimum. Versions below 1 skip the vendor check; otherwise the vendor must
        // match case-insensitively unless the manifest names none. Example: minimum 1, projector
        // version 2, vendor "X", manifest vendor "x" gives listed.
        if (projectorInfo.getWifiDisplayPortNumber() == 0 || 
                projectorInfo.getDiscoveryVersion() < getMinDiscoveryVersion()) {
            return false;
        }
        if (projectorInfo.getDiscoveryVersion() < 1) {
            return true;
        }
        String vendor = getVendorString();
        return vendor == null || projectorInfo.getVendor().equalsIgnoreCase(vendor);
    }
    
  

}
