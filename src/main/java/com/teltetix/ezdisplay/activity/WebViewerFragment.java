/*
 * Runs an in-app web browser on top of SketchFragment and hands video URLs it finds off to
 * MediaStreamingFragment. onCreate reads the projector info that decides whether video detection
 * runs, onCreateView wires the WebView, URL bar and navigation buttons, and onActivityCreated
 * attaches the listener that positions the URL bar. WebViewClient callbacks drive the progress
 * bar, favicon and button states, and at the end of a page load they may inject detection scripts
 * whose results come back through findVideoUrl. The savedState bundle outlives each view, so
 * history saved in onDestroyView is restored when the view is created again, and shouldHideBars
 * links full-screen mode to the options menu.
 */
package com.teltetix.ezdisplay.activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.utils.Log;
import com.android.browser.UrlUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The layout comes from getLayoutId, and captureView and the server getters come from
 * SketchFragment.
 */
public class WebViewerFragment extends SketchFragment {

    /**
     * Lets the host turn off the options menu and the exit-full-screen button. A null delegate
     * counts as wanting both.
     */
    public interface WebViewerDelegate {
        public boolean wantsMenu();
        public boolean wantsExitFullScreenButton();
    }

    /**
     * Both keys are written in onSaveInstanceState: this one next to the WebView state, the bar
     * key for onCreateView to read back.
     */
    private static final String BUNDLE_KEY_LAST_VISITED_URL = "lastVisitedUrl";
    private static final String BUNDLE_KEY_HIDE_BARS = "hideBars";
    private static final String TAG = "WebViewerFragment";
    /**
     * Passed to captureView.start both when the fragment starts and again after every page
     * finishes loading.
     */
    private static final int CAPTURE_VIEW_CAPTURE_PERIOD = 1500;
    /**
     * WebView history saved by onDestroyView lives on in this bundle with the fragment instance. A
     * size of 0 means nothing has been saved yet, and initWebView then loads the default URL
     * instead.
     */
    private Bundle savedState = new Bundle();
    private ProgressBar progressBar;
    private WebView webView;
    private View urlBar;
    private ImageView faviconView;
    private EditText urlEditText;
    private ImageView backButton;
    private ImageView reloadButton;
    /**
     * Argument key read by getDefaultWebPageUrl; when it is absent, R.string.default_web_page is
     * used.
     */
    public static final String DEFAULT_URL_BUNDLE_KEY = "default_url";
    private ImageView forwardButton;
    /**
     * Keeps the URL bar's top margin equal to the action bar height when the window overlays the
     * action bar, so the bar sits below it. Otherwise the margin is 0. For example, with overlay
     * on and a showing bar 96 pixels high the margin becomes 96, and when that bar is hidden it
     * becomes 0.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener can still fire after detach, or after onDestroyView has set urlBar to
            // null.
            if (getActivity() == null) return;
            if (urlBar == null) return;
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) urlBar.getLayoutParams();
            int headerHeight = 0;
            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                int actionBarHeight = getActivity().getActionBar().getHeight();
                if (!getActivity().getActionBar().isShowing()) headerHeight = 0;
                else if (headerHeight != actionBarHeight) headerHeight = actionBarHeight;
            }
            // Layout params are written only when the margin actually changes, because
            // setLayoutParams requests another layout pass, which would call this listener again.
            if (headerHeight != relativeLayoutParams.topMargin) {
                relativeLayoutParams.topMargin = headerHeight;
                urlBar.setLayoutParams(relativeLayoutParams);
            }
        }
    };
    
    private final WebChromeClient webChromeClient =  new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At 100 the bar is hidden. Any other value, such as 40, shows the bar filled to that
            // value.
            if (progress == 100) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.invalidate();
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (icon != null) {
                faviconView.setImageBitmap(icon);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // The message EVENT -- Finish, in any case, is logged at info level. All other
            // messages are logged with their source and line. Returning true marks every message
            // as handled.
            if (null != cm && null != cm.message()) {
                if (cm.message().equalsIgnoreCase("EVENT -- Finish")) {
                    Log.i(TAG, "---> Finishing . . .");
                } else {
                    Log.d(TAG, " **Console [" + cm.sourceId() + "] ("
                            + cm.lineNumber() + ") [" + cm.message() + "]");
                }
            }
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            Log.d(TAG, "onJsTimeout");
            // Returning false lets the long-running script carry on rather than be interrupted.
            return false;
        }
    };
    /**
     * True from onPageStarted to onPageFinished. The reload button uses it to choose between stop
     * and reload.
     */
    private boolean isLoading = false;
    /**
     * Set by hideBars and cleared by showBars. While it is true, onCreateOptionsMenu adds no menu.
     */
    private boolean shouldHideBars;
    private View exitFullScreenButton;
    private WebViewerDelegate delegate;
    /**
     * Taken from the projector info in onCreate and false when there is none. Video detection in
     * onPageFinished needs it to be true.
     */
    private boolean supportHttpStreaming;

