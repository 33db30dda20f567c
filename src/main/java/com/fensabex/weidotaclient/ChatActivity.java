/*
 * Drives the union screen: four tabs for the union ranking, the union hall chat, the member list
 * and the tavern chat, where the hall and the tavern share one chat list view. Requests made
 * through WeiDota run in background tasks, and their results are loaded into views on the main
 * thread. Chat goes through SendChatTask, which either sends a line or only queries, passing the
 * id of the last chat seen. A timer started in onStart and cancelled in onStop calls refresh every
 * four seconds, and refresh picks its work by the current tab. The channel is held in
 * currentUnionid, "0" for the tavern or the loaded union's id, and it decides both where sends go
 * and which static store incoming lines are filed in.
 */
package com.fensabex.weidotaclient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fensabex.util.ChatAdapter;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.MyUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.SavedValues;
import com.fensabex.util.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * As the click, item click, tab change and Refreshable listener at once, the activity routes every
 * button, list row and tab event through onClick, onItemClick and onTabChanged. The timer and the
 * other activities that call refresh reach it through the Refreshable interface.
 */
@SuppressWarnings("deprecation")
public class ChatActivity extends GameActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Refreshable, TabHost.OnTabChangeListener {

    /**
     * GameCache keys for the tavern's chosen server name, the time of the last chat fight and the
     * time of the last show.
     */
    private static final String CV_CHAT_DEFAULT_SERVER = "ChatActivity.ChatServer";
    private static final String CV_CHAT_FIGHT_TIME = "ChatActivity.ChatFightTime";
    private static final String CV_CHAT_SHOW_TIME = "ChatActivity.ShowTime";
    /**
     * Minimum gap between two shows, compared with MyUtil.time() in confirmShowMySelf. The toast
     * divides it by 60, so 300 reads as 5 minutes.
     */
    private static final int MIN_SHOW_INTERVAL = 300;

    protected static final int MIN_CHAT_FIGHT_INTERVAL = 300;

    /**
     * Tags of the four tabs. The current tag is compared against these to decide what refresh,
     * sendText and SendChatTask do, and the tag is saved in SavedValues before a fight so onStart
     * can come back to it.
     */
    public static final String TAB_UNIONS = "AllUnions";
    public static final String TAB_UNION_HALL = "UnionHall";
    public static final String TAB_UNION_MEMBERS = "UnionMembers";
    public static final String TAB_WINE_SHOP = "WineShop";
    /**
     * GameCacheValue key for the last fetched union list, so reopening the ranking tab can draw it
     * without a request.
     */
    static final String NV_UNIONS = "UnionInfos";

    /**
     * Seconds value taken from the loaded union. loadCurrentUnion compares its UTC+8 day with
     * today's to hide or show the reward layout.
     */
    private int GDRT;

    private TabHost tabHost;
    private TabHost.TabSpec unionsTab;
    private TabHost.TabSpec unionMembertab; /*工会成员*/
    private TabHost.TabSpec unionHallTab; /*工会大厅*/
    private TabHost.TabSpec wineshopTab;

    private HeadbarManager headbarManager;
    private EditText etSpeak;
    private Button btnSend;
    private ImageView expression;
    private ListView chatListView;
    private TextView tvChatStatus;
    /**
     * Made in onStart and cancelled and dropped in onStop, so a new timer is built each time the
     * screen comes back.
     */
    private Timer refreshTimer;

    /**
     * Shows the server the chat targets. SendChatTask sends its text as the server parameter, and
     * the fight lookups in onClickChat use it too.
     */
    private Button serverButton;


    /*
     * 从本次游戏开始到目前玩家收听过的真实聊天内容保存在这里
     */
    private static List<Map<String, Object>> chatData = new LinkedList<Map<String, Object>>();
    /**
     * Per-channel stores, each capped at 100 entries by appendChat. onTabChanged copies one of
     * them into chatData, which is the list on screen. Being static, they outlive this activity
     * instance.
     */
    private static List<Map<String, Object>> tavernChatData = new LinkedList<Map<String, Object>>();
    private static List<Map<String, Object>> unionchatData = new LinkedList<Map<String, Object>>();
    /**
     * Ids of the last chat received in the tavern and in the union hall. Each is sent as
     * after_cid, so a query asks only for newer lines. Being static, they persist across activity
     * instances.
     */
    private static int chatLoadedLastCid;
    private static int unionChatLastCid;
    public String currentUnionid; /*当前聊天所属公会ID，"0"表示酒馆*/
    /**
     * Last union list loaded. onClickUnion indexes it by row position, so it must match
     * unionsListViewData row for row, which loadUnions keeps by filling both from the same list.
     */
    private List<WeiDota.UnionInfo> currentUnions;
    /**
     * Null until loadCurrentUnion or loadUnionMembers fills it. The hall refresh, sendText,
     * delete, contribute and rename all check it before acting.
     */
    private WeiDota.UnionInfo currentUnionInfo; /*当前公会*/
    /**
     * Members from the last member-list answer. onClickUnionMember indexes it by row, and refresh
     * reloads it only when it is null or a wait is asked for.
     */
    private List<WeiDota.UnionMember> unionMembers;
    /**
     * Bound once to the static chatData list. Tab switches refill that list in place rather than
     * swapping the adapter.
     */
    ChatAdapter chatAdapter;
    ChatAdapter unionChatAdapter;
    /**
     * Holds whichever popup was built last, the kill ranking or the face grid, so their click
     * handlers can dismiss it.
     */
    private Dialog popupDialog;
    /**
     * The one pending chat send or query. sendText and loadChatPeriodically replace it while
     * holding the activity's lock.
     */
    SendChatTask chatTask;
    /**
     * Chat message types. sendInputText turns any type below 10 into SYS on a dev machine and
     * PLAYER otherwise, while 10 or more goes out unchanged. Fight results use SYS_Fight, and a
     * show uses 5.
     */
    private final int PLAYER = 0;
    private final int SYS = 2;
    private final int SYS_SHOW = 3;
    private final int SYS_Fight = 4;
    /**
     * Ranking filled by showKillRanking's background step. The dialog is built from the task's
     * result.
     */
    private List<WeiDota.KillRankEntry> killList;

    private SimpleAdapter unionsListViewAdapter;
    private SimpleAdapter unionMembersListViewAdapter;
    /**
     * Row maps for the two SimpleAdapters. Loaders clear and refill these same list objects and
     * then invalidate the adapter, so the adapters never need new lists.
     */
    private List<Map<String, Object>> unionsListViewData = new Vector<Map<String, Object>>(10);
    private List<Map<String, Object>> unionMembersListViewData = new Vector<Map<String, Object>>(10);
    private ListView unionsListView;
    private ListView unionMembersListView;
    /**
     * Each reload assigns a new task here, so the fields hold the last union-list and
     * current-union loads.
     */
    private ProgressAsyncTask<Void, Void, List<WeiDota.UnionInfo>> reloadUnionsTask;
    private ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo> reloadCurrentUnionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The union layout holds all four tab contents, the head bar and the chat controls.
        setContentView(R.layout.union);

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The hall and tavern tabs both use R.id.wineshopTab as content, so they share one chat
        // list, input box and send button. onTabChanged swaps the data and shows or hides the
        // union header.
        unionsTab = tabHost.newTabSpec(TAB_UNIONS).setIndicator("排名").setContent(R.id.unionsTab);
        tabHost.addTab(unionsTab);

        unionHallTab = tabHost.newTabSpec(TAB_UNION_HALL).setIndicator("大厅").setContent(R.id.wineshopTab);
        tabHost.addTab(unionHallTab);

        unionMembertab = tabHost.newTabSpec(TAB_UNION_MEMBERS).setIndicator("会员").setContent(R.id.unionMembersTab);
        tabHost.addTab(unionMembertab);

        wineshopTab = tabHost.newTabSpec(TAB_WINE_SHOP).setIndicator("酒馆").setContent(R.id.wineshopTab);
        tabHost.addTab(wineshopTab);

        // The listener is registered after all four tabs are added. Adding the first tab makes the
        // ranking tab current without calling onTabChanged.
        tabHost.setOnTabChangedListener(this);

        headbarManager = new HeadbarManager(this);
        headbarManager.setTitle("公会系统");
        headbarManager.setSubTitle("终于找到组织了");

        etSpeak = (EditText) findViewById(R.id.etSpeak);
        chatListView = (ListView) findViewById(R.id.chatListView);
        btnSend = (Button) findViewById(R.id.btnSend);

        expression = (ImageView) findViewById(R.id.expressionFace);
        tvChatStatus = (TextView) findViewById(R.id.tvChatStatus);

