/*
 * Shows two tabs: a list of bosses to fight and a goddess tab holding one special opponent. The
 * boss list comes from GameCache when present, or from the server through LoadBossesTask, and is
 * cached under NV_BOSS_LIST. uiLoadBosses turns it into adapter rows and stores it in
 * loadedBosses. Boss clicks, fast refresh and a once-a-second timer all read loadedBosses, and the
 * timer redraws the list so revive countdowns tick. The goddess tab fetches its opponent with
 * getDragon, and tapping the hero icon starts that fight.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.MyUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own tab-change listener and as click listener for the goddess hero icon; boss rows
 * and the fast-refresh button use anonymous listeners instead.
 */
public class BossesActivity extends GameActivity implements Refreshable, TabHost.OnTabChangeListener, View.OnClickListener {
 
	ActivityUtil au = new ActivityUtil(this);
	/**
	 * Row maps backing the adapter; uiLoadBosses clears and refills this same list object, so the
	 * adapter never needs to be rebuilt.
	 */
	ArrayList<HashMap<String, Object>> bossListImageItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter bossListViewAdapter;
	private Timer bossReviveCountDownTimer;
	private Button refreshFastButton;
	private HeadbarManager headbarManager;
	private LoadBossesTask bossesLoader;
	public static final String TAB_BOSS = "bossTab";
	public static final String TAB_GODDESS = "goddessTab";
	private TabHost tabHost;
	private TabHost.TabSpec goddessTab;
	private TabHost.TabSpec bossTab;
	/**
	 * GameCache key for the boss list, so reopening the screen can show it without another server
	 * call.
	 */
	static final String NV_BOSS_LIST = "BossesActivity.BossList";
	private HeroIconView mHeroIcon;
	private TextView mHeroName;

