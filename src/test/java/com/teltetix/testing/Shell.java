/*
 * Drives the display shell the way a user joins a projector. Wi-Fi is marked connected and the
 * MainActivity launcher entry is started. The method then waits until discovery has filled the
 * list, taps row 1, and builds the TabActivity that the tap asks for.
 */
package com.teltetix.testing;

import android.widget.ListView;

import com.teltetix.ezdisplay.activity.MainActivity;
import com.teltetix.ezdisplay.activity.TabActivity;

/** The display shell as a user joins a projector from its launcher. */
public class Shell {
    public static MainActivity launch() throws Exception {
        Wifi.setConnected(true);
        return (MainActivity) StartTest.launch(MainActivity.class.getName());
    }

    /** Taps the first projector that discovery lists. */
    public static void tapProjector(MainActivity main) {
        ListView projectors = main.findViewById(android.R.id.list);
        // The wait is for a count above 1, not 0, because the row tapped is position 1 and
        // clickRow counts header rows.
        Projector.await(() -> projectors.getAdapter().getCount() > 1);
        Ui.clickRow(projectors, 1);
    }

    /** Joins the projector that has no passcode and gives the session that opens. */
    public static TabActivity join() throws Exception {
        MainActivity main = launch();
        tapProjector(main);
        return Ui.startNext(main, TabActivity.class);
    }
}
