/*
 * Lets the player browse the skills the server offers, learn one, reset all learned skills, or
 * switch skill group. The selectable list lives in the GameCacheValue entry NV_SKILLS. onResume
 * starts DownloadSkillsTask when that entry is empty, and the task stores its result there.
 * showSkillListRunner is registered on that entry in onCreate and removed in onDestroy; it copies
 * the value into mSkills and the adapter rows on the UI thread. Learning, resetting and switching
 * groups each run a ProgressAsyncTask that calls the server, hands the returned player to
 * GameClient.updateMe and redraws the four learned-skill slots through loadCurrentSkills.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SelectSkillActivity extends GameActivity implements Refreshable {
/**
 * Bound to this activity; used for the rejection alerts on item click and for the delayed tip
 * toast.
 */
protected ActivityUtil au = new ActivityUtil(this);
/**
 * True from DownloadSkillsTask.onPreExecute until its onPostExecute or onCancelled runs;
 * refreshing() returns it.
 */
public boolean refreshing;
private ListView lvSkillList;
private HeadbarManager headbarManager;
/**
 * Same list object as the cached value, and getListData sorts it in place, so a clicked row
 * position is also the skill's index here.
 */
protected List<WeiDota.Skill> mSkills;
/**
 * Backing rows for the adapter, each map keyed by icon, name, desc and comment; getListData clears
 * and refills it.
 */
private List<Map<String, Object>> skillListViewData
= new ArrayList<Map<String,Object>>();
private SimpleAdapter adapter;
static final int TEXT_SIZE = 10;
static final String NV_SKILLS = "SelectableSkills";
/**
 * Created in onStart only when a player is loaded, so it can still be null when onStop runs.
 */
private Timer delayedToastTimer;
// Registered with the cached skill list in onCreate, deregistered in onDestroy.
private Runnable showSkillListRunner;

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.select_skill);
lvSkillList = (ListView)findViewById(R.id.lvSkillsToSelect);
adapter = new SimpleAdapter(this, skillListViewData, R.layout.listelem,
new String[] {"icon", "name", "desc", "comment" },
new int[] { R.id.icon, R.id.name, R.id.desc, R.id.comment });
// Binds only IconView targets, passing the icon name; returning false for every other view lets
// SimpleAdapter fill the text views itself.
adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
@Override
public boolean setViewValue(View view, Object data,
String textRepresentation) {
boolean ret = false;
if (IconView.class.isInstance(view)) {
((IconView)view).setIcon(textRepresentation);
ret = true;
}
return ret;
}
});
lvSkillList.setAdapter(adapter);
// add some listener and others
lvSkillList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
@Override
public void onItemClick(AdapterView<?> arg0, View arg1, int index,
long arg3) {
// get the selectable skill
if (mSkills == null) return;
// Drops a click on a row whose index is past the end of mSkills.
if (mSkills.size() <= index) return;
final WeiDota.Skill selectSkill = mSkills.get(index);
// get my info
GameClient gc = GameClient.getInstance();
if (gc != null) {
WeiDota.Player me = GameClient.me();
if (me != null) {
// is this skill already learned?
boolean learn_already = false;
for (int i = 0; i < me.skills.size(); ++i) {
if (me.skills.get(i).id.equals(selectSkill.id)) {
learn_already = true;
break;
}
}
// then check the hero level and the number of learned skills
if (learn_already) {
au.showAlert(
"无法学习该技能",
"你的英雄已经拥有技能【" + selectSkill.name + "】");
} else if (me.lv < selectSkill.lvreq) {
au.showAlert("无法学习该技能", "英雄等级不足");
} else if (me.skills.size() >= 4) {
au.showAlert("无法学习该技能", "英雄最多学习4个技能");
} else {
notifySelectSkill(selectSkill);
}
}
}
}
});

