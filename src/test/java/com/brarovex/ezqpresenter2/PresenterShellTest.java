/*
 * Robolectric tests that drive the app from the home screen through projector discovery, passcode
 * login, the main tabs, the information screen and a lost connection. A Projector rule, configured
 * with passcode 4321, runs around each test. The tests press views through Ui helpers, start the
 * next activity by hand and hand activity results back themselves, since Robolectric neither
 * launches started activities nor delivers their results. joinedTabs reaches the tabs without the
 * projector list, and waitForConnectionError waits for the error dialog that follows a closed
 * projector connection.
 */
package com.brarovex.ezqpresenter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.falcon.Falcon;
import com.teltetix.testing.Projector;
import com.teltetix.testing.StartTest;
import com.teltetix.testing.Ui;
import com.teltetix.testing.Wifi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PresenterShellTest {
    @Rule
    public Projector projector = new Projector().with("passcode", "4321");

    @Test
    public void projectorListAsksForWifiWhenItIsOff() throws Exception {
        Wifi.setConnected(false);
        Activity home = StartTest.launch(HomeScreenActivity.class.getName());
        Ui.click(home.findViewById(R.id.ProjectorListButton));

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Wifi Setting", shadowOf(alert).getTitle().toString());
        // With Wi-Fi off, the button must only show the dialog and start no activity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void findAProjectorWithItsPasscodeAndJoinIt() throws Exception {
        Wifi.setConnected(true);
        HomeScreenActivity home = (HomeScreenActivity) StartTest.launch(HomeScreenActivity.class.getName());
        Ui.click(home.findViewById(R.id.ProjectorListButton));
        ListProjectorActivity list = Ui.startNext(home, ListProjectorActivity.class);

        ListView rows = list.findViewById(R.id.ProjectorList);
        // Rows appear as discovery answers arrive, so the test polls until row 1 exists before
        // reading it.
        Projector.await(() -> rows.getAdapter().getCount() > 1);
        TextView subtitle = rows.getAdapter().getView(1, null, rows).findViewById(R.id.text2);
        assertEquals("127.0.0.1 v1.0 (EZ Remote Enabled) (EZ Wifi Enabled)", subtitle.getText().toString());

        // Row 1 is joined first with a wrong passcode, which must raise the error dialog, then
        // again with the configured 4321.
        Ui.clickRow(rows, 1);
        AlertDialog passcode = Ui.dialog(list, "passcode_dialog_fragment");
        ((EditText) passcode.findViewById(R.id.editText1)).setText("1111");
        Ui.click(passcode, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid Login Password", shadowOf(Ui.dialog(list, "NonCancelableDialogFragment")).getMessage());
        // Dismisses the error dialog before retrying the same row.
        Ui.click(Ui.dialog(list, "NonCancelableDialogFragment"), DialogInterface.BUTTON_POSITIVE);

        Ui.clickRow(rows, 1);
        passcode = Ui.dialog(list, "passcode_dialog_fragment");
        ((EditText) passcode.findViewById(R.id.editText1)).setText("4321");
        Ui.click(passcode, DialogInterface.BUTTON_POSITIVE);
        // An accepted passcode finishes the list and leaves the chosen projector in its result
        // intent.
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();

        // The result is handed to home as the answer to the activity it started for a result,
        // which makes home open the tabs.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        MainTabActivity tabs = Ui.startNext(home, MainTabActivity.class);
        // Four tabs, the same four whose fragments the next test checks one by one.
        assertEquals(4, tabs.getActionBar().getTabCount());
        Falcon.ProjectorInfo joined = tabs.getIntent().getParcelableExtra("projInfo");
        assertEquals("Stand-in", joined.getName());
        assertNotNull(tabs.findViewById(R.id.fragmentplace));
    }

    @Test
    public void manageFilesOpensEveryTabWithoutAProjector() throws Exception {
        Activity home = StartTest.launch(HomeScreenActivity.class.getName());
        Ui.click(home.findViewById(R.id.ManageFilesButton));
        MainTabActivity tabs = Ui.startNext(home, MainTabActivity.class);

        // Opened from Manage Files, the tabs carry no projInfo extra.
        assertEquals(null, tabs.getIntent().getParcelableExtra("projInfo"));
        String[] fragments = { "FilesMainFragment", "CameraMainFragment", "WebsMainFragment", "GP20RemoteMainFragment" };
        for (int i = 0; i < fragments.length; i++) {
            tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(i));
            // The fragment is looked up only after Ui.idle, once the tab change has run.
            Ui.idle();
            android.app.Fragment shown = tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
            // The expected class name is the failure message, so a failing run shows which tab was
            // wrong.
            assertTrue(fragments[i], shown.getClass().getSimpleName().equals(fragments[i]) && shown.isVisible());
        }

        // Turned with the Files tab on its photos, the tabs keep them and Back leaves.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(0));
        Ui.idle();
        Ui.click(tabs.findViewById(R.id.Photo));
        // recreate yields a new activity instance, which is why tabs is reassigned.
        tabs = Ui.recreate(tabs);
        assertTrue(tabs.getFragmentManager().findFragmentByTag(
                com.brarovex.ezqpresenter2.maintab_fragments.FilesPhotoListFragment.class.getName()).isVisible());
        Ui.back(tabs);
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void informationShowsItsPdfsAndHomeClosesIt() throws Exception {
        Activity home = StartTest.launch(HomeScreenActivity.class.getName());
        Ui.click(home.findViewById(R.id.information_button));
        InformationActivity information = Ui.startNext(home, InformationActivity.class);

        ListView items = information.findViewById(R.id.info_list);
        Ui.clickRow(items, 1);
        android.app.Fragment viewer = information.getFragmentManager().findFragmentById(R.id.root_view);
        assertEquals("PdfViewerFragment", viewer.getClass().getSimpleName());
        // Row 1 opens the PDF viewer on help.pdf, and its pdfView holds exactly one child view.
        assertTrue(viewer.getArguments().getString("file_path").endsWith("/QPresenter/help.pdf"));
        assertEquals(1, ((android.view.ViewGroup) viewer.getView().findViewById(R.id.pdfView)).getChildCount());

        shadowOf(information).clickMenuItem(R.id.HomeButton);
        assertTrue(information.isFinishing());
    }

    @Test
    public void aLostConnectionOffersWifiSettingsOrClosesTheTabs() throws Exception {
        MainTabActivity tabs = joinedTabs();
        // The test closes the projector's end of the link, then waits for the tabs to show the
        // error.
        projector.projector.close();
        AlertDialog error = waitForConnectionError(tabs);
        // The negative button closes the tabs without opening settings.
        Ui.click(error, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tabs.isFinishing());

        // The projector closed above must be restarted before joining again.
        projector.restartWith("name", "Stand-in");
        tabs = joinedTabs();
        projector.projector.close();
        Ui.click(waitForConnectionError(tabs), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Returning from Wi-Fi settings with RESULT_CANCELED also finishes the tabs.
        shadowOf(tabs).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(tabs.isFinishing());
    }

    /**
     * Joins without the projector list: it discovers the projector directly, feeds its info to
     * home as the list's result under PROJ_INFO, then starts the tabs that home opens.
     */
    private MainTabActivity joinedTabs() throws Exception {
        Wifi.setConnected(true);
        Falcon.ProjectorInfo projectorInfo = projector.discover();
        HomeScreenActivity home = (HomeScreenActivity) StartTest.launch(HomeScreenActivity.class.getName());
        Ui.click(home.findViewById(R.id.ProjectorListButton));
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(HomeScreenActivity.PROJ_INFO, projectorInfo));
        return Ui.startNext(home, MainTabActivity.class);
    }

    private AlertDialog waitForConnectionError(Activity tabs) {
        // The loss is noticed asynchronously, so the test polls until the error fragment is
        // attached before reading its dialog.
        Projector.await(() -> tabs.getFragmentManager().findFragmentByTag("") != null);
        AlertDialog error = Ui.dialog(tabs, "");
        assertEquals("Connection Error", shadowOf(error).getTitle().toString());
        return error;
    }
}
