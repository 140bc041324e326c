/*
 * Acts as a projector remote. Button presses, and long presses on three buttons, are sent as
 * numeric key codes to the projector object passed in the fragment's arguments, and a one-row list
 * shows that projector's model and address. onCreateView reads the projector before setupView
 * runs. setupView looks up every button and, only when a projector was supplied, fills the list
 * and attaches the listeners; without one, the buttons appear but do nothing. The options menu
 * offers a home item that closes the hosting activity.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltetix.falcon.Falcon;
import com.brarovex.ezqpresenter2.R;

import java.util.ArrayList;

public class GP20RemoteMainFragment extends Fragment {

    /**
     * Key codes passed unchanged to sendKey. Each button sends one of them on click, and the left,
     * right and OK buttons send a second one on long press.
     */
    private static final int UP = 10;
    private static final int DOWN = 11;
    private static final int LEFT = 12;
    private static final int RIGHT = 13;
    private static final int OK = 14;
    private static final int ESC = 15;
    private static final int AUTO = 31;
    private static final int POWER = 34;
    private static final int MENU = 35;
    private static final int MUTE = 36;
    private static final int SOUND_DOWN = 37;
    private static final int SOUND_UP = 38;
    private static final int HOME = 39;
    private static final int BLANK = 40;
    private static final int FORWARD = 41;
    private static final int BACKWARD = 42;

    /**
     * Argument key under which the caller stores the projector object. getArguments must return a
     * non-null Bundle, because onCreateView reads it directly.
     */
    private static final String PROJECTOR_INFO_BUNDLE_KEY = "projector_info";
    private ImageButton  btnUp, btnDown, btnLeft, btnRight, btnAuto, btnMute;
    private ImageButton  btnOk, btnMenu, btnHome, btnBack, btnSoundUp, btnSoundDown, btnPower;
    View view;
    private Falcon.ProjectorInfo projectorInfo;
    private ListView remoteListView;
    /**
     * Backing list for the adapter. setupView clears it before adding, so it holds at most one
     * entry even if the view is created again on the same fragment instance.
     */
    private ArrayList<RemoteInfo> remoteInfoList = new ArrayList<RemoteInfo>();
    private RelativeLayout listPlace;
    private RemoteInfo remoteInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Read before setupView, which uses it to decide whether the list is filled and the
        // listeners are attached.
        projectorInfo = getArguments().getParcelable(PROJECTOR_INFO_BUNDLE_KEY);

        view = inflater.inflate(R.layout.gp20_remotemain_fragment, null);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        setupView();
        return view;
    }

    private void setupView(){
        btnUp = (ImageButton)view.findViewById(R.id.keypad_up);
        btnLeft = (ImageButton)view.findViewById(R.id.keypad_left);
        btnRight = (ImageButton)view.findViewById(R.id.keypad_right);
        btnDown = (ImageButton)view.findViewById(R.id.keypad_down);
        btnMenu = (ImageButton)view.findViewById(R.id.keypad_menu);
        btnHome = (ImageButton)view.findViewById(R.id.keypad_home);
        btnOk = (ImageButton)view.findViewById(R.id.keypad_ok);
        btnBack = (ImageButton)view.findViewById(R.id.keypad_back);
        btnPower = (ImageButton)view.findViewById(R.id.keypad_power);
        btnAuto = (ImageButton)view.findViewById(R.id.keypad_auto);
        btnMute = (ImageButton)view.findViewById(R.id.keypad_mute);
        btnSoundUp = (ImageButton)view.findViewById(R.id.keypad_sound_up);
        btnSoundDown = (ImageButton)view.findViewById(R.id.keypad_sound_down);
        // The list, its visible container and every button listener exist only when a projector
        // was supplied. Otherwise projectorInfo stays null and no click reaches sendKey.
        if(projectorInfo!=null){
            RemoteInfoAdapter remoteInfoAdapter = new RemoteInfoAdapter();
            listPlace = (RelativeLayout)view.findViewById(R.id.list_place);
            listPlace.setVisibility(View.VISIBLE);
            remoteListView = (ListView)view.findViewById(R.id.remote_info);
            remoteInfo = new RemoteInfo();
            remoteInfo.model = projectorInfo.getModel();
            // Every "/" in the address's string form is removed, e.g. "/host" becomes "host".
            remoteInfo.ipAddress = projectorInfo.getAddress().toString().replace("/", "");
            // Clearing first keeps the list at a single row when the view is rebuilt.
            remoteInfoList.clear();
            remoteInfoList.add(remoteInfo);
            remoteListView.setAdapter(remoteInfoAdapter);
            setButtonClickListener();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.camera_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only HomeButton is handled here, and it ends the hosting activity. Other items fall
        // through to the default handling, which returns false unless overridden elsewhere.
        int id = item.getItemId();
        switch(id) {
            case R.id.HomeButton:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each click sends exactly one key code. It is called only from setupView after projectorInfo
     * was checked non-null, and the listeners rely on that.
     */
    private void setButtonClickListener(){
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(UP);
            }
        });

        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(DOWN);
            }
        });

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(LEFT);
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(RIGHT);
            }
        });

        btnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(AUTO);
            }
        });

        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                projectorInfo.sendKey(POWER);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(OK);
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(MUTE);
            }
        });

        btnSoundUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               projectorInfo.sendKey(SOUND_UP);
            }
        });

        btnSoundDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(SOUND_DOWN);
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(MENU);
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(HOME);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectorInfo.sendKey(ESC);
            }
        });

        // Long presses return true to consume the event, so the plain click listener on the same
        // button does not also send its key.
        btnLeft.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                projectorInfo.sendKey(BACKWARD);
                return true;
            }
        });

        btnRight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                projectorInfo.sendKey(FORWARD);
                return true;
            }
        });

        btnOk.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                projectorInfo.sendKey(BLANK);
                return true;
            }
        });
    }

    /**
     * One list row: the projector's model and its address text.
     */
    private class RemoteInfo{
        String model;
        String ipAddress;
    }
    /**
     * Adapter over remoteInfoList, which setupView fills before attaching it. getItem returns the
     * position itself rather than the RemoteInfo, so any caller must index remoteInfoList to get
     * the data.
     */
    private class RemoteInfoAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return remoteInfoList.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Viewholder viewholder;
            // A recycled row keeps its two TextViews in its tag, so findViewById runs only when a
            // row is first inflated.
            if(convertView==null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.remote_info_listitem, null);
                viewholder = new Viewholder();
                viewholder.model = (TextView)convertView.findViewById(R.id.model);
                viewholder.ipAddress = (TextView)convertView.findViewById(R.id.ip_address);
                convertView.setTag(viewholder);
            }else{
                viewholder = (Viewholder) convertView.getTag();
            }
            // Each value is prefixed with a label and tab characters; the IP line uses two tabs,
            // the model line one.
            viewholder.model.setText("Model:\t"+remoteInfoList.get(position).model);
            viewholder.ipAddress.setText("IP:\t\t"+remoteInfoList.get(position).ipAddress);
            return convertView;
        }
        private class Viewholder{
            TextView model;
            TextView ipAddress;
        }
    }
}
