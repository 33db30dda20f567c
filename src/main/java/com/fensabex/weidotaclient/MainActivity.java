/*
 * Shows the player's hero on the main screen and sends taps on its icons to other screens, dialogs
 * and server calls. onCreate binds the views and builds refreshRunner. It registers refreshRunner
 * with GameClient so that each hero update redraws the stats, skills, equipped items and
 * daily-reward panel on the UI thread. onStart starts a timer that slides announcements into a
 * text line, and onStop cancels it. onResume asks the server for the hero only when GameClient
 * holds none. Server calls run on new threads or a ProgressAsyncTask and hand their results to
 * GameClient.updateMe on the UI thread, while clicks read the shared hero from GameClient.me().
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.MyAdManager;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.DailyRewardInfo;
import com.fensabex.weidotaclient.WeiDota.GameAnnounce;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.Skill;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;
import com.fensabex.weidotaclient.payment.AlixDemo;
import com.mobclick.android.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives every click registered in onCreate through onClick, which switches on the view id.
 */
public class MainActivity extends GameActivity implements OnClickListener {
	
	public static final String TAG = "MainActivity";
	
	/**
	 * 加点操作请求代码
	 */
	private static final int REQUEST_USE_STATUS_POINTS = 4;
	
	/**
	 * Built in the field initializer around this activity, so it is ready from onCreate onward for
	 * alerts, toasts and starting other activities.
	 */
	protected ActivityUtil au = new ActivityUtil(this);
	
	private HeroIconView ivHeroIcon;
	
	private HeroIconView ivBirdIcon;
	
	private TextView tvHeroName;
	
	private ImageView strengthIV;
	
	private ImageView agilityIV;
	
	private ImageView intelligenceIV;
	
	private TextView tvGold;
	
	private TextView tvScore;
	
	private TextView tvHonor;
	
	private TextView tvExp;
	
	private TextView tvStr;
	
	private TextView tvAgi;
	
	private TextView tvInt;
	
	private TextView tvDamage;
	
	private TextView tvLv;
	
	private TextView tvBlood;
	
	private TextView tvMana;
	
	private TextView tvArmor;
	
	private IconView ivSkill1;
	
	private IconView ivSkill2;
	
	private IconView ivSkill3;
	
	private IconView ivSkill4;
	
	private IconView ivSkill5;
	
	private ViewGroup itemPanel;
	
	private TextView tvUnusedStatusPoints;
	
	private View flMainActivityWaitFrame;
	
	private TextView tvRecentFightInfo;
	
	/**
	 * Redraws every hero view from GameClient.me(). It touches views, so it is only posted to the
	 * UI thread through onMeChanged.
	 */
	private Runnable refreshRunner;
	// Told of hero changes from onCreate until onDestroy.
	private Runnable onMeChanged;
	
	/////////////////////////////////////////////////////////////////////
	
	private static boolean versionCheckForFirstExecution = false;
	
	/**
	 * An instance field, so the offers-wall status check runs once for each MainActivity object
	 * rather than once per process.
	 */
	private boolean everCheckedYoumiOffersStatus = false;
	
	private Timer updateRecentFightInfoRunner;
	
	private Timer delayedToastTimer;
	
	/**
	 * Static and set only after checkVersion returns true, so every later onStart schedules
	 * another delayed check until one returns true.
	 */
	private static boolean versionEverChecked = false;
	
	/**
	 * Both animations are built in onCreate from the screen width and replayed by the announcement
	 * timer each time the text changes.
	 */
	private TranslateAnimation reSlideAwayAnim;
	private TranslateAnimation reSlideInAnim;
	
	/**
	 * Static and reassigned in each onCreate, so the newest activity's listener is the one stored
	 * here.
	 */
	public static OnTouchListener functionIconTouchHandler;
	
	/**
	 * 画功能图标被按下的颜色过滤器
	 */
	protected static final ColorFilter onFunctionIconDownColorFilter = new LightingColorFilter(0xff404040, 0xff000000);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set; any failure inside is caught there, so onCreate always
		// carries on.
		initializeUMengComponents();
		setContentView(R.layout.main);
		
		ivHeroIcon = (HeroIconView)findViewById(R.id.hivHeroIcon);
		ivBirdIcon = (HeroIconView)findViewById(R.id.hivBirdIcon);
		tvHeroName = (TextView)findViewById(R.id.tvHeroName);
		
		strengthIV = (ImageView)findViewById(R.id.strength);
		agilityIV = (ImageView)findViewById(R.id.agility);
		intelligenceIV = (ImageView)findViewById(R.id.intelligence);
		