	/**
	 * Last result of getDragon; it stays null until a load finishes, and the hero icon click does
	 * nothing before then.
	 */
	private WeiDota.SoloSearchResult dragonResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bosses);

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		bossTab = tabHost.newTabSpec(TAB_BOSS).setIndicator("挑战BOSS").setContent(R.id.BossTab);
		tabHost.addTab(bossTab);
		goddessTab = tabHost.newTabSpec(TAB_GODDESS).setIndicator("守护女神").setContent(R.id.GoddessTab);
		tabHost.addTab(goddessTab);
		tabHost.setOnTabChangedListener(this);

		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("挑战BOSS");

		refreshFastButton = (Button)findViewById(R.id.btnBossesRefreshFast);
		refreshFastButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				fastRefreshBosses();
			}
		});

		// Each row map's five keys bind in order to the five view IDs; UIHelper's view binder is
		// installed next because BossStatus holds a Pair of text and colour rather than a plain
		// string.
		bossListViewAdapter = new SimpleAdapter(this,
				bossListImageItem,// 数据源
				R.layout.boss_item,// ListItem的XML文件
				//动态数组与ImageItem对应的子项
				new String[]{"BossIcon", "BossName","BossLv","BossStatus", "BossReward"},
				//ImageItem的XML文件里面对应的控件ID
				new int[]{R.id.BossIcon,R.id.BossName,R.id.BossLv,R.id.BossStatus,R.id.BossReward}
				);
		bossListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
		final ListView lv = (ListView)findViewById(R.id.bossListView);
		lv.setAdapter(bossListViewAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list skips bosses filtered out by uiLoadBosses, so the hidden count is added
				// to the row position to form the index into loadedBosses.
				onClickBoss(hiddenLowLevelBossCount + position);
			}
		});

		mHeroIcon = (HeroIconView)findViewById(R.id.ivSoloConfirmHeroIcon);
		mHeroName = (TextView)findViewById(R.id.tvSoloConfirmHeroName);
		mHeroIcon.setOnClickListener(this);
	}

	/**
	 * Does nothing until a boss list has been loaded.
	 */
	protected void fastRefreshBosses() {
		if(loadedBosses != null) {
			String names = "";
			// Joins names with commas, the comma going before every name but the first: bosses A,
			// B, C give "A,B,C".
			for(Iterator<WeiDota.Boss> i = loadedBosses.iterator(); i.hasNext();) {
				WeiDota.Boss b = i.next();
				if(names.equals("")) {
				} else {
					names += ",";
				}
				names += b.name;
			}
			final String boss_names = names;
			final WeiDota weidota = WeiDota.getInstance(this);
			new ProgressAsyncTask<Void,Void,List<WeiDota.Boss.BossStat>>(this, "正在访问服务器...") {
				@Override
				protected List<WeiDota.Boss.BossStat> doInBackground(Void... params) {
					List<WeiDota.Boss.BossStat> stats = null;
					try {
						stats = weidota.stat_boss(boss_names);
					} catch(WeiDota.WeiDotaException e) {
						cancel(e, false);
					}
					return stats;
				}
				@Override
				protected void onPostExecute(List<WeiDota.Boss.BossStat> stats) {
					super.onPostExecute(stats);
					// Stats are paired with bosses by position, and pairing stops at the end of
					// the shorter list.
					Iterator<WeiDota.Boss> bossIterator = loadedBosses.iterator();
					Iterator<WeiDota.Boss.BossStat> statIterator = stats.iterator();
					while(bossIterator.hasNext() && statIterator.hasNext()) {
						WeiDota.Boss boss = bossIterator.next();
						WeiDota.Boss.BossStat stat = statIterator.next();
						boss.update(stat);
					}
					// Writes the updated bosses back to the cache so the next onStart shows the
					// refreshed state.
					GameCache.instance().set(NV_BOSS_LIST, loadedBosses);
					uiLoadBosses(loadedBosses);
					UIHelper.showToast(getContext(), "已刷新");
				}
			}.execute();
		}
	}

	/**
	 * Number of bosses left out of the list on the last uiLoadBosses run; the row click handler
	 * uses it to find the boss.
	 */
	private int hiddenLowLevelBossCount;

	protected void onClickBoss(int bossIndex) {
		if(loadedBosses != null) {
			WeiDota.Boss boss = loadedBosses.get(bossIndex);
			if(boss != null) {
				if(boss.isDead()) {
					au.showToast("该BOSS已经被杀死，请耐心等待其复活。");
				} else {
					ShowFightActivity.fightBoss(this, boss.name);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(isFinishing()) return;
		// With no logged-in player, nothing is shown and no countdown timer starts.
		if(GameClient.me() == null) return;

		WeiDota.Player me = GameClient.me();
		if(me != null) {
			headbarManager.setSubTitle("点击BOSS开始战斗！\n今日剩余战斗次数：" + me.left_fight_count());
		}
		// A cached list is shown at once; only a cache miss goes to the server through refresh.
		List<WeiDota.Boss> bosses = (List<WeiDota.Boss>) GameCache.instance().get(NV_BOSS_LIST, List.class);
		if(bosses == null) {
			refresh();
		} else {
			uiLoadBosses(bosses);
		}
		// Fires every second after a one-second delay; onStop cancels it, and each onStart makes a
		// new Timer because a cancelled Timer cannot take new tasks.
		bossReviveCountDownTimer = new Timer();
		bossReviveCountDownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				reviveCountDown();
			}
		}, 1000, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(bossReviveCountDownTimer != null) {
			bossReviveCountDownTimer.cancel();
			bossReviveCountDownTimer = null;
		}
	}

	/**
	 * 更新每个Boss的复活时间倒计时
	 */
	protected void reviveCountDown() {
		// Timer ticks arrive off the UI thread, so the rebuild is posted to it; rebuilding
		// recomputes every revive countdown from the current time.
		runOnUiThread(new Runnable() {
			public void run() {
				if(loadedBosses != null) {
					uiLoadBosses(loadedBosses);
				}
			}
		});
	}

	// 刷新当前界面
	@Override
	public void refresh() {
		// Reloads only the tab being shown: the boss list, or else the goddess opponent.
		if(tabHost.getCurrentTabTag().equals(TAB_BOSS)) {
			bossesLoader = new LoadBossesTask(this);
			bossesLoader.execute();
		} else {
			getDragon();
		}
	}

	private List<WeiDota.Boss> loadedBosses;

	/**
	 * Synchronized so that two rebuilds of the shared row list and hidden count never interleave.
	 */
	private synchronized void uiLoadBosses(List<WeiDota.Boss> bosses) {
		WeiDota.Player me = GameClient.me();
		if(bosses != null && me != null) {
			bossListImageItem.clear();
			hiddenLowLevelBossCount = 0;
			for(Iterator<WeiDota.Boss> i = bosses.iterator(); i.hasNext();) {
				WeiDota.Boss boss = i.next();
				// Bosses below three times the player's level are hidden: at player level 10, any
				// boss under level 30 is skipped.
				if(boss.lv < me.lv * 3) {
					hiddenLowLevelBossCount++;
					continue;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("BossIcon", boss.icon);
				map.put("BossName", boss.name);
				map.put("BossLv", "Lv" + boss.lv);
				map.put("BossStatus", describeBossStatus(boss));
				map.put("BossReward", describeBossReward(boss));
				bossListImageItem.add(map);
			}
			bossListViewAdapter.notifyDataSetChanged();

		} else {
			// With no bosses or no player the old rows stay, and the adapter is only told its data
			// is invalid.
			bossListViewAdapter.notifyDataSetInvalidated();
		}
		// Stored even when null, which leaves later boss clicks, fast refreshes and timer redraws
		// with nothing to do.
		loadedBosses = bosses;
	}

	private Pair<String, Integer> describeBossStatus(WeiDota.Boss boss) {
		Pair<String, Integer> pair;
		if(boss.isDead()) {
			int left_time = boss.revive_time - MyUtil.time();
			String timeDesc;
			// Seconds are split into hours, minutes and seconds; for example 3725 gives 3725/3600
			// = 1 hour, 3725%3600/60 = 2 minutes and 3725%3600%60 = 5 seconds.
			if(left_time < 60) {
				timeDesc = left_time + "秒";
			} else if(left_time < 60 * 60) {
				timeDesc = String.format("%d分%d秒", left_time/60, left_time%60);
			} else {
				timeDesc = String.format("%d小时%d分%d秒", left_time/3600, left_time%3600/60, left_time%3600%60);
			}
			String text = String.format("被【%s】击杀\n%s后复活",
					boss.killed_by==null ? "？？？？" : boss.killed_by,
					timeDesc);
			// Dead bosses show in red with their killer, or question marks when none is known;
			// live ones show in green with their kill count.
			pair = new Pair<String, Integer>(text, Color.RED);
		} else {
			String text = String.format("存活（%d杀戮）", boss.kills());
			pair = new Pair<String, Integer>(text, Color.GREEN);
		}
		return pair;
	}

	private void getDragon() {
		final WeiDota weidota = WeiDota.getInstance(this);
		new ProgressAsyncTask<Void,Void,WeiDota.SoloSearchResult>(this, null) {
			@Override
			protected WeiDota.SoloSearchResult doInBackground(Void... params) {
				WeiDota.SoloSearchResult result = null;
				try {
					result = weidota.get_special_boss(1001);
				} catch(WeiDota.WeiDotaException e) {
					cancel(e, false);
				}
				return result;
			}

			@Override
			protected void onPostExecute(WeiDota.SoloSearchResult result) {
				super.onPostExecute(result);
				// Fills the goddess tab's icon and name, then keeps the result for the icon click.
				mHeroIcon.setIcon(result.hero_icon);
				mHeroName.setText(result.hero_name);
				dragonResult = result;
			};
		}.execute();
	}

	@Override
	public void onTabChanged(String tabId) {
		WeiDota.Player me = GameClient.me();
		// Each tab shows its own header, as onCreate and onStart set it for the boss tab.
		if(tabId.equals(TAB_GODDESS)) {
			headbarManager.setTitle("守护女神");
			if(me != null) {
				headbarManager.setSubTitle("每次消耗1W金币，5点战斗次数！\n今日剩余战斗次数：" + me.left_fight_count());
			}
			getDragon();
		} else {
			headbarManager.setTitle("挑战BOSS");
			if(me != null) {
				headbarManager.setSubTitle("点击BOSS开始战斗！\n今日剩余战斗次数：" + me.left_fight_count());
			}
		}

	}

	private Object describeBossReward(WeiDota.Boss boss) {
		return String.format("赏金：%d经验+%d金币+%d荣耀", boss.kill_exp, boss.kill_gold, boss.kill_score);
	}

	@Override
	public boolean refreshing() {
		// True only while a boss load has started, has not been cancelled and has not finished;
		// fast refresh and goddess loads don't count.
		return bossesLoader!=null && !bossesLoader.isCancelled() && bossesLoader.getStatus()!=AsyncTask.Status.FINISHED;
	}

	/**
	 * Loads the full boss list in the background; on error it cancels with the exception,
	 * otherwise it caches and displays the list.
	 */
	class LoadBossesTask extends ProgressAsyncTask<Void,Void,List<WeiDota.Boss>> {
		public LoadBossesTask(Context context) {
			super(context, "正在载入BOSS信息...");
		}
		@Override
		protected List<WeiDota.Boss> doInBackground(Void... params) {
			List<WeiDota.Boss> list = null;
			WeiDota weidota = WeiDota.getInstance(getContext());
			try {
				list = weidota.list_bosses();
			} catch(WeiDota.WeiDotaException e) {
				cancel(e, false);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<WeiDota.Boss> bosses) {
			super.onPostExecute(bosses);
			GameCache.instance().set(NV_BOSS_LIST, bosses);
			uiLoadBosses(bosses);
		}
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivSoloConfirmHeroIcon) {
			// Fights the goddess opponent by its hero name once one has been loaded.
			if(dragonResult != null) {
				ShowFightActivity.fightBoss(this, dragonResult.hero_name);
			}
		}
	}
}
