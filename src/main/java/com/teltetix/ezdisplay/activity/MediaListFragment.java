/*
 * Lists the local media files that the connected projector can stream, and opens a streaming
 * fragment when the user picks one. Only visible directories and files with extensions that
 * MediaStreamingFragment accepts are listed, and the list starts in the Movies folder when it
 * exists. File icons come from the gallery image cache. On a cache miss, an AsyncTask builds a
 * thumbnail, stores it in the cache and refreshes that file in the top list fragment; pending
 * tasks are kept per file and cancelled when the view is destroyed. Projector info read in
 * onCreate supplies the address, port and OS version used for streaming and for the stand-by
 * image.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.common.BitmapUtils;
import com.actions.gallery3d.data.BytesBufferPool;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.DecodeUtils;
import com.actions.gallery3d.data.ImageCacheService;
import com.actions.gallery3d.data.Log;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaObject;
import com.actions.gallery3d.data.Path;
import com.actions.gallery3d.util.ThreadPool;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.widget.FileListAdapter;
import com.teltetix.falcon.Falcon;

import java.io.File;
import java.util.HashMap;

/**
 * Local media list, let user select a media file to stream
 * 
 */
public class MediaListFragment extends FileListContainerFragment {

	final private static File MOVIES_DIRECTORY = new File(
			Environment.getExternalStorageDirectory(),
			Environment.DIRECTORY_MOVIES);
	final private static File DCIM_DIRECTORY = new File(
			Environment.getExternalStorageDirectory(),
			Environment.DIRECTORY_DCIM);
	final private static String TAG = "MediaListFragment";
	public static final String PROJECTOR_INFO_BUNDLE_KEY = "projector_info";

	
	/**
	 * Keyed by file so getIconForFile starts at most one thumbnail task per file. An entry is
	 * removed only when its task returns a bitmap, so a file whose thumbnail fails keeps its entry
	 * and is not retried until cancelAllTasks clears the map.
	 */
	private HashMap<File,LoadThumbnailTask> workingTasks = new HashMap<File, MediaListFragment.LoadThumbnailTask>();
	private Falcon.ProjectorInfo projectorInfo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The arguments must carry projector info under PROJECTOR_INFO_BUNDLE_KEY, because file
		// filtering, onStart and streaming all dereference it.
		projectorInfo=getArguments().getParcelable(PROJECTOR_INFO_BUNDLE_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v= inflater.inflate(R.layout.doc_viewer, container, false);
        initFragment();
        return v;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the thumbnail tasks and empties the map, so a recreated view requests its
		// thumbnails again.
		cancelAllTasks();
	}

	@Override
	public boolean shouldListFile(File file) {
		// Hidden entries are rejected before the directory check, so hidden folders are skipped
		// too. Whether audio extensions pass depends on the projector's audio streaming support.
		if(file.isHidden()){
			return false;
		}else if(file.isDirectory()){
			return true;
		}else{
			return MediaStreamingFragment.supportsFileExt(com.teltetix.utils.Utils.getFileExtension(file.getAbsolutePath()),projectorInfo.supportsAudioMediaStreaming());
		}
	}
	
	@Override
	protected String getDefaultFolder() {
		// Falls back to the parent's default folder when the Movies directory is missing.
		if(MOVIES_DIRECTORY.exists()){
			return MOVIES_DIRECTORY.getAbsolutePath();
		}else{
			return super.getDefaultFolder();
		}
	}
	
	private int getServerPort(){
		return projectorInfo.getWifiDisplayPortNumber();
	}

	

	private String getServerAddress(){
		return projectorInfo.getAddress().getHostAddress();
	}

