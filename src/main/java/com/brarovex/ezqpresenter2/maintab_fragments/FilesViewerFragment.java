/*
 * Shows one document or image viewer at a time inside its layout and passes sketch (drawing)
 * events between that viewer, a drawing-tool fragment and a listener. A public loadFile call picks
 * a viewer by file-name suffix, or opens a pager for a media list. It replaces whatever sits in
 * the root container and keeps the new viewer in sketchFragment, which every later sketch method
 * acts on. The listener given to setFilesViewerFragmentInterface must be set before sketch
 * toggling or sketch touch events arrive, because those paths call it directly. Until a file
 * loads, a placeholder image chosen by tab can be shown.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actions.gallery3d.data.MediaItem;
import com.teltetix.ezdisplay.activity.ExcelViewerFragment;
import com.teltetix.ezdisplay.activity.PdfViewerFragment;
import com.teltetix.ezdisplay.activity.PhotoPagerFragment;
import com.teltetix.ezdisplay.activity.PhotoViewerFragment;
import com.teltetix.ezdisplay.activity.PowerPointViewerFragment;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.activity.WordViewerFragment;
import com.teltetix.ezdisplay.view.SketchView;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.helper.Utils;

import java.util.ArrayList;

/**
 * Implements the three delegate interfaces so that each viewer it creates calls back into this
 * fragment, and so that the sketch view reports stroke begin and end here.
 */
public class FilesViewerFragment extends Fragment implements SketchFragment.SketchFragmentDelegate , SketchView.Delegate , PowerPointViewerFragment.PowerPointViewerDelegate {

    /**
     * Suffixes are tested with String.endsWith, so matching is case-sensitive: "talk.PPTX" or
     * "photo.jpeg" matches none of them.
     */
    private static final String FILE_TYPE_PPT = ".ppt";
    private static final String FILE_TYPE_PPTX = ".pptx";
    private static final String FILE_TYPE_PPS = ".pps";
    private static final String FILE_TYPE_GIF = ".gif";
    private static final String FILE_TYPE_PNG = ".png";
    private static final String FILE_TYPE_BMP = ".bmp";
    private static final String FILE_TYPE_JPEG = ".jpg";
    private static final String FILE_TYPE_PDF  = ".pdf";
    private static final String FILE_TYPE_DOC  = ".doc";
    private static final String FILE_TYPE_DOCX = ".docx";
    private static final String FILE_TYPE_XLS  = ".xls";
    private static final String FILE_TYPE_XLSX = ".xlsx";
    public static final String CONTENT_URI_BUNDLE_KEY = "content_uri";
    /**
     * Viewer most recently opened by a loadFile call. Every viewer type created here is assigned
     * to this field, so the sketch methods work on whichever one is shown. It is null until the
     * first file opens.
     */
    private SketchFragment sketchFragment;
    private View contentView;
    private RelativeLayout rootView;

    /**
     * Drawing-tool fragment, created once by onSketchEnabled and afterwards only detached and
     * re-attached.
     */
    private SketchDrawingToolFragment sketchDrawingTool;
    private ImageView defaultImage;
    /**
     * Zero hides the placeholder. A nonzero value is compared with the tab constants of
     * FilesMainFragment to pick its icon. A nonzero value that matches none of them shows the
     * placeholder with whatever drawable it already had.
     */
    private int tabDefaultImage;
    private RelativeLayout defaultImagePlace;

   /**
    * Interface definition for a callback to be invoked when sketch started
    */
    interface SketchActionInterface
    {
        /*
         * notify whether action Mode is started
         * @param true for sketch action Mode started
         * @param false for sketch action Mode finished
         */
        public void notifyOnSketchActionModeStart(boolean start);
        /*
        * called when sketch View's action startes
	    */
        public void onSketchBeginWithEvent();
        /*
        * called when sketch View's action finished
        */
        public void onSketchEndWithEvent();
    }

    /**
     * Receives sketch mode changes and stroke start and end. It must be set through
     * setFilesViewerFragmentInterface before onSketchClick or any sketch touch event.
     */
    SketchActionInterface sketchActionInterface;

