/*
 * Robolectric records the services and activities an app starts instead of running them, and
 * settle drains those records in a loop until one pass finds nothing. It builds one service per
 * class name and reuses that instance for later starts. It pushes each activity onto a single
 * stack, pausing and stopping the one below. It destroys stopped services and finishing
 * activities, restarting the activity uncovered. The screen methods turn visible views and dialogs
 * into text and click buttons or list rows by label.
 */
package obrevia.ie.firmwareupdater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric only records: creates each service and activity that the app
 * starts, stops and destroys what it stops or finishes, runs the main looper while the app's
 * threads work, and reads and works the screen as a user does.
 */
public class AndroidHost {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Activity> stoppedActivities = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int toastsShown;

    /** Opens the manifest's launcher activity. */
    public Activity launch() {
        startActivity(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        runUntilQuiet();
        return current();
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper and hands on what the app started, stopped or finished. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            mainLooper.idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApplication.getNextStoppedService()) != null) {
                destroyService(intent.getComponent().getClassName());
                busy = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroyService(name);
                    busy = true;
                }
            }
            while ((intent = shadowApplication.getNextStartedActivity()) != null) {
                startActivity(intent);
                busy = true;
            }
            busy |= destroyFinishedActivities();
        }
    }

    /**
     * Settles until the main looper has been still for a while and no IntentService is still at
     * its work.
     */
    public void runUntilQuiet() {
        runUntilQuiet(20);
    }

    private void runUntilQuiet(int quietChecksNeeded) {
        int quietChecks = 0;
        while (quietChecks < quietChecksNeeded) {
            settle();
            sleep(15);
            boolean working = false;
            for (ServiceController<? extends Service> controller : services.values()) {
                working |= controller.get() instanceof IntentService;
            }
            quietChecks = mainLooper.isIdle() && !working ? quietChecks + 1 : 0;
        }
    }

    /** Settles until the condition holds; false if it does not within ten seconds. */
    public boolean runUntil(BooleanSupplier condition) {
        return runUntil(10000, condition);
    }

    /** Settles until the condition holds; false if it does not within the given milliseconds. */
    public boolean runUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Lets the app's clock move on, a tenth of a second at a time. */
    public void advance(Duration duration) {
        for (long step = 0; step < duration.toMillis(); step += 100) {
            mainLooper.idleFor(Duration.ofMillis(100));
            runUntilQuiet(4);
        }
    }

    /** Destroys every activity and service, as when the app's process ends. */
    public void close() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            controller.get().finish();
        }
        settle();
        for (String name : new ArrayList<>(services.keySet())) {
            destroyService(name);
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(AndroidHost.<Service>classNamed(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 0);
    }

    private void destroyService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    private void startActivity(Intent intent) {
        ActivityController<? extends Activity> previous = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        boolean pausePrevious = previous != null && !stoppedActivities.contains(previous.get());
        if (pausePrevious) {
            previous.pause();
        }
        // Launch flags and launch modes are ignored, unlike on Android: every start builds a new
        // instance on top of the one stack.
        activities.add(Robolectric.buildActivity(AndroidHost.<Activity>classNamed(intent.getComponent().getClassName()), intent).setup());
        if (pausePrevious) {
            previous.stop();
            stoppedActivities.add(previous.get());
        }
    }

    private boolean destroyFinishedActivities() {
        boolean destroyed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                boolean wasTop = activity == current();
                if (!stoppedActivities.remove(activity)) {
                    controller.pause().stop();
                }
                controller.destroy();
                closeWindowsOf(activity);
                activities.remove(controller);
                destroyed = true;
                if (wasTop && !activities.isEmpty() && stoppedActivities.remove(current())) {
                    activities.get(activities.size() - 1).restart().resume();
                }
            }
        }
        return destroyed;
    }

    /** As the window manager does when an activity is destroyed: its dialogs leave the screen. */
    private void closeWindowsOf(Activity activity) {
        for (Dialog dialog : showingDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity) {
                dialog.dismiss();
            }
        }
    }

    // ---- the screen, as a user reads and works it ----

    /** What the screen shows: the top activity's views, the dialogs showing, the latest toast if new. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Activity activity = current();
        text.append("=== ").append(activity == null ? "(no screen)" : activity.getClass().getSimpleName()).append(" ===\n");
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), text);
        }
        for (Dialog dialog : showingDialogs()) {
            text.append("--- dialog ---\n");
            describe(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            text.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    /** The latest toast's text, or null. */
    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the dialog button or screen button with this text, else the first list row that contains it. */
    public boolean tap(String label) {
        for (Dialog dialog : showingDialogs()) {
            if (tapIn(dialog.getWindow().getDecorView(), label)) {
                return true;
            }
        }
        return current() != null && tapIn(current().getWindow().getDecorView(), label);
    }

    /** Selects a position of the nth spinner on the screen, counted from 1. */
    public boolean pick(int spinnerNumber, int position) {
        List<View> spinners = new ArrayList<>();
        collect(current().getWindow().getDecorView(), Spinner.class, spinners);
        if (spinnerNumber < 1 || spinnerNumber > spinners.size()) {
            return false;
        }
        Spinner spinner = (Spinner) spinners.get(spinnerNumber - 1);
        if (position < 0 || position >= spinner.getCount()) {
            return false;
        }
        spinner.setSelection(position);
        return true;
    }

    public void back() {
        // Only onBackPressed is called. No key event is dispatched, unlike a real back press.
        current().onBackPressed();
    }

    /** The texts of the rows a list shows, in order. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = list instanceof Spinner
                    ? ((Spinner) list).getAdapter().getDropDownView(i, null, list)
                    : adapter.getView(i, null, list);
            rows.add(textOf(row));
        }
        return rows;
    }

    public List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private boolean tapIn(View root, String label) {
        List<View> views = new ArrayList<>();
        collect(root, Button.class, views);
        for (View button : views) {
            if (((Button) button).getText().toString().equalsIgnoreCase(label)) {
                button.performClick();
                return true;
            }
        }
        views.clear();
        collect(root, AdapterView.class, views);
        for (View view : views) {
            AdapterView<?> list = (AdapterView<?>) view;
            List<String> rows = rows(list);
            for (int i = 0; !(list instanceof Spinner) && i < rows.size(); i++) {
                if (rows.get(i).contains(label)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        return false;
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            List<String> rows = rows(spinner);
            int selected = spinner.getSelectedItemPosition();
            text.append("[spinner] ").append(selected < 0 ? "(empty)" : rows.get(selected)).append('\n');
            for (int i = 0; i < rows.size(); i++) {
                text.append("    ").append(i).append(": ").append(rows.get(i)).append('\n');
            }
        } else if (view instanceof AdapterView) {
            text.append("[list]\n");
            List<String> rows = rows((AdapterView<?>) view);
            for (int i = 0; i < rows.size(); i++) {
                text.append("    ").append(i).append(": ").append(rows.get(i)).append('\n');
            }
        } else if (view instanceof TextView) {
            String label = ((TextView) view).getText().toString();
            if (view instanceof Button) {
                text.append("[button] ").append(label).append('\n');
            } else if (!label.isEmpty()) {
                text.append(label.trim().replace("\n", " / ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim().replace("\n", " / ");
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text.length() > 0 ? " " : "").append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classNamed(String name) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
