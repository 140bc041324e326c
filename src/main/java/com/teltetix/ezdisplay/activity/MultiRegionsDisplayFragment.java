/*
 * Runs the multi-region display flow. On view creation it gets a client from Pigeon using the
 * server version, address and port in its arguments. Unless it is being restored, it also puts a
 * status fragment into the root container. That status fragment asks this fragment to open the
 * layout picker, which is pushed onto the back stack under a fixed name. The picker reports a
 * region count and position back here, and this fragment sends them as a streaming request through
 * the client and then resends the last image. The client lives from onCreateView until
 * onDestroyView releases it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.Pigeon;
import com.teltetix.utils.Log;

import java.io.IOException;

/**
 * Listens to both the layout picker and the status fragment, so every selection event ends up at
 * the one client held here.
 */
public class MultiRegionsDisplayFragment extends Fragment implements MultiRegionsDisplayLayoutPicker.OnLayoutPositionSelectListener, MultiRegionsDisplayStatus.OnSelectLayoutListener {
    /**
     * The caller must supply all three keys; a missing string comes back null and a missing port
     * comes back 0 from Bundle.
     */
    public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayFragment.server_version";
    public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayFragment.server_address";
    public static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayFragment.server_port_number";
    /**
     * Used both when pushing the picker and in onConfigurationChanged to recognize it, so the two
     * uses must stay equal or the picker is no longer rebuilt.
     */
    private static final String MULTI_REGIONS_DISPLAY_LAYOUT_PICKER_BACK_STACK_NAME = "MultiRegionsDisplayLayoutPicker";
    /**
     * Lets a status fragment that the fragment manager restored be found again after recreation.
     */
    private static final String MULTI_REGIONS_DISPLAY_STATUS_FRAGMENT_TAG = "com.teltetix.exdisplay.activity.MultiRegionsDisplayStatus";
    private static final String TAG = "MultiRegionsDisplayFragment";

