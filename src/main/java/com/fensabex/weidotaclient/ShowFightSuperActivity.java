/*
 * Shows the stored result of one fight as a timed replay, then its score board, any dropped item
 * and any server messages. The activity receives a fight id through an intent, loads the result on
 * a background task and starts a PlayFightResultTask. That task's background thread sleeps between
 * records and publishes each record index to the UI thread. There, each index is turned into bar
 * updates and attack, defend and effect animations on per-fighter PlayerControl objects. Speed,
 * jump-to-end, replay and the sound and animation toggles change shared fields that the running
 * task reads on each step.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.fensabex.weidotaclient.WeiDota.Damage;
import com.fensabex.weidotaclient.WeiDota.FightResult;
import com.fensabex.weidotaclient.WeiDota.InitialRecord;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.KillRecord;
import com.fensabex.weidotaclient.WeiDota.MarkBoard;
import com.fensabex.weidotaclient.WeiDota.MarkBoard.Mark;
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

public class ShowFightSuperActivity extends GameActivity implements OnItemClickListener, OnClickListener {

	/**
	 * Negative command codes passed through publishProgress. Record indices are zero or more, so
	 * onProgressUpdate can tell a command from a record index by its sign alone.
	 */
	private static final int COMMAND_SHOW_PLAYERS = -1;
	private static final int COMMAND_SHOW_RESULT = -2;

	/**
	 * Intent extra holding the fight id. showFight writes it, and onStart reads it with -1 meaning
	 * it is absent.
	 */
	private static final String EXTRA_FFID = "com.fensabex.weidotaclient.ShowFightExtActivity.EXTRA_FFID";
	
	/**
	 * Cache keys for the sound and animation toggles. Values are stored as Boolean, and a missing
	 * value reads as off in ifPlaySound and ifPlayAnimation.
	 */
	private static final String NV_PLAY_SOUND = "ShowFightExtActivity.PlaySound";
	private static final String NV_PLAY_ANIMATION = "ShowFightExtActivity.PlayAnimation";
	
	private long ffid;
	private GameCacheValue nvIfPlaySound;
	private GameCacheValue nvIfPlayAnimation;

	/**
	 * One control per fighter, indexed like arena.left and arena.right and like the indexes
	 * carried by records. Built only while still null in showPlayers, so a replay reuses the same
	 * controls.
	 */
	private PlayerControl[] left;
	private PlayerControl[] right;
	private TableRow playerRow1;
	private TableRow playerRow2;
	private TableRow playerRow3;
	private TableRow bossRow1;
	private ViewGroup leftAruasPanel;
	private ViewGroup rightAruasPanel;
	/**
	 * Task that is running or last ran. playFightResult replaces it and onStop cancels it; button
	 * handlers ignore clicks while it is null.
	 */
	private PlayFightResultTask playerTask;
	public SeekBar mFightProgressSeekBar;
	private RelativeLayout fightPanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fight_result_super);
		
		nvIfPlaySound = GameCacheValue.get(NV_PLAY_SOUND, Boolean.class, GameCacheValue.CACHE);
		nvIfPlayAnimation = GameCacheValue.get(NV_PLAY_ANIMATION, Boolean.class, GameCacheValue.CACHE);
		
		mFightProgressSeekBar = (SeekBar) this.findViewById(R.id.sbFightProgress);

		findViewById(R.id.btnJumpEnd).setOnClickListener(this);
		findViewById(R.id.btnSpeedDown).setOnClickListener(this);
		findViewById(R.id.btnSpeedUp).setOnClickListener(this);
		findViewById(R.id.btnPlayAgain).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.toggleSound).setOnClickListener(this);
		findViewById(R.id.toggleAnimation).setOnClickListener(this);
		
		fightPanel = (RelativeLayout) this.findViewById(R.id.fightPanel);
		leftAruasPanel = (ViewGroup) findViewById(R.id.leftAruasControl);
		rightAruasPanel = (ViewGroup) findViewById(R.id.rightAruasControl);
		
		// Process-wide singleton, so the sounds are loaded once even if the activity is created
		// again.
		soundPlayer = DotaSoundManager.getInstance(this);
		
		playerRow1 = (TableRow) findViewById(R.id.playerInvRow1);
		playerRow2 = (TableRow) findViewById(R.id.playerInvRow2);
		playerRow3 = (TableRow) findViewById(R.id.playerInvRow3);
		
		bossRow1 = (TableRow) findViewById(R.id.bossInvRow1);
	}
	
	public static void showFight(Context context, long ffid) {
        Intent in = new Intent();
        in.putExtra(EXTRA_FFID, ffid);
        in.setClass(context, ShowFightSuperActivity.class);
        context.startActivity(in);
	}
	
	/**
	 * Written on the UI thread at the end of showPlayers and polled by the playback thread before
	 * the first record. It is volatile so that the polling thread sees the write.
	 */
	private volatile boolean initPlayerDone = false;
	
	Map<IconView, PlayerState> defenderStateOfAttack = new HashMap<IconView, PlayerState>();
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Stops here while finishing or with no current player, so neither the load nor the replay
		// is started.
		if (isFinishing() || GameClient.me() == null) return;

		ffid = getIntent().getLongExtra(EXTRA_FFID, -1);
		// A missing extra yields -1, and the screen closes since there is nothing to show.
		if (ffid == -1) {
			finish();
		} else {
			// With false these only set the check boxes from the stored settings; they do not flip
			// them.
			toggleSound(false);
			toggleAnimation(false);

			// Called on every start, so coming back to the screen fetches the result again and
			// replays from the beginning.
			loadFightResult();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// cancel(false) does not interrupt a sleeping thread. The playback loop sees isCancelled
		// at its next check and publishes nothing further.
		if (playerTask != null && !playerTask.isCancelled() && playerTask.getStatus() != Status.FINISHED) 
			playerTask.cancel(false);
	}

	private void loadFightResult() {
		new ProgressAsyncTask<Void, Void, FightResult>(this, "正在载入...") {

			@Override
			protected FightResult doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				FightResult fr = null;
				try {
					// A WeiDotaException leaves fr as null, and that null is what gets returned.
					fr = weidota.player_get_55_result(ffid);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return fr;
			}
			
			@Override
			protected void onPostExecute(FightResult fr) {
				super.onPostExecute(fr);
				
				if (fr.me != null) GameClient.getInstance().updateMe(fr.me);
				// The result is kept so that Play Again can restart from it without loading it
				// again.
				playingFightResult = fr;
				playFightResult(fr);
			}
			
		}.execute();
	}
	
	/**
	 * Shared by all instances and filled by the first PlayerControl built. Abilities whose names
	 * are in this set use the normal-attack animation and obey the animation toggle.
	 */
	private static Set<String> ORB_MAGIC_LIST = new HashSet<String>();
	
	protected FightResult playingFightResult;
	
	/**
	 * LightingColorFilter multiplies each colour channel by 0x40/0xff, about a quarter, and adds
	 * nothing, so a dead hero's icon is drawn much darker.
	 */
	private static final ColorFilter deadColorFilter = new LightingColorFilter(0xff404040, 0xff000000); 
	
	// 移动方式
	// 普通攻击
	private static final DecelerateInterpolator normalAttackAnimInterpolator = new DecelerateInterpolator(2);
	// 魔法攻击
	private static final AccelerateInterpolator acceMagicAttackAnimInterpolator = new AccelerateInterpolator(3);
	private static final DecelerateInterpolator deceMagicAttackAnimInterpolator = new DecelerateInterpolator(2);
	
	/**
	 * Divisor applied to every wait between records. It is static, so the chosen speed lasts
	 * across replays and new instances within the process.
	 */
	private static int playSpeed = 1;
	/**
	 * Owns the views of one fighter: bars, icon, name, nine effect slots, a defend icon and a pool
	 * of flying attack icons. Record handlers feed it PlayerState snapshots through update and
	 * attacks through playAttack.
	 */
	class PlayerControl implements OnClickListener, AnimationListener {
		
		private View layout;
		private ProgressBar bloodBar;
		private ProgressBar manaBar;
		private IconView heroIcon;
		private TextView heroName;
		private PlayerEffectsManager effects;
		private MultiAttackIconManager attackIcons;
		private WeiDota.Player player;
		private Context context;
		private IconView defendIcon = null;
		/**
		 * Cached screen position of the hero icon, where -1 means not measured yet. After the
		 * first measurement the value stays fixed for this control.
		 */
		private int X = -1, Y = -1;
		private AnimationSet defendAnim = null;
		private boolean defendIconLayoutSet = false;
		/**
		 * Maps each running attack animation to the icon it moves, because this one listener
		 * receives the end of every attack animation.
		 */
		private final HashMap<Animation, IconView> animingIcons = new HashMap<Animation, IconView>(); 

		public PlayerControl(Activity activity, int id) {
			// Fills the shared orb list on the first construction only, since later constructors
			// see it as non-empty.
			if (ORB_MAGIC_LIST.isEmpty()) {
				initializeOrbMagicList();
			}
			
			context = activity;
			layout = activity.findViewById(id);
			layout.setOnClickListener(this);
			
			bloodBar = (ProgressBar) layout.findViewById(R.id.blood_bar);
			manaBar = (ProgressBar) layout.findViewById(R.id.mana_bar);
			heroIcon = (IconView) layout.findViewById(R.id.hero_icon);
			heroName = (TextView) layout.findViewById(R.id.hero_name);
			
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
			
			// The defend icon starts with zero size. setActiveAbilities gives it the hero icon's
			// size the first time a '$' ability shows.
			defendIcon = new IconView(context, "@drawable/empty");
			fightPanel.addView(defendIcon, new LayoutParams(0, 0));
		}

		/**
		 * Layout for flying icons inside fightPanel. Their visible position comes from the
		 * translate animations, not from these params.
		 */
		public LayoutParams getAttackIconLayout(int w, int h) {
			LayoutParams lp = new LayoutParams(w, h);
			lp.addRule(RelativeLayout.ALIGN_LEFT);
			lp.addRule(RelativeLayout.ALIGN_TOP);
			return lp;
		}
		
		private void initializeOrbMagicList() {
			ORB_MAGIC_LIST.add("灼热之箭");
			ORB_MAGIC_LIST.add("智慧之刃");
			ORB_MAGIC_LIST.add("沸血之矛");
			ORB_MAGIC_LIST.add("秘法天球");
			ORB_MAGIC_LIST.add("怒意狂击");
			ORB_MAGIC_LIST.add("神之力量");
			ORB_MAGIC_LIST.add("极度饥渴");
		}

		/**
		 * Built once per control, on first use. The listener shows the defend icon when the
		 * animation starts and hides it with GONE when it ends.
		 */
		private AnimationSet buildDefendAnim() {
			final AnimationSet as = new AnimationSet(true);
			as.setInterpolator(new DecelerateInterpolator(2));
			as.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
					defendIcon.setVisibility(View.VISIBLE);
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					defendIcon.setVisibility(View.GONE);
				}
			});
			// Start and end are the same point, so the icon sits on the hero while the 200 ms
			// alpha fades it in from 0 to 1.
			TranslateAnimation ta = new TranslateAnimation(getX(), getX(), getY(), getY());
			as.addAnimation(ta);
			AlphaAnimation aa = new AlphaAnimation(0,1);
			aa.setDuration(200);
			as.addAnimation(aa);
			return as;
		}

		private void setHeroIcon(String iconName) {
			heroIcon.setIcon(iconName);
		}

		private void setHeroName(String heroName) {
			this.heroName.setText(heroName);
		}

		public void setMaxBlood(int blood) {
			bloodBar.setMax(blood);
		}
		
		public void setBlood(int amount) {
			bloodBar.setProgress(amount);
		}
		
		public void setMaxMana(int mana) {
			manaBar.setMax(mana);
		}
		
		public void setMana(int amount) {
			manaBar.setProgress(amount);
		}
		
		private float getX() {
			// Measured lazily because positions are only valid after layout. The first attack or
			// defend animation happens after showPlayers has placed the views.
			if (X == -1) {
				int[] location = new int[2];
				heroIcon.getLocationOnScreen(location);
				X = location[0];
				// Large icons shift right by a third of their width. For example, a 90-pixel-wide
				// icon taller than 60 pixels at screen x 100 gives X = 130.
				if (heroIcon.getHeight() > 60) X += heroIcon.getWidth() / 3;
			}
			return X;
		}

		private float getY() {
			if (Y == -1) {
				int[] location = new int[2];
				heroIcon.getLocationOnScreen(location);
				Y = location[1];
				// Icons shorter than 60 pixels move Y up by their own height. For example, y 400
				// with height 50 gives Y = 350.
				if (heroIcon.getHeight() < 60) Y -= heroIcon.getHeight();
			}
			return Y;
		}

		/**
		 * Picks the skill icon, takes a pooled attack icon, and builds either the normal animation
		 * (no magic, empty name, or orb ability) or the magic animation chosen by magic_dir. The
		 * icon is registered under its animation so onAnimationEnd can return it to the pool.
		 */
		public void playAttack(Damage damage, ActiveAbility magic, PlayerState left, PlayerState right,
				PlayerControl defender, int magic_dir) {
			String skillIconName;
			if (magic == null || magic.name.equals("")) {
				skillIconName = "@drawable/normal_attack";
			} else {
				skillIconName = magic.icon();
			}
			IconView attackIcon = attackIcons.getIcon();
			AnimationSet anim;
			if (magic == null || magic.name.equals("") || ORB_MAGIC_LIST.contains(magic.name)) {
				// The animation toggle is checked only on this normal or orb path; magic attacks
				// animate either way.
				if (!ifPlayAnimation()) {
					// The icon taken above goes back to the pool unused.
					attackIcons.onAnimationEnd(attackIcon);
					return;
				}
				
				// 普通攻击
				attackIcon.setLayoutParams(getAttackIconLayout(heroIcon.getWidth() / 2, heroIcon.getHeight() / 2));
				anim = getNormalAttackAnim(defender);
			} else {
				// 魔法
				attackIcon.setLayoutParams(getAttackIconLayout(heroIcon.getWidth() / 2, heroIcon.getHeight() / 2));
				anim = getMagicAttackAnim(defender, magic_dir);
			}
			
			attackIcon.setIcon(skillIconName);
			attackIcon.bringToFront();
			
			// This control is the listener, and setAnimIcon records which icon belongs to which
			// animation before it starts.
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
		 * 创建魔法攻击动画
		 * 0, 2: 在自己位置放大
		 * 3: 放大并移向目标
		 * 4: 位于自己和目标连线的一半
		 * 其他: 加速移向目标
		 * @param defender 目标
		 * @param magic_dir 动画方式
		 * @return 动画
		 */
		private AnimationSet buildMagicAttackAnim(PlayerControl defender, int magic_dir) {
			AnimationSet as = new AnimationSet(true);
			switch (magic_dir) {
			case 0: 
				as.setInterpolator(deceMagicAttackAnimInterpolator);
				// Modes 0 and 2 differ only in scale, 1.2 versus 1.5. Both stay on the caster
				// while fading from full alpha to 0.6.
				as.addAnimation(new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), getX(), getY(), getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6F));
				break;
			case 2: 
				// 自己附近爆炸
				as.setInterpolator(deceMagicAttackAnimInterpolator);
				as.addAnimation(new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), getX(), getY(), getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6F));
				break;
			case 3: 
				as.setInterpolator(deceMagicAttackAnimInterpolator);
				as.addAnimation(new ScaleAnimation(1, 1.5f, 1, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				as.addAnimation(new TranslateAnimation(getX(), defender.getX(), getY(), defender.getY()));
				as.addAnimation(new AlphaAnimation(1, 0.6F));
				break;
			case 4: 
				// 位于自己和目标连线的一半
				as.setInterpolator(deceMagicAttackAnimInterpolator);
				as.addAnimation(new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
				// Ends halfway between the two fighters. For example, caster X 100 and target X
				// 300 give an end X of 200.
				as.addAnimation(new TranslateAnimation(getX(), (getX() + defender.getX()) / 2f, getY(), (getY() + defender.getY()) / 2f));
				as.addAnimation(new AlphaAnimation(1, 0.6F));
				break;
			default:
				// 魔法攻击，动画为加载普通攻击（加速度）
				as.setInterpolator(acceMagicAttackAnimInterpolator);
				as.addAnimation(new TranslateAnimation(getX(), defender.getX(), getY(), defender.getY()));
			}
			// Set on the set, so every child of each mode lasts 700 ms.
			as.setDuration(700);
			return as;
		}

		/**
		 * Moves from the attacker to the defender, offset by a quarter of each icon's size. An
		 * 80-pixel-wide icon adds 20 to X; the whole move lasts 800 ms.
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
			as.setDuration(800);
			return as;
		}

		public void update(PlayerState state, boolean animation) {
			// Integer.MAX_VALUE in any field means that value did not change in this snapshot, so
			// only the other fields are applied.
			if (state.max_blood != Integer.MAX_VALUE) {
				setMaxBlood(state.max_blood);
			}
			if (state.blood != Integer.MAX_VALUE) {
				setBlood(state.blood);
				// Zero or less blood darkens the icon. Positive blood clears the filter, except in
				// the icon-swap branch below.
				if (state.blood <= 0) {
					heroIcon.setColorFilter(deadColorFilter);
				} else {
					// Below half of the player's max blood, a hero with this exact icon path gets
					// the other icon. Because player.icon is overwritten, the swap happens once
					// and stays for later replays.
					if (state.blood < player.max_blood / 2 && player.icon.equals("heros/heilong.png")) {
						player.icon = "heros/bigheilong.png";
						heroIcon.setIcon(player.icon);
					} else {
						heroIcon.setColorFilter(null);
					}
				}
			}
			if (state.max_mana != Integer.MAX_VALUE) {
				setMaxMana(state.max_mana);
			}
			if (state.mana != Integer.MAX_VALUE) {
				setMana(state.mana);
			}
			// The animation flag is false while jumping to the end, so defend flashes and effect
			// icons are skipped and only the bars are updated.
			if (animation) {
				setActiveAbilities(state.activeAbilities);
				setEffects(state.effects);
			}
		}

		private void setEffects(List<String> effectNames) {
			effects.setEffects(effectNames);
		}

		private void setActiveAbilities(List<ActiveAbility> activeAbilities) {
			// An empty list leaves the defend icon alone. The defend animation is built only when
			// the first non-empty list arrives.
			if (activeAbilities.isEmpty()) return;
			
			if (defendAnim == null) defendAnim = buildDefendAnim();
			
			Iterator<ActiveAbility> abit = activeAbilities.iterator();
			while (abit.hasNext()) {
				ActiveAbility ab = abit.next();
				// Only abilities of type '$' flash the defend icon. With several in one list, each
				// restarts the same animation, so the last icon set is the one shown.
				if (ab.type == '$') {
					String skill = ab.name;
					String iconName = WeiDota.getSkillIconName(skill);
					defendIcon.setIcon(iconName);
					if (!defendIconLayoutSet) {
						defendIcon.setLayoutParams(new RelativeLayout.LayoutParams(this.heroIcon.getWidth(), this.heroIcon.getHeight()));
						defendIconLayoutSet = true;
					}
					defendIcon.startAnimation(defendAnim);
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			IconView icon = getAnimIcon(anim);
			assert icon != null;
			removeAnimIcon(anim);
			attackIcons.onAnimationEnd(icon);
		}

		/**
		 * Reuses flying attack icons. iconPool holds idle icons and iconQueue holds icons that are
		 * in flight, so icons are created only when every existing one is busy.
		 */
		class MultiAttackIconManager {
			List<IconView> iconPool;
			Queue<IconView> iconQueue;
			
			public MultiAttackIconManager() {
				iconPool = new LinkedList<IconView>();
				iconQueue = new LinkedList<IconView>();
			}
			
			private synchronized IconView newIcon() {
				// New icons are added to fightPanel invisible and with zero size. playAttack sets
				// their size before animating.
				IconView iv = new IconView(fightPanel.getContext(), "@drawable/empty");
				iv.setVisibility(View.INVISIBLE);
				LayoutParams lp = getAttackIconLayout(0, 0);
				fightPanel.addView(iv, lp);
				return iv;
			}
			
			public synchronized IconView getIcon() {
				IconView iv;
				// Takes the first idle icon when one exists; otherwise a new icon is created.
				// Either way, the icon is recorded as in flight.
				if (!iconPool.isEmpty()) {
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
				// Only an icon still recorded as in flight goes back to the pool. A second end
				// call for the same icon therefore cannot put it in the pool twice.
				boolean removed = iconQueue.remove(icon);
				if (removed) {
					iconPool.add(icon);
				}
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		/**
		 * Must be called before update or onClick, which read player for max blood, icon path and
		 * the details text.
		 */
		public void setPlayer(Player p) {
			this.player = p;
			setHeroIcon(p.icon);
			setHeroName(p.name);
		}

		@Override
		public void onClick(View v) {
			// Tapping a fighter before a player is set does nothing; afterwards it shows that
			// player's details.
			if (player == null) return;
			String message = GameClient.describePlayer(player, false);
			UIHelper.showAlert(context, player.name, message);
		}
		
	}
	
	/**
	 * Manages the nine effect slots of one fighter. Slot i shows effect i, and slots beyond the
	 * list are hidden.
	 */
	static class PlayerEffectsManager {
		private IconView[] effectImageViews;
		
		public PlayerEffectsManager(IconView[] statusImages) {
			assert statusImages != null;
			this.effectImageViews = statusImages;
			for (int i =0; i < this.effectImageViews.length; i++) {
				effectImageViews[i].setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Known names map to their drawables; any other name gets the empty drawable.
		 */
		public static int getEffectPictureId(String name) {
			if (name.equals("晕眩")) return R.drawable.effect_stun;
			if (name.equals("妖术")) return R.drawable.effect_hex;
			return R.drawable.empty;
		}
		
		public void setEffects(List<String> effectNames) {
			for (int i = 0; i < effectImageViews.length; i++) {
				if (i < effectNames.size()) {
					String effectName = effectNames.get(i);
					// A name that parses as an ActiveAbility uses that ability's icon; otherwise
					// the effect icon is looked up by name.
					ActiveAbility aa = ActiveAbility.ofString(effectName);
					
					effectImageViews[i].setVisibility(View.VISIBLE);
					
					if (aa != null) {
						effectImageViews[i].setIcon(aa.icon());
					} else {
						effectImageViews[i].setIcon(WeiDota.getEffectIconName(effectName));
					}
				} else {
					// Effects past the ninth are never shown, and unused slots are hidden rather
					// than cleared.
					effectImageViews[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		
	}

	
	/**
	 * Drives one replay. The background thread only paces the replay and sends indices; all view
	 * work happens in onProgressUpdate and onPreExecute on the UI thread.
	 */
	private class PlayFightResultTask extends AsyncTask<Void, Integer, Void> {
		
		private Arena arena;
		private FightResult result;
		/**
		 * Set from the Jump End button. From then on, waits are skipped and remaining records
		 * update bars without animations, toasts or sounds.
		 */
		private boolean jumpToResult = false;
		/**
		 * Makes the end-of-fight messages toast at most once per task. Play Again builds a new
		 * task, so they show again on a replay.
		 */
		private boolean never_view_result = true;

		public PlayFightResultTask(FightResult fr) {
			super();
			this.result = fr;
			this.arena = fr.arena;
		}

		public void jumpToFightResult() {
			this.jumpToResult = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			initialSetups();
		}

		@Override
		protected Void doInBackground(Void... args) {
			// The fighters must be built on the UI thread before any record refers to left or
			// right. The loop below blocks until showPlayers signals that it is done.
			publishProgress(COMMAND_SHOW_PLAYERS);
			while (!initPlayerDone) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
			// Ends early when cancelled; otherwise each record index is published in order.
			for (int i = 0; i < arena.progress.size() && !isCancelled(); i++) {
				if (i > 0 && !jumpToResult) {
					try {
						// Record times are scaled by ten, then divided by the speed. For example,
						// times 100 and 150 give 50, so the wait is 500 ms at 1X and 250 ms at 2X.
						int waitTime = arena.progress.get(i).time - arena.progress.get(i-1).time;
						if (waitTime > 0)
							Thread.sleep(waitTime*10/playSpeed);
					} catch (InterruptedException e) {
					}
				}
				
				// Checked again after the sleep, so a cancel during the wait publishes no further
				// record.
				if (isCancelled()) break;
				publishProgress(i);
			}
			
			if (!isCancelled()) {
				try {
					// Leaves a one-second pause after the last record before the score board
					// appears.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				publishProgress(COMMAND_SHOW_RESULT);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... args) {
			assert arena != null;
			int command = args[0];
			
			if (command == COMMAND_SHOW_PLAYERS) {
				showPlayers();
			} else if (command == COMMAND_SHOW_RESULT) {
				showFinalFightResult();
			} else if (command >= 0) {
				assert command < this.arena.progress.size();
				
				playRecord(command);
			}
		}

		private void initialSetups() {
			mFightProgressSeekBar.setMax(arena.progress.size());
		}

		/**
		 * Builds the fighter controls and the aura icon strips from the arena. It sets
		 * initPlayerDone last, which releases the waiting playback thread.
		 */
		private void showPlayers() {
			assert arena != null;
			if (left == null) {
				left = new PlayerControl[arena.left.size()];
				for (int i = 0; i < arena.left.size() && i < left.length; i++) {
					ViewGroup item_view = (ViewGroup) LayoutInflater.from(ShowFightSuperActivity.this).inflate(R.layout.fight_result_super_player_item, null);
					// The control looks its view up by this id, with left views numbered from 1.
					item_view.setId(i+1);
					// Left fighters are dealt across three rows: indexes 0, 3, 6 go to row one; 1,
					// 4, 7 to row two; and 2, 5, 8 to row three.
					if (i % 3 == 0) playerRow1.addView(item_view);
					else if (i % 3 == 1) playerRow2.addView(item_view);
					else playerRow3.addView(item_view);
					left[i] = new PlayerControl(ShowFightSuperActivity.this, item_view.getId());
					
					Player p = arena.left.get(i);
					left[i].setPlayer(p);
					left[i].setMaxBlood(p.max_blood);
					left[i].setMaxMana(p.max_mana);
					// Each fighter starts with full blood and mana until an initial record says
					// otherwise.
					left[i].setBlood(p.max_blood);
					left[i].setMana(p.max_mana);
				}
			}
				
			if (right == null) {
				right = new PlayerControl[arena.right.size()];
				for (int i = 0; i < arena.right.size() && i < right.length; i++) {
					ViewGroup item_view = (ViewGroup) LayoutInflater.from(ShowFightSuperActivity.this).inflate(R.layout.fight_result_super_item, null);
					item_view.setId(i+1);
					item_view.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					bossRow1.addView(item_view);
					right[i] = new PlayerControl(ShowFightSuperActivity.this, item_view.getId());

					Player p = arena.right.get(i);
					right[i].setPlayer(p);
					right[i].setMaxBlood(p.max_blood);
					right[i].setMaxMana(p.max_mana);
					right[i].setBlood(p.max_blood);
					right[i].setMana(p.max_mana);
				}
			}
			
			// Aura icons are 20 dp square. Both strips are cleared first, so a replay does not add
			// them twice.
			int size = UIHelper.getPixels(ShowFightSuperActivity.this, 20);
			leftAruasPanel.removeAllViews();
			for (int i = 0; i < arena.leftAruas.size(); i++) {
				ActiveAbility aa = arena.leftAruas.get(i);
				IconView image = new IconView(ShowFightSuperActivity.this, aa.icon());
				leftAruasPanel.addView(image, new LinearLayout.LayoutParams(size, size));
			}
			
			rightAruasPanel.removeAllViews();
			for (int i = 0; i < arena.rightAruas.size(); i++) {
				ActiveAbility aa = arena.rightAruas.get(i);
				IconView image = new IconView(ShowFightSuperActivity.this, aa.icon());
				rightAruasPanel.addView(image, new LinearLayout.LayoutParams(size, size));
			}
			
			initPlayerDone = true;			
		}

		private void playRecord(int index) {
			// Progress is index + 1, so the last record reaches the maximum of progress.size() set
			// in onPreExecute.
			mFightProgressSeekBar.setProgress(index+1);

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

		private void playKillRecord(KillRecord record) {
			if (!jumpToResult)
				UIHelper.showToast(ShowFightSuperActivity.this, record.victim + "挂了，杀死他的是" + record.killer);
		}

		private void playTextRecord(TextRecord record) {
			if (!jumpToResult) {
				UIHelper.showToast(ShowFightSuperActivity.this, record.text);
				if (record.type > 0 && ifPlaySound()) {
					soundPlayer.play(record.type);
				}
			}
		}

		private void playInitialRecord(InitialRecord record) {
			// Direction 0 means the left team; any other value means the right team.
			if (record.direction == 0) {
				left[record.index].update(record.state, (!jumpToResult));
			} else {
				right[record.index].update(record.state, (!jumpToResult));
			}
		}

		private void playReviveRecord(ReviveRecord record) {
			if (record.direction == 0) {
				left[record.index].update(record.state, (!jumpToResult));
			} else {
				right[record.index].update(record.state, (!jumpToResult));
			}
		}

		private void playAttackRecord(AttackRecord record) {
			assert arena != null;
			
			PlayerControl attacker, defender;
			PlayerState attackerState, defenderState;
			// Direction 1 means the left fighter attacks the right one; any other value reverses
			// the roles.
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
			
			// All fighters on both sides are updated first. The attacker and defender snapshots
			// are applied afterwards, so for those two the specific states win.
			for (int i = 0; i < record.lefts.size(); i++) {
				PlayerControl p = left[i];
				PlayerState ps = record.lefts.get(i);
				p.update(ps, (!jumpToResult));
			}
			
			for (int i = 0; i < record.rights.size(); i++) {
				PlayerControl p = right[i];
				PlayerState ps = record.rights.get(i);
				p.update(ps, (!jumpToResult));
			}
			
			attacker.update(attackerState, (!jumpToResult));
			defender.update(defenderState, (!jumpToResult));
			
			// When jumping, the record still updates bars but no attack animation is started.
			if (!jumpToResult) {
				attacker.playAttack(record.damage, record.magic, record.left, record.right, defender, record.magic_dir);
			}
		}

		/**
		 * Fills the seek bar, shows the score board, and then opens a drop dialog whenever the
		 * inventory is full or items dropped.
		 */
		private void showFinalFightResult() {
			mFightProgressSeekBar.setProgress(arena.progress.size());
			showMarkBoard(arena, arena.markboard);
			
			System.err.println(result.inventory_full?"inventory full!":"inventory not full");
			for (int i = 0; result.drop_items != null && i < result.drop_items.size(); i++) {
				Item it = result.drop_items.get(i);
				System.err.println("Droped: " + it.title());
			}
			
			// Only the first dropped item is shown. A full inventory shows its notice even when no
			// item is present.
			if (result.inventory_full || (result.drop_items != null && !result.drop_items.isEmpty()))
				showDropItem(
						result.drop_items != null && !result.drop_items.isEmpty()? result.drop_items.get(0) : null, 
						result.inventory_full);
			
			if (never_view_result) {
				never_view_result = false;
				
				StringBuffer msg = new StringBuffer();
				if (result.messages.size() > 0) {
					for (int i = 0; i < result.messages.size(); i++) {
						msg.append(result.messages.get(i)  + "\n");
					}
				}
				if (msg.length() > 0)
					UIHelper.showToast(ShowFightSuperActivity.this, msg.toString());
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Speed steps are 1, 2, 3, 4, 5, 10, 20. Any other value below 20 goes to 10, and 20 or
		 * more shows the fastest-speed message.
		 */
		public void speedUp() {
			if (playSpeed >= 20) {
				UIHelper.showToast(ShowFightSuperActivity.this, "已经是最快速度");
			} else {
				if (playSpeed == 1) playSpeed = 2;
				else if (playSpeed == 2) playSpeed = 3;
				else if (playSpeed == 3) playSpeed = 4;
				else if (playSpeed == 4) playSpeed = 5;
				else if (playSpeed == 5) playSpeed = 10;
				else if (playSpeed == 10) playSpeed = 20;
				else playSpeed = 10;
				UIHelper.showToast(ShowFightSuperActivity.this, "当前播放速度：" + playSpeed + "X");
			}
		}

		public void speedDown() {
			if (playSpeed <= 1) {
				UIHelper.showToast(ShowFightSuperActivity.this, "已经是最慢速度");
			} else {
				// Steps back down 20, 10, 5, 4, 3, 2, 1. Any other value above 1 drops straight to
				// 1.
				if (playSpeed == 20) playSpeed = 10;
				else if (playSpeed == 10) playSpeed = 5;
				else if (playSpeed == 5) playSpeed = 4;
				else if (playSpeed == 4) playSpeed = 3;
				else if (playSpeed == 3) playSpeed = 2;
				else if (playSpeed == 2) playSpeed = 1;
				else playSpeed = 1;
				UIHelper.showToast(ShowFightSuperActivity.this, "当前播放速度：" + playSpeed + "X");
			}
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * A full inventory shows only a notice. Otherwise the item must be non-null, and its details
	 * are shown with a gain title.
	 */
	public void showDropItem(Item item, boolean inventory_full) {
		if (inventory_full) {
			UIHelper.showAlert(ShowFightSuperActivity.this, "悲剧了，物品栏满了。。。", "物品栏已满，无法获得掉落的物品。下次注意哦！");
		} else {
			assert item != null;
			GameClient.showItemDetails(ShowFightSuperActivity.this, item, "获得物品【" + item.title() + "】");
		}
	}

	/**
	 * Builds the score table dialog. One header row has eight columns, and each mark gets a row of
	 * the same eight cells: icon, name with level, strategy, kills, deaths, assists, experience
	 * and honour.
	 */
	public void showMarkBoard(Arena arena, MarkBoard markboard) {
		CustomDialog.Builder dialog = new CustomDialog.Builder(ShowFightSuperActivity.this);
		// Result 1 and result 2 each pick their own title; any other value is shown as a draw.
		dialog.setTitle(arena.result == 1 ? "近卫军团胜利" : 
			(arena.result == 2 ? "天灾军团胜利" : "平局"));
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.mark_board, (ViewGroup) findViewById(R.id.mark_board_root));
		TableLayout mark_table = (TableLayout) view.findViewById(R.id.mark_table);
		final Button closeButton = (Button) view.findViewById(R.id.close_mark_board);
		
		TableRow row = new TableRow(ShowFightSuperActivity.this);
		mark_table.addView(row);
		
		row.setPadding(10, 0, 10, 1);
		
		TextView tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("头像");
		tv.setGravity(Gravity.CENTER);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("英雄");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("击杀");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("被杀");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("助攻");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("经验");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);

		tv = new TextView(ShowFightSuperActivity.this);
		tv.setText("荣耀");
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(3, 0, 0, 0);
		row.addView(tv);
		
		int pos = 0;
		for (Mark m: markboard.marks()) {
			pos ++;
			
			row = new TableRow(ShowFightSuperActivity.this);
			row.setPadding(10, 0, 10, 1);
			mark_table.addView(row);
			row.setGravity(Gravity.CENTER);
			
			// The first arena.left.size() marks get red names and the rest get green, which relies
			// on marks listing the left team first.
			int nameColor = pos <= arena.left.size() ? Color.RED : Color.GREEN;
			
			HeroIconView hiv = new HeroIconView(ShowFightSuperActivity.this, m.icon);
			int size = UIHelper.getPixels(ShowFightSuperActivity.this, 30);
			hiv.setLayoutParams(new TableRow.LayoutParams(size, size));
			hiv.setGravity(Gravity.CENTER);
			row.addView(hiv);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(m.name + " Lv" + m.lv);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			tv.setLayoutParams(new TableRow.LayoutParams(UIHelper.getPixels(ShowFightSuperActivity.this, 100), UIHelper.getPixels(ShowFightSuperActivity.this, 20)));
			tv.setTextColor(nameColor);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(m.chineseStrategy());
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
			tv.setTextColor(Color.YELLOW);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("" + m.kill);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("" + m.dead);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("" + m.help);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("" + m.get_exp);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
			
			tv = new TextView(ShowFightSuperActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("" + m.get_honor);
			tv.setPadding(3, 0, 0, 0);
			row.addView(tv);
		}
		
		dialog.setView(view);
		// Any exception from creating or showing the dialog is caught and ignored, so the board is
		// then simply not shown.
		try {
			final CustomDialog cdialog = dialog.create();
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					cdialog.cancel();
				}

			});
			cdialog.show();
		} catch (Exception ex) {}
	}

	void setIfPlaySound(boolean value) {
		nvIfPlaySound.set(new Boolean(value));
	}
	
	void setIfPlayAnimation(boolean value) {
		nvIfPlayAnimation.set(new Boolean(value));
	}
	
	boolean ifPlaySound() {
		// A missing cached value counts as false; otherwise the stored Boolean is unboxed.
		return nvIfPlaySound.isNull() ? false : (Boolean) nvIfPlaySound.value();
	}

	boolean ifPlayAnimation() {
		return nvIfPlayAnimation.isNull() ? false : (Boolean) nvIfPlayAnimation.value();
	}
	
	private DotaSoundManager soundPlayer;

	/**
	 * Process-wide sound player that maps text record types to sounds loaded into a SoundPool. The
	 * first context passed in is the one used for loading.
	 */
	static class DotaSoundManager {
	
		private static DotaSoundManager instance;
		private SoundPool soundPool;
		/**
		 * Indexed by record type 0 to 20. Slots that are never loaded keep -1, as set by the
		 * constructor.
		 */
		int[] typeSound = new int[21];
	
		private DotaSoundManager(Context context) {
			for (int i = 0; i < typeSound.length; i++) typeSound[i] = -1;
			
			// At most three sounds play at once, on the music stream.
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
	
		/**
		 * Lazy singleton with no locking; it is used from the activity's UI callbacks.
		 */
		public static DotaSoundManager getInstance(Context context) {
			if (instance == null) {
				instance = new DotaSoundManager(context);
			}
			return instance;
		}
	
		public void play(int type) {
			// A type of 21 or more, or one with no loaded sound, is logged instead of played.
			if ((type < typeSound.length) && (typeSound[type] != -1)) {
				System.err.println("Playing " + typeSound[type]);
				soundPool.play(typeSound[type], 1.0f, 1.0f, 0, 0, 1.0f);
			} else {
				System.err.println("试图播放不存在的声音：" + type);
			}
		}
	}

	private void toggleSound(boolean toggle) {
		// true flips the stored setting; both cases then set the check box from the stored value.
		if (toggle) setIfPlaySound(!this.ifPlaySound());
		((CheckBox)findViewById(R.id.toggleSound)).setChecked(this.ifPlaySound());
	}

	private void toggleAnimation(boolean toggle) {
		if (toggle) setIfPlayAnimation(!this.ifPlayAnimation());
		((CheckBox)findViewById(R.id.toggleAnimation)).setChecked(this.ifPlayAnimation());
	}

	@Override
	public void onClick(View view) {
		// Playback buttons do nothing until a task exists. Speed changes take effect at the next
		// wait because playSpeed is read on each step.
		switch (view.getId()) {
		case R.id.btnJumpEnd:
			if (playerTask != null)
				playerTask.jumpToFightResult();
			break;
		case R.id.btnSpeedUp:
			if (playerTask != null)
				playerTask.speedUp();
			break;
		case R.id.btnSpeedDown:
			if (playerTask != null)
				playerTask.speedDown();
			break;
		case R.id.btnPlayAgain:
			// Replays the stored result only after a load has finished and set it.
			if (playingFightResult != null)
				playFightResult(playingFightResult);
			break;
		case R.id.toggleSound:
			toggleSound(true);
			break;
		case R.id.btnBack:
			finish();
			break;
		case R.id.toggleAnimation:
			toggleAnimation(true);
			break;
		}
	}

	protected void playFightResult(FightResult fr) {
		// A still-running task is cancelled before the new one starts. The old thread may still
		// sleep out its current wait, but it publishes nothing more once it sees the cancel.
		if (playerTask != null && !playerTask.isCancelled() && playerTask.getStatus() != Status.FINISHED) 
			playerTask.cancel(false);
		
		playerTask = new PlayFightResultTask(fr);
		playerTask.execute();
	}
	
}
