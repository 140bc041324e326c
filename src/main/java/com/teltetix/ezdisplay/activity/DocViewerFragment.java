/*
 * Lets the user pick a Word, Excel, PowerPoint or PDF file and opens it in the matching viewer
 * fragment. A document reaches loadFile from one of three places: a content Uri in the arguments
 * when the view is created, the system chooser launched from the options menu, or a click in the
 * inherited file list, which shouldListFile limits to folders and supported extensions. Each
 * viewer replaces the fragment container, receives a copy of this fragment's arguments plus
 * file_path, and has this fragment registered as its state listener. The standby image is sent to
 * the display server on start and again from onStop(Fragment).
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.helper.FragmentStateListenerHost;
import com.teltetix.ezdisplay.helper.MimeType;
import com.teltetix.ezdisplay.widget.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Fragment that allows user to browse the file system to display an office
 *  document or PDF file. */
public class DocViewerFragment extends FileListContainerFragment 
        implements FileListFragment.OnFileClickListener, FileListFragment.FileListFragmentDelegate, FragmentStateListenerHost.FragmentStateListener {
    private static final String TAG = "DocViewerFragment";

    /**
     * Optional argument holding a content Uri; when present the view opens that document straight
     * away and initFragment is not called.
     */
    public static final String CONTENT_URI_BUNDLE_KEY = "content_uri";
    /**
     * Optional argument with the raw resource id of the standby image; start_streaming_doc is used
     * when it is absent.
     */
    public static final String STARTING_IMAGE_RES_ID_BUNDLE_KEY = "starting_image_res_id";

    /**
     * The Office MIME types from MimeType plus PDF, filled once by the static block below; it is a
     * plain ArrayList, so any holder of the reference can modify it.
     */
    public static final List<String> SUPPORTED_MIME_TYPES;
    static {
        SUPPORTED_MIME_TYPES = new ArrayList<String>();
        SUPPORTED_MIME_TYPES.addAll(MimeType.MIME_TYPE_MS_OFFICE_SUITE);
        SUPPORTED_MIME_TYPES.add("application/pdf");
    }

    /**
     * Suffixes are matched with endsWith, so matching is case-sensitive: "REPORT.PDF" matches none
     * of them and is neither listed nor opened.
     */
    private static final String FILE_TYPE_DOC = ".doc";
    private static final String FILE_TYPE_DOCX = ".docx";
    private static final String FILE_TYPE_XLS = ".xls";
    private static final String FILE_TYPE_XLSX = ".xlsx";
    private static final String FILE_TYPE_PPT = ".ppt";
    private static final String FILE_TYPE_PPTX = ".pptx";
    private static final String FILE_TYPE_PPS = ".pps";
    private static final String FILE_TYPE_PDF = ".pdf";  

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu and the choose-file item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.doc_viewer, container, false);
        Bundle arguments = getArguments();
        // Works on a copy, so nothing here can change the bundle the fragment was created with.
        arguments = new Bundle(arguments);
        if(arguments.containsKey(CONTENT_URI_BUNDLE_KEY)) {
            // The Uri is turned into a filesystem path because loadFile chooses a viewer from the
            // path's extension.
            String filename = com.teltetix.utils.Utils.getRealPathFromURI(getActivity(), (Uri)arguments.getParcelable(CONTENT_URI_BUNDLE_KEY));
            loadFile(this, filename, true);
        } else {
            initFragment();
        }
        return view;
    }
    
    /**
     * Request code for the chooser started in onOptionsItemSelected; results carrying any other
     * code are ignored.
     */
    private static final int PICK_FROM_FILE = 0;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or any result other than RESULT_OK, leaves the fragment unchanged.
        if (requestCode == PICK_FROM_FILE && Activity.RESULT_OK == resultCode) {
            String filename = com.teltetix.utils.Utils.getRealPathFromURI(getActivity(), data.getData());
            loadFile(this, filename, true);
        }
    }

    /**
     * Dispatches on the file name's extension. The branches cannot overlap: "a.docx" does not end
     * with ".doc", so each name matches at most one. A name with no listed extension, such as
     * "notes.txt" picked through the chooser, opens nothing and shows no message.
     */
    private void loadFile(Fragment hostFragment, String filename, boolean addToBackStack) {
        if(filename.endsWith(FILE_TYPE_DOC) || filename.endsWith(FILE_TYPE_DOCX)) {
            openWordFile(hostFragment, filename, addToBackStack);
        } else if(filename.endsWith(FILE_TYPE_XLS) || filename.endsWith(FILE_TYPE_XLSX)) {
            openExcelFile(hostFragment, filename, addToBackStack);
        } else if(filename.endsWith(FILE_TYPE_PPT) || filename.endsWith(FILE_TYPE_PPTX) || filename.endsWith(FILE_TYPE_PPS)) {
            openPowerPointFile(hostFragment, filename, addToBackStack);
        } else if(filename.endsWith(FILE_TYPE_PDF)) {
            openPdfFile(hostFragment, filename, addToBackStack);
        }
    }
    
    /**
     * Every open method follows the same steps: copy this fragment's arguments so the viewer
     * inherits the server settings, add file_path, register this fragment as the viewer's state
     * listener, then replace the container through the host's fragment manager. With
     * addToBackStack, back undoes the replacement.
     */
    private void openPowerPointFile(Fragment hostFragment, String filename, boolean addToBackStack) {
        PowerPointViewerFragment pptViewerFragment = new PowerPointViewerFragment();
        Bundle arguments = getArguments();
        arguments = new Bundle(arguments);
        arguments.putString("file_path", filename);
        pptViewerFragment.setArguments(arguments);
        pptViewerFragment.setFragmentStateListener(this);
        // The host's manager is used; when called from onClickFile the host is the clicked list
        // fragment, not this one.
        FragmentManager fragmentManager = hostFragment.getFragmentManager();
        FragmentTransaction tranaction = fragmentManager.beginTransaction();
        tranaction.replace(getFragmentContainerViewId(), pptViewerFragment);
        if(addToBackStack) tranaction.addToBackStack(null);
        tranaction.commit();
    }

    /**
     * Same steps as openPowerPointFile; only the viewer class differs.
     */
    private void openWordFile(Fragment hostFragment, String filename, boolean addToBackStack) {
        WordViewerFragment wordViewFragment = new WordViewerFragment();
        Bundle arguments = getArguments();
        arguments = new Bundle(arguments);
        arguments.putString("file_path", filename);
        wordViewFragment.setArguments(arguments);
        wordViewFragment.setFragmentStateListener(this);
        FragmentManager fragmentManager = hostFragment.getFragmentManager();
        FragmentTransaction tranaction = fragmentManager.beginTransaction();
        tranaction.replace(getFragmentContainerViewId(), wordViewFragment);
        if(addToBackStack) tranaction.addToBackStack(null);
        tranaction.commit();
    }

    /**
     * Same steps as openPowerPointFile, creating a PdfViewerFragment.
     */
    private void openPdfFile(Fragment hostFragment, String filename, boolean addToBackStack) {
        PdfViewerFragment pdfViewFragment = new PdfViewerFragment();
        Bundle arguments = getArguments();
        arguments = new Bundle(arguments);
        arguments.putString("file_path", filename);
        pdfViewFragment.setArguments(arguments);
        pdfViewFragment.setFragmentStateListener(this);
        FragmentManager fragmentManager = hostFragment.getFragmentManager();
        FragmentTransaction tranaction = fragmentManager.beginTransaction();
        tranaction.replace(getFragmentContainerViewId(), pdfViewFragment);
        if(addToBackStack) tranaction.addToBackStack(null);
        tranaction.commit();
    }

    /**
     * Same steps as openPowerPointFile, creating an ExcelViewerFragment.
     */
    private void openExcelFile(Fragment hostFragment, String filename, boolean addToBackStack) {
        ExcelViewerFragment excelViewerFragment = new ExcelViewerFragment();
        Bundle arguments = getArguments();
        arguments = new Bundle(arguments);
        arguments.putString("file_path", filename);
        excelViewerFragment.setArguments(arguments);
        excelViewerFragment.setFragmentStateListener(this);
        FragmentManager fragmentManager = hostFragment.getFragmentManager();
        FragmentTransaction tranaction = fragmentManager.beginTransaction();
        tranaction.replace(getFragmentContainerViewId(), excelViewerFragment);
        if(addToBackStack) tranaction.addToBackStack(null);
        tranaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.doc_viewer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chooser accepts any MIME type; unsupported picks are dropped later by the extension
        // check in loadFile.
        if(item.getItemId() == R.id.choose_file) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, null), PICK_FROM_FILE);
            return true;
        }
       // Items other than choose_file return false so other handlers can process them.
       return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The standby image is sent each time this fragment starts, as well as from
        // onStop(Fragment).
        setStartingImage();
    }

    @Override
    public void onClickFile(FileListFragment sender, File file) {
        // Directories go to the parent implementation; files open in a viewer with the list
        // fragment as host and a back-stack entry.
        if(file.isDirectory()) {
            super.onClickFile(sender, file);
        } else {
            loadFile(sender, file.getAbsolutePath(), true);
        }
    }

    @Override
    public boolean shouldListFile(File file) {
        // Hidden entries are rejected before the directory check, so hidden folders are left out
        // as well as hidden files.
        if(file.isHidden()) {
            return false;
        }
        if(file.isDirectory()) {
            return true;
        }
        String filename = file.getName();
        // These suffixes must stay in step with loadFile; a file listed here but not matched there
        // would do nothing when clicked.
        if(filename.endsWith(FILE_TYPE_DOC) || filename.endsWith(FILE_TYPE_DOCX)) {
            return true;
        } else if(filename.endsWith(FILE_TYPE_XLS) || filename.endsWith(FILE_TYPE_XLSX)) {
            return true;
        } else if(filename.endsWith(FILE_TYPE_PPT) || filename.endsWith(FILE_TYPE_PPTX) || filename.endsWith(FILE_TYPE_PPS)) {
            return true;
        } else if(filename.endsWith(FILE_TYPE_PDF)) {
            return true;
        }
        return false;
    }

    @Override
    protected String getSharedPreferenceName() {
        // The fully qualified class name serves as the preference name, which differs for each
        // class.
        return DocViewerFragment.class.getCanonicalName();
    }

    @Override
    public Drawable getIconForFile(FileListAdapter adapter, File file) {
        // Only using default icon for file.
        return null;
    }

    /**
     * Invoked through the FragmentStateListener registration made in each open method, and resends
     * the standby image.
     */
    @Override
    public void onStop(Fragment fragment) {
        setStartingImage();
    }

    /**
     * Does nothing when the wantsStandByImage argument is false; a missing value counts as true.
     * Version, address and port are read from the arguments, so a missing port is passed as 0 and
     * a missing address or version as null.
     */
    private void setStartingImage() {
        Bundle arguments = getArguments();
        if(arguments.getBoolean("wantsStandByImage", true)) {
            int startStreamingImageId = arguments.getInt(STARTING_IMAGE_RES_ID_BUNDLE_KEY, R.raw.start_streaming_doc);
            Utils.sendRawJpegImageToServer(getResources(), startStreamingImageId,
                    arguments.getString("com.teltetix.remote.WifiDisplayFragment.server_version"),
                    arguments.getString("com.teltetix.remote.WifiDisplayFragment.server_address"),
                    arguments.getInt("com.teltetix.remote.WifiDisplayFragment.server_port_number"));
        }
    }
}