showSkillListRunner = new Runnable() {
@Override
public void run() {
// The runner may be invoked off the UI thread, so the list and adapter changes are posted to it.
runOnUiThread(new Runnable() {
@Override
public void run() {
List<WeiDota.Skill> selectableSkills
= (List<WeiDota.Skill>) GameCacheValue.get(NV_SKILLS, List.class).value();
if (selectableSkills != null) {
mSkills = selectableSkills;
listSkills(selectableSkills);
} else {
lvSkillList.removeAllViewsInLayout();
// The rows go too, else the next layout shows them again while clicks find no skill.
skillListViewData.clear();
adapter.notifyDataSetChanged();
mSkills = null;
}
}
});
}
};
GameCacheValue.get(NV_SKILLS, List.class).register(showSkillListRunner);

headbarManager = new HeadbarManager(this);
headbarManager.setTitle("所有技能");
headbarManager.setSubTitle("点击学习新技能");

findViewById(R.id.btnClearAllSkills).setOnClickListener(
new View.OnClickListener() {
@Override
public void onClick(View v) {
notifyClearAllSkills();
}
});

findViewById(R.id.btnChangeSkillGroup).setOnClickListener(
new View.OnClickListener() {
@Override
public void onClick(View v) {
notifyChangeSkillGroup();
}
});
}

/**
 * Asks for confirmation, stating a 1000 gold cost, before offering the group choice; does nothing
 * when no player is loaded.
 */
protected void notifyChangeSkillGroup() {
WeiDota.Player me = GameClient.me();
if (me != null) {
String title = "切换技能组";
String msg = "切换技能组相当于重修技能，将消耗1000金币，确定要切换？";
String positiveBtnText = "确定", negativeBtnText = "取消";
UIHelper.showAlert(
this, title, msg, positiveBtnText, negativeBtnText,
new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
chooseSkillGroup();
}}, null);
}
}

/**
 * Prompts only when a player is loaded and has at least one skill; confirming runs clearAllSkills.
 */
protected void notifyClearAllSkills() {
WeiDota.Player me = GameClient.me();
if (me != null && me.skills.size() != 0) {
String title = "技能重修确认";
String msg = "技能重修将消耗1000金币，确定要重修技能？";
String positiveBtnText = "确定", negativeBtnText = "取消";
UIHelper.showAlert(
this, title, msg, positiveBtnText, negativeBtnText,
new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
clearAllSkills();
}}, null);
}
}

private void chooseSkillGroup() {
final WeiDota.Player me = GameClient.me();
if (me != null) {
final String[] names = new String[] { "技能组1", "技能组2", "技能组3", } ;
ChooseOneDialog.open(
this,
"选择英雄",
names,
new ChooseOneDialog.ChooseOneDialogListener() {
@Override
public void onChoose(String option) {
// The group sent to the server is the option's zero-based position in names, so the second label
// gives sg 1. sg equal to names.length means no label matched; choosing the group already in
// me.skill_group only shows a toast.
int sg = 0;
for(sg = 0;sg < names.length;++sg) {
if(names[sg].equals(option))
break;
}
// no matching group chosen
if(sg == names.length)
return;
if(sg == me.skill_group){
UIHelper.showToast(SelectSkillActivity.this, "你当前已是这个技能组了，不需要切换");
return;
}
changeSkillGroup(sg);
}

@Override
public void onCancel() {
UIHelper.showToast(SelectSkillActivity.this, "啥也没选。。。");
}
});
}
}

private void changeSkillGroup(final int skill_group) {
// On WeiDotaException the background step cancels the task with the error and returns null;
// otherwise onPostExecute stores the returned player and redraws the slots.
new ProgressAsyncTask<Void, Void, WeiDota.Player>(
SelectSkillActivity.this, "正在切换技能，请稍等...") {
@Override
protected WeiDota.Player doInBackground(Void... params) {
WeiDota.Player p = null;
try {
WeiDota weidota = WeiDota.getInstance(getContext());
p = weidota.player_change_skill_group(skill_group);
} catch (WeiDota.WeiDotaException e) {
cancel(e, false);
}
return p;
}
@Override protected void onPostExecute(WeiDota.Player me) {
super.onPostExecute(me);
GameClient.getInstance().updateMe(me);
loadCurrentSkills();
UIHelper.showAlert(getContext(), "切换完成", null);
}
}.execute();
}