    /**
     * Set in onCreateView and cleared in onDestroyView; it is null outside that window.
     */
    private Client pigeonClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.multi_regions_display, container, false);
        Bundle arguments = getArguments();
        // Each acquisition here must be balanced by releasePigeonClient in onDestroyView.
        pigeonClient = Pigeon.createPigeonClient(arguments.getString(SERVER_VERSION_BUNDLE_KEY),
                arguments.getString(SERVER_ADDRESS_BUNDLE_KEY),
                arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Reattach the listener to the restored status fragment
            MultiRegionsDisplayStatus multiRegionsDisplayStatus = (MultiRegionsDisplayStatus) getFragmentManager().findFragmentByTag(MULTI_REGIONS_DISPLAY_STATUS_FRAGMENT_TAG);
            // The manager restores the status fragment but not its listener field, which isn't
            // kept in its arguments; without this reattachment, its select-layout button would
            // silently do nothing.
            if (multiRegionsDisplayStatus != null)
                multiRegionsDisplayStatus.setOnSelectLayoutListener(this);
        } else {
            // New instance: install the status fragment
            installStatusFragment(arguments.getString(SERVER_VERSION_BUNDLE_KEY), arguments.getString(SERVER_ADDRESS_BUNDLE_KEY), arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        // The stand-by image is sent unless the arguments hold false under "wantsStandByImage". It
        // is sent on every start, not only the first one.
        if (arguments.getBoolean("wantsStandByImage", true)) {
            Utils.sendRawJpegImageToServer(getResources(),
                    R.raw.start_quad_split,
                    arguments.getString(SERVER_VERSION_BUNDLE_KEY),
                    arguments.getString(SERVER_ADDRESS_BUNDLE_KEY),
                    arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        }
    }

    /**
     * Copies the server parameters under the status fragment's own key strings, which differ from
     * this fragment's keys. The listener is set before commit, and the tag allows the lookup in
     * onCreateView later.
     */
    private void installStatusFragment(String serverVersion, String serverAddress, int wifiDisplayPortNumber) {
        Bundle arguments = new Bundle();
        arguments.putString(MultiRegionsDisplayStatus.SERVER_VERSION_BUNDLE_KEY, serverVersion);
        arguments.putString(MultiRegionsDisplayStatus.SERVER_ADDRESS_BUNDLE_KEY, serverAddress);
        arguments.putInt(MultiRegionsDisplayStatus.SERVER_PORT_NUMBER_BUNDLE_KEY, wifiDisplayPortNumber);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        MultiRegionsDisplayStatus multiRegionsDisplayStatus = new MultiRegionsDisplayStatus();
        multiRegionsDisplayStatus.setArguments(arguments);
        multiRegionsDisplayStatus.setOnSelectLayoutListener(this);
        // Replaces without adding to the back stack, so the status fragment is the base screen
        // that the picker entries return to.
        t.replace(R.id.root, multiRegionsDisplayStatus, MULTI_REGIONS_DISPLAY_STATUS_FRAGMENT_TAG);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset mean the client is released at most once per acquisition.
        if (pigeonClient != null) {
            Pigeon.releasePigeonClient(pigeonClient);
            pigeonClient = null;
        }
    }

    @Override
    public void onLayoutPositionSelect(MultiRegionsDisplayLayoutPicker picker, int numberOfRegions, int position) {
        // Picking the single layout (1 region, position 1) also navigates back, and the streaming
        // request below is still sent afterwards.
        if ((numberOfRegions == 1) && (position == 1)) {
            getActivity().onBackPressed();
        }
        try {
            // Any exception from the request or the resend, whether checked or runtime, ends up in
            // the dialog below.
            Client.RequestResult result = pigeonClient.requestStreaming(numberOfRegions, position);
            Log.d(TAG, "requestStreaming(" + numberOfRegions + ", " + position + ") : " + result);
            resendImage();
        } catch (Exception e) {
            e.printStackTrace();
            // The title is the localized exception title followed by the class name, for example
            // "<title> - java.io.IOException".
            DialogFragment exceptionAlertDialogFragment = ExceptionAlertDialogFragment.newInstance(getString(R.string.title_exception_dialog) + " - " + e.getClass().getName(), e);
            exceptionAlertDialogFragment.show(getFragmentManager(), "ExceptionAlertDialogFragment");
        }
    }

    /**
     * Does nothing once the client has been released.
     */
    private void resendImage() throws IOException {
        if (pigeonClient != null) {
            pigeonClient.resendLastImage();
        }
    }

    @Override
    public void onSelectLayout(MultiRegionsDisplayStatus status) {
        invokeLayoutPicker();
    }

    /**
     * Each call builds a new picker and links it to this fragment. The named back stack entry
     * makes Back return to the status fragment and lets onConfigurationChanged recognize the
     * picker.
     */
    private void invokeLayoutPicker() {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        MultiRegionsDisplayLayoutPicker multiRegionsDisplayLayoutPicker = new MultiRegionsDisplayLayoutPicker();
        multiRegionsDisplayLayoutPicker.setOnLayoutPositionSelectListener(this);
        t.replace(R.id.root, multiRegionsDisplayLayoutPicker);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.addToBackStack(MULTI_REGIONS_DISPLAY_LAYOUT_PICKER_BACK_STACK_NAME);
        t.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        FragmentManager fragmentManager = getFragmentManager();
        // Only the topmost entry is checked. If the position picker is on top, its entry has no
        // name, so nothing is rebuilt.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry top = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            String name = top.getName();
            if ((name != null) && (name.equals(MULTI_REGIONS_DISPLAY_LAYOUT_PICKER_BACK_STACK_NAME))) {
                // Pops synchronously so that the removed picker is gone before a new one, inflated
                // under the new configuration, is pushed with the same name.
                fragmentManager.popBackStackImmediate();
                invokeLayoutPicker();
            }
        }
    }
}
