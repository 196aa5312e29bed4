/*
 * Lets a household admin review linked brand-account entries from the device-onboarding endpoint,
 * start a server-side sync for one entry, poll that job and draw the returned devices as cards.
 * root lists the fixed domains; picking one leads to account, which sets provider and draws its
 * last_sync result through show. sync posts a job and poll re-reads it every 1.5 s until it
 * reports finished or a 240 s window runs out. provider, lastResult and job are shared state that
 * editorState captures, so restore can redraw the same sheet and resume polling. Card buttons open
 * edit or voice; both redraw and start a new sync after a save.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Discover, restore, and name newly linked brand devices. */
final class DeviceAddUi {
  /**
   * owner is the user id read once at construction and passed to sheetCurrent with every dialog
   * check.
   */
  final NativeActivity activity;
  final String owner;
  /**
   * provider is the selected account row and must be set before show, sync or voice run;
   * lastResult is the result show last drew.
   */
  JSONObject provider;
  JSONObject lastResult;
  /**
   * Empty job means no sync is in flight, and poll stops on it.
   */
  String job = "";
  /**
   * pollUntil is a SystemClock.elapsedRealtime deadline in milliseconds, which wall-clock changes
   * do not move.
   */
  long pollUntil;

  DeviceAddUi(NativeActivity activity) {
    this.activity = activity;
    owner = activity.model.userId();
  }

  /**
   * Every async callback below re-checks this, because the user may have left the sheet or lost
   * admin rights while the request ran.
   */
  boolean current(Dialog dialog) {
    return activity.sheetCurrent(dialog, owner) && activity.model.admin();
  }

  void root() {
    if (!activity.model.admin()) {
      activity.toast("请家庭管理员添加设备");
      return;
    }
    activity.readSheet("添加设备", "/api/homehub/device-onboarding", (scroll, data) -> {
      LinearLayout page = activity.panel();
      page.addView(activity.title("让新设备加入喵居", 22));
      activity.space(page, 8);
      page.addView(activity.text("选择已关联的品牌账号，发现新增设备。", 14, NativeActivity.MUTED));
      activity.addPanel(scroll, page);
      JSONArray rows = data.optJSONArray("providers");
      // domains and titles are parallel arrays paired by index; rows whose domain matches none of
      // the three are never shown.
      String[] domains = {"xiaomi_miot", "huawei_smarthome", "bemfa"};
      String[] titles = {"米家", "华为智慧生活", "小度语音"};
      for (int i = 0; i < domains.length; i++) {
        String domain = domains[i];
        String title = titles[i];
        List<JSONObject> accounts = new ArrayList<>();
        if (rows != null) {
          for (int j = 0; j < rows.length(); j++) {
            JSONObject row = rows.optJSONObject(j);
            if (row != null && domain.equals(row.optString("domain"))) accounts.add(row);
          }
        }
        scroll.addView(activity.settingRow(
            title,
            accounts.isEmpty() ? "关联品牌账号" : accounts.size() + " 个账号已关联 · 查看与同步",
            () -> {
              // No account opens the link flow, which returns to root; one account opens directly;
              // two or more open a numbered list first.
              if (accounts.isEmpty()) new AccountLinkUi(activity, domain, title, this::root).start();
              else if (accounts.size() == 1) account(accounts.get(0));
              else accounts(title, accounts);
            }));
      }
      activity.space(scroll, 12);
      scroll.addView(activity.text(
          "品牌账号每 5 分钟发现新设备，APP 自动核对列表。小度语音通过巴法关联本平台设备；小度中其他品牌的设备请先连接对应账号。",
          13,
          NativeActivity.MUTED));
    });
    // Root state holds no provider, so restore falls back to root for it.
    activity.editorState = () -> NativeActivity.merge(
        NativeActivity.json("kind", "device_add"), NativeActivity.json("owner", owner));
  }

  void accounts(String title, List<JSONObject> rows) {
    LinearLayout list = activity.column();
    for (int i = 0; i < rows.size(); i++) {
      JSONObject row = rows.get(i);
      list.addView(activity.settingRow(
          title + "账号 " + (i + 1),
          state(row),
          () -> account(row)));
    }
    activity.pageBack(activity.openSheet(title + "账号", list, null, null), this::root);
  }

