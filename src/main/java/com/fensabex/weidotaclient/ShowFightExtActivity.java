/*
 * Replays a stored fight report as an animated battle. The launch intent carries the report id,
 * onStart fetches the report in a background task, and PlayFightResultTask walks its records on a
 * timer. The task posts each record index back to the UI thread, where the matching PlayerControl
 * updates bars, status icons and attack animations. Ten PlayerControl objects, five per side, wrap
 * the hero panels and share the activity's fightPanel for floating attack and defend icons.
 * Buttons route through onClick to the current task for skipping, speed changes and replay, and
 * the final step shows the mark board, any dropped item and the report's messages.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.ActiveAbility;
import com.fensabex.weidotaclient.WeiDota.Arena;
import com.fensabex.weidotaclient.WeiDota.AttackRecord;
import com.fensabex.weidotaclient.WeiDota.FightResult;
import com.fensabex.weidotaclient.WeiDota.InitialRecord;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.KillRecord;
import com.fensabex.weidotaclient.WeiDota.MarkBoard;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.PlayerState;
import com.fensabex.weidotaclient.WeiDota.Record;
import com.fensabex.weidotaclient.WeiDota.ReviveRecord;
import com.fensabex.weidotaclient.WeiDota.TextRecord;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Receives clicks for the five control buttons itself; the hero panels get their own listener in
 * PlayerControl.
 */
