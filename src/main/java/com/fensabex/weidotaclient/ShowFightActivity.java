/*
 * Runs one fight against the opponent named in its Intent and replays it on screen. Static
 * launchers each fill an Intent with an opponent type (1, 3, 4 or 5), an opponent id and a fight
 * type. onStart checks these and the remaining fight count, then FightTask asks WeiDota for the
 * result off the main thread. showArena keeps that result, stores a chat summary or posts to Weibo
 * where the fight calls for it, and starts a PlayFightResultTask. That task walks the arena's
 * records with a pause between them and publishes each index to the main thread, where a
 * PlayerControl per side redraws bars, skills, items and effects.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.ActiveAbility;
import com.fensabex.weidotaclient.WeiDota.Arena;
import com.fensabex.weidotaclient.WeiDota.AttackRecord;
import com.fensabex.weidotaclient.WeiDota.FightResult;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.PlayerState;
import com.fensabex.weidotaclient.WeiDota.Record;
import com.fensabex.weidotaclient.WeiDota.Skill;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;
import com.weibo.net.Weibo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Activity for the fight screen; it also handles clicks from its own buttons and from both hero
 * icons.
 */
public class ShowFightActivity extends GameActivity implements View.OnClickListener {
	/**
	 * Intent extra keys: the static launchers write them and onStart reads them back, with -1 as
	 * the default opponent type and 0 as the default follower count.
	 */
	public static final String EXTRA_OPPONENT_TYPE = "com.fensabex.weidotaclient.ShowFightActivity.oppo_type";
	public static final String EXTRA_OPPONENT_PID = "com.fensabex.weidotaclient.ShowFightActivity.oppo_pid";
	public static final String EXTRA_OPPONENT_WEIBO_NAME = "com.fensabex.weidotaclient.ShowFightActivity.oppo_weibo_name";
	public static final String EXTRA_OPPONENT_WEIBO_ICON = "com.fensabex.weidotaclient.ShowFightActivity.oppo_weibo_icon";
	public static final String EXTRA_OPPONENT_WEIBO_FOLLOWERS_COUNT= "com.fensabex.weidotaclient.ShowFightActivity.oppo_weibo_followers_count";
	public static final String EXTRA_SERVERID = "com.fensabex.weidotaclient.ShowFightActivity.serverid";
	public static final String EXTRA_FIGHT_TYPE = "com.fensabex.weidotaclient.ShowFightActivity.fight_type";
	
	

	private HeadbarManager headbarManager;
	/**
	 * Copied from the launching Intent in onStart each time a fight is requested.
	 */
	private String mOpponentPid;
	private String mOpponentWeiboName;
	private String mOpponentWeiboIcon;
	private int mOpponentWeiboFC;
	private int mOpponentType;
	private String mFightType;
	private String mServerId;
	private boolean mSolo;
	
	
	private ActivityUtil au = new ActivityUtil(this);
	
	FrameLayout mLeftBackground;
	FrameLayout mRightBackground;
	HeroIconView mLeftIcon;
	HeroIconView mLeftBirdIcon;
	HeroIconView mRightBirdIcon;
	HeroIconView mRightIcon;
	ProgressBar mLeftBloodBar;
	ProgressBar mLeftManaBar;
	ProgressBar mRightBloodBar;
	ProgressBar mRightManaBar;
	TextView mLeftName;
	TextView mLeftResult;
	TextView mRightName;
	TextView mRightResult;
	SeekBar mFightProgressSeekBar;
	private IconView mAttackLeftSkillIcon;
	private IconView mAttackRightSkillIcon;
	Button btnSwitchPlayInterval;
	
	/**
	 * One PlayerControl per side. onCreate gives each its hero icon, bars, result text and
	 * background, and the playback adds the damage, effect, skill and item managers before init.
	 */
	PlayerControl leftControl;
	PlayerControl rightControl;
	
	/**
	 * Last fight passed to showArena; replay and the hero-icon dialogs read it and do nothing
	 * while it is null.
	 */
	private FightResult current_fight_result = null;
	/**
	 * Limits the end-of-fight popup to the first playback: showFinalFightResult clears it and
	 * onStart sets it again for a new fight, so replays skip the popup.
	 */
	private boolean never_view_result = true;
	/** Set once the fight is asked for, so that coming back to the screen does not ask again. */
	private boolean fightRequested;

	/**
	 * startPlay and stopPlay cancel the previous playback so only one task updates the views at a
	 * time; onDestroy stops it with the screen.
	 */
	private PlayFightResultTask current_player;

	
	
	
	/**
	 * When set, the Weibo message and the popup's winning line use their throne variants.
	 */
	private boolean onFrozenThrone;

	/**
	 * A task that already finished or was cancelled is left alone. A pending or running one is
	 * cancelled without interrupting its thread, so it stops at its next isCancelled check, and a
	 * fresh task then plays fr from the first record.
	 */
	protected void startPlay(FightResult fr) {
		assert fr != null;
		if(current_player != null)
		{
			if(current_player.getStatus() == AsyncTask.Status.RUNNING || current_player.getStatus() == AsyncTask.Status.PENDING)
				current_player.cancel(false);
		}
		current_player = new PlayFightResultTask();
		current_player.execute(fr);
	}

	/**
	 * Loaded once in onCreate and reused for every record: each side's plain attack uses its own
	 * animation, and skill or item activity uses abilityActiveAnimation.
	 */
	private Animation attackLeftAnimation;
	private Animation attackRightAnimation;
	
	private Animation abilityActiveAnimation;
	
	/**
	 * Width of one skill icon, shared by every fight screen through the static field;
	 * PlayerSkillsManager.finish sets all skill icons back to this size.
	 */
	static private int skillIconNormalSize = 0;
	/**
	 * Brings the view in front of its siblings first, so its animation is drawn over neighbouring
	 * views rather than under them.
	 */
	public void playActiveAnimation(View abilityView) {
		abilityView.bringToFront();
		abilityView.startAnimation(abilityActiveAnimation);
	}