		tvGold = (TextView)findViewById(R.id.tvGold);
		tvScore = (TextView)findViewById(R.id.tvScore);
		tvHonor = (TextView)findViewById(R.id.tvHonor);
		tvExp = (TextView)findViewById(R.id.tvExp);
		
		tvStr = (TextView)findViewById(R.id.tvStr);
		tvAgi = (TextView)findViewById(R.id.tvAgi);
		tvInt = (TextView)findViewById(R.id.tvInt);
		
		tvDamage = (TextView)findViewById(R.id.tvDamage);
		tvLv = (TextView)findViewById(R.id.tvLv);
		tvBlood = (TextView)findViewById(R.id.tvLife);
		tvMana = (TextView)findViewById(R.id.tvMana);
		tvArmor = (TextView)findViewById(R.id.tvArmor);
		
		tvUnusedStatusPoints = (TextView)findViewById(R.id.tvUnusedStatusPoints);
		
		ivSkill1 = (IconView)findViewById(R.id.ivSkill1);
		ivSkill2 = (IconView)findViewById(R.id.ivSkill2);
		ivSkill3 = (IconView)findViewById(R.id.ivSkill3);
		ivSkill4 = (IconView)findViewById(R.id.ivSkill4);
		ivSkill5 = (IconView)findViewById(R.id.ivSkill5);
		
		itemPanel = (ViewGroup)findViewById(R.id.mainItemPanel);
		
		flMainActivityWaitFrame = findViewById(R.id.flMainActivityWaitFrame);
		// Needs flMainActivityWaitFrame from the line above. The frame stays hidden until
		// loadPlayerMain shows it.
		showWaitFrame(false);
		
		tvRecentFightInfo = (TextView)findViewById(R.id.tvMainRecentFightInfo);
		tvRecentFightInfo.setOnClickListener(this);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		
		// TranslateAnimation takes fromX, toX, fromY, toY, so both move only vertically: with a
		// 1080-pixel width, away runs from 0 to -1080 and in from 1080 to 0, each over 500 ms to
		// match the 500 ms sleep in startGameAnnounceTimer.
		reSlideAwayAnim = new TranslateAnimation(0, 0, 0, -screenWidth);
		reSlideAwayAnim.setDuration(500);
		reSlideInAnim = new TranslateAnimation(0, 0, screenWidth, 0);
		reSlideInAnim.setDuration(500);
		
