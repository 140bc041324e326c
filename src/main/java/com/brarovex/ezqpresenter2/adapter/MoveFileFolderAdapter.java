/*
 * Shows a list of FolderCls rows, each with a name, an icon and a Next button, for picking a
 * destination folder. setList replaces the backing list and clears the selection, setActivate
 * marks one row, and getView draws that row as activated. Pressing a row's Next button passes that
 * folder's Id to the registered MoveFileFolderAdapterInterface, so the host can descend into it.
 */
package com.brarovex.ezqpresenter2.adapter;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.customclass.FolderCls;

import java.util.ArrayList;

public class MoveFileFolderAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<FolderCls> FolderList;
	/**
	 * Index of the highlighted row in FolderList, or -1 when none; the host reads it directly to
	 * choose the move target.
	 */
	public int selectedPosition = -1;
	
	MoveFileFolderAdapterInterface MFFadapterInterface;
    
    public void setMoveFileFolderAdapterInterface(MoveFileFolderAdapterInterface MFFadapterInterface) {
        this.MFFadapterInterface=MFFadapterInterface;}
	
	private boolean isDocument;

	public MoveFileFolderAdapter(Activity activity, boolean isDocument) {
		mInflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		this.isDocument = isDocument;
	}
	
	public void setActivate(int position){
		selectedPosition = position;
	}
	
	/**
	 * Resetting to -1 keeps an old index from pointing into a new list after navigation.
	 */
	public void setList(ArrayList<FolderCls> FolderList) {
		this.FolderList = FolderList;
		selectedPosition = -1;
	}

	@Override
	public int getCount() {
		// Reads FolderList directly, so setList has to run before the adapter is attached to a
		// ListView.
		return FolderList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the FolderCls; callers look folders up in their own
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public interface MoveFileFolderAdapterInterface{
    	void onNextClick(Integer id);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {         
            convertView = mInflater.inflate(R.layout.move_listitem, null);
            viewholder = new ViewHolder();
            viewholder.FileIcon = (ImageView)convertView.findViewById(R.id.FileIcon);
            viewholder.FolderName = (TextView)convertView.findViewById(R.id.FolderName);
            viewholder.Next = (ImageButton)convertView.findViewById(R.id.Next);
            convertView.setTag(viewholder);
        }
        else{
        	viewholder = (ViewHolder)convertView.getTag();
        }
		
		if(position == selectedPosition){
			convertView.setActivated(true);
		}
		else{
			convertView.setActivated(false);
		}
		
		// For document tables the icon's background is cleared; otherwise it stays as inflated.
		if (isDocument)
			viewholder.FileIcon.setBackground(null);
		
		viewholder.FolderName.setText(FolderList.get(position).Name);
		// A new listener per bind captures this row's position, so a recycled view never reports
		// the row it showed before.
		viewholder.Next.setOnClickListener(new NextFolderListener(position));
		
		return convertView;
	}
	
	class NextFolderListener implements View.OnClickListener{
    	private int position;
    	public NextFolderListener(int pos) {
    		position = pos;
		}
		@Override
		public void onClick(View v) {
			MFFadapterInterface.onNextClick(FolderList.get(position).Id);
		}
		
    }
	
	private class ViewHolder{
		ImageView FileIcon;
		TextView FolderName;
		ImageButton Next;
	}
	
	

}
