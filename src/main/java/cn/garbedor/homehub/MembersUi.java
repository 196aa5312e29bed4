/*
 * Runs the profile, household member and password screens, sending every gateway command through
 * send to the replaceable transport. Reply callbacks check current(dialog) and drop replies for
 * sheets that have closed; read also drops replies from a superseded load. The mutating flag is
 * shared by all writes and verifications, so one outstanding request blocks the rest. For the
 * profile, profileState (0 editable, 1 saving, 2 outcome unknown) and submittedProfile make an
 * unconfirmed save get re-read and compared before anything is sent again. A picked photo becomes
 * a 192-pixel JPEG on a worker thread, and photoSequence discards results from jobs that are no
 * longer current.
 */
package cn.garbedor.homehub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 人员与账号流：读写家庭资料、头像、家庭成员和当前登录凭据。 */
final class MembersUi {
    /**
     * Host activity that supplies the sheets, widgets, model, gateway and UI-thread posting used
     * by every flow.
     */
    final NativeActivity activity;
    /**
     * Signed-in user id, read once at construction; it scopes sheet checks and the local profile
     * store, and marks the current account as protected in member editing.
     */
    final String owner;
    /**
     * Request code used when the document picker is launched for an avatar photo.
     */
    static final int PHOTO = 7301;
    /**
     * Profile sheet and its views, assigned by editProfile and reused by preview, profileEditable
     * and the photo and save paths, so editProfile must run before them.
     */
    Dialog profileDialog;
    EditText nickname;
    LinearLayout profilePreview;
    View profilePicker, profileChoices;
    /**
     * True while a photo job is running; saveProfile refuses to save until it clears, and the
     * editor snapshot records it.
     */
    boolean photoBusy;
    /**
     * Bumped when a photo job starts, when a preset avatar is chosen and when the editor is
     * rebuilt; completePhoto ignores any result carrying an older number.
     */
    int photoSequence;
    /**
     * Working copy of the profile JSON that the editor mutates; the object passed in is never
     * edited directly.
     */
    JSONObject draft;
    /**
     * 0 means editable, 1 means a save request is in flight, and 2 means the last save's outcome
     * is unknown and must be verified before resubmitting.
     */
    int profileState;
    /**
     * Copy of the profile sent by the last save, kept while profileState is non-zero so a retry
     * compares against it instead of sending a new write.
     */
    JSONObject submittedProfile;
    /**
     * Set while any write or verification request is outstanding; the write and verify entry
     * points return early while it is true.
     */
    boolean mutating;
    /**
     * Single-method seam for sending commands; the constructor points it at the gateway, and it
     * can be reassigned.
     */
    interface Transport { void send(JSONObject payload, Gateway.Callback callback); }
    Transport transport;
    /**
     * The method reference binds activity.gateway as it is at construction time, so a gateway
     * replaced later is not followed.
     */
    MembersUi(NativeActivity activity) { this.activity = activity; owner = activity.model.userId(); transport = activity.gateway::ws; }
    void send(JSONObject payload, Gateway.Callback callback) { transport.send(payload, callback); }
    /**
     * Asks for confirmation and runs action only if the sheet that was current when the prompt
     * opened is still current. The prompt must also still be the activity's secondaryDialog and
     * still be showing, so a stale or replaced prompt does nothing.
     */
    void confirm(String title, String message, String button, Runnable action) {
        Dialog dialog = activity.managedDialog();
        AlertDialog prompt = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("取消", null).setPositiveButton(button, (confirmation, which) -> { if (current(dialog) && activity.secondaryDialog == confirmation && ((Dialog) confirmation).isShowing()) action.run(); }).create(); activity.track(prompt); prompt.show();
    }
    /**
     * Every async reply calls this before touching views, so replies for a closed or replaced
     * sheet are dropped.
     */
    boolean current(Dialog dialog) { return activity.sheetCurrent(dialog, owner); }
    JSONObject command(String type) { return NativeActivity.json("type", type); }

