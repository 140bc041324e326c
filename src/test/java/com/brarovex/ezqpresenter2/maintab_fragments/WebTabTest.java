/*
 * Checks the web tab of MainTabActivity against the Projector rule, whose tick_millis setting is
 * 400. Before each test, openWebTab builds the activity from the projector's discovery record,
 * selects the third action-bar tab and keeps its WebsMainFragment. The viewer and webView helpers
 * look the WebViewerFragment up again on every call, so they still work after the activity is
 * recreated. Tests call the WebViewClient callbacks by hand, and one test runs the viewer's
 * injected script in Rhino against a small hand-built document. Frames, media URL, user agent and
 * volume are then read back from projector.projector.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.MainTabActivity;
import com.brarovex.ezqpresenter2.R;
import com.sun.net.httpserver.HttpServer;
import com.teltetix.ezdisplay.activity.MediaStreamingFragment;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Ui;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Web tab, joined to the stand-in projector. Robolectric's WebView neither fetches nor draws:
 * the test reports the page loads that a browser engine would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebTabTest {
    /**
     * JUnit runs the rule around each test, so every test starts from the projector's settings
     * with tick_millis at 400.
     */
    @Rule
    public Projector projector = new Projector().with("tick_millis", "400");
    private MainTabActivity tabs;
    private WebsMainFragment webTab;

    @Before
    public void openWebTab() {
        // The discovered projector goes into the intent under "projInfo", which is where
        // MainTabActivity looks for the projector to join. setup() runs the activity through
        // create, start and resume.
        tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("projInfo", projector.discover()))
                .setup().get();
        // Tab index 2 is the web tab here. Ui.idle lets the tab's fragment transaction run, so
        // findFragmentById does not return the fragment of the tab shown before.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(2));
        Ui.idle();
        webTab = (WebsMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
    }

    /**
     * The viewer is found by tag on each call rather than kept in a field, so callers get the
     * current instance after Ui.recreate.
     */
    private WebViewerFragment viewer() {
        return (WebViewerFragment) tabs.getFragmentManager().findFragmentByTag("webViewerFragment");
    }

    private WebView webView() {
        // getView() is only set once the viewer's view exists, so this is called only after the
        // web tab is shown.
        return viewer().getView().findViewById(R.id.webView);
    }

    @Test
    public void anAddressLoadsAndTheNavigationButtonsWork() {
        // An address typed and sent with IME_ACTION_GO must reach loadUrl unchanged.
        EditText address = viewer().getView().findViewById(R.id.urlText);
        address.setText("http://example.com/news");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/news", shadowOf(webView()).getLastLoadedUrl());

        // Reload is clicked twice, once between onPageStarted and onPageFinished and once after. A
        // count of 1 shows that only the click after the page finished reloads it.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "http://example.com/news", null);
        Ui.click(viewer().getView().findViewById(R.id.button_reload));
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "http://example.com/news");
        Ui.click(viewer().getView().findViewById(R.id.button_reload));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        // setCanGoBack and doUpdateVisitedHistory give the viewer the history state a browser
        // engine would report, so the back button calls goBack once.
        shadowOf(webView()).setCanGoBack(true);
        shadowOf(webView()).getWebViewClient().doUpdateVisitedHistory(webView(), "http://example.com/news", false);
        Ui.click(viewer().getView().findViewById(R.id.button_back));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }

    @Test
    public void theStandbyImageThenThePageReachTheProjector() throws Exception {
        // Frame 1 is the first frame the projector receives. It must equal the raw
        // start_streaming_web image byte for byte, and by then the viewer has already loaded the
        // default_web_page address.
        projector.awaitFramesAbove(0);
        assertArrayEquals(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.start_streaming_web)
                .readAllBytes(), Files.readAllBytes(projector.projector.getFrame(1).toPath()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_web_page),
                shadowOf(webView()).getLastLoadedUrl());

        // Once the default page is reported finished and the activity is drawn, the page itself is
        // sent, which makes a second frame.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
        Ui.draw(tabs);
        projector.awaitFramesAbove(1);
    }

    @Test
    public void fullScreenThenSketchOverThePage() {
        // Turned first, the restored tab and viewer work together again.
        tabs = Ui.recreate(tabs);
        // The old webTab belongs to the destroyed activity, so it is looked up again in the
        // recreated one.
        webTab = (WebsMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
        // Full screen hides the real action bar and shows the fragment's fake_actionbar in its
        // place.
        webTab.onOptionsItemSelected(new RoboMenuItem(R.id.FullScreen));
        Ui.idle();
        assertEquals(View.VISIBLE, webTab.getView().findViewById(R.id.fake_actionbar).getVisibility());
        assertTrue(!tabs.getActionBar().isShowing());

        // f_sketch turns sketching on in the viewer. After the transaction runs, the
        // SketchDrawingToolFragment, tagged with its class name, is visible along with the save
        // button. f_cancel undoes both and shows the action bar again.
        Ui.click(webTab.getView().findViewById(R.id.f_sketch));
        assertTrue(viewer().isSketchEnabled());
        Ui.idle();
        assertTrue(tabs.getFragmentManager().findFragmentByTag(SketchDrawingToolFragment.class.getName()).isVisible());
        assertEquals(View.VISIBLE, webTab.getView().findViewById(R.id.f_save).getVisibility());
        Ui.click(webTab.getView().findViewById(R.id.f_cancel));
        assertTrue(!viewer().isSketchEnabled());
        assertTrue(tabs.getActionBar().isShowing());
    }

    /** Runs the script that the viewer gives a finished page, as the browser engine would, on a page with one video. */
    @Test
    public void aPageVideoWithTwoSourcesOpensOnePlayerForItsCurrentSource() {
        // A finished page makes the viewer load a javascript: URL. Cutting off the scheme leaves
        // the script body to evaluate.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "http://example.com/clips");
        String script = shadowOf(webView()).getLastLoadedUrl().substring("javascript:".length());
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            org.mozilla.javascript.Scriptable page = js.initStandardObjects();
            // tag() builds minimal elements whose getElementsByTagName filters direct children by
            // name. The document holds one video with an empty src, two source children, and a
            // currentSrc that names the webm one.
            js.evaluateString(page, "function tag(name, attributes, children) { attributes.getElementsByTagName ="
                    + " function (n) { return children.filter(function (c) { return c.name == n; }); }; attributes.name = name;"
                    + " return attributes; }"
                    + "var document = tag('html', {}, [tag('video', { currentSrc: 'http://127.0.0.1:1/clip.webm', src: '' },"
                    + " [tag('source', { src: 'http://127.0.0.1:1/clip.mp4' }, []), tag('source', { src: 'http://127.0.0.1:1/clip.webm' }, [])])]);",
                    "page", 1, null);
            // The viewer's registered injectedObject is exposed to the script under the same name,
            // so the script's calls reach the Java object.
            org.mozilla.javascript.ScriptableObject.putProperty(page, "injectedObject",
                    org.mozilla.javascript.Context.javaToJS(shadowOf(webView()).getJavascriptInterface("injectedObject"), page));
            js.evaluateString(page, script, "detect_static_video.js", 1, null);
        } finally {
            // exit pairs with enter on this thread even when evaluation throws.
            org.mozilla.javascript.Context.exit();
        }
        // The projector must be given the video's currentSrc. A single back-stack entry shows that
        // one player opened, not one for each source.
        Projector.await(() -> "http://127.0.0.1:1/clip.webm".equals(projector.projector.getLastMediaUrl()));
        assertEquals(1, tabs.getFragmentManager().getBackStackEntryCount());
    }

    /**
     * Idles first so the text includes any pending UI updates.
     */
    private String text(int id) {
        Ui.idle();
        return ((TextView) tabs.findViewById(id)).getText().toString();
    }

    /** The seconds of a player time as shown now, such as "0:59" or "-1:00". */
    private int seconds(int id) {
        // The minus sign is dropped before splitting, so "-1:00" gives 1*60+0 = 60 and "0:59"
        // gives 59. Unlike text(), this does not idle and reads the view as it stands.
        String[] time = ((TextView) tabs.findViewById(id)).getText().toString().replace("-", "").split(":");
        return Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    }

    @Test
    public void aMediaLinkPlaysOnTheProjectorWithItsControls() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back to build the URL. The handler
        // answers /clip.mp4 with status 200 and 4096 zero bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            byte[] clip = new byte[4096];
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        String clip = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
        try {
            // Returning true means the viewer handles the media link itself instead of letting the
            // WebView load it. After idling, the top content fragment is a MediaStreamingFragment.
            assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), clip));
            Ui.idle();
            assertTrue(tabs.getFragmentManager().findFragmentById(android.R.id.content) instanceof MediaStreamingFragment);
            // Playing, the time moves on and the remaining time counts down from the media's 60 s.
            Projector.await(() -> !text(R.id.textView_elapse).equals("0:00"));
            // Elapsed plus remaining time always makes up the 60 s length, for example "0:02" and
            // "-0:58" give 2+58 = 60.
            assertEquals(60, seconds(R.id.textView_elapse) + seconds(R.id.textView_remaining));
            assertEquals(clip, projector.projector.getLastMediaUrl());
            // The projector must fetch the media with the same user agent the WebView uses.
            assertEquals(webView().getSettings().getUserAgentString(), projector.projector.getLastUserAgent());

            // Paused, a seek near the end is the last time that the projector reports.
            Ui.click(tabs.findViewById(R.id.button_play_pause));
            // A single volume step is taken while paused; the projector's volume is checked
            // against 60 after the seek.
            Ui.click(tabs.findViewById(R.id.button_volume_up));
            SeekBar seekBar = tabs.findViewById(R.id.seekBar);
            // A touch that leaves the thumb where it is seeks there, not back to 0:00.
            List<String> elapsed = new ArrayList<String>();
            ((TextView) tabs.findViewById(R.id.textView_elapse)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    elapsed.add(s.toString());
                }

                public void afterTextChanged(Editable s) {
                }
            });
            // The first start/stop pair is a touch that does not move the thumb. The second drags
            // to 58 and releases. Neither may pass through 0:00.
            shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 58, true);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            Fragment player = tabs.getFragmentManager().findFragmentById(android.R.id.content);
            // currentTime is read from the player by reflection. The test waits for it to reach 58
            // before checking what was shown.
            Projector.await(() -> (Integer) ReflectionHelpers.getField(player, "currentTime") == 58);
            assertFalse(elapsed.toString(), elapsed.contains("0:00"));
            assertEquals(60, projector.projector.getVolume());
            // The sleep is longer than the 400 ms tick. Since the player is still paused, the
            // elapsed time must stay at 0:58.
            Thread.sleep(600);
            assertEquals("0:58", text(R.id.textView_elapse));

            // Played on to its end, the media gives way to the starting image.
            int frames = projector.projector.getFrameCount();
            Ui.click(tabs.findViewById(R.id.button_play_pause));
            Projector.await(() -> projector.projector.getFrameCount() > frames);

            // Back closes the player and shows the page again.
            Ui.back(tabs);
            // Back pops the player's entry, leaving the viewer visible and the activity not
            // finishing.
            assertEquals(0, tabs.getFragmentManager().getBackStackEntryCount());
            assertTrue(viewer().isVisible() && !tabs.isFinishing());
            // Replacing "clip" gives a /missing.mp4 path that the server has no handler for, so
            // the projector cannot fetch it and the app shows an alert.
            shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), clip.replace("clip", "missing"));
            Projector.await(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("The projector cannot reach this media address.",
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
