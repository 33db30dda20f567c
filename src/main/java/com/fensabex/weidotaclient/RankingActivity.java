/*
 * Shows one of several leaderboards as a table and switches between them with a row of buttons.
 * RankingDownloadTask fetches every board in the background; reload stores the list in
 * GameCacheValue under NV_RANKINGS, and each board is then drawn from that cache by its position
 * in the list. onStart downloads when the cache is missing or holds fewer than five boards, and
 * otherwise draws the ladder board at once. currentTask holds the running download so refreshing()
 * can report it.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.BirdRankEntry;
import com.fensabex.weidotaclient.WeiDota.GoddessRankEntry;
import com.fensabex.weidotaclient.WeiDota.GoldRankEntry;
import com.fensabex.weidotaclient.WeiDota.HonorRankEntry;
import com.fensabex.weidotaclient.WeiDota.LadderRankEntry;
import com.fensabex.weidotaclient.WeiDota.LevelRankEntry;
import com.fensabex.weidotaclient.WeiDota.RankEntry;
import com.fensabex.weidotaclient.WeiDota.RankType;
import com.fensabex.weidotaclient.WeiDota.Ranking;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;
import com.fensabex.weidotaclient.WeiDota.WinRankEntry;

import java.util.List;

/**
 * Display All Ranking
 *
 */
public class RankingActivity extends GameActivity implements  Refreshable, View.OnClickListener {
	
	private HeadbarManager headbarManager;
	private TextView myRankInfo;
	private TableLayout rankingTable;
	
	protected ActivityUtil au = new ActivityUtil(this);
	/**
	 * Board that reload redraws after a download. It changes only once a board has actually been
	 * drawn, and onStart sets it to LADDER before a first download.
	 */
	private RankType currentRanking = RankType.WIN;

	/**
	 * Cache key shared by reload, showRankingByType and onStart. The cached value is the whole
	 * List<Ranking> returned by get_rankings.
	 */
	public static final String NV_RANKINGS = "AllRankings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ranking);
		
		myRankInfo = (TextView)findViewById(R.id.tvMyRankInfo);
		rankingTable = (TableLayout)findViewById(R.id.tlRankTable);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("英雄排行榜");
		headbarManager.setSubTitle("");