public class ShowFightExtActivity extends GameActivity implements OnClickListener{
	private HeadbarManager headbarManager;
	private static final String NV_PLAY_SOUND = "ShowFightExtActivity.PlaySound";
	private static final String EXTRA_FFID = "com.fensabex.weidotaclient.ShowFightExtActivity.EXTRA_FFID";
	private long ffid;						// 正在显示的战报编号
	/**
	 * Set on the UI thread by showPlayers and polled by the background task before any record
	 * plays; nothing in this class clears it, so once true a later replay task does not wait.
	 */
	private boolean initPlayerDone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fight_result_ext);
		
		// Sound on/off comes from GameCacheValue with the CACHE scope; ifPlaySound treats an unset
		// value as off.
		nvIfPlaySound = GameCacheValue.get(NV_PLAY_SOUND, Boolean.class, GameCacheValue.CACHE);
				
		mFightProgressSeekBar = (SeekBar)findViewById(R.id.sbFightProgress);
		this.findViewById(R.id.btnJumpEnd).setOnClickListener(this);
		this.findViewById(R.id.btnSpeedDown).setOnClickListener(this);
		this.findViewById(R.id.btnSpeedUp).setOnClickListener(this);
		this.findViewById(R.id.btnPlayAgain).setOnClickListener(this);
		this.findViewById(R.id.toggleSound).setOnClickListener(this);
		
		fightPanel = (RelativeLayout)findViewById(R.id.fightPanel);
		
		// left[i] wraps panel p(i+1) and right[i] wraps p(i+6); record indices from the report
		// address these arrays directly, so they must stay below 5.
		left = new PlayerControl[5];
		right = new PlayerControl[5];
		
		left[0] = new PlayerControl(this, R.id.p1);
		left[1] = new PlayerControl(this, R.id.p2);
		left[2] = new PlayerControl(this, R.id.p3);
		left[3] = new PlayerControl(this, R.id.p4);
		left[4] = new PlayerControl(this, R.id.p5);
		
		right[0] = new PlayerControl(this, R.id.p6);
		right[1] = new PlayerControl(this, R.id.p7);
		right[2] = new PlayerControl(this, R.id.p8);
		right[3] = new PlayerControl(this, R.id.p9);
		right[4] = new PlayerControl(this, R.id.p10);
		
		leftAruasPanel = (ViewGroup)findViewById(R.id.leftAruasControl);
		rightAruasPanel = (ViewGroup)findViewById(R.id.rightAruasControl);
		
		// Shared singleton; only the first call loads the sound samples.
		soundPlayer = DotaSoundManager.getInstance(this);
		
		headbarManager = new HeadbarManager(this);
		
		headbarManager.setTitle("战报查看");
		headbarManager.setSubTitle("战报默认以10x的速度进行播放");
				
		
	}

	/**
	 * Static entry point; the ffid put here is the only value the activity reads from its intent.
	 */
	public static void showFight(Context context, long ffid) {
		Intent in = new Intent();
		in.putExtra(EXTRA_FFID, ffid);
		in.setClass(context, ShowFightExtActivity.class);
		context.startActivity(in);
	}
	
	/**
	 * Runs on every start, so coming back to the activity refetches and replays the report from
	 * the first record. A missing extra yields -1 and closes the activity; with no current player
	 * (GameClient.me() null) nothing is loaded.
	 */
	@Override 
	protected void onStart() { 
		super.onStart();
		
		if (! isFinishing() && GameClient.me() != null) {
			Intent intent = getIntent();
			ffid = intent.getLongExtra(EXTRA_FFID, -1);
			
			if (ffid == -1) {
				finish();
			} else {
				// false does not flip the stored setting; it only syncs the checkbox with it.
				toggleSound(false);
				loadFightResult();
			}
		}
	}

	/**
	 * cancel(false) does not interrupt the sleeping worker; the replay loop stops at its next
	 * isCancelled check, at most one record delay later.
	 */
	@Override 
	protected void onStop() { 
		super.onStop();
		if (playerTask != null && ! playerTask.isCancelled() && playerTask.getStatus() != Status.FINISHED) {
			playerTask.cancel(false);
		}
	}
	
	/**
	 * Fetches the report off the UI thread; on a WeiDotaException the exception goes to
	 * ProgressAsyncTask's cancel and null is returned.
	 */
	private void loadFightResult() {
		new ProgressAsyncTask<Void, Void, WeiDota.FightResult>(this, "正在载入...") {

			@Override
			protected FightResult doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				FightResult fr = null;
				try {
					fr = weidota.player_get_55_result(ShowFightExtActivity.this.ffid);
				} catch (WeiDotaException e) {
					this.cancel(e, false);
				}
				return fr;
			}

			@Override 
			protected void onPostExecute(FightResult fr) {
				super.onPostExecute(fr);
				// A report can carry an updated copy of the current player, which is pushed to
				// GameClient before playback starts.
				if (fr.me != null) {
					GameClient.getInstance().updateMe(fr.me);
				}
				// Kept so the play-again button can restart playback without another server call.
				ShowFightExtActivity.this.playingFightResult = fr;
				
				ShowFightExtActivity.this.playFightResult(fr);
			}
			
		}.execute();
	}
	
	/**
	 * Only one task should drive the panels, so an unfinished one is cancelled before the new task
	 * starts from record zero.
	 */
	protected void playFightResult(WeiDota.FightResult fr) {
		if (playerTask != null && ! playerTask.isCancelled() && playerTask.getStatus() != Status.FINISHED) {
			playerTask.cancel(false);
		}
		playerTask = new PlayFightResultTask(fr);
		playerTask.execute();
	}
	
	protected WeiDota.FightResult playingFightResult;

	private PlayFightResultTask playerTask;
	private PlayerControl[] left;
	private PlayerControl[] right;
	private RelativeLayout fightPanel;
	private ViewGroup leftAruasPanel;
	private ViewGroup rightAruasPanel;
	
	public SeekBar mFightProgressSeekBar;

	private GameCacheValue nvIfPlaySound;

	private DotaSoundManager soundPlayer;

	Map<IconView, WeiDota.PlayerState> defenderStateOfAttack = new HashMap<IconView, WeiDota.PlayerState>();
	
	/**
	 * An unset cache value counts as sound off; otherwise the stored Boolean is returned.
	 */
	boolean ifPlaySound() {
		if (nvIfPlaySound.isNull()) return false;
		return (Boolean) nvIfPlaySound.value();
	}

	/**
	 * With a full inventory only the alert is shown and item is ignored, so callers may pass null;
	 * otherwise item must be non-null.
	 */
	public void showDropItem(Item item, boolean inventory_full) {
		if (inventory_full) {
			UIHelper.showAlert(this, "悲剧了，物品栏满了。。。", "物品栏已满，无法获得掉落的物品。下次注意哦！");
		} else {
			assert item != null;
			GameClient.showItemDetails(ShowFightExtActivity.this, item, "获得物品【" + item.title() + "】");
		}
	}

	/**
	 * Builds a table with a header row followed by one row per mark in markboard order; row colour
	 * depends on position in that order, not on a field of the mark.
	 */
	public void showMarkBoard(Arena arena, MarkBoard markboard) {
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		// result 1 and 2 each pick a winning side's title; any other value, including 0, reads as
		// a draw.
		dialog.setTitle(arena.result == 1? "近卫军团胜利" : arena.result == 2? "天灾军团胜利" : "平局");

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.mark_board, (ViewGroup)this.findViewById(R.id.mark_board_root));
        
		TableLayout mark_table = (TableLayout)view.findViewById(R.id.mark_table);
		
		final Button closeButton = (Button)view.findViewById(R.id.close_mark_board);
        
        // Header row; the third column is left blank and lines up with each hero row's strategy
        // text.
        TableRow row = new TableRow(this);
        mark_table.addView(row);
        row.setPadding(10, 0, 10, 1);
        TextView tv = new TextView(this);
        tv.setText("头像"); tv.setGravity(Gravity.CENTER);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("英雄"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        
        row.addView(tv);
        tv = new TextView(this);
        tv.setText(""); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("击杀"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("被杀"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("助攻"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("经验"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        tv = new TextView(this);
        tv.setText("荣耀"); tv.setGravity(Gravity.CENTER); tv.setPadding(3, 0, 0, 0);
        row.addView(tv);
        
        // pos counts from 1, so the first arena.left.size() marks are red and the rest green; with
        // 5 left players the sixth mark is the first green row.
        int pos = 0;
        for (MarkBoard.Mark m : markboard.marks()) {
        	pos ++;
            row = new TableRow(this);
            row.setPadding(10, 0, 10, 1);
            mark_table.addView(row);
            row.setGravity(Gravity.CENTER);
        	int color;
        	if (pos <= arena.left.size()) {
        		color = Color.RED;
        	} else {
        		color = Color.GREEN;
        	}
        	HeroIconView hiv = new HeroIconView(this, m.icon);
        	// 30 dp converted to pixels keeps the icons the same visual size across screen
        	// densities.
        	int size = UIHelper.getPixels(this, 30);
        	hiv.setLayoutParams(new TableRow.LayoutParams(size, size));
        	hiv.setGravity(Gravity.CENTER);
        	row.addView(hiv);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.name + " Lv" + m.lv); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv.setLayoutParams(new TableRow.LayoutParams(UIHelper.getPixels(this, 100), UIHelper.getPixels(this, 20)));
            tv.setTextColor(color);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(m.chineseStrategy()); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            tv.setTextColor(Color.YELLOW);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.kill); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.dead); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.help); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.get_exp); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
            tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setText("" + m.get_honor); tv.setPadding(3, 0, 0, 0);
            row.addView(tv);
        }
        dialog.setView(view);
        
        // Failures while creating or showing the dialog are swallowed, so a failed board just
        // doesn't appear; the close listener is attached only once cdialog exists because it
        // captures it.
        try {
	        final CustomDialog cdialog = dialog.create();
			closeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {cdialog.cancel();}
			});
	        cdialog.show();
        } catch (Exception e) {}
	}

	/**
	 * Drives playback: the worker thread only sleeps and publishes values, and every view change
	 * happens in onProgressUpdate on the UI thread. Negative values are commands, non-negative
	 * ones are indices into arena.progress.
	 */
	private class PlayFightResultTask extends AsyncTask<Void, Integer, Void> {
		private static final int COMMAND_SHOW_PLAYERS = -1;
		private static final int COMMAND_SHOW_RESULT = -2;

		public PlayFightResultTask(FightResult fr) {
			result = fr;
			arena = fr.arena;
		}

		/**
		 * Read by both the worker and UI threads; once set, the remaining records are applied with
		 * no delay, no toasts and no animation.
		 */
		private boolean jumpToResult = false;
		/**
		 * Per task, so the end messages toast once per playback; a replay creates a new task and
		 * toasts them again.
		 */
		private boolean never_view_result = true;
		private FightResult result;
		private Arena arena;

		/**
		 * 跳过战斗，直接进入结果
		 */
		public void jumpToFightResult() {
			jumpToResult = true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so the seek bar has its
			// max before the first index arrives.
			initialSetups();
		}

		@Override
		protected Void doInBackground(Void... _void) {
			// 下面开始一步一步的播放战斗过程
	    	publishProgress(COMMAND_SHOW_PLAYERS);
	    	// Waits in 1 ms steps until showPlayers has filled the panels, because records update
	    	// controls that need their Player set.
	    	while (! initPlayerDone) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {}
			}
			
			for (int i = 0; i < arena.progress.size() && ! isCancelled(); i ++) {
		    	// The delay before record i is the gap between its time and the previous one's,
		    	// scaled by playSpeed. Times 100 and 150 give 50 ticks, which is 50*10/10 = 50 ms
		    	// at 10x and 500 ms at 1x. The first record, any zero or negative gap, and every
		    	// record after a jump play at once.
		    	if (i > 0 && ! jumpToResult) {
		    		try {
		    			int waitTime = arena.progress.get(i).time - arena.progress.get(i-1).time;
		    			if (waitTime > 0) Thread.sleep(waitTime * 10 / playSpeed);		// 每个时间刻度是10毫秒
		    		} catch (InterruptedException ie) {}
		    	}
		    	// Checked again after the sleep so a cancel during the delay does not publish that
		    	// record.
		    	if (isCancelled()) break;
		    	
		    	// 正式开始播放
		    	publishProgress(i);
			}
			
			// A one-second pause lets the last animation be seen; a cancelled task never reaches
			// the result.
			if (! isCancelled()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {}
				
				publishProgress(COMMAND_SHOW_RESULT);
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... args) {
			assert arena != null;
			
			// Dispatches one published value: either a command or a record index.
			int command = args[0];
			
			if (command == COMMAND_SHOW_PLAYERS) {
				showPlayers();
			} else if (command == COMMAND_SHOW_RESULT) {
				showFinalFightResult();
			} else if (command >= 0) {
				assert command < arena.progress.size();
				playRecord(command);
			}
		}

		private void initialSetups() {
			// The max equals the record count; playRecord sets index + 1, so the last record fills
			// the bar.
			mFightProgressSeekBar.setMax(arena.progress.size());
		}

		/**
		 * 显示为参战的英雄
		 */
		private void showPlayers() {
			assert arena != null;
			// 显示左方英雄
			Player p;
			// Players beyond five per side are not shown; each shown hero starts at full blood and
			// mana until records say otherwise.
			for (int i = 0; i < arena.left.size() && i < left.length; ++ i) {
				p = arena.left.get(i);
				left[i].setPlayer(p);
				left[i].setMaxBlood(p.max_blood);
				left[i].setMaxMana(p.max_mana);
				left[i].setBlood(p.max_blood);
				left[i].setMana(p.max_mana);
			}
			for (int i = 0; i < arena.right.size() && i < right.length; ++ i) {
				p = arena.right.get(i);
				right[i].setPlayer(p);
				right[i].setMaxBlood(p.max_blood);
				right[i].setMaxMana(p.max_mana);
				right[i].setBlood(p.max_blood);
				right[i].setMana(p.max_mana);
			}
			
			// 显示光环技
			int size = UIHelper.getPixels(ShowFightExtActivity.this, 25);
			// Aura panels are cleared first so a replay does not add the icons twice.
			leftAruasPanel.removeAllViews();
			for (int i = 0; i < arena.leftAruas.size(); i ++) {
				ActiveAbility aa = arena.leftAruas.get(i);
				IconView image = new IconView(ShowFightExtActivity.this, aa.icon());
				leftAruasPanel.addView(image, new LinearLayout.LayoutParams(size, size));
			}
			rightAruasPanel.removeAllViews();
			for (int i = 0; i < arena.rightAruas.size(); i ++) {
				ActiveAbility aa = arena.rightAruas.get(i);
				IconView image = new IconView(ShowFightExtActivity.this, aa.icon());
				rightAruasPanel.addView(image, new LinearLayout.LayoutParams(size, size));
			}
			
			// 完成显示英雄和光环技步骤
			initPlayerDone = true;
		}

		private void playRecord(int index) {
			// index + 1 so the bar reaches its max on the last record; record types not matched
			// below only move the bar.
			mFightProgressSeekBar.setProgress(index + 1);
			Record record = arena.progress.get(index); 

			if (AttackRecord.class.isInstance(record)) {
				playAttackRecord((AttackRecord)record);
			} else if (ReviveRecord.class.isInstance(record)) {
				playReviveRecord((ReviveRecord)record);
			} else if (InitialRecord.class.isInstance(record)) {
				playInitialRecord((InitialRecord)record);
			} else if (KillRecord.class.isInstance(record)) {
				playKillRecord((KillRecord)record);
			} else if (TextRecord.class.isInstance(record)) {
				playTextRecord((TextRecord)record);
			}
		}

		/**
		 * Kill records only toast; bars change through state records, and during a jump nothing is
		 * shown.
		 */
		private void playKillRecord(KillRecord record) {
			if (! jumpToResult) {
				UIHelper.showToast(ShowFightExtActivity.this, 
						record.victim + "挂了，杀死他的是" + record.killer);
			}
		}

		private void playTextRecord(TextRecord record) {
			if (! jumpToResult) {
				UIHelper.showToast(ShowFightExtActivity.this, record.text);
				// A type of 0 or below means no sound; positive types index DotaSoundManager's
				// table, which itself skips slots without a sample.
				if (record.type > 0 && ifPlaySound()) {
					soundPlayer.play(record.type);
				}
			}
		}

		private void playInitialRecord(InitialRecord record) {
			// direction 0 is the left side and any other value the right. An index past the last
			// panel is clamped to the last one, and the clamped value is written back into the
			// record.
			if (record.direction == 0) {
				if (record.index >= left.length) record.index = left.length - 1;
				left[record.index].update(record.state, ! jumpToResult);
			} else {
				if (record.index >= right.length) record.index = right.length - 1;
				right[record.index].update(record.state, ! jumpToResult);
			}
		}

		private void playReviveRecord(ReviveRecord record) {
			// Same side rule as initial records but without clamping, so index must be below 5.
			if (record.direction == 0) {
				left[record.index].update(record.state, ! jumpToResult);
			} else {
				right[record.index].update(record.state, ! jumpToResult);
			}
		}

		private void playAttackRecord(AttackRecord record) {
			assert arena != null;
			PlayerControl attacker, defender;
			PlayerState attackerState, defenderState;
			
			// direction 1 means left attacks right; any other value means right attacks left. Each
			// record carries the two fighters' states as well as full state lists for both sides.
			if (record.direction == 1) {
				attacker = left[record.left_index];
				defender = right[record.right_index];
				attackerState = record.left;
				defenderState = record.right;
			} else {
				attacker = right[record.right_index];
				defender = left[record.left_index];
				attackerState = record.right;
				defenderState = record.left;
			}

			// Side-wide states go first and the attacker and defender states after, so the pair's
			// own states win where both touch the same hero. lefts and rights must have at most
			// five entries each.
			for (int i = 0; i < record.lefts.size(); ++ i) {
				PlayerControl p = left[i];
				PlayerState ps = record.lefts.get(i);
				p.update(ps, ! jumpToResult);
			}
			for (int i = 0; i < record.rights.size(); ++ i) {
				PlayerControl p = right[i];
				PlayerState ps = record.rights.get(i);
				p.update(ps, ! jumpToResult);
			}
			
			// 更新双方战斗状态
	   		attacker.update(attackerState, ! jumpToResult);
	   		// State changes are always applied, so a jump still ends with correct bars; only the
	   		// flying attack icon is skipped while jumping.
	   		defender.update(defenderState, ! jumpToResult);
	   		
	   		
	   		// 播放攻击效果
		    if (! jumpToResult) attacker.playAttack(record.damage, 
		    			record.magic, record.left, record.right,
		    			defender, record.magic_dir);
		}

		/**
		 * Reached both at the natural end and after a jump. Only the first dropped item gets a
		 * dialog; a full inventory shows the alert instead, with null passed when nothing dropped.
		 */
		private void showFinalFightResult() {
			mFightProgressSeekBar.setProgress(arena.progress.size());
			showMarkBoard(arena, arena.markboard);
			
			// Diagnostic output to standard error only; the user sees the dialogs below.
			System.err.println(result.inventory_full ? "inventory full!" : "inventory not full");
			for (int i = 0; result.drop_items != null && i < result.drop_items.size(); i ++) {
				Item it = result.drop_items.get(i);
				System.err.println("Droped: " + it.title());
			}
			
			// 如果有掉落物品
			if (result.inventory_full || (result.drop_items != null && ! result.drop_items.isEmpty())) {
				showDropItem(result.drop_items != null && ! result.drop_items.isEmpty() ? result.drop_items.get(0) : null, result.inventory_full);
			}
			
			// 战斗结束，显示消息
			if (never_view_result) {
				never_view_result = false;
				// Messages are joined one per line into a single toast; an empty list shows
				// nothing.
				StringBuffer msg = new StringBuffer();
				if (result.messages.size() > 0) {
					for (int i = 0; i < result.messages.size(); i ++) 
						msg.append(result.messages.get(i) + "\n");
				}
				if (msg.length() > 0) {
					UIHelper.showToast(ShowFightExtActivity.this, msg.toString());
				}
			}
		}

		@Override
		protected void onPostExecute(Void _void) {
			super.onPostExecute(_void);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Speed steps are 1, 2, 3, 4, 5, 10, 20; a value off that ladder, for example 7, jumps to
		 * 10. playSpeed is static, so the choice carries over to later replays and is read before
		 * each delay, taking effect from the next record.
		 */
		public void speedUp() {
			if (playSpeed >= 20) {
				UIHelper.showToast(ShowFightExtActivity.this, "已经是最快速度");
			} else {
				if (playSpeed == 1) {
					playSpeed = 2;
				} else if (playSpeed == 2) {
					playSpeed = 3;
				} else if (playSpeed == 3) {
					playSpeed = 4;
				} else if (playSpeed == 4) {
					playSpeed = 5;
				} else if (playSpeed == 5) {
					playSpeed = 10;
				} else if (playSpeed == 10) {
					playSpeed = 20;
				} else {
					playSpeed = 10;
				}
				headbarManager.setSubTitle("当前播放速度：" + playSpeed + "X");
			}
		}
		
		/**
		 * Reverse ladder 20, 10, 5, 4, 3, 2, 1; an off-ladder value above 1, for example 7, drops
		 * straight to 1.
		 */
		public void speedDown() {
			if (playSpeed <= 1) {
				UIHelper.showToast(ShowFightExtActivity.this, "已经是最慢速度");
			} else {
				if (playSpeed == 20) {
					playSpeed = 10;
				} else if (playSpeed == 10) {
					playSpeed = 5;
				} else if (playSpeed == 5) {
					playSpeed = 4;
				} else if (playSpeed == 4) {
					playSpeed = 3;
				} else if (playSpeed == 3) {
					playSpeed = 2;
				} else if (playSpeed == 2) {
					playSpeed = 1;
				} else {
					playSpeed = 1;
				}
				headbarManager.setSubTitle("当前播放速度：" + playSpeed + "X");
			}
		}

	} 	// end of PlayFightResultTask class
	


	void setIfPlaySound(boolean value) {
		nvIfPlaySound.set(new Boolean(value));
	}
	
	/**
	 * true flips the stored value first; either way the checkbox is then set from the stored
	 * value, so the view mirrors the cache.
	 */
	private void toggleSound(boolean toggle) {
		if (toggle) setIfPlaySound(! ifPlaySound());
		((CheckBox)findViewById(R.id.toggleSound)).setChecked(ifPlaySound());
	}

	/**
	 * Task buttons do nothing until a report has loaded. Play again reuses the loaded report and
	 * starts a fresh task from the first record.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnJumpEnd :
			if (playerTask != null) playerTask.jumpToFightResult();
			break;
		case R.id.btnSpeedUp :
			if (playerTask != null) playerTask.speedUp();
			break;
		case R.id.btnSpeedDown :
			if (playerTask != null) playerTask.speedDown();
			break;
		case R.id.btnPlayAgain :
			if (playingFightResult != null) playFightResult(playingFightResult);
			break;
		case R.id.toggleSound :
			toggleSound(true);
			break;
		}
	}
	
	
	/**
	 * 按战报文本类型播放击杀音效
	 */
	static class DotaSoundManager {
		/**
		 * Created with the first context passed to getInstance and reused after that.
		 */
		private static DotaSoundManager instance;
		
		/**
		 * Indexed directly by a text record's type; slots 1 to 5 and 13 to 20 get samples and the
		 * rest stay -1 to mean no sound.
		 */
		int[] typeSound = new int[21];
		
		{
			// The instance initializer runs before the constructor body, so every slot is -1
			// before the loads overwrite some of them.
			for (int i = 0; i < typeSound.length; i ++) typeSound[i] = -1;
		}
		
		private SoundPool soundPool;
	
		private DotaSoundManager(Context context) {
			// At most three sounds play at once; each load returns a sample id, stored under its
			// type.
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			typeSound[1] = soundPool.load(context, R.raw.first_blood, 0);
			typeSound[2] = soundPool.load(context, R.raw.double_kill, 0);
			typeSound[3] = soundPool.load(context, R.raw.triple_kill, 0);
			typeSound[4] = soundPool.load(context, R.raw.rampage, 0);
			typeSound[5] = soundPool.load(context, R.raw.ultrakill, 0);
			
			typeSound[13] = soundPool.load(context, R.raw.killing_spree, 0);
			typeSound[14] = soundPool.load(context, R.raw.dominating, 0);
			typeSound[15] = soundPool.load(context, R.raw.mega_kill, 0);
			typeSound[16] = soundPool.load(context, R.raw.unstoppable, 0);
			typeSound[17] = soundPool.load(context, R.raw.whicked_sick, 0);
			typeSound[18] = soundPool.load(context, R.raw.monster_kill, 0);
			typeSound[19] = soundPool.load(context, R.raw.god_like, 0);
			typeSound[20] = soundPool.load(context, R.raw.holy_shit, 0);
		}
		
	    public static DotaSoundManager getInstance(Context context) {
	    	if (instance == null) instance = new DotaSoundManager(context);
	    	return instance;
	    }
	    
		/**
		 * Types of 21 or more, or slots without a sample, are logged and skipped. Playback is full
		 * volume on both channels, priority 0, no loop, normal rate.
		 */
		public void play(int type) {
			if (type >= typeSound.length || typeSound[type] == -1) {
				System.err.println("试图播放不存在的声音：" + type);
				return;
			}
			System.err.println("Playing " + typeSound[type]);
			soundPool.play(typeSound[type], 1, 1, 0, 0, 1);
		}
	}
	
	/**
	 * Wraps one hero panel: bars, icon, name and nine status icons, plus floating icons in
	 * fightPanel for attacks and defends. It is the AnimationListener of its own attack
	 * animations, so each finished one hands its icon back to the pool.
	 */
	class PlayerControl implements OnClickListener, AnimationListener {
		// player 的控制塔
		private View layout;
		private ProgressBar bloodBar;
		private ProgressBar manaBar;
		private IconView heroIcon;
		private TextView heroName;
		private Player player;

		private Context context;

		private PlayerEffectsManager effects;

		private MultiAttackIconManager attackIcons;


		private IconView defendIcon = null;
		/**
		 * Cached position of the hero icon used as animation coordinates; -1 means not yet
		 * measured.
		 */
		private int X = -1, Y = -1;

		private AnimationSet defendAnim = null;
		
		private boolean defendIconLayoutSet = false;
		
		/**
		 * Maps each running attack animation to the icon it moves so onAnimationEnd knows which
		 * icon to recycle; several attacks from one hero can overlap.
		 */
		private final HashMap<Animation, IconView> animingIcons = new HashMap<Animation, IconView>();
		
		/**
		 * Anchors icons at the panel's origin, so the absolute coordinates given to
		 * TranslateAnimation land on hero positions.
		 */
		public RelativeLayout.LayoutParams getAttackIconLayout(int w, int h) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.addRule(RelativeLayout.ALIGN_LEFT);
			lp.addRule(RelativeLayout.ALIGN_TOP);
			return lp;
		}
		
		/**
		 * Abilities named here arrive as magic but still get the small normal-attack animation.
		 */
		private void initializeOrbMagicList() {
			ORB_MAGIC_LIST.add("灼热之箭");
			ORB_MAGIC_LIST.add("智慧之刃");
			ORB_MAGIC_LIST.add("沸血之矛");
			ORB_MAGIC_LIST.add("秘法天球");
			ORB_MAGIC_LIST.add("怒意狂击");
			ORB_MAGIC_LIST.add("神之力量");
		}

		
		public PlayerControl(Activity activity, int id) {
			// The list is static, so only the first constructed control fills it.
			if (ORB_MAGIC_LIST.isEmpty()) initializeOrbMagicList();
			
			context = activity;
			layout = activity.findViewById(id);
			layout.setOnClickListener(this);
			bloodBar = (ProgressBar)layout.findViewById(R.id.blood_bar);
			manaBar = (ProgressBar)layout.findViewById(R.id.mana_bar);
			heroIcon = (IconView)layout.findViewById(R.id.hero_icon);
			heroName = (TextView)layout.findViewById(R.id.hero_name);
			
			// Three status rows of three icons give nine effect slots, taken in row order.
			IconView[] statusImages = new IconView[9];
			ViewGroup statusRow = (ViewGroup) layout.findViewById(R.id.status_row1);
			statusImages[0] = (IconView) statusRow.getChildAt(0);
			statusImages[1] = (IconView) statusRow.getChildAt(1);
			statusImages[2] = (IconView) statusRow.getChildAt(2);
			statusRow = (ViewGroup) layout.findViewById(R.id.status_row2);
			statusImages[3] = (IconView) statusRow.getChildAt(0);
			statusImages[4] = (IconView) statusRow.getChildAt(1);
			statusImages[5] = (IconView) statusRow.getChildAt(2);
			statusRow = (ViewGroup) layout.findViewById(R.id.status_row3);
			statusImages[6] = (IconView) statusRow.getChildAt(0);
			statusImages[7] = (IconView) statusRow.getChildAt(1);
			statusImages[8] = (IconView) statusRow.getChildAt(2);
			effects = new PlayerEffectsManager(statusImages);
			
			attackIcons = new MultiAttackIconManager();
			
			// Each control owns one defend icon in fightPanel, sized 0 until setActiveAbilities
			// first gives it the hero icon's size.
			defendIcon = new IconView(context, "@drawable/empty");
			fightPanel.addView(defendIcon, new RelativeLayout.LayoutParams(0, 0));
		}

		/**
		 * Fades the defend icon in over 200 ms while holding it at this hero's position; the
		 * listener shows it at start and hides it again at the end.
		 */
		private AnimationSet buildDefendAnim() {
			AnimationSet as = new AnimationSet(true);  
			as.setInterpolator(new DecelerateInterpolator(2));
			as.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					defendIcon.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					defendIcon.setVisibility(View.GONE);
				}
			});
			
			TranslateAnimation ta = new TranslateAnimation(getX(), getX(), getY(), getY());
			as.addAnimation(ta);
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);      
			fadeIn.setDuration(200);      
			as.addAnimation(fadeIn);

			return as;
		}
		
		private void setHeroIcon(String iconName) {
			heroIcon.setIcon(iconName);
		}
		
		private void setHeroName(String heroName) {
			this.heroName.setText(heroName);
		}
		
		public void setMaxBlood(int amount) {
			bloodBar.setMax(amount);
		}
		
		public void setBlood(int value) {
			bloodBar.setProgress(value);
		}
		
		public void setMaxMana(int amount) {
			manaBar.setMax(amount);
		}
		
		public void setMana(int value) {
			manaBar.setProgress(value);
		}

		/**
		 * Sum of the panel's left and the icon parent's left, cached on first use; it must first
		 * be called after layout, since a 0 measured earlier would be cached too.
		 */
		private float getX() {
			if (X == -1) {
				X = this.layout.getLeft() + ((ViewGroup)heroIcon.getParent()).getLeft();
			}
			return X;
		}

		private float getY() {
			if (Y == -1) {
				Y = this.layout.getTop() + ((ViewGroup)heroIcon.getParent()).getTop();
			}
			return Y;
		}
		
		/**
		 * Non-orb magic uses a full-size icon and a direction-dependent animation; a plain attack
		 * or an orb ability uses a half-size icon that flies to the defender. The icon comes from
		 * the pool and is registered so onAnimationEnd can return it.
		 */
		public void playAttack(WeiDota.Damage damage, WeiDota.ActiveAbility magic, PlayerState left, PlayerState right, PlayerControl defender, int magic_dir) {
			String skillIconName;

			if (magic == null || magic.name.equals("")) {
				skillIconName = "@drawable/normal_attack"; 
			} else {
				skillIconName = magic.icon();
				System.err.println(skillIconName);
			}

			
			float w, h;
			IconView attackIcon = attackIcons.getIcon();
			
			AnimationSet anim;
			if (magic != null && !magic.name.equals("") && ! ORB_MAGIC_LIST.contains(magic.name)) {
				w = heroIcon.getWidth();
				h = heroIcon.getHeight();
				attackIcon.setLayoutParams(getAttackIconLayout((int)w, (int)h));
				anim = getMagicAttackAnim(defender, magic_dir);
				
			} else {
				// Half size: an 80 px hero icon gives a 40 px attack icon, which the quarter
				// offset in buildNormalAttackAnim centres on the hero.
				w = heroIcon.getWidth() / 2;
				h = heroIcon.getHeight() / 2;
				attackIcon.setLayoutParams(getAttackIconLayout((int)w, (int)h));
				anim = getNormalAttackAnim(defender);
			}			
			attackIcon.setIcon(skillIconName);
			// Raises it above the other children of fightPanel so hero panels and other icons
			// don't cover it.
			attackIcon.bringToFront();
			
			anim.setAnimationListener(this);
			setAnimIcon(anim, attackIcon);
			attackIcon.startAnimation(anim);			
		}
		
		private final void setAnimIcon(Animation anim, IconView attackIcon) {
			animingIcons.put(anim, attackIcon);
		}
		
		private final IconView getAnimIcon(Animation anim) {
			return animingIcons.get(anim);
		}
		
		private final void removeAnimIcon(Animation anim) {
			animingIcons.remove(anim);
		}

		private AnimationSet getNormalAttackAnim(PlayerControl defender) {
			return buildNormalAttackAnim(defender);
		}

		private AnimationSet getMagicAttackAnim(PlayerControl defender, int magic_dir) {
			return buildMagicAttackAnim(defender, magic_dir);
		}
		
		/**
		 * Pool of reusable attack icons: iconPool holds idle hidden icons and iconQueue the ones
		 * handed out and still animating.
		 */
		class MultiAttackIconManager {
			List<IconView> iconPool = new LinkedList<IconView>();
			Queue<IconView> iconQueue = new LinkedList<IconView>();
			
			public MultiAttackIconManager() {
				;
			}
			
			private synchronized IconView newIcon() {
				IconView iv = new IconView(ShowFightExtActivity.this.fightPanel.getContext(), "@drawable/empty");
				// Pooled icons stay in the panel and are only hidden.
				iv.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lp = getAttackIconLayout(0, 0);
				ShowFightExtActivity.this.fightPanel.addView(iv, lp);
				return iv;
			}
			
			/**
			 * Reuses the first idle icon if there is one, otherwise creates one; either way it is
			 * recorded as in use.
			 */
			public synchronized IconView getIcon() {
				IconView iv;
				if (! iconPool.isEmpty()) {
					iv = iconPool.get(0);
					iconPool.remove(0);
					iv.setVisibility(View.VISIBLE);
				} else {
					iv = newIcon();
				}
				assert iv != null;
				iconQueue.add(iv);
				return iv;
			}
			
			public synchronized void onAnimationEnd(IconView icon) { 
				icon.setVisibility(View.INVISIBLE);
				// An icon returns to the pool only if it was in use, so a second end callback for
				// it cannot pool it twice.
				boolean removed = iconQueue.remove(icon);
				if (removed) iconPool.add(icon);
			}
		}

		// 按法术方向选择动画：原地放大、飞向目标、停在中点或加速飞向目标
		private AnimationSet buildMagicAttackAnim(PlayerControl defender, int magic_dir) {
			// AnimationSet(true) shares the set's interpolator with its children, and setDuration
			// on the set gives every child 700 ms. Cases 0 and 2 stay at the caster, 3 and the
			// default fly to the defender, and 4 stops halfway, so from x 100 to x 300 it ends at
			// 200. Value 1 and any unlisted value take the default.
			AnimationSet as = new AnimationSet(true);  
			switch (magic_dir) {
			case 0 :
				as.setInterpolator(deceMagicAttackAnimInterpolator);  
				as.addAnimation(new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), getX(), getY(), getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6f));
				break;
			case 2 :
				as.setInterpolator(deceMagicAttackAnimInterpolator);  
				as.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), getX(), getY(), getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6f));
				break;
			case 3 :
				as.setInterpolator(deceMagicAttackAnimInterpolator);  
				as.addAnimation(new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), defender.getX(), getY(), defender.getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6f));
				break;
			case 4 :
				as.setInterpolator(deceMagicAttackAnimInterpolator);  
				as.addAnimation(new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), (getX() + defender.getX()) / 2, getY(), (getY() + defender.getY()) / 2));				
				as.addAnimation(new AlphaAnimation(1, 0.6f));
				break;
			default :
				as.setInterpolator(acceMagicAttackAnimInterpolator);
				as.addAnimation(new TranslateAnimation(getX(), defender.getX(), getY(), defender.getY()));
			}
			as.setDuration(700);			// 持续0.7秒
			return as;
		}

		/**
		 * Both ends are offset by a quarter of each hero icon's size so the half-size icon travels
		 * centre to centre; for an 80 px icon the offset is 20 px and the 40 px icon's centre
		 * lands at 40.
		 */
		private AnimationSet buildNormalAttackAnim(PlayerControl defender) {
			AnimationSet as = new AnimationSet(true);  
			as.setInterpolator(normalAttackAnimInterpolator);
			
			TranslateAnimation ta = new TranslateAnimation(
					getX() + heroIcon.getWidth() / 4, 
					defender.getX() + defender.heroIcon.getWidth() / 4, 
					getY() + heroIcon.getHeight() / 4, 
					defender.getY() + defender.heroIcon.getHeight() / 4);

			as.addAnimation(ta);
			as.setDuration(800);			// 持续0.8秒
			return as;
		}

		/**
		 * Integer.MAX_VALUE in a numeric field and null damage mean unchanged, so a record only
		 * overwrites what it carries, and values are copied into the Player so a click shows
		 * current stats. Blood at or below zero gets the dead filter, any positive blood clears
		 * it. Ability and effect icons change only when animation is true, so during a jump they
		 * keep their last shown state.
		 */
		public void update(PlayerState state, boolean animation) {
			// 更新状态
			if (state.max_blood != Integer.MAX_VALUE) {
				setMaxBlood(state.max_blood);
				player.max_blood = state.max_blood;
			}
			if (state.blood != Integer.MAX_VALUE) {
				setBlood(state.blood);
				if (state.blood <= 0) {
					heroIcon.setColorFilter(deadColorFilter);
				} else {
					heroIcon.setColorFilter(null);
				}
				player.blood = state.blood;
			}
			if (state.max_mana != Integer.MAX_VALUE) {
				setMaxMana(state.max_mana);
				player.max_mana = state.max_mana;
			}
			if (state.mana != Integer.MAX_VALUE) {
				setMana(state.mana);
				player.mana = state.mana;
			}
			if (state.strength != Integer.MAX_VALUE) {
				player.strength = state.strength;
			}
			if (state.agility != Integer.MAX_VALUE) {
				player.agility = state.agility;
			}
			if (state.intelligence != Integer.MAX_VALUE) {
				player.intelligence = state.intelligence;
			}
			if (state.damage != null) {
				player.damage[0] = state.damage[0];
				player.damage[1] = state.damage[1];
			}
			if (state.armor != Integer.MAX_VALUE) {
				player.armor = state.armor;
			}
			if (animation) {
				setActiveAbilities(state.activeAbilities);
				setEffects(state.effects);
			}
			
		}

		private void setEffects(List<String> effectNames) {
			effects.setEffects(effectNames);
		}

		/**
		 * Only abilities typed '$' trigger the defend animation, which is built on the first
		 * non-empty list and reused; the icon takes the hero icon's size once. Several '$'
		 * abilities in one list restart the same animation, so the last one's icon is what shows.
		 */
		private void setActiveAbilities(List<ActiveAbility> activeAbilities) {
			if (! activeAbilities.isEmpty()) {
				if (defendAnim == null) defendAnim = buildDefendAnim();
				Iterator<ActiveAbility> abit = activeAbilities.iterator();
				while (abit.hasNext()) {
					ActiveAbility ab = abit.next();
					if (ab.type == '$') {
						defendIcon.setIcon(WeiDota.getSkillIconName(ab.name));
						if (! defendIconLayoutSet) {
							defendIcon.setLayoutParams(new RelativeLayout.LayoutParams(heroIcon.getWidth(), heroIcon.getHeight()));
							defendIconLayoutSet = true;
						}
						defendIcon.startAnimation(defendAnim);
					}
				}
			}
		}

		/**
		 * Looks up and forgets the icon this animation moved, then returns it to the pool.
		 */
		public void onAnimationEnd(Animation anim) {
			IconView icon = getAnimIcon(anim);
			assert icon != null;
			removeAnimIcon(anim);
			attackIcons.onAnimationEnd(icon);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}

		public void setPlayer(Player p) {
			this.player = p;
			this.setHeroIcon(p.icon);
			this.setHeroName(p.name);
		}

		/**
		 * Describes the player using the stats last written by update; before setPlayer is called,
		 * a click does nothing.
		 */
		@Override
		public void onClick(View view) {
			if (player != null) {
				String message = GameClient.describePlayer(player, false);
				UIHelper.showAlert(context, player.name, message);
			}
		}
	}	// end of PlayerControl class
	
	/**
	 * Shows up to as many effect icons as there are slots; names beyond that count are ignored.
	 */
	static class PlayerEffectsManager {
		private IconView[] effectImageViews;
		
		/**
		 * Construct a new PlayerEffectsManager.
		 * 
		 * @param effectImages One effect image for each effect label.
		 */
		public PlayerEffectsManager(IconView[] effectImages) {
			assert effectImages != null;
			this.effectImageViews = effectImages;
			for (int i = 0; i < effectImageViews.length; i ++) effectImageViews[i].setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Returns a drawable id for two effects, each matched by name or by a numeric string;
		 * anything else maps to the empty drawable.
		 */
		public static int getEffectPictureId(String name) {
			if (name.equals("晕眩") || name.equals("101")) return R.drawable.effect_stun;
			if (name.equals("妖术") || name.equals("100")) return R.drawable.effect_hex; 
			return R.drawable.empty;
		}
		
		 /**
		 * Sets the current effect list, replacing all the currently-set effects with
		 * those listed.
		 * 
		 * @param effectNames A List of Strings with all the effect names.
		 */
		public void setEffects(List<String> effectNames) {
			for (int i = 0; i < effectImageViews.length; i ++) {
				if (i < effectNames.size()) {
					String effectName = effectNames.get(i);
					// A name that parses as an ActiveAbility shows that ability's icon; any other
					// name falls back to WeiDota's effect icon lookup.
					ActiveAbility aa = ActiveAbility.ofString(effectName);
					
					effectImageViews[i].setVisibility(View.VISIBLE);
					if (aa != null) {
						effectImageViews[i].setIcon(aa.icon());
					} else {
						effectImageViews[i].setIcon(WeiDota.getEffectIconName(effectName));
					}
				} else {
					effectImageViews[i].setVisibility(View.INVISIBLE);
				}
			}
		}
	} // end of PlayerEffectsManager class

	/**
	 * Shared interpolators; each set built with AnimationSet(true) hands its interpolator to its
	 * children.
	 */
	private static final DecelerateInterpolator normalAttackAnimInterpolator =  new DecelerateInterpolator(2);
	private static final AccelerateInterpolator acceMagicAttackAnimInterpolator =  new AccelerateInterpolator(3);
	private static final DecelerateInterpolator deceMagicAttackAnimInterpolator =  new DecelerateInterpolator(2);

	/**
	 * Applied to hero icons whose blood is zero or below; update clears it with null once blood is
	 * positive again.
	 */
	private static final ColorFilter deadColorFilter =
			new LightingColorFilter(0xFF404040, 0xFF000000);

	
	/**
	 * Divides every record delay and is static, so all instances share it; the default 10 matches
	 * the subtitle set in onCreate.
	 */
	public static int playSpeed = 10;

	/**
	 * Filled once by the first PlayerControl; ability names found here get the normal-attack
	 * animation.
	 */
	private static Set<String> ORB_MAGIC_LIST = new HashSet<String>();
	
}