    /** 读命令只在独立页面中显示“读取中 / 完整 / 失败可重试”三态。 */
    void read(String title, JSONObject payload, NativeActivity.SheetData data) {
        // Opens a sheet whose body is replaced on each load with a loading panel, then either a
        // retry panel or the caller's content.
        LinearLayout shell = activity.column();
        Dialog dialog = activity.openSheet(title, shell, null, null);
        // A null sheet means nothing is opened and no request is sent.
        if (dialog == null) return;
        // One-element arrays let the lambdas share a mutable counter and a self-reference. Each
        // load takes a new ordinal, and a reply is shown only if it matches the latest one. For
        // example, a slow first reply (ordinal 1) that arrives after Retry started ordinal 2 is
        // discarded.
        int[] sequence = { 0 };
        Runnable[] load = { null };
        load[0] = () -> {
            int ordinal = ++sequence[0];
            shell.removeAllViews();
            shell.addView(activity.loadingPanel("正在读取…"));
            send(payload, (result, error) -> {
                if (!current(dialog) || ordinal != sequence[0]) return;
                shell.removeAllViews();
                // A null result with no error is still treated as a failure, shown with a fixed
                // incomplete-reply message.
                if (error != null || result == null) shell.addView(activity.retryPanel("暂时未能读取", error == null ? "返回信息不完整" : error, load[0]));
                else data.show(shell, result);
            });
        };
        load[0].run();
    }

    void profile() {
        // Reads the stored profile under the key homehub_profile and hands it to the editor.
        read("个人资料", activity.merge(command("frontend/get_user_data"), NativeActivity.json("key", "homehub_profile")), (shell, result) -> {
                        JSONObject value = result.optJSONObject("result");
                        // has("value") separates a missing key (treated as incomplete) from a
                        // stored JSON null, which opens the editor with an empty profile.
                        if (value == null || !value.has("value")) {
                // Retry calls profile again, which opens a fresh read sheet.
                shell.addView(activity.retryPanel("资料信息不完整", "请重试读取", this::profile));
                return;
            }
            JSONObject profile = value.optJSONObject("value");
            // A value that is null or not an object starts the editor with an empty profile.
            editProfile(profile == null ? new JSONObject() : profile);
        });
    }

