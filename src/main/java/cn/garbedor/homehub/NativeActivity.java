/*
 * Builds and drives the app's single activity: it creates the FamilyRuntime, hooks the command
 * center, assistant and updater so that any change they report re-runs the view bindings, and
 * draws either the sign-in form or the selected tab into one scrolling column above a tab bar.
 * Gateway snapshots replace the DeviceModel and trigger a full render, while per-entity deltas
 * only update the model and re-run bindings. Sheets and pages are Dialogs passed through manage(),
 * which keeps one of them as `managed`; plain alert dialogs go through track(). Asynchronous
 * gateway replies compare the user id captured before the request with the current one and are
 * dropped after an account change.
 */
package cn.garbedor.homehub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one screen: the sign-in form, the 首页 / 智能 / 我的 tabs, and the sheets, pages and
 * dialogs that the other screens open through it. Everything runs on the main thread. Views that
 * follow live state register a binding, and every model, connection and command change re-runs
 * the bindings. Only one sheet or page is managed at a time; a new one replaces it.
 */
public class NativeActivity extends Activity {
    /**
     * Package-visible colours reused by every view factory below and by other screens; ACCENT
     * marks active or primary elements, WARNING marks errors and states that need attention.
     */
    static final int INK = 0xFF29352F, MUTED = 0xFF5F6B62, ACCENT = 0xFF35624D, WARNING = 0xFF856126, PAGE = 0xFFF7F7F2;
    static final int TINT = 0xFFEAF2EC, TRACK = 0xFFE8ECE7;

    /**
     * Taken from the runtime in onCreate, so these fields are the runtime's own instances;
     * runtime.destroy() in onDestroy ends all of them together.
     */
    DeviceModel model;
    Gateway gateway;
    CommandCenter commands;
    FamilyRuntime runtime;
    final Handler ui = new Handler(Looper.getMainLooper());
    /** The open sheet's unsaved draft, kept when the activity is recreated. Only this class reads it. */
    Supplier<JSONObject> editorState;
    /**
     * The device page currently open, if any; it gets presence checks after every delta and
     * snapshot, and controls built for it register their bindings with it through detailBind.
     */
    DeviceDetail activeDetail;
    /**
     * The dialog most recently passed to track(); dismissAll resets it to null.
     */
    Dialog secondaryDialog;

    /**
     * Every live binding, re-run in insertion order by updateBindings; screenBindings is a subset
     * that is also listed here.
     */
    private final List<Runnable> bindings = new ArrayList<>();
    /** Bindings of the tab on screen; they are dropped whenever the tab is drawn again. */
    private final List<Runnable> screenBindings = new ArrayList<>();
    /**
     * Alert dialogs shown through track(), kept so dismissAll can close them; entries no longer
     * showing are pruned each time a new one is tracked.
     */
    private final List<Dialog> tracked = new ArrayList<>();
    /**
     * Bookkeeping for each managed sheet or page; the dismiss listener set in manage() removes the
     * entry.
     */
    private final Map<Dialog, Sheet> sheets = new HashMap<>();
    /** Scene and automation configs read for the 智能 summaries, keyed "automation/<id>". */
    private final Map<String, JSONObject> configs = new HashMap<>();
    /**
     * The one sheet or page that manage() last showed; it becomes null in its dismiss listener,
     * but only if no newer dialog has replaced it by then.
     */
    private Dialog managed;
    private LinearLayout content, tabBar;
    private ScrollView scroll;
    /**
     * Selected tab: 0 draws home, 1 draws 智能, and any other value draws 我的.
     */
    private int tab;
    /**
     * codeStep is true while the sign-in form waits for a verification code; automations picks the
     * rule list over the scene list on 智能; destroying makes render() return early once onDestroy
     * has begun.
     */
    private boolean signedIn, codeStep, automations, connectionOk, destroying;
    /**
     * connection is the home banner text and connectionOk its colour; loginName survives
     * re-renders of the sign-in form so the typed name is put back.
     */
    private String connection = "正在同步家庭…", loginName = "";
    /** Drafts saved before the activity was recreated; restored once the home is known again. */
    private JSONObject restored;
    /**
     * Kept so onActivityResult can hand a picked photo to the MembersUi created most recently by
     * members().
     */
    private MembersUi members;
    /**
     * Kept so permission results reach the AlertControls of the alert page opened most recently.
     */
    private AlertControls alerts;

    /**
     * Filler for readSheet: called with the emptied sheet body and the JSON the gateway returned
     * for the path.
     */
    interface SheetData { void show(LinearLayout body, JSONObject data); }

    /** A sheet or page: its message line, its action button and what runs on back or close. */
    private final class Sheet {
        /**
         * footer holds the message line and, once action() has run, the action button under the
         * scroller.
         */
        final LinearLayout footer;
        final TextView message;
        Button action;
        /**
         * original is the first action given and is put back by sheetState when it receives a
         * label but no action; current is what the button runs now; back runs only on cancel;
         * closed runs on every dismiss.
         */
        Runnable original, current, back, closed;

        Sheet(LinearLayout footer, TextView message) {
            this.footer = footer;
            this.message = message;
        }