		// All seven buttons share this activity's onClick, which dispatches by view id.
		findViewById(R.id.btnRankByHonor).setOnClickListener(this);
		findViewById(R.id.btnRankByLv).setOnClickListener(this);
		findViewById(R.id.btnRankByPk).setOnClickListener(this);
		findViewById(R.id.btnRankByLadder).setOnClickListener(this);
		findViewById(R.id.btnRankByBird).setOnClickListener(this);
		findViewById(R.id.btnProtectGoddess).setOnClickListener(this);
		findViewById(R.id.btnShowRankingInfo).setOnClickListener(this);
	}

	/**
	 * Stores the result as given, then redraws the current board. If the cache reads back null,
	 * showRankingByType returns without touching the table.
	 */
	public void reload(List<Ranking> result){
		GameCacheValue.get(NV_RANKINGS, List.class).set(result);
		showRankingByType(currentRanking);
	}

	@Override
	public void refresh() {
		// Starts a new download on each call. The task registers itself in currentTask from
		// onPreExecute and clears it when it finishes or is cancelled.
		new RankingDownloadTask(this).execute();
	}

	/**
	 * Current task
	 */
	RankingDownloadTask currentTask = null;
	
	/**
	 * True from the task's onPreExecute until its onPostExecute or onCancelled runs.
	 */
	@Override
	public boolean refreshing() {
		return (currentTask != null);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here fall through, and nothing happens.
		if(v.getId() == R.id.btnRankByHonor)
			showRankingByType(RankType.HONOR);
		else if(v.getId() == R.id.btnRankByLv)
			showRankingByType(RankType.LEVEL);
		else if(v.getId() == R.id.btnRankByPk)
			showRankingByType(RankType.WIN);
		else if(v.getId() == R.id.btnRankByLadder)
			showRankingByType(RankType.LADDER);
		else if(v.getId() == R.id.btnRankByBird)
			showRankingByType(RankType.BIRD);
		else if(v.getId() == R.id.btnProtectGoddess)
			showRankingByType(RankType.GODDESS);
		else if(v.getId() == R.id.btnShowRankingInfo)
			showRankingInfo();
	}

	/**
	 * Shows a fixed help text about the entry conditions of some boards in an alert dialog.
	 */
	private void showRankingInfo() {
		String message = "【胜率排行榜】\n入榜条件：河道里战斗次数至少100次。\n\n【等级排行榜】\n无相关信息。\n\n【荣耀排行榜】\n荣耀大于零。";
		au.showAlert("关于排行榜", message);		
	}

	/**
	 * Highlights the chosen button in blue and resets the other five to button_color. It then
	 * picks the Ranking at a fixed list position and draws it: WIN 0, LEVEL 1, LADDER 3, HONOR 4,
	 * BIRD 5, GODDESS 6. GOLD and any other type return without drawing.
	 */
	private void showRankingByType(RankType type) {
		final int LEVEL_RANKING = 1;
		final int WIN_RANKING = 0;
		final int BIRD_RANKING = 5;
		
		// Unchecked cast: the cache is read back as a raw List and assumed to hold Ranking objects
		// in the server's order.
		List<Ranking> rankings = (List<Ranking>) GameCacheValue.getValue(NV_RANKINGS, List.class);
		
		// Nothing is cached yet, so the table and button colours are left untouched.
		if(rankings== null)
			return;
		Ranking r;
		if(type == RankType.WIN) {
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(getResources().getColor(R.color.button_color));

			r = rankings.get(WIN_RANKING);
		} else if(type == RankType.LEVEL) {
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(getResources().getColor(R.color.button_color));

			r = rankings.get(LEVEL_RANKING);
		} else if(type == RankType.HONOR) {
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(getResources().getColor(R.color.button_color));
			
			r = rankings.get(4);
		} else if( type == RankType.LADDER ) {
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(getResources().getColor(R.color.button_color));

			r = rankings.get(3);
		} else if( type == RankType.BIRD ) {
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(getResources().getColor(R.color.button_color));
			
			r = rankings.get(BIRD_RANKING);
		} else if( type == RankType.GODDESS ) {
			((Button)findViewById(R.id.btnProtectGoddess)).setTextColor(Color.BLUE);
			((Button)findViewById(R.id.btnRankByHonor)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLv)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByPk)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByLadder)).setTextColor(getResources().getColor(R.color.button_color));
			((Button)findViewById(R.id.btnRankByBird)).setTextColor(getResources().getColor(R.color.button_color));
			// GODDESS takes position 6 when the list has at least seven boards, and otherwise the
			// last one. For example, a six-element list gives index 5.
			if( rankings.size() < 7 )
				r = rankings.get(rankings.size() - 1);
			else 
				r = rankings.get(6);
		} else
			return;
		// currentRanking is updated only after drawing, so an early return keeps the previous
		// selection for the next reload.
		this._showRanking(r, type);
		this.currentRanking = type;
	}

	/**
	 * Rebuilds the whole table. First comes a header row whose extra columns depend on type. Then
	 * each entry gets a row with its rank number, icon, coloured name and the columns chosen by
	 * the entry's runtime class. Last comes the player's own rank line.
	 */
	private void _showRanking(Ranking r, RankType type) {
		final int ROW_PAD = 2;
		List<RankEntry> entries = r.getRankEntries();
		// The same TableLayout is reused between boards, so old rows must go before new ones are
		// built.
		rankingTable.removeAllViews();
		TableRow row = new TableRow(this);
		row.setPadding(ROW_PAD, ROW_PAD, ROW_PAD, ROW_PAD);
		rankingTable.addView(row);
		TextView tv;
		// Empty header cell above the rank-number column.
		tv = new TextView(this);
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
		// Column stretch settings belong to the TableLayout and outlive removeAllViews. So column
		// 2 (the name) is reset here and made stretchable only for GOLD.
		rankingTable.setColumnStretchable(2, false);
		if(type == RankType.GOLD) {
			tv = new TextView(this);
			tv.setText("金币");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
			rankingTable.setColumnStretchable(2, true);
		} else if(type == RankType.WIN) {
			tv = new TextView(this);
			tv.setText("胜利");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
			tv = new TextView(this);
			tv.setText("总次数");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
			tv = new TextView(this);
			tv.setText("胜率");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			row.addView(tv);
		} else if(type == RankType.LEVEL) {
			tv = new TextView(this);
			tv.setText("等级");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
			tv = new TextView(this);
			tv.setText("总经验值");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			row.addView(tv);
		} else if(type == RankType.LADDER) {
			tv = new TextView(this);
			tv.setText("等级");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
		} else if(type == RankType.HONOR) {
			tv = new TextView(this);
			tv.setText("荣耀");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
		} else if(type == RankType.BIRD) {
			tv = new TextView(this);
			tv.setText("等级");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
		} else if(type == RankType.GODDESS) {
			tv = new TextView(this);
			tv.setText("守护时间");
			tv.setTextColor(getResources().getColor(R.color.ranking_tab_header));
			tv.setPadding(0, 0, 10, 0);
			row.addView(tv);
		}
		
		
		// Rank labels are 1-based positions in the entry list, so the server's order decides the
		// rank shown.
		for(int i = 0; i < entries.size(); i++) {
			RankEntry entry = entries.get(i);
			TableRow entryRow = new TableRow(this);
			entryRow.setPadding(ROW_PAD, ROW_PAD, ROW_PAD, ROW_PAD);
			rankingTable.addView(entryRow);
			TextView rankLabel = new TextView(this);

			rankLabel.setText((i + 1) + "");
			rankLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.phb));
			rankLabel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			rankLabel.setTextSize((float)12.0);
			rankLabel.setPadding(0, 0, 0, 0);

			HeroIconView heroIconView = new HeroIconView(this, entry.hero_icon);
			// The icon cell is a fixed square whose side is 25 converted by UIHelper.getPixels.
			heroIconView.setLayoutParams(new TableRow.LayoutParams(UIHelper.getPixels(this, 25), UIHelper.getPixels(this, 25)));

			TextView heroNameTextView = new TextView(this);
			heroNameTextView.setText(entry.hero_name);
			int color = Color.WHITE;
			// Name colour depends on entry.type: 1 is red, 2 cyan, 3 blue, and any other value
			// white.
			if(entry.type == 1) {
				color = Color.RED;
			}
			if(entry.type == 2) {
				color = Color.CYAN;
			}
			if(entry.type == 3) {
				color = Color.BLUE;
			}
			heroNameTextView.setTextColor(color);
			heroNameTextView.setGravity(Gravity.LEFT);
			heroNameTextView.setPadding(10, 0, 10, 0);
			// Cells are added in header order: rank, icon, name, then the board-specific values.
			entryRow.addView(rankLabel);
			entryRow.addView(heroIconView);
			entryRow.addView(heroNameTextView);
			// Data columns follow the entry's class, not the type argument, so they line up with
			// the header only when a board holds the entry kind expected for its type.
			if(WinRankEntry.class.isInstance(entry)) {
				WinRankEntry e = (WinRankEntry)entry;
				TextView winText = new TextView(this);
				winText.setText(Integer.toString(e.win));
				winText.setPadding(0, 0, 10, 0);
				TextView totalText = new TextView(this);
				totalText.setText(Integer.toString(e.total));
				totalText.setPadding(0, 0, 10, 0);
				TextView rateText = new TextView(this);
				// Win rate as a percentage with one decimal. For example, win 37 and total 120
				// give 3700 / 120 = 30.83, shown as 30.8%.
				rateText.setText(String.format("%2.1f%%", (double)(e.win * 100) / e.total));
				entryRow.addView(winText);
				entryRow.addView(totalText);
				entryRow.addView(rateText);
			} else if(LevelRankEntry.class.isInstance(entry)) {
				LevelRankEntry e = (LevelRankEntry)entry;
				TextView levelText = new TextView(this);
				levelText.setText(Integer.toString(e.level));
				levelText.setPadding(0, 0, 10, 0);
				TextView expText = new TextView(this);
				expText.setText(Integer.toString(e.exp));
				entryRow.addView(levelText);
				entryRow.addView(expText);
			} else if(GoldRankEntry.class.isInstance(entry)) {
				GoldRankEntry e = (GoldRankEntry)entry;
				TextView goldText = new TextView(this);
				goldText.setText(Integer.toString(e.gold));
				entryRow.addView(goldText);
			} else if(LadderRankEntry.class.isInstance(entry)) {
				LadderRankEntry e = (LadderRankEntry)entry;
				TextView levelTv = new TextView(this);
				levelTv.setText(Integer.toString(e.level));
				entryRow.addView(levelTv);
			} else if(HonorRankEntry.class.isInstance(entry)) {
				HonorRankEntry e = (HonorRankEntry)entry;
				TextView honorTv = new TextView(this);
				honorTv.setText(Integer.toString(e.honor));
				entryRow.addView(honorTv);
			} else if(BirdRankEntry.class.isInstance(entry)) {
				BirdRankEntry e = (BirdRankEntry)entry;
				TextView levelTv = new TextView(this);
				levelTv.setText(Integer.toString(e.level));
				entryRow.addView(levelTv);
			} else if(GoddessRankEntry.class.isInstance(entry)) {
				GoddessRankEntry e = (GoddessRankEntry)entry;
				TextView timeTv = new TextView(this);
				// Guard time is shown as the float's plain text, for example 12.5.
				timeTv.setText(Float.toString(e.time));
				entryRow.addView(timeTv);
			}
		}
		// A rank of zero or less means the player is not on this board, so a message replaces the
		// number.
		if(r.getMyRank() > 0)
			this.myRankInfo.setText("你的排行：" + r.getMyRank());
		else
			this.myRankInfo.setText("你当前还不满足排行条件，继续努力吧！");
	}

	/**
	 * Downloads every board off the UI thread and hands the list to reload. It keeps the enclosing
	 * activity's currentTask in step with its own lifetime.
	 */
	class RankingDownloadTask extends ProgressAsyncTask<Void, Void, List<Ranking>> {

		public RankingDownloadTask(Context context) {
			super(context, "正在载入最新的排行榜，请稍后...");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before the background work starts, so refreshing() already reports true while
			// the request runs.
			RankingActivity.this.currentTask = this;
		}

		@Override
		protected List<Ranking> doInBackground(Void... params) {
			List<Ranking> list = null;
			try {
				// Runs on the background thread; WeiDota.getInstance is given the task's context.
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				list = weidota.get_rankings();
			} catch (WeiDotaException e) {
				// A WeiDotaException is handed to ProgressAsyncTask's cancel, and null is
				// returned.
				this.cancel(e, false);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Ranking> result) {
			super.onPostExecute(result);
			// reload runs before currentTask is cleared, so refreshing() stays true while the new
			// data is cached and drawn.
			RankingActivity.this.reload(result);
			RankingActivity.this.currentTask = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clearing here as well keeps refreshing() from staying true after a cancelled
			// download.
			RankingActivity.this.currentTask = null;
		}

	}

	/**
	 * Does nothing when the activity is finishing or GameClient.me() is null. With fewer than five
	 * cached boards, it marks LADDER as current and downloads, so reload then draws the ladder.
	 * Otherwise it draws the ladder from the cache without a network call.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(this.isFinishing())
			return;
		if(GameClient.me() == null)
			return;
		@SuppressWarnings("unchecked")
		List<Ranking> rankings = (List<Ranking>) GameCacheValue.getValue(NV_RANKINGS, List.class);
		if(rankings == null || rankings.size() < 5) {
			this.currentRanking = RankType.LADDER;
			this.refresh();
		} else {
			this.showRankingByType(RankType.LADDER);
		}
	}

}
