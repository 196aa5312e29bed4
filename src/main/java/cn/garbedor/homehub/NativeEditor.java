/*
 * Provides native Android editors for gateway scenes and automation rules, working on the parts of
 * those configurations this form can show. scene() and rule() parse an existing configuration and
 * hand anything outside that subset to unsupported(); renderScene() and renderRule() build the
 * form, register an activity.editorState snapshot in the same JSON shape that restore() reads
 * back, and attach a save handler that validates and compiles the body. save(), checkSaved(),
 * reload() and delete() share the saving flag, so only one gateway request runs at a time, and
 * owner() drops any reply that arrives after the signed-in user has changed. Action rows are kept
 * in rows, in the same order as their views in actions.
 */
package cn.garbedor.homehub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds state for one editor sheet: the action rows, the scene defaults and the id a
 * new configuration will be saved under.
 */
final class NativeEditor {
    /**
     * Supplies the UI helpers, the gateway client and the dialog tracking that every method here
     * relies on.
     */
    private final NativeActivity activity;
    private final DeviceModel model;
    /**
     * Kept in step with the children of actions by addAction(), reorder() and the remove branch of
     * showMenu(), so list order is the order saved to the gateway.
     */
    private final List<ActionRow> rows = new ArrayList<>();
    private LinearLayout actions;
    /**
     * Set before each gateway call and cleared in its callback; while true, save, delete,
     * checkSaved and reload return without doing anything, so a double tap cannot send two
     * requests.
     */
    private boolean saving;

    // Scene metadata is copied through on save, so keys the editor does not manage are kept.
    private JSONObject sceneMetadata = new JSONObject();
    /**
     * Defaults for a new scene; scene() replaces them from stored homehub metadata and restore()
     * from a draft, both before renderScene() reads them.
     */
    private String sceneExecutionMode = "parallel";
    private String sceneStepDelay = "0";