	/**
	 * Unlike startPlay, it also drops the reference, so a later jump-to-result click finds no
	 * task.
	 */
	protected void stopPlay() {
		if(current_player != null)
		{
			if(current_player.getStatus() == AsyncTask.Status.RUNNING || current_player.getStatus() == AsyncTask.Status.PENDING)
				current_player.cancel(false);
		}
		current_player = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every view below is looked up in this layout, so setContentView must come first.
		setContentView(R.layout.fight_result);
		
		mFightProgressSeekBar = (SeekBar) findViewById(R.id.sbFightProgress);
		mLeftBackground = (FrameLayout) findViewById(R.id.flLeftBackground);
		mRightBackground = (FrameLayout) findViewById(R.id.flRightBackground);
		mLeftResult = (TextView) findViewById(R.id.tvFightResultLeftResult);
		mLeftName = (TextView) findViewById(R.id.tvFightResultLeftName);
		mRightResult = (TextView) findViewById(R.id.tvFightResultRightResult);
		mRightName = (TextView) findViewById(R.id.tvFightResultRightName);
		
		mLeftIcon = (HeroIconView) findViewById(R.id.hivFightResultLeftIcon);
		mRightIcon = (HeroIconView) findViewById(R.id.hivFightResultRightIcon);
		mLeftBirdIcon = (HeroIconView) findViewById(R.id.LeftBird);
		mRightBirdIcon = (HeroIconView) findViewById(R.id.RightBird);
		mLeftBloodBar = (ProgressBar) findViewById(R.id.pbFightResultLeftBlood);
		mLeftManaBar = (ProgressBar) findViewById(R.id.pbFightResultLeftMana);
		mRightBloodBar = (ProgressBar) findViewById(R.id.pbFightResultRightBlood);
		mRightManaBar = (ProgressBar) findViewById(R.id.pbFightResultRightMana);
		mAttackLeftSkillIcon = (IconView) findViewById(R.id.ivFightResultLeftAttackSkill);
		mAttackRightSkillIcon = (IconView) findViewById(R.id.ivFightResultRightAttackSkill);
		btnSwitchPlayInterval = (Button) findViewById(R.id.btnSwitchPlayInterval);
		
		// Wires each side's fixed views into its PlayerControl; the per-playback managers are
		// attached later in showTwoPlayers.
		leftControl = new PlayerControl();
		rightControl = new PlayerControl();
		
		leftControl.heroIcon = mLeftIcon;
		leftControl.bloodBar = mLeftBloodBar;
		leftControl.manaBar = mLeftManaBar;
		leftControl.resultText = mLeftResult;
		leftControl.heroBackground = mLeftBackground;
		rightControl.heroIcon = mRightIcon;
		rightControl.bloodBar = mRightBloodBar;
		rightControl.manaBar = mRightManaBar;
		rightControl.resultText = mRightResult;
		rightControl.heroBackground = mRightBackground;
		
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("战斗结果");
		headbarManager.setSubTitle("点击“跳过战斗过程”查看最终战斗结果");

		((Button) findViewById(R.id.btnFightResultIgnoreProgress)).setOnClickListener(this);
		((Button) findViewById(R.id.btnFightResultReplay)).setOnClickListener(this);
		btnSwitchPlayInterval.setOnClickListener(this);

		mLeftIcon.setOnClickListener(this);
		mRightIcon.setOnClickListener(this);
		
		attackLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.attack_left);
		attackRightAnimation = AnimationUtils.loadAnimation(this, R.anim.attack_right);
		abilityActiveAnimation = AnimationUtils.loadAnimation(this, R.anim.ability_active);
	}


	/**
	 * Called from FightTask.onPostExecute on the main thread; it must stay there, because it ends
	 * by executing an AsyncTask.
	 */
	public void showArena(FightResult fr)
	{
		assert fr != null;
		// Stored before anything else, so replay and the icon dialogs use this fight.
		current_fight_result = fr;

		if(mOpponentType == 3)
		{
		}
		// For 'chat' and 'chatkill' fights a one-line summary goes to GlobalValue; the two types
		// share the opening and differ only in the ending text for result 1, result 3 and any
		// other result.
		if("chat".equals(mFightType) || "chatkill".equals(mFightType))
		{
			chatFightResultGetPlayerCond(fr.arena.firstLeft);
			chatFightResultGetPlayerCond(fr.arena.firstRight);
			// duration is divided by 1000.0 for the seconds field, so 12345 prints as 12.3 through
			// %2.1f.
			String desc = String.format("我和%s大战了%2.1f秒，", fr.arena.firstRight.name, fr.arena.duration/1000.0);
			// Type 5 replaces the whole text so that both fighters are named.
			if(mOpponentType == 5)
				desc = String.format("斗鸟：%s和%s大战了%2.1f秒，", fr.arena.firstLeft.name, fr.arena.firstRight.name, fr.arena.duration/1000.0);
			if("chat".equals(mFightType))
			{
				if(fr.arena.result == 1)
					desc += "将其击败！";
				else if(fr.arena.result == 3)
					desc += "平局了。。。";
				else
					desc += "被击败了。。。";
			}
			else
			{
				if(fr.arena.result == 1)
					desc += "将其击杀，屠戮数加1！";
				else if(fr.arena.result == 3)
					desc += "同归于尽了，双方屠戮数加1！";
				else
					desc += "撞上铁板了，被对方击杀，对方屠戮数加1！";
				
			}
			GlobalValue.setChatFightResult(desc);
		}

		//update weibo
		Weibo weibo = Weibo.getInstance();
		// Only the throne case and type 4 set a message; any other fight leaves it null and
		// nothing is posted. A failing post is printed and swallowed, so playback below still
		// starts.
		try
		{
			String message = null;
			if(onFrozenThrone)
			{
				if(fr.arena.result == 1)
				{
					message = "我登上了冰封王座，成为了王者！快来《DotA圣剑传说》挑战我吧！";
				}
				else
				{
					message = "冰封王座果然名不虚传，快去《DotA圣剑传说》挑战吧！";
				}
			}
			else if(mOpponentType == 4)
			{
				// The sword message takes priority over the win or loss text whenever
				// get_holy_sword is set.
				if(fr.get_holy_sword)
				{
					message = "我得到了圣剑！想要和我一样就来《DotA圣剑传说》吧。";
				}
				else if(fr.arena.result == 1)
				{
					message = "我终于击败了超强BOSS " + fr.arena.firstRight.name + "！其实我在手机上玩《DotA圣剑传说》。";
				}else
				{
					message = "BOSS " + fr.arena.firstRight.name + "果然强，我吃不消了。快来《DotA圣剑传说》帮帮我吧！";
				}
			}
			
			if(message != null)
				weibo.update(this, message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		startPlay(fr);
	}


	/**
	 * Builds the type, 'Lv' and the level, then skill names followed by equipped item titles,
	 * joined by '+'; first stays true until something is written, so no leading '+' appears.
	 * Skills A and B at level 3 plus one equipped item C give the type, 'Lv3：A+B+C'. The fallback
	 * word is added only when both p.skills and p.items are empty.
	 */
	private String chatFightResultGetPlayerCond(Player p) {
		StringBuffer s = new StringBuffer();

		s.append(p.type_str() + " Lv" + p.lv + "：");
		boolean first = true;
		Iterator<Skill> sit = p.skills.iterator();
		while(sit.hasNext())
		{
			if(!first)
				s.append("+");
			s.append(sit.next().name);
			first = false;
		}
		Iterator<Item> iit = p.equip_items().iterator();
		while(iit.hasNext())
		{
			if(!first)
				s.append("+");
			s.append(iit.next().title());
			first = false;
		}
		
		if(p.skills.isEmpty() && p.items.isEmpty())
			s.append("裸奔");
		
		return s.toString();
	}


	/**
	 * Cancels playback so the task stops publishing to the views of a destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		stopPlay();
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		//check if activity is finishing
		if( isFinishing() ) return;
		
		// Coming back to the screen shows the fight already asked for; its playback goes on.
		if(fightRequested)
			return;
		
		// Without GameClient.me() the method returns before fightRequested is set, so a later
		// onStart can try again.
		if(GameClient.me() == null)
			return;
		
		// Intent values are read here rather than in onCreate, and only on the first onStart that
		// gets this far.
		Intent in = getIntent();
		mOpponentType = in.getIntExtra(EXTRA_OPPONENT_TYPE, -1);
		mOpponentPid = in.getStringExtra(EXTRA_OPPONENT_PID);
		mOpponentWeiboName = in.getStringExtra(EXTRA_OPPONENT_WEIBO_NAME);
		mOpponentWeiboIcon = in.getStringExtra(EXTRA_OPPONENT_WEIBO_ICON);
		mOpponentWeiboFC = in.getIntExtra(EXTRA_OPPONENT_WEIBO_FOLLOWERS_COUNT, 0);
		mServerId = in.getStringExtra(EXTRA_SERVERID);
		mFightType = in.getStringExtra(EXTRA_FIGHT_TYPE);

		// Checks by type: type 1 (as written by fightMonster) accepts only the ids '1', '2' or
		// '3', types 3 and 5 need a non-empty id, type 4 only a non-null one, and any other type,
		// including the -1 default, closes the screen.
		if(mOpponentType == 1)
		{
			if(mOpponentPid.equals("1") || mOpponentPid.equals("2") || mOpponentPid.equals("3"))
			{
				
			}
			else
			{
				finish();
				return;
			}
		}
		else if(mOpponentType == 3 || mOpponentType == 5)
		{
			if(mOpponentPid == null || mOpponentPid.equals(""))
			{
				finish();
				return;
			}
		}
		else if(mOpponentType == 4)
		{
			if(mOpponentPid == null)
			{
				finish();
				return;
			}
		}
		else
		{
			finish();
			return;
		}

		if(GameClient.getInstance() == null)
		{
			return;
		}
		Player me = GameClient.me();
		if(me == null)
		{
			return;
		}
		// Chat and chatkill fights skip the remaining-fight check; any other fight with no count
		// left shows an alert whose Runnable closes the screen.
		if(me.left_fight_count() <= 0 && (!"chat".equals(mFightType) && !"chatkill".equals(mFightType)))
		{
			au.showAlert("无法战斗", "悲剧了，今日战斗次数已经全部用完。", new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
		else if(lastSoloPid != null && lastSoloPid.equals(mOpponentPid) && mSolo)
		{
			// A repeat against the last recorded id is refused only while mSolo is true; type 3
			// gets its own alert text and every other type shares the second one.
			if(mOpponentType == 3)
				au.showAlert("无法战斗", "河道中不能连续PK同一个人", new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			else
				au.showAlert("无法战斗", "不能连续打同一只鸟", new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
		}
		else
		{
			// Recorded before the request is sent, so this id counts as the last one fought even
			// if the request then fails.
			lastSoloPid = mOpponentPid;
			
			never_view_result = true;
			// The label follows the static flag, which outlives this screen, so a new fight screen
			// shows the mode chosen earlier.
			btnSwitchPlayInterval.setText(useRealPlayerInterval ? "匀速" : "实速");
			fightRequested = true;
			new FightTask(this).execute();
		}
	}

	/**
	 * Requests the fight from WeiDota off the main thread, passing ProgressAsyncTask its progress
	 * text, then hands any result to showArena on the main thread.
	 */
	class FightTask extends ProgressAsyncTask<Void, Void, FightResult>
	{

		public FightTask(Context context)
		{
			super(context, "激烈战斗中...");

		}

		@Override
		protected FightResult doInBackground(Void... params)
		{
			FightResult result = null;
			try
			{
				WeiDota weidota = WeiDota.getInstance(getContext());
				// serverid is null when the launcher put none, as in fightMonster, fightBoss and
				// fightWeiboFriend; it is passed through as given, together with the fixed 0
				// argument.
				result = weidota.player_fight(mOpponentType, mOpponentPid, mFightType, mOpponentWeiboName, mOpponentWeiboIcon, mOpponentWeiboFC, 0, mServerId);
				return result;
			}
			catch (WeiDotaException e)
			{
				// On a WeiDota error the exception goes to ProgressAsyncTask.cancel and the method
				// falls through to return null.
				this.cancel(e, false);
			}
			return result;
		}

		@Override
		protected void onPostExecute(FightResult fr)
		{
			super.onPostExecute(fr);
			if(fr != null)
			{
				// The stored player is replaced before playback; the flag tells get_new_me whether
				// this was a type 5 fight.
				GameClient.getInstance().updateMe(fr.get_new_me(mOpponentType == 5));
				showArena(fr);
			}
			else
			{
				// current_fight_result keeps its old value, so replay and the icon dialogs still
				// refer to the previous fight, if any.
				au.showToast("什么也没发生...");
			}
		}
	};


	/**
	 * Static, so it survives from one fight screen to the next; onStart compares the next opponent
	 * id with it.
	 */
	private static String lastSoloPid = null;

	/**
	 * The level becomes the opponent id as text, so only levels 1 to 3 pass onStart's type 1
	 * check.
	 */
	public static void fightMonster(Context srcContext, int monsterLevel) {
		Intent in = new Intent();
		in.setClass(srcContext, ShowFightActivity.class);
		in.putExtra(EXTRA_OPPONENT_TYPE, 1);
		in.putExtra(EXTRA_OPPONENT_PID, String.valueOf(monsterLevel));
		in.putExtra(EXTRA_FIGHT_TYPE, "monster");
		srcContext.startActivity(in);
	}
	
	/**
	 * Type 4 with the boss name as id; onStart only requires it to be non-null.
	 */
	public static void fightBoss(Context srcContext, String bossName) {
		Intent in = new Intent();
		in.setClass(srcContext, ShowFightActivity.class);
		in.putExtra(EXTRA_OPPONENT_TYPE, 4);
		in.putExtra(EXTRA_OPPONENT_PID, bossName);
		in.putExtra(EXTRA_FIGHT_TYPE, "boss");
		srcContext.startActivity(in);		
	}
	
	/**
	 * Delegates with an empty serverid.
	 */
	public static void fightPlayer(Context srcContext, String pid, String fightType)
	{
		fightPlayer(srcContext, pid, fightType, "");
	}
	public static void fightPlayer(Context srcContext, String pid, String fightType, String serverid)
	{
		Intent in = new Intent();
		in.setClass(srcContext, ShowFightActivity.class);
		in.putExtra(EXTRA_OPPONENT_TYPE, 3);
		in.putExtra(EXTRA_OPPONENT_PID, pid);
		in.putExtra(EXTRA_FIGHT_TYPE, fightType);
		in.putExtra(EXTRA_SERVERID, serverid);
		srcContext.startActivity(in);
	}
	
	public static void fightBird(Context srcContext, String pid, String fightType)
	{
		fightBird(srcContext, pid, fightType, "");
	}
	public static void fightBird(Context srcContext, String pid, String fightType, String serverid)
	{
		Intent in = new Intent();
		in.setClass(srcContext, ShowFightActivity.class);
		in.putExtra(EXTRA_OPPONENT_TYPE, 5);
		in.putExtra(EXTRA_OPPONENT_PID, pid);
		in.putExtra(EXTRA_FIGHT_TYPE, fightType);
		in.putExtra(EXTRA_SERVERID, serverid);
		srcContext.startActivity(in);		
	}
	
	/**
	 * Puts neither fight type nor serverid, so both read as null in onStart and the fight is never
	 * handled as a chat fight.
	 */
	public static void fightWeiboFriend(Context srcContext, String id, String name, String profile_image_url, int followers_count)
	{
		Intent in = new Intent();
		in.setClass(srcContext, ShowFightActivity.class);
		in.putExtra(EXTRA_OPPONENT_TYPE, 3);
		in.putExtra(EXTRA_OPPONENT_PID, id);
		in.putExtra(EXTRA_OPPONENT_WEIBO_NAME, name);
		in.putExtra(EXTRA_OPPONENT_WEIBO_ICON, profile_image_url);
		in.putExtra(EXTRA_OPPONENT_WEIBO_FOLLOWERS_COUNT, followers_count);
		srcContext.startActivity(in);
	}
	
	/**
	 * Static, so the speed choice lasts for the life of the process and applies to later fight
	 * screens. When true the pause between records is their time difference; when false it is a
	 * fixed 1000 ms.
	 */
	private static boolean useRealPlayerInterval = false;
	@Override
	public void onClick(View view) {
		// Sets a flag on the running task instead of cancelling it, so the remaining records are
		// applied at once and onPostExecute still draws the end.
		if(view.getId() == R.id.btnFightResultIgnoreProgress)
		{
			if(current_player != null)
				current_player.jumpToFightResult();
		}
		else if(view.getId() == R.id.btnFightResultReplay)
		{
			if(current_fight_result != null)
			{
				// Cancels the current task and plays the stored result again from the first
				// record; the popup stays hidden because never_view_result is already cleared.
				stopPlay();
				startPlay(current_fight_result);
			}
		}
		else if(view.getId() == R.id.btnSwitchPlayInterval)
		{
			// A running playback picks this up at its next pause, because doInBackground reads the
			// flag before every sleep.
			useRealPlayerInterval = !useRealPlayerInterval;
			au.showToast(useRealPlayerInterval ? "战斗间隔使用实际时间" : "战斗间隔固定为1秒");
			btnSwitchPlayInterval.setText(useRealPlayerInterval ? "匀速" : "实速");
		}
		else if(view.getId() == mLeftIcon.getId())
		{
			// Left icon opens firstLeft, right icon opens firstRight; isMe only chooses the label
			// of the dialog's negative button.
			if(current_fight_result != null)
			{
				showPlayerDetailsInDialog(current_fight_result.arena.firstLeft, true);
			}
		}
		else if(view.getId() == mRightIcon.getId())
		{
			if(current_fight_result != null)
			{
				showPlayerDetailsInDialog(current_fight_result.arena.firstRight, false);
			}
		}
	}


	/**
	 * A null player shows nothing; the negative button only cancels the dialog.
	 */
	private void showPlayerDetailsInDialog(Player player, boolean isMe) {
		if(player != null)
		{
			CustomDialog.Builder b = new CustomDialog.Builder(this);
			b.setTitle(String.format("%s（%s）", player.name, player.type_str()));
			b.setMessage(GameClient.describePlayer(player, false));
			b.setNegativeButton(isMe ? "关闭" : "不过如此", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			UIHelper.showAlert(b);
		}
	}






	/**
	 * Shows one side's effect icons in a fixed row of views and holds no state beyond those views.
	 */
	static class PlayerEffectsManager {
		private IconView[] effectImageViews;

		/**
		 * Every slot starts hidden, so no icon from a previous playback shows before the first
		 * record.
		 */
		public PlayerEffectsManager(IconView[] effectImageViews)
		{
			assert effectImageViews != null;

			this.effectImageViews = effectImageViews;

			for(int i = 0;i < this.effectImageViews.length;i ++)
			{
				this.effectImageViews[i].setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * getIdentifier returns 0 when the package has no drawable of that name.
		 */
		public static int getEffectPictureId(Context context, String name) {
			String iconName = WeiDota.getEffectIconName(name);
			return context.getResources().getIdentifier(iconName, "drawable", "com.fensabex.weidotaclient");
		}

		/**
		 * Fills slots in list order and hides the rest; effects beyond the number of views are not
		 * shown. With 9 views and 3 effects, slots 0 to 2 show icons and 3 to 8 are hidden. Names
		 * that ActiveAbility.ofString recognizes use its icon; others fall back to
		 * WeiDota.getEffectIconName.
		 */
		public void setEffects(List<String> effectNames)
		{
			for(int i = 0;i < effectImageViews.length;i ++)
			{
				if(i < effectNames.size())
				{
					String effectName = effectNames.get(i);
					
					ActiveAbility aa = ActiveAbility.ofString(effectName);
					effectImageViews[i].setVisibility(View.VISIBLE);
					if(aa != null)
						effectImageViews[i].setIcon(aa.icon());
					else
						effectImageViews[i].setIcon(WeiDota.getEffectIconName(effectName));
				}
				else
				{
					effectImageViews[i].setVisibility(View.INVISIBLE);
				}
			}
		}

		public void setActive(Set<String> activeEffects) {

			
		}
	}


	/**
	 * Holds one side's views and the values last drawn on them. p is the arena's own Player
	 * object, and update writes new values back into it, so the detail dialog shows the latest
	 * stats.
	 */
	class PlayerControl
	{
		/**
		 * Side codes passed to showResult by showFinalFightResult.
		 */
		public static final int LEFT = 1;
		public static final int RIGHT = 2;
		
		public Player p;

		/**
		 * Replaced by showTwoPlayers on every playback, together with the three managers; init and
		 * update need them in place.
		 */
		public DamageBumper damageBumper;
		TextView resultText; // 结果文本的类
		public FrameLayout heroBackground;


		public PlayerEffectsManager effectManager = null;

		public PlayerSkillsManager skillManager = null;

		public HeroIconView heroIcon;
		public ProgressBar bloodBar;
		public ProgressBar manaBar;
		
		public PlayerItemsManager itemManager;

		public int max_blood;
		public int max_mana;// 记录最大,目前的血魔数值
		public int blood;
		public int mana;


		/**
		 * Max values are set before current ones because ProgressBar clamps progress to its max:
		 * with an old max of 50, setting blood 80 first would leave the bar at 50.
		 */
		public void init(Player p) {
			this.p = p;

			setMaxBlood(p.max_blood);
			setMaxMana(p.max_mana);
			setBlood(p.blood);
			setMana(p.mana);
			showHpMpText();
			skillManager.init(p.skills);
			itemManager.init(p);
		}

		/**
		 * Integer.MAX_VALUE in a state field, and null for damage, means unchanged; any other
		 * value goes to the bar, where there is one, and into p. The text is redrawn after all
		 * fields, then active abilities and effects are applied.
		 */
		public void update(PlayerState state) {
			if(state.max_blood != Integer.MAX_VALUE)
			{
				setMaxBlood(state.max_blood);
				p.max_blood = state.max_blood;
			}
			if(state.blood != Integer.MAX_VALUE)
			{
				setBlood(state.blood);
				p.blood = state.blood;
			}
			if(state.max_mana != Integer.MAX_VALUE)
			{
				setMaxMana(state.max_mana);
				p.max_mana = state.max_mana;
			}
			if(state.mana != Integer.MAX_VALUE)
			{
				setMana(state.mana);
				p.mana = state.mana;
			}
			if(state.strength != Integer.MAX_VALUE)
			{
				p.strength = state.strength;
			}
			if(state.agility != Integer.MAX_VALUE)
			{
				p.agility = state.agility;
			}
			if(state.intelligence != Integer.MAX_VALUE)
			{
				p.intelligence = state.intelligence;
			}
			if(state.damage != null)
			{
				p.damage[0] = state.damage[0];
				p.damage[1] = state.damage[1];
			}
			if(state.armor != Integer.MAX_VALUE)
			{
				p.armor = state.armor;
			}
			showHpMpText();
			
			setActiveAbilities(state.activeAbilities);
			setEffects(state.effects);
		}


		private void setEffects(List<String> effects) {
			if(effectManager != null)
				effectManager.setEffects(effects);
		}


		/**
		 * Sorts the record's active abilities by type character into skill, item and effect name
		 * sets; other characters are dropped. A set is created only when an entry of its kind
		 * appears, so a manager is called only when it has something to animate.
		 */
		private void setActiveAbilities(List<ActiveAbility> activeAbilities) {
			Set<String> activeSkills = null;
			Set<String> activeEffects = null;
			Set<String> activeItems = null;
			Iterator<ActiveAbility> aait = activeAbilities.iterator();
			while(aait.hasNext())
			{
				ActiveAbility aa = aait.next();
				if(aa.type == '$')
				{
					if(activeSkills == null)
						activeSkills = new HashSet<String>();
					activeSkills.add(aa.name);
				}
				else if(aa.type == '#')
				{
					if(activeItems == null)
						activeItems = new HashSet<String>();
					activeItems.add(aa.name);
				}
				else if(aa.type == '@')
				{
					if(activeEffects == null)
						activeEffects = new HashSet<String>();
					activeEffects.add(aa.name);
				}
			}
			
			if(activeSkills != null)
			{
				skillManager.setActive(activeSkills);
			}
			if(activeItems != null)
			{
				itemManager.setActive(activeItems);
			}
			if(activeEffects != null)
			{
				effectManager.setActive(activeEffects);
			}
		}

		public void showResult(Arena arena, int LR) {
		}

		/**
		 * Paired with setAsDefender on the other side, so after each record with direction 1 or 2
		 * only the attacker's background is tinted.
		 */
		public void setAsAttacker() {
			if( heroBackground != null )
			{
				heroBackground.setBackgroundColor(ShowFightActivity.this.getResources().getColor(R.color.attacker_background));
			}
		}

		public void setAsDefender() {
			if( heroBackground != null )
			{
				heroBackground.setBackgroundColor(ShowFightActivity.this.getResources().getColor(R.color.transparent));
			}
		}

		/**
		 * Blood 80 of 100 and mana 20 of 50 give '80/100 20/50'.
		 */
		private void showHpMpText() {
			resultText.setText(String.format("%d/%d %d/%d", blood, max_blood, mana, max_mana));
		}

		private void setMaxBlood(int value) {
			max_blood = value;
			bloodBar.setMax(value);
		}

		private void setBlood(int value) {
			blood = value;
			bloodBar.setProgress(value);
		}

		private void setMaxMana(int value) {
			max_mana = value;
			manaBar.setMax(value);
		}

		private void setMana(int mana) {
			this.mana = mana;
			manaBar.setProgress(mana);
		}

		/**
		 * Only the skills manager has end-of-playback work: putting the skill icons back to their
		 * normal size.
		 */
		public void finish() {
			skillManager.finish();
		}
	}


	/**
	 * Replays one FightResult: the background thread only sleeps and publishes indexes, and every
	 * view change happens in onProgressUpdate and onPostExecute on the main thread.
	 */
	private class PlayFightResultTask extends AsyncTask<FightResult, Integer, Void>
	{
		/**
		 * Negative, so they never clash with record indexes, which start at 0.
		 */
		private static final int COMMAND_SHOW_PLAYERS = -1;
		private static final int COMMAND_SHOW_RESULT = -2;
		
		private FightResult result;
		private Arena arena;
		/**
		 * Set from the main thread through jumpToFightResult and read by the background loop;
		 * within one task it only goes from false to true.
		 */
		private boolean jumpToResult = false;
		
		public void jumpToFightResult()
		{
			jumpToResult = true;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}


		@Override
		protected Void doInBackground(FightResult... args) {
			result = args[0];
			assert result != null;
			arena = args[0].arena;
			
			// The players are published before any record, so the managers exist when the first
			// record is applied.
			publishProgress(COMMAND_SHOW_PLAYERS);
			int i = 0;
			while(i<arena.progress.size() && !isCancelled())
			{
				// The first record plays at once and later ones wait unless skipping. With real
				// timing and records at times 1200 and 2000, the wait before the second is 800 ms.
				if(i > 0 && !jumpToResult)
				{
					try {
						if(useRealPlayerInterval)
						{
							int waitTime = arena.progress.get(i).time - arena.progress.get(i-1).time;
							Thread.sleep(waitTime);
						}
						else
						{
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
				}
				// Checked again after the sleep because cancel(false) does not wake the thread; a
				// cancelled task stops here without publishing the record it waited for.
				if(isCancelled())
					break;
				publishProgress(i++);
			}
			
			// A cancelled task publishes nothing more, and AsyncTask then runs onCancelled instead
			// of onPostExecute.
			if(!isCancelled())
				publishProgress(COMMAND_SHOW_RESULT);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... args) {

			assert arena != null;
			
			int command = args[0];
			
			// SHOW_RESULT changes nothing here; the end of the fight is drawn by onPostExecute.
			if(command == COMMAND_SHOW_PLAYERS)
			{
				initialSetups();
				showTwoPlayers(arena.firstLeft, arena.firstRight);
			}
			else if( command == COMMAND_SHOW_RESULT ) 
			{
				return;
			}
			else if( command >= 0 )
			{
				assert (command < arena.progress.size());
				playAttackRecord(command);
			}
		}

		private void initialSetups() {
			assert arena != null;
			
			// The max is the record count, so record i moves the bar to i + 1 and the end fills
			// it.
			mFightProgressSeekBar.setMax(arena.progress.size());
			mFightProgressSeekBar.setProgress(0);
			mLeftResult.setText("");
			mRightResult.setText("");
		}

		private void showTwoPlayers(Player left, Player right) {
			
			mLeftName.setText(left.name);
			mRightName.setText(right.name);

			mLeftIcon.setIcon(left.icon);
			mRightIcon.setIcon(right.icon);
			
			// The bird's first skill joins the player's own skill list unless one with the same
			// name is already there; the check stops replays, which reuse the same Player objects,
			// from adding it again.
			if(left.bird != null)
			{
				mLeftBirdIcon.setVisibility(View.VISIBLE);
				mLeftBirdIcon.setIcon(left.bird.icon);
				if(left.bird.skills.size() > 0)
				{
					boolean exist = false;
					for(int i = 0;i < left.skills.size();i ++)
					{
						if(left.skills.get(i).name.equals(left.bird.skills.get(0).name))
						{
							exist = true;
							break;
						}
					}
					if(!exist)
						left.skills.add(left.bird.skills.get(0));
				}
			}
			else
			{
				mLeftBirdIcon.setVisibility(View.INVISIBLE);
			}
			if(right.bird != null)
			{
				mRightBirdIcon.setIcon(right.bird.icon);
				mRightBirdIcon.setVisibility(View.VISIBLE);
				if(right.bird.skills.size() > 0)
				{
					boolean exist = false;
					for(int i = 0;i < right.skills.size();i ++)
					{
						if(right.skills.get(i).name.equals(right.bird.skills.get(0).name))
						{
							exist = true;
							break;
						}
					}
					if(!exist)
						right.skills.add(right.bird.skills.get(0));
				}
			}
			else
			{
				mRightBirdIcon.setVisibility(View.INVISIBLE);
			}
			

			// Managers are rebuilt on every playback over the same views, and their constructors
			// reset the icons. Each side has 9 effect, 5 skill and 13 item slots.
			leftControl.damageBumper = new DamageBumper(ShowFightActivity.this, mLeftIcon);
			leftControl.effectManager = new PlayerEffectsManager(
					new IconView[] {
							(IconView) findViewById(R.id.ivLeftEffect1),
							(IconView) findViewById(R.id.ivLeftEffect2),
							(IconView) findViewById(R.id.ivLeftEffect3),
							(IconView) findViewById(R.id.ivLeftEffect4),
							(IconView) findViewById(R.id.ivLeftEffect5),
							(IconView) findViewById(R.id.ivLeftEffect6),
							(IconView) findViewById(R.id.ivLeftEffect7),
							(IconView) findViewById(R.id.ivLeftEffect8),
							(IconView) findViewById(R.id.ivLeftEffect9)
							});
			leftControl.skillManager = new PlayerSkillsManager(
					new IconView[] {
							(IconView) findViewById(R.id.ivLeftSkill1),
							(IconView) findViewById(R.id.ivLeftSkill2),
							(IconView) findViewById(R.id.ivLeftSkill3),
							(IconView) findViewById(R.id.ivLeftSkill4),
							(IconView) findViewById(R.id.ivLeftSkill5),
							});
			leftControl.itemManager = new PlayerItemsManager(
					new ItemView[] {
							(ItemView) findViewById(R.id.LeftItem1),
							(ItemView) findViewById(R.id.LeftItem2),
							(ItemView) findViewById(R.id.LeftItem3),
							(ItemView) findViewById(R.id.LeftItem4),
							(ItemView) findViewById(R.id.LeftItem5),
							(ItemView) findViewById(R.id.LeftItem6),
							(ItemView) findViewById(R.id.LeftItem7),
							(ItemView) findViewById(R.id.LeftItem8),
							(ItemView) findViewById(R.id.LeftItem9),
							(ItemView) findViewById(R.id.LeftItem10),
							(ItemView) findViewById(R.id.LeftItem11),
							(ItemView) findViewById(R.id.LeftItem12),
							(ItemView) findViewById(R.id.LeftItem13),
							});
			rightControl.damageBumper = new DamageBumper(ShowFightActivity.this, mRightIcon);
			rightControl.effectManager = new PlayerEffectsManager(
					new IconView[] {
							(IconView) findViewById(R.id.ivRightEffect1),
							(IconView) findViewById(R.id.ivRightEffect2),
							(IconView) findViewById(R.id.ivRightEffect3),
							(IconView) findViewById(R.id.ivRightEffect4),
							(IconView) findViewById(R.id.ivRightEffect5),
							(IconView) findViewById(R.id.ivRightEffect6),
							(IconView) findViewById(R.id.ivRightEffect7),
							(IconView) findViewById(R.id.ivRightEffect8),
							(IconView) findViewById(R.id.ivRightEffect9)
							});
			rightControl.skillManager = new PlayerSkillsManager(
					new IconView[] {
							(IconView) findViewById(R.id.ivRightSkill1),
							(IconView) findViewById(R.id.ivRightSkill2),
							(IconView) findViewById(R.id.ivRightSkill3),
							(IconView) findViewById(R.id.ivRightSkill4),
							(IconView) findViewById(R.id.ivRightSkill5),
							});
			rightControl.itemManager = new PlayerItemsManager(
					new ItemView[] {
							(ItemView) findViewById(R.id.RightItem1),
							(ItemView) findViewById(R.id.RightItem2),
							(ItemView) findViewById(R.id.RightItem3),
							(ItemView) findViewById(R.id.RightItem4),
							(ItemView) findViewById(R.id.RightItem5),
							(ItemView) findViewById(R.id.RightItem6),
							(ItemView) findViewById(R.id.RightItem7),
							(ItemView) findViewById(R.id.RightItem8),
							(ItemView) findViewById(R.id.RightItem9),
							(ItemView) findViewById(R.id.RightItem10),
							(ItemView) findViewById(R.id.RightItem11),
							(ItemView) findViewById(R.id.RightItem12),
							(ItemView) findViewById(R.id.RightItem13),
							});
			// init uses the managers built above, so it must come after them.
			leftControl.init(left);
			rightControl.init(right);
		}

		private void playAttackRecord(int index) {
			assert arena != null;
			
			// Only AttackRecord entries change the screen; any other record leaves even the seek
			// bar where it was.
			Record rawRecord = arena.progress.get(index);
			if( AttackRecord.class.isInstance(rawRecord) )
			{
				AttackRecord record = (AttackRecord)rawRecord;
				mFightProgressSeekBar.setProgress(index + 1);
				
				PlayerState attackerState;
				// direction 1 takes the left state as the attacker's; any other value takes the
				// right.
				if( record.direction == 1 )
					attackerState = record.left;
				else 
					attackerState = record.right;
				
				// While skipping, icons, animations, highlights and damage numbers are left out,
				// but both states below are still applied, so the bars end on the final values.
				if(!jumpToResult)
				{
					
					// A named magic takes its own icon and is added to the attacker's active
					// abilities if absent, so its skill or item slot animates too; the contains
					// check stops replays from adding it twice. With no magic, a damage value
					// takes the plain attack icon; with neither, setIcon receives null.
					String skillIconName = null;
					if(record.magic != null && !record.magic.name.equals(""))
					{
						skillIconName = record.magic.icon();
						
						System.err.println(skillIconName);
						
						if(!attackerState.activeAbilities.contains(record.magic))
							attackerState.activeAbilities.add(record.magic);
					}
					else if(record.damage != null)
					{
						skillIconName = "@drawable/normal_attack";
					}
	
					if( record.direction == 1 )
					{
						mAttackLeftSkillIcon.setIcon(skillIconName);
						// magic_dir 0 or 2 plays the ability animation; any other value, negative
						// ones included, plays this side's attack animation.
						if(record.magic_dir >= 0)
						{
							if(record.magic_dir == 0 || record.magic_dir == 2)
								mAttackLeftSkillIcon.startAnimation(abilityActiveAnimation);
							else
								mAttackLeftSkillIcon.startAnimation(attackLeftAnimation);
						}
						else
						{
							mAttackLeftSkillIcon.startAnimation(attackLeftAnimation);
						}
						leftControl.setAsAttacker();
						rightControl.setAsDefender();
						
						// The damage number is shown by the attacker's bumper and given that
						// side's first player.
						if(record.damage != null)
							leftControl.damageBumper.setDamage(record.damage, arena.firstLeft);
					}
					else if( record.direction == 2 )
					{
						mAttackRightSkillIcon.setIcon(skillIconName);
						if(record.magic_dir >= 0)
						{
							if(record.magic_dir == 0 || record.magic_dir == 2)
								mAttackRightSkillIcon.startAnimation(abilityActiveAnimation);
							else
								mAttackRightSkillIcon.startAnimation(attackRightAnimation);
						}
						else
						{
							mAttackRightSkillIcon.startAnimation(attackRightAnimation);
						}
						leftControl.setAsDefender();
						rightControl.setAsAttacker();
						
						if(record.damage != null)
							rightControl.damageBumper.setDamage(record.damage, arena.firstRight);
					}
				}

				// One record carries both sides' states, so both are applied on every attack
				// record.
				leftControl.update(record.left);
				rightControl.update(record.right);
			}
		}

		/**
		 * Runs once per completed playback. finish resets the skill icon sizes, and the popup
		 * appears only on the first completion for this fight.
		 */
		private void showFinalFightResult() {
			mFightProgressSeekBar.setProgress(arena.progress.size());
			
			leftControl.showResult(arena, PlayerControl.LEFT);
			rightControl.showResult(arena, PlayerControl.RIGHT);
			
			leftControl.finish();
			rightControl.finish();
			
			if(never_view_result)
			{
				never_view_result = false;
				StringBuffer msg = new StringBuffer();
				// Result 1 takes the winning line, or the throne line when onFrozenThrone is set;
				// 2 takes the losing line and any other value the draw line. Server messages and
				// the gains follow, each on its own line.
				if(onFrozenThrone && arena.result == 1)
					msg.append("终于，你登上冰封王座，成为了这个世界最强的人！\n");
				else if(arena.result == 1)
					msg.append("你击败了" + arena.firstRight.name + "\n");
				else if(arena.result == 2)
					msg.append("你输给了" + arena.firstRight.name + "\n");
				else
					msg.append("你和" + arena.firstRight.name + "体力耗干，只能罢手了\n");
				if(result.messages.size() > 0)
				{
					for(int i = 0;i < result.messages.size();i ++)
						msg.append(result.messages.get(i) + "\n");
				}
				msg.append(describeGain(result));
				UIHelper.showAlert(ShowFightActivity.this,
						(arena.result == 1) ? "恭喜你，战斗胜利！" 
						: ((arena.result == 2) ? "悲剧了，战斗失败" : "平局了..."),
						new String(msg));
			}

		}

		/**
		 * Lists each nonzero reward, joined by full-width commas, or a fixed no-reward line when
		 * all four are 0. It ends with an exclamation mark when score is nonzero and a full stop
		 * otherwise: exp 10, gold 5 and the rest 0 give '经验+10，金币+5。'.
		 */
		private String describeGain(FightResult fr) {
			String gs = "";
			
			if(fr.get_exp != 0)
				gs += "经验+" + fr.get_exp;
			if(fr.get_gold != 0)
			{
				if(!gs.equals(""))
					gs += "，";
				gs += "金币+" + fr.get_gold;
			}
			if(fr.get_score != 0)
			{
				if(!gs.equals(""))
					gs += "，";
				gs += "积分+" + fr.get_score;
			}
			if(fr.get_honor != 0)
			{
				if(!gs.equals(""))
					gs += "，";
				gs += "荣耀+" + fr.get_honor;
			}
			if(fr.get_exp == 0 && fr.get_gold == 0 && fr.get_score == 0 && fr.get_honor == 0)
				gs = "没有获得任何战斗奖励";
			

			
			gs += fr.get_score != 0 ? "！" : "。";

			return gs; 
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			// Only reached when the task was not cancelled, so a task replaced by a replay never
			// draws its own end.
			showFinalFightResult();
		}

		@Override
		protected void onCancelled() {
			// Puts the skill icons back to their normal size when playback is cut short by a
			// replay, a new startPlay or onDestroy.
			super.onCancelled();
			leftControl.finish();
			rightControl.finish();
		}



	}


	/**
	 * Shows one icon per view for a side's skills and animates the ones named in a record.
	 */
	class PlayerSkillsManager
	{
		private List<Skill> showingSkills = null;
		private IconView[] skillIconViews;

		public PlayerSkillsManager(IconView[] views)
		{
			assert views != null && views.length > 0;
			skillIconViews = views;
			for(int i = 0;i < skillIconViews.length;i ++)
				skillIconViews[i].setIcon("@drawable/empty");
			// Only a nonzero width is kept, so the first manager built once the view has a width
			// sets the size used by all later screens.
			if( skillIconNormalSize == 0 )
				skillIconNormalSize = skillIconViews[0].getWidth();
		}


		/**
		 * Keeps the list for setActive. Skills beyond the number of views get no icon, and unused
		 * views are hidden: with 5 views and 2 skills, slots 0 and 1 show and 2 to 4 are hidden.
		 */
		public void init(List<Skill> skills)
		{
			showingSkills = skills;
			for(int i = 0;i < skillIconViews.length;i ++)
			{
				if(i < skills.size())
				{
					Skill skill = skills.get(i);
					skillIconViews[i].setIcon(WeiDota.getSkillIconName(skill.name));
					skillIconViews[i].setVisibility(View.VISIBLE);
				}
				else
				{
					skillIconViews[i].setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Sets every icon back to skillIconNormalSize in both dimensions, then asks the shared
		 * parent for a new layout so the change shows.
		 */
		public void finish() {
			for(int i=0; i< skillIconViews.length; i++)
			{
				skillIconViews[i].getLayoutParams().height = skillIconNormalSize;
				skillIconViews[i].getLayoutParams().width = skillIconNormalSize;
			}
			skillIconViews[0].getParent().requestLayout();
		}


		/**
		 * Matches each shown skill by name or id. Only indexes below both the view count and the
		 * list size are checked, so skills without a view never animate; before init it does
		 * nothing.
		 */
		public void setActive(Set<String> activeSkills) {
			if(showingSkills != null)
			{
				for(int i = 0;i < skillIconViews.length && i < showingSkills.size();i ++)
				{
					Skill s = showingSkills.get(i);
					if(activeSkills.contains(s.name) || activeSkills.contains(s.id))
					{
						playActiveAnimation(skillIconViews[i]);
					}
				}
				skillIconViews[0].getParent().requestLayout();
			}
		}

	}


	/**
	 * Places one side's equipped items in slots by their pos value and animates the ones named in
	 * a record.
	 */
	class PlayerItemsManager
	{
		private ItemView[] itemViews;

		public PlayerItemsManager(ItemView[] itemViews)
		{
			this.itemViews = itemViews;
		}

		/**
		 * pos 1 to n goes to slot pos - 1, and pos -3 to the last slot, which is also made
		 * visible; any other pos is skipped. With 13 views, pos 1 lands in slot 0, and both pos 13
		 * and pos -3 land in slot 12.
		 */
		public void init(Player player)
		{
			Iterator<Item> it = player.equip_items().iterator();
			while(it.hasNext())
			{
				Item item = it.next();
				if(item.pos >= 1 && item.pos <= itemViews.length)
				{
					itemViews[item.pos-1].setItem(item);
				}
				else if(item.pos == -3)
				{
					itemViews[itemViews.length-1].setItem(item);
					itemViews[itemViews.length-1].setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Empty slots are skipped; a slot animates when its item's name or id is in the set.
		 */
		public void setActive(Set<String> activeItems) {
			for(ItemView itemView : itemViews)
			{
				Item item = itemView.getItem();
				if(item != null && (activeItems.contains(item.name) || activeItems.contains(item.id)))
				{
					playActiveAnimation(itemView);
				}
			}
		}

	}
}