    public void setFilesViewerFragmentInterface(SketchActionInterface sketchActionInterface)
    {
        this.sketchActionInterface = sketchActionInterface;
    }
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState){

        // Inflate the layout for this fragment

		contentView = inflater.inflate(R.layout.files_viewer_fragment , container , false);
		// Container that loaded viewers replace. It is looked up through getlayoutID, the same id
		// every transaction below targets.
		rootView = (RelativeLayout) contentView.findViewById(getlayoutID());
        defaultImage = (ImageView)contentView.findViewById(R.id.default_image);
        defaultImagePlace = (RelativeLayout)contentView.findViewById(R.id.default_image_place);

        // Applies any tab stored by setDefaultImage before the view existed. With the default
        // value 0, the placeholder is hidden.
        setDeaultImage();
        return contentView;
	}
    /*
     * return the id of the layout that hosts the viewer fragments.
     */
    public int getlayoutID() {

        return R.id.root_view;
    }

	/**
	 * Opens the viewer matching the name's suffix without adding a back-stack entry, then hides
	 * the placeholder. If no suffix matches, nothing opens and sketchFragment keeps the previous
	 * viewer, but the placeholder is still hidden. The uri is used only for images; other types
	 * receive the name as "file_path".
	 */
	public void loadFile(String filename, Uri uri){
		loadFile(this , filename , uri, false);
		setDefaultImage(0);
	}

    /**
     * Opens a pager over the media list positioned by index, then hides the placeholder. The
     * public overloads always pass false, so no back-stack entry is added.
     */
    public void loadFile(ArrayList<MediaItem> arrayList, int index, FilesMainFragment onPhotoPagerInterface){
        loadFile(this , arrayList , index, onPhotoPagerInterface, false);
        setDefaultImage(0);
    }
	/**
	 * Suffix checks run in order and stop at the first match. Images are opened from uri; every
	 * other type is opened from filename.
	 */
	private void loadFile(Fragment fragment, String filename, Uri uri, boolean addToBackStack){
		if(filename.endsWith(FILE_TYPE_DOC) || filename.endsWith(FILE_TYPE_DOCX)){
			openWordFile(fragment, filename, addToBackStack);
		}
		else if(filename.endsWith(FILE_TYPE_XLS) || filename.endsWith(FILE_TYPE_XLSX)){
			openExcelFile(fragment, filename, addToBackStack);
		}
		else if(filename.endsWith(FILE_TYPE_PPT) || filename.endsWith(FILE_TYPE_PPTX)
                || filename.endsWith(FILE_TYPE_PPS)){
			openPowerPointFile(fragment, filename, addToBackStack);
		}
		else if(filename.endsWith(FILE_TYPE_PDF)){
			openPdfFile(fragment, filename, addToBackStack);
		}
		else if(filename.endsWith(FILE_TYPE_JPEG) || filename.endsWith(FILE_TYPE_PNG) ||
                filename.endsWith(FILE_TYPE_GIF) || filename.endsWith(FILE_TYPE_BMP)){
			openPhotoFile(fragment, uri, addToBackStack);
		}
	}

    private void loadFile(Fragment fragment, ArrayList<MediaItem> arrayList, int index, FilesMainFragment onPhotoPagerInterface, boolean addToBackStack){

        openPhotoPager(fragment, arrayList, index, onPhotoPagerInterface, addToBackStack);
    }

    private void openPhotoPager(Fragment fragment, ArrayList<MediaItem> arrayList, int index, FilesMainFragment onPhotoPagerInterface, boolean addToBackStack){
        PhotoPagerFragment photoPagerFragment = new PhotoPagerFragment();
        photoPagerFragment.setDelegate(this);
        photoPagerFragment.setOnPhotoPagerInterface(onPhotoPagerInterface);
        // The Bundle copy constructor gives the pager this fragment's arguments, and the keys
        // added afterwards do not change this fragment's own Bundle.
        Bundle args = new Bundle(this.getArguments());
        args.putInt("index-hint", index);
        args.putBoolean("wantsStandByImage", false);
        photoPagerFragment.setArguments(args);
        photoPagerFragment.setMediaItems(arrayList);
        // Uses the manager that hosts the given fragment. Replace removes whatever viewer
        // currently occupies the root container.
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        transaction.replace(getlayoutID(), photoPagerFragment);
        if(addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // Stored right after commit, which is asynchronous, so sketch calls target this viewer
        // even before the transaction has run.
        sketchFragment = photoPagerFragment;
    }
	private void openPhotoFile(Fragment fragment, Uri uri, boolean addToBackStack){
		PhotoViewerFragment photoViewFragment = new PhotoViewerFragment();
		photoViewFragment.setDelegate(this);
		Bundle args = new Bundle(this.getArguments());
		// When the inherited arguments hold no value under this key, the root container is
		// switched to software layer rendering before the photo viewer is attached. Otherwise its
		// layer type is left unchanged.
		if(rootView != null && args.getString("com.teltetix.remote.WifiDisplayFragment.server_address") == null)
			rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		args.putParcelable(CONTENT_URI_BUNDLE_KEY , uri);
		args.putBoolean("show_open_file_menu_item", false);
        args.putBoolean("wantsStandByImage", false);
		photoViewFragment.setArguments(args);
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.replace(getlayoutID(), photoViewFragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		sketchFragment = photoViewFragment;
	}
	private void openPowerPointFile(Fragment fragment, String filename, boolean addToBackStack){
		PowerPointViewerFragment pptViewerFragment = new PowerPointViewerFragment();
		// Registered twice: once as the sketch delegate, and once through the viewer's own extra
		// delegate setter.
		pptViewerFragment.setDelegate(this);
        pptViewerFragment.setPowerPointViewerDelegate(this);
		Bundle args = new Bundle(this.getArguments());
		args.putString("file_path", filename);
        args.putBoolean("wantsStandByImage", false);
		pptViewerFragment.setArguments(args);
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.replace(getlayoutID(), pptViewerFragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		sketchFragment = pptViewerFragment;
	}
	/**
	 * Follows the same sequence as the other viewers: copied arguments plus "file_path", a replace
	 * into the root container, then the viewer is kept as sketchFragment.
	 */
	private void openWordFile(Fragment fragment, String filename, boolean addToBackStack){
		WordViewerFragment wordViewerFragment = new WordViewerFragment();
		wordViewerFragment.setDelegate(this);
		Bundle args = new Bundle(this.getArguments());
		args.putString("file_path", filename);
        args.putBoolean("wantsStandByImage", false);
		wordViewerFragment.setArguments(args);
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.replace(getlayoutID(), wordViewerFragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		sketchFragment = wordViewerFragment;		
	}
	private void openPdfFile(Fragment fragment, String filename, boolean addToBackStack){
		PdfViewerFragment pdfViewerFragment = new PdfViewerFragment();
		pdfViewerFragment.setDelegate(this);
		Bundle args = new Bundle(this.getArguments());
		args.putString("file_path", filename);
        args.putBoolean("wantsStandByImage", false);
		pdfViewerFragment.setArguments(args);
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.replace(getlayoutID(), pdfViewerFragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		sketchFragment = pdfViewerFragment;		
	}
	private void openExcelFile(Fragment fragment, String filename, boolean addToBackStack){
		ExcelViewerFragment excelViewerFragment = new ExcelViewerFragment();
		excelViewerFragment.setDelegate(this);
		Bundle args = new Bundle(this.getArguments());
		args.putString("file_path", filename);
        args.putBoolean("wantsStandByImage", false);
		excelViewerFragment.setArguments(args);
		FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
		transaction.replace(getlayoutID(), excelViewerFragment);
		if(addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
		sketchFragment = excelViewerFragment;		
	}
	
	/**
	 * Does nothing before any file has been loaded.
	 */
	public void sketchDisable(){
		if(sketchFragment != null){
			sketchFragment.disableSketch();
		}
	}

    /**
     * Flips sketching on the current viewer and reports the new state to the listener. It needs
     * both a loaded viewer and a listener.
     */
    public void onSketchClick()
    {
        if(sketchFragment.isSketchEnabled())
        {
            sketchFragment.disableSketch();
            sketchActionInterface.notifyOnSketchActionModeStart(false);
        }
        else
        {
            sketchFragment.enableSketch();
            sketchActionInterface.notifyOnSketchActionModeStart(true);
        }
    }

    /**
     * Asks the current viewer, so a file must have been loaded first.
     */
    public boolean isSketchEnabled(){
        return sketchFragment.isSketchEnabled();
    }

    /**
     * Can be called before onCreateView. The tab is stored then and applied once the layout is
     * inflated.
     */
    public void setDefaultImage(int tab){
        tabDefaultImage = tab;
        if(defaultImagePlace != null){
            setDeaultImage();
        }
    }

    /**
     * Example: a tab equal to FilesMainFragment.PHOTOTAB makes the placeholder visible with the
     * photo icon. A tab of 0 makes it INVISIBLE, which still reserves its layout space.
     */
    private void setDeaultImage(){
        if(tabDefaultImage == 0){
            defaultImagePlace.setVisibility(View.INVISIBLE) ;
        }else{
            defaultImagePlace.setVisibility(View.VISIBLE) ;
            if(tabDefaultImage == FilesMainFragment.DOCUMENTTAB){
                defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_default_document));
            }else if(tabDefaultImage == FilesMainFragment.PHOTOTAB){
                defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_default_photo));
            }
            else if(tabDefaultImage == FilesMainFragment.DROPBOXTAB){
                defaultImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_default_dropbox));
            }
        }
    }

    /**
     * Fixed answers to the viewer's delegate queries: the bottom page-switch button is wanted, the
     * viewer's own sketch menu is not, and scaling is not.
     */
    @Override
    public boolean wantsBottomPageSwitchButton() {
        return true;
    }

    @Override
    public boolean wantsSketchMenu() {
        return false;
    }

    @Override
    public void onSketchEnabled(SketchView view) {

        // The class name serves as the tag. A tool fragment already known to the manager is then
        // found and reused instead of being added a second time.
        String mTag = SketchDrawingToolFragment.class.getName();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if(sketchDrawingTool==null)
            sketchDrawingTool = (SketchDrawingToolFragment) getFragmentManager().findFragmentByTag(mTag);
        if (sketchDrawingTool == null) {
            // Created with no arguments and added into the sketchdrawingtool_place container under
            // the tag.
            sketchDrawingTool = (SketchDrawingToolFragment) Fragment.instantiate(
                    getActivity(), SketchDrawingToolFragment.class.getName(), null);
            ft.add(R.id.sketchdrawingtool_place, sketchDrawingTool, mTag);
        } else
            ft.attach(sketchDrawingTool);
        // Strokes on the sketch view now go to the tool, and begin and end touch events come back
        // to this fragment.
        view.setDrawingToolDelegate(sketchDrawingTool);
        view.setDelegate(this);
        ft.commit();
    }

    @Override
    public void onSketchDisabled() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detach rather than remove keeps the instance for the next onSketchEnabled. This relies
        // on onSketchEnabled having set sketchDrawingTool.
        ft.detach(sketchDrawingTool);
        ft.commit();
    }

    @Override
    public boolean wantsScale(){
		return false;
	}

    /**
     * Acts on the current viewer, so a file must be loaded first.
     */
    public void saveSketch(){
        sketchFragment.saveSketch();
    }

    public void cleanSketch(){
        sketchFragment.clearSketchView();
    }

    /**
     * Animates the tool view's Y offset from 0 to its height. showSketchDrawingTool runs the same
     * range backwards.
     */
    private void hideSketchDrawingTool(View view){
        Utils.hideshowViewSmoothlyY(view, 0, view.getHeight(), ANIMATION_DURATION);
    }

    private void showSketchDrawingTool(View view){
        Utils.hideshowViewSmoothlyY(view, view.getHeight(), 0, ANIMATION_DURATION);
    }

    private static final int ANIMATION_DURATION = 1000;
    @Override
    public void onSketchBeginWithEvent(SketchView view, MotionEvent event) {
        // Only ACTION_DOWN, the first finger touching, hides the tool, collapses its submenu and
        // notifies the listener. Moves and later pointers leave it unchanged.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            hideSketchDrawingTool(sketchDrawingTool.getView());
            sketchDrawingTool.setSubMenuGone();
            sketchActionInterface.onSketchBeginWithEvent();
        }
    }

    @Override
    public void onSketchEndWithEvent(SketchView view, MotionEvent event) {
        // The tool comes back only on the final ACTION_UP or a cancel, pairing with the hide in
        // onSketchBeginWithEvent.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            showSketchDrawingTool(sketchDrawingTool.getView());
            sketchActionInterface.onSketchEndWithEvent();
        }
    }



}