	private String getServerVersion(){
		return projectorInfo.getOsVerion();
	}

	
	/**
	 * Passes the projector's version, address and port to a new streaming fragment and hides its
	 * open-file menu item. It then replaces the current container content and adds the change to
	 * the back stack, so Back returns to this list.
	 */
	private void invokeMediaStreamingWithUrl(Fragment fragment,String path){
		MediaStreamingFragment mediaStreamingFragment = new MediaStreamingFragment();
		Bundle extras = new Bundle();
		extras.putString("com.teltetix.remote.MediaStreamingFragment.server_version", getServerVersion());
		extras.putString("com.teltetix.remote.MediaStreamingFragment.server_address", getServerAddress());
		extras.putInt("com.teltetix.remote.MediaStreamingFragment.server_port_number", getServerPort());
		extras.putBoolean("show_open_file_menu_item", false);
		
		mediaStreamingFragment.setArguments(extras);
		mediaStreamingFragment.setMedia(path);

		// Add the fragment to the activity, pushing this transaction
		// on to the back stack.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(getFragmentContainerViewId(), mediaStreamingFragment);
		ft.addToBackStack(null);
		ft.commit();

	}

	@Override
	public void onClickFile(FileListFragment fragment, File file) {
		if(file.isDirectory()){
			super.onClickFile(fragment, file);
		}else{
			invokeMediaStreamingWithUrl(fragment, file.getAbsolutePath());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The stand-by image is sent unless the arguments explicitly set wantsStandByImage to
		// false; a missing key counts as true.
		if(getArguments().getBoolean("wantsStandByImage", true))
			Utils.sendRawJpegImageToServer(getResources(), R.raw.start_streaming_media, getServerVersion(), getServerAddress(), getServerPort());
	}

	@Override
	protected String getSharedPreferenceName() {
		// Uses the fully qualified class name, so this list keeps preferences separate from other
		// file lists.
		return MediaListFragment.class.getName();
	}
	
	private MediaItem getMediaItemFromUri(Uri uri){
		// Returns null when there is no data manager, no path for the URI, or the object found is
		// not a MediaItem.
		DataManager dm=((GalleryApp)((GalleryApp)getActivity().getApplication())).getDataManager();
		if(dm!=null){
			Path path=dm.findPathByUri(uri, null);
			if(path!=null){
				MediaObject mo=dm.getMediaObject(path);
				if(mo!=null && mo instanceof MediaItem){
					return (MediaItem)mo;
				}
			}
		}
		return null;
	}

	private MediaItem getMediaItemFromFile(File file){
		return getMediaItemFromUri(Uri.fromFile(file));
	}

	/**
	 * Looks up cached type 2 image bytes, keyed by the gallery item's path when one exists and
	 * otherwise by a path built from the absolute file name. A type of 2 decodes into the micro
	 * thumbnail pool and any other value into the thumbnail pool. The result is null on a cache
	 * miss or a failed decode. The borrowed buffer goes back to the pool in the finally block,
	 * even if an exception is thrown.
	 */
	private Bitmap getCacheForVideoFile(File file,int type){
		final GalleryApp app = ((GalleryApp)getActivity().getApplication());
	    ImageCacheService imageCacheService = app.getImageCacheService();
	    BitmapFactory.Options options=new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    BytesBufferPool.BytesBuffer buffer = MediaItem.getBytesBufferPool().get();
	    ThreadPool.JobContext jc=ThreadPool.JOB_CONTEXT_STUB;	
	    Bitmap bitmap=null;
	    try {
		    boolean found=false;
		    MediaItem item=getMediaItemFromFile(file);
		    if(item!=null)
		    	found = imageCacheService.getImageData(item.getPath(), 2, buffer);
		    else
		    	found = imageCacheService.getImageData(Path.fromString(file.getAbsolutePath()), 2, buffer);
		    if (jc.isCancelled()) return null;
		    if (found) {
		    	if(type==2)
		    		bitmap = DecodeUtils.decode(jc, buffer.data, buffer.offset,
		    			buffer.length, options, MediaItem.getMicroThumbPool());
		    	else
		    		bitmap = DecodeUtils.decode(jc, buffer.data, buffer.offset,
		    				buffer.length, options, MediaItem.getThumbPool());
		    	if (bitmap == null && !jc.isCancelled()) {
		    		Log.w(TAG, "decode cached failed ");		    		          
		    	}
		    }
	    } finally {
	            MediaItem.getBytesBufferPool().recycle(buffer);
	    }
		return bitmap;
	}

	/**
	 * Builds one file's thumbnail off the UI thread and writes its compressed bytes to the image
	 * cache, so a later icon lookup finds it.
	 */
	private class LoadThumbnailTask extends AsyncTask<File,Void,Bitmap>{
		/**
		 * Set on the background thread in getBitmap, then read in doInBackground and
		 * onPostExecute.
		 */
		private File file;

		@Override
		protected Bitmap doInBackground(File... arg0) {
			Bitmap bitmap=getBitmap(arg0);
			ImageCacheService service=null;
			// onDestroyView cancels the task before the fragment leaves its activity.
			if(isCancelled())
				return null;
			if(bitmap!=null)
				service=((GalleryApp)getActivity().getApplication()).getImageCacheService();
			if(bitmap!=null){
				byte data[]=BitmapUtils.compressToBytes(bitmap);
				if(isCancelled())
					return null;
				// Stores the bytes under the file-path key with type 2, which is the key
				// getCacheForVideoFile uses for files that are not gallery items.
				service.putImageData(Path.fromString(file.getAbsolutePath()), 2, data);
			}
			return bitmap;
		}
		
		private Bitmap getBitmap(File...arg0){
			if(isCancelled()) return null;
			this.file=arg0[0];
			MediaItem item=getMediaItemFromFile(file);
			if(item!=null){
				if(isCancelled()) return null;
				// Gallery items run their own type 2 image request synchronously; other files get
				// a video thumbnail made straight from the file.
				Bitmap bitmap=(Bitmap)item.requestImage(2).run(ThreadPool.JOB_CONTEXT_STUB);
				if(bitmap!=null)
					return bitmap;
			}else{
				if(isCancelled()) return null;
				return BitmapUtils.createVideoThumbnail(file.getAbsolutePath());
			}
			// Reached only when the gallery item's request returned null.
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Only a successful result refreshes the file's row in the current top fragment and
			// releases its task entry. A cancelled task does not reach onPostExecute.
			if(result!=null){
				FileListFragment fragment=(FileListFragment) getTopFragment();
				fragment.updateFile(file);
				workingTasks.remove(file);
			}
		}
	}
	
	private void cancelAllTasks(){
		for(LoadThumbnailTask task:workingTasks.values()){
			// Passing true lets the running background work be interrupted.
			task.cancel(true);
		}
		workingTasks.clear();
	}
	
	@Override
	public Drawable getIconForFile(FileListAdapter adapter, File file) {
		BitmapDrawable icon=null;
		// Returns null for directories, and also for files whose thumbnail is not yet cached.
		if(!file.isDirectory()){
			Bitmap bitmap=getCacheForVideoFile(file, 2);
			if(bitmap!=null){
				icon=new BitmapDrawable(getResources(), bitmap);
			}else{
				// No cached thumbnail yet: generate it in the background once per file
				if(!workingTasks.containsKey(file)){
					LoadThumbnailTask task=new LoadThumbnailTask();
					workingTasks.put(file, task);
					task.execute(file);
				}
			}
		}
		return icon;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The camera-folder menu is shown only when the DCIM directory exists.
		if(DCIM_DIRECTORY.exists())
			inflater.inflate(R.menu.media_list, menu);
		
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.camera_folder){
			// Opens DCIM/Camera when it exists, and DCIM itself otherwise.
			File f=new File(DCIM_DIRECTORY,"Camera");
			if(f.exists()){
				openFolder(f.getAbsolutePath());
			}else
				openFolder(DCIM_DIRECTORY.getAbsolutePath());
			
			return true;
		}else
			return false;
	}
	
}