private void clearAllSkills() {
new ProgressAsyncTask<Void, Void, WeiDota.Player>(
SelectSkillActivity.this, "正在重修技能，请稍等...") {
@Override
protected WeiDota.Player doInBackground(Void... params) {
WeiDota.Player p = null;
try {
WeiDota weidota = WeiDota.getInstance(getContext());
// Skills are reset by buying the reset item by name through player_buy; the returned player
// replaces the cached one, as in changeSkillGroup.
p = weidota.player_buy("技能重修之书", false);
} catch (WeiDota.WeiDotaException e) {
cancel(e, false);
}
return p;
}
@Override protected void onPostExecute(WeiDota.Player me) {
super.onPostExecute(me);
GameClient.getInstance().updateMe(me);
loadCurrentSkills();
UIHelper.showAlert(getContext(), "重修完成", null);
}
}.execute();
}

protected void loadCurrentSkills() {
IconView ivSkill1 = (IconView)findViewById(R.id.ivSkill1);
IconView ivSkill2 = (IconView)findViewById(R.id.ivSkill2);
IconView ivSkill3 = (IconView)findViewById(R.id.ivSkill3);
IconView ivSkill4 = (IconView)findViewById(R.id.ivSkill4);
// All four slots are cleared first, so a player with fewer skills than before is left with no
// stale icons.
ivSkill1.setIcon(null); ivSkill2.setIcon(null);
ivSkill3.setIcon(null); ivSkill4.setIcon(null);

WeiDota.Player me = GameClient.me();
if (me != null) {
if (me.skills.size() >= 1) {
ivSkill1.setIcon(WeiDota.getSkillIconName(me.skills.get(0).name));
} if (me.skills.size() >= 2) {
ivSkill2.setIcon(WeiDota.getSkillIconName(me.skills.get(1).name));
} if (me.skills.size() >= 3) {
ivSkill3.setIcon(WeiDota.getSkillIconName(me.skills.get(2).name));
} if (me.skills.size() >= 4) {
ivSkill4.setIcon(WeiDota.getSkillIconName(me.skills.get(3).name));
}
TextView currentSkillGroup = (TextView)findViewById(R.id.textView1);

// skill_group is zero-based, so group 0 is shown as 组1.
currentSkillGroup.setText("组" + (me.skill_group + 1));
}
}
private void learnSkill(final String skill_id) {
new ProgressAsyncTask<Void, Void, WeiDota.Player>(
SelectSkillActivity.this, "正在访问服务器...", false) {
@Override
protected WeiDota.Player doInBackground(Void... params) {
WeiDota.Player p = null;
try {
WeiDota weidota = WeiDota.getInstance(getContext());
// Sends only the skill id; the success toast then shows that id, not the skill name.
p = weidota.player_learn_skill(skill_id);
} catch (WeiDota.WeiDotaException e) {
cancel(e, false);
}
return p;
}
@Override protected void onPostExecute(WeiDota.Player me) {
super.onPostExecute(me);
GameClient.getInstance().updateMe(me);
loadCurrentSkills();
UIHelper.showToast(getContext(), "获得了新技能：" + skill_id);
}
}.execute();
}

/**
 * With null skills only the adapter is invalidated and the old rows stay; otherwise the rows are
 * rebuilt from the sorted list first.
 */
protected void listSkills(List<WeiDota.Skill> skills) {
if (skills == null) {
adapter.notifyDataSetInvalidated();
} else {
getListData(skillListViewData, skills);
adapter.notifyDataSetInvalidated();
}
}

protected void notifySelectSkill(final WeiDota.Skill selectSkill) {
CustomDialog.Builder b = new CustomDialog.Builder(this);
b.setTitle("技能【" + selectSkill.name + "】");
b.setMessage("确定要学习该技能吗？");
b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
learnSkill(selectSkill.id);
}});
b.setNegativeButton("取消", null);
UIHelper.showAlert(b);
}

/**
 * Every view built here gets TEXT_SIZE 10; the one-argument overload passes Gravity.NO_GRAVITY.
 */
protected TextView newTextView(String text, int gravity) {
TextView tv = new TextView(this);
tv.setTextSize(TEXT_SIZE);
tv.setText(text);
tv.setGravity(gravity);
return tv;
}

