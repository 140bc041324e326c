/*
 * Shows a six-button remote pad for a projector passed in the arguments as a parcelable
 * ProjectorInfo. Each button press gives a short vibration and then sends its key name through
 * sendKey. sendKey turns the name into the number given to projectorInfo.sendKey. View references
 * are dropped when the view is destroyed.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.falcon.Falcon;

public class RemoteControlFragment extends Fragment {

    public static final String PROJECTOR_INFO_BUNDLE_KEY = "projector_info";
    /**
     * Length in milliseconds of the vibration given as feedback on each press.
     */
    private static final int TIMEOUT_MS = 40;

    private Vibrator vibrator;

    private ImageButton keyUpButton;
    private ImageButton keyLeftButton;
    private ImageButton keyRightButton;
    private ImageButton keyDownButton;
    private ImageButton keyEnterButton;
    private ImageButton keyEscButton;

    /**
     * Read again from the arguments each time the view is made; every key press is sent through
     * it.
     */
    private Falcon.ProjectorInfo projectorInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        projectorInfo = getArguments().getParcelable(PROJECTOR_INFO_BUNDLE_KEY);

        View view = inflater.inflate(R.layout.remote_control, container, false);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        keyUpButton = (ImageButton) view.findViewById(R.id.btnUp);
        keyLeftButton = (ImageButton) view.findViewById(R.id.btnLeft);
        keyRightButton = (ImageButton) view.findViewById(R.id.btnRight);
        keyDownButton = (ImageButton) view.findViewById(R.id.btnDown);
        keyEnterButton = (ImageButton) view.findViewById(R.id.btnEnter);
        keyEscButton = (ImageButton) view.findViewById(R.id.btnEsc);

        // Each listener vibrates before it sends, so feedback comes even if sending is slow; its
        // key name must match one of the names in sendKey.
        View.OnClickListener mSendKeyUpListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("UP");
            }
        };

        View.OnClickListener mSendKeyLeftListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("LEFT");
            }
        };

        View.OnClickListener mSendKeyRightListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("RIGHT");
            }
        };

        View.OnClickListener mSendKeyDownListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("DOWN");
            }
        };

        View.OnClickListener mSendKeyEnterListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("ENTER");
            }
        };

        View.OnClickListener mSendKeyEscListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(TIMEOUT_MS);
                sendKey("ESC");
            }
        };


        keyUpButton.setOnClickListener(mSendKeyUpListener);
        keyLeftButton.setOnClickListener(mSendKeyLeftListener);
        keyRightButton.setOnClickListener(mSendKeyRightListener);
        keyDownButton.setOnClickListener(mSendKeyDownListener);
        keyEnterButton.setOnClickListener(mSendKeyEnterListener);
        keyEscButton.setOnClickListener(mSendKeyEscListener);

        return view;
    }

    // Maps a direction name to the projector's numeric key code.
    private void sendKey(String keyType) {
        // Names are compared without regard to case, and a name that matches none of the six sends
        // nothing.
        if (keyType.equalsIgnoreCase("UP")) {
            projectorInfo.sendKey(10);
        } else if (keyType.equalsIgnoreCase("DOWN")) {
            projectorInfo.sendKey(11);
        } else if (keyType.equalsIgnoreCase("LEFT")) {
            projectorInfo.sendKey(12);
        } else if (keyType.equalsIgnoreCase("RIGHT")) {
            projectorInfo.sendKey(13);
        } else if (keyType.equalsIgnoreCase("ENTER")) {
            projectorInfo.sendKey(14);
        } else if (keyType.equalsIgnoreCase("ESC")) {
            projectorInfo.sendKey(15);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the vibrator and button references so the fragment holds no views between views;
        // onCreateView binds them again.
        vibrator = null;

        keyUpButton = null;
        keyLeftButton = null;
        keyRightButton = null;
        keyDownButton = null;
        keyEnterButton = null;
        keyEscButton = null;
    }
}
