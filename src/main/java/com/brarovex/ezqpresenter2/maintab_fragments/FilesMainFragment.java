/*
 * Hosts a three-tab file browser (documents, photos, Dropbox) beside one shared viewer fragment.
 * It swaps the list fragments in the list area and acts as the listener for each list. Clicks in a
 * list go through onDocClick, onPhotoClick or onDropboxItemClick into loadFile, which remembers
 * the last file per tab, hands it to the viewer and shows the fullscreen and sketch menu items.
 * lastTab, the per-tab last-file fields and needToReload are shared state: a tab switch or view
 * teardown sets needToReload so attachTab reloads the remembered file, and every loadFile clears
 * it. Fullscreen hides the list pane and shows a fake action bar holding the sketch controls.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actions.gallery3d.data.MediaItem;
import com.teltetix.ezdisplay.activity.GalleryPickerActivity;
import com.teltetix.ezdisplay.activity.PhotoPagerFragment;
import com.brarovex.ezqpresenter2.R;
import com.brarovex.ezqpresenter2.dialogs.CreateFolderDialogFragment;
import com.brarovex.ezqpresenter2.helper.Utils;

import java.util.ArrayList;

public class FilesMainFragment extends Fragment implements
		CreateFolderDialogFragment.OnCreateFolderDialogInterface,
		FilesPhotoListFragment.PhotoListInterface, FilesDocumentListFragment.DocListInterface,
		FilesDropboxListFragment.DropboxListInterface,
		FilesViewerFragment.SketchActionInterface, FilesPhotoListFragment.PhotoListActionModeNotify,
		FilesDocumentListFragment.DocListActionModeNotify, PhotoPagerFragment.OnPhotoChangeListener {
	/**
	 * Tab ids. They are also the viewer's default-image key, and PHOTOTAB is the gallery picker's
	 * request code. Zero is unused, so an unset lastTab can be detected.
	 */
	public static final int DOCUMENTTAB = 1;
	public static final int PHOTOTAB = 2;
	public static final int DROPBOXTAB = 3;
	public static final String CONTENT_URI_BUNDLE_KEY = "content_uri";
	private static final String LASTTABTAG = "lastTab";
	private static final String LASTFILETAG = "lastfile";
	private static final int ANIMATION_DURATION = 500;
	
	/**
	 * Currently shown tab. It is 0 until onCreateView assigns the saved value or DOCUMENTTAB.
	 */
	private int lastTab;
	/**
	 * Name of the file last loaded into the viewer from any tab. The sketch button acts only when
	 * this is non-empty.
	 */
	private String lastFile = "";
	/**
	 * Per-tab remembered paths. Empty means nothing was opened, so attachTab shows that tab's
	 * default image instead.
	 */
	private String lastDocumentFile = "";
	private String lastDropboxFile = "";
	/**
	 * Index of the last opened photo in lastMediaList, or -1 for none.
	 */
	private int lastKeyIndex = -1;
	/**
	 * Set on a tab change or view teardown, so that attachTab reloads the remembered file into the
	 * viewer. Each loadFile clears it.
	 */
	private boolean needToReload = false;
	/**
	 * Items last passed to the viewer for photos. This is null once the photo list reports no
	 * position.
	 */
	private ArrayList<MediaItem> lastMediaList;
	// tag names
	
	private static final String DOCUMENTLISTFRAGMENTCLASS = FilesDocumentListFragment.class.getName();
	/**
	 * Class names double as FragmentManager tags, so attachTab can find a list the manager already
	 * holds.
	 */
	private static final String PHOTOLISTFRAGMENTCLASS = FilesPhotoListFragment.class.getName();
	private static final String DROPBOXLISTFRAGMENTCLASS = FilesDropboxListFragment.class.getName();
	// Views
	private Button documentTabButton;
	private Button photoTabButton;
	private Button dropboxTabButton;
	private LinearLayout tabButtonPlace;
	private LinearLayout leftSplit;
	private RelativeLayout fakeActionBar;
	private Button fSaveButton;
	private Button fCleanButton;
	private Button fCancelButton;
	private ImageButton fSketchButton;
	// fragments
	private FilesDocumentListFragment filesDocumentListFragment;
	private FilesPhotoListFragment filesPhotoListFragment;
	private FilesDropboxListFragment filesDropboxListFragment;
	private FilesViewerFragment filesViewerFragment;
	// Menu
	private MenuItem fullScrnItem;
	private MenuItem SketchItem;

	// for Custom handler postDelay
	private int handlerCount = 0;
	/**
	 * True while the list pane is hidden and the fake bar is shown. setFullScreen receives this
	 * value and switches to the opposite state.
	 */
	private boolean isFullScreen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.files_main_fragment,
				container, false);
		setHasOptionsMenu(true);
		// Keeps the previous tab when the view is recreated, or the saved one when the activity
		// is. Only the first creation defaults to documents.
		if (savedInstanceState != null)
			lastTab = savedInstanceState.getInt(LASTTABTAG, lastTab);
		if (lastTab == 0)
			lastTab = DOCUMENTTAB;
		// setupViews also creates the viewer, which attachTab in onResume calls into.
		setupViews(rootView);
		return rootView;
	}

	private void setupViews(View view) {
		// findViews
		leftSplit = (LinearLayout) view.findViewById(R.id.left_split);
		tabButtonPlace = (LinearLayout) view.findViewById(R.id.tab_button_place);
		fakeActionBar = (RelativeLayout) view.findViewById(R.id.fake_actionbar);
		documentTabButton = (Button) view.findViewById(R.id.Document);
		photoTabButton = (Button) view.findViewById(R.id.Photo);
		dropboxTabButton = (Button) view.findViewById(R.id.Dropbox);
		fCancelButton = (Button) view.findViewById(R.id.f_cancel);
		fSaveButton = (Button) view.findViewById(R.id.f_save);
		fCleanButton = (Button) view.findViewById(R.id.f_clean);
		fSketchButton = (ImageButton) view.findViewById(R.id.f_sketch);
		// setOnClickListener
		fCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves sketch mode first if it is on. Otherwise, passing the current flag
				// makes setFullScreen switch to the other state.
				if (filesViewerFragment.isSketchEnabled())
					filesViewerFragment.onSketchClick();
				else
					setFullScreen(isFullScreen);
			}
		});

		fSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filesViewerFragment.saveSketch();
			}
		});
		
		fCleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filesViewerFragment.cleanSketch();
			}
		});
		
		fSketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sketch needs a loaded file, and lastFile stays empty until a loadFile call.
				if (!lastFile.isEmpty())
				onSketch();
			}
		});

		documentTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabFragment(DOCUMENTTAB);
				// After a switch, the menu items follow whether the new tab has a file open.
				setSkecthFullscren();
			}
		});
		photoTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabFragment(PHOTOTAB);
				setSkecthFullscren();
			}
		});

		dropboxTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabFragment(DROPBOXTAB);
				setSkecthFullscren();
			}
		});
		// A new viewer is built each time the view is created, before any tab is attached.
		setViewer();
	}

	private void setTabFragment(int currentTab) {
		// Does nothing if the tab is already shown. Otherwise needToReload is set first, so
		// attachTab reloads the new tab's last file. The old list is then detached in its own
		// transaction.
		if (currentTab != lastTab) {
			needToReload = true;
			detachTab(lastTab);
			attachTab(currentTab);
			HighLightTab(currentTab);
			lastTab = currentTab;
		}
	}

	/**
	 * Replaces the content area with a fresh viewer. The server version and address are copied
	 * from this fragment's arguments and the port is fixed at 2425. getArguments() must be
	 * non-null here, or the getString calls throw.
	 */
	private void setViewer() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// pass value
		Bundle bundle = new Bundle();
		bundle.putString(
				"com.teltetix.remote.WifiDisplayFragment.server_version",
				getArguments()
						.getString(
								"com.teltetix.remote.WifiDisplayFragment.server_version"));
		bundle.putString(
				"com.teltetix.remote.WifiDisplayFragment.server_address",
				getArguments()
						.getString(
								"com.teltetix.remote.WifiDisplayFragment.server_address"));
		bundle.putInt(
				"com.teltetix.remote.WifiDisplayFragment.server_port_number",
				2425);
		filesViewerFragment = (FilesViewerFragment) Fragment.instantiate(
				getActivity(), FilesViewerFragment.class.getName(), bundle);
		ft.replace(R.id.contentPlace, filesViewerFragment, "filesViewerFragment");
		ft.commit();

	}

	/**
	 * Shows one tab's list in a single transaction and then brings the viewer in line. If the tab
	 * has a remembered file and needToReload is set, that file is reloaded. If it has none, the
	 * viewer shows the tab's default image. If it has a file but needToReload is false, the viewer
	 * is left as is.
	 */
	private void attachTab(int currentTab) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		switch (currentTab) {
		case DOCUMENTTAB:
			// Uses the held reference, then a lookup by tag, and only then a new instance.
			// Found fragments are reattached. Both get the listeners, which a restored one lacks.
			if (filesDocumentListFragment == null)
				filesDocumentListFragment = (FilesDocumentListFragment) getFragmentManager()
						.findFragmentByTag(DOCUMENTLISTFRAGMENTCLASS);
			if (filesDocumentListFragment == null) {
				filesDocumentListFragment = (FilesDocumentListFragment) Fragment
						.instantiate(getActivity(),
								DOCUMENTLISTFRAGMENTCLASS, null);
				ft.add(R.id.listPlace, filesDocumentListFragment,
						DOCUMENTLISTFRAGMENTCLASS);
			} else
				ft.attach(filesDocumentListFragment);
			filesDocumentListFragment.setDocListInterface(this);
			filesDocumentListFragment.setDocListActionModeNotify(this);

			if (!lastDocumentFile.isEmpty()) {
				if (needToReload) {
					loadFile(lastDocumentFile,null);
				}
			} else
				filesViewerFragment.setDefaultImage(DOCUMENTTAB);
			break;
		case PHOTOTAB:
			if (filesPhotoListFragment == null)
				filesPhotoListFragment = (FilesPhotoListFragment) getFragmentManager()
						.findFragmentByTag(PHOTOLISTFRAGMENTCLASS);
			if (filesPhotoListFragment == null) {
				filesPhotoListFragment = (FilesPhotoListFragment) Fragment
						.instantiate(getActivity(),
								PHOTOLISTFRAGMENTCLASS, null);
				ft.add(R.id.listPlace, filesPhotoListFragment,
						PHOTOLISTFRAGMENTCLASS);
			} else
				ft.attach(filesPhotoListFragment);
			filesPhotoListFragment.setPhotoListInterface(this);
			filesPhotoListFragment.setPhotoListActionModeNotify(this);

			// Photo state is keyed on lastKeyIndex rather than a path, and lastMediaList supplies
			// the items to reload.
			if (lastKeyIndex != -1) {
				if (needToReload) {
					loadFile(lastMediaList, lastKeyIndex);
				}
			} else
				filesViewerFragment.setDefaultImage(PHOTOTAB);
			break;
		case DROPBOXTAB:
			if (filesDropboxListFragment == null)
				filesDropboxListFragment = (FilesDropboxListFragment) getFragmentManager()
						.findFragmentByTag(DROPBOXLISTFRAGMENTCLASS);
			if (filesDropboxListFragment == null) {

				// putBoolean writes into this fragment's own arguments, which are then given to
				// the Dropbox list with the stand-by image turned off.
				Bundle bundle = getArguments();
				bundle.putBoolean("wantsStandByImage", false);
				filesDropboxListFragment = (FilesDropboxListFragment) Fragment
						.instantiate(getActivity(),
								DROPBOXLISTFRAGMENTCLASS, bundle);
				ft.add(R.id.listPlace, filesDropboxListFragment,
						DROPBOXLISTFRAGMENTCLASS);
			} else
				ft.attach(filesDropboxListFragment);
			filesDropboxListFragment.setDropboxListInterface(this);

			if (!lastDropboxFile.isEmpty()) {
				if (needToReload) {
					loadFile(lastDropboxFile, null);
				}
			} else
				filesViewerFragment.setDefaultImage(DROPBOXTAB);
			break;
		}
		ft.commit();
	}

	/**
	 * Detaches the given tab's list in its own transaction, unless it is already detached. It
	 * dereferences the held field, so that tab must have been attached earlier in this instance.
	 */
	private void detachTab(int currentTab) {
		switch (currentTab) {
		case DOCUMENTTAB:
			if (!filesDocumentListFragment.isDetached()) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.detach(filesDocumentListFragment);
				ft.commit();
			}
			break;
		case PHOTOTAB:
			if (!filesPhotoListFragment.isDetached()) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.detach(filesPhotoListFragment);
				ft.commit();
			}
			break;
		case DROPBOXTAB:
			if (!filesDropboxListFragment.isDetached()) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.detach(filesDropboxListFragment);
				ft.commit();
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.files_main_menu, menu);
		// Relies on the order of the inflated menu: item 0 is fullscreen and item 1 is sketch.
		fullScrnItem = menu.getItem(0);
		SketchItem = menu.getItem(1);
		// Sets their visibility for the current tab straight away.
		setSkecthFullscren();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.HomeButton:
			getActivity().onBackPressed();
			return true;
		case R.id.FullScreen:
			// Fullscreen and sketch act only when the current tab has something open. For photos,
			// that means a non-null lastMediaList.
			if ((lastTab == DOCUMENTTAB && !lastDocumentFile.isEmpty())
					|| (lastTab == PHOTOTAB && lastMediaList != null)
					|| (lastTab == DROPBOXTAB && !lastDropboxFile.isEmpty()))
				setFullScreen(isFullScreen);
			return true;
		case R.id.Skecth:
			if ((lastTab == DOCUMENTTAB && !lastDocumentFile.isEmpty())
					|| (lastTab == PHOTOTAB && lastMediaList != null)
					|| (lastTab == DROPBOXTAB && !lastDropboxFile.isEmpty()))
				onSketch();
			return true;
		case R.id.AddFile:
			AddFileClick();
			return true;
		case R.id.AddFolder:
			// The folder dialog opens only for documents and photos. Its result arrives in
			// CreateFolderClick.
			if (lastTab != DROPBOXTAB) {
				DialogFragment newFragment = new CreateFolderDialogFragment();
				((CreateFolderDialogFragment) newFragment)
						.setOnCreateFolderDialog(this);
				newFragment.show(getFragmentManager(), null);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Registers this fragment for the viewer's sketch callbacks before toggling sketch. This lets
	 * notifyOnSketchActionModeStart and the begin and end events reach this class.
	 */
	private void onSketch() {
			filesViewerFragment
					.setFilesViewerFragmentInterface((FilesViewerFragment.SketchActionInterface) this);
			filesViewerFragment.onSketchClick();
	}

	@Override
	public void notifyOnSketchActionModeStart(boolean onSketchStart) {
		if (onSketchStart) {
			if (!isFullScreen)
				setFullScreen(isFullScreen);
			fSketchButton.setVisibility(View.GONE);
			fSaveButton.setVisibility(View.VISIBLE);
			fCleanButton.setVisibility(View.VISIBLE);
		} else {
			setFullScreen(isFullScreen);
			filesViewerFragment.sketchDisable();
		}
	}

	@SuppressLint("InlinedApi")
	private void setFullScreen(boolean isFullScreen) {
		if (!isFullScreen) {
			leftSplit.setVisibility(View.GONE);
			fakeActionBar.setVisibility(View.VISIBLE);
			fSketchButton.setVisibility(View.VISIBLE);
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getActionBar().hide();
			this.isFullScreen = true;
		} else {
			leftSplit.setVisibility(View.VISIBLE);
			fSaveButton.setVisibility(View.GONE);
			fCleanButton.setVisibility(View.GONE);
			fakeActionBar.setVisibility(View.GONE);
			// Drops any slide animation left by the sketch begin and end events.
			fakeActionBar.clearAnimation();
			fSketchButton.setVisibility(View.GONE);
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getActionBar().show();
			this.isFullScreen = false;
		}
	}

	@Override
	public void onSketchBeginWithEvent() {
		// While drawing, the fake bar slides up by its own height. onSketchEndWithEvent slides it
		// back to 0 over the same 500 ms.
		Utils.hideshowViewSmoothlyY(fakeActionBar, 0, -fakeActionBar.getHeight(), ANIMATION_DURATION);
	}

	@Override
	public void onSketchEndWithEvent() {
		Utils.hideshowViewSmoothlyY(fakeActionBar, -fakeActionBar.getHeight(),0, ANIMATION_DURATION);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onResume() {
		super.onResume();
        // Each resume reattaches the current tab's list. attachTab reloads a file only if
        // needToReload is set.
        attachTab(lastTab);
        HighLightTab(lastTab);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next view gets a new viewer from setViewer, so the remembered file must be loaded
		// into it again.
		needToReload = true;
		// Once the activity's state is saved, the manager keeps the lists as they are.
		if (!getFragmentManager().isStateSaved())
			detachTab(lastTab);
	}

	@Override
	public void CreateFolderClick(String FolderName) {
		switch (lastTab) {
		case DOCUMENTTAB:
			filesDocumentListFragment.AddFolder(FolderName);
			break;
		case PHOTOTAB:
			filesPhotoListFragment.AddFolder(FolderName);
			break;
		case DROPBOXTAB:
			// nothing
			break;
		}
	}

	/**
	 * Documents add through their own list. Photos open the gallery picker with PHOTOTAB as the
	 * request code, and the result comes back in onActivityResult.
	 */
	public void AddFileClick() {
		switch (lastTab) {
		case DOCUMENTTAB:
			filesDocumentListFragment.AddFile();
			break;
		case PHOTOTAB:
					Intent intent = new Intent(getActivity(),
							GalleryPickerActivity.class);
					startActivityForResult(intent, PHOTOTAB);
			break;
		case DROPBOXTAB:
			// nothing
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result is handled as a gallery pick, whatever the request code. The photo list
		// receives the data, and the viewer is then synced to the list's position.
		if (resultCode == Activity.RESULT_OK) {
			filesPhotoListFragment.AddFile(data);
			syncPhotoList();
		}
	}

	// from FilesPhotoListFragment PhotoList ListInterface
	@Override
	public void onPhotoClick(ArrayList<MediaItem> mediaItems, int keyIndex) {
		// Remembered before loading, so attachTab can reload this index after a tab switch.
		lastKeyIndex = keyIndex;
		loadFile(mediaItems, keyIndex);
	}

	@Override
	public void onPhotoFolderClick() {
		// nothing
	}

	@Override
	public void onPhotoDelete() {
		// Delete, move and rename all re-read the list's position. The viewer then shows the
		// reported file or the default image.
		syncPhotoList();
	}

	@Override
	public void onPhotoMove() {
		syncPhotoList();
	}

	@Override
	public void onPhotoRename() {
		syncPhotoList();
	}

	// from FilesDocumentListFragment DocList Interface
	@Override
	public void onDocClick(Uri uri) {
		// The viewer gets both the resolved path and the Uri, but only the path is remembered.
		// Reloads in attachTab pass a null Uri.
		String fileName = com.teltetix.utils.Utils.getRealPathFromURI(
				getActivity(), uri);
		lastDocumentFile = fileName;
		loadFile(fileName,uri);
	}

	@Override
	public void onDocFolderClick() {
	}

	@Override
	public void onDocDelete() {
		synchDocList();
	}

	@Override
	public void onDocMove() {
		synchDocList();
	}
	/**
	 * Handles only the case where no file is left. A negative position shows the default image and
	 * forgets the document. A non-negative position leaves the viewer unchanged, unlike
	 * syncPhotoList.
	 */
	private void synchDocList(){
		int lastFilePosition = filesDocumentListFragment.getLastFilePosition();
		if (lastFilePosition < 0) {
			filesViewerFragment.setDefaultImage(lastTab);
			lastDocumentFile="";
			setSkecthFullscrenInvisible();
		}
	}

	private void syncPhotoList(){
		int lastFilePosition = filesPhotoListFragment.getLastFilePosition();
		// Reloads from the list's current items at the position it reports, and remembers that
		// position. A negative position resets the photo state.
		if (lastFilePosition >= 0) {
			lastKeyIndex = lastFilePosition;
			loadFile(
					filesPhotoListFragment.createMediaItemList(),
					lastFilePosition);
		} else {
			// show defaultimage
			filesViewerFragment.setDefaultImage(lastTab);
			lastKeyIndex=-1;
			lastMediaList = null;
			setSkecthFullscrenInvisible();
		}
	}
	// from FilesDropboxListFragment DropboxList Interface
	@Override
	public void onDropboxItemClick(Uri filePath) {
		// The chained assignment stores the resolved path in lastDropboxFile and also loads it.
		String fileName = lastDropboxFile = com.teltetix.utils.Utils.getRealPathFromURI(
				getActivity(), filePath);
		loadFile(fileName, filePath);
	}

	/**
	 * Common end of every path-based load. It clears needToReload so attachTab won't repeat the
	 * load, records lastFile for the sketch button, and shows the fullscreen and sketch items.
	 */
	private void loadFile(String filename,Uri uri) {
		needToReload = false;
		lastFile = filename;
		filesViewerFragment.loadFile(filename,uri);
		setSkecthFullscrenVisible();
	}

	private void loadFile(ArrayList<MediaItem> mediaItems,
			int index) {
		needToReload = false;
		// A copy is kept for reloads, while the viewer gets the caller's list. index must be in
		// range: a 3-item list accepts 0 to 2, and anything else makes get throw.
		lastMediaList = new ArrayList<MediaItem>(mediaItems);
		lastFile = lastMediaList.get(index).getName();
		filesViewerFragment.loadFile(mediaItems, index, this);
		setSkecthFullscrenVisible();
	}

	/**
	 * Selects only the given tab's button. An unknown id changes nothing.
	 */
	private void HighLightTab(int position) {
		switch (position) {

		case DOCUMENTTAB:
			documentTabButton.setSelected(true);
			photoTabButton.setSelected(false);
			dropboxTabButton.setSelected(false);
			break;
		case PHOTOTAB:
			documentTabButton.setSelected(false);
			photoTabButton.setSelected(true);
			dropboxTabButton.setSelected(false);
			break;

		case DROPBOXTAB:
			documentTabButton.setSelected(false);
			photoTabButton.setSelected(false);
			dropboxTabButton.setSelected(true);
			break;
		}
	}

	/**
	 * Returns the current tab's list. This can be null if that tab was never attached in this
	 * instance.
	 */
	public Fragment getFilesTabFragment() {
		switch (lastTab) {
		case DOCUMENTTAB:
			return filesDocumentListFragment;
		case PHOTOTAB:
			return filesPhotoListFragment;
		case DROPBOXTAB:
			return filesDropboxListFragment;
		}
		return null;
	}

	/**
	 * For Dropbox, and any other id, the items are always shown, even with nothing opened. The
	 * FullScreen and Skecth handlers still check lastDropboxFile.
	 */
	private void setSkecthFullscren() {
		if (lastTab == DOCUMENTTAB) {
			if (lastDocumentFile.isEmpty())
				setSkecthFullscrenInvisible();
			else
				setSkecthFullscrenVisible();
		} else if (lastTab == PHOTOTAB) {
			if (lastKeyIndex == -1 || lastMediaList == null)
				setSkecthFullscrenInvisible();
			else
				setSkecthFullscrenVisible();
		} else {
			setSkecthFullscrenVisible();
		}
	}

	private void setSkecthFullscrenInvisible() {
		fullScrnItem.setVisible(false);
		SketchItem.setVisible(false);
	}

	private void setSkecthFullscrenVisible() {
		fullScrnItem.setVisible(true);
		SketchItem.setVisible(true);
	}

	// save last position
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// lastTab is read back in onCreateView. lastFile is stored under its own key.
		outState.putInt(LASTTABTAG, lastTab);
		outState.putString(LASTFILETAG, lastFile);
	}

	// for ActionMode
	@Override
	public void onDocListActionModeStart() {
		// Hiding the tab buttons during a list's action mode keeps the tab from changing while
		// items are selected.
		tabButtonPlace.setVisibility(View.GONE);
	}

	@Override
	public void onDocListActionModeEnd() {
		tabButtonPlace.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPhotoListActionModeStart() {
		tabButtonPlace.setVisibility(View.GONE);
	}

	@Override
	public void onPhotoListActionModeEnd() {
		// Photo action mode may have changed the list, so the viewer is synced when it ends. The
		// document path has no such sync.
		tabButtonPlace.setVisibility(View.VISIBLE);
		syncPhotoList();
	}

	// check the matching list item after the page settles; only the latest change applies
	@Override
	public void onPageSelected(final int position) {
		// Example: if pages 2 and 3 arrive within 500 ms, they get tags 1 and 2. The first
		// runnable sees handlerCount 2 and skips. The second checks item 3 and resets the count to
		// 0.
		Handler handler = new Handler();
		final int tagNum = ++handlerCount;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (tagNum == handlerCount) {
					filesPhotoListFragment.setItemChecked(position);
					handlerCount = 0;
				}
			}
		}, ANIMATION_DURATION);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