public TextView newTextView(String text) {
return newTextView(text, Gravity.NO_GRAVITY);
}

@Override
protected void onStart() {
super.onStart();
if (!this.isFinishing()) {
WeiDota.Player me = GameClient.me();
if (me != null) {
loadCurrentSkills();
// schedule a delay task to show toast
delayedToastTimer = new Timer();
// Runs once, 5000 ms after onStart, showing one of four tips picked at random; onStop cancels the
// timer if the tip has not yet appeared.
delayedToastTimer.schedule(new TimerTask() {
@Override
public void run() {
runOnUiThread(new Runnable() {
@Override
public void run() {
String[] toasts = new String[] {
"技能有不同的等级限制",
"关注技能的耗魔，确保自己有魔法可以释放",
"每个英雄最多选择4个技能",
"在商店里购买重修之书后可以重新选择技能"
};
Random r = new Random();
au.showToast("技能提示：" + toasts[r.nextInt(toasts.length)] + "。");
}
});
}
}, 5000);
}
}
}

@Override
protected void onStop() {
super.onStop();
if (delayedToastTimer != null) delayedToastTimer.cancel();
}

@Override
protected void onDestroy() {
super.onDestroy();
GameCacheValue.get(NV_SKILLS, List.class).deregister(showSkillListRunner);
}

@Override
protected void onResume() {
super.onResume();
// Downloads only when the cached list is empty, so coming back to this screen reuses the cached
// skills.
if (GameCacheValue.isNull(NV_SKILLS, List.class)) {
refresh();
}
}


public void getListData(List<Map<String, Object>> skillListViewData,
List<WeiDota.Skill> skills) {
skillListViewData.clear();
// local sort
Collections.sort(skills, new Comparator<WeiDota.Skill>(){
@Override
public int compare(WeiDota.Skill lhs, WeiDota.Skill rhs) {
int cp;
if (lhs.lvreq != rhs.lvreq) {
cp = lhs.lvreq - rhs.lvreq;
} else {
cp = lhs.id.compareTo(rhs.id);
}
return cp;
}
});
for (WeiDota.Skill s : skills) {
Map<String, Object> map = new HashMap<String, Object>();
map.put("icon", WeiDota.getSkillIconName(s.name));
map.put("name", s.name);
map.put("desc", s.desc);
String comment = "";

comment += "需要等级" + s.lvreq;
if (s.manacost > 0) comment += "，消耗魔法" + s.manacost;
if (s.cooldown > 0) {
// Whole seconds print without decimals: cooldown 3000 gives 3秒, while 1500 goes through the
// two-decimal format and gives 1.50秒.
String cooldown_str = (s.cooldown % 1000 == 0)
? (s.cooldown / 1000 + "秒")
: String.format("%.2f秒", (double)s.cooldown / 1000.0);
comment += "，冷却时间" + cooldown_str;
}
// Skills with sign set are marked as ultimates in the comment line.
if (s.sign) comment += "， 大招";
map.put("comment", comment);
skillListViewData.add(map);
}
}

@Override
public void refresh() {
new DownloadSkillsTask(this).execute();
}
@Override
public boolean refreshing() {
return refreshing;
}

class DownloadSkillsTask extends ProgressAsyncTask<Void, Void, List<WeiDota.Skill>> {
public DownloadSkillsTask(Context context) {
super(context, "载入技能中...");
}
@Override
protected void onPreExecute() {
super.onPreExecute();
refreshing = true;
}
@Override
protected List<WeiDota.Skill> doInBackground(Void... voids) {
WeiDota weidota = WeiDota.getInstance(getContext());
List<WeiDota.Skill> ret = null;
try {
ret = weidota.list_skills();
} catch(Exception e) {
cancel(e, false);
}
return ret;
}
@Override
protected void onCancelled() {
super.onCancelled();
refreshing = false;
}
@Override
protected void onPostExecute(List<WeiDota.Skill> ret) {
super.onPostExecute(ret);
// Writing the result to NV_SKILLS is what refreshes the list, through the runner registered on
// that entry.
GameCacheValue.set(NV_SKILLS, List.class, ret);
refreshing = false;
}
}
}