    /**
     * Entity ids from the gateway's monitor_entities setting, added to by openRule(); a notify
     * action may only target one of these.
     */
    private Set<String> monitored = new HashSet<>();
    /**
     * Holds "homehub_" plus the 32 hex digits of a random UUID with its hyphens removed. It is
     * used as the id when saving a new configuration, and restore() keeps a restored value that
     * fits this pattern, so a resumed draft saves under the same id.
     */
    private String newConfigId = "homehub_" + UUID.randomUUID().toString().replace("-", "");
    NativeEditor(NativeActivity activity){this.activity=activity;model=activity.model;}
    /**
     * Stacks a muted label, a 7dp gap, the control at full width and a 12dp gap, which gives every
     * form field the same spacing.
     */
    void field(LinearLayout parent,String label,View view){parent.addView(activity.text(label,13,NativeActivity.MUTED));activity.space(parent,7);parent.addView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));activity.space(parent,12);}
    /**
     * Shows validation and compile errors in the current sheet; a null message is replaced by a
     * generic prompt to check the input.
     */
    void error(Exception error){String message=error.getMessage()==null?"配置未完成，请检查输入":error.getMessage();activity.sheetState(activity.managedDialog(),message,false,null,null);}
    /**
     * Shows a bottom sheet 80% of the screen tall with a search box over the given entities. On
     * each keystroke render() rebuilds the list, keeping entries whose name and area, joined and
     * lowercased, contain the lowercased query. An empty query keeps everything. Because the two
     * strings are joined, "Lamp" in "Kitchen" also matches "pki". Entries that are not available
     * get an unsynced note, but scenes never do. Tapping an entry calls selection.choose before
     * the dialog is dismissed.
     */
    void chooseEntity(String title,List<JSONObject> source,Selection selection){LinearLayout content=activity.column();EditText search=activity.field("搜索设备或房间");content.addView(search);activity.space(content,12);LinearLayout results=activity.column();content.addView(results);Dialog dialog=new Dialog(activity);LinearLayout panel=activity.column();activity.pad(panel,20);panel.setBackground(activity.shape(0xFFF7F7F2,24));panel.addView(activity.title(title,23));activity.space(panel,12);ScrollView scroll=new ScrollView(activity);scroll.addView(content);panel.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));activity.space(panel,12);panel.addView(activity.button("取消",false,dialog::dismiss));dialog.setContentView(panel);activity.fitInsets(dialog.getWindow(),panel,false);Runnable render=()->{results.removeAllViews();String query=search.getText().toString().toLowerCase();for(JSONObject entity:source){String name=entity.optString("name");String area=model.area(DeviceModel.string(entity,"area_id"));if(!(name+area).toLowerCase().contains(query))continue;Button item=activity.button(name+"\n"+area+(DeviceModel.available(entity)||entity.optString("domain").equals("scene")?"":" · 状态未同步"),false,()->{selection.choose(entity);dialog.dismiss();});item.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);item.setMinHeight(activity.dp(63));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);params.bottomMargin=activity.dp(7);results.addView(item,params);}if(results.getChildCount()==0){results.addView(activity.text("没有符合条件的设备",14,NativeActivity.MUTED));}};search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}public void onTextChanged(CharSequence value,int start,int before,int count){render.run();}public void afterTextChanged(android.text.Editable value){}});render.run();activity.track(dialog);dialog.show();dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);dialog.getWindow().setGravity(Gravity.BOTTOM);dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,Math.round(activity.getResources().getDisplayMetrics().heightPixels*.80f));}
    /**
     * values and labels are parallel lists: labels are shown and values are stored in the view
     * tag, where selected() maps a position back. A current value missing from values leaves the
     * adapter's default selection. The onDraw override paints a chevron 20dp in from the right
     * edge, inside the 30dp right padding.
     */
    Spinner spinner(List<String> values,List<String> labels,String current){Spinner spinner=new Spinner(activity){@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);paint.setColor(NativeActivity.MUTED);paint.setStrokeWidth(activity.dp(1.6f));paint.setStyle(Paint.Style.STROKE);Path path=new Path();float x=getWidth()-activity.dp(20),y=getHeight()/2f;path.moveTo(x-activity.dp(4),y-activity.dp(2));path.lineTo(x,y+activity.dp(2));path.lineTo(x+activity.dp(4),y-activity.dp(2));canvas.drawPath(path,paint);}};spinner.setPadding(activity.dp(8),0,activity.dp(30),0);spinner.setMinimumHeight(activity.dp(48));spinner.setBackground(activity.shape(0xFFF3F5F0,12));ArrayAdapter<String> adapter=new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,labels){@Override public View getDropDownView(int position,View convert,ViewGroup parent){TextView text=activity.text(getItem(position),15,NativeActivity.INK);text.setPadding(activity.dp(16),activity.dp(12),activity.dp(16),activity.dp(12));text.setMinHeight(activity.dp(52));return text;}@Override public View getView(int position,View convert,ViewGroup parent){TextView text=activity.text(getItem(position),15,NativeActivity.INK);text.setPadding(activity.dp(6),activity.dp(9),activity.dp(6),activity.dp(9));text.setMaxLines(2);text.setEllipsize(TextUtils.TruncateAt.END);text.setMinimumHeight(activity.dp(48));return text;}};adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);int index=values.indexOf(current);if(index>=0)spinner.setSelection(index);spinner.setTag(values);return spinner;}
    /**
     * Reads the values list stored by spinner() from the tag; with no selection or a position
     * outside the list it returns "" rather than throwing.
     */
    String selected(Spinner spinner){@SuppressWarnings("unchecked") List<String> values=(List<String>)spinner.getTag();int index=spinner.getSelectedItemPosition();return index>=0&&index<values.size()?values.get(index):"";}
    /**
     * Android Spinners can report a selection when first laid out, so callers compare against a
     * remembered value before acting on the callback.
     */
    void selection(Spinner spinner,Runnable action){spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){action.run();}public void onNothingSelected(AdapterView<?> parent){}});}
    /**
     * On tap it parses the button's "HH:MM" text to seed a 24-hour picker. If parsing fails it
     * falls back to 18:00 for the parts not yet parsed, so "7" opens at 07:00. The chosen time is
     * written back zero-padded, for example 9 and 5 become "09:05".
     */
    Button time(String value){Button button=activity.button(value,false,()->{});button.setOnClickListener(view->{String[] parts=button.getText().toString().split(":");int hour=18,minute=0;try{hour=Integer.parseInt(parts[0]);minute=Integer.parseInt(parts[1]);}catch(Exception ignored){}TimePickerDialog dialog=new TimePickerDialog(activity,(picker,selectedHour,selectedMinute)->button.setText(String.format(Locale.ROOT,"%02d:%02d",selectedHour,selectedMinute)),hour,minute,true);activity.track(dialog);dialog.show();});return button;}
    /**
     * Numeric triggers may only use sensor or climate entities; other uses allow eight
     * state-bearing domains. Hidden entities are left out, and the list is sorted by display name.
     */
    List<JSONObject> sources(boolean numeric){List<JSONObject> result=new ArrayList<>();for(JSONObject entity:model.entities.values()){if(!entity.optBoolean("hidden")&&(numeric?Arrays.asList("sensor","climate").contains(entity.optString("domain")):Arrays.asList("lock","binary_sensor","sensor","select","switch","light","fan","climate").contains(entity.optString("domain"))))result.add(entity);}result.sort(Comparator.comparing(a->a.optString("name")));return result;}
    /**
     * Callback for chooseEntity(), called with the picked entity's JSON before the picker closes.
     */
    interface Selection{void choose(JSONObject entity);}

    // Every key of the expected object must match in the actual one; extra actual keys are allowed.
    static boolean matches(Object expected,Object actual){
        // Object case: each expected key must exist in the actual object and match recursively.
        if(expected instanceof JSONObject){
            if(!(actual instanceof JSONObject))return false;
            JSONObject e=(JSONObject)expected;
            JSONObject a=(JSONObject)actual;
            Iterator<String> keys=e.keys();
            while(keys.hasNext()){
                String key=keys.next();
                // has() is checked first, so an expected key whose value is missing cannot pass by
                // comparing null with null.
                if(!a.has(key)||!matches(e.opt(key),a.opt(key)))return false;
            }
            return true;
        }
        // Arrays are compared by position, so the same elements in a different order do not match.
        if(expected instanceof JSONArray){
            if(!(actual instanceof JSONArray))return false;
            JSONArray e=(JSONArray)expected;
            JSONArray a=(JSONArray)actual;
            // Unlike objects, arrays must be the same length; extra elements on the gateway side
            // count as a difference.
            if(e.length()!=a.length())return false;
            for(int index=0;index<e.length();index++)if(!matches(e.opt(index),a.opt(index)))return false;
            return true;
        }
        // Numbers are compared as doubles, so an Integer 1 from the request and a Double 1.0
        // parsed from the gateway still match.
        if(expected instanceof Number&&actual instanceof Number)return Double.compare(((Number)expected).doubleValue(),((Number)actual).doubleValue())==0;
        // Covers strings, booleans and nulls, and values of different types, which never match.
        return Objects.equals(expected,actual);
    }
    /**
     * Each request callback compares the user captured when the request began with the current
     * one, so a reply for a previous account never touches the UI.
     */
    boolean owner(String userId){return userId.equals(model.userId());}
    /**
     * The flow is POST config → reload service. On a transport error the outcome is unknown, so
     * the retry offered is checkSaved(), which reads the gateway copy back instead of posting
     * again and risking a duplicate write.
     */
    void save(String type,String id,JSONObject body){if(saving)return;Dialog dialog=activity.managedDialog();String userId=model.userId();saving=true;activity.sheetState(dialog,"正在保存配置…",true,null,null);activity.gateway.post("/api/config/"+type+"/config/"+Uri.encode(id),body,(result,error)->{saving=false;if(!owner(userId))return;if(error!=null){activity.sheetState(dialog,"保存结果暂未确认，先核对网关中的配置。\n"+error,false,"核对保存结果",()->checkSaved(type,id,body,dialog,userId));return;}reload(type,dialog,userId,false);});}
    /**
     * Only runs while the same user's sheet is still current. It GETs the stored config and uses
     * matches() with the sent body as the expected side, so fields the gateway adds do not count
     * as a difference. A match moves on to reload; a mismatch asks the user to save again, with no
     * automatic retry.
     */
    void checkSaved(String type,String id,JSONObject expected,Dialog dialog,String userId){if(saving||!owner(userId)||!activity.sheetCurrent(dialog,userId))return;saving=true;activity.sheetState(dialog,"正在核对保存结果…",true,null,null);activity.gateway.get("/api/config/"+type+"/config/"+Uri.encode(id),(result,error)->{saving=false;if(!owner(userId))return;if(error!=null){activity.sheetState(dialog,"暂时无法核对，请恢复连接后重试。\n"+error,false,"继续核对",()->checkSaved(type,id,expected,dialog,userId));return;}if(matches(expected,result)){reload(type,dialog,userId,false);return;}activity.sheetState(dialog,"网关中的配置与本次修改不同。请检查输入，再点击保存。",false,"重新保存",null);});}
    /**
     * Asks the gateway to reload the given config type so the change takes effect. configChanged()
     * and refresh() run even when the reload fails, because the save or delete itself already
     * succeeded. A retry therefore repeats only this call. The sheet is dismissed only if it still
     * belongs to this user.
     */
    void reload(String type,Dialog dialog,String userId,boolean deleted){if(saving||!owner(userId))return;saving=true;activity.sheetState(dialog,deleted?"配置已删除，正在更新联动…":"配置已保存，正在使修改生效…",true,null,null);activity.gateway.post("/api/services/"+type+"/reload",new JSONObject(),(result,error)->{saving=false;if(!owner(userId))return;activity.configChanged();activity.gateway.refresh();if(error!=null){activity.sheetState(dialog,(deleted?"配置已删除":"配置已保存")+"，但加载结果暂未确认。重试只重新加载，不重复保存。\n"+error,false,"重试加载",()->reload(type,dialog,userId,deleted));return;}if(activity.sheetCurrent(dialog,userId)){dialog.dismiss();activity.toast(deleted?"配置已删除":type.equals("scene")?"场景已保存":"联动已保存，网关负责自动执行");}});}
    /**
     * The confirm dialog's positive action is attached after show(), because AlertDialog buttons
     * exist only once shown. The action checks again that the sheet is still current before
     * sending DELETE. If that request fails, the only option is to close the sheet and refresh the
     * list, since the delete may already have happened.
     */
    void delete(String type,String id,String name){if(saving)return;Dialog dialog=activity.managedDialog();String userId=model.userId();AlertDialog confirm=new AlertDialog.Builder(activity).setTitle("删除「"+name+"」？").setMessage("删除这条配置后，设备仍会保留。修改前的网关备份可用于恢复。").setPositiveButton("删除",null).setNegativeButton("取消",null).create();activity.track(confirm);confirm.show();MiaoMotion.action(confirm.getButton(DialogInterface.BUTTON_POSITIVE),()->{if(saving||!activity.sheetCurrent(dialog,userId))return;saving=true;confirm.dismiss();activity.sheetState(dialog,"正在删除配置…",true,null,null);activity.gateway.request("/api/config/"+type+"/config/"+Uri.encode(id),null,"DELETE",(result,error)->{saving=false;if(!owner(userId))return;if(error!=null){activity.sheetState(dialog,"删除结果暂未确认，请返回列表刷新核对。\n"+error,false,"返回列表核对",()->{dialog.dismiss();activity.configChanged();activity.gateway.refresh();});return;}reload(type,dialog,userId,true);});});}
    /**
     * automation picks the rule dashboard path, otherwise the scene dashboard, for the external
     * advanced editor.
     */
    void unsupported(boolean automation){activity.showDialog(new AlertDialog.Builder(activity).setTitle("这条配置含有高级能力").setMessage("原生编辑器保留完整配置，请在 Home Assistant 高级编辑器中修改。不会丢弃原有条件或动作。").setPositiveButton("打开高级编辑器",(dialog,which)->activity.openExternal(automation?"/config/automation/dashboard":"/config/scene/dashboard")).setNegativeButton("返回",null));}

    /**
     * Accepts only id, name, entities and metadata; an icon, an unknown or non-candidate entity,
     * or a target beyond state, temperature and brightness sends the scene to unsupported().
     * Brightness 0–255 becomes a percent, for example round(128*100/255) = 50, while
     * exactBrightness keeps the raw 128. The stored entity_order must be a permutation of the
     * entities: equal length, and each id removed from byEntity once, so a repeat or an unknown id
     * yields null and is rejected. Any parse exception is handled the same way.
     */
    void scene(String id,JSONObject original){List<ConfigCodec.Action> parsed=new ArrayList<>();String name="";try{if(original!=null){if(!ConfigCodec.keys(original,"id","name","entities","icon","metadata")||original.has("icon")){unsupported(false);return;}name=original.optString("name");JSONObject entities=original.optJSONObject("entities");if(entities==null){unsupported(false);return;}Iterator<String> keys=entities.keys();while(keys.hasNext()){String entity=keys.next();JSONObject definition=model.entities.get(entity);if(definition==null||!model.candidates().contains(definition)){unsupported(false);return;}Object value=entities.get(entity);ConfigCodec.Action action=new ConfigCodec.Action();action.entity=entity;if(value instanceof String){action.state=(String)value;}else if(value instanceof JSONObject&&ConfigCodec.keys((JSONObject)value,"state","temperature","brightness")){JSONObject simple=(JSONObject)value;action.state=simple.getString("state");action.temperature=simple.optString("temperature","");if(simple.has("brightness")){action.exactBrightness=simple.getInt("brightness");action.brightness=String.valueOf(Math.round(simple.getDouble("brightness")*100/255));}}else{unsupported(false);return;}parsed.add(action);}}if(original!=null&&original.has("metadata")){sceneMetadata=new JSONObject(original.getJSONObject("metadata").toString());JSONObject homehubMetadata=sceneMetadata.optJSONObject("homehub");if(homehubMetadata!=null){if(!ConfigCodec.keys(homehubMetadata,"execution_mode","entity_order","step_delay_seconds")||!Arrays.asList("serial","parallel").contains(homehubMetadata.optString("execution_mode","parallel"))){unsupported(false);return;}sceneExecutionMode=homehubMetadata.optString("execution_mode","parallel");sceneStepDelay=homehubMetadata.optString("step_delay_seconds","0");JSONArray order=homehubMetadata.optJSONArray("entity_order");if(order!=null){Map<String,ConfigCodec.Action> byEntity=new LinkedHashMap<>();for(ConfigCodec.Action action:parsed)byEntity.put(action.entity,action);if(order.length()!=parsed.size()){unsupported(false);return;}parsed=new ArrayList<>();for(int index=0;index<order.length();index++){ConfigCodec.Action action=byEntity.remove(order.getString(index));if(action==null){unsupported(false);return;}parsed.add(action);}}}}}catch(Exception error){unsupported(false);return;}
 // Reached only when every entity and the metadata parsed, with parsed in the stored order when
 // one was given.
 renderScene(id,name,parsed);}
    /**
     * The interval field is tied to the serial mode through executionChoice(). On save the name is
     * trimmed and must be 1–80 characters, and duplicate entities are rejected. A target with only
     * a state is stored as a plain string, the same form scene() parses back. The delay is parsed
     * only in serial mode and must be a whole number from 0 to 3600, so "2.5" fails. The metadata
     * is copied before the homehub key is overwritten, keeping other keys. New scenes use
     * newConfigId.
     */
    private void renderScene(String id,String displayName,List<ConfigCodec.Action>parsed){LinearLayout content=activity.column();EditText nameField=activity.field("例如：回家照明");nameField.setText(displayName);field(content,"场景名称",nameField);content.addView(activity.text("选择各设备的目标状态，保存不会立即执行。",14,NativeActivity.MUTED));activity.space(content,12);LinearLayout intervalPanel=activity.column();intervalPanel.setTag("serial_interval");ExecutionChoice executionMode=executionChoice(content,sceneExecutionMode,intervalPanel);EditText stepDelay=activity.field("0 表示不额外等待");stepDelay.setInputType(InputType.TYPE_CLASS_NUMBER);stepDelay.setText(sceneStepDelay);field(intervalPanel,"动作间隔（秒）",stepDelay);content.addView(intervalPanel);actions=activity.column();content.addView(actions);for(ConfigCodec.Action action:parsed)addAction(action,false);if(parsed.isEmpty())addAction(new ConfigCodec.Action(),false);activity.space(content,12);content.addView(activity.button("＋ 添加设备",false,()->{if(rows.size()>=20){activity.toast("每个场景最多 20 项动作");return;}addAction(new ConfigCodec.Action(),false);}));if(id!=null){activity.space(content,20);content.addView(activity.button("删除场景",false,()->delete("scene",id,nameField.getText().toString())));}activity.editorState=()->{try{JSONArray values=new JSONArray();for(ActionRow row:rows)values.put(ConfigCodec.actionJson(row.read()));return new JSONObject().put("type","scene").put("execution_mode",selected(executionMode)).put("step_delay_seconds",stepDelay.getText().toString()).put("metadata",sceneMetadata).put("id",id==null?"":id).put("name",nameField.getText().toString()).put("actions",values).put("owner",model.userId()).put("new_config_id",newConfigId);}catch(Exception error){return null;}};activity.openEditorSheet(id==null?"新建场景":"编辑场景",content,"保存场景",()->{try{String sceneName=nameField.getText().toString().trim();if(sceneName.isEmpty()||sceneName.length()>80)throw new Exception("请输入 1 至 80 字的场景名称");if(rows.isEmpty())throw new Exception("请添加设备动作");JSONObject entities=new JSONObject();JSONArray order=new JSONArray();for(ActionRow row:rows){ConfigCodec.Action action=row.read();if(entities.has(action.entity))throw new Exception("同一设备只保留一个目标状态");JSONObject target=ConfigCodec.sceneTarget(action,model);entities.put(action.entity,target.length()==1?action.state:target);order.put(action.entity);}String objectId=id==null?newConfigId:id;JSONObject payload=new JSONObject(sceneMetadata.toString());double delay=selected(executionMode).equals("serial")?ConfigCodec.number(stepDelay.getText().toString().trim(),"动作间隔"):0;if(delay<0||delay>3600||delay!=Math.rint(delay))throw new Exception("动作间隔须为 0 至 3600 秒");payload.put("homehub",new JSONObject().put("execution_mode",selected(executionMode)).put("entity_order",order).put("step_delay_seconds",(int)delay));save("scene",objectId,new JSONObject().put("id",objectId).put("name",sceneName).put("entities",entities).put("metadata",payload));}catch(Exception error){error(error);}});}
    /**
     * readRule() returning null or throwing both mean the rule uses something this form cannot
     * show, so it goes to the advanced editor; a null original starts from an empty Draft.
     */
    void rule(String id,JSONObject original){ConfigCodec.Draft draft;try{draft=original==null?new ConfigCodec.Draft():ConfigCodec.readRule(original);if(draft==null){unsupported(true);return;}}catch(Exception error){unsupported(true);return;}openRule(id,draft);}
    /**
     * Captures user, parent sheet and tab before loading settings. The callback is dropped if the
     * user changed, the loading dialog was cancelled or replaced, the tab changed, or the parent
     * sheet closed. Otherwise it records monitor_entities and renders even after an error, then
     * reports that only notify actions are affected.
     */
    void openRule(String id,ConfigCodec.Draft draft){String userId=model.userId();Dialog parentDialog=activity.managedDialog();int tab=activity.currentTab();AlertDialog loading=new AlertDialog.Builder(activity).setTitle("准备联动编辑器").setView(activity.loadingPanel("正在读取提醒设置…")).setNegativeButton("取消",null).create();activity.track(loading);loading.show();activity.gateway.get("/api/homehub/settings",(settings,error)->{if(!owner(userId)||!loading.isShowing()||activity.secondaryDialog!=loading||activity.currentTab()!=tab||parentDialog!=null&&!parentDialog.isShowing())return;loading.dismiss();if(settings!=null&&settings.optJSONObject("settings")!=null){JSONArray monitor=settings.optJSONObject("settings").optJSONArray("monitor_entities");if(monitor!=null)for(int index=0;index<monitor.length();index++)monitored.add(monitor.optString(index));}renderRule(id,draft);if(error!=null)activity.sheetState(activity.managedDialog(),"提醒设备列表暂未加载；手机提醒动作暂不可选。其他联动仍可编辑。",false,null,null);});}
    /**
     * refreshSource rebuilds the from/to controls: lock events use a fixed list of unlock methods
     * where "" means any, sensors take free text, and others use targetStates. A from value
     * beginning with "[" is kept as an extra option so an existing multi-state list survives.
     * kind[0] keeps the trigger listener from clearing from/to on the initial callback. Switching
     * trigger resets to "" or "authenticated". editorState copies the form without trimming; the
     * save handler trims to and conditionState before compileRule(), which may throw a message
     * shown by error().
     */
    private void renderRule(String id,ConfigCodec.Draft draft){LinearLayout content=activity.column();EditText name=activity.field("例如：解锁后打开玄关灯");name.setText(draft.name);field(content,"联动名称",name);content.addView(activity.title("1  何时触发",19));activity.space(content,12);Spinner trigger=spinner(Arrays.asList("state","lock_event","numeric","time"),Arrays.asList("设备状态发生变化","门锁开锁事件","数值跨过阈值","每天定时"),draft.triggerKind);field(content,"触发方式",trigger);LinearLayout deviceArea=activity.column();LinearLayout stateArea=activity.column();LinearLayout thresholdArea=activity.column();LinearLayout timeArea=activity.column();Button source=activity.button("选择触发设备",false,()->{});TextView status=activity.text("",13,NativeActivity.MUTED);deviceArea.addView(source,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));deviceArea.addView(status);activity.space(deviceArea,12);content.addView(deviceArea);LinearLayout from=activity.column();LinearLayout to=activity.column();stateArea.addView(from);stateArea.addView(to);content.addView(stateArea);Button when=time(draft.time);field(timeArea,"执行时间",when);content.addView(timeArea);Spinner operator=spinner(Arrays.asList("above","below"),Arrays.asList("高于","低于"),draft.operator);EditText threshold=activity.field("数值，例如 28");threshold.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);threshold.setText(draft.threshold);field(thresholdArea,"阈值方向",operator);field(thresholdArea,"阈值",threshold);content.addView(thresholdArea);Spinner[] fromControl=new Spinner[1];Spinner[] toControl=new Spinner[1];EditText[] toField=new EditText[1];Runnable refreshSource=()->{JSONObject entity=model.entities.get(draft.source);source.setText(entity==null?"选择触发设备":entity.optString("name"));status.setText(entity==null?"":(!DeviceModel.available(entity)?"本平台尚未收到状态，需验证触发上报。 ":"")+(entity.optString("domain").equals("lock")?"解锁不代表门已物理打开。":""));from.removeAllViews();to.removeAllViews();boolean lockEvent=selected(trigger).equals("lock_event");List<String>states=lockEvent?Arrays.asList("authenticated","fingerprint","password","card","mechanical","button",""):entity==null?new ArrayList<String>():model.targetStates(entity);List<String>values=new ArrayList<>();values.add("");values.addAll(states);List<String>labels=new ArrayList<>();labels.add("任意有效状态（排除离线恢复）");states.forEach(value->labels.add(DeviceModel.label(value)));if(draft.from.startsWith("[")){values.add(draft.from);labels.add("保留已有的多个来源状态");}fromControl[0]=spinner(values,labels,draft.from);field(from,"变化前",fromControl[0]);from.setVisibility(lockEvent?View.GONE:View.VISIBLE);if(lockEvent){toField[0]=null;toControl[0]=spinner(states,Arrays.asList("指纹或密码（认证开锁）","指纹开锁","密码开锁","卡片开锁","机械开锁","按键开锁","任意开锁方式（含机械开门）"),draft.to);field(to,"开锁方式",toControl[0]);status.setText("监听每次新开锁记录，休眠时仍可接收云端事件；历史记录不会触发联动。");}else if(entity!=null&&entity.optString("domain").equals("sensor")){toControl[0]=null;toField[0]=activity.field("真实上报值，例如 end");toField[0].setText(draft.to);field(to,"变为",toField[0]);}else{toField[0]=null;toControl[0]=spinner(states,states.stream().map(DeviceModel::label).collect(Collectors.toList()),draft.to);field(to,"变为",toControl[0]);}};source.setOnClickListener(view->{List<JSONObject> candidates=sources(selected(trigger).equals("numeric"));if(selected(trigger).equals("lock_event"))candidates.removeIf(candidate->!"lock".equals(candidate.optString("domain"))||candidate.optJSONObject("reporting")==null||!candidate.optJSONObject("reporting").optBoolean("event_supported"));chooseEntity("触发设备",candidates,entity->{draft.source=entity.optString("entity_id");draft.from="";draft.to=selected(trigger).equals("lock_event")?"authenticated":"";refreshSource.run();});});String[] kind={selected(trigger)};Runnable refreshTrigger=()->{String value=selected(trigger);deviceArea.setVisibility(value.equals("time")?View.GONE:View.VISIBLE);stateArea.setVisibility(value.equals("state")||value.equals("lock_event")?View.VISIBLE:View.GONE);refreshSource.run();thresholdArea.setVisibility(value.equals("numeric")?View.VISIBLE:View.GONE);timeArea.setVisibility(value.equals("time")?View.VISIBLE:View.GONE);};kind[0]=selected(trigger);selection(trigger,()->{String value=selected(trigger);if(value.equals(kind[0]))return;kind[0]=value;draft.from="";draft.to=value.equals("lock_event")?"authenticated":"";refreshTrigger.run();});refreshTrigger.run();LinearLayout extra=activity.column();extra.setVisibility(draft.window||draft.condition?View.VISIBLE:View.GONE);extra.addView(activity.title("额外执行条件",16));activity.space(extra,10);CheckBox window=new CheckBox(activity);window.setText("仅在指定时间范围内执行");window.setChecked(draft.window);extra.addView(window);LinearLayout windowArea=activity.column();Button after=time(draft.after);Button before=time(draft.before);field(windowArea,"开始时间",after);field(windowArea,"结束时间",before);extra.addView(windowArea);windowArea.setVisibility(draft.window?View.VISIBLE:View.GONE);window.setOnCheckedChangeListener((button,checked)->windowArea.setVisibility(checked?View.VISIBLE:View.GONE));CheckBox condition=new CheckBox(activity);condition.setText("另一台设备满足指定状态");condition.setChecked(draft.condition);extra.addView(condition);LinearLayout conditionArea=activity.column();Button conditionEntity=activity.button("选择条件设备",false,()->{});conditionArea.addView(conditionEntity);LinearLayout conditionState=activity.column();conditionArea.addView(conditionState);Spinner[] conditionValue=new Spinner[1];EditText[] conditionText=new EditText[1];Runnable refreshCondition=()->{JSONObject entity=model.entities.get(draft.conditionEntity);conditionEntity.setText(entity==null?"选择条件设备":entity.optString("name"));conditionState.removeAllViews();List<String>values=entity==null?new ArrayList<String>():model.targetStates(entity);if(entity!=null&&entity.optString("domain").equals("sensor")){conditionText[0]=activity.field("设备上报值");conditionText[0].setText(draft.conditionState);field(conditionState,"必须处于",conditionText[0]);conditionValue[0]=null;}else{conditionText[0]=null;conditionValue[0]=spinner(values,values.stream().map(DeviceModel::label).collect(Collectors.toList()),draft.conditionState);field(conditionState,"必须处于",conditionValue[0]);}};conditionEntity.setOnClickListener(view->chooseEntity("条件设备",sources(false),entity->{draft.conditionEntity=entity.optString("entity_id");draft.conditionState="";refreshCondition.run();}));refreshCondition.run();extra.addView(conditionArea);conditionArea.setVisibility(draft.condition?View.VISIBLE:View.GONE);condition.setOnCheckedChangeListener((button,checked)->conditionArea.setVisibility(checked?View.VISIBLE:View.GONE));activity.space(content,10);content.addView(activity.title("2  执行什么",19));activity.space(content,12);ExecutionChoice mode=executionChoice(content,draft.executionMode);actions=activity.column();content.addView(actions);for(ConfigCodec.Action action:draft.actions)addAction(action,true);if(draft.actions.isEmpty())addAction(new ConfigCodec.Action(),true);activity.space(content,12);content.addView(activity.button("＋ 添加动作",false,()->{if(rows.size()>=20){activity.toast("最多 20 项动作");return;}addAction(new ConfigCodec.Action(),true);}));activity.space(content,18);content.addView(activity.button("更多执行条件 ⌄",false,()->extra.setVisibility(extra.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE)));content.addView(extra);activity.space(content,18);CheckBox enabled=new CheckBox(activity);enabled.setText("保存后启用");enabled.setChecked(draft.enabled);content.addView(enabled);content.addView(activity.text("保存不会立即执行；联动由家庭网关运行。",13,NativeActivity.MUTED));if(id!=null){activity.space(content,16);content.addView(activity.button("删除联动",false,()->delete("automation",id,name.getText().toString())));}activity.editorState=()->{try{draft.executionMode=selected(mode);draft.name=name.getText().toString();draft.enabled=enabled.isChecked();draft.triggerKind=selected(trigger);draft.time=when.getText().toString();draft.from=fromControl[0]==null?"":selected(fromControl[0]);draft.to=toField[0]==null?toControl[0]==null?"":selected(toControl[0]):toField[0].getText().toString();draft.operator=selected(operator);draft.threshold=threshold.getText().toString();draft.window=window.isChecked();draft.after=after.getText().toString();draft.before=before.getText().toString();draft.condition=condition.isChecked();draft.conditionState=conditionText[0]==null?conditionValue[0]==null?"":selected(conditionValue[0]):conditionText[0].getText().toString();draft.actions.clear();for(ActionRow row:rows)draft.actions.add(row.read());return new JSONObject().put("type","automation").put("id",id==null?"":id).put("draft",ConfigCodec.draftJson(draft)).put("owner",model.userId()).put("new_config_id",newConfigId);}catch(Exception error){return null;}};activity.openEditorSheet(id==null?"新建自动联动":"编辑自动联动",content,"保存联动",()->{try{draft.executionMode=selected(mode);draft.name=name.getText().toString();draft.enabled=enabled.isChecked();draft.triggerKind=selected(trigger);draft.time=when.getText().toString();draft.from=fromControl[0]==null?"":selected(fromControl[0]);draft.to=toField[0]==null?toControl[0]==null?"":selected(toControl[0]):toField[0].getText().toString().trim();draft.operator=selected(operator);draft.threshold=threshold.getText().toString();draft.window=window.isChecked();draft.after=after.getText().toString();draft.before=before.getText().toString();draft.condition=condition.isChecked();draft.conditionState=conditionText[0]==null?conditionValue[0]==null?"":selected(conditionValue[0]):conditionText[0].getText().toString().trim();draft.actions.clear();for(ActionRow row:rows)draft.actions.add(row.read());JSONObject compiled=ConfigCodec.compileRule(draft,model);String compiledId=id==null?newConfigId:id;compiled.put("id",compiledId);save("automation",compiledId,compiled);}catch(Exception error){error(error);}});}
    /**
     * An id that is missing or empty means the draft was for a new configuration. Scene drafts
     * reset the mode, delay and metadata first, because renderScene() reads those fields. More
     * than 20 actions aborts silently, matching the per-scene limit. Any exception ends with a
     * toast and no editor.
     */
    void restore(JSONObject draft){String restoredId=draft.optString("new_config_id");if(restoredId.matches("homehub_[0-9a-f]{32}"))newConfigId=restoredId;try{String id=draft.optString("id");if(id.isEmpty())id=null;if(draft.optString("type").equals("automation")){openRule(id,ConfigCodec.draftFromJson(draft.getJSONObject("draft")));}else{sceneExecutionMode=draft.optString("execution_mode","parallel");sceneStepDelay=draft.optString("step_delay_seconds","0");sceneMetadata=draft.optJSONObject("metadata");if(sceneMetadata==null)sceneMetadata=new JSONObject();List<ConfigCodec.Action>parsed=new ArrayList<>();JSONArray values=draft.getJSONArray("actions");if(values.length()>20)return;for(int index=0;index<values.length();index++)parsed.add(ConfigCodec.actionFromJson(values.getJSONObject(index)));renderScene(id,draft.optString("name"),parsed);}}catch(Exception error){activity.toast("草稿恢复未完成，请重新编辑");}}
    /**
     * Mirrors selected(Spinner) so scene and rule code read execution mode the same way.
     */
    String selected(ExecutionChoice choice){return choice.value();}
    /**
     * Rules have no interval panel, so no optional area is passed.
     */
    ExecutionChoice executionChoice(LinearLayout content,String current){return executionChoice(content,current,null);}
    /**
     * Whenever the mode changes, optionalArea is shown only for "serial", and the hint explains
     * whether actions start together or run top to bottom.
     */
    ExecutionChoice executionChoice(LinearLayout content,String current,View optionalArea){ExecutionChoice mode=new ExecutionChoice(activity,current);field(content,"执行方式",mode);TextView hint=activity.text("",12,NativeActivity.MUTED);content.addView(hint);activity.space(content,12);mode.listen(()->{if(optionalArea!=null)optionalArea.setVisibility(mode.value().equals("serial")?View.VISIBLE:View.GONE);hint.setText(mode.value().equals("parallel")?"独立设备同时开始，实际响应时间可能不同。":"从上到下执行，可调整顺序或添加等待。");});return mode;}
    /**
     * One editable action. action is changed in place and is the object returned by read(). The
     * field references are null whenever render() did not create that control for the current
     * kind.
     */
    private final class ActionRow{final ConfigCodec.Action action;final LinearLayout view;LinearLayout fields;TextView order;Spinner kind;Button entity;Spinner state;EditText temperature,brightness,seconds,message;
        /**
         * The kind spinner exists only for automations; scene rows have no kind control. When the
         * kind changes, readFields() runs first so values already typed are kept on action. The
         * entity is then cleared, since a device, scene or notify target is not valid for another
         * kind. The equality check ignores the spinner's initial callback.
         */
        ActionRow(ConfigCodec.Action source,boolean automation){action=source;view=activity.panel();view.setBackground(activity.shape(Color.WHITE,18));LinearLayout head=activity.row();order=activity.title("动作",14);head.addView(order,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));head.addView(activity.iconButton("⋮","调整此动作",this::showMenu),new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));view.addView(head);if(automation){kind=spinner(Arrays.asList("device","scene","delay","notify"),Arrays.asList("操作设备","运行场景","等待一段时间","手机提醒"),action.kind);view.addView(kind);selection(kind,()->{String selected=selected(kind);if(!selected.equals(action.kind)){readFields();action.kind=selected;action.entity="";render();}});}fields=activity.column();view.addView(fields);render();}
        /**
         * The choice arrives as "0", "1" or "2". The row's index is looked up again when the
         * choice is made, because rows may have changed while the dialog was open. Moving past
         * either end only shows a toast, and removal renumbers the remaining rows.
         */
        void showMenu(){int index=rows.indexOf(this);if(index<0)return;activity.selectionDialog("调整动作 "+(index+1),new String[]{"上移","下移","移除动作"},-1,choice->{int current=rows.indexOf(this);if(Integer.parseInt(choice)==0){if(current>0)reorder(this,-1);else activity.toast("已经是第一个动作");}else if(Integer.parseInt(choice)==1){if(current<rows.size()-1)reorder(this,1);else activity.toast("已经是最后一个动作");}else{rows.remove(this);actions.removeView(view);refreshOrder();}});}
        /**
         * Every reference is reset before rebuilding so readFields() never reads a detached view.
         * delay shows only seconds, scene only the picker, and notify the picker limited to
         * monitored entities plus a message. Otherwise a state spinner is shown, defaulting to
         * on/off while no entity is chosen. Picking an entity resets state by domain: cover →
         * "closed", climate → "off", else "on". It also clears temperature and brightness, with
         * exactBrightness set to -1.
         */
        void render(){fields.removeAllViews();state=null;temperature=brightness=seconds=message=null;entity=null;if(action.kind.equals("delay")){seconds=activity.field("等待秒数，1 至 3600");seconds.setInputType(InputType.TYPE_CLASS_NUMBER);seconds.setText(action.seconds);field(fields,"等待时间（秒）",seconds);return;}entity=activity.button("选择设备",false,()->{});entity.setTextColor(NativeActivity.INK);entity.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);entity.setBackground(activity.ripple(0xFFF3F5F0,12));JSONObject value=model.entities.get(action.entity);entity.setText(value==null?(action.kind.equals("scene")?"选择场景":"选择设备"):value.optString("name"));field(fields,action.kind.equals("scene")?"场景":"设备",entity);entity.setOnClickListener(view->{List<JSONObject> source=action.kind.equals("scene")?model.domain("scene"):action.kind.equals("notify")?sources(false):model.candidates();if(action.kind.equals("notify"))source.removeIf(candidate->!monitored.contains(candidate.optString("entity_id")));chooseEntity(action.kind.equals("scene")?"选择场景":"选择设备",source,selected->{action.entity=selected.optString("entity_id");action.state=selected.optString("domain").equals("cover")?"closed":selected.optString("domain").equals("climate")?"off":"on";action.temperature="";action.brightness="";action.exactBrightness=-1;render();});});if(action.kind.equals("scene"))return;if(action.kind.equals("notify")){message=activity.field("提醒内容");message.setSingleLine(false);message.setMinLines(2);message.setText(action.message);field(fields,"通知消息",message);fields.addView(activity.text("只能选择管理员已经监测的设备。",12,NativeActivity.MUTED));return;}List<String>states=value==null?Arrays.asList("on","off"):model.targetStates(value);state=spinner(states,states.stream().map(item->item.equals("on")?"打开":item.equals("off")?"关闭":DeviceModel.label(item)).collect(Collectors.toList()),action.state);field(fields,"执行动作",state);if(value!=null&&value.optString("domain").equals("climate")){temperature=activity.field("可选；关闭时不会设置温度");temperature.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);temperature.setText(action.temperature);field(fields,"设定温度（°C）",temperature);}if(value!=null&&value.optString("domain").equals("light")){brightness=activity.field("可选，1 至 100");brightness.setInputType(InputType.TYPE_CLASS_NUMBER);brightness.setText(action.brightness);field(fields,"亮度（%）",brightness);}}
        /**
         * Copies only the controls that exist for the current kind; values from other kinds stay
         * on action untouched.
         */
        void readFields(){if(state!=null)action.state=selected(state);if(temperature!=null)action.temperature=temperature.getText().toString().trim();if(brightness!=null)action.brightness=brightness.getText().toString().trim();if(seconds!=null)action.seconds=seconds.getText().toString().trim();if(message!=null)action.message=message.getText().toString().trim();}
        /**
         * Also copies the selected kind, so a row read before any kind change still reports the
         * spinner's value.
         */
        ConfigCodec.Action read(){readFields();if(kind!=null)action.kind=selected(kind);return action;}
    }
    /**
     * Swaps in rows, then re-adds every panel in list order so the views follow the same order
     * that is saved; a move outside the list does nothing.
     */
    void reorder(ActionRow row,int delta){int index=rows.indexOf(row),target=index+delta;if(target<0||target>=rows.size())return;Collections.swap(rows,index,target);actions.removeAllViews();for(ActionRow item:rows)activity.addPanel(actions,item.view);refreshOrder();}
    /**
     * Labels are numbered from 1, so the first row reads "动作 1".
     */
    void refreshOrder(){for(int index=0;index<rows.size();index++)rows.get(index).order.setText("动作 "+(index+1));}
    /**
     * Adds to rows and to the actions view together, keeping both in the same order; actions must
     * already be created by a render method.
     */
    void addAction(ConfigCodec.Action action,boolean automation){ActionRow row=new ActionRow(action,automation);rows.add(row);activity.addPanel(actions,row.view);refreshOrder();}
}
