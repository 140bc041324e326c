/*
 * Checks that remote keys reach the projector as key codes, both from the presenter's remote tab
 * and from the display shell's Remote tab. The presenter test launches MainTabActivity with the
 * discovered projector and reads the model and address from the info list. It then clicks every
 * keypad button, long-presses three and compares the received codes in order. The shell test joins
 * through Shell and clicks its six buttons. Both wait in awaitKeys, which polls the projector's
 * key list.
 */
package com.brarovex.ezqpresenter2.maintab_fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarovex.ezqpresenter2.MainTabActivity;
import com.brarovex.ezqpresenter2.R;
import com.teltetix.ezdisplay.activity.RemoteControlFragment;
import com.teltetix.ezdisplay.activity.TabActivity;
import com.teltetix.testing.Projector;
import com.teltetix.testing.Shell;
import com.teltetix.testing.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** The remote keys of the presenter and of the display shell, as the stand-in projector gets them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabTest {
    @Rule
    public Projector projector = new Projector();

    private void awaitKeys(Integer... codes) {
        // Waits only until enough codes have arrived, then demands an exact ordered match, so
        // extra or reordered keys fail.
        Projector.await(() -> projector.projector.getKeys().size() >= codes.length);
        assertEquals(Arrays.asList(codes), projector.projector.getKeys());
    }

    @Test
    public void presenterKeysAndLongPressesReachTheProjectorAndHomeClosesTheTabs() {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("projInfo", projector.discover())).setup().get();
        // Tab index 3 holds GP20RemoteMainFragment, as the cast below relies on.
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(3));
        Ui.idle();
        GP20RemoteMainFragment remote = (GP20RemoteMainFragment) tabs.getFragmentManager().findFragmentById(R.id.fragmentplace);
        ListView info = remote.getView().findViewById(R.id.remote_info);
        View row = info.getAdapter().getView(0, null, info);
        // Each info text has a label ending in a tab character; the regex drops everything up to
        // the last tab, leaving only the value.
        assertEquals("SP-1", ((TextView) row.findViewById(R.id.model)).getText().toString().replaceAll(".*\\t", ""));
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.ip_address)).getText().toString().replaceAll(".*\\t", ""));

        // Thirteen clicks and then three long presses give the sixteen codes awaited below, so the
        // last three codes come from the long presses.
        for (int key : new int[] { R.id.keypad_up, R.id.keypad_down, R.id.keypad_left, R.id.keypad_right, R.id.keypad_ok,
                R.id.keypad_back, R.id.keypad_auto, R.id.keypad_power, R.id.keypad_menu, R.id.keypad_mute,
                R.id.keypad_sound_down, R.id.keypad_sound_up, R.id.keypad_home }) {
            Ui.click(remote.getView().findViewById(key));
        }
        for (int key : new int[] { R.id.keypad_left, R.id.keypad_right, R.id.keypad_ok }) {
            remote.getView().findViewById(key).performLongClick();
        }
        awaitKeys(10, 11, 12, 13, 14, 15, 31, 34, 35, 36, 37, 38, 39, 42, 41, 40);

        // The HomeButton item finishes the activity.
        remote.onOptionsItemSelected(new RoboMenuItem(R.id.HomeButton));
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void displayShellRemoteTabSendsItsKeys() throws Exception {
        TabActivity session = Shell.join();
        // Remote is expected to be the last action-bar tab.
        int remote = session.getActionBar().getTabCount() - 1;
        assertEquals("Remote", session.getActionBar().getTabAt(remote).getText().toString());
        session.getActionBar().selectTab(session.getActionBar().getTabAt(remote));
        Ui.idle();
        View keys = session.getFragmentManager().findFragmentByTag("com.teltetix.remote.TabActivity.remote_control").getView();
        for (int key : new int[] { R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight, R.id.btnEnter, R.id.btnEsc }) {
            Ui.click(keys.findViewById(key));
        }
        // The shell's up, down, left, right, enter and escape send the same six codes as the
        // presenter's first six keys.
        awaitKeys(10, 11, 12, 13, 14, 15);
    }
}
