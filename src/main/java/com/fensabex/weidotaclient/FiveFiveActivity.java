/*
 * Drives a six-tab Android screen for the game's 5v5 fights: a sub-game list, the player's current
 * fight, open rooms, heidian rooms, recent replays and seige defenders. The static mode and
 * submode, which open sets before the activity starts, decide which tabs onStart hides, which tab
 * opens first and what each server call asks for. Every tab loads through refresh. It starts a
 * ProgressAsyncTask that calls WeiDota off the UI thread and passes the result to a loader, which
 * fills the backing lists, the GameCacheValue entries or GlobalValue's current host and then
 * notifies the adapters. A five-second timer polls the visible tab, and a one-second timer redraws
 * a running fight's text replay from the cached host without any network call.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.ItemAdapter;
import com.fensabex.util.MyUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.Friend;
import com.fensabex.weidotaclient.WeiDota.Host;
import com.fensabex.weidotaclient.WeiDota.Host.PlayerInfo;
import com.fensabex.weidotaclient.WeiDota.HostChatEntry;
import com.fensabex.weidotaclient.WeiDota.HostChatSendResult;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.SeigeDefendersInfo;
import com.fensabex.weidotaclient.WeiDota.SubGameInfo;
import com.fensabex.weidotaclient.WeiDota.TextRecord;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The activity is its own listener for tab changes, item clicks and button clicks, so onItemClick
 * and onClick dispatch by comparing the source view or its id. The Refreshable pair
 * refresh/refreshing lets the poll timer and other callers reload only the tab on screen, and skip
 * a poll while a load is running.
 */
public class FiveFiveActivity extends GameActivity implements OnTabChangeListener,Refreshable,OnItemClickListener,OnClickListener{
	private TabHost tabHost = null;
	/**
	 * onCreate adds the tabs in a fixed order (sub games 0, current fight 1, rooms 2, heidian 3,
	 * replays 4, seige 5), and onStart hides tabs by those indexes, so adding or reordering tabs
	 * would hide the wrong ones.
	 */
	private TabSpec subgamesTab;
	private TabSpec roomsTab;
	private TabSpec heiDianTab;
	private TabSpec currentFightTab;
	private TabSpec replaysTab;
	private TabSpec seigeTab;
	
	private ListView hostsListView;
	private SimpleAdapter hostsListViewAdapter;
	/**
	 * Both the rooms list and the heidian list read this list. loadHosts puts the keys both
	 * adapters need into each map, and row positions line up with currentHosts, so a clicked
	 * position indexes the Host that built the row.
	 */
	private List<Map<String, Object>> hostsListViewData = new Vector<Map<String,Object>>(10);
	
	private BaseAdapter heidianListViewAdapter;
	private ListView heidianListView;

	private ListView subgamesListView;
	private BaseAdapter subgamesListViewAdapter;
	/**
	 * uiLoadSubGames replaces this field outright rather than filling it, and the anonymous
	 * adapter reads the field on every call, so it picks up the new list.
	 */
	private List<SubGameInfo> subgamesListData = new Vector<SubGameInfo>();
	
	private SimpleAdapter replaysViewAdapter;
	/**
	 * One map per replay Host. The map holds the Host itself under "host" for onViewReplay, next
	 * to the three display strings the SimpleAdapter binds.
	 */
	private List<Map<String, Object>> replaysData = new LinkedList<Map<String,Object>>();
	
	private BaseAdapter playersGridViewAdapter;
	/**
	 * Two side-header cells come first, followed by player cells or placeholder cells. onItemClick
	 * tells a seated player apart from everything else by whether the map has a "PlayerInfo"
	 * entry.
	 */
	private List<Map<String, Object>> playersGridData = new Vector<Map<String,Object>>(10);
	private GridView gvPlayers;
	/**
	 * startRefreshTextReplayTimer and stopRefreshTextReplayTimer manage it; onStop stops it, and
	 * onStart's load of the current fight starts it again.
	 */
	private Timer refreshTextReplayTimer;
	/**
	 * The five-second poll. onStart creates it only when this field is null, and onStop cancels
	 * and clears it, so one poll runs per visible period.
	 */
	private Timer refreshTimer;
	
	private SimpleAdapter textReplayViewAdapter;
	/**
	 * loadCurrentHost rebuilds this list from the host's text records whenever the host has a
	 * start time, and then appends chatData. appendChat also adds here directly, so a new chat
	 * line appears before the next rebuild.
	 */
	private List<Map<String, Object>> textReplayData = new Vector<Map<String,Object>>(10);
	/** The room's chat lines, which loadCurrentHost puts back after the replay lines it redraws. */
	private List<Map<String, Object>> chatData = new Vector<Map<String,Object>>(10);
	private ListView lvTextReplay;
	/**
	 * Time value of the last text record shown by the previous rebuild. Records with a greater
	 * time raise a toast, so each pass toasts only newly revealed lines. A server reload resets it
	 * to 0, so the pass after a reload toasts every record that is already due.
	 */
	private int lastShowTextReplayTime;
	private ListView lvReplays;
	/**
	 * Cache entries looked up by key in onCreate. The three replay lists are kept apart per mode,
	 * and the seige entry is the only source the defenders adapter reads.
	 */
	private GameCacheValue nvTuanRecentReplays;
	private GameCacheValue nvSubgameRecentReplays;
	private GameCacheValue nvSupergameRecentReplays;
	private GameCacheValue nvSubGames;
	/**
	 * Chat cursor. Each chat result's last_cid is copied here, and the value is sent with the next
	 * query or send.
	 */
	private int after_cid;
	
	private HeadbarManager headbarManager;
	/**
	 * Host list from the latest loadHosts. The rooms tab and the heidian tab both load into it,
	 * and both click handlers index it by row position.
	 */
	private List<Host> currentHosts;
	private Button btnShowReplay;
	/**
	 * Set by uiLoadRecentReplay. While it is non-null, switching to the replays tab neither
	 * reloads nor redraws.
	 */
	private List<Host> loadedRecentReplay;
	
	/**
	 * These tasks are kept in fields so that refreshing() can report whether one of them is still
	 * running.
	 */
	private ProgressAsyncTask<Void, Void, List<Host>> reloadHostsTask;
	private ProgressAsyncTask<Void, Void, Host> reloadCurrentFightTask;
	private Button btnReady;
	private TextView tvHostTitle;
	private GameCacheValue nvSeigeDefenders;
	private GridView gvDefenders;
	private ProgressAsyncTask<Void, Void, SeigeDefendersInfo> reloadSeigeTask;
	
	static final String NV_FRIENDS = "Friends";
	
	public static final String TAB_ENTER_ROOMS = "EnterRooms";
	public static final String TAB_HEIDIAN_ROOMS = "HeiDianRooms";
	public static final String TAB_CURRENT_FIGHT = "CurrentFight";
	public static final String TAB_RECENT_REPLAYS = "RecentReplays";
	public static final String TAB_SUB_GAMES = "SubGames";
	public static final String TAB_SEIGE = "Seige";
	
	public static final String NV_TUAN_RECENT_REPLAYS = "FiveFiveActivity.RecentReplays";
	public static final String NV_SUBGAME_RECENT_REPLAYS = "FiveFiveActivity.SubgameRecentReplays";
	public static final String NV_SUPERGAME_RECENT_REPLAYS = "FiveFiveActivity.SupergameRecentReplays";
	public static final String NV_SUB_GAMES = "FiveFiveActivity.SubGames";
	public static final String NV_SEIGE_DEFENDERS = "FiveFiveActivity.SeigeDefenders";
	private static final String CV_LAST_INVITE_TIME = "FiveFiveActivity.InviteTime";
	
	public static final String MODE_SEIGE = "seige";
	public static final String MODE_SUPER = "super";
	public static final String MODE_TUAN = "tuan";
	public static final String MODE_HEIDIAN = "heidian";
	public static final String MODE_UNION = "union";
	public static final String MODE_SUBGAME = "subgame";
	
	/**
	 * A LightingColorFilter multiplies each channel by 0x10/0xFF and then adds 0x20, so every
	 * channel lands between 32 and 48 (255 gives 16 + 32). A fallen defender's icon is therefore
	 * drawn as a near-uniform dark grey.
	 */
	private static ColorFilter seigeDefenderDisabledColorFilter = new LightingColorFilter(0xFF101010, 0xFF202020);
	/**
	 * These are static so that open can set them before the activity exists. mode picks the server
	 * queries, the cache entries and the opening tab. submode follows the selected tab: the rooms
	 * tab sets it to mode, and the heidian and seige tabs set it to their own modes. reloadHosts
	 * and onStart read it.
	 */
	private static String mode = MODE_TUAN;
	public static String submode = MODE_TUAN;
	
