/*
 * Shows three monster tiers and lets the player fight one of them once, or fifty times in a row. A
 * single fight is handed to ShowFightActivity. A batch runs in a ProgressAsyncTask whose
 * background loop calls player_fight each round, sums the rewards and wins, and keeps the player
 * returned by the latest fight. The summary and the refreshed header are shown when the task ends
 * or is cancelled.
 */
package com.fensabex.weidotaclient;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.Timer;

public class MonstersActivity extends GameActivity implements View.OnClickListener {
    /**
     * Fights per batch. It must stay below TOAST_IN_PROGRESS so the two kinds of progress values
     * never overlap.
     */
    private static final int BATCH_FIGHT_COUNT = 50;
    /**
     * Offset added to a fight number to mark that fight as finished: starts publish 1..50,
     * finished fights publish 1001..1050.
     */
    private static final int TOAST_IN_PROGRESS = 1000;
    private Timer delayedToastTimer;
    private HeadbarManager headbarManager;
    ActivityUtil	au = new ActivityUtil(this);
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monsters);
        
        ((TextView)findViewById(R.id.tvMonsterWeakDescription)).setMaxEms(12);
        ((TextView)findViewById(R.id.tvMonsterNormalDescription)).setMaxEms(12);
        ((TextView)findViewById(R.id.tvMonsterStrongDescription)).setMaxEms(12);        
        ((TextView)findViewById(R.id.tvMonsterWeakDescription)).setText("初级野怪：野怪等级为玩家等级x1，并拥有 1 个随机技能\n战斗胜利可获得固定经验和随机金币");
        ((TextView)findViewById(R.id.tvMonsterNormalDescription)).setText("中级野怪：野怪等级为玩家等级x2，并拥有 1  个随机技能\n战斗胜利可获得固定经验和随机金币");
        ((TextView)findViewById(R.id.tvMonsterStrongDescription)).setText("高级野怪：野怪等级为玩家等级x3，并拥有 1 个随机技能\n战斗胜利可获得固定经验和随机金币");
        findViewById(R.id.ibMonsterWeak).setOnClickListener(this);
        findViewById(R.id.ibMonsterNormal).setOnClickListener(this);
        findViewById(R.id.ibMonsterStrong).setOnClickListener(this);
        findViewById(R.id.ibMonsterWeakBatchKill).setOnClickListener(this);
        findViewById(R.id.ibMonsterNormalBatchKill).setOnClickListener(this);
        findViewById(R.id.ibMonsterStrongBatchKill).setOnClickListener(this);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("野区");
    }

    @Override
    public void onClick(View v) {
        // Each tier has a single button and a batch button; both pass level 1 for weak, 2 for
        // normal and 3 for strong.
        switch(v.getId()) {
        case R.id.ibMonsterWeak:
            fightMonster(1);
            break;
        case R.id.ibMonsterWeakBatchKill:
            batchFightMonster(1);
            break;
        case R.id.ibMonsterNormal:
            fightMonster(2);
            break;
        case R.id.ibMonsterNormalBatchKill:
            batchFightMonster(2);
            break;
        case R.id.ibMonsterStrong:
            fightMonster(3);
            break;
        case R.id.ibMonsterStrongBatchKill:
            batchFightMonster(3);
            break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
		// Refreshes the remaining fight count each time the screen becomes visible, unless the
		// activity is finishing or no player is loaded.
		if (!this.isFinishing() && GameClient.me() != null) {
			WeiDota.Player me = GameClient.me();
			headbarManager.setSubTitle("选择怪物进行战斗！\n今日剩余战斗次数："
					+ me.left_fight_count());
		}
    }
    @Override
    public void onStop() {
        super.onStop();
        if (delayedToastTimer != null) { delayedToastTimer.cancel(); }
    }
    private void fightMonster(int monsterLevel) {
        ShowFightActivity.fightMonster(this, monsterLevel);
    }
    private void batchFightMonster(final int monsterLevel) {
        // The task's fields are the running totals: doInBackground writes them, and showResult
        // reads them after the loop.
        new ProgressAsyncTask<Void, Integer, Void>(this, "") {
        	String toastMessage = "";
        	String message = "";
        	int total_exp = 0;//将获得的经验:
        	int total_gold = 0;//将获得的金币:
        	int total_honor = 0;//将获得的荣誉:
        	int total_fight = 0;
        	int total_win = 0;
            @Override
            protected Void doInBackground(Void... params) {
            	WeiDota weidota = WeiDota.getInstance(getContext());
                for(int t = 1; t <= BATCH_FIGHT_COUNT; t++) {
                    // Checked before every fight, so once the task is cancelled no further fight
                    // starts and onCancelled reports the partial totals.
                    if (isCancelled()) { break; }
                    // The bare fight number adds a "fighting" line to the dialog before the server
                    // call returns.
                    publishProgress(t);
                    try {
						WeiDota.FightResult fr = weidota
								.player_fight(1, monsterLevel + "", "monster",
										null, null, 0, t, "");
						total_exp += fr.get_exp;
						total_gold += fr.get_gold;
						total_honor += fr.get_honor;
						// Only rounds whose call returned are counted, so a failed call leaves
						// every total unchanged.
						total_fight++;
						// A result of 1 counts as a win; 3 is reported as a draw and any other
						// value as a loss.
						if (fr.result == 1) {
							total_win++;
						}
						toastMessage = String.format("和野怪战斗中（%d）... ", t);
						// Overwritten each round, so showResult applies only the player state from
						// the last fight that returned.
						finalMe = fr.get_new_me(false);
						if (fr.result == 1) {
							toastMessage += "胜利";
						} else if (fr.result == 3) {
							toastMessage += "平局";
						} else {
							toastMessage += "战败";
						}
						// Signals a finished fight. For example, fight 3 publishes 1003: its line in
						// the dialog takes toastMessage, which also shows as a toast.
						publishProgress(t + TOAST_IN_PROGRESS);
						// Fights are spaced 100 ms apart; an interrupt is only printed and the
						// loop carries on.
						Thread.sleep(100);
                    } catch (WeiDota.WeiDotaException e) {
						cancel(e, false);
                    } catch (InterruptedException e) {
						e.printStackTrace();
					}
                    
                }
                return null;
            }
            @Override
            protected void onProgressUpdate(Integer... args) {
            	int t = args[0];
            	// Values under the offset are fight starts, and each one appends a new line. For
            	// example, 3 arriving after two lines gives three lines, the last ending in "(3)".
            	if (t<TOAST_IN_PROGRESS){
	            	if (!message.equals("")){
	            		message += "\n";
	            	}
	            	message += String.format("和野怪战斗中（%d）... ", t);
	            	setMessage(message);
            	}
            	else{
            		// The message is only written here, on the main thread, line by line.
            		message = message.substring(0, message.lastIndexOf('\n') + 1) + toastMessage;
            		UIHelper.showToast(MonstersActivity.this, toastMessage);
            	}
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled batch still reports what it gathered, with the title for an
                // interrupted run.
                showResult(true);
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                showResult(false);
            }
            private void showResult(boolean interrupted){
                // finalMe stays null if no fight returned, and then the cached player and the
                // header are left as they were.
                if (finalMe != null) {
                    GameClient.getInstance().updateMe(finalMe);
        			headbarManager.setSubTitle("选择怪物进行战斗！\n今日剩余战斗次数："
        					+ finalMe.left_fight_count());
                }
                UIHelper.showAlert(getContext(), interrupted ? "战斗中止" : "战斗结束", String.format("总计和野怪战斗%d次，获胜%d次。\n获得%d经验，%d金币，%d荣誉",
                        total_fight, total_win, total_exp, total_gold, total_honor));
            }
            private WeiDota.Player finalMe = null;           
        }.execute();
    }
}