        /**
         * The button is created only on the first call and always runs `current`, so later calls
         * swap the label and the runnable without adding a second button to the footer.
         */
        void action(String label, Runnable run) {
            if (action == null) {
                original = run;
                action = button(label, true, () -> { if (current != null) current.run(); });
                space(footer, 10);
                footer.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            }
            action.setText(label);
            current = run;
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        runtime = new FamilyRuntime(this);
        model = runtime.model;
        gateway = runtime.gateway;
        commands = runtime.commands;
        // Command changes re-run the bindings and command notices become toasts; both arrive
        // through this listener.
        commands.attach(new CommandCenter.Listener() {
            @Override public void changed() { updateBindings(); }
            @Override public void notice(String message) { toast(message); }
        });
        runtime.assistant.attach(this::updateBindings);
        runtime.updater.attach(this::updateBindings);
        // Root column: the scroll area takes all remaining height by weight 1, and the 60dp tab
        // bar sits below it.
        LinearLayout root = column();
        root.setBackgroundColor(PAGE);
        root.setFitsSystemWindows(true);
        scroll = new ScrollView(this);
        // Fill-viewport lets short content stretch to the visible height instead of collapsing to
        // its own size.
        scroll.setFillViewport(true);
        content = column();
        content.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = row();
        tabBar.setBackgroundColor(Color.WHITE);
        tabBar.setElevation(dp(4));
        root.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        setContentView(root);
        // Restores the tab, the 智能 mode and any drafts written by onSaveInstanceState; an
        // unparsable drafts string leaves restored null, so nothing is restored.
        if (saved != null) {
            tab = saved.getInt("tab");
            automations = saved.getBoolean("automations");
            try { restored = new JSONObject(saved.getString("drafts", "{}")); } catch (JSONException ignored) { }
        }
        // A stored session counts as signed in before any network reply arrives.
        signedIn = gateway.hasSession();
        if (signedIn) {
            // The last home shown stands in, marked as not live, until the gateway answers.
            try { model.replace(new JSONObject(getSharedPreferences("native", MODE_PRIVATE).getString("snapshot", "{}"))); }
            catch (JSONException ignored) { }
            // The cached snapshot is loaded before connecting; each live snapshot then goes
            // through snapshotArrived, which replaces the model.
            connect();
        }
        // Draws whatever model is present, which for a signed-in start is the cached snapshot read
        // just above.
        render();
        runtime.updater.check(false);
        // The launch intent is handled the same way as one delivered later to onNewIntent.
        arrive(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent, so recreation sees the one
        // just handled.
        setIntent(intent);
        arrive(intent);
    }

    /** A launch from a scene shortcut or from an alert notification. */
    private void arrive(Intent intent) {
        // The shortcut is captured and drained at once; drainShortcut also runs when the
        // connection turns live and on every snapshot, so a captured shortcut gets further chances
        // there.
        runtime.shortcuts.capture(intent);
        drainShortcut();
        if (intent != null && intent.getBooleanExtra("open_alerts", false)) {
            // The extra is removed so that a recreated activity, which reads the same intent
            // again, does not reopen the alert page.
            intent.removeExtra("open_alerts");
            // The alert page opens only for a signed-in user; otherwise the request is dropped.
            if (signedIn) openAlerts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        runtime.updater.resume(this);
        // Each return to the foreground asks AlertJobs for an immediate check.
        AlertJobs.checkNow(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", tab);
        out.putBoolean("automations", automations);
        // Only the managed sheet's state is saved: an editor draft when editorState is set and
        // returns non-null, otherwise the device page's capture when that page is the managed
        // dialog. Tracked alert dialogs are not saved.
        JSONObject drafts = new JSONObject();
        try {
            if (managed != null && managed.isShowing()) {
                JSONObject draft = editorState == null ? null : editorState.get();
                if (draft != null) drafts.put("editor", draft);
                else if (activeDetail != null && activeDetail.dialog == managed) drafts.put("detail", activeDetail.capture());
            }
        } catch (JSONException ignored) { }
        // Stored as a string because a Bundle has no JSON type; onCreate parses it back into
        // restored.
        out.putString("drafts", drafts.toString());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick that carries data, under the PHOTO request code, reaches the
        // MembersUi.
        if (request == MembersUi.PHOTO && result == RESULT_OK && data != null && members != null) members.photo(data.getData());
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // Permission results are forwarded only when an alert page has been opened in this
        // activity.
        if (alerts != null) alerts.permissionResult(request, grants);
    }

    @Override
    protected void onDestroy() {
        // Set first so that render(), called from dismiss listeners during dismissAll, returns at
        // once instead of drawing into an ending activity.
        destroying = true;
        dismissAll();
        // The runtime is destroyed only after every dialog has been closed.
        runtime.destroy();
        super.onDestroy();
    }

    private void connect() {
        // Connection and delta callbacks update fields and re-run bindings; only a snapshot leads
        // to a full render.
        gateway.start(new Gateway.Listener() {
            @Override public void snapshot(JSONObject data) { snapshotArrived(data); }

            @Override public void connection(boolean live, String message) {
                // Every connection change re-runs the bindings, so the banner, retry button and
                // control enablement (canAct reads live()) follow it.
                connectionOk = live;
                connection = message;
                // A scene shortcut captured while offline gets another chance to run as soon as
                // the link is live.
                if (live) drainShortcut();
                updateBindings();
            }

            @Override public void change(String id, JSONObject state) {
                // A delta replaces one entity's state; commands.checkAll runs before
                // updateBindings, so whatever it changes in the command center is already visible
                // to the bindings.
                model.delta(id, state);
                commands.checkAll();
                if (activeDetail != null) activeDetail.checkPresence();
                updateBindings();
            }
        });
    }

    private void snapshotArrived(JSONObject data) {
        // The previous user id is read before replace so an account change can be detected; an
        // empty previous id, as before the first snapshot, never counts as a change.
        String before = model.userId();
        model.replace(data);
        // Sheets and dialogs opened for the previous account are closed instead of being left on
        // screen with its data.
        if (!before.isEmpty() && !before.equals(model.userId())) dismissAll();
        commands.owner(model.userId());
        // The raw snapshot is saved so the next launch's onCreate can show it before the gateway
        // answers.
        getSharedPreferences("native", MODE_PRIVATE).edit().putString("snapshot", data.toString()).apply();
        // Order matters here: alert ownership and presence checks use the new model, drafts are
        // restored only once the user id is known, and render runs last so the screen shows all of
        // it.
        alertOwner();
        if (activeDetail != null) activeDetail.checkPresence();
        drainShortcut();
        runtime.shortcuts.sync(model);
        restoreDrafts();
        render();
    }

    /**
     * Alerts follow the home preferences of the user who started them. Another user signing in
     * suspends them; the same user signing in again lifts the suspension.
     */
    private void alertOwner() {
        // Worked case: owner A with alerts enabled; user B signs in, so alerts are suspended;
        // later A signs in again, the suspended flag is removed and AlertJobs.enable runs.
        SharedPreferences prefs = getSharedPreferences("alerts", MODE_PRIVATE);
        String owner = prefs.getString("policy_owner", ""), user = model.userId();
        // With no owner yet or alerts off, ownership just moves to the current user, and the
        // preference is written only when it actually differs.
        if (owner.isEmpty() || !prefs.getBoolean("enabled", false)) { if (!owner.equals(user)) prefs.edit().putString("policy_owner", user).apply(); }
        else if (!owner.equals(user)) { if (!prefs.getBoolean("suspended", false)) AlertJobs.suspend(this); }
        else if (prefs.getBoolean("suspended", false)) {
            // commit() rather than apply(), so the removal is on disk before AlertJobs.enable
            // runs.
            prefs.edit().remove("suspended").commit();
            AlertJobs.enable(this);
        }
    }

    private void drainShortcut() {
        // drain receives the model and the live flag; a returned scene runs immediately, and its
        // notice is toasted, which toast() skips when null or empty.
        JSONObject scene = runtime.shortcuts.drain(model, live());
        toast(runtime.shortcuts.notice());
        if (scene != null) runScene(scene);
    }

    private void restoreDrafts() {
        // restored is cleared before use, so saved drafts are applied at most once, on the first
        // snapshot after recreation.
        JSONObject state = restored;
        restored = null;
        if (state == null) return;
        String user = model.userId();
        JSONObject detail = state.optJSONObject("detail"), draft = state.optJSONObject("editor");
        // A device page is reopened only for the same user and only for a current group with the
        // saved id; section, days (default 7) and record filter are set before show().
        if (detail != null && user.equals(detail.optString("owner"))) {
            for (DeviceModel.Group group : model.groups(true)) if (group.id.equals(detail.optString("device"))) {
                DeviceDetail page = new DeviceDetail(this, group);
                page.section = detail.optInt("section");
                page.days = detail.optInt("days", 7);
                page.recordKind = detail.optString("kind", "全部");
                page.show();
            }
        }
        // Editor drafts are dispatched by kind; drafts without a known kind fall through to the
        // type check, so scene and automation editors restore through NativeEditor.
        if (draft == null) return;
        String kind = draft.optString("kind");
        // The arrangement checks its owner itself; the others are compared here.
        if (kind.equals("device_order")) new HomeArrangeUi(this).restore(draft);
        else if (!user.equals(draft.optString("owner"))) return;
        else if (kind.equals("brand_account"))
            new AccountLinkUi(this, draft.optString("domain"), draft.optString("name"), () -> new DeviceAddUi(this).root()).restore(draft.optString("flow"));
        else if (kind.equals("device_add")) new DeviceAddUi(this).restore(draft);
        else if (kind.equals("profile_draft")) members().restoreProfile(draft);
        else if (Arrays.asList("scene", "automation").contains(draft.optString("type"))) new NativeEditor(this).restore(draft);
    }

    private MembersUi members() {
        // Each call builds a fresh MembersUi and stores it, so onActivityResult reaches the one
        // most recently opened.
        members = new MembersUi(this);
        return members;
    }

    /** Closes every sheet, page and dialog, as on an account change or when the activity ends. */
    private void dismissAll() {
        // A copy is iterated, so the loop is unaffected if dismissing changes the list; the list
        // is then cleared.
        for (Dialog dialog : new ArrayList<>(tracked)) dialog.dismiss();
        tracked.clear();
        secondaryDialog = null;
        // closeSheet dismisses the managed sheet, whose listener calls render(), which returns
        // early when the activity is being destroyed.
        closeSheet();
    }

    // ---------------------------------------------------------------- screens

    void render() {
        // Full redraw: removes the previous tab's screen bindings from the global list, clears
        // content and tab bar, then builds the sign-in form or the tab bar plus the selected tab.
        // Bindings that open sheets added with bind() survive a redraw.
        if (destroying) return;
        for (Runnable binding : screenBindings) bindings.remove(binding);
        screenBindings.clear();
        content.removeAllViews();
        tabBar.removeAllViews();
        if (!signedIn) {
            tabBar.setVisibility(View.GONE);
            signInForm();
            return;
        }
        tabBar.setVisibility(View.VISIBLE);
        String[] names = {"首页", "智能", "我的"};
        for (int index = 0; index < names.length; index++) {
            // Copied to an effectively final local so each tap handler captures its own index.
            int target = index;
            TextView label = text(names[index], 15, tab == index ? ACCENT : MUTED);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(null, tab == index ? Typeface.BOLD : Typeface.NORMAL);
            label.setSelected(tab == index);
            label.setBackground(ripple(0, 0));
            MiaoMotion.action(label, () -> {
                // Tapping the selected tab does nothing; any other tab is drawn and the scroll
                // view returns to the top.
                if (tab == target) return;
                tab = target;
                render();
                scroll.scrollTo(0, 0);
            });
            tabBar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        if (tab == 0) home();
        else if (tab == 1) smart();
        else me();
    }

    /**
     * The binding runs once immediately through bind() and lives only until the next render()
     * removes it.
     */
    private void bindScreen(Runnable binding) {
        screenBindings.add(binding);
        bind(binding);
    }

    private void signInForm() {
        // The form is rebuilt on every render while signed out; codeStep and loginName carry its
        // state across rebuilds.
        content.addView(new CatArt(this, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));
        space(content, 12);
        content.addView(title("登录喵居", 26));
        space(content, 6);
        content.addView(text("使用家庭网关的账号登录，查看和控制家中设备。", 14, MUTED));
        space(content, 20);
        EditText name = field("登录名");
        name.setText(loginName);
        EditText password = field("密码");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Disabling saved state keeps the password out of the view state saved on recreation.
        password.setSaveEnabled(false);
        EditText code = field("验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView hint = text("请输入验证器中的验证码。", 13, MUTED);
        TextView message = text("", 13, WARNING);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Button login = button("登录", true, null);
        // All four views are added; stage hides the ones not used in the current step.
        for (View view : new View[]{name, password, hint, code}) addPanel(content, view);
        content.addView(message);
        space(content, 12);
        content.addView(login, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        // stage switches between the name-and-password step and the code step by visibility alone,
        // so typed values are kept when moving between steps.
        Runnable stage = () -> {
            name.setVisibility(codeStep ? View.GONE : View.VISIBLE);
            password.setVisibility(codeStep ? View.GONE : View.VISIBLE);
            hint.setVisibility(codeStep ? View.VISIBLE : View.GONE);
            code.setVisibility(codeStep ? View.VISIBLE : View.GONE);
            login.setText(codeStep ? "验证并登录" : "登录");
        };
        stage.run();
        MiaoMotion.action(login, () -> {
            String user = name.getText().toString().trim(), secret = password.getText().toString(), value = code.getText().toString().trim();
            // Only the current step's fields are checked: on the code step an empty name passes
            // but an empty code does not; on the first step either empty name or empty password
            // fails.
            if (codeStep ? value.isEmpty() : user.isEmpty() || secret.isEmpty()) {
                message.setText(codeStep ? "请输入验证码" : "请输入登录名和密码");
                return;
            }
            loginName = user;
            message.setText("");
            // The button stays disabled with a spinner until the callback runs, so a second login
            // request cannot be sent meanwhile.
            login.setEnabled(false);
            loading(login, true);
            // The code is sent only on the code step; the first step sends an empty string.
            gateway.login(user, secret, codeStep ? value : "", (result, error) -> {
                login.setEnabled(true);
                loading(login, false);
                // Success returns to the home tab with the syncing banner text and starts the
                // gateway connection before drawing.
                if (result != null && result.optBoolean("logged_in")) {
                    codeStep = false;
                    signedIn = true;
                    tab = 0;
                    connection = "正在同步家庭…";
                    connect();
                    render();
                    return;
                }
                // An mfa reply keeps the entered credentials and moves the form to the code step.
                if (result != null && result.optBoolean("mfa")) {
                    codeStep = true;
                    stage.run();
                    code.requestFocus();
                    return;
                }
                // A restart reply returns to the first step with the code cleared and still falls
                // through to show the error text below.
                if (result != null && result.optBoolean("restart")) {
                    codeStep = false;
                    code.setText("");
                    stage.run();
                }
                // Reached on restart and on every other non-success; a null error gets a generic
                // retry message.
                message.setText(error == null ? "登录未完成，请重试" : error);
            });
        });
    }

    private void home() {
        // The greeting passes the gateway user's name to ProfileStore.name along with the locally
        // stored profile, and is omitted when the snapshot has no user.
        JSONObject user = model.snapshot.optJSONObject("user");
        content.addView(title("我的家", 26));
        if (user != null) content.addView(text(ProfileStore.name(ProfileStore.read(this, model.userId()), user.optString("name")) + "，欢迎回家", 13, MUTED));
        space(content, 14);
        LinearLayout banner = row();
        banner.setPadding(dp(14), dp(8), dp(8), dp(8));
        TextView state = text("", 13, MUTED);
        banner.addView(state, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button retry = button("重试", false, gateway::retry);
        banner.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        addPanel(content, banner);
        // On each binding pass the banner text, colours and background follow the connection; the
        // retry button shows only while not connected.
        bindScreen(() -> {
            state.setText(connection);
            state.setTextColor(connectionOk ? ACCENT : WARNING);
            banner.setBackground(shape(connectionOk ? TINT : 0xFFF6EBD6, 14));
            retry.setVisibility(connectionOk ? View.GONE : View.VISIBLE);
        });
        AppUpdater updater = runtime.updater;
        TextView update = text("", 13, ACCENT);
        update.setPadding(dp(14), dp(12), dp(14), dp(12));
        update.setBackground(ripple(Color.WHITE, 14));
        MiaoMotion.action(update, this::showUpdateDetails);
        addPanel(content, update);
        // The update line shows only while the updater reports an available release; tapping it
        // opens showUpdateDetails.
        bindScreen(() -> {
            update.setVisibility(updater.available() ? View.VISIBLE : View.GONE);
            if (updater.available()) update.setText(updater.banner());
        });
        homeScenes();
        List<DeviceModel.Group> groups = displayHomeGroups();
        // An empty user id means no snapshot has arrived yet, so a loading row replaces the
        // empty-state panel.
        if (model.userId().isEmpty()) content.addView(loadingPanel("正在同步家庭…"));
        else if (groups.isEmpty()) addPanel(content, emptyPanel("首页暂无设备",
                "可在“我的 → 首页设备管理”中恢复隐藏的设备，或由管理员添加新设备。", "miao_scene_warm_v1"));
        // Each card registers its own screen bindings, which the next render drops together with
        // the card.
        for (DeviceModel.Group group : groups) addPanel(content, deviceCard(group));
    }

    /** The scenes pinned to 首页 from the 智能 tab, each run with one tap. */
    private void homeScenes() {
        List<JSONObject> scenes = new ArrayList<>();
        // Pinned ids whose entity is missing or is no longer a scene are skipped, so stale pins
        // draw nothing.
        for (String id : new HomePreferences(this, model.userId()).homeScenes()) {
            JSONObject scene = model.entities.get(id);
            if (scene != null && "scene".equals(scene.optString("domain"))) scenes.add(scene);
        }
        if (scenes.isEmpty()) return;
        content.addView(title("常用场景", 17));
        space(content, 10);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout line = row();
        scroller.addView(line);
        TextView outcome = text("", 12, MUTED);
        for (JSONObject scene : scenes) {
            String id = scene.optString("entity_id"), name = scene.optString("name");
            // The click looks the scene up by id at tap time, so it runs the current copy;
            // runScene ignores null when the scene has gone.
            Button run = button(name, false, () -> runScene(model.entities.get(id)));
            run.setCompoundDrawables(new SceneGlyph(this, name, ACCENT), null, null, null);
            run.setCompoundDrawablePadding(dp(8));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
            layout.rightMargin = dp(8);
            line.addView(run, layout);
            // One binding per scene button keeps its enabled state and spinner in step with the
            // command center.
            bindScreen(() -> {
                run.setEnabled(canRun(id));
                loading(run, commands.pending.containsKey(id));
            });
        }
        content.addView(scroller);
        content.addView(outcome);
        // Shows one outcome line for the whole row: the last pinned scene with a non-empty outcome
        // wins, e.g. with outcomes for the first and third pins, the third is shown.
        bindScreen(() -> {
            String text = "";
            for (JSONObject scene : scenes) {
                String value = commands.outcomes.get(scene.optString("entity_id"));
                if (value != null && !value.isEmpty()) text = scene.optString("name") + " · " + value;
            }
            outcome.setText(text);
            outcome.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        });
        space(content, 14);
    }

    private boolean switchable(DeviceModel.Group group) {
        // Only lights, switches and fans with fewer than two channels get the inline power toggle;
        // a two-channel group gets none and is controlled from the detail page that the card tap
        // opens.
        return Arrays.asList("light", "switch", "fan").contains(group.primary.optString("domain")) && group.channels().size() < 2;
    }

    View deviceCard(DeviceModel.Group group) {
        // Preferences are read once per card build; preference changes go through
        // preferencesChanged, which re-renders.
        HomePreferences prefs = new HomePreferences(this, model.userId());
        boolean emphasize = prefs.emphasize(), history = prefs.flag("show_history", true);
        String id = group.primary.optString("entity_id"), area = model.area(group.area);
        LinearLayout card = panel();
        LinearLayout top = row();
        ProductArt art = new ProductArt(this, DeviceModel.icon(group));
        top.addView(art, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout names = column();
        names.addView(title(group.name, 16));
        names.addView(text(area, 12, MUTED));
        LinearLayout.LayoutParams namesLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        namesLayout.leftMargin = dp(12);
        top.addView(names, namesLayout);
        // The toggle exists only for switchable groups, so the bindings below check for null.
        PowerToggle power = switchable(group) ? new PowerToggle(this) : null;
        if (power != null) {
            top.addView(power, new LinearLayout.LayoutParams(dp(64), dp(48)));
            // The toggle sends only when the entity can act right now; otherwise the tap opens the
            // detail page instead.
            MiaoMotion.action(power, () -> {
                if (canAct(model.entities.get(id))) toggle(id);
                else new DeviceDetail(this, group).show();
            });
        }
        card.addView(top);
        space(card, 10);
        TextView status = text("", 14, INK);
        card.addView(status);
        TextView secondary = text("", 12, MUTED);
        card.addView(secondary);
        // DeviceCardStatus only forwards to cardStatus with the captured group, id, view and area.
        bindScreen(new DeviceCardStatus(this, group, id, status, area));
        bindScreen(() -> {
            // Art, toggle, secondary line and background all come from one DeviceStatus computed
            // per pass, with live() passed in.
            DeviceStatus state = DeviceStatus.group(model, group, live());
            JSONObject entity = model.entities.get(id);
            art.active = state.active;
            art.sleeping = state.kind.equals("sleeping");
            art.invalidate();
            if (power != null) {
                power.state(DeviceModel.active(entity), canAct(entity), commands.pending.containsKey(id));
                power.setContentDescription((DeviceModel.active(entity) ? "关闭 " : "打开 ") + group.name);
            }
            secondary.setText(state.secondary);
            // The secondary line shows only when history display is on and the status gives text
            // for it.
            secondary.setVisibility(history && !state.secondary.isEmpty() ? View.VISIBLE : View.GONE);
            // The attention background is used only when the user chose emphasis; otherwise the
            // card stays white.
            card.setBackground(ripple(emphasize && state.attention ? 0xFFFFF4DC : Color.WHITE, 18));
        });
        MiaoMotion.action(card, () -> new DeviceDetail(this, group).show());
        return card;
    }

    /** The status line of a home card: its state, then a pending command or its outcome. */
    void cardStatus(DeviceModel.Group group, String id, TextView status, String area) {
        // Note precedence: a pending member shows 执行中… over everything, otherwise the first member
        // with an outcome wins. E.g. member A with outcome 已打开 and member B pending gives title ·
        // 执行中….
        DeviceStatus state = DeviceStatus.group(model, group, live());
        String note = null;
        for (JSONObject entity : group.list) {
            String member = entity.optString("entity_id");
            if (commands.pending.containsKey(member)) note = "执行中…";
            else if (note == null && commands.outcomes.get(member) != null) note = commands.outcomes.get(member);
        }
        // Falls back to the primary id's outcome only when no member produced a note.
        if (note == null) note = commands.outcomes.get(id);
        // An empty or missing note shows the plain title, e.g. an outcome of "" leaves just the
        // state title.
        status.setText(note == null || note.isEmpty() ? state.title : state.title + " · " + note);
        stateAppearance(status, state, false);
        // The content description joins name, area and the visible text for screen readers.
        status.setContentDescription(group.name + "，" + area + "，" + status.getText());
    }

    private void smart() {
        content.addView(title("智能", 26));
        space(content, 12);
        // The chip choice flips automations and redraws; the flag is saved across recreation in
        // onSaveInstanceState.
        content.addView(chips(Arrays.asList("手动场景", "自动联动"), automations ? "自动联动" : "手动场景", label -> {
            automations = label.equals("自动联动");
            render();
        }));
        space(content, 14);
        if (automations) rules();
        else scenes();
        space(content, 6);
        // The shortcuts row and the assistant panel follow both the scene and the rule lists.
        addPanel(content, settingRow("桌面快捷操作", "长按图标运行场景，或把场景添加到桌面", () -> new SceneShortcutsUi(this).show()));
        assistant();
    }

    void sceneModeManual() {
        // Lets other screens jump to the manual-scene list on 智能, scrolled to the top.
        tab = 1;
        automations = false;
        render();
        scroll.scrollTo(0, 0);
    }

    private void scenes() {
        // Creating scenes is admin-only; the empty-state panel, when shown, sits under that
        // button.
        if (model.admin()) addPanel(content, button("＋ 新建场景", true, () -> new NativeEditor(this).scene(null, null)));
        List<JSONObject> scenes = model.domain("scene");
        if (scenes.isEmpty()) addPanel(content, emptyPanel("还没有手动场景", "新建场景，把离家、回家等操作组合起来。", "miao_scene_warm_v1"));
        HomePreferences prefs = new HomePreferences(this, model.userId());
        for (JSONObject scene : scenes) {
            String id = scene.optString("entity_id"), name = scene.optString("name");
            LinearLayout card = panel();
            LinearLayout header = row();
            FrameLayout icon = new FrameLayout(this);
            icon.setBackground(shape(TINT, 12));
            icon.addView(new Mark(this, SceneGlyph.symbol(name), ACCENT), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            header.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout words = column();
            words.addView(title(name, 16));
            TextView summary = text("", 12, MUTED);
            words.addView(summary);
            LinearLayout.LayoutParams wordsLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wordsLayout.leftMargin = dp(12);
            header.addView(words, wordsLayout);
            card.addView(header);
            // summary may answer later from the gateway and then updates this view in place.
            summary(scene, false, summary);
            space(card, 12);
            LinearLayout actions = row();
            Button run = button("执行", true, () -> runScene(model.entities.get(id)));
            actions.addView(run, new LinearLayout.LayoutParams(0, dp(48), 1));
            boolean pinned = prefs.homeScenes().contains(id);
            // The pin button toggles membership: remove returns false when the id is absent, so it
            // is added instead; the list is saved and the tab redrawn so the label flips.
            Button pin = button(pinned ? "取消首页" : "放到首页", false, () -> {
                List<String> list = prefs.homeScenes();
                if (!list.remove(id)) list.add(id);
                prefs.homeScenes(list);
                toast(list.contains(id) ? "已放到首页" : "已从首页移除");
                render();
            });
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, dp(48), 1);
            gap.leftMargin = dp(8);
            actions.addView(pin, gap);
            // Edit appears only for admins and only for scenes with a stored config id; loadEditor
            // fetches the config before opening.
            if (model.admin() && !DeviceModel.string(scene, "config_id").isEmpty()) {
                LinearLayout.LayoutParams edit = new LinearLayout.LayoutParams(0, dp(48), 1);
                edit.leftMargin = dp(8);
                actions.addView(button("编辑", false, () -> loadEditor(scene, false)), edit);
            }
            card.addView(actions);
            TextView outcome = text("", 12, MUTED);
            card.addView(outcome);
            // The run button shows 执行中… with a spinner while its command is pending; the outcome
            // line hides when empty.
            bindScreen(() -> {
                boolean pending = commands.pending.containsKey(id);
                run.setEnabled(canRun(id));
                loading(run, pending);
                run.setText(pending ? "执行中…" : "执行");
                String value = commands.outcomes.get(id);
                outcome.setText(value == null ? "" : value);
                outcome.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
            });
            addPanel(content, card);
        }
    }

    private void rules() {
        if (model.admin()) addPanel(content, button("＋ 新建自动联动", true, () -> new NativeEditor(this).rule(null, null)));
        List<JSONObject> rules = model.domain("automation");
        if (rules.isEmpty()) addPanel(content, emptyPanel("还没有自动联动", "创建后，即使关闭手机也能由家庭网关自动执行。", "miao_scene_warm_v1"));
        for (JSONObject rule : rules) {
            String id = rule.optString("entity_id");
            LinearLayout card = panel();
            card.addView(title(rule.optString("name"), 16));
            TextView summary = text("", 12, MUTED);
            card.addView(summary);
            summary(rule, true, summary);
            space(card, 12);
            LinearLayout actions = row();
            // The click looks the entity up again at tap time, so toggleRule works from current
            // state.
            Button toggle = button("", false, () -> toggleRule(model.entities.get(id)));
            actions.addView(toggle, new LinearLayout.LayoutParams(0, dp(48), 1));
            if (model.admin() && !DeviceModel.string(rule, "config_id").isEmpty()) {
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, dp(48), 1);
                gap.leftMargin = dp(8);
                actions.addView(button("编辑联动", false, () -> loadEditor(rule, true)), gap);
            }
            card.addView(actions);
            bindScreen(() -> {
                JSONObject entity = model.entities.get(id);
                boolean pending = commands.pending.containsKey(id);
                // Unknown or unavailable entities show 状态待同步; otherwise the label follows whether
                // the state is on.
                toggle.setText(entity == null || !DeviceModel.available(entity) ? "状态待同步"
                        : entity.optString("state").equals("on") ? "已启用 · 停用" : "未启用 · 启用");
                // canAct also blocks the toggle while a command for this rule is pending or the
                // user is read-only.
                toggle.setEnabled(canAct(entity));
                loading(toggle, pending);
            });
            addPanel(content, card);
        }
    }

    /** Fills a summary line from the entity's stored config, read once and kept until a config changes. */
    private void summary(JSONObject entity, boolean automation, TextView view) {
        // Cache keys join type and config id, e.g. an automation with config_id 12 is cached as
        // "automation/12".
        String id = DeviceModel.string(entity, "config_id"), type = automation ? "automation" : "scene";
        String fallback = automation ? "由家庭网关自动执行" : "一键执行";
        if (id.isEmpty()) {
            view.setText(fallback);
            return;
        }
        JSONObject cached = configs.get(type + "/" + id);
        // A cached config answers at once, so re-renders do not refetch until configChanged clears
        // the cache.
        if (cached != null) {
            view.setText(ConfigSummary.describe(cached, automation, model));
            return;
        }
        view.setText("正在读取配置…");
        // The owner is captured so a reply arriving after an account change is ignored; a failed
        // read shows the fallback and is not cached, so the next render tries again.
        String owner = model.userId();
        gateway.get(configPath(automation, id), (config, error) -> {
            if (!owner.equals(model.userId())) return;
            if (config != null) configs.put(type + "/" + id, config);
            view.setText(config == null ? fallback : ConfigSummary.describe(config, automation, model));
        });
    }

    private void assistant() {
        AssistantController assistant = runtime.assistant;
        LinearLayout panel = panel();
        panel.addView(title("智能助手", 18));
        panel.addView(text("说出想做的事，确认方案后再执行。", 13, MUTED));
        space(panel, 12);
        EditText input = field("例如：打开客厅灯");
        // The text is mirrored into assistant.draft on every change, so a re-render fills the
        // field back in.
        input.setText(assistant.draft);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { assistant.draft = value.toString(); }
            public void afterTextChanged(Editable value) { }
        });
        panel.addView(input);
        space(panel, 10);
        LinearLayout controls = row();
        Button send = button("发送", true, assistant::send);
        controls.addView(send, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, dp(48), 1);
        gap.leftMargin = dp(8);
        controls.addView(button("清空", false, () -> {
            assistant.clear();
            input.setText("");
        }), gap);
        panel.addView(controls);
        space(panel, 10);
        TextView reply = text("", 14, INK);
        LinearLayout planned = column();
        Button confirm = button("确认执行", true, assistant::execute);
        TextView feedback = text("", 13, ACCENT);
        panel.addView(reply);
        panel.addView(planned);
        panel.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        panel.addView(feedback);
        addPanel(content, panel);
        bindScreen(() -> {
            // Send is blocked while a request or an execution is running.
            send.setEnabled(!assistant.busy && !assistant.executing);
            loading(send, assistant.busy);
            JSONObject answer = assistant.answer;
            // An error takes precedence over the reply text and is shown in the warning colour.
            String said = assistant.error.isEmpty() ? answer == null ? "" : answer.optString("reply") : assistant.error;
            reply.setText(said);
            reply.setTextColor(assistant.error.isEmpty() ? INK : WARNING);
            reply.setVisibility(said.isEmpty() ? View.GONE : View.VISIBLE);
            // The plan list is rebuilt each pass; non-object entries are skipped and unknown
            // entities show their raw id.
            planned.removeAllViews();
            JSONArray actions = answer == null ? null : answer.optJSONArray("actions");
            if (actions != null) for (int index = 0; index < actions.length(); index++) {
                JSONObject action = actions.optJSONObject(index);
                if (action == null) continue;
                JSONObject entity = model.entities.get(action.optString("entity_id"));
                planned.addView(text("· " + (entity == null ? action.optString("entity_id") : entity.optString("name"))
                        + " · " + actionSummary(action), 13, MUTED));
            }
            // Confirm appears only for an answer with a plan id and at least one action, and stays
            // visible while executing so its spinner shows.
            boolean offer = answer != null && !answer.optString("plan_id").isEmpty() && actions != null && actions.length() > 0;
            confirm.setVisibility(offer || assistant.executing ? View.VISIBLE : View.GONE);
            confirm.setEnabled(!assistant.executing);
            loading(confirm, assistant.executing);
            feedback.setText(assistant.feedback);
            feedback.setVisibility(assistant.feedback.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    private void me() {
        JSONObject user = model.snapshot.optJSONObject("user");
        JSONObject profile = ProfileStore.read(this, model.userId());
        // The fallback passed to ProfileStore.name is the gateway user's name, or 家庭成员 when the
        // snapshot has no user.
        String name = ProfileStore.name(profile, user == null ? "家庭成员" : user.optString("name"));
        LinearLayout account = panel();
        LinearLayout line = row();
        line.addView(new ProfileStore.Avatar(this, profile, name), new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout who = column();
        who.addView(title(name, 20));
        // The role line checks admin first, then read-only; anyone else is an ordinary member.
        who.addView(text(model.admin() ? "家庭管理员" : readOnly() ? "只读成员" : "家庭成员", 13, MUTED));
        LinearLayout.LayoutParams whoLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        whoLayout.leftMargin = dp(14);
        line.addView(who, whoLayout);
        account.addView(line);
        addPanel(content, account);
        // The expired-session panel is keyed on the banner text; re-login resets the session
        // locally and signs out without a logout request.
        if (connection.contains("登录已过期")) {
            LinearLayout expired = panel();
            expired.addView(text("登录已过期，请重新登录以继续查看和控制设备。", 14, WARNING));
            space(expired, 10);
            expired.addView(button("重新登录", true, () -> {
                gateway.resetSession();
                signedOut();
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            addPanel(content, expired);
        }
        heading("账号");
        addPanel(content, settingRow("个人资料", "昵称与头像", () -> members().profile()));
        addPanel(content, settingRow("账号安全", "修改登录密码", () -> members().security()));
        // Member management, device adding and removed devices are listed only for admins.
        if (model.admin()) {
            addPanel(content, settingRow("家庭成员", "添加成员、调整权限与登录", () -> members().members()));
            addPanel(content, settingRow("添加设备", "同步品牌账号中的新设备", () -> new DeviceAddUi(this).root()));
            addPanel(content, settingRow("已移除的设备", "查看并重新添加", this::removedDevices));
        }
        heading("首页设置");
        addPanel(content, settingRow("首页展示", "异常突出、未连接设备与历史状态", () -> new PreferencesUi(this).display()));
        addPanel(content, settingRow("首页设备管理", "选择显示或隐藏的设备", () -> new PreferencesUi(this).devices()));
        addPanel(content, settingRow("设备排列", "拖动调整首页顺序", () -> new HomeArrangeUi(this).show(displayHomeGroups())));
        SharedPreferences local = getSharedPreferences("native", MODE_PRIVATE);
        Switch motion = new Switch(this);
        motion.setText("减少动态效果");
        motion.setTextSize(15);
        motion.setTextColor(INK);
        motion.setMinHeight(dp(56));
        motion.setPadding(dp(16), 0, dp(16), 0);
        motion.setBackground(shape(Color.WHITE, 16));
        // This screen only reads and writes the reduce_motion flag in the "native" preferences.
        motion.setChecked(local.getBoolean("reduce_motion", false));
        motion.setOnCheckedChangeListener((view, on) -> local.edit().putBoolean("reduce_motion", on).apply());
        addPanel(content, motion);
        heading("提醒");
        SharedPreferences alerting = getSharedPreferences("alerts", MODE_PRIVATE);
        // Both summaries are read at draw time; alertMode calls render() after a change so they
        // refresh.
        addPanel(content, settingRow("异常提醒", alerting.getString("status", "尚未开启提醒"), this::openAlerts));
        addPanel(content, settingRow("提醒方式", AlertJobs.continuous(this) ? "持续提醒" : "轻量提醒", this::alertMode));
        addPanel(content, settingRow("提醒偏好", "频率、静音与提醒类型", () -> new PreferencesUi(this).alerts()));
        addPanel(content, settingRow("单设备提醒", "逐台静音或调整频率", () -> new PreferencesUi(this).alertDevices()));
        heading("应用更新");
        AppUpdater updater = runtime.updater;
        LinearLayout update = panel();
        TextView status = text("", 14, INK);
        update.addView(status);
        space(update, 10);
        Button offer = button("", false, () -> updater.offer(this));
        update.addView(offer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        update.addView(text("当前版本 " + AppVersion.name(this), 12, MUTED));
        addPanel(content, update);
        // The update status, button text and spinner follow the updater on every binding pass.
        bindScreen(() -> {
            status.setText(updater.status());
            offer.setText(updater.button());
            loading(offer, updater.checking || updater.installing);
        });
        space(content, 8);
        Button out = button("退出登录", false, this::signOut);
        out.setTextColor(WARNING);
        addPanel(content, out);
    }

    private void heading(String label) {
        space(content, 10);
        content.addView(text(label, 13, MUTED));
        space(content, 8);
    }

    private void alertMode() {
        SharedPreferences prefs = getSharedPreferences("alerts", MODE_PRIVATE);
        // Position 1 is continuous, 0 light; the choice arrives as a decimal string, e.g. "1"
        // stores mode continuous.
        selectionDialog("提醒方式", new String[]{"轻量提醒 · 由系统定时检查", "持续提醒 · 常驻通知，每分钟检查"},
                AlertJobs.continuous(this) ? 1 : 0, which -> {
            // commit() writes synchronously, so the new mode is stored before AlertJobs.enable
            // runs.
            prefs.edit().putString("mode", which.equals("1") ? "continuous" : "light").commit();
            AlertJobs.enable(this);
            render();
        });
    }

    /** The gateway's alert page; its links back to the app are handed to AlertControls. */
    void openAlerts() {
        // A new AlertControls is made on each open, so permission results reach the newest page.
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        alerts = new AlertControls(this, web);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each navigation is judged by follow; returning true stops the WebView from
                // loading it.
                return follow(request.getUrl());
            }
        });
        openPage("异常提醒", null, web, null);
        // Loaded after openPage, so the WebView is already on screen when the request starts.
        web.loadUrl(Gateway.ROOT + "/local/homehub/index.html");
    }

    /** True when the link is handled here instead of loading in the page. */
    private boolean follow(Uri uri) {
        if ("homehub".equals(uri.getScheme()) && "alerts".equals(uri.getHost())) {
            // Starting alerts makes the signed-in user's home preferences drive them.
            if ("start".equals(uri.getQueryParameter("action")))
                getSharedPreferences("alerts", MODE_PRIVATE).edit().putString("policy_owner", model.userId()).remove("suspended").commit();
            if (alerts != null) alerts.handle(uri);
            return true;
        }
        // Only trusted https links load inside the WebView; any other link is blocked and not
        // opened elsewhere.
        return !trusted(uri);
    }

    private void signOut() {
        showDialog(new AlertDialog.Builder(this).setTitle("退出登录？").setMessage("退出后需要重新登录才能查看和控制家中设备。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> gateway.logout((result, error) -> {
                    // Local cleanup happens only after the gateway confirms the logout; on error
                    // the user stays signed in and sees a toast.
                    if (error != null) toast(error);
                    else signedOut();
                })));
    }

    private void signedOut() {
        // Stops the gateway first, then clears commands, shortcuts, suspends enabled alerts,
        // closes dialogs, empties the model and config cache, and resets the flags before drawing
        // the sign-in form.
        gateway.stop();
        commands.clear();
        runtime.shortcuts.signedOut();
        if (getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("enabled", false)) AlertJobs.suspend(this);
        dismissAll();
        model.replace(new JSONObject());
        configs.clear();
        signedIn = codeStep = connectionOk = false;
        connection = "正在同步家庭…";
        tab = 0;
        render();
    }

    // ---------------------------------------------------------------- state and actions

    boolean live() { return gateway.live(); }

    /**
     * A control may send only on a live connection, to an available entity (a button that was
     * never pressed reads "unknown"), with nothing pending, and not for a read-only member.
     */
    boolean canAct(JSONObject entity) {
        // E.g. a never-pressed button in state unknown passes even though it is not available, yet
        // still fails when offline, for a read-only user, or while its id has a pending command.
        return entity != null && live() && (DeviceModel.available(entity) || "button".equals(entity.optString("domain")) && "unknown".equals(entity.optString("state")))
                && !readOnly()
                && !commands.pending.containsKey(entity.optString("entity_id"));
    }

    private boolean readOnly() {
        // A snapshot without a user object counts as not read-only.
        JSONObject user = model.snapshot.optJSONObject("user");
        return user != null && user.optBoolean("read_only");
    }

    /** A scene can be run on a live connection when it is not running already. */
    private boolean canRun(String sceneId) {
        // Unlike canAct, availability is left to SceneShortcuts.runnable, which receives null when
        // the id is unknown.
        return live() && !readOnly() && !commands.pending.containsKey(sceneId) && SceneShortcuts.runnable(model.entities.get(sceneId));
    }

    void perform(JSONArray actions) { commands.perform(actions); }

    /**
     * The direction comes from the current entity: an active one gets turn_off, anything else
     * turn_on.
     */
    void toggle(String entityId) {
        JSONObject entity = model.entities.get(entityId);
        perform(new JSONArray().put(DeviceModel.action(entityId, DeviceModel.active(entity) ? "turn_off" : "turn_on", null)));
    }

    void runScene(JSONObject scene) {
        if (scene == null) return;
        // Scenes run through turn_on on their own entity id, with no data.
        perform(new JSONArray().put(DeviceModel.action(scene.optString("entity_id"), "turn_on", null)));
    }

    void toggleRule(JSONObject automation) {
        String id = automation == null ? "" : automation.optString("entity_id");
        // The caller's copy may be older than the last state document: decide from the current one.
        if (model.entities.containsKey(id)) toggle(id);
    }

    void loadEditor(JSONObject entity, boolean automation) {
        // Entities without a config id get the unsupported editor; otherwise the config is fetched
        // and opened as a rule or scene, unless the user changed or the activity was destroyed
        // meanwhile.
        String id = DeviceModel.string(entity, "config_id");
        NativeEditor editor = new NativeEditor(this);
        if (id.isEmpty()) {
            editor.unsupported(automation);
            return;
        }
        String owner = model.userId();
        toast("正在读取配置…");
        gateway.get(configPath(automation, id), (config, error) -> {
            if (!owner.equals(model.userId()) || isDestroyed()) return;
            if (error != null || config == null) toast(error == null ? "配置暂未读取，请重试" : error);
            else if (automation) editor.rule(id, config);
            else editor.scene(id, config);
        });
    }

    /**
     * Uri.encode keeps the id a single path segment, e.g. a scene id "a b" gives
     * /api/config/scene/config/a%20b.
     */
    private static String configPath(boolean automation, String id) {
        return "/api/config/" + (automation ? "automation" : "scene") + "/config/" + Uri.encode(id);
    }

    /**
     * Clearing the cache makes the next 智能 render re-read every summary; other tabs are not
     * redrawn here.
     */
    void configChanged() {
        configs.clear();
        if (tab == 1) render();
    }

    void preferencesChanged() { render(); }

    /**
     * Opens a gateway path in an external browser, with a toast when no app can handle it.
     */
    void openExternal(String path) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Gateway.ROOT + path)));
        } catch (ActivityNotFoundException missing) {
            toast("没有可打开网页的应用");
        }
    }

    List<DeviceModel.Group> defaultHomeGroups() { return model.groups(false); }

    /** Home groups as shown: without hidden ones, in the saved order, favourites first. */
    List<DeviceModel.Group> displayHomeGroups() {
        HomePreferences prefs = new HomePreferences(this, model.userId());
        // show_unavailable defaults to true, so every non-hidden group is shown until the user
        // turns it off.
        boolean unavailable = prefs.flag("show_unavailable", true);
        List<DeviceModel.Group> defaults = defaultHomeGroups(), shown = new ArrayList<>();
        for (DeviceModel.Group group : defaults) {
            if (prefs.hidden(group.id)) continue;
            // Sleeping locks and groups with a usable channel stay even when unavailable ones are hidden.
            if (unavailable || group.online() || DeviceStatus.group(model, group, true).kind.equals("sleeping")) shown.add(group);
        }
        // The saved order is merged with the current defaults, then favourites move to the front
        // by a stable sort, so each part keeps that order, e.g. order [A,B,C] with favourite C
        // gives [C,A,B].
        DeviceOrder.sort(shown, DeviceOrder.merge(prefs.order(), DeviceOrder.ids(defaults)));
        List<String> favorites = favorites(prefs);
        shown.sort(Comparator.comparingInt(group -> favorites.contains(group.id) ? 0 : 1));
        return shown;
    }

    /** Favourite devices, kept with the user's other home preferences. */
    private static List<String> favorites(HomePreferences prefs) { return DeviceOrder.read(prefs.read().optJSONArray("favorites")); }

    boolean favorite(String groupId) { return favorites(new HomePreferences(this, model.userId())).contains(groupId); }

    /**
     * Removing first prevents a duplicate entry; on=false just removes.
     */
    void favorite(String groupId, boolean on) {
        HomePreferences prefs = new HomePreferences(this, model.userId());
        List<String> favorites = favorites(prefs);
        favorites.remove(groupId);
        if (on) favorites.add(groupId);
        prefs.put("favorites", new JSONArray(favorites));
        preferencesChanged();
    }

    void removeDevice(DeviceModel.Group group) {
        // Admin-only; the reply is ignored after an account change. On success an open page for
        // this device closes and the gateway is asked to refresh.
        if (!model.admin()) return;
        String owner = model.userId();
        showDialog(new AlertDialog.Builder(this).setTitle("移除「" + group.name + "」？")
                .setMessage("设备会从首页、联动选择和同步中移除，可在“我的 → 已移除的设备”中重新添加。")
                .setNegativeButton("取消", null)
                .setPositiveButton("移除", (dialog, which) -> gateway.request("/api/homehub/device?device_id=" + Uri.encode(group.id), null, "DELETE", (result, error) -> {
                    if (!owner.equals(model.userId())) return;
                    if (error != null) {
                        toast(error);
                        return;
                    }
                    if (activeDetail != null && activeDetail.original.id.equals(group.id)) closeSheet();
                    gateway.refresh();
                    toast("「" + group.name + "」已移除");
                })));
    }

    void removedDevices() {
        if (!model.admin()) return;
        // Each call opens a new readSheet that replaces the current sheet, which is how
        // restoreDevice reloads the list.
        readSheet("已移除的设备", "/api/homehub/removed-devices", (body, data) -> {
            body.addView(text("移除的设备不会出现在首页，同步品牌账号时也不会自动加回。", 13, MUTED));
            space(body, 12);
            JSONArray devices = data.optJSONArray("devices");
            if (devices == null || devices.length() == 0) addPanel(body, emptyPanel("没有已移除的设备", "从设备详情中移除的设备会列在这里。", "miao_scene_warm_v1"));
            else for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device == null) continue;
                LinearLayout card = panel();
                card.addView(title(device.optString("name"), 16));
                card.addView(text(model.area(device.optString("area_id")), 12, MUTED));
                space(card, 10);
                card.addView(button("重新添加", false, () -> restoreDevice(device)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                addPanel(body, card);
            }
        });
    }

    private void restoreDevice(JSONObject device) {
        // Captures the managed sheet, which is the removed-devices list, and the owner; the reply
        // is applied only if that sheet is still showing for the same user.
        Dialog dialog = managed;
        String owner = model.userId();
        sheetState(dialog, "正在重新添加…", true, null, null);
        gateway.post("/api/homehub/removed-devices", json("device_id", device.optString("device_id")), (result, error) -> {
            if (!sheetCurrent(dialog, owner)) return;
            if (error != null) {
                sheetState(dialog, error, false, null, null);
                return;
            }
            gateway.refresh();
            toast("「" + device.optString("name") + "」已重新添加");
            // Reopening rebuilds the list from the gateway, so the re-added device drops out of
            // it.
            removedDevices();
        });
    }

    /** Bindings of controls built for the open device page belong to that page. */
    private void detailBind(Runnable binding) {
        // Without an open device page the binding goes to the global list and stays there until
        // unbound.
        if (activeDetail != null) activeDetail.bind(binding);
        else bind(binding);
    }

    void climateControls(LinearLayout card, String entityId) {
        Button mode = button("模式", false, () -> {
            // Modes are read at tap time; a missing or empty list makes the button do nothing.
            JSONArray modes = DeviceModel.attrs(model.entities.get(entityId)).optJSONArray("hvac_modes");
            if (modes == null || modes.length() == 0) return;
            String[] values = new String[modes.length()], labels = new String[modes.length()];
            for (int index = 0; index < values.length; index++) {
                values[index] = modes.optString(index);
                // off, or any value labelled 已关闭, shows as 关闭; other modes use DeviceModel.label.
                labels[index] = DeviceModel.label(values[index]).equals("已关闭") || values[index].equals("off") ? "关闭" : DeviceModel.label(values[index]);
            }
            // indexOf gives -1 when the current state is not listed, so no item is preselected.
            selectionDialog("空调模式", labels, Arrays.asList(values).indexOf(model.entities.get(entityId).optString("state")), which -> {
                // Re-checked on choice, since the state can change while the dialog is open.
                if (!canAct(model.entities.get(entityId))) {
                    toast("设备状态已变化，请同步后重试");
                    return;
                }
                // which is parsed back to the position in values, e.g. "2" sends the third mode.
                perform(new JSONArray().put(DeviceModel.action(entityId, "set_hvac_mode", json("hvac_mode", values[Integer.parseInt(which)]))));
            });
        });
        card.addView(mode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        space(card, 10);
        LinearLayout line = row();
        Button down = button("−", false, () -> temperature(entityId, -1));
        Button up = button("＋", false, () -> temperature(entityId, 1));
        down.setContentDescription("调低温度");
        up.setContentDescription("调高温度");
        TextView target = title("", 18);
        target.setGravity(Gravity.CENTER);
        line.addView(down, new LinearLayout.LayoutParams(dp(64), dp(48)));
        line.addView(target, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(up, new LinearLayout.LayoutParams(dp(64), dp(48)));
        card.addView(line);
        detailBind(() -> {
            JSONObject entity = model.entities.get(entityId), attrs = DeviceModel.attrs(entity);
            boolean usable = canAct(entity), pending = commands.pending.containsKey(entityId);
            double value = attrs.optDouble("temperature", Double.NaN);
            mode.setEnabled(usable);
            loading(mode, pending);
            mode.setText("模式 · " + (entity == null ? "--" : entity.optString("state").equals("off") ? "关闭" : DeviceModel.label(entity.optString("state"))));
            // The arrows disable at the limits, e.g. a target of 35 with no max_temp disables ＋,
            // and a missing target disables both.
            down.setEnabled(usable && !Double.isNaN(value) && value > attrs.optDouble("min_temp", 5));
            up.setEnabled(usable && !Double.isNaN(value) && value < attrs.optDouble("max_temp", 35));
            // Indoor temperature is appended only when the entity reports current_temperature.
            target.setText((Double.isNaN(value) ? "目标温度 --" : "目标 " + degrees(value) + "°")
                    + (attrs.has("current_temperature") ? " · 室内 " + degrees(attrs.optDouble("current_temperature")) + "°" : ""));
        });
    }

    private static String degrees(double value) {
        // Whole values print without decimals, e.g. 26.0 gives "26" and 26.5 gives "26.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /** One degree up or down, kept within min_temp and max_temp (5 and 35 when not given). */
    private void temperature(String entityId, int step) {
        JSONObject entity = model.entities.get(entityId), attrs = DeviceModel.attrs(entity);
        double value = attrs.optDouble("temperature", Double.NaN);
        if (!canAct(entity) || Double.isNaN(value)) return;
        // E.g. 34.5 + 1 with max 35 clamps to 35; 5 − 1 with the defaults stays 5 and is still
        // sent, though the − button is disabled at the minimum.
        value = Math.max(attrs.optDouble("min_temp", 5), Math.min(attrs.optDouble("max_temp", 35), value + step));
        perform(new JSONArray().put(DeviceModel.action(entityId, "set_temperature", json("temperature", value))));
    }

    void operationButtons(LinearLayout card, String entityId, String[] labels, String[] services) {
        LinearLayout line = row();
        for (int index = 0; index < labels.length; index++) {
            String service = services[index];
            // The first button is drawn as primary; each click re-checks canAct before sending.
            Button operation = button(labels[index], index == 0, () -> {
                if (canAct(model.entities.get(entityId))) perform(new JSONArray().put(DeviceModel.action(entityId, service, null)));
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (index > 0) layout.leftMargin = dp(8);
            line.addView(operation, layout);
            // Only the button whose service matches the first action of the pending command spins;
            // the others stay idle.
            detailBind(() -> {
                CommandCenter.Pending pending = commands.pending.get(entityId);
                JSONObject sent = pending == null ? null : pending.actions.optJSONObject(0);
                operation.setEnabled(canAct(model.entities.get(entityId)));
                loading(operation, sent != null && service.equals(sent.optString("service")));
            });
        }
        card.addView(line);
    }

    /** A number entry: set_value sends {value}, set_temperature sends {temperature}. */
    void numericSetting(String entityId, String service) {
        JSONObject entity = model.entities.get(entityId);
        // Refuses before building the dialog when the entity cannot act, with a toast.
        if (!canAct(entity)) {
            toast("当前连接待恢复，设置尚未发送");
            return;
        }
        boolean temperature = service.equals("set_temperature");
        JSONObject attrs = DeviceModel.attrs(entity);
        EditText input = field(temperature ? "目标温度" : "数值");
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Prefills the current target temperature or the entity state.
        input.setText(temperature ? attrs.optString("temperature") : entity.optString("state"));
        LinearLayout box = column();
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(input);
        // The range hint shows only when both bounds are given, e.g. min 0 and max 100 with unit %
        // reads 范围 0 – 100 %.
        String low = attrs.optString(temperature ? "min_temp" : "min"), high = attrs.optString(temperature ? "max_temp" : "max");
        if (!low.isEmpty() && !high.isEmpty()) box.addView(text("范围 " + low + " – " + high + " " + attrs.optString("unit_of_measurement"), 12, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(entity.optString("name")).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("设置", null).create();
        track(dialog);
        dialog.show();
        // The positive listener is replaced after show(), because AlertDialog buttons exist only
        // then; this keeps the dialog open on invalid input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            double value;
            try {
                value = Double.parseDouble(input.getText().toString().trim());
            } catch (NumberFormatException invalid) {
                input.setError("请输入有效数字");
                return;
            }
            // Re-checked after input, since the state can change while the dialog is open.
            if (!canAct(model.entities.get(entityId))) {
                toast("设备状态已变化，请同步后重试");
                return;
            }
            dialog.dismiss();
            perform(new JSONArray().put(DeviceModel.action(entityId, service, json(temperature ? "temperature" : "value", value))));
        });
    }

    void showUpdateDetails() {
        AppUpdater updater = runtime.updater;
        AppUpdater.Release release = updater.release;
        // Without release details the sheet is not opened; a check starts instead.
        if (release == null) {
            updater.check(true);
            return;
        }
        LinearLayout body = column();
        body.addView(title("喵居 " + release.version, 20));
        // Size in MiB with one decimal, e.g. 15728640 bytes gives 15.0 MB.
        body.addView(text(String.format(Locale.ROOT, "%.1f MB", release.size / 1_048_576.0) + " · 当前版本 " + AppVersion.name(this), 13, MUTED));
        space(body, 12);
        body.addView(text(release.notes.isEmpty() ? "此版本暂无更新说明。" : release.notes, 14, INK));
        space(body, 12);
        Switch auto = new Switch(this);
        auto.setText("有新版本时自动下载");
        auto.setMinHeight(dp(48));
        auto.setChecked(updater.autoDownload());
        auto.setOnCheckedChangeListener((view, on) -> updater.autoDownload(on));
        body.addView(auto);
        space(body, 8);
        TextView status = text("", 13, ACCENT);
        body.addView(status);
        space(body, 10);
        // One button cycles through the updater states: cancel while busy, install when ready,
        // otherwise download.
        Button act = button("", true, () -> {
            if (updater.busy) updater.cancel();
            else if (updater.ready) updater.install(this);
            else updater.download();
        });
        body.addView(act, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        Dialog dialog = openSheet("应用更新", body, null, null);
        // openSheet returns null while the activity is ending; nothing is bound then.
        if (dialog == null) return;
        // The one-element array lets the binding refer to itself, so it can unbind once its sheet
        // is no longer showing.
        Runnable[] refresh = {null};
        refresh[0] = () -> {
            if (!dialog.isShowing()) {
                unbind(refresh[0]);
                return;
            }
            status.setText(updater.status());
            // The label follows the same state order as the click handler: busy, then ready, then
            // download.
            act.setText(updater.busy ? updater.cancelling() ? "正在取消…" : "取消下载" : updater.ready ? "安装更新" : "下载更新");
            act.setEnabled(!updater.installing && !updater.cancelling() && !updater.checking);
            loading(act, updater.installing);
        };
        bind(refresh[0]);
    }

    // ---------------------------------------------------------------- bindings

    void bind(Runnable binding) {
        // Runs the binding at once, so views are filled before the first update arrives.
        bindings.add(binding);
        binding.run();
    }

    void unbind(Runnable binding) { bindings.remove(binding); }

    /**
     * Lets other code compare binding counts, e.g. before and after a page is closed.
     */
    int bindingCount() { return bindings.size(); }

    void updateBindings() {
        // A copy is iterated so bindings may unbind themselves or others during a pass; the
        // contains check skips ones removed earlier in the same pass.
        for (Runnable binding : new ArrayList<>(bindings)) if (bindings.contains(binding)) binding.run();
    }

    int currentTab() { return tab; }

    // ---------------------------------------------------------------- sheets, pages and dialogs

    Dialog openSheet(String title, View body, String actionLabel, Runnable action) {
        // Clears the previous sheet's draft provider, so a plain sheet is never saved as an editor
        // draft.
        editorState = null;
        return sheet(title, body, actionLabel, action);
    }

    /** Like openSheet, but keeps the editorState its caller set before opening it. */
    Dialog openEditorSheet(String title, View body, String actionLabel, Runnable action) {
        return sheet(title, body, actionLabel, action);
    }

    private Dialog sheet(String title, View body, String actionLabel, Runnable action) {
        // Returns null while the activity is finishing or destroyed; callers check for it.
        if (isFinishing() || isDestroyed()) return null;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column();
        GradientDrawable background = new GradientDrawable();
        background.setColor(PAGE);
        float radius = dp(24);
        // Only the top corners are rounded; the array holds x/y radius pairs for top-left,
        // top-right, bottom-right and bottom-left.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        panel.setBackground(background);
        panel.setPadding(dp(20), 0, dp(20), dp(16));
        FrameLayout handle = new FrameLayout(this);
        View grip = new View(this);
        grip.setBackground(shape(0xFFC6D0C4, 3));
        handle.addView(grip, new FrameLayout.LayoutParams(dp(40), dp(5), Gravity.CENTER));
        panel.addView(handle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        // The handle lets the user drag the panel to close the dialog.
        MiaoMotion.dismissHandle(handle, panel, dialog);
        LinearLayout head = row();
        head.addView(title(title, 20), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Close uses cancel, not dismiss, so the sheet's back runs.
        head.addView(iconButton("×", "关闭", dialog::cancel), new LinearLayout.LayoutParams(dp(48), dp(48)));
        panel.addView(head);
        space(panel, 8);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        // Weighted, so a long body scrolls and the footer stays on screen.
        panel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout footer = column();
        panel.addView(footer);
        Sheet sheet = footer(footer);
        // The action button is added only when a label is given; sheetState can add one later.
        if (actionLabel != null) sheet.action(actionLabel, action);
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // A transparent window lets the rounded panel show; bottom gravity with full width makes
        // it a bottom sheet.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // top is false: a bottom sheet pads only for the bottom inset.
        fitInsets(window, panel, false);
        MiaoMotion.window(dialog, "MiaoSheet");
        return manage(dialog, sheet);
    }

    private Sheet footer(LinearLayout footer) {
        // The message stays hidden until sheetState gives it text.
        TextView message = text("", 13, WARNING);
        message.setVisibility(View.GONE);
        message.setPadding(0, dp(8), 0, 0);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(message);
        return new Sheet(footer, message);
    }

    /** Makes the dialog the managed one, closing the one it replaces without running its back. */
    private Dialog manage(Dialog dialog, Sheet sheet) {
        Dialog previous = managed;
        managed = dialog;
        sheets.put(dialog, sheet);
        // Cancel comes from the back key and the close buttons here; only then does back run.
        dialog.setOnCancelListener(closed -> { if (sheet.back != null) sheet.back.run(); });
        // Every dismiss removes the sheet and runs closed; managed and editorState are cleared and
        // the screen redrawn only when the dismissed dialog is still the managed one, so a
        // replaced sheet does not undo its successor.
        dialog.setOnDismissListener(closed -> {
            sheets.remove(closed);
            if (sheet.closed != null) sheet.closed.run();
            if (managed != closed) return;
            managed = null;
            editorState = null;
            render();
        });
        // The new dialog becomes managed before the old one is dismissed, so the old listener sees
        // it is no longer current; dismiss does not cancel, so the old back is skipped.
        if (previous != null) previous.dismiss();
        dialog.show();
        return dialog;
    }

    Dialog openPage(String title, View header, View body, Runnable onClosed) {
        if (isFinishing() || isDestroyed()) return null;
        // Pages use a full-screen theme instead of the bottom-sheet window.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout root = column();
        root.setBackgroundColor(PAGE);
        LinearLayout bar = row();
        bar.setPadding(dp(4), dp(4), dp(16), dp(4));
        // ‹ cancels, so a page's back runs just as a sheet's does.
        bar.addView(iconButton("‹", "返回", dialog::cancel), new LinearLayout.LayoutParams(dp(48), dp(48)));
        bar.addView(title(title, 18), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        ScrollView scroller = new ScrollView(this);
        LinearLayout page = column();
        page.setPadding(dp(20), dp(8), dp(20), dp(24));
        if (header != null) page.addView(header);
        if (body != null) page.addView(body);
        LinearLayout footer = column();
        page.addView(footer);
        scroller.addView(page);
        root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        // top is true: pages also pad for the status bar.
        fitInsets(dialog.getWindow(), root, true);
        Sheet sheet = footer(footer);
        // onClosed runs on every dismiss, including when another sheet replaces this page.
        sheet.closed = onClosed;
        return manage(dialog, sheet);
    }

    void readSheet(String title, String path, SheetData data) {
        LinearLayout body = column();
        Dialog dialog = openSheet(title, body, null, null);
        if (dialog == null) return;
        String owner = model.userId();
        // sequence counts loads; a reply is used only if it belongs to the latest one, e.g. after
        // a retry tap the first request's late reply is ignored.
        int[] sequence = {0};
        Runnable[] load = {null};
        load[0] = () -> {
            int ordinal = ++sequence[0];
            body.removeAllViews();
            body.addView(loadingPanel("正在读取…"));
            gateway.get(path, (json, error) -> {
                if (!sheetCurrent(dialog, owner) || ordinal != sequence[0]) return;
                body.removeAllViews();
                // Errors show a retry panel that reruns the same load, clearing the body first.
                if (error != null || json == null) body.addView(retryPanel("暂时未能读取", error == null ? "返回信息不完整" : error, load[0]));
                else data.show(body, json);
            });
        };
        load[0].run();
    }

    /** Back runs when the user goes back from this sheet, not when code closes or replaces it. */
    void pageBack(Dialog dialog, Runnable back) {
        // Does nothing for a dialog that manage() never saw or has already removed.
        Sheet sheet = dialog == null ? null : sheets.get(dialog);
        if (sheet != null) sheet.back = back;
    }

    /**
     * Shows a message under the sheet; busy holds the action with a spinner. A label replaces the
     * action button's (the sheet's own action when none is given); null keeps the button as it is.
     */
    void sheetState(Dialog dialog, String message, boolean busy, String actionLabel, Runnable action) {
        // Ignored unless the dialog is the managed one and still showing, so late replies for a
        // closed sheet do nothing.
        Sheet sheet = dialog == null || dialog != managed || !dialog.isShowing() ? null : sheets.get(dialog);
        if (sheet == null) return;
        sheet.message.setText(message);
        sheet.message.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        // A label without an action puts back the sheet's original action, e.g. restoring the
        // button after an error.
        if (actionLabel != null) sheet.action(actionLabel, action == null ? sheet.original : action);
        if (sheet.action != null) {
            sheet.action.setEnabled(!busy);
            loading(sheet.action, busy);
        }
    }

    boolean sheetCurrent(Dialog dialog, String owner) {
        // Async callbacks check this before touching a sheet: same dialog, still showing, activity
        // alive, same user.
        return dialog != null && dialog == managed && dialog.isShowing() && !isDestroyed() && !isFinishing()
                && owner.equals(model.userId());
    }

    /** The sheet or page on screen; one closed a moment ago no longer counts. */
    Dialog managedDialog() { return managed != null && managed.isShowing() ? managed : null; }

    void closeSheet() {
        if (managed != null) managed.dismiss();
    }

    void track(Dialog dialog) {
        // Closed dialogs are pruned first, so the list does not grow with each dialog shown.
        tracked.removeIf(old -> !old.isShowing());
        tracked.add(dialog);
        secondaryDialog = dialog;
    }

    void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        track(dialog);
        dialog.show();
    }

    /** The callback gets the chosen position as a decimal string. */
    void selectionDialog(String title, String[] labels, int checked, Consumer<String> onChosen) {
        showDialog(new AlertDialog.Builder(this).setTitle(title).setNegativeButton("取消", null)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The dialog closes before the callback, so the callback may open another
                    // dialog.
                    dialog.dismiss();
                    onChosen.accept(String.valueOf(which));
                }));
    }

    void toast(String message) {
        // Null or empty messages are skipped, so callers can pass optional notices directly.
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- view factories

    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A 1px-wide empty view serves as vertical spacing of the given dp height.
     */
    void space(LinearLayout parent, int size) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(size))); }

    void pad(View view, int size) { view.setPadding(dp(size), dp(size), dp(size), dp(size)); }

    TextView text(String value, float sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    TextView title(String value, float sp) {
        TextView view = text(value, sp, INK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout panel() {
        LinearLayout layout = column();
        pad(layout, 16);
        layout.setBackground(shape(Color.WHITE, 18));
        return layout;
    }

    void addPanel(LinearLayout parent, View child) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(12);
        parent.addView(child, layout);
    }

    Button button(String label, boolean primary, Runnable action) {
        // ActionButton is used so loading() can show a spinner; loading() leaves plain Buttons
        // alone.
        ActionButton button = new ActionButton(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(primary ? Color.WHITE : ACCENT);
        button.setBackground(ripple(primary ? ACCENT : TINT, 14));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), 0, dp(16), 0);
        // Removes the default pressed elevation animation.
        button.setStateListAnimator(null);
        MiaoMotion.action(button, action);
        return button;
    }

    void loading(Button button, boolean active) {
        if (button instanceof ActionButton) ((ActionButton) button).loading(active);
    }

    EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setTextColor(INK);
        field.setHintTextColor(0xFF7D877F);
        // The cast holds because shape always builds a GradientDrawable.
        GradientDrawable background = (GradientDrawable) shape(0xFFF3F5F0, 14);
        background.setStroke(dp(1), 0xFFD8DDD6);
        field.setBackground(background);
        field.setPadding(dp(14), 0, dp(14), 0);
        field.setMinHeight(dp(52));
        return field;
    }

    View settingRow(String label, String summary, Runnable onTap) {
        LinearLayout row = row();
        row.setPadding(dp(16), dp(12), dp(12), dp(12));
        row.setMinimumHeight(dp(64));
        row.setBackground(ripple(Color.WHITE, 16));
        LinearLayout words = column();
        words.addView(title(label, 15));
        if (summary != null && !summary.isEmpty()) words.addView(text(summary, 12, MUTED));
        row.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text("›", 22, MUTED));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(10);
        // The row carries its own params with a 10dp bottom margin; addPanel passes its own params
        // instead, which take their place.
        row.setLayoutParams(layout);
        MiaoMotion.action(row, onTap);
        return row;
    }

    View iconButton(String glyph, String description, Runnable action) {
        TextView view = text(glyph, 22, INK);
        view.setGravity(Gravity.CENTER);
        view.setContentDescription(description);
        view.setMinimumWidth(dp(48));
        view.setMinimumHeight(dp(48));
        // A colour of 0 gives a ripple with no fill, inside a 24dp-radius mask.
        view.setBackground(ripple(0, 24));
        MiaoMotion.action(view, action);
        return view;
    }

    View loadingPanel(String message) {
        TextView view = text(message, 14, MUTED);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(56));
        LoadingGlyph glyph = new LoadingGlyph(view, MUTED);
        view.setCompoundDrawables(glyph, null, null, null);
        view.setCompoundDrawablePadding(dp(10));
        // The glyph starts animating at once; the panel is removed when loading ends.
        glyph.active(true);
        return view;
    }

    View retryPanel(String title, String message, Runnable retry) {
        LinearLayout panel = panel();
        panel.addView(title(title, 17));
        space(panel, 6);
        panel.addView(text(message, 14, MUTED));
        space(panel, 12);
        panel.addView(button("重试", true, retry), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return panel;
    }

    View emptyPanel(String title, String message, String artName) {
        LinearLayout panel = panel();
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        if (artName != null) panel.addView(new WarmArt(this, artName), new LinearLayout.LayoutParams(dp(120), dp(96)));
        TextView head = title(title, 17);
        head.setGravity(Gravity.CENTER);
        panel.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        space(panel, 6);
        TextView body = text(message, 13, MUTED);
        body.setGravity(Gravity.CENTER);
        panel.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return panel;
    }

    View chips(List<String> labels, String selected, Consumer<String> onPick) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout line = row();
        for (String label : labels) {
            boolean on = label.equals(selected);
            TextView chip = text(label, 14, on ? Color.WHITE : INK);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(16), 0, dp(16), 0);
            chip.setSelected(on);
            chip.setBackground(ripple(on ? ACCENT : TRACK, 20));
            // The chip passes its own label back, so callers compare labels, not positions.
            MiaoMotion.action(chip, () -> onPick.accept(label));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            layout.rightMargin = dp(8);
            line.addView(chip, layout);
        }
        scroller.addView(line);
        return scroller;
    }

    Drawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /** A colour of 0 gives a ripple with no fill. */
    Drawable ripple(int color, int radiusDp) {
        // The white shape is the mask that clips the ripple to the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(0x1F29352F), color == 0 ? null : shape(color, radiusDp), shape(Color.WHITE, radiusDp));
    }

    void stateAppearance(TextView view, DeviceStatus status, boolean emphasize) {
        // Attention wins over active, which wins over the plain ink colour.
        view.setTextColor(status.attention ? WARNING : status.active ? ACCENT : INK);
        if (emphasize) view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    void powerAppearance(Button button, JSONObject entity) {
        boolean on = DeviceModel.active(entity);
        button.setBackground(ripple(on ? ACCENT : TINT, 14));
        button.setTextColor(on ? Color.WHITE : ACCENT);
    }

    /** Pads the content by the system bars and the keyboard; top also takes the status bar. */
    @SuppressWarnings("deprecation")
    void fitInsets(Window window, View content, boolean top) {
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The starting paddings are captured once, so each insets pass adds to them instead of
        // piling up.
        int left = content.getPaddingLeft(), topPadding = content.getPaddingTop(), right = content.getPaddingRight(), bottom = content.getPaddingBottom();
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            // Bottom always takes the system inset, which with adjust-resize includes the
            // keyboard.
            view.setPadding(left, topPadding + (top ? insets.getSystemWindowInsetTop() : 0), right, bottom + insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject json(String key, Object value) {
        // Wraps the checked JSONException so callers can build small objects inline.
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    static JSONObject merge(JSONObject first, JSONObject second) {
        JSONObject out = new JSONObject();
        try {
            // Keys of second override first, e.g. {a:1,b:2} and {b:3} give {a:1,b:3}.
            for (JSONObject source : new JSONObject[]{first, second})
                for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.put(key, source.get(key));
                }
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
        return out;
    }

    /** The entity's name without its device's name in front, e.g. "玄关开关 左键" in "玄关开关" gives "左键". */
    static String shortName(JSONObject entity, String groupName) {
        String name = DeviceModel.string(entity, "name").trim();
        // An entity with no name of its own takes the group's name.
        if (name.isEmpty()) return groupName;
        if (!groupName.isEmpty() && name.startsWith(groupName)) {
            // Strips leading whitespace, ·, colons, underscores and hyphens; if nothing is left,
            // the full name is used.
            String rest = name.substring(groupName.length()).replaceAll("^[\\s·:：_-]+", "");
            if (!rest.isEmpty()) return rest;
        }
        return name;
    }

    /** Short Chinese text for one action, e.g. turn_on → 打开, set_temperature 26 → 设为 26°. */
    static String actionSummary(JSONObject action) {
        String service = action == null ? "" : action.optString("service");
        // Drops a domain prefix, e.g. light.turn_on gives turn_on; without a dot indexOf gives -1
        // and the name stays whole.
        service = service.substring(service.indexOf('.') + 1);
        JSONObject data = action == null ? null : action.optJSONObject("data");
        if (data == null) data = new JSONObject();
        switch (service) {
            case "turn_on": return data.has("brightness_pct") ? "打开 · 亮度 " + degrees(data.optDouble("brightness_pct")) + "%"
                    : data.has("brightness") ? "打开 · 亮度 " + Math.round(data.optDouble("brightness") * 100 / 255) + "%" : "打开";
            case "turn_off": return "关闭";
            case "toggle": return "切换";
            case "set_temperature": return "设为 " + degrees(data.optDouble("temperature")) + "°";
            case "set_hvac_mode": return "模式 " + DeviceModel.label(data.optString("hvac_mode"));
            case "set_percentage": return "风速 " + degrees(data.optDouble("percentage")) + "%";
            case "set_cover_position": return "开到 " + degrees(data.optDouble("position")) + "%";
            // volume_level runs from 0 to 1, e.g. 0.35 gives 35%.
            case "volume_set": return "音量 " + Math.round(data.optDouble("volume_level") * 100) + "%";
            case "select_option": return "选择 " + data.optString("option");
            case "set_fan_mode": return "风速 " + DeviceModel.label(data.optString("fan_mode"));
            case "set_swing_mode": return "摆风 " + DeviceModel.label(data.optString("swing_mode"));
            case "set_value": return "设为 " + data.optString("value");
            case "open_cover": return "打开";
            case "close_cover": return "关闭";
            case "stop_cover": return "停止";
            case "start": return "开始清扫";
            case "pause": return "暂停";
            case "return_to_base": return "回充";
            case "media_play": return "播放";
            case "media_pause": return "暂停播放";
            case "press": return "执行";
            case "lock": return "上锁";
            case "unlock": return "解锁";
            // Unknown services show their bare name, and an empty one shows 执行动作.
            default: return service.isEmpty() ? "执行动作" : service;
        }
    }

    /** Links opened in the app: https on the gateway or the update host, nothing else. */
    static boolean trusted(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme()) || uri.getUserInfo() != null || uri.getPort() != -1 && uri.getPort() != 443) return false;
        String host = uri.getHost();
        return host != null && (host.equals(Uri.parse(Gateway.ROOT).getHost()) || host.equals(Uri.parse(AppUpdater.MANIFEST).getHost()));
    }

    /**
     * A scene glyph drawn from its layout size alone, on a 24-unit grid, for the symbols of
     * SceneGlyph.symbol: 离家, 月亮, 灯光, 空调, 电视, 家庭 and 播放.
     */
    static class Mark extends View {
        final String symbol;
        final int color;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Mark(Context context, String symbol, int color) {
            super(context);
            this.symbol = symbol;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // unit scales the 24-unit grid to the shorter side, e.g. a 48px square gives unit 2;
            // the drawing is centred along the longer side.
            float unit = Math.min(getWidth(), getHeight()) / 24f;
            if (unit <= 0) return;
            // The canvas is restored to this count at the end, so the translate and scale do not
            // leak.
            int saved = canvas.save();
            canvas.translate((getWidth() - 24 * unit) / 2f, (getHeight() - 24 * unit) / 2f);
            canvas.scale(unit, unit);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width 2 is in grid units, so it scales with the view.
            paint.setStrokeWidth(2);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            switch (symbol) {
                case "离家":
                    path.moveTo(3, 11); path.lineTo(10, 5); path.lineTo(16, 10);
                    path.moveTo(5, 10); path.lineTo(5, 20); path.lineTo(12, 20);
                    path.moveTo(12, 15); path.lineTo(21, 15); path.moveTo(18, 12); path.lineTo(21, 15); path.lineTo(18, 18);
                    break;
                case "月亮":
                    path.addArc(new RectF(4, 4, 20, 20), 40, 280);
                    path.addArc(new RectF(10, 2, 22, 14), 120, 140);
                    break;
                case "灯光":
                    path.addCircle(12, 10, 6, Path.Direction.CW);
                    path.moveTo(9.5f, 18); path.lineTo(14.5f, 18); path.moveTo(10, 21); path.lineTo(14, 21);
                    break;
                case "空调":
                    path.addRoundRect(new RectF(3, 5, 21, 13), 2, 2, Path.Direction.CW);
                    path.moveTo(7, 17); path.lineTo(7, 20); path.moveTo(12, 17); path.lineTo(12, 21); path.moveTo(17, 17); path.lineTo(17, 20);
                    break;
                case "电视":
                    path.addRoundRect(new RectF(3, 5, 21, 17), 2, 2, Path.Direction.CW);
                    path.moveTo(12, 17); path.lineTo(12, 21); path.moveTo(8, 21); path.lineTo(16, 21);
                    break;
                case "家庭":
                    path.moveTo(4, 11); path.lineTo(12, 4); path.lineTo(20, 11); path.lineTo(20, 20); path.lineTo(4, 20); path.close();
                    path.moveTo(10, 20); path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 20);
                    break;
                default:
                    // Any symbol without a case, 播放 among them, is drawn as a filled triangle.
                    paint.setStyle(Paint.Style.FILL);
                    path.moveTo(9, 6); path.lineTo(18, 12); path.lineTo(9, 18); path.close();
            }
            canvas.drawPath(path, paint);
            canvas.restoreToCount(saved);
        }
    }
}
