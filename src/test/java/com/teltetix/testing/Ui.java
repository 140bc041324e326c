/*
 * Steps a test takes on Robolectric's main looper. After each action, idle() runs the work that
 * the action posted, so the screen is settled before the test reads it. The looper clock moves
 * only through idleFor. startNext and recreate hand back the next activity instance, because
 * nothing here builds it on its own.
 */
package com.teltetix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;

/** Small steps of a user on the screen, and of Android delivering what follows. */
public class Ui {
    public static void idle() {
        // Runs the tasks already due on the main looper; tasks posted for a later time stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Pulls the list of projectors down once the last search is over, which searches again. */
    public static void refresh(Activity activity) {
        // The clock is moved 3000 ms before the pull, so work scheduled within that time by the
        // previous search comes due first.
        idleFor(3000);
        click(activity.findViewById(com.markupartist.android.widget.pulltorefresh.R.id.pull_to_refresh_header));
    }

    /**
     * Draws the activity's window once, as the screen does on each refresh; Robolectric, the
     * host, draws nothing by itself.
     */
    public static android.graphics.Bitmap draw(Activity activity) {
        // Pending layout runs first so the decor view has its size. A width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        idle();
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** The alert of the dialog fragment shown under the tag. */
    public static AlertDialog dialog(Activity activity, String tag) {
        // idle() lets a pending fragment transaction commit before the lookup. An unknown tag
        // gives null from findFragmentByTag, and the getDialog call then throws
        // NullPointerException.
        idle();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        // The which argument is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or
        // BUTTON_NEUTRAL. getButton gives null for a button that the dialog lacks.
        dialog.getButton(which).performClick();
        idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps the list's row at the position, counting header rows. */
    public static void clickRow(ListView list, int position) {
        idle();
        // The row view is built fresh from the adapter rather than found on screen, so a row that
        // is not laid out can still be tapped. Position and id come from the list itself, so
        // headers shift them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts of the TextViews under the view, in order, joined with ";". */
    public static String texts(View view) {
        // A TextView ends the recursion with its own text; Buttons and EditTexts count, as they
        // are TextViews.
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup gives an empty string.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = texts(((android.view.ViewGroup) view).getChildAt(i));
                // The separator goes only between two non-empty parts. Children with texts "A", ""
                // and "B" give "A;B", not "A;;B".
                texts.append(texts.length() > 0 && text.length() > 0 ? ";" : "").append(text);
            }
        }
        return texts.toString();
    }

    /** Presses Back, which Android delivers to the activity as a key going down and up. */
    public static void back(Activity activity) {
        // Both the down and the up event go through dispatchKeyEvent, as a full press does.
        // Activity handles Back on the key going up.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Pauses the activity and resumes it, as when the user comes back to it from another screen. */
    public static void pauseAndResume(Activity activity) {
        // The pause goes through the instrumentation. The resume is called by reflection, and its
        // two argument types must match performResume's parameters exactly, or the lookup fails at
        // run time.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "resume()"));
        idle();
    }

    /** Starts the activity that the other one asks for next, the way Android would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // A Robolectric activity only records the intents it starts. peek leaves the next one
        // queued, so the condition can be polled, and it holds only once that intent names the
        // expected class.
        Projector.await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(expected.getName());
        });
        // The intent that the wait saw is taken off the queue here, so a second startNext needs a
        // second start request.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The new activity is built from the requested intent, so it receives that intent's
        // extras.
        return Robolectric.buildActivity(expected, intent).setup().windowFocusChanged(true).get();
    }

    /** Recreates the activity, as a rotation does, and gives the new one. */
    public static <T extends Activity> T recreate(T activity) {
        activity.recreate();
        idle();
        // The controller is read by reflection from the shadow's field named "controller". After
        // recreate() it holds the new instance, which is returned; the old reference is left
        // destroyed.
        org.robolectric.android.controller.ActivityController<T> controller =
                org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
        return controller.get();
    }
}
