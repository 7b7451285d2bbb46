/*
 * Drives the app by hand under Robolectric. The one test method installs the picture store, card
 * and push service, launches LaunchActivity, then reads one command a line from standard input,
 * applies it to the top screen and prints what is visible. A list of ActivityControllers serves as
 * the back stack: follow() pushes each activity the app started and pops each one that is
 * finishing, resuming the screen below. After each command, settle() advances the main looper in
 * 20 ms slices with real sleeps, so replies from other threads can land between slices. Commands
 * look for views in the showing dialog, then the showing popup, then the top activity.
 */
package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone: starts LaunchActivity as the launcher would, then takes touches from standard input, one a line,
 * and prints the screen after each (see README). Run by JUnitCore under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneConsole {

    /** What the phone does outside the app: what the camera sees, the camera app's picture, the card held to it. */
    public interface Hook {
        /**
         * arg is the word after the command, or null when the line has none; any exception it
         * throws is caught by the command loop and printed.
         */
        void run(Activity top, String arg) throws Exception;
    }

    /**
     * These fields are static and not final, so a caller can replace them; setting one to null
     * makes its command print that the phone lacks it.
     */
    public static Hook camera = (a, f) -> PhonePush.camera(new File(f));
    public static Hook photo = (a, f) -> PhoneMedia.photo(a, new File(f));
    public static Hook card = PhoneCard::hold;

    /**
     * The last element is the top screen. Once the list is empty the app counts as closed, which
     * ends both the input loop and settle().
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * These hold the last toast and the last permission request already dealt with, compared by
     * identity, so show() reports each one once.
     */
    private Object seenToast, seenRequest;

    /**
     * The exit code is 0 when the test passed and 1 otherwise. The shutdown hook also prints when
     * follow() exits the VM because the process was killed.
     */
    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("(the app's process has ended)")));
        System.exit(JUnitCore.runClasses(PhoneConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void phone() throws Exception {
        // The picture store and the phone's NFC and Bluetooth are set up first, and the push
        // service is started before launch so that a bindService from the app finds its binder.
        PhoneMedia.install();
        PhoneCard.install();
        PhonePush.startService();
        launch();
        settle(300);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // The loop ends at end of input or when the last screen has closed.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            // A limit of 3 keeps spaces inside TEXT: "type userName hello world" splits to "type",
            // "userName", "hello world".
            String[] w = line.trim().split(" ", 3);
            try {
                // A blank line or "show" only prints the screen again, without advancing the
                // clock.
                if (!w[0].isEmpty() && !w[0].equals("show")) {
                    touch(w);
                    settle(300);
                }
            } catch (Exception e) {
                // A failed command, such as an unknown view ID or a missing argument, prints one
                // "!" line, and the session carries on.
                System.out.println("! " + e);
            }
            show();
        }
    }

    /** The launcher starts the app's first screen. */
    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        // setup() takes the screen through create, start, resume and visible, as when the launcher
        // opens it.
        stack.add(Robolectric.buildActivity(LaunchActivity.class, launcher).setup());
    }

    private void touch(String[] w) throws Exception {
        Activity top = top();
        switch (w[0]) {
            case "tap":
                find(w[1]).performClick();
                break;
            case "type":
                // Focus is set on the shadow both before and after the text changes, so code that
                // reads getCurrentFocus while the text changes, or afterwards, sees this field.
                find(w[1]).requestFocus();
                shadowOf(top).setCurrentFocus(find(w[1]));
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                shadowOf(top).setCurrentFocus(find(w[1]));
                break;
            case "item":
                View list = find(w[1]);
                // n is the adapter position, not the index among the visible children.
                int n = Integer.parseInt(w[2]);
                if (list instanceof AdapterView) {
                    AdapterView<?> a = (AdapterView<?>) list;
                    // Children are indexed from the first visible row. Item 7, with row 5 at the
                    // top, is child 2.
                    View row = a.getChildAt(n - a.getFirstVisiblePosition());
                    // A row with its own click listener gets the click; otherwise the list's item
                    // click listener runs, with the position and the adapter's id for it.
                    if (row.hasOnClickListeners()) {
                        row.performClick();
                    } else {
                        a.performItemClick(row, n, a.getItemIdAtPosition(n));
                    }
                } else if (list instanceof TabWidget) {
                    // A tab indicator is often a layout around its label, so press() looks for the
                    // view inside that takes the click.
                    press(((TabWidget) list).getChildTabViewAt(n));
                } else {
                    ((ViewGroup) list).getChildAt(n).performClick();
                }
                break;
            case "back":
                // A showing dialog takes back before the activity does.
                Dialog d = dialog();
                if (d != null) {
                    d.onBackPressed();
                } else {
                    // A down and then an up event, as a hardware key sends them, because some
                    // screens act on only one of the two.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "wait":
                settle(Long.parseLong(w[1]));
                break;
            case "allow":
            case "deny":
                ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
                // Marking the request as answered stops show() from prompting for it again.
                seenRequest = r;
                // A new int array is all zeros, which equals PERMISSION_GRANTED. "allow" leaves it
                // that way and also grants the permissions in the application shadow, so later
                // permission checks pass.
                int[] results = new int[r.requestedPermissions.length];
                if (w[0].equals("allow")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                break;
            case "launch":
                // the user leaves the app, its screens closing with its data kept, and taps its icon again
                stack.get(stack.size() - 1).pause().stop();
                while (!stack.isEmpty()) {
                    ActivityController<? extends Activity> screen = stack.remove(stack.size() - 1);
                    screen.get().finish();
                    screen.destroy();
                }
                launch();
                break;
            case "camera":
            case "photo":
            case "card":
                // The command word picks the hook.
                Hook h = w[0].equals("camera") ? camera : w[0].equals("photo") ? photo : card;
                if (h == null) {
                    System.out.println("! no " + w[0] + " on this phone");
                } else {
                    // Only the second word is passed on; any text in w[2] is ignored.
                    h.run(top, w.length > 1 ? w[1] : null);
                }
                break;
            default:
                // Any other word lists the commands that are known.
                System.out.println("! touches: show, tap ID, type ID TEXT, item ID N, back, wait MS, allow, deny, camera FILE, photo FILE, card, launch");
        }
    }

    /** A finger on v: the touch goes to the view inside it that takes clicks. */
    private void press(View v) {
        // Goes down through first children until it reaches a view with a click listener or one
        // with no children, and clicks that view.
        if (!v.hasOnClickListeners() && v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            press(((ViewGroup) v).getChildAt(0));
        } else {
            v.performClick();
        }
    }

    /** Runs the app's clock with real time (network replies come meanwhile) and follows its screens. */
    private void settle(long ms) throws Exception {
        // settle(300) runs 15 slices. A wait that is not a multiple of 20 rounds up: wait 50 runs
        // slices at t=0, 20 and 40, so 60 ms in all. The loop stops early once no screen is left.
        for (long t = 0; t < ms && !stack.isEmpty(); t += 20) {
            // The real sleep gives other threads time to post their replies, and idleFor then runs
            // the main-looper tasks that are due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Following after every slice sets up new screens before the next tasks run.
            follow();
        }
    }

    private void follow() {
        // When the app has killed its own process, the VM exits, the way the phone would end the
        // app, and the shutdown hook prints the notice.
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            System.exit(0);
        }
        rotate();
        Intent next;
        // Drains every intent started since the last call, in order.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                // An intent with no explicit component, such as a camera capture, is consumed here
                // without opening a screen.
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The old top is paused and stopped only if it is not finishing, since finishing
                // screens are torn down in the sweep below.
                if (!stack.isEmpty() && !top().isFinishing()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                stack.add(Robolectric.buildActivity(cls, next).setup());
            } catch (Exception e) {
                // A class that cannot be loaded or built is reported, and the remaining intents
                // are still handled.
                System.out.println("! cannot open " + next + ": " + e);
            }
        }
        // Walking from the top down keeps the indices of the lower entries valid after a removal.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                // Only when the removed screen was the top is the new top restarted and resumed. A
                // finishing screen lower down is removed without touching the top.
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
    }

    /** The phone turns the screen when the top screen asks for landscape or portrait. */
    private void rotate() {
        if (stack.isEmpty()) {
            return;
        }
        int want = top().getRequestedOrientation();
        boolean land = top().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only an explicit landscape or portrait request that differs from the current
        // configuration turns the screen. Other values, such as unspecified or sensor, leave it
        // alone.
        if ((want == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land) || (want == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land)) {
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            // The new qualifiers go only to the top screen, through its controller.
            stack.get(stack.size() - 1).configurationChange();
        }
    }

    private Activity top() {
        // The stack must not be empty.
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked; once it is dismissed, it counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    private View find(String name) {
        // "android:tabhost" is looked up as the id "tabhost" in the android package; any other
        // name is looked up in the app's package.
        String pkg = name.startsWith("android:") ? "android" : RuntimeEnvironment.getApplication().getPackageName();
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name.replace("android:", ""), "id", pkg);
        View v = null;
        // An overlay is searched first, so an ID it shares with the screen below resolves to the
        // overlay's view. The activity is the fallback when the overlay lacks the ID.
        if (dialog() != null) {
            v = dialog().findViewById(id);
        } else if (popup() != null) {
            v = popup().getContentView().findViewById(id);
        }
        if (v == null) {
            v = top().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return v;
    }

    private void show() {
        if (stack.isEmpty()) {
            System.out.println("== (no screen: the app has closed)");
            return;
        }
        Activity top = top();
        System.out.println("== " + top.getClass().getSimpleName());
        // Prints from the decor view, so anything the window itself adds is included.
        print(top.getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("  -- dialog");
            print(d.getWindow().getDecorView(), "    ");
        }
        PopupWindow p = popup();
        if (p != null) {
            System.out.println("  -- popup");
            print(p.getContentView(), "    ");
        }
        Toast t = ShadowToast.getLatestToast();
        // Compared by identity: the latest toast stays the latest after it is printed, and it is
        // printed only once.
        if (t != null && t != seenToast) {
            seenToast = t;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
        // The prompt repeats after each command until allow or deny marks the request as answered.
        if (r != null && r != seenRequest) {
            System.out.println("  system asks for " + Arrays.toString(r.requestedPermissions) + " (allow / deny)");
        }
    }

    private void print(View v, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id get no name.
        String id = v.getId() > 0 ? name(v.getId()) : "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The order matters, since all of these are TextViews and CompoundButton extends
            // Button: checkboxes and switches show "on" or "off" and never "button".
            String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "on" : "off")
                    : v instanceof android.widget.Button ? "button" : v.hasOnClickListeners() ? "tap" : "text";
            // Password fields print one asterisk for each character.
            CharSequence text = t.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? t.getText().toString().replaceAll(".", "*") : t.getText();
            String hint = t.getText().length() == 0 && t.getHint() != null ? " (" + t.getHint() + ")" : "";
            // A text view with no text and no id is left out, so empty decoration is not listed.
            if (t.getText().length() > 0 || !id.isEmpty()) {
                // For example "[edit userName] (hint)" for an empty field, or "[button savedUser,
                // off] Save" for a disabled button.
                System.out.println(indent + "[" + kind + (id.isEmpty() ? "" : " " + id) + (v.isEnabled() ? "" : ", off") + "] " + text + hint);
            }
        } else if (!id.isEmpty() && v.hasOnClickListeners()) {
            System.out.println(indent + "[tap " + id + "]");
        } else if (v instanceof AdapterView || v instanceof TabWidget) {
            // The count is every item in the adapter, or every tab, not only the rows on screen.
            System.out.println(indent + "[list " + id + "] " + (v instanceof AdapterView ? ((AdapterView<?>) v).getCount() : ((TabWidget) v).getTabCount()) + " rows");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children keep the parent's indent, so the layout prints flat.
                print(g.getChildAt(i), indent);
            }
        }
    }

    /**
     * "pkg:id/btn" becomes "btn", and "android:id/tabhost" becomes "android:tabhost", which are
     * the same forms find() accepts. An id without a resource name gives "".
     */
    private static String name(int id) {
        try {
            String n = RuntimeEnvironment.getApplication().getResources().getResourceName(id);
            return n.startsWith("android:") ? n.replace(":id/", ":") : n.substring(n.indexOf('/') + 1);
        } catch (Exception e) {
            return "";
        }
    }
}