	/**
	 * getItems reads nvSeigeDefenders each time the grid draws, so setSeigeDefenders only needs to
	 * update the cache and notify the adapter.
	 */
	ItemAdapter<Map<String, Object>> defendersGridViewAdapter;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosts_55);
        
        // The cache entries must exist before any tab callback or adapter runs, because
        // onTabChanged, getRecentReplays and getItems dereference them.
        nvSupergameRecentReplays = GameCacheValue.get(NV_SUPERGAME_RECENT_REPLAYS, List.class);
        nvTuanRecentReplays = GameCacheValue.get(NV_TUAN_RECENT_REPLAYS, List.class);
        nvSubgameRecentReplays = GameCacheValue.get(NV_SUBGAME_RECENT_REPLAYS, List.class);
        nvSubGames = GameCacheValue.get(NV_SUB_GAMES, List.class);
        nvSeigeDefenders = GameCacheValue.get(NV_SEIGE_DEFENDERS, SeigeDefendersInfo.class);
        
        tabHost = (TabHost)this.findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        subgamesTab = tabHost.newTabSpec(TAB_SUB_GAMES)
        .setIndicator("所有副本")
        .setContent(R.id.subgamesTab);
        tabHost.addTab(subgamesTab);
        
        currentFightTab = tabHost.newTabSpec(TAB_CURRENT_FIGHT)
        .setIndicator("当前战斗")
        .setContent(R.id.tab1);
        tabHost.addTab(currentFightTab);
        
        // The labels are fixed here from the static mode and submode at creation time. Later tab
        // switches change submode but never these labels.
        if (mode == MODE_SUBGAME || mode == MODE_SUPER)
        	roomsTab = tabHost.newTabSpec(TAB_ENTER_ROOMS)
        	.setIndicator("加入主机")
        	.setContent(R.id.tab2);
        else
        	roomsTab = tabHost.newTabSpec(TAB_ENTER_ROOMS)
        	.setIndicator("随机团")
        	.setContent(R.id.tab2);
        
        tabHost.addTab(roomsTab);

        if (submode == FiveFiveActivity.MODE_UNION)
        	heiDianTab = tabHost.newTabSpec(TAB_HEIDIAN_ROOMS)
        	.setIndicator("公会挑战")
        	.setContent(R.id.tab4);
        else
            heiDianTab = tabHost.newTabSpec(TAB_HEIDIAN_ROOMS)
            .setIndicator("黑店")
            .setContent(R.id.tab4);
        
        tabHost.addTab(heiDianTab);
        
        replaysTab = tabHost.newTabSpec(TAB_RECENT_REPLAYS)
        .setIndicator("精彩战报")
        .setContent(R.id.tab3);
        tabHost.addTab(replaysTab);
        
        seigeTab = tabHost.newTabSpec(TAB_SEIGE)
        .setIndicator("攻城战\n（19点~22点）")
        .setContent(R.id.seigeTab);
        tabHost.addTab(seigeTab);
        // The listener is attached only after every tab is added. The automatic selection of the
        // first tab inside addTab therefore does not reach onTabChanged while the adapters below
        // are still null.
        tabHost.setOnTabChangedListener(this);
        
        headbarManager = new HeadbarManager(this);
        
        // Each row shows one sub-game: id and name, the honour and level requirements (a value of
        // 0 or less prints as none), the gold cost, up to five monster icons and the first drop
        // item.
        subgamesListViewAdapter = new BaseAdapter() {

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup item_view;
				if (convertView == null)
					item_view = (ViewGroup)LayoutInflater.from(FiveFiveActivity.this).inflate(R.layout.subgame_item, null);
				else
					item_view = (ViewGroup)convertView;
				
				SubGameInfo subgame = subgamesListData.get(position);
				((TextView)item_view.findViewById(R.id.title)).setText("#" + subgame.id + " " + subgame.name);		
				if (subgame.hreq <= 0)
					((TextView)item_view.findViewById(R.id.honor_require)).setText("创建条件：无");
				else
					((TextView)item_view.findViewById(R.id.honor_require)).setText("创建条件：" + subgame.hreq + "荣耀");
				if (subgame.lvreq <= 0)
					((TextView)item_view.findViewById(R.id.level_require)).setText("等级需求：无");
				else
					((TextView)item_view.findViewById(R.id.level_require)).setText("等级需求：" + subgame.lvreq + "级");
				((TextView)item_view.findViewById(R.id.cost_gold)).setText("消耗金币："+subgame.cost_gold);
				((HeroIconView)item_view.findViewById(R.id.monster1)).setIcon(subgame.monsters.length >= 1 ? subgame.monsters[0].icon : null);
				((HeroIconView)item_view.findViewById(R.id.monster2)).setIcon(subgame.monsters.length >= 2 ? subgame.monsters[1].icon : null);
				((HeroIconView)item_view.findViewById(R.id.monster3)).setIcon(subgame.monsters.length >= 3 ? subgame.monsters[2].icon : null);
				((HeroIconView)item_view.findViewById(R.id.monster4)).setIcon(subgame.monsters.length >= 4 ? subgame.monsters[3].icon : null);
				((HeroIconView)item_view.findViewById(R.id.monster5)).setIcon(subgame.monsters.length >= 5 ? subgame.monsters[4].icon : null);
				((HeroIconView)item_view.findViewById(R.id.monster1)).setVisibility(subgame.monsters.length >= 1 ? View.VISIBLE : View.GONE);
				((HeroIconView)item_view.findViewById(R.id.monster2)).setVisibility(subgame.monsters.length >= 2 ? View.VISIBLE : View.GONE);
				((HeroIconView)item_view.findViewById(R.id.monster3)).setVisibility(subgame.monsters.length >= 3 ? View.VISIBLE : View.GONE);
				((HeroIconView)item_view.findViewById(R.id.monster4)).setVisibility(subgame.monsters.length >= 4 ? View.VISIBLE : View.GONE);
				((HeroIconView)item_view.findViewById(R.id.monster5)).setVisibility(subgame.monsters.length >= 5 ? View.VISIBLE : View.GONE);
				
				((ItemView)item_view.findViewById(R.id.drop_item)).setItem(subgame.drop.length >= 1 ? subgame.drop[0] : null);
				
				return item_view;
			}

			@Override
			public int getCount() {
				return subgamesListData.size();
			}

			@Override
			public Object getItem(int location) {
				return subgamesListData.get(location);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}};
        
        subgamesListView = (ListView)this.findViewById(R.id.lvSubGames);
        subgamesListView.setAdapter(subgamesListViewAdapter);
        subgamesListView.setOnItemClickListener(this);
        		
		hostsListViewAdapter = new SimpleAdapter(this
				, hostsListViewData
				, R.layout.host_item
				, new String[]{"HostId","HosterName","RestrictLv","PlayerNum"}
				, new int[]{R.id.HostId,R.id.HostItemHosterName,R.id.RestrictLv,R.id.tvPlayerNum});
		hostsListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
		hostsListView = (ListView)this.findViewById(R.id.gvHosts);
		hostsListView.setAdapter(hostsListViewAdapter);
		hostsListView.setOnItemClickListener(this);
		
		
		// Reads the same hostsListViewData as the rooms list. The two join buttons choose the side
		// through onEnterHeidian's second argument: true for the jinwei button, false for the
		// tianzai button.
		heidianListViewAdapter = new BaseAdapter() {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewGroup item_view;
				if (convertView == null)
					item_view = (ViewGroup)LayoutInflater.from(FiveFiveActivity.this).inflate(R.layout.heidian_item, null);
				else
					item_view = (ViewGroup)convertView;
				
				Map<String,Object> data = hostsListViewData.get(position);
				((TextView)item_view.findViewById(R.id.HostId)).setText(data.get("HostId").toString());
				// loadHosts stores "RestrictLv" as a Pair of text and colour, and the colour turns
				// red when the player's level is outside the limit.
				@SuppressWarnings("unchecked")
				Pair<String,Integer> desc = (Pair<String, Integer>)data.get("RestrictLv");
				((TextView)item_view.findViewById(R.id.RestrictLv)).setText(desc.first);
				((TextView)item_view.findViewById(R.id.RestrictLv)).setTextColor(desc.second);
				((TextView)item_view.findViewById(R.id.jinweiCount)).setText(data.get("jinweiCount").toString());
				((TextView)item_view.findViewById(R.id.jinweiLeader)).setText(data.get("jinweiLeader").toString());
				((TextView)item_view.findViewById(R.id.tianzaiCount)).setText(data.get("tianzaiCount").toString());
				((TextView)item_view.findViewById(R.id.tianzaiLeader)).setText(data.get("tianzaiLeader").toString());
				
				Button jinweiButton = (Button)item_view.findViewById(R.id.joinJinWei);
				// The listeners are replaced on every bind, so a recycled row's buttons act on the
				// position it shows now, not the one it showed before.
				jinweiButton.setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View v) {
						onEnterHeidian(position,true);
					}});
				Button tianzaiButton = (Button)item_view.findViewById(R.id.joinTianZai);
				tianzaiButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						onEnterHeidian(position,false);
					}});
				return item_view;
			}

			@Override
			public int getCount() {
				return hostsListViewData.size();
			}

			@Override
			public Object getItem(int location) {
				return hostsListViewData.get(location);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
		};
		heidianListView = (ListView)this.findViewById(R.id.lvHeidian);
		heidianListView.setAdapter(heidianListViewAdapter);
		heidianListView.setOnItemClickListener(this);
		
		playersGridViewAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewGroup item_view;
				if (convertView == null)
					item_view = (ViewGroup)LayoutInflater.from(FiveFiveActivity.this).inflate(R.layout.host_player_item, null);
				else
					item_view = (ViewGroup)convertView;
				
				Map<String,Object> data = playersGridData.get(position);
				// When "HeroIcon" is null, the icon view is left untouched.
				if (data.get("HeroIcon") != null)
					((HeroIconView)item_view.findViewById(R.id.HeroIcon)).setIcon(data.get("HeroIcon").toString());
				// Only whether the value is non-empty matters. The same ready drawable is set
				// whatever the string holds.
				if (data.get("ReadyIcon") != null && data.get("ReadyIcon").toString().length() > 0)
				{
					item_view.findViewById(R.id.ReadyIcon).setVisibility(View.VISIBLE);
					((ImageView)item_view.findViewById(R.id.ReadyIcon)).setImageResource(R.drawable.ready);
				}
				else
					item_view.findViewById(R.id.ReadyIcon).setVisibility(View.INVISIBLE);
				@SuppressWarnings("unchecked")
				Pair<String,Integer> name = (Pair<String,Integer>)data.get("HeroName");
				((TextView)item_view.findViewById(R.id.HeroName)).setText(name.first);
				((TextView)item_view.findViewById(R.id.HeroName)).setTextColor(name.second);
				((TextView)item_view.findViewById(R.id.HeroStrategy)).setText(data.get("HeroStrategy").toString());
				return item_view;
			}
			
			@Override
			public int getCount() {
				return playersGridData.size();
			}
			@Override
			public Object getItem(int location) {
				return playersGridData.get(location);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		gvPlayers = (GridView)this.findViewById(R.id.gvPlayers);
		gvPlayers.setAdapter(playersGridViewAdapter);
		gvPlayers.setOnItemClickListener(this);

		// Chat rows reuse these two keys, with the speaker's name in the TextTime slot (see
		// appendChat).
		textReplayViewAdapter =  new SimpleAdapter(this
				, textReplayData
				, R.layout.text_replay_item
				, new String[]{"TextTime","TextContent"}
				, new int[]{R.id.text_time,R.id.text_content});
		textReplayViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());

		lvTextReplay = (ListView)this.findViewById(R.id.lvTextReplay);
		lvTextReplay.setAdapter(textReplayViewAdapter);
		// Stacking from the bottom with normal transcript mode scrolls to a new line only while
		// the user is already at the end of the list.
		lvTextReplay.setStackFromBottom(true);
		lvTextReplay.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		
		replaysViewAdapter =  new SimpleAdapter(this
				, replaysData
				, R.layout.replay_item
				, new String[]{"HostId","GameTime","Players"}
				, new int[]{R.id.HostId,R.id.game_time,R.id.players});
		replaysViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
		lvReplays = (ListView)this.findViewById(R.id.lvRecentReplays);
		lvReplays.setAdapter(replaysViewAdapter);
		lvReplays.setStackFromBottom(true);
		lvReplays.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lvReplays.setOnItemClickListener(this);
		
		btnShowReplay = (Button)this.findViewById(R.id.btnShowReplay);
		btnShowReplay.setOnClickListener(this);
		
		btnReady = (Button)this.findViewById(R.id.btnReady);
		btnReady.setOnClickListener(this);
		
		// In sub-game mode the ready button starts hidden. loadCurrentHost also hides it for any
		// host that is not heidian.
		if (mode.equals(MODE_SUBGAME))
			btnReady.setVisibility(View.INVISIBLE);
		
		tvHostTitle = (TextView)this.findViewById(R.id.HostTitle);
		((Button)this.findViewById(R.id.btnSend)).setOnClickListener(this);
		
		gvDefenders = (GridView)this.findViewById(R.id.gvDefenders);
		// getItems returns null while no defenders are cached yet, that is, before the first seige
		// load.
		defendersGridViewAdapter = new ItemAdapter<Map<String,Object>>(this, R.layout.seige_defender_item) {
			@Override
			public List<Map<String, Object>> getItems() {
				SeigeDefendersInfo sei = (SeigeDefendersInfo)nvSeigeDefenders.value();
				return sei == null ? null : sei.defenders;
			}

			@Override
			public void drawItem(Map<String, Object> item, View view, ViewGroup parent) {
				((TextView)view.findViewById(R.id.hero_name)).setText((String)item.get("HeroName"));
				((HeroIconView)view.findViewById(R.id.hero_icon)).setIcon((String)item.get("HeroIcon"));
				((ProgressBar)view.findViewById(R.id.blood_bar)).setMax(10000);
				double hp = (Double)item.get("HeroHp");
				((ProgressBar)view.findViewById(R.id.blood_bar)).setProgress((int)(10000 * hp));
				if (hp <= 0)
					((HeroIconView)view.findViewById(R.id.hero_icon)).setColorFilter(seigeDefenderDisabledColorFilter);
				else
					((HeroIconView)view.findViewById(R.id.hero_icon)).setColorFilter(null);
			}};
		gvDefenders.setAdapter(defendersGridViewAdapter);
		gvDefenders.setOnItemClickListener(this);
    }
    
    /**
     * Offers a strategy choice for joining one side of the heidian host at this row, then calls
     * enterHost with a seat value. On the left side the value is 1 when leftcount is 0 and 0
     * otherwise; on the right side it is 6 when rightcount is 0 and 10 otherwise. Nothing happens
     * when the position is outside currentHosts or GameClient.me() is null.
     */
    protected void onEnterHeidian(final int position, boolean isjinwei) {
    	if (currentHosts != null && position < currentHosts.size())
		{
			Host host = currentHosts.get(position);
    		int order;
			if (isjinwei)
			{
				if (host.leftcount == 0)
					order = 1;
				else
					order = 0;
			}
			else
			{
				if (host.rightcount == 0)
					order = 6;
				else
					order = 10;
			}
			
    		Player me = GameClient.me();
			if (me != null)
			{
				ViewGroup strategyView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.choose_strategy, null);
	    		final CustomDialog.Builder dialog = new CustomDialog.Builder(this);
	    		dialog.setTitle("选择最适合你5v5的战斗角色");
	    		dialog.setView(strategyView);
	    		
	    		final CustomDialog strategyDialog = dialog.create();
	    		
	    		// Each of the four strategy buttons sends its strategy with the seat value and
	    		// closes the dialog. The cancel button only closes it.
	    		OnClickListener clickStrategyHandler = new OnClickListener()
	    		{
					@Override
					public void onClick(View v) {
						switch (v.getId())
						{
						case R.id.strategy_rou:
				    		enterHost(host,"rou",order);
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_dps:
				    		enterHost(host,"dps",order);
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_magic:
				    		enterHost(host,"magic",order);
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_help:
				    		enterHost(host,"help",order);
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_cancel:
							strategyDialog.cancel();
							break;
						}
					}};
				// Three tips. A non-empty leftUnionName gives the union text. Otherwise joining a
				// side with a count of 0 gives the captain text, and anything else gives the
				// member text. The cost shown is lv*10+100 gold, so level 30 shows 400.
				if (host.leftUnionName.length() > 0)
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("战斗将消耗5点战斗次数和" + (me.lv * 10 + 100) + "金币。角色按钮中的X为玩家公会等级。胜利玩家获得贡献度，所在公会获得经验；失败玩家掉贡献度，所在公会掉经验。 如果被挑战公会超过1小时不应战，将默认输。");
				else
				if ((isjinwei && host.leftcount == 0)
				|| (!isjinwei && host.rightcount == 0))
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("战斗将消耗5点战斗次数和" + (me.lv * 10 + 100) + "金币和100积分作为队长参赛，队长无法退出比赛，双方队长准备好或者超过1小时后自动开始战斗，获胜队长将100%获得护符卷轴.（注意80-100黑店房间不消耗积分，无奖励） ");
				else
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("战斗将消耗5点战斗次数和" + (me.lv * 10 + 100) + "金币作为队员参赛 ，若退出或被踢出将返回战斗点。获胜将有10%几率掉落护符卷轴");
				
	    		((View) strategyView.findViewById(R.id.strategy_cancel)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_dps)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_help)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_magic)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_rou)).setOnClickListener(clickStrategyHandler);
		    	
	    		// Union hosts relabel the four strategy buttons with their bonus descriptions.
	    		// Other hosts keep the layout's labels.
	    		if (host.leftUnionName.length() > 0)
	    		{
		    		((Button) strategyView.findViewById(R.id.strategy_dps)).setText("DPS：+X%攻击");
		    		((Button) strategyView.findViewById(R.id.strategy_help)).setText("辅助：非辅助盟友+X/4%生命和魔法");
		    		((Button) strategyView.findViewById(R.id.strategy_magic)).setText("法力：+X%魔法");
		    		((Button) strategyView.findViewById(R.id.strategy_rou)).setText("肉盾：+X%生命");
	    		}
	    		strategyDialog.show();
			}
		}
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	if (!this.isFinishing() && GameClient.me() != null)
    	{
    		System.err.println(mode);
    		System.err.println(submode);
    		if (submode.equals(MODE_TUAN) || submode.equals(MODE_HEIDIAN))
    		{
    			headbarManager.setTitle("5v5团战！");
    			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);// hide the sub-games tab
    		}
    		else if (submode.equals(MODE_SUPER))
    		{
    			headbarManager.setTitle("超级副本！");
    			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);// hide the sub-games tab
    			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);// hide the heidian tab
    		}
    		else if (submode.equals(MODE_SUBGAME))
    		{
    			headbarManager.setTitle("副本战斗！");
    			tabHost.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);// hide the heidian tab
    		}
    		else if (submode.equals(MODE_UNION) || submode.equals(MODE_SEIGE))
    		{
    			headbarManager.setTitle("公会战斗");
    			tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
    			tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);// hide the rooms tab
    		}
    		// the seige tab is only shown in union and seige modes
    		tabHost.getTabWidget().getChildTabViewAt(5).setVisibility(submode.equals(MODE_UNION) || submode.equals(MODE_SEIGE) ? View.VISIBLE : View.GONE);
    		
        	// Here mode is checked, not submode. When a current host is cached, the current-fight
        	// tab opens; otherwise the mode's list tab opens. Seige always opens its own tab, and
        	// union falls through to the heidian rooms tab.
        	if (mode == MODE_TUAN || mode == MODE_HEIDIAN)
        	{
        		if (GlobalValue.getCurrent55Host(this,mode) == null)
        			tabHost.setCurrentTabByTag(TAB_ENTER_ROOMS);
        		else
        			tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
        	}
        	else if (mode.equals(MODE_SUBGAME))
        	{
        		if (GlobalValue.getCurrent55Host(this,mode) == null)
        			tabHost.setCurrentTabByTag(TAB_SUB_GAMES);
        		else
        			tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
        	}
        	else if (mode.equals(MODE_SUPER))
        	{
        		if (GlobalValue.getCurrent55Host(this,mode) == null)
        			tabHost.setCurrentTabByTag(TAB_ENTER_ROOMS);
        		else
        			tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
        	}
        	else if (submode.equals(MODE_SEIGE))
        	{
    			tabHost.setCurrentTabByTag(TAB_SEIGE);
    			// Loads the defenders directly, because choosing the tab that is already selected
    			// does not reach onTabChanged.
    			this.refresh();
        	}
    		else
        	{
        		if (GlobalValue.getCurrent55Host(this,mode) == null)
        			tabHost.setCurrentTabByTag(TAB_HEIDIAN_ROOMS);
        		else
        			tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
        	}
        	// TabHost notifies its listener only when the tab actually changes, and the sub-games
        	// tab is the first one selected during setup, so these two tabs are loaded by a direct
        	// call.
        	if(tabHost.getCurrentTabTag().equals(TAB_CURRENT_FIGHT) || tabHost.getCurrentTabTag().equals(TAB_SUB_GAMES))
        		this.onTabChanged(tabHost.getCurrentTabTag());
        	if (refreshTimer == null)
    		{
    			refreshTimer = new Timer();
    			// Fires every five seconds after a five-second delay and works on the UI thread.
    			// It does nothing while refreshing() is true. On the current-fight tab it reloads
    			// the host and its chat as long as the cached host has not started or has no text
    			// records yet. On the rooms tab it quietly reloads the hosts. The heidian branch
    			// is empty.
    			refreshTimer.schedule(new TimerTask(){
    				@Override
    				public void run() {
    					runOnUiThread(new Runnable(){
    						@Override
    						public void run() {
    	  						if (!refreshing())
       							if (tabHost.getCurrentTabTag() == TAB_CURRENT_FIGHT)
    							{
    								if (GlobalValue.getCurrent55Host(FiveFiveActivity.this, mode) != null)
    								{
    									Host host = GlobalValue.getCurrent55Host(FiveFiveActivity.this, mode);
    									if (!host.started() || (host.started() && host.text_replay.size() == 0))
    									{
    										refresh(false);
    										// Asks for the chat of the cached host, with its ffid
    										// narrowed to int.
    										reloadCurrentHostChat(null,null,(int)(host.ffid));
    									}
    								}
    							}
    							else if (tabHost.getCurrentTabTag() == TAB_ENTER_ROOMS)
    								refresh(false);
    							else if (tabHost.getCurrentTabTag() == TAB_HEIDIAN_ROOMS)
    							{
    								
    							}
    						}});
    				}}, 5000, 5000);
    		}
    	}
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		// A cancelled Timer cannot take new tasks, so the field is cleared and onStart builds a
		// new one.
		if (refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}
		stopRefreshTextReplayTimer();
	}
    
	@Override
	public void onTabChanged(String tabId)
	{
		// Needs GameClient.me(). It updates the subtitle with the remaining fight count, then
		// either draws the tab from cached data or calls refresh, which reloads whatever tab is
		// now current.
		Player me = GameClient.me();
		if (me != null)
		{
			String subtitle = "每次消耗5点，剩"+me.left_fight_count()+"点";
			headbarManager.setSubTitle(subtitle);
			System.err.println(submode);
			if (tabId.equals(TAB_CURRENT_FIGHT))
			{
				if (GlobalValue.getCurrent55Host(this, mode) == null)
					this.refresh();
				else
					loadCurrentHost(GlobalValue.getCurrent55Host(this, mode),false);
			}
			else if (tabId.equals(TAB_RECENT_REPLAYS))
			{
				// The else belongs to the inner if. When this instance has already drawn replays,
				// nothing happens. Otherwise the cached list is drawn, or fetched when the cache
				// is empty.
				if (loadedRecentReplay == null)
				if (getRecentReplays() == null)
				{
					this.refresh();
				}
				else
					this.uiLoadRecentReplay(getRecentReplays());
			}
			else if (tabId.equals(TAB_ENTER_ROOMS))
			{
				// submode is set before refresh so that reloadHosts asks for this mode's hosts and
				// not for the heidian or seige ones left by an earlier tab.
				submode = mode;
				this.refresh();
			}
			else if (tabId.equals(TAB_SUB_GAMES))
			{
				// Same nesting as the replays branch: the cache or the server is used only while
				// the displayed list is still empty.
				if (subgamesListData.isEmpty())
				if (getSubGames() == null)
					this.refresh();
				else
					this.uiLoadSubGames(getSubGames());
			}
			else if (tabId.equals(TAB_HEIDIAN_ROOMS))
			{
				submode = MODE_HEIDIAN;
				this.refresh();
			}
			else if (tabId.equals(TAB_SEIGE))
			{
				submode = MODE_SEIGE;
				this.refresh();
			}
		}
	}
	
	private void uiLoadSubGames(List<SubGameInfo> subgames)
	{
		subgamesListData = subgames;
		subgamesListViewAdapter.notifyDataSetChanged();
	}

	private List<SubGameInfo> getSubGames() {
		return (List<SubGameInfo>) nvSubGames.value();
	}

	/**
	 * Fetches host lists on a background thread. Union mode always asks for heidian hosts with the
	 * extra "1" argument, and every other mode asks for submode's hosts. A WeiDotaException is
	 * passed to cancel(e,false) and the result stays null, which loadHosts handles by keeping the
	 * old rows.
	 */
	private void reloadHosts(boolean showWait) {

		reloadHostsTask = new ProgressAsyncTask<Void, Void, List<Host>>(this,showWait?"正在载入主机列表，请稍等...":null){
			
			@Override
			protected List<Host> doInBackground(Void... arg0) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				List<WeiDota.Host> list = null;
				try {
					list = (FiveFiveActivity.mode == MODE_UNION) ? weidota.get_hosts("heidian","1"):weidota.get_hosts(FiveFiveActivity.submode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<Host> hosts) {
				super.onPostExecute(hosts);
				loadHosts(hosts);
			}
		};
		reloadHostsTask.execute();
	}
	
	protected void loadHosts(List<Host> hosts)
	{
		Player me = GameClient.me();
		if (hosts != null)
		{
			// The list is stored first so that click positions on either tab resolve to the Host
			// that built the row.
			currentHosts = hosts;
			hostsListViewData.clear();
			for(Host h : currentHosts)
			{
				Map<String,Object> data = new HashMap<String,Object>();
				String title = h.ffid+"#";
				if (h.sgid != -1)
					title += " (副本"+h.sgid+")";
				data.put("HostId", title);
				data.put("HosterName", h.creater);
				if (h.maxlv == -1 && h.minlv == -1)
					data.put("RestrictLv", new Pair<String,Integer>("等级限制：无",Color.GREEN));
				else
				{
					// A negative bound means open-ended: minlv below 0 prints 0 and maxlv below 0
					// prints 300. With minlv 40 and maxlv -1 the text reads 40-300, green when
					// me.lv is at least 40 and red below it. When both bounds are -1 the no-limit
					// text is shown in green.
					String s = String.format("等级限制：%d-%d", (h.minlv < 0 ? 0 : h.minlv),(h.maxlv < 0 ? 300 : h.maxlv));
					boolean canEnter = true;
					if (me == null) canEnter = false;
					else
					{
						if (h.minlv >= 0 && me.lv < h.minlv) canEnter = false;
						if (h.maxlv >= 0 && me.lv > h.maxlv) canEnter = false;
					}
					data.put("RestrictLv",new Pair<String,Integer>(s,canEnter ? Color.GREEN : Color.RED));
				}
				// The player count turns red once count reaches max_player_count(), for example
				// 10/10.
				if (h.count < h.max_player_count())
					data.put("PlayerNum", new Pair<String,Integer>(""+h.count+"/"+h.max_player_count(),Color.GREEN));
				else
					data.put("PlayerNum", new Pair<String,Integer>(""+h.count+"/"+h.max_player_count(),Color.RED));
				// The side labels use the union names when present, with each side counted out of
				// 5.
				if (h.leftUnionName.length() > 0)
					data.put("jinweiCount", h.leftUnionName+"："+h.leftcount+"/5");
				else
					data.put("jinweiCount", "近卫军团："+h.leftcount+"/5");
				if (h.rightUnionName.length() > 0)
					data.put("tianzaiCount", h.rightUnionName+"："+h.rightcount+"/5");
				else
					data.put("tianzaiCount", "天灾军团："+h.rightcount+"/5");
				data.put("jinweiLeader", "近卫队长："+h.leftname);
				data.put("tianzaiLeader", "天灾队长："+h.rightname);
				
				hostsListViewData.add(data);
			}
			hostsListViewAdapter.notifyDataSetChanged();
			heidianListViewAdapter.notifyDataSetChanged();
		}
		else
		{
			// On a null list the old rows stay in place, and the adapters are only told the data
			// is invalid.
			hostsListViewAdapter.notifyDataSetInvalidated();
			heidianListViewAdapter.notifyDataSetInvalidated();
		}
		
	}
	
	/**
	 * Fetches the player's current host for mode. On completion it resets lastShowTextReplayTime
	 * to 0, stores the host in GlobalValue (null included), and redraws everything from it.
	 */
	private void reloadCurrentHost(boolean showWait)
	{
		reloadCurrentFightTask = new ProgressAsyncTask<Void, Void, Host>(this,showWait?"正在载入当前主机，请稍等...":null){
			@Override
			protected Host doInBackground(Void... arg0) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				WeiDota.Host host = null;
				try {
					host = weidota.player_get_current_55(FiveFiveActivity.mode);
				} catch (Exception e) {
					this.cancel(e,false);
				}
				return host;
			}
			
			@Override
			protected void onPostExecute(WeiDota.Host host) {
				super.onPostExecute(host);
				lastShowTextReplayTime = 0;
				GlobalValue.setCurrent55Host(FiveFiveActivity.this,host,mode);
				loadCurrentHost(host,false);
			}
		};
		reloadCurrentFightTask.execute();
	}
	
	/**
	 * When name or said is null this sends a query; otherwise it sends the message. Both calls
	 * pass the chat cursor and the host id. The result goes to loadHostChatSendResult.
	 */
	private void reloadCurrentHostChat(String name,String said,int ffid) {
		new ProgressAsyncTask<Void, Void, HostChatSendResult>(this,null){
			@Override
			protected HostChatSendResult doInBackground(Void... arg0) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				WeiDota.HostChatSendResult result = null;
				try {
					result = (name == null || said == null) ? weidota.player_host_chat_query(after_cid,ffid) : weidota.player_host_chat_send(name, said,after_cid,ffid);
				} catch (Exception e) {
					this.cancel(e,false);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(HostChatSendResult hostChat) {
				super.onPostExecute(hostChat);
				loadHostChatSendResult(hostChat);
			}
		}.execute();
	}
	
	/**
	 * Advances the cursor, reverses recent in place and appends every entry whose text is not
	 * blank to both lists. A list received as [a, b, c] is appended as c, b, a. Entries whose text
	 * is only whitespace are skipped.
	 */
	private void loadHostChatSendResult(HostChatSendResult hostChat) {
		after_cid = hostChat.last_cid;
		Collections.reverse(hostChat.recent);
		for(HostChatEntry ce : hostChat.recent)
		{
			if (!"".equals(ce.said.trim()))
				appendChat(ce.name,ce.said);
		}
		textReplayViewAdapter.notifyDataSetChanged();
	}

	private void appendChat(String name, String said) {
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("TextTime", name);
		data.put("TextContent", said);
		textReplayData.add(data);
		chatData.add(data);
	}
	
	/**
	 * Finds the player's own real_order by matching the WeiDota pid. It returns 0 when the player
	 * is absent, and 0 matches no heidian seat (1 to 10) and neither captain check.
	 */
	protected int getSelfPosition(Host host) {
		WeiDota weidota = WeiDota.getInstance(this);
		String pid = weidota.getPid();
		int real_order = 0;
		for (int i = 0;i<host.players.size();i++)
		{
			PlayerInfo pi = host.players.get(i);
			if (pi.pid.equals(pid))
			{
				real_order = pi.real_order;
				break;
			}
		}
		return real_order;
	}
	
	/**
	 * Returns the player's own status, or 0 when the player is absent. Callers treat a value above
	 * 0 as ready.
	 */
	protected int getSelfStatus(Host host) {
		WeiDota weidota = WeiDota.getInstance(this);
		String pid = weidota.getPid();
		int status = 0;
		for (int i = 0;i<host.players.size();i++)
		{
			PlayerInfo pi = host.players.get(i);
			if (pi.pid.equals(pid))
			{
				status = pi.status;
				break;
			}
		}
		return status;
	}
	
	/**
	 * Starts or stops the one-second replay timer for this host, rebuilds the player grid unless
	 * only the replay is wanted, rebuilds the visible replay lines, then sets the main button and
	 * the title. The host may be null, in which case the grid keeps only the two headers and the
	 * rooms tab opens.
	 */
	protected void loadCurrentHost(Host host,boolean refreshTextReplayOnly) {
		WeiDota weidota = WeiDota.getInstance(this);
		// The local tick runs only while a started, unfinished host has text records. Any other
		// host stops it, and so does a null host.
		if (host != null && host.started() && !host.finished() && host.text_replay.size() > 0)
		{
			this.startRefreshTextReplayTimer();
		}
		else
			this.stopRefreshTextReplayTimer();
		
		int now = MyUtil.time();
		
		// When refreshTextReplayOnly is true, only the text replay and the button state are rebuilt
		// and the player grid is left as it is.
		if (!refreshTextReplayOnly)
		{
			playersGridData.clear();
			Map<String,Object> jinweiData = new HashMap<String,Object>();
			if (host != null && host.leftUnionName.length() > 0)
				jinweiData.put("HeroName",new Pair<String,Integer>(host.leftUnionName,Color.RED));
			else
				jinweiData.put("HeroName",new Pair<String,Integer>("近卫军团",Color.RED));
			jinweiData.put("HeroIcon","@drawable/jinwei");
			jinweiData.put("ReadyIcon","");
			jinweiData.put("HeroStrategy","");
			playersGridData.add(jinweiData);
			Map<String,Object> tianzaiData = new HashMap<String,Object>();
			if (host != null && host.rightUnionName.length() > 0)
				tianzaiData.put("HeroName",new Pair<String,Integer>(host.rightUnionName,Color.GREEN));
			else
				tianzaiData.put("HeroName",new Pair<String,Integer>("天灾军团",Color.GREEN));
			tianzaiData.put("HeroIcon","@drawable/tianzai");
			tianzaiData.put("ReadyIcon","");
			tianzaiData.put("HeroStrategy","");
			playersGridData.add(tianzaiData);

			// For a started host the players are sorted in a copy, so the cached host's own list
			// keeps its order.
			List<PlayerInfo> players = null;
			if (host != null){
				players = host.players;
				if (host.started() && players != null){
					players = new LinkedList<PlayerInfo>(players);
					Collections.sort(players);
				}
			}
			
			if (host != null)
				if (!host.type.equals(MODE_HEIDIAN))
				{
					btnReady.setVisibility(View.GONE);
					
					// Each row i adds player i, or an empty placeholder. For tuan, player i+5 goes
					// beside it, or an empty cell, which gives two columns of five: with 7
					// players, rows 0 and 1 fill both sides and rows 2 to 4 have empty right
					// cells. Sub-game and super add a closed cell instead, and any other type adds
					// one cell per row. Super uses max_player_count() rows.
					int max_count = 5;
					if (host.type.equals(MODE_SUPER))
						max_count = host.max_player_count();
					for( int i = 0;i<max_count;i++)
			    	{
						if (i < players.size())
						{
							PlayerInfo pi = players.get(i);
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("PlayerInfo", pi);
							data.put("HeroName", new Pair<String,Integer>(pi.hero_name+" Lv"+WeiDota.exp_to_lv(pi.exp),Color.WHITE));
							data.put("HeroIcon", pi.hero_icon);
							data.put("HeroStrategy", pi.chineseStrategy());
							playersGridData.add(data);
						}
						else
						{
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("HeroName", new Pair<String,Integer>("打开",Color.BLUE));
							data.put("HeroIcon", "@drawable/no_hero_icon");
							data.put("HeroStrategy", "");
							playersGridData.add(data);
						}
						
						if (host.type.equals(MODE_TUAN))
						if (max_count+i < players.size())
						{
							PlayerInfo pi = players.get(i+5);
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("PlayerInfo", pi);
							data.put("HeroName", new Pair<String,Integer>(pi.hero_name+" Lv"+WeiDota.exp_to_lv(pi.exp),Color.WHITE));
							data.put("HeroIcon", pi.hero_icon);
							data.put("HeroStrategy", pi.chineseStrategy());
							playersGridData.add(data);
						}
						else
						{
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("HeroName", new Pair<String,Integer>("打开",Color.BLUE));
							data.put("HeroIcon", "@drawable/no_hero_icon");
							data.put("HeroStrategy", "");
							playersGridData.add(data);
						}
						else if (host.type.equals(MODE_SUBGAME) || host.type.equals(MODE_SUPER))
						{
							Map<String,Object> data = new HashMap<String,Object>();
							data.put("HeroName", new Pair<String,Integer>("关闭",Color.DKGRAY));
							data.put("HeroIcon", "@drawable/no_hero_icon");
							data.put("HeroStrategy", "");
							playersGridData.add(data);
						}
			    	}
				}
				else
				{
					// real_order = i + column*5 runs 1, 6, 2, 7, ... 5, 10, so each row pairs seat
					// i on the left with seat i+5 on the right, and the seats alternate sides in
					// the grid.
					int selfPos = this.getSelfPosition(host);
					for (int i = 1;i<=5;i++)
						for (int column = 0;column < 2;column++)
						{
							int index = 0;
					    	boolean isExisted = false;
							int real_order = i+column*5;
							PlayerInfo pi;
							for (int j = 0;j<host.players.size();j++)
							{
								pi = host.players.get(j);
								if (pi.real_order == real_order)
								{
									index = j;
									isExisted = true;
									break;
								}
							}
							if (isExisted)
							{
								pi = host.players.get(index);
								// A seated player's name is shown only for the captain seats 1 and
								// 6, for the player's own seat, or when the player is a captain
								// looking at their own side (1 sees 1 to 5, 6 sees 6 to 10). Any
								// other seat keeps its icon, ready mark and strategy but shows 打开
								// instead of the name. For example, a player at seat 3 sees names
								// at seats 1, 6 and 3 only.
								if (real_order != 1 && real_order != 6
										&& !(selfPos == 1 && real_order <= 5)
										&& !(selfPos == 6 && real_order >= 6)
										&& selfPos != real_order)
								{
									Map<String,Object> data = new HashMap<String,Object>();
									data.put("PlayerInfo", pi);
									data.put("HeroName", new Pair<String,Integer>("打开",Color.BLUE));
									data.put("HeroIcon", pi.hero_icon);
									if (pi.status > 0)
										data.put("ReadyIcon", "@drawable/ready");
									else
										data.put("ReadyIcon", "");
									data.put("HeroStrategy", pi.chineseStrategy());
									playersGridData.add(data);
								}
								else
								{
									Map<String,Object> data = new HashMap<String,Object>();
									data.put("PlayerInfo", pi);
									data.put("HeroName", new Pair<String,Integer>(pi.hero_name+" Lv"+WeiDota.exp_to_lv(pi.exp),Color.WHITE));
									data.put("HeroIcon", pi.hero_icon);
									if (pi.status > 0)
										data.put("ReadyIcon", "@drawable/ready");
									else
										data.put("ReadyIcon", "");
									data.put("HeroStrategy", pi.chineseStrategy());
									// When the player's own seat is ready, the ready button is
									// hidden. This code never shows it again.
									if (selfPos == real_order)
									if (pi.status > 0)
										btnReady.setVisibility(View.GONE);
									playersGridData.add(data);
								}
							}
							else
							{
								Map<String,Object> data = new HashMap<String,Object>();
								data.put("HeroName", new Pair<String,Integer>("关闭",Color.DKGRAY));
								data.put("HeroIcon", "@drawable/no_hero_icon");
								data.put("ReadyIcon", "");
								data.put("HeroStrategy", "");
								playersGridData.add(data);
							}
						}
				}
			else
			{
				// With no host, the grid has only the two header cells and the rooms tab is
				// selected.
				playersGridViewAdapter.notifyDataSetChanged();
				tabHost.setCurrentTabByTag(TAB_ENTER_ROOMS);
			}
			playersGridViewAdapter.notifyDataSetChanged();
		}
    	
    	if (host != null)
    	{
        	// The replay is rebuilt only when the host has a nonzero start_time and a record list.
        	// Otherwise the toast threshold drops back to 0.
        	if (host.start_time != 0 && host.text_replay != null)
        	{
        		textReplayData.clear();
        		int lastReplayTime = 0;
            	for (Iterator<TextRecord> it = host.text_replay.iterator();it.hasNext();)
            	{
            		TextRecord tr = it.next();
            		// tr.time is scaled by /1000*10, which is the same as dividing by 100. A
            		// record with time 1500 appears once now reaches start_time + 15.
            		if (host.start_time + tr.time / 1000.0 * 10 <= now)//只显示已经发生的时间
            		{
	            		Map<String,Object> data = new HashMap<String,Object>();
	            		data.put("TextTime", describeFightTime(tr.time,true));
	            		data.put("TextContent", tr.text);
	            		textReplayData.add(data);
	                	// Records newer than the last pass's final shown time raise a toast.
	                	if (tr.time > lastShowTextReplayTime)
	                	{
	                		UIHelper.showToast(FiveFiveActivity.this, tr.text);
	                	}
	                	lastReplayTime = tr.time;
            		}
            	}
            	// Chat lines always come after the replay lines, because the replay part is
            	// rebuilt from scratch on each pass.
            	textReplayData.addAll(chatData);
            	lastShowTextReplayTime = lastReplayTime;
            	textReplayViewAdapter.notifyDataSetChanged();
        	}else lastShowTextReplayTime = 0;
        	
    		// timeDiff is only printed to the log.
    		int timeDiff = host.start_time - now;
    		System.err.println("战斗开始：" + timeDiff+"，战斗时间："+host.game_time);

			if (!host.started())
			{
				// Heidian seats 1 and 6 get an enabled button with the captain text. A ready
				// member gets a disabled button, and any other member gets an enabled one.
				if (host.type.equals(FiveFiveActivity.MODE_HEIDIAN))
				{
					int pos = getSelfPosition(host);
					if (pos == 1 || pos == 6)
					{
						btnShowReplay.setEnabled(true);
						btnShowReplay.setText("队长不能退出");
					}
					else
					if (getSelfStatus(host) > 0)
					{
						btnShowReplay.setEnabled(false);
						btnShowReplay.setText("已准备，不能退出");
						
					}
					else
					{
						btnShowReplay.setEnabled(true);
						btnShowReplay.setText("未准备，可以退出");
					}
				}
				else if (host.creater != null && host.creater.equals(weidota.getPid()))
				{
					btnShowReplay.setEnabled(true);
					btnShowReplay.setText("开始战斗（主机创建者无法退出）");
				}
				else
				{
					btnShowReplay.setEnabled(true);
					btnShowReplay.setText("战斗尚未开始，你可以选择退出");
				}
			}
			else if (host.finished() && host.text_replay.size() > 0)
			{
				btnShowReplay.setEnabled(true);
				btnShowReplay.setText("战斗已经结束，点击查看结果！");
				UIHelper.showToast(this, "战斗结束了，赶快观看精彩战报吧！");
			}
			else
			{
				if (host.text_replay.size() > 0)
				{
					btnShowReplay.setEnabled(true);
					btnShowReplay.setText("战斗尚未结束...");
					// Schedules one local redraw at the fight's end, with a delay of (start_time +
					// game_time - now) * 1000. With start 1000, game_time 300 and now 1200 the
					// delay is 100 * 1000 = 100000.
					DarkThread.getThread().runOnUiThread(this, new Runnable()
					{
						@Override
						public void run() {
							FiveFiveActivity.this.refreshCurrentHostLocally();
						}},(host.start_time+host.game_time-now)*1000);
				}
				else
				{
					btnShowReplay.setEnabled(true);
					btnShowReplay.setText("战斗尚未结束...");
				}
					
			}
			
			// With ffid 12 and sgid 3 this reads 主机#12 (副本3). An sgid of -1 leaves out the suffix.
			tvHostTitle.setText(String.format("主机#%d%s",host.ffid,host.sgid == -1 ? "" : " (副本" + host.sgid + ")"));
			tvHostTitle.setTextColor(Color.YELLOW);
    	}
		
	}

	private void startRefreshTextReplayTimer() {
		System.err.println("Starting refresh timer");
		// A second start while the timer runs is ignored. It runs until
		// stopRefreshTextReplayTimer is called, at the latest in onStop, and only the screen in
		// front starts it, so a load that ends after onStop does not start it again.
		if (refreshTextReplayTimer == null && GameActivity.getForegroundActivity() == this)
		{
			refreshTextReplayTimer = new Timer();
			refreshTextReplayTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						public void run() {
							FiveFiveActivity.this.refreshCurrentHostLocally();
						}});
				}}, 1000,1000);
		}
	}
	
	/**
	 * Makes no network call. It redraws only the replay part from the cached host, so more lines
	 * appear as time passes. It stops the timer when the cache holds no host or when no activity
	 * is in the foreground, and it skips the tick while a reload runs.
	 */
	private void refreshCurrentHostLocally() {
		System.err.println("Refresh timer");
		if (GlobalValue.getCurrent55Host(FiveFiveActivity.this, mode) == null)
		{
			this.stopRefreshTextReplayTimer();
		}
		else if (!refreshing())
		{
			if (GameActivity.getForegroundActivity() == null)
			{
				UIHelper.showToast(this, "游戏关闭，因此停止播放实时战报");
				this.stopRefreshTextReplayTimer();
			}
			else
			loadCurrentHost(GlobalValue.getCurrent55Host(this, mode),true);
		}
	}

	/**
	 * Calling it when no timer is running does nothing.
	 */
	private void stopRefreshTextReplayTimer() {
		System.err.println("Stoping refresh timer");
		if (refreshTextReplayTimer != null)
		{
			refreshTextReplayTimer.cancel();
			refreshTextReplayTimer = null;
		}
	}
	
	/**
	 * When fight_time is true the value is first divided by 100 through /1000*10. Up to 60 prints
	 * as seconds; above that it splits into minutes and seconds. 6500 becomes 65 and prints 1分5秒,
	 * while 6000 becomes 60 and prints 60秒.
	 */
	private String describeFightTime(int time,boolean fight_time)
	{
		if (fight_time)
			time = (int)(time / 1000.0 * 10);
		return (time <= 60) ? (time + "秒") : (""+(time/60)+"分"+(time%60)+"秒");
	}

	@Override
	public void refresh() {
		refresh(true);
	}
	
	/**
	 * Reloads only the current tab. Rooms and heidian differ only in the submode set before
	 * reloadHosts. Seige ignores showWait and always shows a progress message.
	 */
	public void refresh(boolean showWait)
	{
		if (tabHost.getCurrentTabTag().equals(TAB_ENTER_ROOMS))
		{
			submode = mode;
			reloadHosts(showWait);
		}
		else
		if (tabHost.getCurrentTabTag().equals(TAB_CURRENT_FIGHT))
		{
			reloadCurrentHost(showWait);
		}
		else if (tabHost.getCurrentTabTag().equals(TAB_RECENT_REPLAYS))
			reloadRecentReplays(showWait);
		else if (tabHost.getCurrentTabTag().equals(TAB_SUB_GAMES))
			reloadSubGames(showWait);
		else if (tabHost.getCurrentTabTag().equals(TAB_HEIDIAN_ROOMS))
		{
			submode = MODE_HEIDIAN;
			reloadHosts(showWait);
		}
		else if (tabHost.getCurrentTabTag().equals(TAB_SEIGE))
			reloadSeigeDefenders();
	}
	
	/**
	 * Fetches the defenders and caches them through setSeigeDefenders. A WeiDotaException goes to
	 * cancel(e,false) and leaves the result null.
	 */
	private void reloadSeigeDefenders() {
		final WeiDota weidota = WeiDota.getInstance(this);
		reloadSeigeTask = new ProgressAsyncTask<Void, Void, SeigeDefendersInfo>(this, "正在载入守城公会成员...")
		{

			@Override
			protected SeigeDefendersInfo doInBackground(Void... arg0) {
				SeigeDefendersInfo info = null;
				
				try {
					info = weidota.seige_get_defenders();
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				
				return info;
			}
			
			@Override
			protected void onPostExecute(SeigeDefendersInfo defenders) {
				super.onPostExecute(defenders);
				setSeigeDefenders(defenders);
			}
			
		};
		reloadSeigeTask.execute();
	}

	/**
	 * Besides storing the defenders, it replaces the headbar title with the defending union's name
	 * and a subtitle about healing.
	 */
	protected void setSeigeDefenders(SeigeDefendersInfo defenders) {
		headbarManager.setTitle("攻城战 - "+defenders.union_name);
		headbarManager.setSubTitle("攻城战将抑制回血，并且不会自动回血");
		nvSeigeDefenders.set(defenders);
		defendersGridViewAdapter.notifyDataSetChanged();
		
	}

	private void reloadSubGames(boolean showWait) {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, List<SubGameInfo>>(this, showWait ? "载入副本中..." : null){
			@Override
			protected List<SubGameInfo> doInBackground(Void... arg0) {
				List<SubGameInfo> subgames = null;
				try {
					subgames = weidota.list_subgames();
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return subgames;
			}
			@Override
			protected void onPostExecute(List<SubGameInfo> subgames) {
				super.onPostExecute(subgames);
				setSubGames(subgames);
			}
		}.execute();
	}

	/**
	 * Caches the list first, so the tab can be drawn from the cache after the activity is
	 * recreated.
	 */
	protected void setSubGames(List<SubGameInfo> subgames) {
		nvSubGames.set(subgames);
		uiLoadSubGames(subgames);
	}

	private void reloadRecentReplays(boolean showWait) {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, List<Host>>(this, showWait ? "载入最近战报..." : null){

			@Override
			protected List<Host> doInBackground(Void... arg0) {
				List<WeiDota.Host> list = null;
				try {
					list = weidota.get_recent_replays(FiveFiveActivity.mode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(List<Host> hosts) {
				super.onPostExecute(hosts);
				setRecentReplays(hosts);
			}
			
		}.execute();
	}

	/**
	 * Only tuan, subgame and super lists are cached. Other modes are drawn but not stored, so
	 * getRecentReplays returns null for them and the tab fetches again.
	 */
	protected void setRecentReplays(List<Host> hosts) {
		if (mode == MODE_TUAN)
			nvTuanRecentReplays.set(hosts);
		else if (mode == MODE_SUBGAME)
			nvSubgameRecentReplays.set(hosts);
		else if (mode == MODE_SUPER)
			nvSupergameRecentReplays.set(hosts);
		this.uiLoadRecentReplay(hosts);
	}

	protected List<Host> getRecentReplays() {
		if (mode == MODE_TUAN)
			return (List<Host>)nvTuanRecentReplays.value();
		else if (mode == MODE_SUBGAME)
			return (List<Host>)nvSubgameRecentReplays.value();
		else if (mode == MODE_SUPER)
			return (List<Host>)nvSupergameRecentReplays.value();
		return null;
	}

	/**
	 * A null list leaves the old rows in place and invalidates the adapter. It also sets
	 * loadedRecentReplay to null, so the next switch to the tab tries again.
	 */
	protected void uiLoadRecentReplay(List<Host> hosts) {

		loadedRecentReplay = hosts;

		if (hosts != null)
		{
			replaysData.clear();
			for(Host host : hosts)
			{
				Map<String,Object> data = new HashMap<String,Object>();
				data.put("host", host);
				String hostId = "#"+host.ffid;
				if (host.sgid != -1)
					hostId += " (副本"+host.sgid+")";
				data.put("HostId", hostId);
				data.put("GameTime", describeFightTime(host.game_time,false));
				data.put("Players",listPlayers(host.players,host.type));
				replaysData.add(data);
			}
			replaysViewAdapter.notifyDataSetChanged();
		}

		else
			replaysViewAdapter.notifyDataSetInvalidated();
	
	}
	
	/**
	 * Sorts the given list in place, so the host's own player list is reordered. Tuan and sub-game
	 * join every hero with a comma and put VS before the sixth: A，B，C，D，E VS F. Fewer than six
	 * players gives no VS. Super joins them all with commas. Any other type splits the players by
	 * real_order into seats 1 to 5 and the rest, so A, B and C at seats 1, 2 and 7 give A，B VS C.
	 */
	private Object listPlayers(List<PlayerInfo> players,String hostType) {
		Collections.sort(players);
		Iterator<PlayerInfo> it = players.iterator();
		StringBuffer s = new StringBuffer();
		StringBuffer left = new StringBuffer(),right = new StringBuffer();
		int index = 0;
		if (hostType.equals(MODE_TUAN) || hostType.equals(MODE_SUBGAME))
		{
			while(it.hasNext())
			{
				if (index == 5)
					s.append(" VS ");
				else
				if (index != 0)
					s.append("，");
				s.append(it.next().hero_name);
				index ++;
			}
		}
		else if (!hostType.equals(MODE_SUPER))
		{
			while(it.hasNext())
			{
				WeiDota.Host.PlayerInfo pi = it.next();
				if (pi.real_order <= 5)
				{
					if (left.toString().length() > 0)
						left.append("，");
					left.append(pi.hero_name);
				}
				else
				{
					if (right.toString().length() > 0)
						right.append("，");
					right.append(pi.hero_name);
				}
				index ++;
			}
			s.append(left);
			s.append(" VS ");
			s.append(right);
		}
		else
		{
			while(it.hasNext())
			{
				if (index != 0)
					s.append("，");
				s.append(it.next().hero_name);
				index ++;
			}
		}
		return s.toString();
	}

	/**
	 * Only the hosts, current-fight and seige tasks count. Sub-game, replay and chat loads run
	 * without being tracked.
	 */
	@Override
	public boolean refreshing() {
		return 	(reloadHostsTask != null && reloadHostsTask.isRunning())
			|| 	(reloadCurrentFightTask != null && reloadCurrentFightTask.isRunning())
			|| 	(reloadSeigeTask != null && reloadSeigeTask.isRunning())
			;
	}

	/**
	 * Rows of the rooms list and of the heidian list both open the join dialog of onEnterHost. The
	 * heidian rows' side buttons use onEnterHeidian instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		if (av == hostsListView)
			onEnterHost(position);
		else if (av == lvReplays)
		{
			@SuppressWarnings("unchecked")
			Map<String,Object> data = (Map<String, Object>) av.getItemAtPosition(position);
			onViewReplay(data);
		}
		else if (av == subgamesListView)
		{
			SubGameInfo subgame = (SubGameInfo) av.getItemAtPosition(position);
			onClickSubGame(subgame);
		}
		else if (av == gvPlayers)
		{
			// The header cells and empty cells have no PlayerInfo, so tapping them leads to the
			// friend-invite path.
			Map<String,Object> data = (Map<String,Object>)gvPlayers.getItemAtPosition(position);
			PlayerInfo pi = (PlayerInfo)data.get("PlayerInfo");
			if (pi != null)
				onClickHostPlayer(pi);
			else
				onClickEmptyPlayer();
		}
		else if (av == heidianListView)
		{
			onEnterHost(position);
		}
		else if (av == gvDefenders)
		{
			onClickDefender(position);
		}
	}
	
	/**
	 * Offers friends only while the cached host has not started. The friend list comes from the
	 * cache entry keyed by the player's pid followed by "Friends", and each option is shown as the
	 * friend's name plus Lv and their level.
	 */
	private void onClickEmptyPlayer() {
		final WeiDota.Host currentHost = GlobalValue.getCurrent55Host(this, mode);
		if (currentHost != null)
		{
			if (currentHost.started())
				UIHelper.showToast(this, "主机已开始.");
			else
			{
				WeiDota weidota = WeiDota.getInstance(this.getBaseContext());
				final List<Friend> friends = (List<Friend>) GameCacheValue.get(weidota.getPid()+NV_FRIENDS, List.class).value();
				
				if (friends == null || friends.size() == 0)
					UIHelper.showToast(this, "你当前没有好友，请去好友系统刷新好友吧。。");
				else
				{
					final String[] names = new String[friends.size()];
					for (int i = 0;i<friends.size();i++)
						names[i] = friends.get(i).name+"Lv"+friends.get(i).lv;

					ChooseOneDialog.open(FiveFiveActivity.this, "招募好友", names, new ChooseOneDialog.ChooseOneDialogListener()
					{

						@Override
						public void onChoose(String option) {
							// Every friend whose label matches gets an invite, so two friends with
							// the same name and level would each get a dialog.
							for (int i = 0;i<names.length;i++)
							if (names[i].equals(option))
							{
								inviteFriend(currentHost.ffid,friends.get(i));
							}
						}

						@Override
						public void onCancel() {
							UIHelper.showToast(FiveFiveActivity.this, "啥也没选。。。");
						}});
				}
			}
		}
	}

	/**
	 * The dialog shows a cost of 100 + lv*10 gold, so level 25 shows 350. Only the positive button
	 * sends the request.
	 */
	private void inviteFriend(final long ffid,final Friend friend) {
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setTitle("招募好友:"+friend.name);
		dialog.setMessage("将花费金币："+(100 + friend.lv * 10));
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				employFriends(ffid,friend);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton("关闭", null);
		dialog.show();		
	}
	
	/**
	 * Sends the employ request for the host. No reload or redraw follows.
	 */
	private void employFriends(final long ffid, final Friend friend) {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, Void>(this, "招募中..."){

			@Override
			protected Void doInBackground(Void... params) {
				try {
					weidota.player_employ_for_55(ffid,friend.pid);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
			
		}.execute();
	}

	private void onClickHostPlayer(final PlayerInfo pi) {
		showHostPlayerOperationPanel(pi);
	}

	/**
	 * Three actions: kick (which reloads the host afterwards), show the player's profile, or
	 * close.
	 */
	private void showHostPlayerOperationPanel(final PlayerInfo pi) {

		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setTitle(pi.hero_name+" Lv"+(WeiDota.Player.exp_to_lv(pi.exp)));
		dialog.setMessage("请选择：");
		dialog.setPositiveButton("踢出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				kickoutPlayer(pi.pid);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton("查看信息", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showPlayerInfo(pi.pid);
				dialog.cancel();
			}
		});
		dialog.setNeutralButton("关闭", null);
		dialog.show();
	}

	/**
	 * After the kick, the current host is reloaded with a wait dialog so the grid drops the
	 * player.
	 */
	protected void kickoutPlayer(final String victimPid) {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, Void>(this, "踢出游戏中，请稍等..."){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					weidota.player_kick_player(victimPid,FiveFiveActivity.mode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				UIHelper.showToast(getContext(), "已踢出，需要刷新游戏信息。");
				reloadCurrentHost(true);
			}
		}.execute();
	}
	
	/**
	 * The alert appears only when a player came back. A failed lookup leaves p null and shows
	 * nothing here.
	 */
	protected void showPlayerInfo(final String pid) {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, Player>(this, "获取信息中，请稍等..."){

			@Override
			protected Player doInBackground(Void... params) {
				Player p = null;
				try {
					p = weidota.player_get_other_player_info(pid,FiveFiveActivity.mode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return p;
			}
			
			@Override
			protected void onPostExecute(Player p)
			{
				super.onPostExecute(p);
				if (p != null)
				{
					String message = GameClient.describePlayer(p, false);
					UIHelper.showAlert(this.getContext(), p.name, message);
				}
			}
		}.execute();
	}
	
	private void onClickSubGame(final SubGameInfo subgame) {
		chooseStrategyToCreateSubGame(subgame);
	}
	
	/**
	 * Uses the same strategy layout as the join dialogs. The tip gives the gold cost and, when the
	 * drop list is non-empty, the title of the first drop.
	 */
	protected void chooseStrategyToCreateSubGame(final SubGameInfo subgame) {
		Player me = GameClient.me();
		if (me != null)
		{
			ViewGroup strategyView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.choose_strategy, null);
    		final CustomDialog.Builder dialog = new CustomDialog.Builder(this);
    		dialog.setTitle("选择最适合你的战斗角色");
    		dialog.setView(strategyView);
    		final CustomDialog strategyDialog = dialog.create();
    		
    		OnClickListener clickStrategyHandler = new OnClickListener()
    		{
				@Override
				public void onClick(View v) {
					switch (v.getId())
					{
					case R.id.strategy_rou:
						createSubGame(subgame,"rou");
			    		strategyDialog.cancel();
						break;
					case R.id.strategy_dps:
						createSubGame(subgame,"dps");
			    		strategyDialog.cancel();
						break;
					case R.id.strategy_magic:
			    		createSubGame(subgame,"magic");
			    		strategyDialog.cancel();
						break;
					case R.id.strategy_help:
			    		createSubGame(subgame,"help");
			    		strategyDialog.cancel();
						break;
					case R.id.strategy_cancel:
						strategyDialog.cancel();
						break;
					}
				}};
				String tip = "副本建主将消耗5点战斗次数和" + subgame.cost_gold +"金币";
				if (subgame.drop.length > 0)
				{
					tip += "。胜利后，建主玩家将有一定概率获得【"+subgame.drop[0].title()+"】！物品栏记得留出空格哦。";
				}
				((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText(tip);
				((View)strategyView.findViewById(R.id.strategy_cancel)).setOnClickListener(clickStrategyHandler);
				((View)strategyView.findViewById(R.id.strategy_dps)).setOnClickListener(clickStrategyHandler);
				((View)strategyView.findViewById(R.id.strategy_help)).setOnClickListener(clickStrategyHandler);
				((View)strategyView.findViewById(R.id.strategy_magic)).setOnClickListener(clickStrategyHandler);
				((View)strategyView.findViewById(R.id.strategy_rou)).setOnClickListener(clickStrategyHandler);
	    		strategyDialog.show();
		}
	}

	/**
	 * On success it updates the cached player and switches to the current-fight tab. That tab
	 * change draws the host cached for mode, or fetches it when none is cached.
	 */
	private void createSubGame(final SubGameInfo subgame, final String strategy) {
		new ProgressAsyncTask<Void, Void, Player>(this, "正在创建副本游戏..."){
			@Override
			protected Player doInBackground(Void... params) {
				Player me = null;
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				try {
					me = weidota.player_host_subgame(subgame,strategy);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return me;
			}
			
			@Override
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				UIHelper.showToast(this.getContext(), "创建成功！");
				GameClient.getInstance().updateMe(me);
				tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
			}
		}.execute();
	}

	/**
	 * Super hosts open ShowFightSuperActivity and every other type opens ShowFightExtActivity,
	 * both by ffid.
	 */
	private void onViewReplay(Map<String,Object> item)
	{
		
		WeiDota.Host host = (WeiDota.Host)item.get("host");
		if (host.type.equals(MODE_SUPER))
			ShowFightSuperActivity.showFight(this,host.ffid);
		else
			ShowFightExtActivity.showFight(this,host.ffid);
	}
	
	/**
	 * Acts only when the cached defender list has this position. The confirm dialog starts a fight
	 * against the defender's "Pid" in seige mode.
	 */
	private void onClickDefender(int position)
	{
		SeigeDefendersInfo sdinfo = (SeigeDefendersInfo)nvSeigeDefenders.value();
		
		if (sdinfo != null
		&& sdinfo.defenders != null
		&& sdinfo.defenders.size() > position)
		{
			final Map<String,Object> item = sdinfo.defenders.get(position);
			CustomDialog.Builder confirmDialog = new CustomDialog.Builder(this);
			confirmDialog.setTitle("攻城确认");
			confirmDialog.setMessage("你将和"+(String)item.get("HeroName")+"进行战斗。\n确定要攻城吗？");
			confirmDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					fightSeigeDefender((String)item.get("Pid"));
				}
			});
			confirmDialog.setNegativeButton("取消", null);
			UIHelper.showAlert(confirmDialog);
		}
	}

	protected void fightSeigeDefender(String pid) {
		ShowFightActivity.fightPlayer(this,pid,FiveFiveActivity.MODE_SEIGE);
	}
	
	/**
	 * The tip depends on max_player_count(): above 10, exactly 10 (with a cost of lv*10+100 gold)
	 * and exactly 5. Any other size keeps the layout's default text. Nothing happens when the
	 * position is outside currentHosts or GameClient.me() is null.
	 */
	private void onEnterHost(int position)
	{
		if (currentHosts != null && position < currentHosts.size())
		{
			Host host = currentHosts.get(position);

			Player me = GameClient.me();
			if (me != null)
			{
				ViewGroup strategyView = (ViewGroup)this.getLayoutInflater().inflate(R.layout.choose_strategy, null);
	    		final CustomDialog.Builder dialog = new CustomDialog.Builder(this);
	    		dialog.setTitle("选择最适合你5v5的战斗角色");
	    		dialog.setView(strategyView);
	    		
	    		final CustomDialog strategyDialog = dialog.create();
	    		
	    		OnClickListener clickStrategyHandler = new OnClickListener()
	    		{
					@Override
					public void onClick(View v) {
						switch (v.getId())
						{
						case R.id.strategy_rou:
				    		enterHost(host,"rou");
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_dps:
				    		enterHost(host,"dps");
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_magic:
				    		enterHost(host,"magic");
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_help:
				    		enterHost(host,"help");
				    		strategyDialog.cancel();
							break;
						case R.id.strategy_cancel:
							strategyDialog.cancel();
							break;
						}
					}};
				if (host.max_player_count() > 10)
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("超级副本每天第一次加入免费，第二次开始每次收取副本所要求的金币，胜利10%概率获得奖励，失败也有1%获得奖励");
				else if (host.max_player_count() == 10)
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("战斗将消耗5点战斗次数和" + (me.lv * 10 + 100) + "金币，随机的团获胜10%获得奖励");
				else if (host.max_player_count() == 5)
					((TextView)strategyView.findViewById(R.id.enter_host_tip)).setText("帮本有1%概率获得奖励，还有概率获得其它奖励。不消耗金币.");
				
	    		((View) strategyView.findViewById(R.id.strategy_cancel)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_dps)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_help)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_magic)).setOnClickListener(clickStrategyHandler);
	    		((View) strategyView.findViewById(R.id.strategy_rou)).setOnClickListener(clickStrategyHandler);
	    		strategyDialog.show();
			}
		}
	}
	/**
	 * Non-heidian joins send seat value 0.
	 */
	protected void enterHost(final Host host,final String strategy)
	{
		enterHost(host,strategy,0);
	}
	
	protected void enterHost(final Host host,final String strategy,final int pos)
	{
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void, Void, Player>(FiveFiveActivity.this, "请求服务器...")
		{
			@Override
			protected Player doInBackground(Void... params) {
				Player player = null;
				
				try {
					player = weidota.player_attend55(host.ffid,strategy,pos);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return player;
			}
			
			// Updates the cached player with the server's reply and then switches tabs, so the
			// current-fight tab draws the new host.
			@Override
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				UIHelper.showToast(this.getContext(), "加入了主机"+host.ffid+"#");
				tabHost.setCurrentTabByTag(TAB_CURRENT_FIGHT);
			}
		}.execute();
	}
	
	/**
	 * All three buttons act on the host GlobalValue holds for mode.
	 */
	@Override
	public void onClick(View v) {
		Host currentHost = GlobalValue.getCurrent55Host(this, mode);
		
		switch (v.getId())
		{
		case R.id.btnSend:
			// An empty message is refused. A message is sent only with both a player and a cached
			// host, and the field is cleared before the request goes out.
			String said = ((EditText)this.findViewById(R.id.etSpeak)).getText().toString();
			if (said.length() == 0)
				UIHelper.showToast(this, "不要发送空消息");
			else
			{
				Player me = GameClient.me();
				if (me != null && currentHost != null)
				{
					((EditText)this.findViewById(R.id.etSpeak)).setText("");
					reloadCurrentHostChat(me.name,said,(int) (currentHost.ffid));
				}
			}
			break;
		case R.id.btnShowReplay:
			if (currentHost != null)
			{
				// Before the start, the creator starts the fight and anyone else leaves it. After
				// the start, the replay opens only once the host is finished and has records.
				if (!currentHost.started())
				{
					WeiDota weidota = WeiDota.getInstance(this);
					if (currentHost.creater != null && currentHost.creater.equals(weidota.getPid()))
						startCurrentFight();
					else
						exitCurrentFight();
				}
				else if (currentHost.finished() && currentHost.text_replay.size() > 0)
				showCurrentFightReplay();
				else
					UIHelper.showToast(this, "战斗结束只有才能查看战报，请耐心等待");
			}
			break;
		case R.id.btnReady:
			if (currentHost != null)
			{
				// The ready request goes out only before the start, but the button is hidden
				// either way.
				if (!currentHost.started())
				{
					ready(currentHost.ffid);
				}

				btnReady.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * After the server accepts, the host is reloaded so the seat shows its ready mark.
	 */
	private void ready(final long ffid) {
		
		new ProgressAsyncTask<Void, Void, Void>(this, "准备中..."){
			@Override
			protected Void doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				try {
					weidota.player_heidian_ready(ffid);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				UIHelper.showToast(this.getContext(), "已准备");
				reloadCurrentHost(true);
			}
		}.execute();
	}

	private void startCurrentFight() {
		new ProgressAsyncTask<Void, Void, Void>(this, "开始主机..."){
			@Override
			protected Void doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				try {
					weidota.player_start_host(FiveFiveActivity.mode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				UIHelper.showToast(this.getContext(), "当前主机已经开始");
				reloadCurrentHost(true);
			}
		}.execute();
	}

	/**
	 * After leaving, it clears the cached host for mode and returns to the rooms tab.
	 */
	private void exitCurrentFight() {
		new ProgressAsyncTask<Void, Void, Player>(this, "退出主机..."){
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				Player player = null;
				try {
					player = weidota.player_exit_host(FiveFiveActivity.mode);
				} catch (WeiDotaException e) {
					this.cancel(e,false);
				}
				return player;
			}
			
			@Override
			protected void onPostExecute(Player result) {
				super.onPostExecute(result);
				GameClient.getInstance().updateMe(result);
				UIHelper.showToast(this.getContext(), "已经退出当前主机");
				GlobalValue.setCurrent55Host(FiveFiveActivity.this, null, mode);
				tabHost.setCurrentTabByTag(TAB_ENTER_ROOMS);
			}
		}.execute();
	}
	
	/**
	 * Clears the cached host after opening the replay, so the next visit to the current-fight tab
	 * asks the server again.
	 */
	private void showCurrentFightReplay() {
		Host host = GlobalValue.getCurrent55Host(this,mode);
		if (host == null)
			UIHelper.showToast(this, "no replay");
		else
		{
			if (host.type.equals(MODE_SUPER))
				ShowFightSuperActivity.showFight(this,host.ffid);
			else
				ShowFightExtActivity.showFight(this,host.ffid);
			GlobalValue.setCurrent55Host(this, null, mode);
		}
	}

	/**
	 * Sets both static values before starting the activity, because onCreate and onStart read them
	 * for labels, hidden tabs and the opening tab. The assert lists tuan, subgame, heidian and
	 * super.
	 */
	public static void open(Context context,String mode)
	{
		assert(mode.equals(FiveFiveActivity.MODE_TUAN)
				||mode.equals(FiveFiveActivity.MODE_SUBGAME)
				||mode.equals(FiveFiveActivity.MODE_HEIDIAN)
				||mode.equals(FiveFiveActivity.MODE_SUPER));
		FiveFiveActivity.mode = mode;
		FiveFiveActivity.submode = mode;
		UIHelper.startActivity(context,FiveFiveActivity.class);
	}
}
