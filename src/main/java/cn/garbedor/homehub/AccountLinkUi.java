/*
 * Runs a multi-step account-linking flow on the gateway from a bottom sheet. start posts a new
 * flow for the domain, and show renders whatever step the gateway returns: a menu, a form, an
 * abort, a finished entry, or anything else. submit and read post answers or re-fetch the step,
 * and both feed the reply back into show. The field flow holds the open flow id, which show adopts
 * and discard deletes, and it is cleared once the flow ends or is handed off. Each async callback
 * rechecks current so late replies are dropped, and capture lets restore reopen the same flow.
 */
package cn.garbedor.homehub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance tracks one linking session for one domain; owner is the model's user id read at
 * construction and is passed to every sheet check.
 */
final class AccountLinkUi {
    final NativeActivity activity;
    final String domain;
    final String name;
    final Runnable parent;
    final String owner;
    /**
     * The most recent step reply handed to show.
     */
    JSONObject step;
    /**
     * Open flow id on the gateway; while it is empty, submit, read and discard do nothing.
     */
    String flow = "";
    AccountLinkUi(NativeActivity activity,String domain,String name,Runnable parent){
        this.activity=activity;this.domain=domain;this.name=name;this.parent=parent;owner=activity.model.userId();
    }
    /**
     * True only while the activity reports sheet d as current for owner and the model still grants
     * admin, so both conditions are rechecked on every callback.
     */
    boolean current(Dialog d){
        return activity.sheetCurrent(d,owner)&&activity.model.admin();
    }
    /**
     * Needs admin; opens a loading sheet whose back action is cancel, then asks the gateway to
     * open a flow for this domain.
     */
    void start(){
        if(!activity.model.admin())return;
        LinearLayout b=activity.column();
        b.addView(activity.loadingPanel("正在准备品牌授权…"));
        Dialog d=activity.openSheet("关联"+name,b,null,null);
        activity.pageBack(d,this::cancel);
        activity.gateway.post("/api/config/config_entries/flow",
                NativeActivity.json("handler",domain),
                (r,e)->{
            if(!current(d)){
                // The sheet was closed meanwhile: drop the flow the gateway just opened.
                if(r!=null)discard(r.optString("flow_id"));
                return;
            }
            // A failure or empty reply shows a retry panel whose action runs start again, which
            // opens a fresh sheet and a fresh flow.
            if(e!=null||r==null){
                b.removeAllViews();
                b.addView(activity.retryPanel("授权暂未开始",e==null?"返回信息不完整":e,this::start));
                return;
            }
            show(r);
        });
    }
    /**
     * Sends a DELETE for the flow and ignores the result; an empty id sends nothing.
     */
    void discard(String id){
        if(!id.isEmpty())activity.gateway.request(
                "/api/config/config_entries/flow/"+Uri.encode(id),
                null,"DELETE",(r,e)->{});
    }
    /**
     * discard must run before flow is cleared, because it reads the id passed in; clearing first
     * would leave the gateway flow open.
     */
    void cancel(){
        discard(flow);flow="";parent.run();
    }
    /**
     * The supplier reads flow when it is called, not when capture runs, so a saved snapshot
     * carries whatever flow id is current at save time; it yields null if building the JSON fails.
     */
    void capture(){
        activity.editorState=()->{
            try{return new JSONObject().put("kind","brand_account")
                    .put("owner",owner).put("domain",domain)
                    .put("name",name).put("flow",flow);
            }catch(JSONException e){return null;}
        };
    }
    /**
     * An empty saved id means no flow survived, so a new one is started; otherwise the sheet
     * reopens and reads the saved flow's current step.
     */
    void restore(String id){
        flow=id;
        if(flow.isEmpty()){
            start();
            return;
        }
        LinearLayout b=activity.column();
        b.addView(activity.loadingPanel("正在核对授权进度…"));
        Dialog d=activity.openSheet("关联"+name,b,"核对授权进度",
                ()->read(activity.managedDialog()));
        activity.pageBack(d,this::cancel);
        capture();
        read(d);
    }
    /**
     * Known field names get fixed captions; any other name only has underscores turned into
     * spaces, e.g. "api_key" becomes "api key".
     */
    static String label(String s){
        switch(s){
            case "home_ids":return "选择家庭";
            case "renew_devices":return "更新设备列表";
            case "filter_did":return "设备筛选方式";
            case "filter_models":return "按型号筛选";
            case "did_list":return "选择设备";
            case "username":case "account":return "品牌账号";
            case "password":return "品牌密码";
            case "uid":return "巴法私钥 UID";
            case "server_country":return "账号所在区域";
            case "challenge_code":case "captcha":return "验证码";
            case "action":return "接入方式";
            case "host":return "设备地址";
            case "token":return "设备令牌";
            case "conn_mode":return "连接方式";
            case "challenge_channel":return "验证方式";
            case "trans_options":return "使用中文选项";
        }return s.replace('_',' ');
    }
    /**
     * Each selected value is looked up by index in values and the label at that index is used,
     * e.g. a=["b"], values=[a,b], labels=[A,B] gives "B"; selected values not in the list are
     * dropped.
     */
    static String selectedLabels(JSONArray a,List<String> values,List<String> labels){
        List<String> out=new ArrayList<>();
        for(int i=0;i<a.length();i++){
            int j=values.indexOf(a.optString(i));
            if(j>=0)out.add(labels.get(j));
        }return TextUtils.join("、",out);
    }
    /**
     * password, uid and ssecurity must match exactly, while any name containing token counts, so
     * "access_token" is secret too.
     */
    static boolean secret(String n){
        return n.equals("password")||n.equals("uid")||n.contains("token")||n.equals("ssecurity");
    }
    void show(JSONObject s){
        step=s;
        // A reply without flow_id keeps the id already held.
        flow=s.optString("flow_id",flow);
        String type=s.optString("type");
        // The xiaomi_miot user step only asks how to connect; answer it with the account login.
        if(domain.equals("xiaomi_miot")&&type.equals("form")&&s.optString("step_id").equals("user")){
            submit(NativeActivity.json("action","account"));
            return;
        }
        // The flow is finished on the gateway, so flow is cleared before returning to parent,
        // which keeps a later cancel from deleting it.
        if(type.equals("create_entry")){
            flow="";
            activity.gateway.refresh();
            parent.run();
            activity.toast("品牌账号已关联，正在同步设备");
            return;
        }
        LinearLayout b=activity.column();
        b.addView(activity.title("关联"+name,22));
        activity.space(b,8);
        b.addView(activity.text(domain.equals("bemfa")?"输入巴法账号的 UID，即可将喵居设备提供给小度语音。":"使用设备所在的品牌账号授权。密码仅通过安全连接交给家庭网关，不保存到手机草稿。",13,NativeActivity.MUTED));
        activity.space(b,18);
        // The gateway has already ended the flow, so flow is cleared and both the button and back
        // lead to parent.
        if(type.equals("abort")){
            b.addView(activity.text(s.optString("reason").equals("already_configured")?"这个账号已关联，可返回同步账号设备。":"品牌授权已结束（"+s.optString("reason")+"）",14,NativeActivity.MUTED));
            flow="";
            activity.pageBack(activity.openSheet("品牌授权",b,"返回添加设备",parent),parent);
            return;
        }
        // Each option row submits its value as next_step_id; three known values get fixed captions
        // and others go through label.
        if(type.equals("menu")){
            JSONArray o=s.optJSONArray("menu_options");
            if(o!=null)for(int i=0;i<o.length();i++){
                String value=o.optString(i);
                b.addView(activity.settingRow(value.equals("cloud")?"品牌云账号":value.equals("user")?"品牌账号":value.equals("token")?"本地设备令牌":label(value),"选择接入方式",()->submit(NativeActivity.json("next_step_id",value))));
            }
            activity.pageBack(activity.openSheet("选择接入方式",b,null,null),this::cancel);
            return;
        }
        // Any other step type cannot be shown here; the button deletes this flow before opening
        // the gateway's integration page, which then works on its own flow.
        if(!type.equals("form")){
            b.addView(activity.text("此步骤需要厂商网页验证或网关的高级授权界面。完成授权后，返回添加设备同步账号。",14,NativeActivity.MUTED));
            activity.pageBack(activity.openSheet("继续品牌授权",b,"打开授权设置",()->{
                discard(flow);flow="";
                activity.openExternal("/config/integrations/dashboard?add="+
                        Uri.encode(domain));
            }),this::cancel);
            return;
        }
        // LinkedHashMap keeps schema order, so the payload is built in form order and validation
        // stops at the earliest bad field.
        JSONArray schema=s.optJSONArray("data_schema");
        Map<String,EditText> fields=new LinkedHashMap<>();
        Map<String,Switch> switches=new LinkedHashMap<>();
        Map<String,JSONObject> schemas=new LinkedHashMap<>();
        Map<String,JSONArray> selects=new LinkedHashMap<>();
        Map<String,TextView> summaries=new LinkedHashMap<>();
        // Stays true while every field of the form can be shown natively.
        boolean simple=true;
        // Errors are shown as one general warning, not per field.
        JSONObject errors=s.optJSONObject("errors");
        if(errors!=null&&errors.length()>0){
            b.addView(activity.text("授权未通过，请核对账号、区域或验证码。",14,NativeActivity.WARNING));
            activity.space(b,12);
        }
        // Fields are classed in a fixed order: boolean first, then anything with options, then
        // text-like types; anything else marks the form as not simple. Every field is recorded in
        // schemas.
        if(schema!=null)for(int i=0;i<schema.length();i++){
            JSONObject f=schema.optJSONObject(i);
            if(f==null)continue;
            String field=f.optString("name"),kind=f.optString("type");
            schemas.put(field,f);
            JSONObject selector=f.optJSONObject("selector");
            JSONObject select=selector==null?null:selector.optJSONObject("select");
            JSONObject textSelector=selector==null?null:selector.optJSONObject("text");
            boolean multiple=kind.equals("multi_select")||
                    (select!=null&&select.optBoolean("multiple"));
            // Options come from the select selector when there is one, otherwise from the field's
            // own options.
            Object options=select==null?f.opt("options"):select.opt("options");
            if(kind.equals("boolean")||(selector!=null&&selector.has("boolean"))){
                Switch toggle=new Switch(activity);
                toggle.setText(label(field));
                toggle.setMinHeight(activity.dp(56));
                toggle.setChecked(f.optBoolean("default",false));
                b.addView(toggle);
                switches.put(field,toggle);
                continue;
            }
            // Options are read as an object of value to label, or an array whose items are
            // {value,label} objects, [value,label] pairs, or plain values used as both.
            if(options instanceof JSONArray||options instanceof JSONObject){
                List<String> values=new ArrayList<>(),labels=new ArrayList<>();
                if(options instanceof JSONObject){
                    JSONObject o=(JSONObject)options;
                    for(Iterator<String> it=o.keys();it.hasNext();){
                        String value=it.next();values.add(value);labels.add(o.optString(value,value));
                    }
                }else{
                    JSONArray o=(JSONArray)options;
                    for(int j=0;j<o.length();j++){
                        Object item=o.opt(j);
                        if(item instanceof JSONObject){
                            JSONObject oo=(JSONObject)item;
                            values.add(oo.optString("value"));
                            // A missing label falls back to the value just added.
                            labels.add(oo.optString("label",values.get(values.size()-1)));
                        }else if(item instanceof JSONArray){
                            JSONArray oo=(JSONArray)item;
                            values.add(oo.optString(0));labels.add(oo.optString(1));
                        }else{values.add(String.valueOf(item));labels.add(String.valueOf(item));}
                    }
                }
                // An array default is used as it is; a scalar default is kept only if it is one of
                // the values, e.g. "cn" with values [cn,de] gives ["cn"], while "us" gives an
                // empty selection and the placeholder.
                JSONArray current=new JSONArray();
                Object d=f.opt("default");
                if(d instanceof JSONArray)current=(JSONArray)d;
                else if(d!=null&&d!=JSONObject.NULL&&values.contains(String.valueOf(d)))current.put(String.valueOf(d));
                selects.put(field,current);
                TextView value=activity.text(current.length()==0?"点击选择":selectedLabels(current,values,labels),14,NativeActivity.ACCENT);
                summaries.put(field,value);
                LinearLayout row=activity.panel();
                row.addView(activity.title(label(field),14));
                activity.space(row,6);row.addView(value);
                // choose gets the shared selects map and writes the new choice into it, and that
                // map is what the submit button reads.
                row.setOnClickListener(v->choose(field,values,labels,multiple,selects,value));
                activity.addPanel(b,row);continue;
            }
            if(kind.equals("string")||kind.equals("integer")||kind.equals("float")||
                    (selector!=null&&selector.has("text"))){
                b.addView(activity.text(label(field)+(f.optBoolean("required")?" *":""),
                        13,NativeActivity.MUTED));
                EditText e=activity.field(label(field));
                // Secret names or a password text selector get a masked field; integer and float
                // fields get a numeric keyboard that allows a sign and a decimal point.
                if(secret(field)||(textSelector!=null&&
                        textSelector.optString("type").equals("password")))
                    e.setInputType(InputType.TYPE_CLASS_TEXT|
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                else if(kind.equals("integer")||kind.equals("float"))
                    e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Secret fields are never prefilled with their default.
                if(f.has("default")&&!secret(field))e.setText(f.optString("default"));
                b.addView(e);fields.put(field,e);activity.space(b,12);
                continue;
            }
            simple=false;
        }
        // One field that cannot be rendered hands the whole step to the gateway's own screen, with
        // the same discard-then-open action as above.
        if(!simple){
            b.addView(activity.text("此品牌使用高级授权表单，请通过网关授权界面继续。",14,NativeActivity.MUTED));
            activity.pageBack(activity.openSheet("品牌高级授权",b,"打开授权设置",()->{
                discard(flow);flow="";
                activity.openExternal("/config/integrations/dashboard?add="+
                        Uri.encode(domain));
            }),this::cancel);
            return;
        }
        activity.pageBack(activity.openSheet("关联"+name,b,"下一步",()->{
            JSONObject payload=new JSONObject();
            try{
                for(Map.Entry<String,JSONObject> entry:schemas.entrySet()){
                    String key=entry.getKey();JSONObject f=entry.getValue();
                    // Switch values are always sent, checked or not.
                    if(switches.containsKey(key)){
                        payload.put(key,switches.get(key).isChecked());
                        continue;
                    }
                    if(selects.containsKey(key)){
                        JSONArray current=selects.get(key);
                        JSONObject selector=f.optJSONObject("selector");
                        JSONObject select=selector==null?null:selector.optJSONObject("select");
                        boolean multiple=f.optString("type").equals("multi_select")||
                                (select!=null&&select.optBoolean("multiple"));
                        // An empty required selection puts a message in its summary and stops the
                        // whole submit without sending anything.
                        if(f.optBoolean("required")&&current.length()==0){
                            summaries.get(key).setText("请选择至少一项");
                            return;
                        }
                        // Multi-select sends the array; single select sends the first value, or
                        // omits the key when nothing is chosen.
                        if(multiple)payload.put(key,current);
                        else if(current.length()>0)payload.put(key,current.optString(0));
                        continue;
                    }
                    EditText e=fields.get(key);
                    String value=e.getText().toString();
                    Object out=value;
                    // A required field holding only spaces is rejected, while an empty optional
                    // field is left out of the payload.
                    if(f.optBoolean("required")&&value.trim().isEmpty()){
                        e.setError("请填写"+label(key));
                        return;
                    }
                    if(value.isEmpty()&&!f.optBoolean("required"))continue;
                    try{
                        String fieldType=f.optString("type");
                        // Integer.valueOf rejects "3.5" and "1.0", which show the number error; a
                        // float field turns "3.5" into 3.5.
                        if(fieldType.equals("integer"))out=Integer.valueOf(value);
                        else if(fieldType.equals("float"))out=Double.valueOf(value);
                    }catch(NumberFormatException ignored){
                        e.setError("请输入有效数字");
                        return;
                    }
                    payload.put(key,out);
                }
                submit(payload);
            }catch(JSONException e){activity.toast("输入暂未读取，请重试");}
        }),this::cancel);
        // The snapshot supplier is registered once the form sheet is built, so a save from here
        // restores this flow.
        capture();
    }
    void choose(String field,List<String> values,List<String> labels,boolean multiple,
                Map<String,JSONArray> selects,TextView summary){
        Dialog sheet=activity.managedDialog();
        // Clicks are ignored once the form's sheet is no longer current.
        if(!current(sheet))return;
        // The list opens on the current value's index, or -1 when nothing is chosen; the
        // callback's string is parsed as an index and any failure leaves the selection unchanged.
        if(!multiple){
            activity.selectionDialog(label(field),labels.toArray(new String[0]),
                    values.indexOf(selects.get(field).optString(0)),which->{
                try{
                    selects.put(field,new JSONArray().put(values.get(Integer.parseInt(which))));
                    summary.setText(labels.get(Integer.parseInt(which)));
                }catch(Exception ignored){}
            });return;
        }
        // Seeds the checked flags from the current selection by comparing each value with each
        // selected entry.
        boolean[] checked=new boolean[values.size()];
        for(int i=0;i<values.size();i++)for(int j=0;j<selects.get(field).length();j++)
            if(values.get(i).equals(selects.get(field).optString(j)))checked[i]=true;
        AlertDialog d=new AlertDialog.Builder(activity).setTitle(label(field))
                .setMultiChoiceItems(labels.toArray(new String[0]),checked,
                        (dialog,which,on)->checked[which]=on)
                .setNegativeButton("取消",null)
                .setPositiveButton("确定",(dialog,which)->{
                    // The sheet is checked again on confirm, since it may have closed while the
                    // picker was open; the toggles above change only the local array until then.
                    if(!current(sheet))return;
                    JSONArray out=new JSONArray();List<String> text=new ArrayList<>();
                    for(int i=0;i<checked.length;i++)if(checked[i]){
                        out.put(values.get(i));text.add(labels.get(i));
                    }
                    // Clearing every box puts the placeholder back.
                    selects.put(field,out);summary.setText(text.isEmpty()?"点击选择":
                            TextUtils.join("、",text));
                }).create();
        activity.track(d);d.show();
    }
    /**
     * Does nothing without a current sheet or an open flow; otherwise shows a busy state and posts
     * the answers to the flow.
     */
    void submit(JSONObject payload){
        Dialog d=activity.managedDialog();
        if(!current(d)||flow.isEmpty())return;
        activity.sheetState(d,"正在验证品牌授权…",true,null,null);
        activity.gateway.post("/api/config/config_entries/flow/"+Uri.encode(flow),payload,
                (r,e)->{
            if(!current(d))return;
            // After a failure the step may or may not have been applied, so the retry reads the
            // flow's current step instead of posting the answers again.
            if(e!=null||r==null){
                activity.sheetState(d,"授权结果暂未确认，请先核对当前步骤。\n"+
                        (e==null?"":e),
                        false,"核对授权进度",()->read(d));
                return;
            }show(r);
        });
    }
    /**
     * Fetches the flow's current step under the same guards as submit and passes it to show; a
     * failure offers to run read again on the same sheet.
     */
    void read(Dialog sheet){
        if(!current(sheet)||flow.isEmpty())return;
        activity.sheetState(sheet,"正在核对…",true,null,null);
        activity.gateway.get("/api/config/config_entries/flow/"+Uri.encode(flow),
                (r,e)->{
            if(!current(sheet))return;
            if(e!=null||r==null)activity.sheetState(sheet,"授权步骤暂未读取，请稍后重试。",
                    false,"核对授权进度",()->read(sheet));
            else show(r);
        });
    }
}
