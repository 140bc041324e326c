/*
 * Lists projectors found by the Falcon search singleton in a pull-to-refresh list. A search starts
 * on resume, on pull, and on each wifi network-state broadcast; each search clears the list, calls
 * Falcon.search, and ends the refresh indicator 3 seconds later. Results arrive through
 * falconSearchDidFindProjector, pass the delegate's filter, and go into a sorted TreeSet that the
 * adapter reads by position. Clicks forward the chosen ProjectorInfo to the
 * OnProjectorClickListener. The Falcon result listener is registered only between onResume and
 * onPause, when the search is also stopped.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.utils.Log;
import com.teltetix.utils.Reachability;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.Iterator;
import java.util.TreeSet;

public class MainListFragment extends ListFragment implements Falcon.SearchReultListener{
    protected static final String TAG = "MainListFragment";
    private MainListFragmentDelegate delegate;
    private boolean receiverWasRegistered;
    /**
     * Every wifi network-state change restarts the search, so results always belong to the current
     * network.
     */
    private BroadcastReceiver wifiConnectivityReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.d(TAG,"EXTRA_NETWORK_INFO :" + intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
                doSearch();
            }
        }
    };
    
    /**
     * Decides whether a discovered projector appears. With no delegate set, every projector is
     * listed.
     */
    public interface MainListFragmentDelegate{
        boolean shouldListProjector(Falcon.ProjectorInfo projectorInfo);
    }
    
    public interface OnProjectorClickListener{
        void onProjectorClick(MainListFragment mainListFragment, Falcon.ProjectorInfo projectorInfo);
    }
    
    /**
     * The TreeSet keeps projectors sorted and drops duplicates, using ProjectorInfo's ordering, so
     * ProjectorInfo must be Comparable or add throws ClassCastException. Row i shows the i-th
     * element in that order.
     */
    private TreeSet<Falcon.ProjectorInfo> projectors = new TreeSet<Falcon.ProjectorInfo>(); 

    private final BaseAdapter mainListAdaptor = new BaseAdapter() {

        @Override
        public int getCount() {
            return projectors.size();
        }

        @Override
        public Object getItem(int position) {
            return projectorAtIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not stay with a projector across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.main_list_item,parent,false);
            }
            Falcon.ProjectorInfo projectorInfo = projectorAtIndex(position);
            TextView textView = (TextView)convertView.findViewById(R.id.text1);
            // A null name shows as "Device", followed by the model in parentheses.
            textView.setText((projectorInfo.getName()!=null?projectorInfo.getName():"Device") + " (" + projectorInfo.getModel() + ")");
            textView = (TextView)convertView.findViewById(R.id.text2);
            StringBuilder sb = new StringBuilder();
            // The second line is the host address, followed by " v" and the OS version when it is
            // known.
            sb.append(projectorInfo.getAddress().getHostAddress());
            if(projectorInfo.getOsVerion() != null) {
                sb.append(" v"+ projectorInfo.getOsVerion());
            }
            textView.setText(sb.toString());
            return convertView;
        }
        
    };
    private PullToRefreshListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mainListAdaptor);
        // The flag records the registration so onDestroy unregisters only what was registered;
        // unregistering an unknown receiver throws IllegalArgumentException.
        getActivity().registerReceiver(wifiConnectivityReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        receiverWasRegistered = true;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(receiverWasRegistered) {
            receiverWasRegistered = false;
            getActivity().unregisterReceiver(wifiConnectivityReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before searching so this round's results are delivered.
        Falcon.getInstance().addSearchResultListener(this);
        doSearch();
    }

    private void doSearch() {
        // Searches only with a wifi connection or when this device is a wifi hotspot. Otherwise
        // the pull indicator is just stopped and the old list stays.
        if(Reachability.hasWifiConnection(getActivity()) || Reachability.isWifiApEnabled(getActivity())) { 
            // Old results are cleared and the empty list is shown first, so only projectors
            // answering this round appear.
            projectors.clear();
            mainListAdaptor.notifyDataSetChanged();
            if(listView != null)
                listView.prepareForRefresh();
            Falcon.getInstance().search();
            if(listView != null) {
                // After 3000 ms the refresh indicator ends whether or not anything was found. The
                // inner null check covers a view destroyed in the meantime, since onDestroyView
                // sets listView to null.
                listView.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (listView != null) {
                            mainListAdaptor.notifyDataSetChanged();
                            listView.onRefreshComplete();
                        }
                    }
                }, 3000);
            }
        }else{
           if(listView != null)
               listView.onRefreshComplete();
        }
    }
    
    @Override
    public void onPause() {
       super.onPause();
       // Stops result delivery and the search itself while the fragment is not in the foreground.
       Falcon.getInstance().removeSearchResultListener(this);
       Falcon.getInstance().stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,final ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.main_list, container, false);
        // Uses android.R.id.list so ListFragment adopts this pull-to-refresh view as its list.
        listView = (PullToRefreshListView)contentView.findViewById(android.R.id.list); 
        listView.setOnRefreshListener( new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                doSearch();
            }
        });
        return contentView;
    }


    /**
     * Walks the set's iterator to the index-th element, which costs O(n) per call. An out-of-range
     * index returns null.
     */
    public Falcon.ProjectorInfo projectorAtIndex(int index) {
        for(Iterator<Falcon.ProjectorInfo> iter = projectors.iterator(); iter.hasNext(); ) {
            Falcon.ProjectorInfo projectorInfo = iter.next();
            if(index==0)
                return projectorInfo;
            index--;
        }
        return null;
    }
    
    private OnProjectorClickListener onProjectorClickListener;
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are ignored while no listener is set.
        if(onProjectorClickListener != null) {
            onProjectorClickListener.onProjectorClick(this, (Falcon.ProjectorInfo)l.getItemAtPosition(position));
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    @Override
    public void falconSearchDidFindProjector(Falcon falcon, Falcon.ProjectorInfo projectorInfo) {
        if(delegate != null) {
           if(delegate.shouldListProjector(projectorInfo)) {
              projectors.add(projectorInfo);
           }
        }else{
            projectors.add(projectorInfo);
        }
        mainListAdaptor.notifyDataSetChanged();
    }

    public MainListFragmentDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MainListFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    public OnProjectorClickListener getOnProjectorClickListener() {
        return onProjectorClickListener;
    }

    public void setOnProjectorClickListener(OnProjectorClickListener onProjectorClickListener) {
        this.onProjectorClickListener = onProjectorClickListener;
    }
}
