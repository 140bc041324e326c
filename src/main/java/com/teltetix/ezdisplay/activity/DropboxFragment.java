/*
 * AndroidAuthSession links the account, and DropboxAPI.metadata lists folders on background
 * threads, with results posted to the main thread. updateView picks the welcome view or the list
 * by whether the session is linked, and is rerun after sign-in, sign-out and on every resume.
 * currentPath holds the folder on screen, and onBackPressed derives the parent from it. A file tap
 * goes through DropboxCacheManager: a file it returns at once opens immediately, otherwise a
 * progress dialog follows the download until the listener callbacks close it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.brarovex.ezqpresenter2.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.teltetix.dropbox.DropboxCacheManager;
import com.teltetix.ezdisplay.helper.MimeType;
import com.teltetix.ezdisplay.widget.DropboxEntryAdapter;
import com.teltetix.falcon.Falcon;
import com.teltetix.utils.Log;

import java.io.File;

/**
 * Browses the user's Dropbox: sign in, then folders and files; Back goes up a folder. A tapped
 * picture or document is downloaded through the cache and handed to invokePhotoViewerWithFile or
 * invokeDocViewerWithFile, which open the photo or document viewer on the projector.
 */
public class DropboxFragment extends Fragment implements AdapterView.OnItemClickListener, BackPressedHandler {
    private static final String TAG = "DropboxFragment";
    /**
     * Keys under which the viewer fragments read the projector's version, address and port;
     * getServerArguments fills them.
     */
    private static final String SERVER_VERSION_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_version";
    private static final String SERVER_ADDRESS_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_address";
    private static final String SERVER_PORT_NUMBER_BUNDLE_KEY = "com.teltetix.remote.WifiDisplayFragment.server_port_number";
    /**
     * Worker threads post UI updates through this handler, since views may only be touched on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DropboxAPI<AndroidAuthSession> api;
    private DropboxEntryAdapter adapter;
    private ListView listView;
    private View welcomeView;
    /**
     * Starts at the root and changes only when a listing arrives, so a failed listing leaves it
     * unchanged.
     */
    private String currentPath = "/";
    /**
     * Non-null only while a download of an uncached file is being shown.
     */
    private ProgressDialog downloadDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created before onCreateView, so the adapter, the login button and the lifecycle methods
        // all share this one session.
        api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dropbox, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        welcomeView = view.findViewById(R.id.welcomeView);
        adapter = new DropboxEntryAdapter(api, getActivity(), R.layout.dropbox_list_item, R.id.text1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Removed again in onDestroyView.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        view.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startAuthentication leaves for the sign-in screen; the session is still unlinked
                // here, so updateView keeps the welcome view until onResume completes the link.
                api.getSession().startAuthentication(getActivity());
                updateView();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the sign-in screen, the session is linked here.
        if (api.getSession().authenticationSuccessful()) {
            // After finishAuthentication the session reports linked, so the updateView below shows
            // the list.
            api.getSession().finishAuthentication();
        }
        updateView();
        // The standby image is sent unless the arguments set WANTS_STANDBY_IMAGE to false; a
        // missing key counts as true.
        if (getArguments().getBoolean(WifiDisplayFragment.WANTS_STANDBY_IMAGE, true)) {
            Bundle server = getServerArguments();
            Utils.sendRawJpegImageToServer(getResources(), R.raw.start_dropbox, server.getString(SERVER_VERSION_BUNDLE_KEY),
                    server.getString(SERVER_ADDRESS_BUNDLE_KEY), server.getInt(SERVER_PORT_NUMBER_BUNDLE_KEY));
        }
    }

    /** The arguments with the projector's server keys, taken from "projector_info" when given. */
    private Bundle getServerArguments() {
        // Works on a copy, so the additions and the removal below leave the fragment's own
        // arguments untouched.
        Bundle arguments = new Bundle(getArguments());
        Falcon.ProjectorInfo projectorInfo = arguments.getParcelable("projector_info");
        if (projectorInfo != null) {
            arguments.putString(SERVER_VERSION_BUNDLE_KEY, projectorInfo.getOsVerion());
            arguments.putString(SERVER_ADDRESS_BUNDLE_KEY, projectorInfo.getAddress().getHostAddress());
            arguments.putInt(SERVER_PORT_NUMBER_BUNDLE_KEY, projectorInfo.getWifiDisplayPortNumber());
        }
        // Removed so that the viewer fragments built from these arguments do not carry the flag.
        arguments.remove(WifiDisplayFragment.WANTS_STANDBY_IMAGE);
        return arguments;
    }

    private void updateView() {
        boolean linked = api.getSession().isLinked();
        welcomeView.setVisibility(linked ? View.GONE : View.VISIBLE);
        listView.setVisibility(linked ? View.VISIBLE : View.GONE);
        // Rebuilds the options menu, so the logout item appears only while linked (see
        // onCreateOptionsMenu).
        getActivity().invalidateOptionsMenu();
        if (linked) {
            // Relists the remembered folder, so after returning from a viewer the user is still in
            // the same folder.
            listFolder(currentPath);
        } else {
            adapter.clear();
        }
    }

