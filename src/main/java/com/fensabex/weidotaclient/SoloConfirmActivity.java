/*
 * Screen that picks a solo opponent and starts fights against it. On start it reuses the search
 * result held in GlobalValue, or runs a background search whose result fills the opponent's name
 * and icon and is stored back in GlobalValue. Tapping the icon fights that opponent and clears the
 * stored result, so the next start searches again. The Next button searches with reset set to
 * true. The batch button runs up to 50 search-and-fight rounds in the background, adds up the
 * rewards and ends with a summary dialog.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.SoloSearchResult;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

public class SoloConfirmActivity extends GameActivity implements View.OnClickListener {
	public static final String NV_CURRENT_SOLO_STATE = "SoloConfirmActivity.CurrentSoloState";

	ActivityUtil activityUtil = new ActivityUtil(this);
	private TextView mHeroName;
	private HeroIconView mHeroIcon;
	private HeadbarManager headbarManager;
	/**
	 * Pid of the opponent on show; null while none is shown, which makes a tap on the icon do
	 * nothing.
	 */
	private String mOppoPid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solo_confirm);

		mHeroIcon = (HeroIconView) findViewById(R.id.ivSoloConfirmHeroIcon);
		mHeroName = (TextView) findViewById(R.id.tvSoloConfirmHeroName);

		mHeroIcon.setIcon(null);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("河道");

		findViewById(R.id.btnSoloConfirmNext).setOnClickListener(this);
		findViewById(R.id.btnSoloConfirmBatch).setOnClickListener(this);
		mHeroIcon.setOnClickListener(this);
	}
	
	/**
	 * Stores the result globally as well as showing it, because onStart reads the stored copy
	 * back; null clears both.
	 */
	public void setSoloSearchResult(WeiDota.SoloSearchResult ssr){
		GlobalValue.setSoloSearchResult(ssr);
		uiSetSoloSearchResult(ssr);
	}
	
	public void uiSetSoloSearchResult(WeiDota.SoloSearchResult result){
		if (result == null) {
			mOppoPid = null;
			mHeroName.setText("？？？？");
			mHeroIcon.setIcon(null);
		} else {
			mOppoPid = result.pid;
			mHeroName.setText(result.hero_name);
			mHeroIcon.setIcon(result.hero_icon);
		}	
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Without a current player from GameClient, nothing is loaded.
		if (isFinishing() || GameClient.me() == null)
			return;

		final Player me = GameClient.me();
		if (me != null) {
			headbarManager.setSubTitle("点击对方头像开始战斗！\n今日剩余战斗次数：" + me.left_fight_count());
		}
		
		SoloSearchResult ssr = GlobalValue.getSoloSearchResult();
		// A search starts only when no result is stored, so coming back to the screen keeps the
		// same opponent.
		if (ssr == null) {
			mSearchTask = new SoloSearchOpponentTask(this);
			mSearchTask.execute(false);
		} else {
			uiSetSoloSearchResult(ssr);
		}		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSoloConfirmBatch) {
			batchFight();
		} else if (v.getId() == R.id.btnSoloConfirmNext) {
			// A tap while a search is still running is ignored, so at most one search task exists
			// at a time.
			if (mSearchTask == null || mSearchTask.getStatus() == AsyncTask.Status.FINISHED || mSearchTask.isCancelled()) {
				mSearchTask = new SoloSearchOpponentTask(this);
				mSearchTask.execute(true);
			}
		} else if (v == mHeroIcon) {
			// After the fight starts the stored result is cleared, so onStart runs a fresh search
			// when this screen shows again.
			if (mOppoPid != null){
				ShowFightActivity.fightPlayer(this, mOppoPid, "solo");
				setSoloSearchResult(null);
			}
		}
	}
	
	/**
	 * Shared by onStart and onClick, which use it to check whether a search is already running.
	 */
	SoloSearchOpponentTask mSearchTask;

	class SoloSearchOpponentTask extends ProgressAsyncTask<Boolean, Void, SoloSearchResult> {

		public SoloSearchOpponentTask(Context context) {
			super(context, "你在河道中小心地游走...");		
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the previous opponent first, so the icon cannot start a fight while the
			// search runs.
			setSoloSearchResult(null);
		}

		@Override
		protected SoloSearchResult doInBackground(Boolean... params) {
			// The reset flag given to execute: false from onStart and true from the Next button.
			boolean reset = params[0];
			final Player me = GameClient.me();
			try {
				WeiDota weidota = WeiDota.getInstance(getContext());
				// Level -1 is sent when there is no current player.
				return weidota.player_solo_search(me==null ? -1 : me.lv, reset); 
			} catch (WeiDotaException e) {
				cancel(e, false);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled search leaves no opponent and closes the screen.
			setSoloSearchResult(null);
			// TODO 是否要finish() SoloActivity
			SoloConfirmActivity.this.finish();
		}
		
		@Override
		protected void onPostExecute(SoloSearchResult searchResult) {
			super.onPostExecute(searchResult);
			setSoloSearchResult(searchResult);
		}

	}

	private void batchFight() {
		new ProgressAsyncTask<Void, Integer, Void>(this, "") {
			// The counters below are added to in doInBackground and read by showResult once the
			// task ends.
			final Player me = GameClient.me();
			String message = "";
			String toastMessage = "";
			int total_exp = 0;
			int total_gold = 0;
			int total_honor = 0;
			int total_fight = 0;
			int total_win = 0;
			private Player finalMe = null;

			@Override
			protected Void doInBackground(Void... arg0) {
				
				WeiDota weidota = WeiDota.getInstance(getContext());
				// Rounds are numbered from 1 to 50, and a cancellation ends the loop before the
				// next round.
				for (int t = 1; t <= 50; ++t) {
					if (isCancelled())
						break;
					// A value below 1000 adds a new line for round t to the dialog's message.
					publishProgress(t);
					try {
						WeiDota.SoloSearchResult ssr = weidota.player_bird_solo_search(me.lv);
						// A search that finds no opponent starts no fight; the batch ends there.
						if (ssr == null || ssr.pid == null)
							break;
						WeiDota.FightResult fr = weidota.player_fight(3, ssr.pid, "solo", null, null, 0, t, "");
						total_exp += fr.get_exp;
						total_gold += fr.get_gold;
						total_honor += fr.get_honor;
						total_fight++;
						// Result 1 counts as a win. As the branches below show, 3 is a draw and
						// any other value a loss.
						if (fr.result == 1) {
							total_win++;
						}
						toastMessage = String.format("河道战斗中（%d）... ", t);
						// Keeps only the newest player state, so showResult updates GameClient
						// once at the end.
						finalMe = fr.get_new_me(false);
						if (fr.result == 1) {
							toastMessage += "胜利";
						} else if (fr.result == 3) {
							toastMessage += "平局";
						} else {
							toastMessage += "战败";
						}
						// values of 1000 and above report that fight t has finished: its line in the
						// dialog takes toastMessage, which also shows as a toast
						publishProgress(t + 1000);
						Thread.sleep(100);
					} catch (WeiDotaException e) {
						cancel(e, false);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				int t = values[0];
				// Example: value 3 appends the line for round 3, and then 1003 replaces that last
				// line with toastMessage.
				if (t < 1000) {
					if (!message.equals(""))
						message += "\n";
					message += String.format("河道战斗中（%d）... ", t);
					setMessage(message);
				} else {
					// The message is only written here, on the main thread, line by line.
					message = message.substring(0, message.lastIndexOf('\n') + 1) + toastMessage;
					UIHelper.showToast(SoloConfirmActivity.this, toastMessage);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Reached when the batch is cancelled, so the dialog reports the run as
				// interrupted.
				showResult(true);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				showResult(false);
			}

			private void showResult(boolean interrupted) {
				// finalMe is still null when no fight finished, and the header is then left as it
				// was.
				if (finalMe != null) {
					GameClient.getInstance().updateMe(finalMe);
					headbarManager.setSubTitle("点击对方头像开始战斗！\n今日剩余战斗次数："+finalMe.left_fight_count());
				}
				UIHelper.showAlert(
						getContext(), 
						interrupted ? "战斗中止" : "战斗结束", 
						String.format("总计屠区战斗%d次，获胜%d次。\n获得%d经验，%d金币，%d荣耀", 
										total_fight, total_win,
										total_exp, total_gold, total_honor));
			}
		}.execute();
	}	

}
