/*
 * Shows the player's courier, the Player held in me.bird of the logged-in player from
 * GameClient.me(), and runs its server actions. onCreate binds the views and sends every click to
 * onClick, which opens a dialog or starts a ProgressAsyncTask. Each task calls WeiDota in
 * doInBackground and passes a WeiDotaException to cancel(e, false). On success it stores the
 * returned Player through GameClient.updateMe and calls refresh, which redraws from GameClient's
 * cached player; onStart also refreshes. Icon changes come back through onActivityResult under
 * SELECT_ICON_REQUEST, and batch fights loop up to 50 search-and-fight rounds, reporting each
 * through progress updates.
 */
package com.fensabex.weidotaclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.FightResult;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.Skill;
import com.fensabex.weidotaclient.WeiDota.SoloSearchResult;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

/**
 * Implements View.OnClickListener so that one onClick serves the six clickable views registered in
 * onCreate.
 */
public class BirdActivity extends GameActivity implements View.OnClickListener {
     
	private HeadbarManager headbarManager;
	private TextView tvHeroName, tvExp, tvStr, tvAgi, tvInt, tvDamage, tvLv, tvBlood, tvMana, tvArmor, tvUnusedStatusPoints;
	private HeroIconView ivHeroIcon;
	private IconView ivSkill1;
	private ImageView strengthIV, agileIV, intelligenceIV;

	/**
	 * Bound to this activity; onActivityResult uses it for the icon-change toast or error alert.
	 */
	ActivityUtil au = new ActivityUtil(this);