    /** Reads the folder off the main thread, then shows its entries. */
    private void listFolder(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network call; this is why listing runs on its own thread.
                    final DropboxAPI.Entry folder = api.metadata(path, 0, null, true, null);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // adapter is nulled in onDestroyView, so a listing that arrives after
                            // the view is gone is dropped.
                            if (adapter != null) {
                                // The path and the shown entries change together, so Back always
                                // works from the folder actually on screen.
                                currentPath = path;
                                adapter.clear();
                                adapter.addAll(folder.contents);
                            }
                        }
                    });
                } catch (final DropboxException e) {
                    // Failures are only logged: the list keeps its previous entries and
                    // currentPath stays the same.
                    Log.e(TAG, "listFolder " + path + ": " + e);
                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (api.getSession().isLinked()) {
            inflater.inflate(R.menu.dropbox, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.logout) {
            api.getSession().unlink();
            // Reset so the next sign-in starts at the root.
            currentPath = "/";
            updateView();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // At the root, or when signed out, this returns false and the host handles Back.
        if (!"/".equals(currentPath) && api.getSession().isLinked()) {
            // Example: "/a/b" has its last '/' at index 2, giving parent "/a"; "/a" has it at
            // index 0, giving "", which the next line turns into "/".
            String parent = currentPath.substring(0, currentPath.lastIndexOf('/'));
            listFolder(parent.length() == 0 ? "/" : parent);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final DropboxAPI.Entry entry = adapter.getItem(position);
        // Folders are listed in place and nothing is downloaded.
        if (entry.isDir) {
            listFolder(entry.path);
            return;
        }
        // Photo types are checked first; only a type matching neither viewer is refused.
        final boolean photo = MimeType.matchMimeType(entry.mimeType, PhotoViewerFragment.SUPPORTED_MIME_TYPES) != null;
        if (!photo && MimeType.matchMimeType(entry.mimeType, DocViewerFragment.SUPPORTED_MIME_TYPES) == null) {
            Toast.makeText(getActivity(), R.string.message_cannot_open_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // A non-null result opens right away; on null a progress dialog is shown and the
        // listener's callbacks finish the work later.
        File file = DropboxCacheManager.getInstance().getFile(getActivity(), api, entry,
                new DropboxCacheManager.FileLoadingProgressListener() {
                    @Override
                    public void onProgress(long bytes, long total) {
                        if (downloadDialog != null) {
                            // Max and progress are both in bytes; callbacks that arrive after the
                            // dialog is dismissed are ignored.
                            downloadDialog.setMax((int) total);
                            downloadDialog.setProgress((int) bytes);
                        }
                    }

                    @Override
                    public void onFileLoaded(DropboxAPI.Entry loaded, File file) {
                        dismissDownloadDialog();
                        // Committing a fragment transaction after the state has been saved throws
                        // IllegalStateException, so the viewer opens only while resumed.
                        if (isResumed()) {
                            openFile(file, photo);
                        }
                    }

                    @Override
                    public void onFileLoadingFailed(DropboxAPI.Entry failed, DropboxException e) {
                        dismissDownloadDialog();
                        Toast.makeText(getActivity(), R.string.message_cannot_open_file, Toast.LENGTH_SHORT).show();
                    }
                });
        if (file != null) {
            openFile(file, photo);
        } else {
            // Any earlier download dialog is dismissed first, so only one is ever shown.
            dismissDownloadDialog();
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(R.string.title_downloading_from_dropbox);
            downloadDialog.setMessage(entry.fileName());
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.show();
        }
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    private void openFile(File file, boolean photo) {
        if (photo) {
            invokePhotoViewerWithFile(file);
        } else {
            invokeDocViewerWithFile(file);
        }
    }

    /** Opens the document in the document viewer, over this tab. */
    protected void invokeDocViewerWithFile(File file) {
        Bundle arguments = getServerArguments();
        arguments.putParcelable(DocViewerFragment.CONTENT_URI_BUNDLE_KEY, Uri.fromFile(file));
        showOverTab(new DocViewerFragment(), arguments);
    }

    /** Opens the picture in the photo viewer, over this tab. */
    protected void invokePhotoViewerWithFile(File file) {
        Bundle arguments = getServerArguments();
        arguments.putParcelable("content_uri", Uri.fromFile(file));
        arguments.putBoolean("show_open_file_menu_item", false);
        showOverTab(new PhotoViewerFragment(), arguments);
    }

    private void showOverTab(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        // addToBackStack lets Back pop the viewer; this fragment then resumes and lists
        // currentPath again.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    // Keeps the list below the action bar when the action bar overlays the content
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The callback can still arrive after onDestroyView has nulled listView or after the
            // fragment has left its activity.
            if (listView == null || getActivity() == null)
                return;
            // The cast assumes the list's parent is a FrameLayout.
            FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) listView.getLayoutParams();
            int topMargin = 0;
            // The margin is the action bar's height only when the window overlays content and the
            // bar is showing; otherwise it is 0.
            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY) && getActivity().getActionBar().isShowing()) {
                topMargin = getActivity().getActionBar().getHeight();
            }
            // setLayoutParams lays out again and calls here again; writing only on change stops that.
            if (topMargin != alp.topMargin) {
                alp.topMargin = topMargin;
                listView.setLayoutParams(alp);
            }
        }
    };

    @Override
    public void onDestroyView() {
        dismissDownloadDialog();
        // Removed while listView still refers to the view it was added to.
        listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        // Nulling these lets pending list posts and layout callbacks detect that the view is gone.
        listView = null;
        adapter = null;
        super.onDestroyView();
    }
}
