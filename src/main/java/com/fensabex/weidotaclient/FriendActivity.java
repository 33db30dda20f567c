/*
 * Drives a three-tab social screen: a friends list, an inbox of messages addressed to this player,
 * and a conversation with one chosen friend. Friend lists come from the WeiDota client on
 * background tasks and are cached per player id. Chat goes through SendChatTask, which may send a
 * message and then fetches; its results are appended to two static lists that the chat adapter
 * shows. A four-second timer and tab switches call refresh, which either reloads friends or starts
 * a chat poll. The chosen friend's pid must be set before switching to the conversation tab,
 * because onTabChanged filters the shared chat list by it.
 */
package com.fensabex.weidotaclient;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.fensabex.util.ChatAdapter;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.MyUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.SavedValues;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.Friend;
import com.fensabex.weidotaclient.WeiDota.Message;
import com.fensabex.weidotaclient.WeiDota.SearchFriendResult;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements Refreshable, so refresh decides what to do by the current tab. One handler serves
 * button clicks and one serves both list views; they dispatch by view id or by parent.
 */
public class FriendActivity extends GameActivity implements OnClickListener, OnItemClickListener, Refreshable,
		OnTabChangeListener {
	/**
	 * These tags are also the value saved under FriendCurrentTab and restored in onStart.
	 */
	public static final String TAB_FRIENDS = "AllFriends";
	public static final String TAB_MESSAGES = "Messages";
	public static final String TAB_MESSAGES_FRIEND = "FriendMessages";
	
	private EditText etSpeak;
	private ListView chatListView;
	/**
	 * Shows chatData. onTabChanged refills that list in place and calls notifyDataSetChanged, so
	 * the adapter must keep pointing at the same list object.
	 */
	ChatAdapter chatAdapter;

	ChatAdapter unionChatAdapter;
	private Button btnSend;
	private TextView tvChatStatus;
	/**
	 * Cooldown shared by both kinds of sparring started from the chat list. It is checked against
	 * the start time stored in GameCache plus this value, compared with MyUtil.time().
	 */
	protected static final int MIN_CHAT_FIGHT_INTERVAL = 300;
	private static final String CV_CHAT_FIGHT_TIME = "FriendActivity.ChatFightTime";
	private static final String CV_CHAT_SHOW_TIME = "FriendActivity.ShowTime";
	private static final int MIN_SHOW_INTERVAL = 300;
	/**
	 * Static, so messages survive recreation of the activity and are shared by every instance in
	 * the process. Every write shown here happens in UI-thread callbacks.
	 */
	private static List<Map<String, Object>> chatData = new LinkedList<Map<String, Object>>();
	private static List<Map<String, Object>> allChatData = new LinkedList<Map<String, Object>>();
	/**
	 * The single chat task in flight. sendText and loadChatPeriodically replace it while holding
	 * the activity's monitor.
	 */
	SendChatTask chatTask;
	private HeadbarManager headbarManager;
	private List<Friend> currentFriends;
	private TabHost tabHost;
	private TabSpec friendsTab;
	private TabSpec messageHallTab;
	private TabSpec friendMessageTab;

	private ListView friendsListView;
	private SimpleAdapter friendsListViewAdapter;
	/**
	 * Backing rows for friendsListView, one map per friend, in the same order as currentFriends.
	 * onClickFriend relies on that order to map a row position to a Friend.
	 */
	private List<Map<String, Object>> friendsListViewData = new Vector<Map<String, Object>>(10);
	private Timer refreshTimer;
	static final String NV_FRIENDS = "Friends";
	private Dialog popupDialog;
	/**
	 * 121 face slots, indices 0 to 120, each named by a drawable field.
	 */
	private int image_length = 100 + 21;
	private int[] imageIds = new int[image_length];
	/**
	 * Message types sent with a chat. The 10 passed by the face picker is outside this set, and
	 * sendInputText leaves it as is.
	 */
	private final int PLAYER = 0;
	private final int SYS = 2;
	private final int SYS_SHOW = 3;
	/**
	 * Pid of the friend in the conversation tab. It stays null until a friend is picked from the
	 * friends list or a chat message, and the conversation tab refuses to open while it is null.
	 */
	private String friendPid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() is required before adding tabs to a TabHost found by id.
		tabHost.setup();
		friendsTab = tabHost.newTabSpec(TAB_FRIENDS).setIndicator("好友")
				.setContent(R.id.friendsTab);
		tabHost.addTab(friendsTab);
		messageHallTab = tabHost.newTabSpec(TAB_MESSAGES).setIndicator("所有消息")
				.setContent(R.id.messageTab);
		tabHost.addTab(messageHallTab);
		// The inbox and conversation tabs share the messageTab content view. onTabChanged changes
		// which messages it lists and which sections are visible.
		friendMessageTab = tabHost.newTabSpec(TAB_MESSAGES_FRIEND).setIndicator("对话")
				.setContent(R.id.messageTab);
		tabHost.addTab(friendMessageTab);
		tabHost.setOnTabChangedListener(this);
		
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("我的好友");
		headbarManager.setSubTitle("今天约谁呢？");
		etSpeak = (EditText) findViewById(R.id.etSpeak);
		chatListView = (ListView) findViewById(R.id.chatListView);
		btnSend = (Button) findViewById(R.id.btnSend);
		tvChatStatus = (TextView) findViewById(R.id.tvChatStatus);
		ImageView expression = (ImageView) findViewById(R.id.expressionFace);
		expression.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		findViewById(R.id.btnSearchPlayer).setOnClickListener(this);
		// chatData is static, so a new adapter starts with any messages already gathered.
		chatAdapter = new ChatAdapter(chatData, this);
		chatListView.setAdapter(chatAdapter);
		// Stacking from the bottom with normal transcript mode keeps the newest line in view when
		// the list is already scrolled to the end.
		chatListView.setStackFromBottom(true);
		chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		chatListView.setOnItemClickListener(this);
		findViewById(R.id.btnChatShowSelf).setOnClickListener(this);
		findViewById(R.id.returnButton).setOnClickListener(this);

		friendsListViewAdapter = new SimpleAdapter(this, friendsListViewData,
				R.layout.ladder_item, new String[] { "HeroIcon", "HeroName",
						"HeroLv", "HeroLadder" }, new int[] { R.id.HeroIcon,
						R.id.HeroName, R.id.HeroLv, R.id.HeroLadder });
		// UIHelper's binder receives values such as the Pair under HeroName, which carries the
		// colour chosen in loadFriends.
		friendsListViewAdapter.setViewBinder(UIHelper.getUsefulViewBinder());
		friendsListView = (ListView) findViewById(R.id.allFriends);
		friendsListView.setAdapter(friendsListViewAdapter);
		friendsListView.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (isFinishing())
			return;

		WeiDota.Player player = GameClient.me();
		if (player == null)
			return;
		// Sets each tab indicator's layout height to 50 pixels.
		int noOfTabs = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < noOfTabs; i++) {
			View v = tabHost.getTabWidget().getChildTabViewAt(i);
			v.getLayoutParams().height = 50;
		}
		
		// Only one timer exists at a time. onStop cancels and clears it, so the next onStart makes
		// a fresh one.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A TimerTask runs on the timer's own thread, so the refresh is posted to the
					// UI thread, where views and chatTask are touched. It polls only while the
					// inbox tab is showing.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!FriendActivity.this.refreshing() && tabHost.getCurrentTabTag() == TAB_MESSAGES)
								FriendActivity.this.refresh(false);
						}
					});
				}
			}, 4000, 4000);
		}
		
		// Restores the tab saved before a fight was launched, so returning from the fight lands on
		// the same tab.
		String currentTag = SavedValues.instance().getString("FriendCurrentTab");
		tabHost.setCurrentTabByTag(currentTag);
		
		WeiDota dota = WeiDota.getInstance(getBaseContext());
		// Friends are cached under the player's pid plus "Friends". A miss fetches them with a
		// wait dialog; a hit fills the list without a network call.
		currentFriends = (List<Friend>) GameCacheValue.get(dota.getPid() + NV_FRIENDS, List.class).value();
		if (currentFriends == null) {
			reloadFriends(true);
		} else {
			loadFriends(currentFriends);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// With the timer stopped here, no polling runs while the activity is not visible.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	
	/**
	 * Runs on the UI thread when SendChatTask completes or is cancelled. Blank messages are
	 * skipped, and one notifyDataSetChanged at the end shows all appended rows.
	 */
	public void loadChatSendResult(List<Message> result) {
		Iterator<Message> iterator = result.iterator();
		while (iterator.hasNext()) {
			Message m = iterator.next();
			if (!"".equals(m.send_msg.trim())) {
				appendChat(m,m.time,m.send_name, m.send_icon, m.send_msg, m.type);
			}
		}
		chatAdapter.notifyDataSetChanged();
	}

	private void setChatStatus(String message, boolean ok) {
		tvChatStatus.setText(message);
		// Green marks progress and success; red marks a failed server call.
		tvChatStatus.setTextColor(ok ? Color.GREEN : Color.RED);
	}

	/**
	 * Builds one row for ChatAdapter. "name" holds the time and the sender joined by one space,
	 * and the Message itself is kept under "m" so onTabChanged and onClickChat can read its pids
	 * and type.
	 */
	private void appendChat(Message message, String time, String name, String icon, String said, int msg_type) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", time +" "+ name);
		m.put("icon", icon);
		m.put("said", said);
		m.put("msg_type", msg_type);
		m.put("m", message);
		m.put("mark", 0);
		
		// allChatData keeps every message seen. chatData is the list shown for the current tab and
		// is rebuilt from allChatData in onTabChanged. Both are capped at 200 entries by dropping
		// the oldest, and both are static, so they outlive this activity instance.
		allChatData.add(m);
		if (allChatData.size() > 200)
			allChatData.remove(0);
		chatData.add(m);
		if (chatData.size() > 200)
			chatData.remove(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnButton:
			this.finish();
			break;
		case R.id.btnSend:
			sendInputText(PLAYER);
			break;
		case R.id.btnChatShowSelf:
			confirmShowMySelf();
			break;
		case R.id.expressionFace:
			createExpressionDialog();
			break;
		case R.id.btnSearchPlayer:
			searchPlayer();
			break;
		}
	}

	private int getShowTime() {
		// The last show time lives in GameCache, so the limit holds across activity instances.
		return GameCache.instance().getInt(CV_CHAT_SHOW_TIME);
	}

	private void setShowTime(int showTime) {
		GameCache.instance().set(CV_CHAT_SHOW_TIME, showTime);
	}

	private void confirmShowMySelf() {
		// Example: a last show at 1000 gives 1000 + 300 = 1300. A time of 1300 is still refused
		// because the test is >=, and 1301 is allowed.
		if (getShowTime() + MIN_SHOW_INTERVAL >= MyUtil.time()) {
			UIHelper.showToast(this, "每5分钟最多秀一次");
			return;
		}

		CustomDialog.Builder b = new CustomDialog.Builder(this);
		b.setTitle("发送确认");
		b.setMessage("“秀”会将自己的详细信息发送到聊天室。\n" +
				"为了他人的感受，请不要刷屏。\n\n" +
				"确定要秀吗？");
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMySelf();
			}

		});
		b.setNegativeButton("取消", null);
		UIHelper.showAlert(b);
	}
	
	private void searchPlayer() {
		// Read on the UI thread before the task starts, because doInBackground must not touch
		// views.
		final String name = ((EditText)findViewById(R.id.playerName)).getText().toString();
		ProgressAsyncTask<Void, Void, SearchFriendResult> task = new ProgressAsyncTask<Void, Void, SearchFriendResult>(this, "查找中，请稍等...") {

			@Override
			protected SearchFriendResult doInBackground(Void... params) {
				WeiDota dota = WeiDota.getInstance(getContext());
				SearchFriendResult result = null;
				try {
					result = dota.search_player(name);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return result;
			}

			@Override
			protected void onPostExecute(SearchFriendResult result) {
				super.onPostExecute(result);
				showSearchResult(result);
			}

		};
		task.execute();
	}
	
	private void showSearchResult(final SearchFriendResult result) {
		CustomDialog.Builder b = new CustomDialog.Builder(this);
		b.setTitle("查找结果");
		// A pid of "0" is shown as no match. Any other result offers to send a friend request to
		// the found pid.
		if (result.pid.equals("0")) {
			b.setMessage("没有找到匹配的玩家");
		} else {
			b.setMessage(result.name + " Lv" + result.lv);
			b.setPositiveButton("添加", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					applyFriend(result.pid);
				}
				
			});
		}
		b.setNegativeButton("取消", null);
		UIHelper.showAlert(b);
	}
	
	private void applyFriend(final String friend_pid) {
		ProgressAsyncTask<Void, Void, String> task = new ProgressAsyncTask<Void, Void, String>(this, "发送加好友消息中，请稍等...") {

			@Override
			protected String doInBackground(Void... params) {
				WeiDota dota = WeiDota.getInstance(getContext());
				try {
					dota.add_friend(friend_pid);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The toast is shown once the task completes normally.
				UIHelper.showToast(FriendActivity.this, "已发送申请");
			}

		};
		task.execute();
	}

	/**
	 * Sends the player's description as a SYS_SHOW message. The time is recorded only if the
	 * player is known, and that starts the show cooldown.
	 */
	private void showMySelf() {
		WeiDota.Player player = GameClient.me();
		if (player != null) {
			String show = GameClient.describePlayer(player, false);
			sendText(show, SYS_SHOW);
			setShowTime(MyUtil.time());
		}
	}

	private void sendInputText(int type) {
		final WeiDota.Player player = GameClient.me();
		if (player != null) {
			// The button is disabled first and re-enabled by the countdown task below, so the
			// player cannot send again until the wait ends.
			btnSend.setEnabled(false);
			String text = etSpeak.getText().toString().trim();
			// Types below 10 become SYS on a dev machine and PLAYER otherwise. The argument only
			// survives when it is 10 or more, as it is from the face picker.
			if (type < 10) {
				if (GameClient.isDevMachine(this)) {
					type = SYS;
				} else {
					type = PLAYER;
				}
			}
			sendText(text, type);
			
			// Cooldown in seconds: players at level 30 or above wait 3, lower levels wait 10.
			final int waitTime = player.lv >= 30 ? 3 : 10;

			final AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

				protected int leftWaitTime;

				protected void onPreExecute() {
					btnSend.setEnabled(false);
					leftWaitTime = waitTime;
				};

				@Override
				protected Void doInBackground(Void... params) {
					publishProgress(leftWaitTime);
					// Counts down one second per pass, for example 3, 2, 1, 0. onPostExecute then
					// re-enables the button on the UI thread.
					while (leftWaitTime > 0) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						leftWaitTime--;
						publishProgress(leftWaitTime);
					}
					return null;
				}
				
				protected void onProgressUpdate(Integer... values) {
				};

				@Override
				protected void onPostExecute(Void result) {
					btnSend.setEnabled(true);
				}
			};
			task.execute();
		}
	}

	private void sendText(String text, int type) {
		// Empty text sends nothing. sendInputText trims its input first, so whitespace-only input
		// also stops here.
		if (text.equals("")) {
			return;
		}
		// This locks the same monitor as loadChatPeriodically, so a send and a poll never replace
		// chatTask at the same moment.
		synchronized (this) {
			// A send still in flight is cancelled without interruption before the new one replaces
			// it; one whose request has not begun is left to go out. Poll-only tasks are left
			// running.
			if (chatTask != null && chatTask.started && chatTask.isSendingChat() && !chatTask.isCancelled()
					&& chatTask.getStatus() != AsyncTask.Status.FINISHED) {
				chatTask.cancel(false);
			}
			// Falls back to a placeholder name and an empty icon if the player is not loaded.
			WeiDota.Player player = GameClient.me();
			String name;
			if (player != null) {
				name = player.name;
			} else {
				name = "？？？？";
			}
			String icon;
			if (player != null) {
				icon = player.icon;
			} else {
				icon = "";
			}
			String send_pid = WeiDota.getInstance(this).getPid();
			// after_cid 1 marks this as a sending task. The message is also appended locally at
			// once, so the sender sees it before the server answers.
			chatTask = new SendChatTask(send_pid, name, icon, text, type, 1);
			
			WeiDota.Message message = new WeiDota.Message();
			message.send_pid = send_pid;
			message.send_name = name;
			message.send_icon = icon;
			message.send_msg = text;
			message.type = type;
			// receive_pid is the conversation's friend, or null when none is chosen.
			// onTabChanged's filters compare against it.
			message.receive_pid = friendPid;
			Date now = new Date();
			// Local timestamp in year-month-day hour:minute:second form, shown in the row's name
			// line.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			message.time = df.format(now);
			appendChat(message, message.time, message.send_name, message.send_icon, message.send_msg, message.type);
			chatTask.execute();
			// The input is cleared only after the task has been started with the captured text.
			etSpeak.setText("");
		}
	}

	/**
	 * Starts a fetch-only task with no text unless a task is still pending or running. Such a
	 * task, whether it sends or polls, is left alone, so polls never stack up.
	 */
	protected void loadChatPeriodically() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (FriendActivity.this) {
					if (chatTask == null || chatTask.isCancelled() || chatTask.getStatus() == AsyncTask.Status.FINISHED) {
						chatTask = new SendChatTask(0);
						chatTask.execute();
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// One listener serves both lists, and they are told apart by the parent view.
		if (parent == chatListView) {
			onClickChat(position);
		} else if (parent == friendsListView) {
			onClickFriend(position);
		} 
	}

	protected int getChatFightTime() {
		return GameCache.instance().getInt(CV_CHAT_FIGHT_TIME);
	}

	protected void setChatFightTime(int fightTime) {
		GameCache.instance().set(CV_CHAT_FIGHT_TIME, fightTime);
	}

	/**
	 * showWait picks between a wait message and null for ProgressAsyncTask. The fetched list is
	 * cached under the same key that onStart and onTabChanged read.
	 */
	private void reloadFriends(final boolean showWait) {
		ProgressAsyncTask<Void, Void, List<Friend>> reloadFriendsTask = new ProgressAsyncTask<Void, Void, List<Friend>>(this,
				showWait ? "正在获取好友中，请稍等..." : null) {

			@Override
			protected List<Friend> doInBackground(Void... params) {
				WeiDota dota = WeiDota.getInstance(getContext());
				List<Friend> friends = null;
				try {
					friends = dota.get_friends();
					GameCacheValue.set(dota.getPid() + NV_FRIENDS, List.class, friends);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return friends;
			}

			@Override
			protected void onPostExecute(List<Friend> friends) {
				super.onPostExecute(friends);
				loadFriends(friends);
			}

		};
		reloadFriendsTask.execute();
	}
	
	/**
	 * friends must be non-null. The call also replaces currentFriends, so row positions in
	 * onClickFriend index the same list.
	 */
	private void loadFriends(List<Friend> friends) {
		currentFriends = friends;
		Iterator<Friend> iterator = friends.iterator();
		friendsListViewData.clear();
		while (iterator.hasNext()) {
			Friend friend = iterator.next();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("data", friend);
			// Friend type picks the name colour: 1 is red, 2 cyan and 3 blue; any other value
			// stays white.
			int nameColor = Color.WHITE;

			if(friend.type == 1){
				nameColor = Color.RED;
			}
			if(friend.type == 2){
				nameColor = Color.CYAN;
			}
			if(friend.type == 3){
				nameColor = Color.BLUE;
			}
			map.put("HeroName", new Pair<String, Integer>(friend.name, nameColor));
			map.put("HeroIcon", friend.icon);
			map.put("HeroLv", " Lv" + friend.lv);
			// Friends have no ladder text, so the empty string blanks that column of the ladder
			// row layout.
			map.put("HeroLadder", "");
			friendsListViewData.add(map);
		}
		friendsListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		// The Refreshable entry point always shows the wait message.
		refresh(true);
	}

	@Override
	public boolean refreshing() {
		// Always reports not refreshing, so the timer's check never skips a poll.
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {
		WeiDota dota = WeiDota.getInstance(this);
		// Every section is made visible first, and then each tab hides what it does not use.
		findViewById(R.id.include1).setVisibility(View.VISIBLE);
		findViewById(R.id.relativelayout1).setVisibility(View.VISIBLE);
		findViewById(R.id.relativelayout2).setVisibility(View.VISIBLE);
		if (tabId.equals(TAB_FRIENDS)) {
			currentFriends = (List<Friend>) GameCacheValue.get(dota.getPid() + NV_FRIENDS, List.class).value();
			if (currentFriends == null) {
				refresh(false);
			} else {
				loadFriends(currentFriends);
			}
		} else {
			// The inbox keeps only messages whose receive_pid is this player's pid.
			if (tabId.equals(TAB_MESSAGES)) {
				chatData.clear();
				for (int i = 0; i < allChatData.size(); i++) {
					Map<String, Object> m = allChatData.get(i);
					WeiDota.Message message = (WeiDota.Message) m.get("m");
					if (message.receive_pid.equals(dota.getPid())) {
						chatData.add(m);
					}
				}
				chatAdapter.notifyDataSetChanged();
				findViewById(R.id.relativelayout1).setVisibility(View.GONE);
				findViewById(R.id.relativelayout2).setVisibility(View.GONE);
				// Each message tab also starts a poll right away instead of waiting for the timer.
				refresh(false);
			} else {
				if (friendPid != null) {
					chatData.clear();
					// Example: with own pid A and friend B, a message from B to A and one sent to
					// B are kept, while one from C to A is dropped.
					for (int i = 0; i < allChatData.size(); i++) {
						Map<String, Object> m = allChatData.get(i);
						WeiDota.Message message = (WeiDota.Message) m.get("m");
						// The conversation tab shows the chosen friend's messages to this player and
						// those addressed to the friend.
						if (message.receive_pid.equals(dota.getPid()) && friendPid.equals(message.send_pid)
								|| message.receive_pid.equals(friendPid)) {
							chatData.add(m);
						}
					}
					chatAdapter.notifyDataSetChanged();
					findViewById(R.id.include1).setVisibility(View.GONE);
					findViewById(R.id.relativelayout1).setVisibility(View.VISIBLE);
					findViewById(R.id.relativelayout1).setVisibility(View.VISIBLE);
					refresh(false);
				} else {
					// With no friend chosen, the switch is undone by going back to the friends
					// tab. That runs onTabChanged again for the friends tab.
					UIHelper.showToast(this, "请选择一个好友进行对话");
					tabHost.setCurrentTabByTag(TAB_FRIENDS);
				}
			}
		}
	}
	
	/**
	 * The friends tab reloads the friend list; either message tab polls chat.
	 */
	public void refresh(boolean showWait) {
		if (tabHost.getCurrentTabTag().equals(TAB_FRIENDS)) {
			reloadFriends(showWait);
		} else {
			loadChatPeriodically();
		}
	}

	/**
	 * One request round trip. On the inbox tab it only fetches, with a null pid. On other tabs it
	 * first sends the text, if there is any, to friendPid, then fetches that conversation.
	 */
	class SendChatTask extends AsyncTask<Void, Void, List<Message>> {

		private String send_pid;
		private String name;
		private String icon;
		private String said;
		private int msg_type;
		private Exception cancellingException;
		private int after_cid;
		/**
		 * Set on the worker thread when doInBackground begins. It is volatile so that sendText on
		 * the UI thread sees it when deciding whether to cancel.
		 */
		private volatile boolean started;
		public SendChatTask(String send_pid, String name, String icon, String said, int msg_type, int after_cid) {
			this.send_pid = send_pid;
			this.name = name;
			this.icon = icon;
			this.said = said;
			this.msg_type = msg_type;
			this.after_cid = after_cid;
		}

		/**
		 * Poll-only constructor: said stays null, so isSendingChat is false.
		 */
		public SendChatTask(int after_cid) {
			this.after_cid = after_cid;
		}

		public boolean isSendingChat() {
			return said != null && !"".equals(said.trim());
		}

		/**
		 * Runs on the UI thread, so the status line can be set here.
		 */
		protected void onPreExecute() {
			if (isSendingChat()) {
				setChatStatus("正在发送...", true);
			}
		}

		@Override
		protected List<Message> doInBackground(Void... params) {
			started = true;
			WeiDota dota = WeiDota.getInstance(FriendActivity.this);
			List<Message> result = null;
			
			try {
				// The tab is read when the request runs, not when the task was made. A tab switch
				// in between changes which calls are made.
				if (FriendActivity.this.tabHost.getCurrentTabTag().equals(TAB_MESSAGES)) {
					result = dota.player_friend_receive_message(null);
				} else {
					if (isSendingChat()) {
						dota.player_friend_send_message(name, icon, said, msg_type, FriendActivity.this.friendPid);
					}
					result = dota.player_friend_receive_message(FriendActivity.this.friendPid);
				}
			} catch (Exception e) {
				// Any failure, including a failed send, is kept for the red status in onCancelled.
				// cancel(false) makes AsyncTask deliver the result to onCancelled instead of
				// onPostExecute.
				cancellingException = e;
				cancel(false);
			}
			return result;
		}
		
		protected void onCancelled() {
			// When sendText cancels the task there is no stored exception, so the status line is
			// left as it was.
			if (cancellingException != null) {
				setChatStatus("访问服务器失败：" + cancellingException.getLocalizedMessage() , false);
			}
		}

		/**
		 * A send cancelled in flight still shows what it fetched: the server counts it as read.
		 */
		protected void onCancelled(List<Message> result) {
			if (result != null)
				loadChatSendResult(result);
			onCancelled();
		}

		@Override
		protected void onPostExecute(List<Message> result) {
			// An empty fetch also reports fresh content; a sent message already shows locally from
			// sendText.
			if (result.size() > 0) {
				loadChatSendResult(result);
				if (isSendingChat()) {
					setChatStatus("发送成功！", true);
				} else {
					setChatStatus("刚获得了最新的聊天内容。", true);
				}
			} else {
				setChatStatus("刚获得了最新的聊天内容。", true);
			}
		}
	}

	private void onClickFriend(int position) {
		// The guard ignores taps on positions beyond the loaded friends.
		if (position < currentFriends.size()) {
			final Friend friend = currentFriends.get(position);
			CustomDialog.Builder b = new CustomDialog.Builder(this);
			b.setTitle(friend.name);
			b.setMessage("发送消息，系统会保存一段时间。");
			b.setPositiveButton("发消息", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// friendPid must be set before switching tabs, because the switch runs
					// onTabChanged, which filters by it.
					friendPid = friend.pid;
					tabHost.setCurrentTabByTag(TAB_MESSAGES_FRIEND);
				}
			});
			b.setNeutralButton("删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The delete call returns the new friend list, which is cached and shown in
					// place of the old one.
					ProgressAsyncTask<Void, Void, List<Friend>> task = new ProgressAsyncTask<Void, Void, List<Friend>>(FriendActivity.this, "删除好友中，请稍候...") {
						
						@Override
						protected List<Friend> doInBackground(Void... params) {
							WeiDota dota = WeiDota.getInstance(getContext());
							List<Friend> friends = null;
							try {
								friends = dota.delete_friend(friend.pid);
								GameCacheValue.set(dota.getPid() + NV_FRIENDS, List.class, friends);
							} catch (WeiDotaException e) {
								cancel(e, false);
							}
							return friends;
						}
						
						@Override
						protected void onPostExecute(List<Friend> friends) {
							super.onPostExecute(friends);
							loadFriends(friends);
						}
						
					};
					task.execute();
				}
			});
			b.setNegativeButton("取消", null);
			UIHelper.showAlert(b);
		}
	}

	private void onClickChat(int position) {
		// Rows come from chatData, the list for the current tab, so the position maps to the shown
		// message.
		if (chatData != null && position < chatData.size()) {
			Map<String, Object> m = chatData.get(position);
			final WeiDota.Message message = (WeiDota.Message) m.get("m");
			final WeiDota.Player player = GameClient.me();
			if (player != null) {
				CustomDialog.Builder b = new CustomDialog.Builder(this);
				b.setTitle(message.send_name);
				if (tabHost.getCurrentTabTag().equals(TAB_MESSAGES)) {
					// Type 1 is handled as a friend request. 同意 accepts it through acceptFriend
					// with result 1, while 拒绝 only closes the dialog and sends nothing.
					if (message.type == 1) {
						b.setMessage("请选择:");
						b.setPositiveButton("同意", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								acceptFriend(message.send_pid, 1);
								dialog.cancel();
							}
						});
						b.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
					} else {
						b.setPositiveButton("发送消息", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								friendPid = message.send_pid;
								tabHost.setCurrentTabByTag(TAB_MESSAGES_FRIEND);
							}
						});
					}
				} else {
					b.setMessage("切磋不会获得任何奖励，也不会消耗战斗次数。\n\n" +
							"请选择你想要进行的操作：");
					b.setPositiveButton("切磋", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WeiDota.Player player = GameClient.me();
							if (player != null) {
								// Uses > where the show check uses >=. With the last fight at
								// 1000, a time of 1300 is already allowed.
								if (getChatFightTime() + MIN_CHAT_FIGHT_INTERVAL > MyUtil.time()) {
									UIHelper.showToast(FriendActivity.this, "每5分钟只能切磋一次");
								} else {
									setChatFightTime(MyUtil.time());
									// Saves the tab so that onStart restores it when the player
									// comes back from the fight.
									SavedValues.instance().set("FriendCurrentTab", tabHost.getCurrentTabTag());
									ShowFightActivity.fightPlayer(FriendActivity.this, message.send_pid, "chat");
								}
							}
						}
					});
					// The courier fight takes the negative button, as in the tavern: the neutral one is
					// 取消 below.
					b.setNegativeButton("信使切磋", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WeiDota.Player player = GameClient.me();
							if (player != null) {
								// A courier fight needs a bird. That check comes before the
								// cooldown, so a player without one does not start the wait.
								if (player.bird == null) {
									UIHelper.showToast(FriendActivity.this, "快去领一只信使吧");
								} else if (getChatFightTime() + MIN_CHAT_FIGHT_INTERVAL > MyUtil.time()) {
									UIHelper.showToast(FriendActivity.this, "每5分钟只能切磋一次");
								} else {
									setChatFightTime(MyUtil.time());
									SavedValues.instance().set("FriendCurrentTab", tabHost.getCurrentTabTag());
									ShowFightActivity.fightBird(FriendActivity.this, message.send_pid,
											"chat");
								}
							}
						}
					});
				}
				b.setNeutralButton("取消", null);
				b.show();
			}
		}
	}
	
	/**
	 * friend_result is passed straight to accept_friend; the only caller here passes 1.
	 */
	private void acceptFriend(final String apply_pid, final int friend_result) {
		ProgressAsyncTask<Void, Void, String> apiTask = new ProgressAsyncTask<Void, Void, String>(this, "处理中，请稍等...") {

			@Override
			protected String doInBackground(Void... params) {
				WeiDota dota = WeiDota.getInstance(getContext());
				try {
					dota.accept_friend(apply_pid, friend_result);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}

		};
		apiTask.execute();
	}
	
	private GridView createGridView() {
		GridView gridView = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Builds each face's drawable field name by zero-padding the index to three digits and
		// reads the id by reflection. For example, 7 gives f007, 42 gives f042 and 105 gives f105.
		for (int i = 0; i < image_length; i++) {
			try {
				if(i < 10)
					imageIds[i] =Integer.parseInt(R.drawable.class.getDeclaredField("f00" + i).get(null).toString());
				else if(i < 100){
					imageIds[i] =Integer.parseInt(R.drawable.class.getDeclaredField("f0" + i).get(null).toString());
				}else{
					// Faces 108 to 120 are looked up only for players above level 250. Otherwise
					// the slot keeps its earlier value, which is 0 in a fresh array.
					if(i<108){
						imageIds[i] =Integer.parseInt(R.drawable.class.getDeclaredField("f" + i).get(null).toString());
					}else{
						if (GameClient.me().lv > 250) {
							imageIds[i] =Integer.parseInt(R.drawable.class.getDeclaredField("f" + i).get(null).toString());
						}
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i]);
			listItems.add(listItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, R.layout.team_layout_single_expression_cell,
				new String[] { "image" }, new int[] { R.id.image });
		gridView.setAdapter(simpleAdapter);
		// Six columns lay the 121 cells out in rows of six.
		gridView.setNumColumns(6);// 设置每行列数
		gridView.setBackgroundColor(Color.rgb(214, 211, 214));
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));// 设置GridView的布局参数
		gridView.setGravity(Gravity.CENTER);// 位置居中
		return gridView;
	}
	
	private void createExpressionDialog() {
		
		// A new dialog is made on every open and kept in popupDialog, so the item listener can
		// dismiss it.
		popupDialog = new Dialog(this);
		GridView view = createGridView();
		popupDialog.setContentView(view);
		popupDialog.setTitle("默认表情");
		popupDialog.show();
		view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A locked face is a blank cell (id 0) and sends nothing.
				if (imageIds[position % imageIds.length] == 0)
					return;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageIds[position % imageIds.length]);
				ImageSpan imageSpan = new ImageSpan(FriendActivity.this, bmp);
				String str;
				// Rebuilds the same padded name that createGridView used, so the text sent is the
				// face's field name carrying an image span.
				if(position<10)
					str = "f00"+position;
				else if(position <100){
					str = "f0"+position;
				}else{
					str = "f"+position;
				}
				// Sends any text already typed as an ordinary message first, which also clears the
				// input before the face is appended.
				sendInputText(PLAYER);
				
				SpannableString spannableString = new SpannableString(str);
				spannableString.setSpan(imageSpan, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				etSpeak.append(spannableString);
				popupDialog.dismiss();
				// Sends the face alone with type 10, which sendInputText passes through unchanged.
				// Each of the two calls starts its own countdown.
				sendInputText(10);
				
			}
		});
		
	}
}