        btnSend.setOnClickListener(this);
        expression.setOnClickListener(this);
        ((Button) findViewById(R.id.btnKilling)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnReward)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnCreateUnion)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnUpdateAnnounce)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnChangeName)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnDeleteUnion)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnContribute1)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnContribute2)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnContribute3)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnContribute4)).setOnClickListener(this);

        // chatData is the list the adapter draws. Stacking from the bottom with normal transcript
        // mode keeps the newest lines at the foot and scrolls there when the user is already at
        // the end.
        chatAdapter = new ChatAdapter(chatData, this);
        chatListView.setAdapter(chatAdapter);
        chatListView.setStackFromBottom(true);
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatListView.setOnItemClickListener(this);

        ((Button) findViewById(R.id.btnChatShowSelf)).setOnClickListener(this);

        ((Button) findViewById(R.id.returnButton)).setOnClickListener(this);
        serverButton = (Button) findViewById(R.id.btnChatServer);
        serverButton.setOnClickListener(this);

        // The tavern server is the one last picked in reChooseGameServer. With no saved name, it
        // falls back to GameClient's current game server.
        String defaultServer = GameCache.instance().getString(CV_CHAT_DEFAULT_SERVER);
        if (defaultServer!=null && defaultServer.length()!=0) {
            serverButton.setText(defaultServer);
        } else {
            WeiDota.GameServerInfo serverInfo = GameClient.getInstance().getGameServer();
            serverButton.setText(serverInfo.name);
        }

        // Green text until a request fails.
        setChatStatus("欢迎来到聊天室！正在载入聊天内容...", true);
        /*以下是公会列表信息显示*/
        unionsListViewAdapter = new SimpleAdapter(this, unionsListViewData,
                R.layout.union_item,
                new String[] {"UnionIcon", "UnionName", "UnionLv", "UnionMemberCount", "UnionPre"},
                new int[] {R.id.UnionIcon,R.id.UnionName,R.id.UnionLv,R.id.UnionMemberCount,R.id.UnionPre});
        // loadUnions stores a Pair of text and colour for the member count. The binder from
        // UIHelper is set to bind these row maps.
        unionsListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
        unionsListView = (ListView) findViewById(R.id.allUnions);
        unionsListView.setAdapter(unionsListViewAdapter);
        unionsListView.setOnItemClickListener(this);

        /*以下是公会成员信息显示*/
        unionMembersListViewAdapter = new SimpleAdapter(this, unionMembersListViewData,
                R.layout.union_member,
                new String[] {"UnionMemberIcon", "UnionMemberName", "UnionMemberLv", "UnionMemberHonor"},
                new int[] {R.id.UnionMemberIcon, R.id.UnionMemberName, R.id.UnionMemberLv, R.id.UnionMemberHonor});
        unionMembersListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
        unionMembersListView = (ListView) findViewById(R.id.unionMembers);
        unionMembersListView.setAdapter(unionMembersListViewAdapter);
        // Both union lists report taps to onItemClick, which tells them apart by the AdapterView
        // passed in.
        unionMembersListView.setOnItemClickListener(this);

        // The activity starts on the tavern channel until a union is loaded in the hall.
        currentUnionid = "0";

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing is set up while the activity is closing or no player is loaded.
        if (isFinishing() || GameClient.me() == null) return;
        {
        	// Each tab indicator is set to a height of 50 as a raw layout value in pixels.
        	int count = tabHost.getTabWidget().getChildCount(); 
        	for (int i=0;i<count;i++) 
        	{ 
        		View view = tabHost.getTabWidget().getChildTabViewAt(i); 
        		view.getLayoutParams().height = 50; 
        	}
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // This runs every 4000 ms after a 4000 ms delay. The work is posted to the main thread
            // because it touches views and starts AsyncTasks. Only the two chat tabs poll, the hall
            // once its union has loaded: until then only opening the tab asks for the union.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // refreshing() returns false, so this guard never stops a tick.
                            if(!refreshing()) {
                            	if (tabHost.getCurrentTabTag()== TAB_UNION_HALL && currentUnionInfo != null) {
                                    refresh(false);
                            	}
                            	else if (tabHost.getCurrentTabTag()== TAB_WINE_SHOP) {
                                    refresh(false);
                            	}
                            }
                        }
                    });
                }
            }, 4000, 4000);
        }
        
        // UnionCurrentTab is saved just before a fight is started from a chat name. Coming back
        // from a hall fight reopens the hall, where the result is posted once the union is known.
        // In every other case, the pending result is posted here and the tavern opens. It goes out
        // before the tab switch, on whatever channel currentUnionid holds at that moment, and is
        // cleared so it is posted only once.
        if (!SavedValues.instance().getString("UnionCurrentTab").equals(TAB_UNION_HALL)) {
            String fightResult = GlobalValue.getChatFightResult();
        	if (fightResult != null) {
                sendFightResult(fightResult);
                GlobalValue.setChatFightResult(null);
            }
            tabHost.setCurrentTabByTag(TAB_WINE_SHOP);
        } else {
            tabHost.setCurrentTabByTag(TAB_UNION_HALL);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the polling stops here. Tasks already started run on.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * The cursor is stored for the channel currentUnionid names now. SendChatTask calls this only
     * when that channel equals the task's own, so the cursor and the lines match.
     */
    public void loadChatSendResult(WeiDota.ChatSendResult sr) {
        if (currentUnionid.equals("0"))
            this.chatLoadedLastCid = sr.last_cid;
        else
        	this.unionChatLastCid = sr.last_cid;
        // reverse changes sr.recent itself, so the entries are appended in the opposite order from
        // how they arrived: [c, b, a] is appended as a, b, c.
        Collections.reverse(sr.recent);
        for (WeiDota.ChatEntry ce : sr.recent) {
            // Lines that are blank after trimming are skipped, but the cursor set above already
            // counts them as read.
            if ("".equals(ce.said.trim())) continue;
            this.appendChat(ce.name, ce.icon, ce.said, ce.msg_type, ce.mark);
        }
        // One notify after the whole batch redraws the list once.
        this.chatAdapter.notifyDataSetChanged();
    }

    private void setChatStatus(String status, boolean good) {
        // The status line is green for good news and red for failures.
        tvChatStatus.setText(status);
        tvChatStatus.setTextColor(good ? Color.GREEN : Color.RED);
    }

    /**
     * Each line becomes one map with five keys. It goes into the store of the current channel and
     * into chatData. Each list drops its oldest entry once it passes 100, so the 101st add removes
     * index 0.
     */
    private void appendChat(String name, String icon, String said, int msg_type, int mark) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("icon", icon);
        map.put("said", said);
        map.put("msg_type", msg_type);
        map.put("mark", mark);
        // The same map object goes into both lists, so the store and the visible list share
        // entries.
        if (currentUnionid.equals("0"))
        {
            this.tavernChatData.add(map);
            if (this.tavernChatData.size() > 100)
                this.tavernChatData.remove(0);
        }
        else
        {
        	this.unionchatData.add(map);
        	if (this.unionchatData.size() > 100)
        		this.unionchatData.remove(0);
        }
        
        this.chatData.add(map);
        if (this.chatData.size() > 100)
            this.chatData.remove(0);
    }

    /*
     * 点击按钮的触发事件
     */
	public void onClick(View v) {
        // One builder is made per click, and only the confirm cases use it. Each paid or
        // destructive action asks first and runs its request from the positive button.
        CustomDialog.Builder alert = new CustomDialog.Builder(this);
        switch (v.getId()) {
        case R.id.returnButton: { // 返回按钮
            finish();
            break;
        }
        case R.id.btnCreateUnion: { 
            alert.setTitle("创建公会");
            alert.setMessage("创建公会将花费1000万金币，公会初始获得1000点经验。你将成为会长并获得1000点贡献度。");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        			// The union name is read from the field when the user confirms, not when the
        			// dialog opens.
        			createUnion(((EditText) findViewById(R.id.unionName)).getText().toString());
                }
            });
            alert.setNegativeButton("取消", null);
            UIHelper.showAlert(alert);
            break;
        }
        case R.id.btnUpdateAnnounce: {
            alert.setTitle("发布公告");
            alert.setMessage("发布公告将花费1万金币，并将替换旧有的公告，公告最长100个字。");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        			// Read at confirm time, like the union name above.
        			String announce = ((EditText) findViewById(R.id.etUnionAnnounce)).getText().toString();
        			updateUnionAnnounce(announce);
                }
            });
            alert.setNegativeButton("取消", null);
            UIHelper.showAlert(alert);
            break;
        }
        case R.id.btnChangeName: {
            alert.setTitle("公会改名");
            alert.setMessage("只有会长才能改名，改公会名将消耗会长10000积分。");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
        			// The new name is taken from etUnionAnnounce, the same field the announcement
        			// is typed into.
        			String newName = ((EditText) findViewById(R.id.etUnionAnnounce)).getText().toString();
        			changeUnionName(newName);
                }
            });
            alert.setNegativeButton("取消", null);
            UIHelper.showAlert(alert);
            break;

        }
        case R.id.btnDeleteUnion: {
            // Until the union has loaded, the button does nothing, as the contribute buttons.
            if (currentUnionInfo == null) break;
            WeiDota weidota = WeiDota.getInstance(this);
            // The creator is offered delete and everyone else exit, which matches the label
            // loadUnionMembers puts on this button.
            if (weidota.getPid().equals(currentUnionInfo.createrPid)) {
                alert.setTitle("删除公会");
                alert.setMessage("当公会会员只剩你一个时，你可以删除公会。确认删除吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteUnion();
                    }
                });
            } else {
                alert.setTitle("退出公会");
                alert.setMessage("退出公会后，你的贡献度将清零，确认退出吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitUnion();
                    }
                });
            }
            alert.setNegativeButton("取消", null);
            UIHelper.showAlert(alert);
            break;

        }
        case R.id.btnContribute1:
        case R.id.btnContribute2:
        case R.id.btnContribute3:
        case R.id.btnContribute4: {
            if (currentUnionInfo != null) {
            	// The multipliers give 10000, 100000, 1000000 and 10000000 gold for the four
            	// buttons.
            	int gold = 10000;
                if (v.getId() == R.id.btnContribute1) {
                	gold *= 1;
                } else if (v.getId() == R.id.btnContribute2) {
                	gold *= 10;
                } else if (v.getId() == R.id.btnContribute3) {
                	gold *= 100;
                } else if (v.getId() == R.id.btnContribute4) {
                	gold *= 1000;
                }
                // The amount is copied to a final local so the dialog callback can use it, and
                // contributeUnion takes the same amount off the local gold.
                final int fgold = gold;
                alert.setTitle("贡献金币");
                alert.setMessage("贡献金币将会增加公会的经验点，同时也增加你的贡献度，当你的贡献度超过会长50%后，你将自动成为会长。你要贡献" + gold + "金币吗？");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // currentUnionInfo is read again when the user confirms, not when the
                        // dialog opens.
                        contributeUnion(currentUnionInfo.unionid, fgold);
                    }
                });
                alert.setNegativeButton("取消", null);
                UIHelper.showAlert(alert);
            }
            break;

        }
        case R.id.expressionFace: {
        	// The face grid is rebuilt on each open, so the level check for the higher faces runs
        	// again each time.
        	createExpressionDialog();
            break;
        }
        case R.id.btnChatServer: {
            // Picking a server changes only the tavern's target. The hall always resets the button
            // to the game server.
            reChooseGameServer();
            break;
        }
        case R.id.btnReward: {
        	getUnionReward();
            break;
        }
        case R.id.btnKilling: {

        	showKillRanking();
            break;
        }
        case R.id.btnChatShowSelf: {
            confirmShowMySelf();
            break;
        }
        case R.id.btnSend: {
            // PLAYER is below 10, so sendInputText chooses the real type.
            sendInputText(PLAYER);
            break;
        }
        }
	}
	
    /**
     * Last show time, or whatever GameCache.getInt gives for a missing key.
     */
    private int getShowTime() {
        return GameCache.instance().getInt(CV_CHAT_SHOW_TIME);
    }

    private void confirmShowMySelf() {
        // Allowed only once the stored show time plus 300 is below MyUtil.time(): a show stored at
        // 1000 blocks until the clock passes 1300.
        if (getShowTime() + MIN_SHOW_INTERVAL < MyUtil.time()) {
            CustomDialog.Builder alert = new CustomDialog.Builder(this);
            alert.setTitle("发送确认");
            alert.setMessage("“秀”会将自己的详细信息发送到聊天室。\n为了他人的感受，请不要刷屏。\n\n确定要秀吗？");
            alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ChatActivity.this.showMySelf();
                }
            });
            alert.setNegativeButton("取消", null);
            UIHelper.showAlert(alert);
        } else {
            UIHelper.showToast(this, "每" + (MIN_SHOW_INTERVAL / 60) + "分钟最多秀一次");
        }
    }

    private void showMySelf() {
        WeiDota.Player me = GameClient.me();
        if (me == null) return;
        // Sent through sendText directly, so type 5 goes out unchanged. Empty text or the hall
        // before its union has loaded sends nothing.
        sendText(GameClient.describePlayer(me, false), 5);
        // The time of the show, which confirmShowMySelf checks.
        GameCache.instance().set(CV_CHAT_SHOW_TIME, MyUtil.time());
    }

    /**
     * Sends the input box's text, then blocks the send and face buttons for a cooldown that runs
     * even if sendText sent nothing.
     */
    private void sendInputText(int msg_type) {
        WeiDota.Player me = GameClient.me();
        if (me == null) return;
        // Both buttons are disabled before the send, so neither can be used again until
        // onPostExecute re-enables them.
        btnSend.setEnabled(false);
        expression.setEnabled(false);
        String said = etSpeak.getText().toString();
        if (msg_type < 10) {
        	if (GameClient.isDevMachine(this)) {
        		msg_type = SYS;
        	} else {
        		msg_type = PLAYER;
        	}
        }
        // sendText clears the input box only once a task has started.
        sendText(said, msg_type);
        // Level 30 and above waits 3 seconds, lower levels wait 10, for example 10 for a level 29
        // player.
        final int waitTime = (me.lv >= 30 ? 3 : 10);
        new AsyncTask<Void, Integer, Void>() {
            protected int leftWaitTime;

            @Override
            protected void onPreExecute() {
                btnSend.setEnabled(false);
                expression.setEnabled(false);
                // The counter restarts from waitTime for each new task, because every call builds
                // its own task.
                leftWaitTime = waitTime;
            }

            @Override
            protected Void doInBackground(Void... params) {
                publishProgress(leftWaitTime);
                // One tick per second. Progress is published, but onProgressUpdate does nothing
                // with it.
                while (leftWaitTime > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupted sleep still counts down, so the wait can end early but
                        // never hangs.
                        e.printStackTrace();
                    }
                    leftWaitTime -= 1;
                    publishProgress(leftWaitTime);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... args) {
            }

            @Override
            protected void onPostExecute(Void result) {
                // Back on the main thread, both buttons come back.
                btnSend.setEnabled(true);
                expression.setEnabled(true);
            }
        }.execute();
    }

    private void showKillRanking() {
        // The ranking is fetched in the background behind a wait message and shown as a dialog.
        new ProgressAsyncTask<Void, Void, List<WeiDota.KillRankEntry>>(this, "载入排行榜中...") {
            @Override
            protected List<WeiDota.KillRankEntry> doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                // An empty list is set first, then replaced by the server's answer.
                killList = new Vector<WeiDota.KillRankEntry>();
                try {
                    killList = weidota.get_killings();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return killList;
            }

            @Override
            protected void onPostExecute(List<WeiDota.KillRankEntry> killList) {
                super.onPostExecute(killList);
                // The dialog loop calls size() on the list, so it needs a non-null list.
                createKillRankingDialog(killList);
            }
        }.execute();
    }

    /**
     * Builds a table in code: a header row, then one row per entry with rank, hero icon, server
     * and hero name, and kill count. Tapping a row opens the chat fight menu for that name and
     * closes the popup.
     */
    private void createKillRankingDialog(final List<WeiDota.KillRankEntry> entries) {
        popupDialog =new Dialog(this);
        popupDialog.setTitle("杀戮榜");

        TableLayout rankingTable = new TableLayout(getBaseContext());

        final int ROW_PAD = 2;
        TableRow row = new TableRow(this);
        row.setPadding(ROW_PAD, ROW_PAD, ROW_PAD, ROW_PAD);
        rankingTable.addView(row);
        TextView tv = new TextView(this);
        // The empty header sits over the rank column.
        tv.setText("");
        tv.setPadding(0, 0, 10, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("头像");
        tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
        tv.setPadding(10, 0, 10, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("名字");
        tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
        tv.setPadding(10, 0, 10, 0);
        tv.setGravity(Gravity.NO_GRAVITY);
        row.addView(tv);
        // Column 2 is the name column. The later call makes it stretchable, so the name takes the
        // spare width.
        rankingTable.setColumnStretchable(2, false);
        tv = new TextView(this);
        tv.setText("杀戮");
        tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
        tv.setPadding(0, 0, 10, 0);
        row.addView(tv);
        rankingTable.setColumnStretchable(2, true);

        for (int i = 0; i < entries.size(); i++) {
        	final WeiDota.KillRankEntry entry = entries.get(i);
            row = new TableRow(this);
            // Row ids are the 1-based ranks.
            row.setId(i+1);
        	row.setPadding(ROW_PAD, ROW_PAD, ROW_PAD, ROW_PAD);
            rankingTable.addView(row);
            row.setOnClickListener(this);

            // This listener replaces the activity listener set just before, so taps go to
            // onClickChat and not to onClick.
            row.setOnClickListener(new View.OnClickListener() {
            	
                @Override
                public void onClick(View v) {
                    // Same 【server】hero form as the shown name. onClickChat passes it to
                    // player_name_to_pid together with the tavern server.
                    String name = "【" + entry.server_name + "】" + entry.hero_name;
                    onClickChat(name);
                    popupDialog.dismiss();
                }
            });

            TextView rankLabel = new TextView(this);
            // Ranks are 1-based, so index 0 shows 1.
            rankLabel.setText("" + (i + 1));
            rankLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.phb));
            rankLabel.setGravity(Gravity.CENTER);
            rankLabel.setTextSize(12);
            rankLabel.setPadding(0, 0, 0, 0);

            HeroIconView heroIconView = new HeroIconView(this, entry.hero_icon);
            heroIconView.setLayoutParams(new TableRow.LayoutParams(UIHelper.getPixels(this, 25), UIHelper.getPixels(this, 25)));
            if (entry.mark > 0) {
                // For mark above 0, each colour channel is multiplied by 0x40/0xff, about a
                // quarter, with nothing added, which darkens the icon.
                heroIconView.setColorFilter(new LightingColorFilter(0xff404040, 0xff000000));
            }

            TextView heroNameTextView = new TextView(this);
            heroNameTextView.setText("【" + entry.server_name + "】" + entry.hero_name);
            heroNameTextView.setTextColor(Color.WHITE);
            // White by default. Type 1 is red, 2 cyan and 3 blue, and any other value stays white.
            if (entry.type ==1) heroNameTextView.setTextColor(Color.RED);
            if (entry.type ==2) heroNameTextView.setTextColor(Color.CYAN);
            if (entry.type ==3) heroNameTextView.setTextColor(Color.BLUE);
            
            heroNameTextView.setGravity(Gravity.LEFT);
            heroNameTextView.setPadding(10, 0, 10, 0);

            row.addView(rankLabel);
            row.addView(heroIconView);
            row.addView(heroNameTextView);

            TextView killText = new TextView(this);
            killText.setText(Integer.toString(entry.total_killed));
            row.addView(killText);
        }
        popupDialog.setContentView(rankingTable);
        popupDialog.show();
    }
    /**
     * Opens a six-column grid of 121 faces. Picking one sends the typed text first, then sends the
     * face's four-character code as a separate line.
     */
    private void createExpressionDialog(){

        popupDialog =new Dialog(this);
        GridView gridView = createGridView();
        popupDialog.setContentView(gridView);
        popupDialog.setTitle("默认表情");
        popupDialog.show();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A locked face is a blank cell (id 0) and sends nothing.
                if (imageIds[position%imageIds.length] == 0) return;
                // Positions run from 0 to 120, the same range as imageIds, so the modulo keeps the
                // index unchanged.
                Bitmap mBitmap =  BitmapFactory.decodeResource(getResources(), imageIds[position%imageIds.length]);
                ImageSpan imageSpan = new ImageSpan(ChatActivity.this,mBitmap);
                String str = null;
                // Codes are padded to three digits: 7 gives f007, 42 gives f042 and 115 gives
                // f115. The span therefore always covers characters 0 to 4.
                if(position<10)
                {
                    str = "f00"+position;
                }else if(position<100)
                {
                    str = "f0"+position;
                }else
                {
                    str = "f"+position;
                }
                // Sends whatever is in the input box as a normal line before the face code is put
                // there.
                sendInputText(PLAYER);
                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The box is empty again unless the send above returned early, in which case the
                // code is added after the leftover text.
                etSpeak.append(spannableString);
                popupDialog.dismiss();
                // Type 10 is not below 10, so sendInputText keeps it rather than mapping it to
                // PLAYER or SYS. It also starts a fresh cooldown.
                sendInputText(10);
            }
        });        
    }
    private int image_length= 121;
    /**
     * One slot per face, indexed by face number. A slot whose drawable is not found, or one above
     * 107 for players not past level 250, keeps the default 0.
     */
    private int[] imageIds = new int[image_length];
    /**
     * Resolves each face's drawable id by reflection on R.drawable fields named by padded number,
     * then puts the grid in a SimpleAdapter.
     */
    private GridView createGridView( ) {

        GridView view = new GridView(this);
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        for(int index=0;index<image_length;index++)
        {
            try {
                if(index<10)
                {
                    // getDeclaredField(...).get(null) reads the static int id. Its string form is
                    // parsed back to an int.
                    imageIds[index]  =Integer.parseInt(R.drawable.class.getDeclaredField("f00"+index).get(null).toString());
                }else if(index<100)
                {
                    imageIds[index] =Integer.parseInt(R.drawable.class.getDeclaredField("f0"+index).get(null).toString());
                }else
                {
                    // 编号108及以上的表情需要等级超过250才能使用
                	if (index < 108) {
                		imageIds[index] =Integer.parseInt(R.drawable.class.getDeclaredField("f"+index).get(null).toString());
                	} else if (GameClient.me().lv > 250) {
                		imageIds[index] =Integer.parseInt(R.drawable.class.getDeclaredField("f"+index).get(null).toString());
                	}
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            Map<String, Object> listItem = new HashMap<String, Object>();
            // The map key "image" binds to R.id.image in the cell layout.
            listItem.put("image", imageIds[index]);
            listItems.add(listItem);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
                R.layout.team_layout_single_expression_cell, new String[] { "image" },
                new int[] { R.id.image });
        view.setAdapter(simpleAdapter);
        // 121 cells in 6 columns give 20 full rows plus one row with a single cell.
        view.setNumColumns(6);
        view.setBackgroundColor(Color.rgb(214, 211, 214));
        view.setHorizontalSpacing(1);
        view.setVerticalSpacing(1);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void sendFightResult(String fightResult) {
        // Fight results use type 4, passed to sendText without the below-10 mapping.
        sendText(fightResult, SYS_Fight);
    }

    /**
     * An empty string returns without sending anything. The lock is the activity itself, the same
     * monitor loadChatPeriodically uses, so the two never replace chatTask at the same time.
     */
    private void sendText(String said, int msg_type) {
        if (said.equals("")) return;
        // Nor does anything go out in the hall before its union has loaded: the channel is still
        // the tavern's.
        if (currentUnionInfo == null && TAB_UNION_HALL.equals(tabHost.getCurrentTabTag())) return;
        synchronized (this) {
            // Only a pending send whose request has begun is cancelled, and cancel(false) does not
            // interrupt it: the new send's answer covers its own. One not yet begun is left to go
            // out, and a pending plain query is left to finish while the new send starts.
            if (chatTask != null && chatTask.started && chatTask.isSendingChat() && !chatTask.isCancelled() && chatTask.getStatus() != AsyncTask.Status.FINISHED) {
                chatTask.cancel(false);
            }
            // With no player loaded, the line still goes out under a placeholder name and an empty
            // icon.
            WeiDota.Player me = GameClient.me();
            String name = (me != null ? me.name : "？？？？");
            String icon = (me != null ? me.icon : "");
            // Tavern sends carry the tavern cursor and hall sends the union cursor, the same
            // after_cid a query on that channel would pass.
            if (currentUnionid.equals("0"))
            	chatTask = new SendChatTask(name, icon, said, msg_type, chatLoadedLastCid);
            else
            	chatTask = new SendChatTask(name, icon, said, msg_type, unionChatLastCid);
            	
            chatTask.execute();
            // The box is cleared only here, after a task has started.
            etSpeak.setText("");
        }
    }

    /**
     * One request, either a send when said is not blank or a query. It captures the channel and
     * server when it is built and files the answer only if both are still current.
     */
    class SendChatTask extends AsyncTask<Void, Void, WeiDota.ChatSendResult> {
        private String name;
        private String icon;
        private String said;
        private int msg_type;
        private int after_cid;
        // The channel the task is made for, the tavern of a server ("0") or a union's hall: its
        // answer is filed only while that channel is still on screen.
        private String unionid = currentUnionid, server = serverButton.getText().toString();
        /**
         * Set on the worker thread and read by sendText on the main thread, hence volatile.
         */
        private volatile boolean started;

        /**
         * The failure is kept here for onCancelled to report.
         */
        private Exception cancellingException;

        public SendChatTask(String name, String icon, String said, int msg_type, int after_cid) {
            this.name = name;
            this.icon = icon;
            this.said = said;
            this.msg_type = msg_type;
            this.after_cid = after_cid;
        }

        /**
         * Query-only constructor: said stays null, so isSendingChat is false.
         */
        public SendChatTask(int after_cid) {
            this.after_cid = after_cid;
        }

        public boolean isSendingChat() {
            // Text made only of whitespace counts as a query.
            return this.said != null && !"".equals(this.said.trim());
        }

        @Override
        protected void onPreExecute() {
            if (isSendingChat()) {
                // Queries leave the status line alone until they finish.
                setChatStatus("正在发送...", true);
            }
        }

        @Override
        protected WeiDota.ChatSendResult doInBackground(Void... args) {
            // From here on, sendText may cancel this task when it starts a new send.
            started = true;
            WeiDota weidota = WeiDota.getInstance(ChatActivity.this);

            WeiDota.ChatSendResult result = null;
            try {
                result = isSendingChat() ?
                        weidota.player_chat_send(name, icon, said, msg_type, after_cid, unionid, server) :
                        weidota.player_chat_query(after_cid, unionid, server);
            } catch (Exception e) {
                cancellingException = e;
                // cancel(false) sends the task to onCancelled instead of onPostExecute, which is
                // where the error is shown.
                cancel(false);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // A task cancelled by sendText has no exception and leaves the status line as it is.
            if (cancellingException != null) {
                setChatStatus("访问服务器失败：" + cancellingException.getLocalizedMessage(), false);
            }
        }

        @Override
        protected void onPostExecute(WeiDota.ChatSendResult sr) {
        	// An empty batch changes neither the cursor nor the status line, nor does one for a
        	// channel the user has left since: that channel's next query fetches it again.
        	if (sr.recent.size()>0 && unionid.equals(currentUnionid) && server.equals(serverButton.getText().toString())
        	        && tabHost.getCurrentTabTag().equals(unionid.equals("0") ? TAB_WINE_SHOP : TAB_UNION_HALL)) {  //如果消息为空，则不更新
	            // Files the lines and moves the cursor of the channel the task was made for, which
	            // the check above proves is still on screen.
	            loadChatSendResult(sr);
	            // The status tells a finished send from a finished query.
	            if (isSendingChat()) {
	                setChatStatus("发送成功！", true);
	            } else {
	                setChatStatus("刚获得了最新的聊天内容。", true);
	            }
        	}
        }

    }

    /**
     * Starts a query for the current channel only when no task is pending, so ticks never pile up.
     * A running send blocks it too. It runs on the main thread, where AsyncTask.execute is called,
     * under the same lock as sendText.
     */
    protected void loadChatPeriodically() {
        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (ChatActivity.this) {
                    if (chatTask == null || chatTask.isCancelled() || chatTask.getStatus() == AsyncTask.Status.FINISHED) {
                    	if (currentUnionid.equals("0"))
                    		chatTask = new SendChatTask(chatLoadedLastCid);
                    	else
                    		chatTask = new SendChatTask(unionChatLastCid);
                        chatTask.execute();
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> aview, View view, int position, long id) {
        if (aview == chatListView) {
            // The guard keeps a tap from reading past the end of chatData if the list has changed.
            if (position < chatData.size()) {
                // The name appendChat stored for that line opens the fight menu.
                String name = (String) chatData.get(position).get("name");
                onClickChat(name);
            }
        }
        else if (aview == unionsListView) {
            onClickUnion(position);
        } else if (aview == unionMembersListView) {
            onClickUnionMember(position);
        }
    }

    /**
     * Reads and writes the last chat fight time under CV_CHAT_FIGHT_TIME in GameCache.
     */
    protected int getChatFightTime() {
        return GameCache.instance().getInt(CV_CHAT_FIGHT_TIME);
    }

    protected void setChatFightTime(int time) {
        GameCache.instance().set(CV_CHAT_FIGHT_TIME, time);
    }

    private void reloadCurrentUnion(boolean showWait) {
        // showWait picks between a wait message and null. The timer and tab refreshes pass false.
        reloadCurrentUnionTask = new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this, showWait?"载入当前公会中...":null) {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.get_current_union();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo sui) {
                super.onPostExecute(sui);
                // loadCurrentUnion handles a null answer as having no union.
                loadCurrentUnion(sui);
            }

        };
        reloadCurrentUnionTask.execute();
        
    }

    private void loadUnionMembers(boolean showWait) {
        // Fetches the union with its member list and passes it to the overload that takes the
        // result.
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this, showWait?"载入会员中...":null) {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_get_union_members();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo sui) {
                super.onPostExecute(sui);
                loadUnionMembers(sui);
            }

        }.execute();
    }

    private void reloadUnions(boolean showWait) {
        reloadUnionsTask = new ProgressAsyncTask<Void, Void, List<WeiDota.UnionInfo>>(this, showWait?"正在载公会列表，请稍等...":null) {
            @Override
            protected List<WeiDota.UnionInfo> doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                List<WeiDota.UnionInfo> unions = null;
                try {
                    unions = weidota.get_unions();
                    // The list is cached before it is returned, so onTabChanged can redraw the
                    // ranking tab from GameCacheValue without a request.
                    GameCacheValue.set(NV_UNIONS, List.class, unions);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return unions;
            }

            @Override
            protected void onPostExecute(List<WeiDota.UnionInfo> unions) {
                super.onPostExecute(unions);
                loadUnions(unions);
            }

        };
        reloadUnionsTask.execute();
        
    }

    /**
     * A null list leaves the rows as they were and only invalidates the adapter.
     */
    private void loadUnions(List<WeiDota.UnionInfo> unions) {
        if (unions != null) {
            this.currentUnions = unions;
            unionsListViewData.clear();
            for (WeiDota.UnionInfo u: unions) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("UnionIcon", u.icon);
                data.put("UnionName", "公会名："+u.name);
                // The level is derived from experience by UnionInfo.exp_to_lv, and the raw
                // experience is not shown.
                data.put("UnionLv", "Lv"+WeiDota.UnionInfo.exp_to_lv(u.exp));
                // A count below the cap is green and a full union is red: 18/20 is green, 20/20 is
                // red.
                if (u.count < u.max_count)
                {
                    data.put("UnionMemberCount", new Pair<String, Integer>("会员数："+u.count+"/"+ u.max_count,Color.GREEN));
                }
                else
                {
                    data.put("UnionMemberCount", new Pair<String, Integer>("会员数："+u.count+"/"+ u.max_count,Color.RED));
                }
                data.put("UnionPre", "会长："+u.createrName);
                unionsListViewData.add(data);
            }
            // The adapter keeps the same list object, so invalidating makes it draw the refilled
            // rows.
            unionsListViewAdapter.notifyDataSetInvalidated();
        } else {
            unionsListViewAdapter.notifyDataSetInvalidated();
        }
    }

    private void loadCurrentUnion(WeiDota.SelfUnionInfo sui) {
    	// An answer with no union clears currentUnionInfo, so the next hall refresh asks again.
    	// The alert is given a runnable that switches to the ranking tab.
    	if (sui == null || sui.ui == null) {
    		currentUnionInfo=null;
            UIHelper.showAlert(this, "你还没有入公会", null, new Runnable() {
                @Override
                public void run() {
                    tabHost.setCurrentTabByTag(TAB_UNIONS);
                }
            });
            return;
    	}
        currentUnionInfo = sui.ui;
        GDRT = sui.GDRT;
        // From here on, chats and queries go to this union's channel, unless the user has left the
        // hall meanwhile: then the hall's next refresh switches to it and posts the fight result.
        boolean inHall = TAB_UNION_HALL.equals(tabHost.getCurrentTabTag());
        if (inHall)
            currentUnionid = this.currentUnionInfo.unionid;
        
        String fightResult = GlobalValue.getChatFightResult();
        // Posting here needs currentUnionid already switched, which the line above does. It is
        // skipped away from the hall, so the hall's own refresh can post it later.
        if (fightResult != null && inHall) {
            sendFightResult(fightResult);
            GlobalValue.setChatFightResult(null);
        }
        
        ((HeroIconView)findViewById(R.id.UnionIcon)).setIcon(sui.ui.icon);
        ((TextView)findViewById(R.id.UnionName)).setText("公会："+sui.ui.name);
        ((TextView)findViewById(R.id.UnionPre)).setText("会长："+sui.ui.createrName);
        // Progress within the level: if lv_to_exp gives 1000 for lv and 3000 for lv+1 and exp is
        // 1800, the label reads 800/2000.
        int lv = WeiDota.UnionInfo.exp_to_lv(sui.ui.exp);
        int lv_base_exp = WeiDota.UnionInfo.lv_to_exp(lv);
        int next_lv_exp = WeiDota.UnionInfo.lv_to_exp(lv+1);
        ((TextView)findViewById(R.id.UnionLv)).setText("等级："+lv+"("+(sui.ui.exp - lv_base_exp)+"/"+(next_lv_exp - lv_base_exp)+")");
        ((TextView)findViewById(R.id.UnionMemberCount)).setText("会员数："+sui.ui.count+"/"+sui.ui.max_count);

        // 按东八区日期判断今天是否已领取公会工资
        int now = (int) (new java.util.Date().getTime() / 1000);
        // Adding 28800 seconds before dividing by 86400 counts days from UTC+8 midnight. GDRT
        // 50000 and now 100000 give days 0 and 1, so the reward layout shows.
        if ((GDRT + 28800) / 86400 == (now + 28800) / 86400) {
        	findViewById(R.id.rewardLayout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.rewardLayout).setVisibility(View.VISIBLE);
        }
        ((TextView)findViewById(R.id.tvUnionAnnounce)).setText(sui.ui.announce);
    }

    /**
     * Used by the member tab and by each member action's answer, so every action redraws the list
     * from the server's reply.
     */
    private void loadUnionMembers(WeiDota.SelfUnionInfo sui) {
    	if (sui == null) {
    		currentUnionInfo=null;
            UIHelper.showAlert(this, "你还没有入任务公会", null, new Runnable() {
                @Override
                public void run() {
                    tabHost.setCurrentTabByTag(TAB_UNIONS);
                }
            });
            return;
    	}
        // This also replaces currentUnionInfo, so the hall header checks and the buttons use the
        // union as this answer gives it.
        currentUnionInfo = sui.ui;
        unionMembers = sui.members;
        if (unionMembers != null) {
            unionMembersListViewData.clear();
            WeiDota weidota = WeiDota.getInstance(this);
            String pid = weidota.getPid();
            // Titles by status: 14 is index 0, the vice leader, and 10 is index 4.
            // chooseUnionTitle uses the same order.
            String[] titles = new String[] {"副会长", "大长老", "二长老", "三长老", "四长老"};
            for (WeiDota.UnionMember um: unionMembers) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("UnionMemberIcon", um.hero_icon);
                String title = "会员";
                // The creator check comes first. Statuses 10 to 14 get a title, and anything else
                // reads as a plain member.
                if (sui.ui.createrPid.equals(um.pid)) {
                    title = "会长";
                } else if (um.status>= 10 && um.status<=14) {
                	title = titles[14 - um.status];
                }
                data.put("UnionMemberName", um.hero_name+" "+title);
                data.put("UnionMemberLv", " Lv" + WeiDota.Player.exp_to_lv(um.exp));
                // Status above 0 is a member with contribution shown in green. Status 0 or below
                // is an applicant, shown in red.
                if (um.status > 0) {
                    data.put("UnionMemberHonor", new Pair<String, Integer>("贡献度："+um.honor, Color.GREEN));
                } else {
                    data.put("UnionMemberHonor", new Pair<String, Integer>("申请加入公会", Color.RED));
                }
                unionMembersListViewData.add(data);
            }
            unionMembersListViewAdapter.notifyDataSetInvalidated();
            
            ((HeroIconView)findViewById(R.id.UmUnionIcon)).setIcon(sui.ui.icon);
            ((TextView)findViewById(R.id.UmUnionName)).setText("公会: "+sui.ui.name);
            ((TextView)findViewById(R.id.UmUnionPre)).setText("会长: "+sui.ui.createrName);
            int lv = WeiDota.UnionInfo.exp_to_lv(sui.ui.exp);
            int lv_base_exp = WeiDota.UnionInfo.lv_to_exp(lv);
            int next_lv_exp = WeiDota.UnionInfo.lv_to_exp(lv+1);
            ((TextView)findViewById(R.id.UmUnionLv)).setText("等级: "+lv+"("+(sui.ui.exp - lv_base_exp)+"/"+(next_lv_exp - lv_base_exp)+")");
            ((TextView)findViewById(R.id.UmUnionMemberCount)).setText("会员数: "+sui.ui.count+"/"+sui.ui.max_count);
            
            WeiDota.Player me = GameClient.me();
            // The button label matches onClick's choice between delete and exit. It compares the
            // pid from WeiDota, while me is only checked for null.
            if (me != null) {
                if (pid.equals(sui.ui.createrPid)) {
                    ((Button)findViewById(R.id.btnDeleteUnion)).setText("删除公会");
                } else {
                    ((Button)findViewById(R.id.btnDeleteUnion)).setText("退出公会");
                }
            }
        } else {
            unionMembersListViewAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void refresh() {
        // Refreshable entry point: a refresh with the wait dialog.
        refresh(true);
    }

    @Override
    public boolean refreshing() {
        // Always false, so the timer's guard never skips a tick.
        return false;
    }

	@Override
	public void onTabChanged(String tabId) {
        // include1 is shown by default and hidden only for the two chat tabs.
        findViewById(R.id.include1).setVisibility(View.VISIBLE);
        if (tabId.equals(TAB_UNIONS)) {
        	// Cached list from the last reloadUnions. Only a cache miss costs a request.
        	currentUnions = (List<WeiDota.UnionInfo>)GameCacheValue.get(NV_UNIONS, List.class).value();
        	if (currentUnions == null) {
                refresh(false);
                
        	} else {
                loadUnions(currentUnions);
        	}
        } else if (tabId.equals(TAB_UNION_HALL)) {
        	// chatAdapter is bound to chatData, so the list is cleared and refilled in place from
        	// the union store, and the list view told. Swapping in a new list would leave the
        	// adapter showing the old one.
        	chatData.clear(); 
        	for (int i=0; i<unionchatData.size();i++)
            	chatData.add(unionchatData.get(i));
        	chatAdapter.notifyDataSetChanged();
        	findViewById(R.id.include1).setVisibility(View.GONE);
            findViewById(R.id.UionInfoLayout).setVisibility(View.VISIBLE);
            // The hall always uses the game server, so the server button is hidden and its text
            // reset. SendChatTask sends that text as the server.
            WeiDota.GameServerInfo serverInfo = GameClient.getInstance().getGameServer();
            serverButton.setText(serverInfo.name);
            findViewById(R.id.btnChatServer).setVisibility(View.GONE);
            refresh(false);
        } else if (tabId.equals(TAB_WINE_SHOP)) {
        	// Same in-place refill as the hall tab, this time from the tavern store tavernChatData.
        	chatData.clear(); 
        	for (int i=0; i<tavernChatData.size();i++)
            	chatData.add(tavernChatData.get(i));
        	chatAdapter.notifyDataSetChanged();

        	findViewById(R.id.include1).setVisibility(View.GONE);
            findViewById(R.id.UionInfoLayout).setVisibility(View.GONE);
        	findViewById(R.id.btnChatServer).setVisibility(View.VISIBLE);
            // The tavern goes back to the saved server, the same fallback onCreate uses.
            String defaultServer = GameCache.instance().getString(CV_CHAT_DEFAULT_SERVER);
            if (defaultServer!=null && defaultServer.length()!=0) {
                serverButton.setText(defaultServer);
            } else {
                WeiDota.GameServerInfo serverInfo = GameClient.getInstance().getGameServer();
                serverButton.setText(serverInfo.name);
            }
            refresh(false);
        } else if (tabId.equals(TAB_UNION_MEMBERS)) {
            // The member list loads only if it has not been loaded before, because refresh is
            // called without a wait.
            refresh(false);
        }
	}
	
    /**
     * Picks the work by the current tab. showWait is true only from the Refreshable entry point
     * and after a reward.
     */
    public void refresh(boolean showWait) {
    	if (tabHost.getCurrentTabTag().equals(TAB_UNIONS)) {
            // The ranking always reloads from the server.
            reloadUnions(showWait);
    	} else if (tabHost.getCurrentTabTag().equals(TAB_WINE_SHOP)) {
            // Entering the tavern sets the channel to "0" before querying, so a tavern query never
            // carries a union id.
            currentUnionid = "0";
    		loadChatPeriodically();
    	} else if (tabHost.getCurrentTabTag().equals(TAB_UNION_HALL)) {
            // The union is fetched only the first time or when a wait is asked for. The fetch is
            // asynchronous, so on that first pass currentUnionInfo is still null, and the union id,
            // fight result and the hall's chat are picked up on a later refresh: until then no
            // query runs, which would be the tavern's.
            if (currentUnionInfo==null || showWait)
            	reloadCurrentUnion(showWait);
            if (currentUnionInfo!=null) {
                currentUnionid = this.currentUnionInfo.unionid;
                String fightResult = GlobalValue.getChatFightResult();
                if (fightResult != null) {
                    sendFightResult(fightResult);
                    GlobalValue.setChatFightResult(null);
                }
                loadChatPeriodically();
            }
    	} else if (tabHost.getCurrentTabTag().equals(TAB_UNION_MEMBERS)) {
            // Members are loaded once, unless showWait asks again.
            if (unionMembers==null || showWait)
                loadUnionMembers(showWait);
    	}
    }

    /**
     * Offers three fights against the named player. Each first turns the name into a pair of
     * values with player_name_to_pid on the server shown on the button, saves the current tab for
     * onStart, and then opens ShowFightActivity.
     */
    private void onClickChat(final String name) {
        CustomDialog.Builder alert = new CustomDialog.Builder(this);
        alert.setTitle(name);
        alert.setMessage("在聊天室里进行切磋，屠戮不会获得任何奖励，也不会消耗战斗次数。被屠戮后可以买道具复活或者等0晨系统复活。\n\n请选择你想要进行的操作：");
        alert.setNeutralButton("切磋", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                WeiDota.Player me = GameClient.me();
                if (me == null) return;
                // A name equal to the player's own only shows a toast.
                if (name.equals(me.name)) {
                    UIHelper.showToast(ChatActivity.this, "做人何必和自己过不去");
                    return;
                }
                new ProgressAsyncTask<Void, Void, String[]>(ChatActivity.this, "即将开始，请稍等...") {
                	@Override
                    protected String[] doInBackground(Void... params) {
                        WeiDota weidota = WeiDota.getInstance(getContext());
                        String[] result = null;
                        try {
                            // result[0] and result[1] go to the fight screen in that order.
                            result = weidota.player_name_to_pid(name, serverButton.getText().toString());
                        } catch (WeiDota.WeiDotaException e) {
                		cancel(e, false);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String[] result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            // Saved so onStart reopens this tab on return. The hall is reopened
                            // only when the fight started from the hall.
                            SavedValues.instance().set("UnionCurrentTab", tabHost.getCurrentTabTag());
                            ShowFightActivity.fightPlayer(ChatActivity.this, result[0], "chat", result[1]);
                        } else {
                            UIHelper.showAlert(getContext(), "悲剧了...", "获取玩家信息失败");
                        }
                    }
                }.execute();
            }
        });
        alert.setNegativeButton("信使切磋", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                WeiDota.Player me = GameClient.me();
                if (me == null) return;
                // A bird fight needs me.bird to be set, and the own-name check comes after it.
                if (me.bird == null) {
                    UIHelper.showToast(ChatActivity.this, "快去领一只信使吧");
                } else if (name.equals(me.name)) {
                    UIHelper.showToast(ChatActivity.this, "做鸟何必和自己过不去");
                } else {
                    new ProgressAsyncTask<Void, Void, String[]>(ChatActivity.this, "即将开始，请稍等...") {
                    	@Override
                        protected String[] doInBackground(Void... params) {
                            WeiDota weidota = WeiDota.getInstance(getContext());
                            String[] result = null;
                            try {
                                // Same lookup with an extra argument of 1, and the answer goes to
                                // fightBird instead of fightPlayer.
                                result = weidota.player_name_to_pid(name, 1, serverButton.getText().toString());
                            } catch (WeiDota.WeiDotaException e) {
                            	cancel(e, false);
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String[] result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                SavedValues.instance().set("UnionCurrentTab", tabHost.getCurrentTabTag());
                                ShowFightActivity.fightBird(ChatActivity.this, result[0], "chat", result[1]);
                            } else {
                                UIHelper.showAlert(getContext(), "悲剧了...", "获取玩家信息失败");
                            }
                        }
                    }.execute();
                }
            }
        });
        alert.setPositiveButton("屠戮", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                WeiDota.Player me = GameClient.me();
                if (me == null) return;
                if (name.equals(me.name)) {
                    UIHelper.showToast(ChatActivity.this, "做人何必和自己过不去");
                    return;
                }
                new ProgressAsyncTask<Void, Void, String[]>(ChatActivity.this, "即将开始，请稍等...") {
                	@Override
                    protected String[] doInBackground(Void... params) {
                        WeiDota weidota = WeiDota.getInstance(getContext());
                        String[] result = null;
                        try {
                            result = weidota.player_name_to_pid(name, serverButton.getText().toString());
                        } catch (WeiDota.WeiDotaException e) {
                        	cancel(e, false);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String[] result) {
                        super.onPostExecute(result);
                        if (result != null) {
                            SavedValues.instance().set("UnionCurrentTab", tabHost.getCurrentTabTag());
                            // Same lookup as the first button, but passing chatkill instead of
                            // chat.
                            ShowFightActivity.fightPlayer(ChatActivity.this, result[0], "chatkill", result[1]);
                        } else {
                            UIHelper.showAlert(getContext(), "悲剧了...", "获取玩家信息失败");
                        }
                    }
                }.execute();
            }
        });
        UIHelper.showAlert(alert);
    }

    /**
     * Members with status above 0 get transfer, kick and title. Applicants get accept and reject.
     * Each choice calls the server and reloads the list from the answer.
     */
    private void onClickUnionMember(int position) {
        if (unionMembers != null && position < unionMembers.size()) {
            final WeiDota.UnionMember um = unionMembers.get(position);
            final WeiDota.Player me = GameClient.me();
            if (me == null) return;
            CustomDialog.Builder dialog = new CustomDialog.Builder(this);
            dialog.setTitle(um.hero_name+" Lv"+WeiDota.Player.exp_to_lv(um.exp));
            if (um.status > 0) {
                dialog.setMessage("转让公会将花费100万金币。踢出会员将会使会员的贡献度清零。请选择：");
                dialog.setPositiveButton("转让会长", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onTransUnionPre(um.pid);
                        // The choice dialog is closed after the request is started.
                        dialog.cancel();
                    }
                });
                dialog.setNegativeButton("踢出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onKickoffMember(um.pid);
                        dialog.cancel();
                    }
                });
                dialog.setNeutralButton("授官", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        chooseUnionTitle(um.pid);
                        dialog.cancel();
                    }
                });
            } else {
                dialog.setMessage("接受还是拒绝");
                dialog.setPositiveButton("接受", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onAcceptMember(um.pid);
                        dialog.cancel();
                    }
                });
                dialog.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onRejectMember(um.pid);
                        dialog.cancel();
                    }
                });
                dialog.setNeutralButton("取消", null);
            }
            dialog.show();
        }
    }

    /**
     * Inverse of the title lookup in loadUnionMembers: option index i gives status 14 - i, so the
     * first title is 14 and the last is 10.
     */
    private void chooseUnionTitle(final String memberPid) {
        final String[] titles = new String[] {"副会长", "大长老", "二长老", "三长老", "四长老"};
        ChooseOneDialog.open(this, "选择官位", titles, new ChooseOneDialog.ChooseOneDialogListener() {
			@Override
			public void onChoose(String option) {
                for (int i = 0; i < titles.length; i ++ )
                {
                    if (titles[i].equals( option)) {
                        // Only an exact match of the chosen text sets a title, and the loop stops
                        // at the first match.
                        int status = 14 - i;
                    	onSetUnionTitle(memberPid, status);
                        break;
                    }
                }
			}
			
			@Override
			public void onCancel() {
			}
        });
    }

    /**
     * The row index guard matches currentUnions, which loadUnions keeps in step with the rows.
     */
    private void onClickUnion(int position) {
        if (currentUnions != null && position < currentUnions.size()) {
            final WeiDota.UnionInfo u = currentUnions.get(position);
            final WeiDota.Player me = GameClient.me();
            if (me == null) return;
            CustomDialog.Builder dialog = new CustomDialog.Builder(this);
            dialog.setTitle(u.name + " Lv" + WeiDota.UnionInfo.exp_to_lv(u.exp));
            dialog.setMessage("请选择:");
            dialog.setPositiveButton("挑战公会", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The strategy dialog opens next, and the challenge is sent only after a role
                    // is picked.
                    onChallengeUnion(u.unionid);
                    dialog.cancel();
                }
            });
            dialog.setNegativeButton("申请加入", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    onJoinUnion(u.unionid);
                    dialog.cancel();
                }
            });
            dialog.setNeutralButton("取消", null);
            dialog.show();
        }
    }

    /**
     * The server's answer is the member list with the new title, redrawn through loadUnionMembers.
     */
    private void onSetUnionTitle(final String pid, final int status){
    	new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this,"授官中...") {
			@Override
			protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_set_union_title(pid, status);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
			}
			
			@Override
	         protected void onPostExecute(WeiDota.SelfUnionInfo sui) {
	             super.onPostExecute(sui);
                 loadUnionMembers(sui);
	         }
		}.execute();
    }
    
    private void onJoinUnion(final String unionid) {
        new ProgressAsyncTask<Void, Void, Void>(this, "申请加入公会中...") {
            @Override
            protected Void doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                try {
                    weidota.player_attend_union(unionid);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Only a toast follows, and nothing is reloaded.
                UIHelper.showToast(getContext(), "申请加入公会成功，等待会长批准。");
            }
        }.execute();
    }

    /**
     * Accept, reject, kick and transfer each take the member's pid and redraw the list from the
     * union the server returns.
     */
    private void onAcceptMember(final String pid) {
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this,"踢出会员中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_accept_union_member(pid);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                loadUnionMembers(result);
            }
        }.execute();
    }
    
    private void onRejectMember(final String pid) {
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this,"踢出会员中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_reject_union_member(pid);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                loadUnionMembers(result);
            }
        }.execute();
    }

    private void onKickoffMember(final String pid) {
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this,"踢出会员中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_kick_union_member(pid);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                loadUnionMembers(result);
            }
        }.execute();
    }

    private void onTransUnionPre(final String pid) {
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this,"转让会长中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_trans_union_pre(pid);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                loadUnionMembers(result);
            }
        }.execute();
    }

    /**
     * Builds the role picker. Each of the four roles sends the challenge with its strategy string
     * and closes the dialog, and cancel only closes it.
     */
    private void onChallengeUnion(final String unionId) {
        final WeiDota.Player me = GameClient.me();
        if (me ==null) return;
        final ViewGroup strategyView = (ViewGroup)getLayoutInflater().inflate(R.layout.choose_strategy, null);
        CustomDialog.Builder dialog = new CustomDialog.Builder(this);
        dialog.setTitle("选择最适合你5v5的战斗角色");
        dialog.setView(strategyView);
        final CustomDialog strategyDialog = dialog.create();
        
        View.OnClickListener clickStrategyHandler =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.strategy_cancel: {
                	strategyDialog.cancel();
                    break;
                }
                case R.id.strategy_rou: {
                    challengeUnion(unionId, "rou");
                	strategyDialog.cancel();
                    break;
                }
                case R.id.strategy_dps: {
                    challengeUnion(unionId, "dps");
                	strategyDialog.cancel();
                    break;
                }
                case R.id.strategy_magic: {
                    challengeUnion(unionId, "magic");
                	strategyDialog.cancel();
                    break;
                }
                case R.id.strategy_help: {
                    challengeUnion(unionId, "help");
                	strategyDialog.cancel();
                    break;
                }
                }
            }
        };
        
        ((TextView) strategyView.findViewById(R.id.enter_host_tip)).setText("战斗将消耗5点战斗次数和"+(100 + me.lv * 10)+"金币。角色按钮中的X为玩家公会等级。胜利玩家获得贡献度，所在公会获得经验；失败玩家掉贡献度，所在公会掉经验。 如果被挑战公会超过1小时不应战，将默认输。");
        strategyView.findViewById(R.id.strategy_cancel).setOnClickListener(clickStrategyHandler);
        strategyView.findViewById(R.id.strategy_dps).setOnClickListener(clickStrategyHandler);
        strategyView.findViewById(R.id.strategy_help).setOnClickListener(clickStrategyHandler);
        strategyView.findViewById(R.id.strategy_magic).setOnClickListener(clickStrategyHandler);
        strategyView.findViewById(R.id.strategy_rou).setOnClickListener(clickStrategyHandler);
        ((Button) strategyView.findViewById(R.id.strategy_dps)).setText("DPS：+X%攻击");
        ((Button) strategyView.findViewById(R.id.strategy_help)).setText("辅助：非辅助盟友+X/4%生命和魔法");
        ((Button) strategyView.findViewById(R.id.strategy_magic)).setText("法力：+X%魔法");
        ((Button) strategyView.findViewById(R.id.strategy_rou)).setText("肉盾：+X%生命");
        strategyDialog.show();
    }

    private void challengeUnion(final String unionid, final String strategy) {
        new ProgressAsyncTask<Void, Void, WeiDota.Player>(this, "正在发起挑战中...") {
            @Override
            protected WeiDota.Player doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.Player me = null;
                try {
                    me = weidota.player_challenge_union(unionid, strategy);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return me;
            }

            @Override
            protected void onPostExecute(WeiDota.Player me) {
                super.onPostExecute(me);
                UIHelper.showToast(getContext(), "发起挑战成功！请去公会战斗系统查看。");
                // The player object the challenge returns replaces the local one.
                GameClient.getInstance().updateMe(me);
            }
        }.execute();
    }

    private void createUnion(final String name) {
        new ProgressAsyncTask<Void, Void, WeiDota.Player>(this, "创建公会中...") {
            @Override
            protected WeiDota.Player doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.Player me = null;
                try {
                    me = weidota.player_create_union(name);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return me;
            }

            @Override
            protected void onPostExecute(WeiDota.Player me) {
                super.onPostExecute(me);
                UIHelper.showToast(getContext(), "创建成功！");
                GameClient.getInstance().updateMe(me);
                // With no union loaded, the hall tab's refresh finds currentUnionInfo null and
                // fetches the new union.
                tabHost.setCurrentTabByTag(TAB_UNION_HALL);
            }
        }.execute();
    }

    private void contributeUnion(final String unionid, final int gold) {
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this, "贡献金币中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                	sui = weidota.player_contribute_gold(unionid, gold);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                WeiDota.Player me = GameClient.me();
                if (me != null) {
                    // The local gold drops by the same amount, for example 100000 for the second
                    // button, before the member list reloads.
                    me.gold -= gold;
                    GameClient.getInstance().updateMe(me);
                }
                loadUnionMembers(result);
            }
        }.execute();
    }

    private void exitUnion() {
        new ProgressAsyncTask<Void, Void, Void>(this, "退出公会中...") {
            @Override
            protected Void doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                try {
                    weidota.player_exit_union();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The tab switches first, then the union is dropped, so the hall asks the server
                // again next time. currentUnionid keeps the old id until the tavern tab's refresh
                // resets it.
                tabHost.setCurrentTabByTag(TAB_UNIONS);
                currentUnionInfo = null;
            }
        }.execute();
    }

    private void deleteUnion() {
        new ProgressAsyncTask<Void, Void, Void>(this, "删除公会中...") {
            @Override
            protected Void doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                try {
                    weidota.player_delete_union();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Same steps as after leaving a union.
                tabHost.setCurrentTabByTag(TAB_UNIONS);
                currentUnionInfo = null;
            }
        }.execute();
    }

    private void updateUnionAnnounce(final String announce) {
        new ProgressAsyncTask<Void, Void, Void>(this, "发布公告中...") {
            @Override
            protected Void doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                try {
                    weidota.player_update_union_announce(announce);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                WeiDota.Player me = GameClient.me();
                if (me != null) {
                    // Takes off the 10000 gold the dialog names.
                    me.gold -= 10000;
                    GameClient.getInstance().updateMe(me);
                }
            }
        }.execute();
    }
    private void changeUnionName(final String name) {
        // The id and old name are captured now, so the request uses the union as it was when the
        // user confirmed. Until the union has loaded there is nothing to rename.
        if (currentUnionInfo == null) return;
        final String old_name = currentUnionInfo.name;
        final String unionid = currentUnionInfo.unionid;
        new ProgressAsyncTask<Void, Void, WeiDota.SelfUnionInfo>(this, "改公会名中...") {
            @Override
            protected WeiDota.SelfUnionInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.SelfUnionInfo sui = null;
                try {
                    sui = weidota.player_change_union_name(unionid, old_name, name);
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return sui;
            }

            @Override
            protected void onPostExecute(WeiDota.SelfUnionInfo result) {
                super.onPostExecute(result);
                WeiDota.Player me = GameClient.me();
                if (me != null) {
                    // Takes off the 10000 score the dialog names, then redraws the members from
                    // the answer.
                    me.score -= 10000;
                    GameClient.getInstance().updateMe(me);
                }
                loadUnionMembers(result);
            }
        }.execute();
        
    }
    
    private void getUnionReward() {
        new ProgressAsyncTask<Void, Void, WeiDota.DailyRewardInfo>(this, "领取公会工资中...") {
            @Override
            protected WeiDota.DailyRewardInfo doInBackground(Void... params) {
                WeiDota weidota = WeiDota.getInstance(getContext());
                WeiDota.DailyRewardInfo ri = null;
                try {
                    ri = weidota.player_get_union_reward();
                } catch (WeiDota.WeiDotaException e) {
                    cancel(e, false);
                }
                return ri;
            }

            @Override
            protected void onPostExecute(WeiDota.DailyRewardInfo ri) {
                super.onPostExecute(ri);
                // The reward answer is shown, and the local player is updated when the alert's
                // runnable runs.
                showRewardInfo(ri);
            }
        }.execute();
    }

    private void showRewardInfo(final WeiDota.DailyRewardInfo ri) {
        String message = "";
        // A festival message replaces the default greeting. With reward_gold 500 and reward_exp 0,
        // the text is the greeting plus one gold line.
        if (ri.festival_message != null && !ri.festival_message.equals("")) {
            message = ri.festival_message;
        } else {
            message = "恭喜你！";
        }
        if (ri.reward_gold > 0) {
            message += "\n获得了" + ri.reward_gold + "金币。";
        }
        if (ri.reward_exp > 0) {
            message += "\n经验增加了" + ri.reward_exp + "点。";
        }
        UIHelper.showAlert(this, "获得每日公会工资", message, new Runnable() {
			@Override
			public void run() {
				WeiDota.Player me = GameClient.me();
	            if (me != null) {
	                // The claim time is set locally in seconds, the same unit the day check in
	                // loadCurrentUnion uses.
	                me.get_daily_reward_time = (int)(new java.util.Date().getTime() / 1000) ;
	                me.gold += ri.reward_gold;
	                // With experience gained, updateMe gets null instead of the local player.
	                if (ri.reward_exp > 0) {
	                    GameClient.getInstance().updateMe(null);
	                } else {
	                    GameClient.getInstance().updateMe(me);
	                }
	            }
			}
		});
        // This runs right away, not after the alert. On the hall tab it reloads the union with a
        // wait, and loadCurrentUnion then sets the reward layout from the reloaded GDRT.
        refresh(true);
    }

    /**
     * Lets the user point the tavern at another server from the client's list. Nothing happens
     * without a list but a toast.
     */
    private void reChooseGameServer() {
        final List<WeiDota.GameServerInfo> servers = GameClient.getInstance().getGameServerList(this);
        if (servers != null) {
            String[] names = new String[servers.size()];
            for (int i = 0; i < servers.size(); ++ i) {
                names[i] = servers.get(i).name;
            }
            ChooseOneDialog.open(this, "选择游戏服务器", names, new ChooseOneDialog.ChooseOneDialogListener() {
                @Override
                public void onChoose(String option) {
                    for (int i = 0; i < servers.size(); ++ i) {
                        WeiDota.GameServerInfo gs = servers.get(i);
                        // Servers are matched by name, so the first server with the chosen name
                        // wins.
                        if (gs.name.equals(option)) {
                            // 保存旧服务器已读到的聊天位置，并恢复新服务器的聊天位置
                            GameCache.instance().set(serverButton.getText().toString(), chatLoadedLastCid);
                            serverButton.setText(option);
                            GameCache.instance().set(CV_CHAT_DEFAULT_SERVER, option);
                            // The new server's own saved cursor is read back, so its next query
                            // starts where it left off.
                            chatLoadedLastCid = GameCache.instance().getInt(option);
                            UIHelper.showToast(ChatActivity.this, "选择服务器：" + option);
                            break;
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling leaves the server and cursor unchanged.
                    UIHelper.showToast(ChatActivity.this, "啥也没选。。。");
                }
            });
        } else {
            // A null list from GameClient means no choice can be offered.
            UIHelper.showToast(this, "没有服务器列表信息，请刷新！");
        }
    }

}