    public WebViewerDelegate getWebViewerDelegate() {
        return delegate;
    }

    public void setWebViewerDelegate(WebViewerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Opening the icon database in the app's icons directory is what lets favicons reach
     * onReceivedIcon. urlBar already exists here because onCreateView ran first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebIconDatabase.getInstance().open(getActivity().getDir("icons", 0).getPath());
        urlBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Enters full-screen mode. Each view is null-checked because this can run before the views
     * exist or after they are released.
     */
    public void hideBars() {
        shouldHideBars = true;
        if (getActivity()!=null && getActivity().getActionBar() != null)
            getActivity().getActionBar().hide();
        if ((delegate == null || delegate.wantsExitFullScreenButton()) && exitFullScreenButton != null)
            exitFullScreenButton.setVisibility(View.VISIBLE);
        if (urlBar != null)
            urlBar.setVisibility(View.GONE);
    }

    /**
     * Leaves full-screen mode. The exit button is made INVISIBLE rather than GONE, so its space in
     * the layout is kept.
     */
    public void showBars() {
        shouldHideBars = false;
        if (getActivity()!=null && getActivity().getActionBar() != null)
            getActivity().getActionBar().show();
        if (exitFullScreenButton != null)
            exitFullScreenButton.setVisibility(View.INVISIBLE);
        if (urlBar != null)
            urlBar.setVisibility(View.VISIBLE);
    }

    /**
     * From Honeycomb on, the keyboard is simply requested. On older versions focus is cleared, and
     * 200 later a synthetic touch down and up at (0,0) is sent to the field so that it takes focus
     * and opens the keyboard.
     */
    private void showSoftInput() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            urlEditText.clearFocus();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    urlEditText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                    urlEditText.dispatchTouchEvent(MotionEvent.obtain(
                            SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
                }
            }, 200);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView inflates the layout named by getLayoutId. Every lookup below depends
        // on that content view.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        initAccessoryView(inflater);
        initWebView(contentView, savedInstanceState);
        initNavButtons(contentView);
        initUrlEditText(contentView);
        exitFullScreenButton = contentView.findViewById(R.id.button_exit_full_screen);
        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBars();
            }
        });
        // urlBar has to be assigned before the saved bar state is applied, because hideBars and
        // showBars change its visibility.
        urlBar = contentView.findViewById(R.id.nav_bar);
        // Bar state is only restored from saved state. On a fresh create the bars keep the
        // visibility given in the layout.
        if (savedInstanceState != null) {
            boolean hideBars = savedInstanceState.getBoolean(BUNDLE_KEY_HIDE_BARS);
            if (hideBars) hideBars();
            else showBars();
        }
        // wantsStandByImage defaults to true when the argument is missing. The fragment must
        // therefore always be given arguments.
        if (getArguments().getBoolean("wantsStandByImage", true))
                Utils.sendRawJpegImageToServer(getResources(),
                R.raw.start_streaming_web, getServerVersion(), getServerAddress(), getServerPort());
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        captureView.start(CAPTURE_VIEW_CAPTURE_PERIOD);
    }

    /**
     * Looks up setEmbeddedTitleBar(View) on WebView by reflection and, if it exists, moves urlBar
     * out of contentView and into the WebView. If the lookup fails, the layout is left as it was
     * and the stack trace is printed.
     */
    @SuppressWarnings("unused")
    private void tryToEmbedUrlBarToWebView(View contentView) {
        try {
            Class<android.webkit.WebView> c = android.webkit.WebView.class;

            Class[] argTypes = new Class[] {
                    View.class
            };
            Method setEmbeddedTitleBar = c.getDeclaredMethod(
                    "setEmbeddedTitleBar", argTypes);
            ViewGroup parent = (ViewGroup) contentView;
            parent.removeView(urlBar);
            setEmbeddedTitleBar.invoke(webView, urlBar);
            urlBar.setAlpha(1);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard the URL field may have opened, so it doesn't stay on screen after the
        // fragment pauses.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // History goes into savedState first, so that initWebView can restore it in the next view.
        // After that the load is stopped, the content is blanked and the clients are detached, so
        // no late callback touches views that are being released.
        if (webView != null) {
            webView.saveState(savedState);
            webView.freeMemory();
            webView.stopLoading();
            webView.loadData("", "text/html", "utf-8");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // A view made again gets a new WebView, so this one is done with.
            webView.destroy();
        }
        // Removes the listener added in onActivityCreated. Setting urlBar to null makes that
        // listener and hideBars/showBars skip the bar.
        urlBar.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        urlBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (webView != null) {
                outState.putString(BUNDLE_KEY_LAST_VISITED_URL, webView.getUrl());
                webView.saveState(outState);
            }
            // The hidden-bars flag is taken from whether the action bar is showing, not from
            // shouldHideBars.
            outState.putBoolean(BUNDLE_KEY_HIDE_BARS, !getActivity().getActionBar().isShowing());
        }
    }

    @Override
    public void onLowMemory() {
        // Only the WebView's caches are released; the fragment holds no other large buffers.
        if (webView != null) webView.freeMemory();
    }

    /**
     * Loads the typed text when the user presses Go or Enter. event is null for IME actions, so it
     * is checked before its key code is read.
     */
    private void initUrlEditText(View contentView) {
        urlEditText = (EditText) contentView.findViewById(R.id.urlText);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_GO == actionId ||
                        event != null &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    webView.requestFocus();
                    // smartUrlFilter turns the typed text into a URL. If it returns null nothing
                    // loads, but the action still counts as handled, so the keyboard stays open.
                    String url = UrlUtils.smartUrlFilter(v.getText().toString());
                    if (url != null) {
                        webView.loadUrl(url);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void initAccessoryView(LayoutInflater inflater) {
    }

    /**
     * All three buttons start disabled. updateNavigationBarButtonState enables back and forward,
     * and onPageFinished enables reload. While a page is loading, the reload button acts as stop.
     */
    private void initNavButtons(View contentView) {
        backButton = (ImageView) contentView.findViewById(R.id.button_back);
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        forwardButton = (ImageView) contentView.findViewById(R.id.button_forward);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goFoward();
            }
        });
        reloadButton = (ImageView) contentView.findViewById(R.id.button_reload);
        reloadButton.setEnabled(false);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLoading) {
                    stopLoading();
                } else {
                    reload();
                }
            }
        });
    }

    /**
     * Reads the boolean meta-data html5.video from the host activity's manifest entry. Missing
     * meta-data or a failed lookup both give false. This runs on every finished page.
     */
    private boolean isHtml5VideoEnabled() {
        try {
            ActivityInfo app = getActivity().getPackageManager()
                    .getActivityInfo(getActivity().getComponentName(),
                            PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                return app.metaData.getBoolean("html5.video");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup for the m3u8 meta-data, which findVideoUrl uses to decide whether m3u8 streams
     * are passed on.
     */
    private boolean isM3u8VideoEnabled() {
        try {
            ActivityInfo app = getActivity().getPackageManager()
                    .getActivityInfo(getActivity().getComponentName(),
                            PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_META_DATA);
            if (app.metaData != null) {
                return app.metaData.getBoolean("m3u8");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View contentView, Bundle savedInstanceState) {
        webView = (WebView) contentView.findViewById(R.id.webView);
        // Turns on zoom with built-in controls and the wide viewport, keeps each page in a single
        // window, and enables JavaScript and DOM storage, which the injected detection scripts
        // depend on.
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(webChromeClient);
        webSettings.setDomStorageEnabled(true);

        faviconView = (ImageView) contentView.findViewById(R.id.favicon_image_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the WebView's own navigation. Here that only happens for
                // paths whose extension MediaStreamingFragment.supportsFileExt accepts, and those
                // URLs are streamed instead. A URL that cannot be parsed falls through to false
                // and loads normally.
                boolean result = false;
                Log.d(TAG, "shouldOverrideUrlLoading:" + url);
                logBackForwardList();
                try {
                    // if the url ends with a media file extension, start media streaming.
                    URI tester = new URI(url);
                    if (tester.getPath()!=null &&
                            MediaStreamingFragment.supportsFileExt(com.teltetix.utils.Utils.getFileExtension(tester.getPath()), true)) {
                        // start the media streaming Fragment and invoke remote
                        showBars();
                        invokeMediaStreaming(url);
                        return true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shows the new URL, the page's favicon or the launcher icon, and a stop icon on
                // the reload button, then sets isLoading so that a tap on that button stops the
                // load.
                urlEditText.setText(url);
                progressBar.setVisibility(View.VISIBLE);
                if (favicon != null) {
                    faviconView.setImageBitmap(favicon);
                } else {
                    // load default icon
                    faviconView.setImageResource(R.drawable.ic_launcher);
                }
                reloadButton.setImageResource(R.drawable.ic_stop_holo_dark);
                reloadButton.invalidate();
                isLoading = true;
                updateNavigationBarButtonState();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished:" + view.getSettings().getUserAgentString());
                // Capture is restarted after each load. Video detection runs only when the
                // projector supports HTTP streaming, the html5.video meta-data is set and a server
                // address is known. The dynamic detection script is injected before the static
                // search runs.
                if (captureView != null) {
                    captureView.start(CAPTURE_VIEW_CAPTURE_PERIOD);
                }
                progressBar.setVisibility(View.INVISIBLE);
                reloadButton.setEnabled(true);
                reloadButton.setImageResource(R.drawable.ic_refresh_holo_dark);
                isLoading = false;
                updateNavigationBarButtonState();
                if (supportHttpStreaming && isHtml5VideoEnabled() && getServerAddress() != null) {
                    injectJavaScriptToDetectVideoElement();
                    tryToFindVideoUrl();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                    boolean isReload) {
                // History also changes on in-page navigation and redirects, so the back and
                // forward buttons are refreshed here as well as on page start and finish.
                updateNavigationBarButtonState();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(TAG, "onLoadResource:" + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d(TAG, "shouldInterceptRequest:" + url);
                // Returning null lets the WebView fetch every resource itself; requests are only
                // logged.
                return null;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.d(TAG, "shouldOverrideKeyEvent:" + event);
                // Returning false leaves all key handling to the WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.d(TAG, "onReceivedError: code=" + errorCode + ", description=" + description + ", failingUrl =" + failingUrl);
            }

        });

        // Restores in order of preference: the framework's saved state, then this fragment's own
        // savedState from an earlier onDestroyView, and only then the default URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            if (savedState.size() == 0) {
                webView.loadUrl(getDefaultWebPageUrl());
            } else {
                webView.restoreState(savedState);
            }
        }
        // Exposes this fragment to page scripts as injectedObject. On newer platforms only methods
        // marked @JavascriptInterface, such as findVideoUrl, can be called through it.
        webView.addJavascriptInterface(this, "injectedObject");
    }

    private String getDefaultWebPageUrl() {
        Bundle args = getArguments();
        // getArguments must be non-null here. The key's value wins over the string resource
        // whenever it is present.
        return args.getString(DEFAULT_URL_BUNDLE_KEY, getString(R.string.default_web_page));
    }

    private void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    private void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    private void goFoward() {
        // canGoForward turns a tap at the end of history into a no-op; the button should already
        // be disabled then.
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    private void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void logBackForwardList() {
        Log.d(TAG, "webBackForwardList:");
        // Logs a copy of the back/forward list, showing each entry's original and final URL so
        // redirects can be seen.
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        for (int i = 0; i < webBackForwardList.getSize(); i++) {
            Log.d(TAG, "====webBackForwardList[" + i + "]");
            Log.d(TAG, "Original:" + webBackForwardList.getItemAtIndex(i).getOriginalUrl());
            Log.d(TAG, "Url:" + webBackForwardList.getItemAtIndex(i).getUrl());
            Log.d(TAG, "====End====");
        }
    }

    @SuppressWarnings("unused")
    private WebHistoryItem getNextBackForwardListItem() {
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        WebHistoryItem result;
        // Returns the entry after the current one, or null at the end. For example, with size 3
        // and current index 2, nextIndex is 3, which is not below 3, so the result is null.
        int nextIndex = webBackForwardList.getCurrentIndex() + 1;
        if (nextIndex < webBackForwardList.getSize()) {
            result = webBackForwardList.getItemAtIndex(nextIndex);
        } else {
            result = null;
        }
        return result;
    }

    private void updateNavigationBarButtonState() {
        if (webView != null) {
            // Sets both the enabled flag and a matching normal or disabled icon for back and
            // forward.
            backButton.setEnabled(webView.canGoBack());
            backButton.setImageResource(webView.canGoBack() ? R.drawable.ic_back_holo_dark : R.drawable.ic_back_disabled_holo_dark);
            forwardButton.setEnabled(webView.canGoForward());
            forwardButton.setImageResource(webView.canGoForward() ? R.drawable.ic_forward_holo_dark : R.drawable.ic_forward_disabled_holo_dark);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.web_viewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without projector info, supportHttpStreaming stays false and onPageFinished never runs
        // video detection.
        Falcon.ProjectorInfo projectorInfo = (Falcon.ProjectorInfo) getArguments().getParcelable(PROJECTOR_INFO_BUNDLE_KEY);
        if (projectorInfo != null)
            supportHttpStreaming = projectorInfo.supportsHttpStreaming();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static final String PROJECTOR_INFO_BUNDLE_KEY = "projector_info";

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the WebView if this fragment still holds a reference to it.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is added in full-screen mode. The delegate can also suppress the web_viewer
        // menu.
        if (!shouldHideBars) {
            super.onCreateOptionsMenu(menu, inflater);
            if (delegate == null || delegate.wantsMenu()) {
                inflater.inflate(R.menu.web_viewer, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the full-screen toggle is handled. Any other item returns false so the activity or
        // other fragments can act on it.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.toogle_fullscreen) {
            hideBars();
            handled = true;
        }
        return handled;
    }

    /** Called from the injected video detection JavaScript with the URL of a found video. */
    @JavascriptInterface
    public void findVideoUrl(final String videoUrl) {
        // Called on the WebView's script thread, so the fragment switch is posted to the UI
        // thread. m3u8 URLs are dropped unless the m3u8 meta-data is set. For example, a path that
        // getFileExtension reports as m3u8 is ignored when that flag is false, while other URLs
        // are always streamed.
        if (videoUrl != null) {
            Log.d(TAG, "findVideoUrl:" + videoUrl);
            Uri videoUri = Uri.parse(videoUrl);
            if (isM3u8VideoEnabled() || !"m3u8".equalsIgnoreCase(com.teltetix.utils.Utils.getFileExtension(videoUri.getPath()))) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showBars();
                        invokeMediaStreaming(videoUrl);
                    }
                });
            }
        }
    }

    private void injectJavaScriptToDetectVideoElement() {
        Log.d(TAG, "injectJavaScriptToDetectVideoElement");
        try {
            // Runs the detect_dynamic_video raw resource in the page as a javascript: URL. If the
            // resource cannot be read, the error is printed and nothing is injected.
            webView.loadUrl("javascript:" + com.teltetix.utils.Utils.convertInputStreamToString(getResources().openRawResource(R.raw.detect_dynamic_video)));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void tryToFindVideoUrl() {
        Log.d(TAG, "tryToFindVideoUrl");
        try {
            // Same mechanism as above, with the detect_static_video resource.
            webView.loadUrl("javascript:" + com.teltetix.utils.Utils.convertInputStreamToString(getResources().openRawResource(R.raw.detect_static_video)));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as rotation, leaves full-screen mode.
        showBars();
    }

    private void invokeMediaStreaming(String videoUrl) {
        // The arguments pass on the server version, address and port, hide the open-file menu
        // item, and give the streaming fragment the WebView's user agent. Replacing
        // android.R.id.content and adding the transaction to the back stack means Back returns
        // here. The replace also runs onDestroyView, which saves this browser's history into
        // savedState.
        MediaStreamingFragment mediaStreamingFragment = new MediaStreamingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_version", getServerVersion());
        bundle.putString("com.teltetix.remote.MediaStreamingFragment.server_address", getServerAddress());
        bundle.putInt("com.teltetix.remote.MediaStreamingFragment.server_port_number", getServerPort());
        bundle.putBoolean("show_open_file_menu_item", false);
        mediaStreamingFragment.setArguments(bundle);
        mediaStreamingFragment.setMedia(videoUrl);
        mediaStreamingFragment.setUserAgentString(webView.getSettings().getUserAgentString());
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, mediaStreamingFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