		refreshRunner = new Runnable() { 
			
			@Override
			public void run() {
				// A NullPointerException from refresh is printed and dropped so the UI thread does
				// not crash; refresh also catches every other Exception itself.
				try {
					refresh();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			
			private void refresh() {
				Player me = GameClient.me();
				// With no hero loaded nothing is redrawn, so the previous values stay on screen.
				if (me != null)
					try {
						tvExp.setText(" (" + me.exp[0] + "/" + me.exp[1] + ")");
						tvGold.setText(me.gold + "");
						tvScore.setText(me.score + "");
						tvHonor.setText(me.honor + "");
						// A missing hero or bird icon falls back to the empty drawable instead of
						// passing null to setIcon.
						ivHeroIcon.setIcon(me.icon == null ? "@drawable/empty" : me.icon);
						if (me.bird != null) {
							ivBirdIcon.setIcon(me.bird.icon == null ? "@drawable/empty" : me.bird.icon);
							ivBirdIcon.setVisibility(View.VISIBLE);
						} else {
							ivBirdIcon.setVisibility(View.GONE);
						}
						tvHeroName.setText(me.name);
						tvLv.setText(me.lv + "");
						tvBlood.setText(me.max_blood + "");
						tvMana.setText(me.max_mana + "");
						
						// Both values are cut to int before subtracting so the bonus shows as a
						// whole number: base_armor 3.7 and armor 5.2 display as "3+2".
						tvArmor.setText((int)me.base_armor + "+" + ((int)me.armor - (int)me.base_armor)); //为了让显示精度为整数
						
						// Each attribute shows its base value and then the difference from the
						// total, so base 10 with total 14 displays as "10+4".
						tvInt.setText(me.base_intelligence + "+" + (me.intelligence - me.base_intelligence));
						tvStr.setText(me.base_strength + "+" + (me.strength - me.base_strength));
						tvAgi.setText(me.base_agility + "+" + (me.agility - me.base_agility));
						
						// Type 1, 2 and 3 pick strength, agility and intelligence. The picked
						// attribute's text turns yellow and its icon switches to the _s drawable,
						// requested with the view's current width times height.
						if(me.type==2){
							tvAgi.setTextColor(Color.YELLOW);
							agilityIV .setImageBitmap(IconView.getBitmapFromResId(getBaseContext(), R.drawable.agility_s,
									agilityIV.getWidth()*agilityIV.getHeight()));
							
						}else if(me.type==3){
							tvInt.setTextColor(Color.YELLOW);
							intelligenceIV.setImageBitmap(IconView.getBitmapFromResId(getBaseContext(), R.drawable.intelligence_s,
										intelligenceIV.getWidth()*intelligenceIV.getHeight()));
						}else if(me.type==1){
							tvStr.setTextColor(Color.YELLOW);
							strengthIV.setImageBitmap(IconView.getBitmapFromResId(getBaseContext(), R.drawable.strength_s,
									strengthIV.getWidth()*strengthIV.getHeight()));
						}
						
						// Shows the base damage range and then a bonus taken from the lower ends
						// only: base {20,30} and damage {25,35} give "20~30+5".
						tvDamage.setText(me.base_damage[0] + "~" + me.base_damage[1] 
								+ "+" + (me.damage[0] - me.base_damage[0])
								);
						tvUnusedStatusPoints.setText("" + me.unused_status_points);
						
				
						// Both times are Unix seconds. Adding 28800 (8 hours) before dividing by
						// 86400 counts days in UTC+8, so the panel hides only when the last claim
						// fell on today's UTC+8 day: a claim at 57600 and now at 100000 both land
						// on day 1.
						int now = (int)(new Date().getTime() / 1000);
						// 判断是否是同一天（按东八区计算）
						if ((me.get_daily_reward_time + 28800)/86400 == (now + 28800)/86400) {
							//同一天
							findViewById(R.id.mainGetDailyRewardPanel).setVisibility(View.GONE);
						} else {
							//不同天
							findViewById(R.id.mainGetDailyRewardPanel).setVisibility(View.VISIBLE);
						}
					
						
						// Slots 1 to 4 show the hero's first four skills by index. An empty slot
						// gets whatever WeiDota.getSkillIconName returns for null, and slot 5
						// shows only the bird's first skill.
						if (me.skills.size() < 1) {
							ivSkill1.setIcon(WeiDota.getSkillIconName(null));
						} else {
							ivSkill1.setIcon(WeiDota.getSkillIconName(me.skills.get(0).name));
						}
						if (me.skills.size() < 2) {
							ivSkill2.setIcon(WeiDota.getSkillIconName(null));
						} else {
							ivSkill2.setIcon(WeiDota.getSkillIconName(me.skills.get(1).name));
						}
						if (me.skills.size() < 3) {
							ivSkill3.setIcon(WeiDota.getSkillIconName(null));
						} else {
							ivSkill3.setIcon(WeiDota.getSkillIconName(me.skills.get(2).name));
						}
						if (me.skills.size() < 4) {
							ivSkill4.setIcon(WeiDota.getSkillIconName(null));
						} else {
							ivSkill4.setIcon(WeiDota.getSkillIconName(me.skills.get(3).name));
						}
						if (me.bird != null && me.bird.skills.size() >= 1) {
							ivSkill5.setIcon(WeiDota.getSkillIconName(me.bird.skills.get(0).name));
						} else {
							ivSkill5.setIcon(WeiDota.getSkillIconName(null));
						}
						
						// The panel is emptied first because refresh runs on every hero change;
						// without it, equipped items would be added again each time. Each equipped
						// item gets a square view sized by UIHelper.getPixels for 50 and opens its
						// details when tapped.
						itemPanel.removeAllViews();
						Iterator<Item> iit = me.items.iterator();
						int size = UIHelper.getPixels(MainActivity.this, 50);
						while (iit.hasNext()) {
							final Item item = iit.next();
							if (item.equiped(me)) {
								ItemView iv = new ItemView(itemPanel.getContext(), item);
								itemPanel.addView(iv, new LinearLayout.LayoutParams(size, size));
								iv.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										GameClient.showItemDetails(MainActivity.this, item, null);
									}
								});
							}
						}
						
					} catch (Exception e) {
						// A failure while drawing is only printed, so views set before the failure
						// keep their new values and the rest keep their old ones.
						System.out.println(e.getLocalizedMessage());
					}
			}
		};
		
		// Stored in onMeChanged so onDestroy can pass the same instance to
		// clearRunnableOnMeChanged. runOnUiThread lets the hero change come from any thread while
		// refreshRunner still runs on the UI thread.
		GameClient.getInstance().setRunnableOnMeChanged(onMeChanged = new Runnable() { // 在人物信息更新时刷新这里显示的内容
			
			@Override
			public void run() {
				runOnUiThread(refreshRunner);
			}
		});
		
		((IconView)findViewById(R.id.ivSkill1)).setOnClickListener(this);
		((IconView)findViewById(R.id.ivSkill2)).setOnClickListener(this);
		((IconView)findViewById(R.id.ivSkill3)).setOnClickListener(this);
		((IconView)findViewById(R.id.ivSkill4)).setOnClickListener(this);
		((IconView)findViewById(R.id.ivSkill5)).setOnClickListener(this);
		
		((TextView)findViewById(R.id.tvHeroName)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivStatUp)).setOnClickListener(this);
		
	
			
		((ImageView)findViewById(R.id.ivMonsters)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivPK)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivBosses)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivShop)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivRanking)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivLadder)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivScoreShop)).setOnClickListener(this);
		
			
		((ImageView)findViewById(R.id.ivChatRoom)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivFiveFive)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivSubGame)).setOnClickListener(this);
				
		((ImageView)findViewById(R.id.ivLottery)).setOnClickListener(this);
		
		
		((ImageView)findViewById(R.id.ivTask)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivSuperGame)).setOnClickListener(this);
		
		((ImageView)findViewById(R.id.ivFriend)).setOnClickListener(this);
		
		// On press, LightingColorFilter multiplies each colour channel by 0x40/0xFF, about a
		// quarter, so the icon draws darker. Release, cancel or an outside touch clears the
		// filter.
		functionIconTouchHandler = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView)v).setColorFilter(onFunctionIconDownColorFilter ); // 功能图标按下时高亮显示
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					((ImageView)v).setColorFilter(null); // 功能图标抬起时取消高亮显示
					break;
				default:
					break;
				}
				
				// Leaves the event unconsumed so the icon's click listener still fires.
				return false;
			}
		};
		((ImageView)findViewById(R.id.ivMonsters)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivPK)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivBosses)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivShop)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivRanking)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivLadder)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivScoreShop)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivChatRoom)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivFiveFive)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivSubGame)).setOnTouchListener(functionIconTouchHandler);
		((ImageView)findViewById(R.id.ivLottery)).setOnTouchListener(functionIconTouchHandler);
	
		
		((ImageView)findViewById(R.id.ivTask)).setOnTouchListener(functionIconTouchHandler);
		
		
		
		((Button)findViewById(R.id.btnMainGetDailyReward)).setOnClickListener(this);
		
		findViewById(R.id.hivBirdIcon).setOnClickListener(this);
		findViewById(R.id.hivHeroIcon).setOnClickListener(this);
		findViewById(R.id.MainMenuTip).setOnClickListener(this);
		
		// The attack, armor and three attribute views all open the same attribute explanation
		// dialog in onClick.
		findViewById(R.id.armer).setOnClickListener(this);
		findViewById(R.id.attack).setOnClickListener(this);
		findViewById(R.id.strength).setOnClickListener(this);
		findViewById(R.id.agility).setOnClickListener(this);
		findViewById(R.id.intelligence).setOnClickListener(this);
	};
	
	
	/**
	 * 初始化友盟各个组件
	 */
	private void initializeUMengComponents() {
		// Setup errors are printed and reported. If the report throws too, that is swallowed, and
		// the activity starts without these components.
		try {
			MobclickAgent.onError(this);
			MobclickAgent.updateOnlineConfig(this);
			UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				MobclickAgent.reportError(this, e.getLocalizedMessage());
			} catch (Exception ee) {
			}
		}
	}

	protected void onStart() {
		super.onStart();
		// Skipped for a finishing activity, so no timers, checks or ad setup start for a screen
		// that is closing.
		if (!isFinishing()) {
			GameClient.getInstance().setMainActivity(this); // 设置在GameClient类中的，当前的MainActivity
			versionCheckForFirstExecution();
			if (!everCheckedYoumiOffersStatus) {
				everCheckedYoumiOffersStatus = true;
				OffersWallManager.getInstance().checkStatus(this); // 检查有米广告状态
			}
			startGameAnnounceTimer();
			// Empty at present, so this call has no effect.
			scheduleShowTip();
			scheduleVersionCheck(); // 检查游戏客户端更新
			MyAdManager.initOnce(this); // 首次运行时调用广告系统初始化
			OffersWallManager.getInstance().initializeOnce(this, WeiDota.getInstance(this).getPid()); // 首次运行时调用有米广告墙系统初始化
			
			ClientCommandHandler.getInstance(); // 初始化客户端命令处理者
		}
	}
	
	/**
	 * 首次执行时检查版本，版本变化时清除游戏缓存
	 */
	private void versionCheckForFirstExecution() {
		// The flag is static, so the comparison runs once per process, not once per activity
		// instance.
		if (!versionCheckForFirstExecution) { // 只在首次执行时检查
			versionCheckForFirstExecution = true;
			String ver = GameClient.getInstance().getAppVersionName(this);
			System.err.println("Version: " + ver);
			System.err.println("Stored version: " + (GlobalValue.getCurrentVersion() == null ? "null" : GlobalValue.getCurrentVersion()));
			// A null stored version also counts as a change. The new version is stored before the
			// cache is cleared.
			if (GlobalValue.getCurrentVersion() == null
					|| !ver.equals(GlobalValue.getCurrentVersion())) { // 版本已变化，清除游戏缓存
				GlobalValue.setCurrentVersion(ver);
				System.err.println("这是第一次运行该版本游戏，清除所有游戏缓存！");
				GameClient.clearGameCache();
			}
		}
	}
	
	/**
	 * 开始版本检查
	 */
	private void scheduleVersionCheck() {
		//检查更新
		if (!versionEverChecked) {
			// The task runs checkVersion on the Timer's background thread after 10 seconds, not on
			// the UI thread.
			Timer versionUpdateChecker = new Timer();
			versionUpdateChecker.schedule(new TimerTask() {
				public void run() {
					if (GameClient.getInstance().checkVersion(MainActivity.this, false, false))
						versionEverChecked = true;
				}
			}, 10000); // 10秒后检查更新
		}
	}

	
	/**
	 * Has no body; onStart calls it.
	 */
	private void scheduleShowTip() {
	}
	
	protected void onStop() {
		super.onStop();
		if (delayedToastTimer != null) delayedToastTimer.cancel();
		// Stops the announcement rotation so it no longer posts updates while the screen is
		// stopped.
		stopGameAnnounceTimer();
	};
	
	/**
	 * 停止公告刷新定时器
	 */
	private void stopGameAnnounceTimer() {
		// Timer.cancel drops pending runs, and a cancelled Timer cannot be scheduled again. That
		// is why startGameAnnounceTimer creates a new one on each start.
		if (updateRecentFightInfoRunner != null) updateRecentFightInfoRunner.cancel(); // 停止定时更新信息
	}
	
	/**
	 * 启动公告刷新定时器
	 */
	private void startGameAnnounceTimer() {
		updateRecentFightInfoRunner = new Timer();
		// First runs after 3 seconds, then every 10. Each run fetches the next announcement, posts
		// the slide-away, sleeps 500 ms for it to finish, then posts the new text with the
		// slide-in. A null announcement skips the round and leaves the old text.
		updateRecentFightInfoRunner.schedule(new TimerTask() {
			public void run() {
				try {
					final GameAnnounce announce = AnnounceLoader.getInstance().getNextAnnounce(MainActivity.this);
					if (announce == null) {
						System.err.println("获得下一条公告失败了...");
						return;
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvRecentFightInfo.setVisibility(View.INVISIBLE);
							tvRecentFightInfo.startAnimation(reSlideAwayAnim);
						}
					});
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvRecentFightInfo.setText(announce.content + " [显示全部]");
							tvRecentFightInfo.setTextColor(getResources().getColor(R.color.system_announce));
							tvRecentFightInfo.startAnimation(reSlideInAnim);
							tvRecentFightInfo.setVisibility(View.VISIBLE);
						}
					});
				} catch (WeiDotaException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					MobclickAgent.reportError(MainActivity.this, "show game event failed: " + e.getMessage());
				}
			}
		}, 3000, 10000); // 10秒一次
	}
	
	/**
	 * Static and written by onResume and onPause, so it tells whether a MainActivity is between
	 * those two calls; isMainActivityRunning reads it.
	 */
	private static boolean mainIsRunning = false;
	
	public void onResume() {
		super.onResume();
		mainIsRunning = true;
		// Passing false loads from the server only when GameClient has no hero cached.
		refreshHeroStatus(false);
	};
	
	public void onPause() {
		super.onPause();
		mainIsRunning = false;
	};
	
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same Runnable object that onCreate registered.
		GameClient.getInstance().clearRunnableOnMeChanged(onMeChanged);
	}
	
	static boolean isMainActivityRunning() {
		return mainIsRunning;
	}
	
	/**
	 * Shows the wait frame while player_main runs on a new thread. On success the hero goes to
	 * GameClient.updateMe on the UI thread; on failure the frame is hidden and the error message
	 * is shown in an alert.
	 */
	private void loadPlayerMain() {
		showWaitFrame(true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					WeiDota weidota = WeiDota.getInstance(MainActivity.this);
					final Player me = weidota.player_main();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								GameClient.getInstance().updateMe(me);
								showWaitFrame(false);
							} catch (Exception e) {
								showWaitFrame(false);
								au.showAlert("载入玩家信息出错", e.getLocalizedMessage());
							}
						};
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showWaitFrame(false);
							au.showAlert("载入玩家信息出错", e.getLocalizedMessage());
							// Only this exact error text sends the user to LoginActivity; any
							// other error leaves them on this screen.
							if ("英雄不存在".equals(e.getLocalizedMessage()))
								openLoginActivity();
						}
					});
					
				}
			}
		}).start();
	}
	
	private void showWaitFrame(boolean visible) {
		flMainActivityWaitFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void openLoginActivity() {
		UIHelper.startActivity(this, LoginActivity.class);
	}
	
	/**
	 * 刷新英雄状态
	 * @param forceLoad 是否强制重新载入
	 */
	public void refreshHeroStatus(boolean forceLoad) {
		// True always reloads; false reloads only when no hero is cached.
		if (forceLoad || GameClient.me() == null) {
			loadPlayerMain();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.err.println(String.format("MainActivity.onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		// Only a confirmed status-point screen reaches useStatusPoints. Cancelled results and
		// other request codes are just logged.
		if (requestCode == REQUEST_USE_STATUS_POINTS
                && resultCode == Activity.RESULT_OK) {
			// Read as intelligence, strength, agility in that order, matching useStatusPoints'
			// parameters.
			int[] add = data.getIntArrayExtra(UseStatusPointsActivity.EXTRA_ADDSP_RESULT);
			useStatusPoints(add[0], add[1], add[2]);
		}
	}
	
	/**
	 * 加点
	 */
	private void useStatusPoints(final int addInt, final int addStr, final int addAgi) {
		// As in loadPlayerMain, the server call runs on a new thread and its result goes back
		// through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					WeiDota weidota = WeiDota.getInstance(MainActivity.this);
					final Player me = weidota.player_use_status_points(addInt, addStr, addAgi);
					runOnUiThread(new Runnable() {
						public void run() {
							GameClient.getInstance().updateMe(me);
						}
					});
				} catch (final WeiDotaException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							au.showAlert("加点出错", e.getLocalizedMessage());
							if (e.error == 1002) { // 清除当前英雄信息
								GameClient.getInstance().updateMe(null);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		// With no hero cached, any tap only starts a forced reload, and the tapped feature does
		// nothing this time.
		Player me = GameClient.me();
		if (me == null)
			refreshHeroStatus(true);
		else
			switch (view.getId()) {
			case R.id.tvHeroName:
				refreshHeroStatus(true);
				break;
			case R.id.hivHeroIcon: {
				showMeDetailsInDialog();
				break;
			}
			case R.id.attack:
			case R.id.armer:
			case R.id.strength:
			case R.id.agility:
			case R.id.intelligence:{
				showPropertyInDialog();
				break;
			}
			case R.id.ivStatUp:
				if (me != null) {
					if(me.unused_status_points > 0)
						au.startActivityForResult(UseStatusPointsActivity.class, REQUEST_USE_STATUS_POINTS);
					else
						au.showToast("无未分配属性点");
				}
				break;
			case R.id.ivSkill1:
			case R.id.ivSkill2:
			case R.id.ivSkill3:
			case R.id.ivSkill4:
				// Slot n shows the nth skill when the hero has at least n skills; otherwise it
				// opens SelectSkillActivity. With two skills, for example, slot 3 opens the skill
				// list.
				if (view.getId() == R.id.ivSkill1 && me.skills.size() >= 1) {
					showSkillDetails(me.skills.get(0));
				} else if (view.getId() == R.id.ivSkill2 && me.skills.size() >= 2) {
					showSkillDetails(me.skills.get(1));
				} else if (view.getId() == R.id.ivSkill3 && me.skills.size() >= 3) {
					showSkillDetails(me.skills.get(2));
				} else if (view.getId() == R.id.ivSkill4 && me.skills.size() >= 4) {
					showSkillDetails(me.skills.get(3));
				} else {
					UIHelper.startActivity(this, SelectSkillActivity.class);
				}
				break;
			case R.id.hivBirdIcon:
				au.startActivity(BirdActivity.class);
				break;
			// Shows the bird's first skill, or opens the skill list when there is no bird or the
			// bird has no skills.
			case R.id.ivSkill5:
				if (me.bird != null && me.bird.skills.size() >= 1)
					showSkillDetails(me.bird.skills.get(0));
				else {
					UIHelper.startActivity(this, SelectSkillActivity.class);
				}
				break;
			case R.id.btnMainGetDailyReward: {
				getDailyReward();
				break;
			}
			case R.id.tvMainRecentFightInfo: {
				showAllAnnounces();
				break;
			}
			case R.id.ivMonsters:
				au.startActivity(MonstersActivity.class);
				break;
			case R.id.ivPK:
				au.startActivity(SoloConfirmActivity.class);
				break;
			case R.id.ivBosses:
				openBosses();
				break;
			case R.id.ivLadder:
				au.startActivity(LadderActivity.class);
				break;
			case R.id.ivRanking:
				au.startActivity(RankingActivity.class);
				break;
			case R.id.ivShop:
				GameClient.openShop(this);
				break;
				
		case R.id.ivScoreShop:
				au.startActivity(AlixDemo.class);
				break;
		case R.id.ivTask:
				UIHelper.startActivity(this, TaskActivity.class);
			break;
			case R.id.ivFriend:
				UIHelper.startActivity(this, FriendActivity.class);
				
				break;
			case R.id.ivChatRoom:
				au.startActivity(ChatActivity.class);
				break;
			case R.id.ivFiveFive:
				// FiveFiveActivity.open is shared by four icons, each passing its own string.
				FiveFiveActivity.open(this, "tuan");
				break;
				
			case R.id.ivSubGame:
				FiveFiveActivity.open(this, "subgame");
				break;
				
			case R.id.ivLottery:
				FiveFiveActivity.open(this, "union");
				break;
				
			case R.id.ivSuperGame:
				FiveFiveActivity.open(this, "super");
				break;
			case R.id.MainMenuTip: {
				openOptionsMenu();
				break;
			}
			}
	}
		
		
	/**
	 * 获得公钥
	 */
	public static String getPublicKey(byte[] signature) {
		// Reads the bytes as an X.509 certificate and takes the text between "modulus: " and the
		// next line break from the public key's toString. Returns null if the certificate cannot
		// be parsed.
		String publicKey = null;
		try {
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(signature));
			String pubKey = cert.getPublicKey().toString();
			publicKey = pubKey.substring(pubKey.indexOf("modulus: ")+9,  
					pubKey.indexOf("\n",pubKey.indexOf("modulus:"))); 
			Log.d("TRACK", publicKey); 	
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return publicKey;

	}
	
	private void showAllAnnounces() {
		List<GameAnnounce> announces = AnnounceLoader.getInstance().getAllAnnounces();
		// Announcements are joined with a blank line between them. With none, the dialog shows
		// placeholder text instead.
		StringBuffer msg = new StringBuffer();
		Iterator<GameAnnounce> ait = announces.iterator();
		while (ait.hasNext()) {
			if (msg.length() != 0) msg.append("\n\n");
			GameAnnounce ann = ait.next();
			msg.append(ann.content);
		}
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setTitle("系统公告牌");
		dialog.setMessage(msg.length() > 0 ? msg.toString() : "公告牌上空空如也");
		dialog.setMessageTextSize(15);
		dialog.setPositiveButton("关闭", null);
		dialog.show();
	}
	
	private void openBosses() {
		au.startActivity(BossesActivity.class);
	}
	
	private void getDailyReward() {
		// doInBackground calls the server off the UI thread. On WeiDotaException it passes the
		// exception to cancel and returns null.
		new ProgressAsyncTask<Void, Void, DailyRewardInfo>(
				this,
				"正在访问服务器，请稍等。。。") {
			@Override
			protected DailyRewardInfo doInBackground(Void... params) {
				WeiDota weidota = WeiDota
						.getInstance(getContext());
				DailyRewardInfo ri = null;
				try {
					ri = weidota
							.player_get_daily_reward();
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return ri;
			}

			protected void onPostExecute(
					final DailyRewardInfo ri) {
				super.onPostExecute(ri);
				String message;
				// Starts from the festival message, or a default greeting when that is null or
				// empty, then adds a gold line and an exp line only for values above zero. Gold
				// 100 and exp 0 give the greeting plus one gold line.
				if (ri.festival_message == null
						|| ri.festival_message
								.equals(""))
					message = "恭喜你！";
				else
					message = ri.festival_message;
				if (ri.reward_gold > 0)
					message += "\n获得了"
							+ ri.reward_gold
							+ "金币。";
				if (ri.reward_exp > 0)
					message += "\n经验增加了"
							+ ri.reward_exp
							+ "点。";
				au.showAlert(
						"获得每日奖励",
						message,
						new Runnable() {
							@Override
							public void run() {
								Player me = GameClient
										.me();
								if (me != null) {
									// Stamping the claim time with now hides the reward panel on
									// the next refresh. Gold is added locally; when exp was
									// gained, updateMe gets null instead of the patched hero.
									me.get_daily_reward_time = (int) (new Date()
											.getTime() / 1000);
									me.gold += ri.reward_gold;
									if (ri.reward_exp > 0)
										GameClient
												.getInstance()
												.updateMe(
														null);
									else
										GameClient
												.getInstance()
												.updateMe(
														me);
								} else {
									// With no hero cached, the reward is not applied locally and a
									// forced reload starts instead.
									refreshHeroStatus(true);
								}
							}
						});
			};
		}.execute();
	}
	
	private void showPropertyInDialog(){
		Player me = GameClient.me();
		CustomDialog.Builder b = new CustomDialog.Builder(this);
		if (me != null) {

			// The text is fixed; the hero only decides between this text and the refresh prompt.
			String message = "黄点加点：每点黄点增加一点基础属性(力量，敏捷，智力)；\n力量：每点力量增加19点基础血量，力量英雄额外增加1点基础攻击力；\n敏捷：每点敏捷增加1点基础攻击速度，增加1/6点基础护甲，敏捷英雄额外增加1点基础攻击力；\n智力：每点智力增加13点基础魔法，智力英雄额外增加1点基础攻击力。\n属性值中\"+\"号之前的值是基础属性值，之后的是额外附加的值。";
			b.setTitle("属性点值基础信息");
			b.setMessage(message);
		} else {
			b.setTitle("你需要刷新英雄信息");
		}
		b.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		UIHelper.showAlert(b);
	}
	
	/**
	 * Titles the dialog with the hero's name and type and fills it from GameClient.describePlayer.
	 * Its buttons close it, log out, or force a reload from the server.
	 */
	private void showMeDetailsInDialog() {
		Player me = GameClient.me();
		CustomDialog.Builder b = new CustomDialog.Builder(this);
		if (me != null) {
			b.setTitle(String.format("%s（%s）", me.name, me.type_str()));
			b.setMessage(GameClient.describePlayer(me, true));
		} else {
			b.setTitle("你需要刷新英雄信息");
		}
		b.setNeutralButton("关闭", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		b.setNegativeButton("登出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GameClient.loginOff(MainActivity.this);
			}
		});
		b.setPositiveButton("刷新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				refreshHeroStatus(true);
				dialog.cancel();
			}
		});
		UIHelper.showAlert(b);
	}
	
	/**
	 * Does the same as the log-out button in the hero details dialog.
	 */
	protected void loginOff() {
		GameClient.loginOff(this);
	}
	
	private void showSkillDetails(Skill skill) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("技能【" + skill.name + "】");
		String message = "";
		message += skill.desc;
		// Mana and cooldown lines appear only for values above zero, and the cooldown is labelled
		// in milliseconds.
		if (skill.cooldown > 0 && skill.manacost > 0)
			message += "\n需要魔法：" + skill.manacost + "，冷却时间：" + skill.cooldown + "毫秒";
		else if (skill.cooldown > 0)
			message += "\n冷却时间：" + skill.cooldown + "毫秒";
		else if (skill.manacost > 0)
			message += "\n需要魔法：" + skill.manacost;
		message += "\n等级要求：" + skill.lvreq + "级";
		if (skill.sign)
			message += "\n大招";
		
		builder.setMessage(message);

		// Opens the full skill list, the same screen empty skill slots lead to.
		builder.setPositiveButton("查看全部",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						UIHelper.startActivity(MainActivity.this, SelectSkillActivity.class);
					}
				});
		builder.setNegativeButton("关闭",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		UIHelper.showAlert(builder);
	}
}