	/**
	 * Passed to startActivityForResult in getMoreHero and matched again in onActivityResult.
	 */
	public static final int SELECT_ICON_REQUEST = 1;
	/**
	 * Holds the icon name returned in the result intent's type; the background icon task reads it
	 * after onActivityResult sets it.
	 */
	String chooseHeroIcon = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bird);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("信使");

		ivHeroIcon = (HeroIconView) findViewById(R.id.hivHeroIcon);
		tvHeroName = (TextView) findViewById(R.id.tvHeroName);
		tvExp = (TextView) findViewById(R.id.tvExp);
		tvStr = (TextView) findViewById(R.id.tvStr);
		tvAgi = (TextView) findViewById(R.id.tvAgi);
		tvInt = (TextView) findViewById(R.id.tvInt);
		tvDamage = (TextView) findViewById(R.id.tvDamage);
		tvLv = (TextView) findViewById(R.id.tvLv);
		tvBlood = (TextView) findViewById(R.id.tvLife);
		tvMana = (TextView) findViewById(R.id.tvMana);
		tvArmor = (TextView) findViewById(R.id.tvArmor);
		tvUnusedStatusPoints = (TextView) findViewById(R.id.tvUnusedStatusPoints);
		ivSkill1 = (IconView) findViewById(R.id.ivSkill1);
		strengthIV=(ImageView) findViewById(R.id.strength_brid);
		agileIV=(ImageView) findViewById(R.id.agility_brid);
		intelligenceIV=(ImageView) findViewById(R.id.intelligence_bird);
                 
		((IconView) findViewById(R.id.ivSkill1)).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivStatUp)).setOnClickListener(this);
		findViewById(R.id.hivHeroIcon).setOnClickListener(this);
		findViewById(R.id.btnChange).setOnClickListener(this);
		findViewById(R.id.birdfight).setOnClickListener(this);
		findViewById(R.id.batchbirdfight).setOnClickListener(this);
	}

	public void onClick(View view) {
		// Every click needs a logged-in player first; with none, the click does nothing.
		Player me = GameClient.me();
		if (me == null)
			return;
		switch (view.getId()) {
		case R.id.btnChange:
			notifyChangeBirdName();
			break;
		case R.id.hivHeroIcon:
			showBirdDialog();
			break;
		case R.id.ivStatUp:
			showStatusPoints();
			break;
		case R.id.ivSkill1:
			// The id test repeats the case label, so only the size check decides: the first skill
			// if any, otherwise null, which still opens the dialog showing only the reroll notice.
			if (view.getId() == R.id.ivSkill1 && me.bird.skills.size() >= 1) {
				showSkillDetails(me.bird.skills.get(0));
			} else {
				showSkillDetails(null);
			}
			break;
		case R.id.birdfight:
			birdFight();
			break;
		case R.id.batchbirdfight:
			batchBirdFight();
			break;
		default:
			break;
		}
	}

	private void refresh() {
		Player me = GameClient.me();
		if (me == null)
			return;

		// From here on, me refers to the courier, so every field shown below is the courier's and
		// not the owner's.
		me = me.bird;

		// Shows the two exp entries as " (a/b)", for example exp {120, 500} gives " (120/500)".
		tvExp.setText(" (" + me.exp[0] + "/" + me.exp[1] + ")");
		// A courier without an icon shows the empty drawable.
		ivHeroIcon.setIcon(me.icon == null ? "@drawable/empty" : me.icon);
		tvHeroName.setText(me.name);

		tvLv.setText("Lv" + me.lv);
		tvBlood.setText("" + me.max_blood);
		tvMana.setText("" + me.max_mana);
		// The cast truncates the armor value, so 3.7 displays as 3.
		tvArmor.setText("" + (int) me.armor);

		tvInt.setText("" + me.intelligence);
		tvStr.setText("" + me.strength);
		tvAgi.setText("" + me.agility);
		
		// Types 1, 2 and 3 highlight strength, agility and intelligence respectively, with yellow
		// text and the alternate "_s" icon; any other type leaves the defaults.
		if (me.type == 2) {
			tvAgi.setTextColor(Color.YELLOW);
			agileIV.setImageResource(R.drawable.agility_s);
		}else if(me.type==3){
			intelligenceIV.setImageResource(R.drawable.intelligence_s);
			tvInt.setTextColor(Color.YELLOW);
		}else if(me.type==1){
			strengthIV.setImageResource(R.drawable.strength_s);
			tvStr.setTextColor(Color.YELLOW);
		}
		tvDamage.setText(me.damage[0] + "~" + me.damage[1]);
		tvUnusedStatusPoints.setText("" + me.unused_status_points);

		// With no skills, getSkillIconName receives null to choose the icon.
		if (me.skills.size() < 1) {
			ivSkill1.setIcon(WeiDota.getSkillIconName(null));
		} else {
			ivSkill1.setIcon(WeiDota.getSkillIconName(me.skills.get(0).name));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The subtitle says each courier fight costs 3 fight counts and shows the owner's
		// left_fight_count().
		if (!isFinishing() && GameClient.me() != null) {
			Player me = GameClient.me();
			if (me != null) {
				headbarManager.setSubTitle("信使战斗将消耗3点战斗次数！\n今日剩余战斗次数："+ me.left_fight_count());
			}
			refresh();
		}
	}

	/**
	 * Builds the skill dialog; the positive button rerolls the skill through randomSkill whether
	 * or not a skill was passed.
	 */
	private void showSkillDetails(Skill skill) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		String message = "";
		if (skill != null) {
			builder.setTitle("技能【" + skill.name + "】");
			message += skill.desc;

			// Only the parts above zero are listed, for example cooldown 5000 and manacost 0 adds
			// just the line with 5000 milliseconds.
			if (skill.cooldown > 0 && skill.manacost > 0) {
				message += "\n需要魔法：" + skill.manacost + "，冷却时间：" + skill.cooldown + "毫秒";
			} else if (skill.cooldown > 0) {
				message += "\n冷却时间：" + skill.cooldown + "毫秒";
			} else if (skill.manacost > 0) {
				message += "\n需要魔法：" + skill.manacost;
			}
			message += "\n等级要求：" + skill.lvreq + "级\n";

			if (skill.sign) {
				message += "大招\n";
			}
		}
		// Appended in every case: a reroll costs 100,000 gold and can only give a non-ultimate
		// skill at or below the courier's level that the hero lacks.
		message += "随机洗技能将会花费10万金币，并且只能随机到不超过信使等级的、非大招、英雄没有的技能。";

		builder.setMessage(message);
		builder.setPositiveButton("随机洗技能", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				randomSkill();
			}
		});
		builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		UIHelper.showAlert(builder);
	}

	/**
	 * The server returns the whole updated Player, which replaces the cached player before the
	 * view redraws.
	 */
	private void randomSkill() {
		new ProgressAsyncTask<Void, Void, Player>(this, "正在洗技能中，请稍等。。。") {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player me = null;
				try {
					me = weidota.player_bird_random_skill();
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return me;
			}

			@Override
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				refresh();
			}
		}.execute();
	}

	/**
	 * Offers two paid actions: the positive button resets points at random, and the neutral one
	 * randomly spends unused points.
	 */
	private void showStatusPoints() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);

		String message = "";
		message += "随机洗点将会花费10万金币.如果有未分配的点数则可以随机分配属性点。";
		builder.setMessage(message);
		builder.setPositiveButton("随机洗点", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				randomPoints(0);
			}
		});
		builder.setNeutralButton("随机分配点", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				randomPoints(1);
			}
		});
		builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		UIHelper.showAlert(builder);
	}

	/**
	 * usePoints is sent unchanged to the server: 0 from the reset button, 1 from the assign
	 * button.
	 */
	private void randomPoints(final int usePoints) {
		new ProgressAsyncTask<Void, Void, Player>(this, "正在随机洗点中，请稍等。。。") {
			@Override
			protected Player doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				Player me = null;
				try {
					me = weidota.player_bird_random_points(usePoints);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return me;
			}

			@Override
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				GameClient.getInstance().updateMe(me);
				refresh();
			}
		}.execute();
	}

	private void notifyChangeBirdName() {
		// The new name comes from the etBirdNewName field; an empty field shows no dialog at all.
		final String newName = ((EditText) findViewById(R.id.etBirdNewName)).getText().toString();
		if (newName != null && !newName.equals("")) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle("提示");
			// The confirmation states that renaming costs 500,000 gold.
			builder.setMessage("更改英雄名字将花费50万金币！\n确定要使用" + newName + "作为信使名字吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doChangeBirdName(newName);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			UIHelper.showAlert(builder);

		}
	}

	// bird change name
	protected void doChangeBirdName(final String newName) {
		final WeiDota weidota = WeiDota.getInstance(this);
		// The current courier is read on the main thread before the task starts, so its old name
		// is what gets sent.
		final Player bird = GameClient.me().bird;
		new ProgressAsyncTask<Void, Void, Player>(this, "正在修改中，请稍后", false) {
			@Override
			protected Player doInBackground(Void... params) {
				Player me = null;
				try {
					// Sends the player id, the courier's current name and the new name.
					me = weidota.player_bird_change_name(weidota.getPid(), bird.name, newName);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return me;
			}

			@Override
			protected void onPostExecute(Player me) {
				super.onPostExecute(me);
				// The toast shows the name from the Player the server returned, not the typed
				// text.
				UIHelper.showToast(getContext(), "成功修改信使名字为：" + me.bird.name);
				GameClient.getInstance().updateMe(me);
				refresh();
			}

		}.execute();

	}

	// 显示信使头像信息对话框
	private void showBirdDialog() {
		Player me = GameClient.me();
		// Without a player or a courier there is nothing to describe, so no dialog opens.
		if (me == null || me.bird == null) {
			return;
		}
		CustomDialog.Builder b = new CustomDialog.Builder(this);

		Player bird = me.bird;
		// The title is the courier's name followed by its type_str() in full-width parentheses.
		b.setTitle(String.format("%s（%s）", bird.name, bird.type_str()));
		b.setMessage(GameClient.describePlayer(bird, true));
		b.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		b.setPositiveButton("改头像", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getMoreHero();
			}
		});

		UIHelper.showAlert(b);
	}

	private void getMoreHero() {
		final Intent in = new Intent();
		// The shared static TYPE is set before launching so that SelectIconActivity receives the
		// "bird_icons" category.
		SelectIconActivity.TYPE = "bird_icons";
		in.setClass(this, SelectIconActivity.class);
		// The chosen icon comes back in the result intent's type, which onActivityResult reads.
		in.setType("heros");

		new ProgressAsyncTask<Void, Void, String>(this, "正在更新头像...") {
			@Override
			protected String doInBackground(Void... params) {
				// The picker is launched from inside the task's background body; the task returns
				// null and has nothing to show afterwards.
				startActivityForResult(in, SELECT_ICON_REQUEST);
				return null;
			}
		}.execute();
	}
	


	/**
	 * Searches for an opponent at the courier's level and opens the fight screen only when the
	 * result carries an opponent pid.
	 */
	private void birdFight()
	{
		final WeiDota weidota = WeiDota.getInstance(this);
		final Player bird = GameClient.me().bird;
		new ProgressAsyncTask<Void, Void, SoloSearchResult>(this, "正在战斗中，请稍后", false) 
		{
	    @Override
	      protected SoloSearchResult doInBackground(Void... params)
	      {
	        SoloSearchResult ssr = null;
	        try {
	          ssr = weidota.player_bird_solo_search(bird.lv);
	        } catch (WeiDotaException e) {
	          cancel(e, false);
	        }
	        return (ssr);
	      }
	    @Override
	    protected void onPostExecute(SoloSearchResult ssr) {
	      super.onPostExecute(ssr);
	      if (ssr != null && ssr.pid != null)
	      {
	        showBirdFight(ssr.pid);
	      }
	    }
	    
			}.execute();
		}
	private void showBirdFight(String pid){
		// Hands the opponent pid to the fight screen with the "bird" mode.
		ShowFightActivity.fightBird(this, pid,"bird");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		final Player me=GameClient.me();
		// Any other request code, a cancelled pick or a missing player leaves everything
		// unchanged.
		if (requestCode == SELECT_ICON_REQUEST && resultCode == RESULT_OK && me != null)
		{
			chooseHeroIcon = data.getType();
			// The new icon is shown and stored on the cached courier before the server confirms
			// it.
			ivHeroIcon.setIcon(chooseHeroIcon);
			
			me.bird.icon=chooseHeroIcon;

			final WeiDota weidota = WeiDota.getInstance(this);

			// The task's result type is the exception itself, so onPostExecute can branch on null
			// without using cancel.
			new ProgressAsyncTask<Void, Void, WeiDotaException>(this, "正在更新头像...", false) {
				@Override
				protected WeiDotaException doInBackground(Void... params) {
					try {
						// The server call runs in the background; its error, if any, is handed to
						// onPostExecute.
						weidota.player_bird_change_icon(chooseHeroIcon);
						return null;
					} catch (WeiDotaException e) {
						return e;
					}
				}

				@Override
				protected void onPostExecute(WeiDotaException e) {
					super.onPostExecute(e);
					// The local gold is reduced by 20000 only when the call returned without an
					// exception.
					if (e == null) {
						me.gold -= 20000;
						// 刷新用户数据
						GameClient.getInstance().updateMe(me);
						au.showToast("更换头像成功！");
					} else {
						au.showAlert("更换头像", e.getMessage());
					}
				}
			}.execute();
		}
	}
	private void batchBirdFight(){
		new ProgressAsyncTask<Void, Integer, Void>(this, "") {
			// The courier is captured once when the task is created, so every search in the batch
			// uses that level.
			final Player bird = GameClient.me().bird;

			// message builds up the progress dialog text one line per fight; toastMessage holds
			// only the latest fight's outcome.
			String message = "";
			String toastMessage = "";
			// The totals add up across all finished fights for the closing summary.
			int total_exp = 0;
			int total_gold = 0;
			int total_honor = 0;
			int total_fight = 0;
			int total_win = 0;
			// Keeps the Player from the most recent fight; it stays null if no fight finished.
			private Player finalMe = null;
			@Override
			protected  Void doInBackground(Void... params)
			{
				WeiDota weidota = WeiDota.getInstance(getContext());
				SoloSearchResult ssr ;

				// At most 50 rounds; the loop also stops as soon as the task is cancelled.
				for (int t = 1; t <= 50 && !isCancelled(); t++) {
					// Publishing t adds a new "in progress" line for this round to the dialog.
					publishProgress(t); // 向画面发信息
					try {
						ssr = weidota.player_bird_solo_search(bird.lv);
						
						// As in birdFight, a search that finds no opponent starts no fight; the
						// batch ends there.
						if (ssr == null || ssr.pid == null)
							break;
		                // Each round fights the found courier with mode 5 and "bird", passing the
		                // round number t.
		                FightResult fr = weidota.player_fight(5,ssr.pid,"bird",null,null,0, t, "");
		                total_exp += fr.get_exp;
		                total_gold += fr.get_gold;
		                total_honor += fr.get_honor;
		                total_fight++;
		                // Result 1 counts as a win, 3 as a draw, and any other value as a loss.
		                if (fr.result == 1) {
		                  total_win++;
		                }
		                toastMessage = String.format("和其它信使战斗中（%d）... ", t);
		                finalMe = fr.get_new_me(true);
		                if (fr.result == 1) {
		                  toastMessage += "胜利";
		                } else if (fr.result == 3) {
		                  toastMessage += "平局";
		                } else {
		                  toastMessage += "战败";
		                }
		                // The value t + 1000 marks fight t as finished: its line in the dialog takes
		                // toastMessage, which also shows as a toast. For example, fight 7 publishes 7
		                // and then 1007.
		                publishProgress(t + 1000);
		                // Pauses 100 ms between rounds.
		                Thread.sleep(100);
					
						
					} catch (WeiDotaException e) {
						// A server error cancels the task, and the loop condition then stops
						// further rounds.
						cancel(e, false);
					} catch (InterruptedException e) {
						// An interrupted sleep is only printed, and the loop moves on to the next
						// round.
						e.printStackTrace();
					}
				}
				return (null);
			}

			@Override
			protected void onProgressUpdate(Integer... args) {
				int t = args[0];
				// Values below 1000 start a line, for example 7 appends the round-7 line after a
				// newline when text already exists.
				if (t < 1000) {
					if (!message.equals("")) {
						message += "\n";
					}
					message += String.format("和其它信使战斗中（%d）... ", t);
					setMessage(message);
				} else {
					// The message is only written here, on the main thread, line by line.
					message = message.substring(0, message.lastIndexOf('\n') + 1) + toastMessage;
					UIHelper.showToast(BirdActivity.this, toastMessage);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				showResult(true);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				showResult(false);
			}

			private void showResult(boolean interrupted) {
				// The cache and subtitle update only if at least one fight finished; the summary
				// alert shows in either case.
				if (finalMe != null) {
					GameClient.getInstance().updateMe(finalMe);
					headbarManager.setSubTitle("信使战斗将消耗3点战斗次数！\n今日剩余战斗次数："+finalMe.left_fight_count());
				}
				UIHelper.showAlert(getContext(), interrupted ? "战斗中止" : "战斗结束", String.format(
						"总计和信使战斗%d次，获胜%d次。\n获得%d经验，%d金币，%d荣誉", total_fight, total_win ,total_exp, total_gold,total_honor));
			}
		}.execute();
	}
	
}
