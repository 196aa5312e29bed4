package cn.garbedor.homehub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreStandIn;
import stubs.HomeGateway;

/** Drives MainActivity under Robolectric against the stand-ins, the way a user would. */
final class Driver {
    final HomeGateway gateway;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Driver() throws Exception { this(true); }

    /** Without launching, the stand-ins can be set up before the app starts. */
    Driver(boolean launch) throws Exception {
        AndroidKeyStoreStandIn.register();
        gateway = HomeGateway.start();
        if (launch) launch();
    }

    void launch() { use(Robolectric.buildActivity(MainActivity.class).setup()); }

    /** Drives the activity of the controller from now on. */
    void use(ActivityController<MainActivity> next) {
        controller = next;
        activity = next.get();
        LAUNCHED.add(activity);
    }

    /** Every activity the tests launched, to be closed after each test. */
    static final List<MainActivity> LAUNCHED = new ArrayList<>();

    /**
     * Ends what a test left open, so its connections post nothing into the next test. Each test
     * class runs it after every test (see AppTest).
     */
    static void closeAll() {
        for (MainActivity open : LAUNCHED) open.runtime.destroy();
        LAUNCHED.clear();
    }

    /** Signs in through the form and waits for the live home. */
    Driver signIn(String user, String password) {
        type("登录名", user);
        type("密码", password);
        tap("登录");
        until(() -> activity.live() && find("客厅主灯") != null);
        return this;
    }

    /** Signs out from 我的 and waits for the sign-in form. */
    void signOut() {
        tap("我的");
        tap("退出登录");
        tap("退出");
        until("登录喵居");
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets time pass on the app's clock, running what falls due. */
    void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Waits up to 15 s for the condition, the app's clock keeping pace with the wall clock. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            later(15);
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
        fail("timed out; the screen shows: " + screen());
    }

    void until(String text) { until(() -> find(text) != null); }

    /** Waits up to 15 s for work on other threads, such as a service's worker. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) roots.add(windows.getRootView(name));
        return roots;
    }

    /** A shown view whose text, hint or description equals the given one, in the topmost window that has one. */
    View find(String text) {
        View[] found = {null};
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && found[0] == null; i--) walk(roots.get(i), view -> {
            if (found[0] != null || !view.isShown()) return;
            if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                    || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))
                    || text.equals(String.valueOf(view.getContentDescription()))) found[0] = view;
        });
        return found[0];
    }

    /** The first shown view of the type that follows the view showing the text. */
    <T extends View> T after(String text, Class<T> type) {
        until(text);
        View[] found = {null};
        boolean[] passed = {false};
        View mark = find(text);
        walk(mark.getRootView(), view -> {
            if (view == mark) passed[0] = true;
            else if (passed[0] && found[0] == null && type.isInstance(view) && view.isShown()) found[0] = view;
        });
        return type.cast(found[0]);
    }

    /** Picks an item of the open list dialog. */
    void choose(String label) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (label.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        fail("no item " + label + " in " + screen());
    }

    /** Drags the slider that follows the text to the value and lets go. */
    void slide(String text, int value) {
        SeekBar bar = after(text, SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    interface Visit { void view(View view); }

    static void walk(View view, Visit visit) {
        visit.view(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), visit);
    }

    /** The texts on screen, the topmost window first. */
    String screen() {
        StringBuilder out = new StringBuilder();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) walk(roots.get(i), view -> {
            if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
                out.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        });
        return out.toString();
    }

    /** Taps the view showing the text, or the nearest tappable view around it. */
    void tap(String text) {
        until(text);
        press(find(text));
    }

    /** Taps the view, or the nearest tappable view around it, a moment after the last tap. */
    void press(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        later(400);
        view.performClick();
        idle();
    }

    /** Taps the view showing the label inside the same card as the title. */
    void tapIn(String title, String label) {
        until(title);
        View[] found = {null};
        for (View scope = find(title); scope != null && found[0] == null; scope = scope.getParent() instanceof View ? (View) scope.getParent() : null)
            walk(scope, view -> {
                if (found[0] == null && view.isShown() && view instanceof TextView && label.equals(((TextView) view).getText().toString())) found[0] = view;
            });
        press(found[0]);
    }

    /** The shown field with the hint, in the topmost window that has one. */
    EditText field(String hint) {
        EditText[] field = {null};
        until(() -> {
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0 && field[0] == null; i--) walk(roots.get(i), view -> {
                if (field[0] == null && view.isShown() && view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) field[0] = (EditText) view;
            });
            return field[0] != null;
        });
        return field[0];
    }

    void type(String hint, String value) { field(hint).setText(value); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The entity's state as the stand-in gateway holds it. */
    String state(String entity) {
        try {
            return gateway.entity(entity).getString("state");
        } catch (org.json.JSONException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
