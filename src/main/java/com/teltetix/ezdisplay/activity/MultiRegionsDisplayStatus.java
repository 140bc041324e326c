/*
 * Shows the display's current region count and position, as "n-p" text and a matching image. It
 * refreshes at creation and on every remote start, stop or change notification. It gets its own
 * client from Pigeon using its arguments, registers as that client's notification listener, and
 * reads state through the same object cast to MultiRegionsDisplay. Its select-layout button
 * forwards to an OnSelectLayoutListener, and onDestroyView undoes the registration and releases
 * the client.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.pigeon.Client;
import com.teltetix.pigeon.MultiRegionsDisplay;
import com.teltetix.pigeon.Pigeon;

public class MultiRegionsDisplayStatus extends Fragment implements Client.OnNotificationListener {
    /**
     * These key strings differ from the host fragment's keys, so the host copies values across.
     */
    public static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayStatus.server_version";
    public static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayStatus.server_address";
    public static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.MultiRegionsDisplayStatus.server_port_number";
    /**
     * The same object as pigeonClient; the cast in onCreateView throws ClassCastException if the
     * client doesn't implement MultiRegionsDisplay.
     */
    private MultiRegionsDisplay multiRegionsDisplay;
    /**
     * Not saved with the fragment; the host reattaches it after a restore, and while it is null
     * the button click is ignored.
     */
    private OnSelectLayoutListener onSelectLayoutListener;
    // Fragment Status
    private Client pigeonClient;
    // User Interface
    private TextView statusTextView;
    private ImageView statusImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.multi_regions_display_status, container, false);
        Bundle arguments = getArguments();
        pigeonClient = Pigeon.createPigeonClient(arguments.getString(SERVER_VERSION_BUNDLE_KEY),
                arguments.getString(SERVER_ADDRESS_BUNDLE_KEY),
                arguments.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        // Matched by removeOnNotificationListener in onDestroyView, which runs before the client
        // is released.
        pigeonClient.addOnNotificationListener(this);
        multiRegionsDisplay = (MultiRegionsDisplay) pigeonClient;
        // User Interface
        statusTextView = (TextView) contentView.findViewById(R.id.statusTextView);
        statusImageView = (ImageView) contentView.findViewById(R.id.imageViewStatus);
        Button selectLayoutButton = (Button) contentView.findViewById(R.id.buttonSelectLayout);
        selectLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectLayoutListener != null)
                    onSelectLayoutListener.onSelectLayout(MultiRegionsDisplayStatus.this);
            }
        });
        // Shows the state the client holds at creation, before any notification arrives.
        updateDisplayStatus();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pigeonClient != null) {
            pigeonClient.removeOnNotificationListener(this);
            Pigeon.releasePigeonClient(pigeonClient);
            pigeonClient = null;
        }
    }

    /**
     * Posting to each view's queue lets this run from notification callbacks, and the values are
     * read when the runnables run, not when they are posted. For example, 4 regions at position 2
     * shows "4-2" and quad_4_2.
     */
    private void updateDisplayStatus() {
        statusTextView.post(new Runnable() {

            @Override
            public void run() {
                statusTextView.setText(String.format("%d-%d", multiRegionsDisplay.getNumberOfRegions(), multiRegionsDisplay.getPosition()));
            }
        });
        statusImageView.post(new Runnable() {
            @Override
            public void run() {
                statusImageView.setImageResource(getImageForStatus(multiRegionsDisplay.getNumberOfRegions(), multiRegionsDisplay.getPosition()));
            }
        });
    }

    /**
     * 0 regions maps to quad_0, and 1 region maps to quad_1_1 whatever the position. For 2 and 4
     * regions each valid position has its own image. Any other pair, for example (2, 3) or (3, 1),
     * returns 0.
     */
    private int getImageForStatus(int numberOfRegions, int position) {
        int imageResource = 0;
        if (numberOfRegions == 0) {
            imageResource = R.drawable.quad_0;
        } else if (numberOfRegions == 1) {
            imageResource = R.drawable.quad_1_1;
        } else if (numberOfRegions == 2) {
            switch (position) {
                case 1:
                    imageResource = R.drawable.quad_2_1;
                    break;
                case 2:
                    imageResource = R.drawable.quad_2_2;
                    break;
            }

        } else if (numberOfRegions == 4) {
            switch (position) {
                case 1:
                    imageResource = R.drawable.quad_4_1;
                    break;
                case 2:
                    imageResource = R.drawable.quad_4_2;
                    break;
                case 3:
                    imageResource = R.drawable.quad_4_3;
                    break;
                case 4:
                    imageResource = R.drawable.quad_4_4;
                    break;
            }
        }
        return imageResource;
    }

    @Override
    public void onRemoteRequestToStart(Client client, int numberOfWindows, int position) {
        updateDisplayStatus();
    }

    @Override
    public void onRemoteRequestToStop(Client client) {
        updateDisplayStatus();
    }

    @Override
    public void onRemoteRequestToChangePostion(Client client, int numberOfWindows, int position) {
        updateDisplayStatus();
    }

    @Override
    public void onRemoteRequestToDisconnect(Client client) {

    }

    public OnSelectLayoutListener getOnSelectLayoutListener() {
        return onSelectLayoutListener;
    }

    public void setOnSelectLayoutListener(OnSelectLayoutListener onSelectLayoutListener) {
        this.onSelectLayoutListener = onSelectLayoutListener;
    }

    public interface OnSelectLayoutListener {
        public void onSelectLayout(MultiRegionsDisplayStatus status);
    }

}