  /**
   * Any other state, including a missing one that optString turns into "", is shown as still
   * connecting.
   */
  static String state(JSONObject row) {
    String value = row.optString("state");
    if (value.equals("loaded")) return "已关联";
    if (value.equals("setup_error") || value.equals("setup_retry")) return "需要检查授权或网络";
    return "正在连接";
  }

  void account(JSONObject value) {
    provider = value;
    // Clearing job keeps a job id from another account out of the saved editor state.
    job = "";
    show(value.optJSONObject("last_sync"));
  }

  void show(JSONObject result) {
    lastResult = result;
    LinearLayout page = activity.column();
    LinearLayout header = activity.panel();
    String name = provider.optString("name");
    String domain = provider.optString("domain");
    header.addView(activity.title(name, 22));
    activity.space(header, 6);
    header.addView(activity.text(state(provider), 13, NativeActivity.ACCENT));
    activity.space(header, 10);
    header.addView(activity.text(
        domain.equals("bemfa")
            ? "选择设备关联到小度，之后可通过小度语音控制。这里只会关联你选中的设备。"
            : "同步品牌账号中的新增设备，支持的型号会自动加入家庭；暂未适配的型号会单独说明。",
        14,
        NativeActivity.MUTED));
    activity.addPanel(page, header);

    // checked_at is in seconds and may be fractional; 1.5 becomes 1500 ms before formatting in the
    // device's default time zone.
    if (result != null && result.has("checked_at")) {
      page.addView(activity.text(
            "最近同步 · " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date((long) (result.optDouble("checked_at") * 1000))),
            12,
            NativeActivity.MUTED));
      activity.space(page, 12);
      // A missing ok reads as false, so it also gets the retry panel.
      if (!result.optBoolean("ok")) {
        page.addView(activity.retryPanel("同步未完成", result.optString("message"), this::sync));
      } else {
        JSONArray devices = result.optJSONArray("devices");
        if (devices == null || devices.length() == 0) {
          page.addView(activity.emptyPanel("这个账号暂无可接入设备", "请确认新设备使用相同品牌账号与区域，或添加其他账号。", "miao_scene_warm_v1"));
        }
        else for (int i = 0; i < devices.length(); i++) {
          JSONObject row = devices.optJSONObject(i);
          if (row != null) card(page, row, domain);
        }
        // The added-device count appears only when positive, below the cards.
        if (result.optInt("new_device_count") > 0) {
          page.addView(activity.text("已新增 " + result.optInt("new_device_count") + " 台设备", 14, NativeActivity.ACCENT));
        }
      }
    } else {
      page.addView(activity.emptyPanel("准备发现新设备", "点击下方同步按钮，读取这个账号的最新设备列表。", "miao_scene_warm_v1"));
    }
    activity.space(page, 12);
    page.addView(activity.settingRow("添加其他账号", "新设备使用了不同品牌账号时，在这里关联", () -> new AccountLinkUi(activity, domain, name, this::root).start()));
    activity.pageBack(activity.openSheet(name + "设备", page, "同步账号设备", this::sync), this::root);
    // org.json drops a key put with null, so a null lastResult leaves out result and a restore
    // shows the pre-sync panel.
    activity.editorState = () -> {
      try { return new JSONObject().put("kind", "device_add").put("owner", owner).put("provider", provider).put("result", lastResult).put("job", job); }
      catch (JSONException ignored) { return null; }
    };
  }

  /**
   * With a non-empty job, polling resumes with a fresh 240 s window on the dialog that show has
   * just opened.
   */
  void restore(JSONObject state) {
    provider = state.optJSONObject("provider");
    if (provider == null) { root(); return; }
    job = state.optString("job");
    show(state.optJSONObject("result"));
    if (!job.isEmpty()) {
      pollUntil = SystemClock.elapsedRealtime() + 240000L;
      poll(activity.managedDialog());
    }
  }

  void card(LinearLayout page, JSONObject device, String domain) {
    String status = device.optString("status");
    LinearLayout group = activity.panel();
    group.addView(activity.title(device.optString("name"), 17));
    activity.space(group, 6);
    // For "bemfa", anything not linked is offered for voice linking; elsewhere, any status other
    // than linked or removed, including a missing one, reads as an unadapted model.
    String title = domain.equals("bemfa") ? (status.equals("linked") ? "已关联小度 · " + device.optString("voice_name") : "可关联到小度")
        : (status.equals("linked") ? "已加入家庭 · " + device.optInt("entity_count") + " 项功能"
            : (status.equals("removed") ? "已从喵居移除" : "型号暂未适配"));
    group.addView(activity.text(title, 13, status.equals("unsupported") ? NativeActivity.MUTED : NativeActivity.ACCENT));
    // has plus isNull skips an explicit null, which optBoolean would otherwise turn into false and
    // show as offline.
    if (device.has("cloud_online") && !device.isNull("cloud_online")) {
      activity.space(group, 4);
      group.addView(activity.text(device.optBoolean("cloud_online") ? "品牌云端在线" : "品牌云端暂未在线", 12, NativeActivity.MUTED));
    }
    if (!device.optString("model").isEmpty()) {
      activity.space(group, 4);
      group.addView(activity.text(device.optString("model"), 12, NativeActivity.MUTED));
    }
    // At most one action button is added, chosen by domain and status in this order.
    if (domain.equals("bemfa") && status.equals("available")) {
      activity.space(group, 12);
      group.addView(activity.button("关联到小度", false, () -> voice(device)));
    } else if (!domain.equals("bemfa") && status.equals("linked")) {
      activity.space(group, 12);
      group.addView(activity.button("名称与房间", false, () -> edit(device)));
    } else if (status.equals("removed")) {
      activity.space(group, 12);
      group.addView(activity.button("查看已移除设备", false, () -> activity.removedDevices()));
    }
    activity.addPanel(page, group);
  }

  void sync() {
    // Quietly does nothing if no account is selected or the user is no longer admin.
    if (provider == null || !activity.model.admin()) return;
    Dialog dialog = activity.managedDialog();
    if (!current(dialog)) return;
    activity.sheetState(dialog, "正在发现账号中的设备…", true, null, null);
    activity.gateway.post(
        "/api/homehub/device-onboarding",
        NativeActivity.merge(NativeActivity.json("action", "sync"), NativeActivity.json("entry_id", provider.optString("id"))),
        (data, error) -> {
          if (!current(dialog)) return;
          if (error != null || data == null) {
            activity.sheetState(dialog, error == null ? "同步暂未开始，请重试" : error, false, "重试同步", this::sync);
            return;
          }
          job = data.optString("job_id");
          // Without a job id, job stays empty, so no polling starts.
          if (job.isEmpty()) {
            activity.sheetState(dialog, "同步信息不完整，请刷新核对", false, "返回账号列表", this::root);
            return;
          }
          // Each new job gets its own 240 s (4 minute) polling window.
          pollUntil = SystemClock.elapsedRealtime() + 240000L;
          poll(dialog);
        });
  }

  void poll(Dialog dialog) {
    if (!current(dialog) || job.isEmpty()) return;
    // Past the deadline it stops polling on its own; the button grants another 240 s and polls
    // again.
    if (SystemClock.elapsedRealtime() > pollUntil) {
      activity.sheetState(dialog, "账号仍在同步，可稍后刷新核对。", false, "查看同步结果", () -> { pollUntil = SystemClock.elapsedRealtime() + 240000L; poll(dialog); });
      return;
    }
    // The job id is URL-encoded so it stays one query value.
    activity.gateway.get("/api/homehub/device-onboarding?job_id=" + Uri.encode(job), (data, error) -> {
      if (!current(dialog)) return;
      if (error != null || data == null) {
        activity.sheetState(dialog, error == null ? "同步结果暂未读取" : error, false, "核对同步结果", () -> poll(dialog));
        return;
      }
      if (data.optString("status").equals("finished")) {
        activity.gateway.refresh();
        JSONObject result = data.optJSONObject("result");
        if (result != null) show(result);
        else activity.sheetState(dialog, "同步信息不完整", false, "返回账号列表", this::root);
      } else {
        // Any status other than finished, including a missing one, polls again after 1.5 s; a 240
        // s window allows at most about 160 polls, fewer once request time counts.
        activity.ui.postDelayed(() -> poll(dialog), 1500);
      }
    });
  }

  void edit(JSONObject device) {
    LinearLayout page = activity.column();
    EditText name = activity.field("设备名称");
    name.setText(device.optString("name"));
    name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
    page.addView(name);
    activity.space(page, 16);
    page.addView(activity.title("所在房间", 14));
    Spinner areaSpinner = new Spinner(activity);
    areaSpinner.setMinimumHeight(activity.dp(56));
    // areaIds and labels stay parallel, with index 0 as "no room" (empty id), so a spinner
    // position indexes areaIds directly.
    List<String> areaIds = new ArrayList<>(Arrays.asList(""));
    List<String> labels = new ArrayList<>(Arrays.asList("未分房间"));
    JSONArray areas = activity.model.snapshot.optJSONArray("areas");
    if (areas != null) {
      for (int i = 0; i < areas.length(); i++) {
        JSONObject area = areas.optJSONObject(i);
        if (area != null) {
          areaIds.add(area.optString("id"));
          labels.add(area.optString("name"));
        }
      }
    }
    areaSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
    String deviceId = device.optString("device_id");
    for (DeviceModel.Group group : activity.model.groups(true)) {
      // indexOf gives -1 for an area not in the snapshot, which Math.max clamps to position 0; if
      // several groups match, the last one wins.
      if (group.id.equals(deviceId)) areaSpinner.setSelection(Math.max(0, areaIds.indexOf(group.area)));
    }
    page.addView(areaSpinner);
    // The one-element array lets the save lambda read the dialog that openSheet returns only after
    // the lambda is built.
    Dialog[] sheetHolder = new Dialog[1];
    sheetHolder[0] = activity.openSheet("设备名称与房间", page, "保存", () -> {
      Dialog dialog = sheetHolder[0];
      if (!current(dialog)) return;
      // Trimmed before the empty check, so a name of only spaces is rejected.
      String value = name.getText().toString().trim();
      if (value.isEmpty()) {
        name.setError("请输入设备名称");
        return;
      }
      activity.sheetState(dialog, "正在保存…", true, null, null);
      try {
        activity.gateway.post("/api/homehub/device", new JSONObject()
            .put("device_id", deviceId)
            .put("name", value)
            .put("area_id", areaIds.get(areaSpinner.getSelectedItemPosition())), (data, saveError) -> {
              if (!current(dialog)) return;
              // After an error the save may or may not have applied, so the button redraws and
              // syncs to check the server's list.
              if (saveError != null) {
                activity.sheetState(
                    dialog,
                    "保存结果暂未确认，请先同步核对。\n" + saveError,
                    false,
                    "同步核对",
                    () -> {
                      activity.gateway.refresh();
                      show(null);
                      sync();
                    });
                return;
              }
              activity.gateway.refresh();
              // show(null) clears lastResult and draws the pre-sync panel until the new sync's
              // result replaces it.
              show(null);
              sync();
              activity.toast("设备信息已保存");
            });
      } catch (JSONException ignored) {
        activity.sheetState(dialog, "输入暂未读取，请重试", false, null, null);
      }
    });
    // Back from editing returns to the last drawn result.
    activity.pageBack(sheetHolder[0], () -> show(lastResult));
  }

  void voice(JSONObject device) {
    LinearLayout page = activity.column();
    page.addView(activity.text("关联后，小度可控制此设备。已有同名设备时建议使用不同语音名称。", 14, NativeActivity.MUTED));
    activity.space(page, 16);
    EditText voiceName = activity.field("小度语音名称");
    voiceName.setText(device.optString("name"));
    // Voice names are capped at 40 characters, device names at 80.
    voiceName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
    page.addView(voiceName);
    Dialog[] dialogHolder = new Dialog[1];
    dialogHolder[0] = activity.openSheet("关联到小度", page, "确认关联", () -> {
      Dialog dialog = dialogHolder[0];
      if (!current(dialog)) return;
      String value = voiceName.getText().toString().trim();
      if (value.isEmpty()) {
        voiceName.setError("请输入语音名称");
        return;
      }
      activity.sheetState(dialog, "正在关联…", true, null, null);
      try {
        activity.gateway.post("/api/homehub/device-onboarding",
            new JSONObject()
                .put("action", "voice-link")
                .put("entry_id", provider.optString("id"))
                .put("entity_id", device.optString("entity_id"))
                .put("name", value),
            (data, linkError) -> {
              if (!current(dialog)) return;
              if (linkError != null) {
                activity.sheetState(
                    dialog,
                    "关联结果暂未确认，请先同步核对。\n" + linkError,
                    false,
                    "同步核对",
                    () -> {
                      show(null);
                      sync();
                    });
                return;
              }
              show(null);
              sync();
              activity.toast("已关联，请在小度设备列表查看");
            });
      } catch (JSONException ignored) {
        activity.sheetState(dialog, "输入暂未读取，请重试", false, null, null);
      }
    });
    // Unlike edit, going back here redraws with no result and drops the last one.
    activity.pageBack(dialogHolder[0], () -> show(null));
  }
}
