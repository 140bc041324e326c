/*
 * Supplies the shared base for fragments that show a CaptureView streaming to a server. Subclasses
 * choose the layout through getLayoutId. onCreate reads the server version, address and port from
 * the arguments. onCreateView inflates the layout, hands those values to the capture view, and
 * opens a Pigeon client registered with this fragment as listener. onStart and onStop run the
 * capture view, and onDestroyView cleans it up and releases the client. Remote requests and client
 * errors start, pause or stop the capture view, and a disconnect or error releases the client.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Log;

import java.io.IOException;

public abstract class WifiDisplayFragment extends Fragment implements Client.OnNotificationListener, Client.OnExceptionListener
{
    /**
     * The three keys name the argument entries read in both onCreate and onCreateView; arguments
     * must be set, since getArguments() is used without a null check.
     */
    public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_version";
    public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_address";
    public static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_port_number";
    public static final String WANTS_STANDBY_IMAGE = "wantsStandByImage";

    /**
     * Tag under which the paused alert is shown, so onRemoteRequestToStart can find and dismiss
     * it.
     */
    private final static String TAG_PAUSED_BY_PROJECTOR_ALERT = "pausedByProjectorAlert";
    private final static String TAG = "WifiDisplayFragment";
    private String serverAddress;
    private int serverPort;
    protected CaptureView captureView;
    private String serverVersion;
    private Client pigeonClient;


    public String getServerVersion()
    {
        return this.serverVersion;
    }

    public final String getServerAddress() {
        return serverAddress;
    }


    public final int getServerPort() {
        return serverPort;
    }


    protected abstract int getLayoutId();

    /**
     * The fields are assigned before the hook runs, so serverAddressDidChange and its overrides
     * read the new values through the getters.
     */
    public final void setServerAddr(String version, String serverAddr, int serverPort) {
        this.serverAddress = serverAddr;
        this.serverPort = serverPort;
        this.serverVersion = version;
        serverAddressDidChange();
    }

    /**
     * Before onCreateView and after onDestroyView, captureView is null, so only the stored fields
     * change; onCreateView later pushes them to the view if an address is set.
     */
    protected void serverAddressDidChange() {
        if (captureView != null)
        	captureView.setServerAddr(getServerVersion(), getServerAddress(), getServerPort());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setServerAddr(args.getString(SERVER_VERSION_BUNDLE_KEY), args.getString(SERVER_ADDRESS_BUNDLE_KEY), args.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // The layout from getLayoutId need not contain capture_view; every later use checks
        // captureView for null.
        captureView = (CaptureView)root.findViewById(R.id.capture_view);

        if (captureView != null) {
        	if (this.getServerAddress() != null) {
        		captureView.setServerAddr(getServerVersion(), this.getServerAddress(), this.getServerPort());
                captureView.setDrawingCacheEnabled(false);
        	}
        }
        Bundle args = getArguments();
        // The client is built from the raw arguments, not from the fields, so a later
        // setServerAddr call does not change which server this client uses.
        pigeonClient = Pigeon.createPigeonClient(args.getString(SERVER_VERSION_BUNDLE_KEY),
        		args.getString(SERVER_ADDRESS_BUNDLE_KEY),
        		args.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        pigeonClient.addOnExceptionListener(this);
        pigeonClient.addOnNotificationListener(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (captureView != null) {
            captureView.start();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (captureView != null) {
            captureView.stop();
        }
    }

    @Override
    public void onDestroyView() {
        if (captureView != null) {
            captureView.cleanUp();
            captureView = null;
        }
        // The capture view is cleaned up before the client is released; stopPigeon does nothing if
        // a disconnect or exception already released the client.
        stopPigeon();
        super.onDestroyView();
    }

    /**
     * Unregisters this fragment before returning the client to Pigeon, then clears the field so
     * repeated calls do nothing.
     */
    private void stopPigeon() {
        if (pigeonClient != null) {
            pigeonClient.removeOnExceptionListener(this);
            pigeonClient.removeOnNotificationListener(this);
            Pigeon.releasePigeonClient(pigeonClient);
            pigeonClient = null;
        }
    }


    @Override
    public void onRemoteRequestToStart(Client client, int width, int height) {
        if (captureView != null) {
            captureView.start();
        }
        DialogFragment alert = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PAUSED_BY_PROJECTOR_ALERT);
        if (alert != null) alert.dismiss();
    }

    @Override
    public void onRemoteRequestToStop(Client client) {
        if (captureView != null) {
            captureView.pause();
        }
        // The alert is shown only while the activity window has focus; its tag lets a later start
        // request dismiss it.
        if (getActivity().hasWindowFocus())
            PausedByProjectorAlert.newInstance(getActivity()).show( getFragmentManager(), TAG_PAUSED_BY_PROJECTOR_ALERT);
    }

    @Override
    public void onRemoteRequestToChangePostion(Client comm, int width, int height) {
        // Sends the client's last image again after the remote side changes position; failures are
        // printed and not rethrown.
        try {
            comm.resendLastImage();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteRequestToDisconnect(Client comm) {
        if (captureView != null) captureView.stop();
        stopPigeon();
    }

    @Override
    public void onException(Client client, Exception e) {
        // Any client exception ends the session the same way a disconnect request does: capture
        // stops and the client is released.
        client.removeOnExceptionListener(this);
        if (captureView != null) captureView.stop();
        stopPigeon();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