    void editProfile(JSONObject profile) {
        // Resetting here makes any photo job from an earlier editor stale and discards any pending
        // save state before restoreProfile may set it again.
        photoSequence++; photoBusy = false; profileState = 0; submittedProfile = null;
        // Deep copy through a JSON string round-trip. A null profile throws inside the try and
        // falls back to an empty draft.
        try { draft = new JSONObject(profile.toString()); }
        catch (Exception error) { draft = new JSONObject(); }
        LinearLayout fields = activity.column();
        fields.addView(activity.text("昵称与头像随账号保存，可在其他手机同步。", 13, NativeActivity.MUTED));
        activity.space(fields, 16);
        profilePreview = activity.column(); profilePreview.setGravity(Gravity.CENTER_HORIZONTAL);
        fields.addView(profilePreview);
        nickname = activity.field("昵称");
        // Nickname is capped at 30 characters.
        nickname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        JSONObject signedInUser = activity.model.snapshot.optJSONObject("user");
        // The fallback passed to ProfileStore.name is the signed-in user's name, or a generic
        // member label when the snapshot has no user object.
        nickname.setText(ProfileStore.name(draft, signedInUser == null ? "家庭成员" : signedInUser.optString("name")));
        activity.space(fields, 16); fields.addView(nickname);
        nickname.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Assumes child 0 of the preview is the Avatar that preview adds, and renames it live
            // as the user types.
            public void onTextChanged(CharSequence text, int start, int before, int count) { if (profilePreview.getChildCount() > 0) ((ProfileStore.Avatar) profilePreview.getChildAt(0)).name(text.toString()); }
            public void afterTextChanged(Editable text) {}
        });
        activity.space(fields, 12);
        // Ignored unless the sheet is current, the profile is editable and no write is
        // outstanding. A missing picker app raises ActivityNotFoundException, which shows a toast
        // pointing to the built-in avatars.
        profilePicker = activity.settingRow("从相册选择", "选择照片作为头像", () -> {
            if (!current(profileDialog) || profileState != 0 || mutating) return;
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            try { activity.startActivityForResult(picker, PHOTO); }
            catch (ActivityNotFoundException error) { activity.toast("没有可用的照片选择器，请使用内置头像"); }
        });
        fields.addView(profilePicker);
        // Parallel arrays: button i shows names[i] and stores kinds[i] as avatar_type; the loop
        // bound of 4 matches their length.
        String[] names = { "猫咪", "陶土", "苔绿", "海蓝" }, kinds = { "miao", "clay", "forest", "ocean" };
        LinearLayout choices = activity.row();
        profileChoices = choices;
        for (int i = 0; i < 4; i++) {
            String kind = kinds[i];
            Button choice = activity.button(names[i], false, () -> avatar(kind));
            choice.setTextSize(12); choice.setPadding(0, 0, 0, 0);
            // Zero width with weight 1 splits the row equally among the four buttons, each 48dp
            // tall with a 4dp right gap.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, activity.dp(48), 1); p.rightMargin = activity.dp(4);
            choices.addView(choice, p);
        }
        activity.addPanel(fields, choices);
        fields.addView(activity.text("头像照片仅存入当前账号的家庭网关资料。", 12, NativeActivity.MUTED));
        // Assigned after the views are built; the picker and preset handlers read profileDialog
        // when clicked, not when created.
        profileDialog = activity.openSheet("个人资料", fields, "保存资料", this::saveProfile);
        // Snapshot used to rebuild the editor: a copy of draft with the live nickname text, the
        // owner, the photo flag and, only while a save is unconfirmed, the submitted profile. It
        // yields null if building the JSON fails.
        activity.editorState = () -> { try { JSONObject value = new JSONObject(draft.toString()); value.put("display_name", nickname.getText().toString()); JSONObject state = new JSONObject().put("kind", "profile_draft").put("owner", owner).put("profile", value).put("photo_processing", photoBusy); if (profileState != 0 && submittedProfile != null) state.put("pending_profile", submittedProfile); return state; } catch (Exception error) { return null; } };
        preview();
    }

    void restoreProfile(JSONObject state) {
        // Rebuilds the editor from a snapshot written by editorState. A missing profile object
        // ends up as an empty draft.
        editProfile(state.optJSONObject("profile"));
        JSONObject pending = state.optJSONObject("pending_profile");
        if (pending != null) {
            // An unconfirmed save is restored locked at state 2, and its button only verifies, so
            // the same profile is not submitted twice.
            submittedProfile = pending; profileState = 2; profileEditable(false);
            activity.sheetState(profileDialog, "上次保存结果需要核对，确认前不会重复提交。", false, "核对保存结果", () -> verifyProfile(profileDialog, pending));
        } else if (state.optBoolean("photo_processing")) activity.sheetState(profileDialog, "照片处理已中断，请重新选择照片。", false, null, null);
    }
    /**
     * Choosing a preset drops any photo, bumps photoSequence so a running photo job's result is
     * ignored, clears photoBusy and blanks the status line.
     */
    void avatar(String kind) {
        if (!current(profileDialog) || profileState != 0 || mutating) return;
        photoSequence++; photoBusy = false;
        try { draft.put("avatar_type", kind).remove("photo_jpeg"); } catch (Exception ignored) {}
        preview(); activity.sheetState(profileDialog, "", false, null, null);
    }
    void profileEditable(boolean editable) { nickname.setEnabled(editable); enableTree(profilePicker, editable); enableTree(profileChoices, editable); }
    /**
     * Recursively enables or disables a view tree, dimming disabled views to half opacity; a null
     * view is ignored.
     */
    void enableTree(View view, boolean enabled) { if (view == null) return; view.setEnabled(enabled); view.setAlpha(enabled ? 1f : .5f); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) enableTree(((ViewGroup) view).getChildAt(i), enabled); }
    /**
     * Rebuilds the 88dp avatar from the current draft and nickname; it does nothing before
     * editProfile has built the sheet.
     */
    void preview() { if (profilePreview == null || draft == null) return; profilePreview.removeAllViews(); String name = nickname == null ? "" : nickname.getText().toString(); profilePreview.addView(new ProfileStore.Avatar(activity, draft, name), new LinearLayout.LayoutParams(activity.dp(88), activity.dp(88))); }
    void saveProfile() {
        // Saving waits for any photo job and any outstanding request.
        if (mutating || photoBusy || !current(profileDialog)) return;
        // With an unconfirmed earlier save, pressing save re-reads and compares instead of writing
        // again.
        if (profileState == 2 && submittedProfile != null) { verifyProfile(profileDialog, submittedProfile); return; }
        String value = nickname.getText().toString().trim();
        if (value.isEmpty()) { activity.sheetState(profileDialog, "请输入昵称", false, null, null); return; }
        // Stamps the trimmed name and schema 1 into the draft before it is copied for sending.
        try { draft.put("display_name", value).put("schema", 1); } catch (Exception ignored) {}
        JSONObject profile;
        // The sent copy is detached from draft, so later edits cannot change what verifyProfile
        // compares against.
        try { profile = new JSONObject(draft.toString()); } catch (Exception error) { return; }
        // The sheet is captured locally so the reply is checked against the sheet that made the
        // request.
        Dialog dialog = profileDialog; mutating = true; submittedProfile = profile; profileState = 1; profileEditable(false); activity.sheetState(dialog, "正在保存…", true, null, null);
        JSONObject payload = activity.merge(command("frontend/set_user_data"), NativeActivity.json("key", "homehub_profile"));
        send(activity.merge(payload, NativeActivity.json("value", profile)), (result, error) -> {
                        // mutating is cleared before the sheet check, so a closed sheet does not
                        // leave writes blocked.
                        mutating = false; if (!current(dialog)) return;
            if (error != null || result == null) {
                // An error or empty reply leaves the write's outcome unknown, so the state moves
                // to 2 and the only offered action is to verify.
                profileState = 2;
                activity.sheetState(dialog, "保存结果尚未确认，可先读取核对。" + (error == null ? "" : "\n" + error), false, "核对保存结果", () -> verifyProfile(dialog, profile));
                return;
            }
            // Only a confirmed reply stores the profile locally under owner, closes the sheet and
            // tells the activity that preferences changed.
            profileState = 0; submittedProfile = null; ProfileStore.save(activity, owner, profile); dialog.dismiss(); activity.preferencesChanged(); activity.toast("资料已保存");
        });
    }

    void verifyProfile(Dialog dialog, JSONObject expected) {
        // Re-reads the stored profile and compares it with what was sent, keeping editing locked
        // while it runs.
        if (mutating || !current(dialog)) return;
        mutating = true; profileState = 2; profileEditable(false); activity.sheetState(dialog, "正在核对…", true, null, null);
        send(activity.merge(command("frontend/get_user_data"), NativeActivity.json("key", "homehub_profile")), (result, error) -> {
            mutating = false; if (!current(dialog)) return;
            JSONObject data = result == null ? null : result.optJSONObject("result");
            JSONObject value = data == null ? null : data.optJSONObject("value");
            // A failed or incomplete read stays at state 2 with a retry button; editing stays
            // disabled.
            if (error != null || data == null || !data.has("value")) { activity.sheetState(dialog, error == null ? "核对信息不完整，请重试核对。" : "暂未核对成功：" + error, false, "核对保存结果", () -> verifyProfile(dialog, expected)); return; }
            // Only display_name, avatar_type and photo_jpeg are compared, through optString, so a
            // key missing on both sides counts as equal. For example, expected {display_name:"A",
            // avatar_type:"clay"} matches a stored value with the same two fields and no photo.
            if (value != null && expected.optString("display_name").equals(value.optString("display_name")) && expected.optString("avatar_type").equals(value.optString("avatar_type")) && expected.optString("photo_jpeg").equals(value.optString("photo_jpeg"))) {
                // On a match, the stored value, not the local copy, is saved as the local profile.
                profileState = 0; submittedProfile = null; ProfileStore.save(activity, owner, value); dialog.dismiss(); activity.preferencesChanged(); activity.toast("已确认保存");
                return;
            }
            // A mismatch means the write did not take effect, so the editor unlocks and offers to
            // save again.
            profileState = 0; submittedProfile = null; profileEditable(true);
            activity.sheetState(dialog, "网关资料尚未更新，可以重新保存。", false, "重新保存", this::saveProfile);
        });
    }
    /**
     * Maps an EXIF orientation code to a matrix: the flips mirror one axis, transpose swaps x and
     * y, transverse swaps and negates both, and the rotations turn by 90, 180 or 270 degrees.
     * Unknown codes keep the identity matrix. With an identity matrix Android may return the
     * source bitmap itself, which the photo cleanup allows for.
     */
    static Bitmap oriented(Bitmap image, int orientation) {
        Matrix m = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 }); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setValues(new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 }); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 }); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setValues(new float[] { 0, -1, 0, -1, 0, 0, 0, 0, 1 }); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(270); break;
            default: break;
        }
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
    }

    void completePhoto(Dialog dialog, int requestSequence, String data, String error) {
        // Runs on the UI thread. The result is dropped if a newer photo or preset superseded it,
        // if the sheet is gone, or if a save is pending.
        if (requestSequence != photoSequence || !current(dialog) || profileState != 0) return;
        photoBusy = false; if (error != null) activity.sheetState(dialog, error, false, null, null);
        else { try { draft.put("avatar_type", "photo").put("photo_jpeg", data); } catch (Exception ignored) {} preview(); activity.sheetState(dialog, "头像已选好，保存后同步到账号。", false, null, null); }
    }

    void photo(Uri uri) {
        // Starts a background job for a picked image; it is refused when no sheet is current, a
        // save is pending or a request is outstanding.
        if (uri == null || !current(profileDialog) || profileState != 0 || mutating) return;
        // The sequence number captured here is checked by completePhoto, so a later pick or preset
        // choice invalidates this job.
        Dialog dialog = profileDialog; int requestSequence = ++photoSequence; photoBusy = true; activity.sheetState(dialog, "正在处理头像…", true, null, null);
        // A single-thread executor is created for each photo and shut down at the end of its own
        // task.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            // Declared outside the try so the finally block can recycle whichever bitmaps were
            // created, even after a failure.
            Bitmap source = null, normalized = null, avatar = null; String encoded = null, error = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                // First pass reads only the dimensions. Sizes that are zero, negative or above
                // 40000 on either side are rejected before any pixels are decoded.
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 40000 || bounds.outHeight > 40000) throw new IOException("无法读取此照片");
                // The sample size doubles until the short side is at most 384 and the long side at
                // most 1024. For example, 4000×3000 goes to 2, 4 and then 8, giving about 500×375.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = false; options.inSampleSize = 1;
                while (Math.min(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 384 || Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024) options.inSampleSize *= 2;
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(in, null, options); }
                if (source == null) throw new IOException("照片格式暂不支持");
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                // EXIF is read from a third stream, and any failure falls back to normal
                // orientation rather than failing the photo.
                try (InputStream exif = activity.getContentResolver().openInputStream(uri)) { orientation = new ExifInterface(exif).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (Exception ignored) {}
                // Centre-crops to a square: a 500×375 image gives square 375, sx 62 and sy 0.
                normalized = oriented(source, orientation); int square = Math.min(normalized.getWidth(), normalized.getHeight());
                int sx = (normalized.getWidth() - square) / 2, sy = (normalized.getHeight() - square) / 2;
                // Draws the crop scaled onto a white 192×192 canvas, then encodes it as quality-85
                // JPEG and Base64 without line breaks.
                avatar = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(avatar); canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(normalized, new Rect(sx, sy, sx + square, sy + square), new Rect(0, 0, 192, 192), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream stream = new ByteArrayOutputStream(); avatar.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            } catch (Exception ignored) { error = "无法处理这张照片，请换一张或使用内置头像。"; } finally { if (avatar != null) avatar.recycle(); if (normalized != null && normalized != source) normalized.recycle(); if (source != null) source.recycle(); }
            // Copies into effectively final locals so the posted lambda can capture them, then
            // hands the result back through activity.ui.
            String result = encoded, message = error; activity.ui.post(() -> completePhoto(dialog, requestSequence, result, message)); worker.shutdown();
        });
    }

    void members() {
        // Only admins get the member list.
        if (!activity.model.admin()) return;
        read("家庭成员", command("config/auth/list"), (shell, result) -> {
                        // A missing result array shows a retry panel; otherwise every
                        // non-system-generated user gets a tappable row followed by add and
                        // refresh buttons.
                        JSONArray users = result.optJSONArray("result");
            View errorPanel;
            if (users == null) {
                errorPanel = activity.retryPanel("成员信息不完整", "请重试读取", this::members);
            } else {
                shell.addView(activity.text("家庭成员使用独立账号登录。普通成员可控制家庭设备，只读成员可查看状态。", 13, NativeActivity.MUTED));
                activity.space(shell, 12);
                for (int index = 0; index < users.length(); index++) {
                    JSONObject user = users.optJSONObject(index);
                    // Null entries and system-generated accounts are skipped.
                    if (user == null || user.optBoolean("system_generated")) continue;
                    LinearLayout row = activity.row(); row.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12)); row.setBackground(activity.ripple(Color.WHITE, 16));
                    // Only the signed-in user's row uses the locally stored profile avatar; every
                    // other member gets the clay preset with their name.
                    row.addView(new ProfileStore.Avatar(activity, user.optString("id").equals(owner) ? ProfileStore.read(activity, owner) : NativeActivity.json("avatar_type", "clay"), user.optString("name")), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
                    LinearLayout text = activity.column(); text.addView(activity.title(user.optString("name"), 16));
                    String role = user.optBoolean("is_owner") ? "家庭拥有者" : role(user);
                    text.addView(activity.text(role + " · " + (user.optBoolean("is_active") ? "已启用" : "已停用") + (user.optBoolean("local_only") ? " · 仅本地" : ""), 12, NativeActivity.MUTED));
                    String username = user.optString("username", "");
                    // optString returns the text "null" for a JSON null value, so that text is
                    // treated as having no login name.
                    if (!username.isEmpty() && !username.equals("null")) text.addView(activity.text("登录名 · " + username, 12, NativeActivity.MUTED));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = activity.dp(12); row.addView(text, lp); row.addView(activity.text("›", 22, NativeActivity.MUTED));
                    // Each row is wired through MiaoMotion.action to open that member's settings.
                    MiaoMotion.action(row, () -> edit(user)); activity.addPanel(shell, row);
                }
                activity.space(shell, 8); shell.addView(activity.button("添加家庭成员", true, () -> add(null))); activity.space(shell, 8);
                // In the success branch the trailing view is the refresh button; the retry panel
                // is used only when the list is missing.
                errorPanel = activity.button("刷新成员", false, this::members);
            }
            shell.addView(errorPanel);
        });
    }

    /**
     * Searches the serialized group_ids array as text, with admin checked before read-only, so
     * ["system-admin"] gives the admin label and no groups give the ordinary member label.
     */
    static String role(JSONObject user) { String groups = user.optJSONArray("group_ids") == null ? "" : user.optJSONArray("group_ids").toString(); return groups.contains("system-admin") ? "管理员" : groups.contains("system-read-only") ? "只读成员" : "家庭成员"; }
    /**
     * The position must match the order of the roles spinner: 0 is users, 1 is admin and 2 is
     * read-only.
     */
    static JSONArray group(int position) { return new JSONArray().put(new String[] { "system-users", "system-admin", "system-read-only" }[position]); }
    /**
     * Adds a labelled field limited to 80 characters, or 256 for passwords. Password fields are
     * masked and excluded from saved instance state so their text is not kept.
     */
    EditText input(LinearLayout shell, String label, String value, boolean password) { shell.addView(activity.text(label, 13, NativeActivity.MUTED)); activity.space(shell, 6); EditText field = activity.field(label); field.setText(value); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(password ? 256 : 80) }); if (password) { field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); field.setSaveEnabled(false); } activity.addPanel(shell, field); return field; }
    Spinner roles(LinearLayout shell, int selected, boolean enabled) { Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[] { "家庭成员", "管理员", "只读成员" })); spinner.setSelection(selected); spinner.setEnabled(enabled); spinner.setMinimumHeight(activity.dp(48)); activity.addPanel(shell, spinner); return spinner; }
    /**
     * Has two modes. With no existing member it creates the user and then sets credentials; with
     * an existing member it only sets credentials for that id, with the name locked and the role
     * spinner disabled.
     */
    void add(JSONObject existing) {
        if (!activity.model.admin()) return;
        LinearLayout shell = activity.column(); shell.addView(activity.text(existing == null ? "先创建成员，再设置登录凭据。操作结果不明确时，请先核对成员列表。" : "为此成员设置独立登录名与密码。", 13, NativeActivity.MUTED)); activity.space(shell, 12);
        EditText name = input(shell, "成员昵称", existing == null ? "" : existing.optString("name"), false); EditText username = input(shell, "登录名", "", false); EditText password = input(shell, "密码（至少 8 位）", "", true); Spinner role = roles(shell, 0, existing == null); if (existing != null) name.setEnabled(false);
        String[] userId = { existing == null ? "" : existing.optString("id") }; Dialog[] holder = { null };
        Dialog dialog = holder[0] = activity.openSheet(existing == null ? "添加家庭成员" : "设置成员登录", shell, "保存成员", () -> {
            if (mutating || !current(holder[0])) return;
            String value = name.getText().toString().trim(), account = username.getText().toString().trim(), secret = password.getText().toString();
            // Login names must be 3 to 64 characters from letters, digits and _ . @ -, and
            // passwords at least 8 characters.
            if (value.isEmpty() || !account.matches("[A-Za-z0-9_.@-]{3,64}") || secret.length() < 8) { activity.sheetState(holder[0], "填写昵称、3–64 位登录名和至少 8 位密码。", false, null, null); return; }
            // The password field is cleared before sending, so the secret stays only in the
            // captured local.
            password.setText(""); mutating = true; activity.sheetState(holder[0], "正在保存…", true, null, null);
            // Second step, which registers a username and password for userId[0].
            Runnable saveCredentials = () -> send(activity.merge(activity.merge(activity.merge(command("config/auth_provider/homeassistant/create"), NativeActivity.json("user_id", userId[0])), NativeActivity.json("username", account)), NativeActivity.json("password", secret)), (ignored, error) -> {
                mutating = false; if (!current(holder[0])) return;
                if (error != null) { activity.sheetState(holder[0], "成员条目已存在，登录设置结果需核对。\n" + error, false, "返回成员列表", this::members); return; }
                holder[0].dismiss(); members(); activity.toast("成员登录已设置");
            });
            // Once a user id is known, including one created by an earlier attempt on this sheet,
            // saving only retries credentials, so the member is not created twice.
            if (!userId[0].isEmpty()) { saveCredentials.run(); return; }
            send(activity.merge(activity.merge(command("config/auth/create"), NativeActivity.json("name", value)), NativeActivity.json("group_ids", group(role.getSelectedItemPosition()))), (result, error) -> {
                // On success mutating stays true through the credential step, which clears it in
                // its own reply.
                if (!current(holder[0])) { mutating = false; return; }
                JSONObject created = result == null ? null : result.optJSONObject("result"), user = created == null ? null : created.optJSONObject("user");
                // A reply without a user id is treated as an uncertain create, and the sheet
                // points to the member list to check for duplicates.
                if (error != null || user == null || user.optString("id").isEmpty()) { mutating = false; activity.sheetState(holder[0], "创建结果需核对，请刷新成员列表，避免重复创建。" + (error == null ? "" : "\n" + error), false, "核对成员列表", this::members); return; }
                userId[0] = user.optString("id"); saveCredentials.run();
            });
        });
        // Back returns to the list when adding, or to the member's settings, including unsaved
        // edits, when setting credentials.
        activity.pageBack(dialog, existing == null ? this::members : () -> edit(existing));
    }

    void edit(JSONObject user) {
        // The owner account and the signed-in account are protected: their role, active flag and
        // local-only flag are shown but locked, and they cannot be removed.
        LinearLayout shell = activity.column(); boolean protectedAccount = user.optBoolean("is_owner") || user.optString("id").equals(owner);
        EditText name = input(shell, "成员昵称", user.optString("name"), false); Spinner role = roles(shell, role(user).equals("管理员") ? 1 : role(user).equals("只读成员") ? 2 : 0, !protectedAccount);
        Switch active = new Switch(activity); active.setText("允许此账号登录"); active.setMinHeight(activity.dp(54)); active.setChecked(user.optBoolean("is_active")); active.setEnabled(!protectedAccount); activity.addPanel(shell, active);
        Switch localOnly = new Switch(activity); localOnly.setText("仅允许家庭本地访问"); localOnly.setMinHeight(activity.dp(54)); localOnly.setChecked(user.optBoolean("local_only")); localOnly.setEnabled(!protectedAccount); activity.addPanel(shell, localOnly);
        if (protectedAccount) shell.addView(activity.text("拥有者和当前账号的登录与权限在此保留。", 12, NativeActivity.MUTED));
        // Members without a login name get a button to set credentials; others, except the
        // signed-in user, get a password reset. Both pass a draft carrying the unsaved form
        // values.
        String username = user.optString("username", ""); if (username.isEmpty() || username.equals("null")) shell.addView(activity.button("设置登录名与密码", false, () -> add(memberDraft(user, name, role, active, localOnly)))); else if (!user.optString("id").equals(owner)) shell.addView(activity.button("重设登录密码", false, () -> password(memberDraft(user, name, role, active, localOnly))));
        if (!protectedAccount) { activity.space(shell, 12); shell.addView(activity.button("移除成员", false, () -> confirm("移除「" + user.optString("name") + "」？", "此账号将无法继续登录家庭。设备与联动仍保留。", "移除", () -> mutation(command("config/auth/delete"), user, NativeActivity.json("user_id", user.optString("id")), "成员移除结果需核对")))); }
        Dialog[] holder = { null };
        Dialog dialog = holder[0] = activity.openSheet("成员设置", shell, "保存成员", () -> {
            String value = name.getText().toString().trim(); if (value.isEmpty()) { activity.sheetState(holder[0], "请填写成员昵称", false, null, null); return; }
            JSONObject payload = activity.merge(command("config/auth/update"), NativeActivity.json("user_id", user.optString("id"))); payload = activity.merge(payload, NativeActivity.json("name", value));
            // Role, active and local-only are sent only for unprotected accounts; the name is
            // always sent.
            if (!protectedAccount) payload = activity.merge(payload, activity.merge(activity.merge(NativeActivity.json("group_ids", group(role.getSelectedItemPosition())), NativeActivity.json("is_active", active.isChecked())), NativeActivity.json("local_only", localOnly.isChecked())));
            JSONObject finalPayload = payload;
            // A confirmation is required when saving an inactive state or a changed group list. A
            // missing original array serializes as "null", so it always counts as a change.
            if (!protectedAccount && (!active.isChecked() || !String.valueOf(user.optJSONArray("group_ids")).equals(group(role.getSelectedItemPosition()).toString()))) confirm("保存成员权限？", "新的登录状态和权限将用于此成员账号。", "保存", () -> saveMember(holder[0], finalPayload)); else saveMember(holder[0], finalPayload);
        }); activity.pageBack(dialog, this::members);
    }
    /**
     * Copies the member with the current form values so the next sheet and its back navigation
     * keep unsaved edits; any JSON failure returns the base unchanged.
     */
    JSONObject memberDraft(JSONObject base, EditText name, Spinner role, Switch active, Switch localOnly) { try { JSONObject value = new JSONObject(base.toString()).put("name", name.getText().toString()); boolean protectedAccount = base.optBoolean("is_owner") || base.optString("id").equals(owner); if (!protectedAccount) value.put("group_ids", group(role.getSelectedItemPosition())).put("is_active", active.isChecked()).put("local_only", localOnly.isChecked()); return value; } catch (Exception error) { return base; } }
    /**
     * On success it closes the sheet and reopens the member list; on error it keeps the sheet and
     * offers a refresh to check the outcome.
     */
    void saveMember(Dialog dialog, JSONObject payload) { if (mutating || !current(dialog)) return; mutating = true; activity.sheetState(dialog, "正在保存…", true, null, null); send(payload, (ignored, error) -> { mutating = false; if (!current(dialog)) return; if (error != null) activity.sheetState(dialog, "保存结果需核对：" + error, false, "刷新成员核对", this::members); else { dialog.dismiss(); members(); } }); }
    /**
     * Checks and dismisses whatever sheet the activity is managing when it is called, then reopens
     * the member list on success.
     */
    void mutation(JSONObject payload, JSONObject user, JSONObject extra, String uncertainError) { Dialog dialog = activity.managedDialog(); if (mutating || !current(dialog)) return; mutating = true; activity.sheetState(dialog, "正在提交…", true, null, null); send(activity.merge(payload, extra), (ignored, error) -> { mutating = false; if (!current(dialog)) return; if (error != null) activity.sheetState(dialog, uncertainError + "：" + error, false, "刷新成员核对", this::members); else { dialog.dismiss(); members(); } }); }

    /**
     * Changes the signed-in user's own password after checking that the current password is
     * filled, the new one has at least 8 characters and both copies match. All three fields are
     * cleared before sending. An error of exactly "当前密码不正确" asks for the current password again;
     * any other failure is reported as an uncertain outcome.
     */
    void security() { LinearLayout shell = activity.column(); EditText current = input(shell, "当前密码", "", true), next = input(shell, "新密码（至少 8 位）", "", true), repeat = input(shell, "再次输入新密码", "", true); Dialog[] holder = { null }; holder[0] = activity.openSheet("账号安全", shell, "更新密码", () -> { if (mutating || !current(holder[0])) return; String old = current.getText().toString(), value = next.getText().toString(); if (old.isEmpty() || value.length() < 8 || !value.equals(repeat.getText().toString())) { activity.sheetState(holder[0], "填写当前密码，确保新密码至少 8 位且两次一致。", false, null, null); return; } current.setText(""); next.setText(""); repeat.setText(""); mutating = true; activity.sheetState(holder[0], "正在更新…", true, null, null); send(activity.merge(activity.merge(command("config/auth_provider/homeassistant/change_password"), NativeActivity.json("current_password", old)), NativeActivity.json("new_password", value)), (result, error) -> { mutating = false; if (!current(holder[0])) return; if ("当前密码不正确".equals(error)) { activity.sheetState(holder[0], "当前密码不正确，密码未更新。请重新输入。", false, null, null); current.requestFocus(); return; } if (error != null || result == null) { activity.sheetState(holder[0], "密码更新结果需核对。请使用新密码登录验证后再尝试修改。\n" + (error == null ? "返回信息不完整" : error), false, "返回个人资料", this::profile); return; } holder[0].dismiss(); activity.toast("密码已更新"); }); }); }
    /**
     * Admin reset for another member's password, requiring at least 8 characters; back returns to
     * that member's settings built from the draft.
     */
    void password(JSONObject user) { LinearLayout shell = activity.column(); EditText password = input(shell, "新密码（至少 8 位）", "", true); Dialog[] holder = { null }; Dialog dialog = holder[0] = activity.openSheet("重设成员密码", shell, "保存新密码", () -> { String value = password.getText().toString(); if (value.length() < 8) { activity.sheetState(holder[0], "新密码至少 8 位。", false, null, null); return; } password.setText(""); mutation(command("config/auth_provider/homeassistant/admin_change_password"), user, activity.merge(NativeActivity.json("user_id", user.optString("id")), NativeActivity.json("password", value)), "密码更改结果需核对"); }); activity.pageBack(dialog, () -> edit(user)); }
}
