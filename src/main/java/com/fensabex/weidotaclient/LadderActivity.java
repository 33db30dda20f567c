/*
 * Shows the ladder ranking: the player's own rank and a list of ranked players, each of which can
 * be tapped to start a ladder fight. `onStart` starts a `LoadLadderTask` unless one is still
 * running. The task fetches the ladder in the background and passes it to `showLadderInfo`, which
 * rebuilds the list data and compares the new rank with the one stored in `GlobalValue`. If the
 * task is cancelled, the activity closes.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LadderActivity 
extends GameActivity 
implements Refreshable, AdapterView.OnItemClickListener  {

	/**
	 * The last started load; `refreshing` checks it to avoid overlapping loads.
	 */
	public LoadLadderTask current_task;
	
	private HeadbarManager headbarManager;
	private TextView tvMyLadder;
	private ListView ladderListview;
	private SimpleAdapter ladderListViewAdapter;
	/**
	 * This list backs the adapter. Each row map also keeps the `LadderPlayer` under "data" so that
	 * a click can find the fight target.
	 */
	private List<Map<String, Object>> ladderListViewData = new LinkedList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ladder);

		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("天梯");

		tvMyLadder = (TextView) findViewById(R.id.tvMyLadder);
		
		ladderListViewAdapter = new SimpleAdapter(
				this, 
				ladderListViewData, 
				R.layout.ladder_item,
				new String[] { "HeroName", "HeroIcon", "HeroLadder", 
					"HeroLv" },
				new int[] { R.id.HeroName, R.id.HeroIcon, R.id.HeroLadder, 
					R.id.HeroLv });
		// The name is stored as a Pair of text and colour, which `SimpleAdapter`'s default binding
		// does not handle, so this binder is needed.
		ladderListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());

		ladderListview = (ListView) findViewById(R.id.ladderListView);
		ladderListview.setAdapter(ladderListViewAdapter);
		// Together with always-scroll transcript mode, this keeps the list pinned to its end.
		ladderListview.setStackFromBottom(true);
		ladderListview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		ladderListview.setOnItemClickListener(this);
	}

	/**
	 * Expects a non-null result. The list is cleared and refilled before the adapter is notified.
	 */
	public void showLadderInfo(WeiDota.LadderInfo li) {
		// 显示我的天梯排名

		tvMyLadder.setTextColor(Color.RED);
		tvMyLadder.setText("你的天梯排名：" + li.myrank);

		// 显示天梯上玩家的排名
		ladderListViewData.clear();
			
		for (WeiDota.LadderPlayer p : li.ladder) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("data", p);
			
			// Types 1 to 3 get red, cyan and blue; any other type stays white.
			int color = Color.WHITE;
			if (p.type == 1) color = Color.RED;
			if (p.type == 2) color = Color.CYAN;
			if (p.type == 3) color = Color.BLUE;
			map.put("HeroName", new Pair<String, Integer>(p.name, color));
			map.put("HeroIcon", p.icon);
			map.put("HeroLadder", "天梯排名第" + p.ladder);
			map.put("HeroLv", "Lv"+ p.lv);

			ladderListViewData.add(map);
		}
		ladderListViewAdapter.notifyDataSetChanged();
		
		// 显示被击败得提示
		int oldRank = GlobalValue.getMyLadderPosition();
		// A larger number is a worse rank. A stored 12 and a new 15 triggers the alert; -1 means
		// no rank has been stored yet, so there is nothing to compare.
		if (oldRank != -1 && li.myrank > oldRank) {
			UIHelper.showAlert(this, "悲剧了", "你被别人击败了，天梯名次降到了" + li.myrank);
		}
		
		// 保存新的我的天梯名次，用来判断下次是否需要显示悲剧提示
		GlobalValue.setMyLadderPosition(li.myrank);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// With no logged-in player or a closing activity, no load is started.
		if (isFinishing() || GameClient.me() == null) {
			return;
		}

		{
			WeiDota.Player me = GameClient.me();
			if (me != null) {
				headbarManager.setSubTitle("击杀对手，获得对方的天梯排位！\n今日剩余战斗次数：" + me.left_fight_count());
			}
		}

		if (!refreshing()) {
			refresh();
		}
	}

	@Override
	public void refresh() {
		current_task = new LoadLadderTask(this);
		current_task.execute();
	}

	@Override
	public boolean refreshing() {
		return current_task != null && current_task.isRunning();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// 挑战选中的玩家
		WeiDota.LadderPlayer lp = (WeiDota.LadderPlayer)ladderListViewData.get(position).get("data");
		ShowFightActivity.fightPlayer(this, lp.pid, "ladder");
	}
	
	class LoadLadderTask extends ProgressAsyncTask<Void, Void, WeiDota.LadderInfo> {
		public LoadLadderTask(Context context) {
			super(context, "正在载入天梯...");
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected WeiDota.LadderInfo doInBackground(Void... params) {
			// On a `WeiDotaException`, the exception is passed to `cancel` and null is returned.
			// If the task ends cancelled, `onCancelled` closes the activity instead of showing a
			// null result.
			WeiDota.LadderInfo info = null;

			try {
				WeiDota wd = WeiDota.getInstance(getContext());
				info = wd.player_get_ladder();
			} catch (WeiDota.WeiDotaException e) {
				cancel(e, false);
			}
			return info;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			LadderActivity.this.finish();
		}

		@Override
		protected void onPostExecute(WeiDota.LadderInfo li) {
			super.onPostExecute(li);
			LadderActivity.this.showLadderInfo(li);
		}
	}
}
