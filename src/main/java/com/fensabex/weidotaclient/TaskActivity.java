/*
 * Shows two tabs, one for lotteries and one for tasks, and runs every server call through WeiDota
 * inside a ProgressAsyncTask so that the result comes back to the UI thread. On the task tab,
 * refresh fetches the list and passes it to TaskItemAdapter.update, which stores it in GameCache
 * under a key built from the player id. getItems then builds a filtered copy from that cache on
 * demand, using the filter chosen in the spinner. Accepting or claiming a task sets the
 * GlobalValue task-status flag and starts a refresh, and a successful refresh clears the flag.
 * onStart reloads the list when it is missing or the flag is set; on the lottery tab it loads the
 * lottery info instead.
 */
package com.fensabex.weidotaclient;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.ItemAdapter;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.WeiDota.BuyLotteryResult;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.Player;
import com.fensabex.weidotaclient.WeiDota.PlayerLotteryInfo;
import com.fensabex.weidotaclient.WeiDota.Task;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class TaskActivity extends GameActivity implements OnClickListener, OnItemClickListener, Refreshable, OnItemSelectedListener {
		
	private HeadbarManager headbarManager;
	
	private static final String TAB_LOTTERY = "lottery";
	private static final String TAB_TASK = "task";
	private TabHost tabHost;
	private TabSpec lotteryTab;
	private TabSpec taskTab;

	//任务
	private ListView taskListView;
	private TaskItemAdapter tasksAdapter;
	private Button refreshButton;
	/**
	 * Kept so that refreshing() can tell whether a load is still running, which stops a second
	 * list request from starting while one is in flight.
	 */
	private ProgressAsyncTask<Void, Void, List<Task>> refreshingTask;
	/**
	 * GameCache key under which the chosen filter name is saved, so the spinner comes back with
	 * the same choice next time.
	 */
	private static final String SV_TASK_FILTER = "TaskActivity.TaskFilter";
	
	//彩票
	private TextView tvLotteryIntroduction;
	private TextView tvLotteryTip;
	private Button btnGoToShop;
	private Button btnReturnMain;
	private ImageButton btnGetLottery;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task);
		
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("任务系统");
		headbarManager.setSubTitle("请玩家们刷新获得最新的任务信息！");

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
	
		lotteryTab = tabHost.newTabSpec(TAB_LOTTERY).setIndicator("彩票").setContent(R.id.lotteryTab);
		tabHost.addTab(lotteryTab);

		taskTab = tabHost.newTabSpec(TAB_TASK).setIndicator("任务").setContent(R.id.taskTab);
		tabHost.addTab(taskTab);
		
		// Each tab indicator gets a fixed layout height of 50 pixels.
		final int count = tabHost.getTabWidget().getChildCount();
		for (int i = 0; i < count; i++) {
			View view = tabHost.getTabWidget().getChildTabViewAt(i);
			view.getLayoutParams().height = 50;
		}
		
		taskListView = (ListView)findViewById(R.id.lvTasks);
		tasksAdapter = new TaskItemAdapter();
		taskListView.setAdapter(tasksAdapter);
		taskListView.setOnItemClickListener(this);
		taskListView.setClickable(true);
		findViewById(R.id.btnTaskReturn).setOnClickListener(this);
		refreshButton = (Button)findViewById(R.id.btnRefreshTasks);
		refreshButton.setOnClickListener(this);
		
		this.filterSpinner = (Spinner)findViewById(R.id.TaskFilterSpinner);
		// The order of TASK_FILTERS gives the spinner positions, and onItemSelected maps a
		// position back to a filter name by that same index.
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, R.id.simple_spinner_item_text, TASK_FILTERS);
		this.filterSpinner.setAdapter(filterAdapter);
		this.filterSpinner.setOnItemSelectedListener(this);
		// A filter saved earlier is restored, and smart display is the default. If the saved name
		// is not in the list, indexOf gives -1 and position 0, show all, is used instead.
		String filter = GameCache.instance().getString(SV_TASK_FILTER, TASK_FILTERS_SMART);
		int sel = TASK_FILTERS.indexOf(filter);
		this.filterSpinner.setSelection(sel == -1 ? 0 : sel, true);

		tvLotteryIntroduction = (TextView)findViewById(R.id.LotteryIntroduction);
		tvLotteryIntroduction.setText("购买彩票有一定概率获得一个物品，有些物品连商店里都购买不到哦。另外，每个玩家每天有几次机会领取免费彩票！彩票有风险，入市需谨慎。脸不行别骂GM。");
		tvLotteryIntroduction.setTextColor(Color.LTGRAY);
		
		tvLotteryTip = (TextView)findViewById(R.id.LotteryTip);
		tvLotteryTip.setText("点击获得彩票");
		
		btnGoToShop = (Button)findViewById(R.id.LotteryGoToShop);
		btnGoToShop.setOnClickListener(this);
		
		btnReturnMain = (Button)findViewById(R.id.LotteryReturnMain);
		btnReturnMain.setOnClickListener(this);
		
		btnGetLottery = (ImageButton)findViewById(R.id.GetLotteryButton);
		btnGetLottery.setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// TabHost makes the first added tab current, so a fresh activity is on the lottery tab and
		// this branch loads lottery info. The task branch runs only when the task tab is current.
		if (tabHost.getCurrentTabTag().equals(TAB_TASK)) {
			if (!(GameClient.me() == null|| this.isFinishing())) {
				//刚进入此页面就帮忙刷新下任务列表吧
				refreshButton.setEnabled(true);
				// A null result from getItems means no list is cached for this player, or none
				// could be built. Either that or the status flag forces a reload, unless a load is
				// already running.
				if ((tasksAdapter.getItems() == null || GlobalValue.getTaskStatusChanged()) && !refreshing()) {
					refresh();
				}
			}
		} else {
			queryPlayerLotteryInfo();
		}
	}
	
	private void queryPlayerLotteryInfo() {
		new ProgressAsyncTask<Void, Void, PlayerLotteryInfo>(this, "正在载入玩家信息，请稍等...", false) {
						
			@Override
			protected PlayerLotteryInfo doInBackground(Void... args) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				PlayerLotteryInfo li = null;
				try {
					li = weidota.player_get_lottery_info();
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return li;
			}

			@Override
			protected void onPostExecute(PlayerLotteryInfo li) {
				super.onPostExecute(li);
				TaskActivity.this.showPlayerLotteryInfo(li);
			}
			
		}.execute();
	}
	
	/**
	 * Only URL tasks are handled. When openUrlTime() is 0, the server is told through
	 * player_do_url_task first; then the link in task.arg is opened and the list is reloaded. Any
	 * other time the link is opened directly.
	 */
	protected void openUrl(final Task task) {
		if (task.isUrlTask()) {
			if (task.openUrlTime() == 0) {
				final WeiDota weidota = WeiDota.getInstance(this);
				new ProgressAsyncTask<Void, Void, Void>(this, "正在打开...", false) {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							weidota.player_do_url_task(task.name);
						} catch (WeiDotaException e) {
							cancel(e, false);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						Uri uri = Uri.parse(task.arg);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						TaskActivity.this.startActivity(intent);
						if (!TaskActivity.this.refreshing())
							TaskActivity.this.refresh();
					}
				}.execute();
			} else {
				Uri uri = Uri.parse(task.arg);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//彩票部分
		case R.id.GetLotteryButton:
			buyLottery();
			break;
			
		case R.id.LotteryReturnMain:
			finish();
			break;
			
		case R.id.LotteryGoToShop:
			GameClient.openShop(this);			
			break;
			
		//任务部分
		case R.id.btnRefreshTasks:
			if (!refreshing()) {
				refreshButton.setEnabled(false);
				refreshButton.setText("已刷新");
				refresh();
			}
			break;
			
		case R.id.btnTaskReturn:
			finish();	
			break;
		
		}
		
	}
	
	/**
	 * With free = 2 the tip reads "you still have 2 chances" in green. With free = 0 it shows
	 * li.price in red.
	 */
	protected void showPlayerLotteryInfo(PlayerLotteryInfo li) {
		if (li.free > 0) {
			tvLotteryTip.setText("你还有" + li.free + "次机会领取免费彩票！");
			tvLotteryTip.setTextColor(Color.GREEN);
		} else {
			tvLotteryTip.setText("点击购买彩票，彩票价格：" + li.price);
			tvLotteryTip.setTextColor(Color.RED);
		}	
	}
	
	private void buyLottery() {
		new ProgressAsyncTask<Void, Void, BuyLotteryResult>(this, "彩票即将揭开，强烈期待中...", false) {
			
			@Override
			protected BuyLotteryResult doInBackground(Void... args) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				BuyLotteryResult result = null;
				try {
					result = weidota.player_buy_lottery();
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return result;
			}

			@Override
			protected void onPostExecute(BuyLotteryResult result) {
				super.onPostExecute(result);
				TaskActivity.this.showBuyLotteryResult(result);
			}
			
		}.execute();
	}
	
	/**
	 * One purchase result updates three things: the item shown in a details dialog, the lottery
	 * tip, and the cached player through updateMe.
	 */
	protected void showBuyLotteryResult(BuyLotteryResult result) {
		showLotteryGotItem(result.item);
		showPlayerLotteryInfo(result.lotteryInfo);
		GameClient.getInstance().updateMe(result.me);
	}
	
	private void showLotteryGotItem(Item item) {
		GameClient.showItemDetails(this, item, "彩票开奖结果");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Task task = tasksAdapter.getItem(position);
		if (task != null) {
			showTaskDetails(task);
		}
	}

	private void showTaskDetails(Task task) {
		CustomDialog.Builder dialog = new CustomDialog.Builder(this);
		dialog.setTitle("任务 " + task.name);
		dialog.setMessage("任务描述：" + task.desc + "\n\n任务奖励：" + task.reward_desc());
		dialog.setNegativeButton("关闭", null);
		UIHelper.showAlert(dialog);		
	}

	/**
	 * Does nothing unless the task tab is current. If the fetch is cancelled, the cached list is
	 * replaced with null. On success the new list is stored and the status-changed flag is
	 * cleared.
	 */
	@Override
	public void refresh() {		
		if (tabHost.getCurrentTabTag().equals(TAB_TASK)) {
			refreshingTask = new ProgressAsyncTask<Void, Void, List<Task>>(this, "正在载入任务...", false) {
				@Override
				protected List<Task> doInBackground(Void... params) {
					WeiDota weidota = WeiDota.getInstance(getContext());
					List<Task> taskList = null;
					try {
						taskList = weidota.list_tasks();
					} catch (WeiDotaException e) {
						cancel(e, false);
					}
					return taskList;
				}
	
				@Override
				protected void onCancelled() {
					super.onCancelled();
					TaskActivity.this.tasksAdapter.update(null);
				}
	
				@Override
				protected void onPostExecute(List<Task> tasks) {
					super.onPostExecute(tasks);
					TaskActivity.this.tasksAdapter.update(tasks);
					GlobalValue.setTaskStatusChanged(false);
				}
			};
			refreshingTask.execute();
		}
	}

	/**
	 * True only while the most recent refresh task exists and reports itself as running.
	 */
	@Override
	public boolean refreshing() {
		return refreshingTask != null && refreshingTask.isRunning(); 
	}
	
	/**
	 * The button stays disabled while the request runs and is enabled again on either the cancel
	 * path or the success path. The status flag is set before the refresh attempt. If a refresh is
	 * already running, no new one starts and the flag stays set, so the next onStart reloads the
	 * list.
	 */
	private void finishTask(final Task task, final Button button) {
		button.setEnabled(false);
		new ProgressAsyncTask<String, Void, Void>(this, "正在领奖，请稍等...", false) {
			@Override
			protected Void doInBackground(String... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				try {
					weidota.player_finish_task(task.name);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return null;
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				button.setEnabled(true);
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				button.setEnabled(true);
				GlobalValue.setTaskStatusChanged(true);
				if (!TaskActivity.this.refreshing())
					TaskActivity.this.refresh();
			}
		}.execute();		
	}
	
	/**
	 * Follows the same pattern as finishTask, but calls player_accept_task. The button is disabled
	 * during the request, re-enabled when it ends, and the status flag is set before a refresh
	 * attempt.
	 */
	private void acceptTask(final Task task, final Button button) {
		button.setEnabled(false);
		new ProgressAsyncTask<String, Void, Void>(this, "正在接受任务，请稍等...", false) {
			@Override
			protected Void doInBackground(String... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				try {
					weidota.player_accept_task(task.name);
				} catch (WeiDotaException e) {
					cancel(e, false);
				}
				return null;
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				button.setEnabled(true);
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				button.setEnabled(true);
				GlobalValue.setTaskStatusChanged(true);
				if (!TaskActivity.this.refreshing())
					TaskActivity.this.refresh();
			}
		}.execute();		
	}
	
	/**
	 * 任务列表显示部分
	 * 
	 */
	private Spinner filterSpinner;
	/**
	 * The two named constants are compile-time constants, so they can be referenced here ahead of
	 * their declarations. Positions 0 to 3 map to show all, completed, uncompleted and smart.
	 */
	private static final List<String> TASK_FILTERS = Arrays.asList(TaskActivity.TASK_FILTERS_SHOW_ALL, "显示已完成", "显示未完成", TaskActivity.TASK_FILTERS_SMART);	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Checks that pos is a valid index into TASK_FILTERS before calling get, and shows a toast
		// for any other position.
		if (pos < TASK_FILTERS.size()) {
			String taskFilter = TASK_FILTERS.get(pos);
			setTaskFilter(taskFilter);
		} else {
			UIHelper.showToast(this, "Invalid position: " + pos);
		}
	}

	/**
	 * A null filter, which comes from onNothingSelected, means show all. The name is saved to
	 * GameCache, the adapter's filtered list is reset, and the name is shown as a toast.
	 */
	private void setTaskFilter(String taskFilter) {
		if (taskFilter == null) 
			taskFilter = TASK_FILTERS_SHOW_ALL;
		GameCache.instance().set(SV_TASK_FILTER, taskFilter);
		tasksAdapter.setFilter(taskFilter);
		UIHelper.showToast(this, taskFilter);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		setTaskFilter(null);		
	}

	static final String TASK_FILTERS_SHOW_ALL = "显示全部";
	static final String TASK_FILTERS_SMART = "智能显示";
	
	/**
	 * Adapter over the cached task list. filteredTasks is built lazily by getItems and rebuilt
	 * only after update with a non-null list or after setFilter.
	 */
	class TaskItemAdapter extends ItemAdapter<Task> {

		/**
		 * The cache key is this prefix plus the player id, so a pid of 42 gives "TASKS42". Each
		 * player's list is kept apart this way.
		 */
		public static final String NV_TASKS = "TASKS";
		
		private List<Task> filteredTasks = null;
		private String filter;
		
		public TaskItemAdapter() {
			super(TaskActivity.this, R.layout.task_item);
			filter = null;
		}

		@Override
		public List<Task> getItems() {
			WeiDota weidota = WeiDota.getInstance(TaskActivity.this);
			
			boolean showClosed, showOpen, showHighLv, alwaysShowUrl, showNextHighLv;
			// Flags for each filter: show all and any unknown filter show everything. Completed
			// shows only closed tasks, and uncompleted shows only open ones. Smart hides closed
			// tasks and tasks above the player's level, but always keeps URL tasks and keeps one
			// band of higher-level tasks.
			if (TASK_FILTERS_SHOW_ALL.equals(filter)) {
				showClosed = showOpen = showHighLv = true;
				alwaysShowUrl = showNextHighLv = false;
			} else if ("显示已完成".equals(filter)) {
				showClosed = true;
				showOpen = false;
				showHighLv = true;
				alwaysShowUrl = showNextHighLv = false;
			} else if ("显示未完成".equals(filter)) {
				showClosed = false;
				showOpen = true;
				showHighLv = true;
				alwaysShowUrl = showNextHighLv = false;
			} else if (TASK_FILTERS_SMART.equals(filter)) {
				showClosed = false;
				showOpen = true;
				showHighLv = false;
				alwaysShowUrl = showNextHighLv = true;
			} else {
				showClosed = showOpen = showHighLv = true;		
				alwaysShowUrl = showNextHighLv = false;
			}
			
				
			Player me = GameClient.me();
			
			// A cached filtered list is returned as is. If nothing is cached for this player, the
			// result stays null.
			if (filteredTasks == null) {
				List<Task> tasks = (List<Task>)GameCache.instance().get(NV_TASKS + weidota.getPid(), List.class);
				int nextHighLv = -1;
				if (tasks != null) {
					filteredTasks = new Vector<Task>(tasks.size());
					for (Task task : tasks) {
						// When alwaysShowUrl is set, a URL task is kept whatever its closed state
						// or level.
						if (task.isUrlTask() && alwaysShowUrl) {
							filteredTasks.add(task);
						} else {
							if (task.closed()) {
								if (showClosed)
									filteredTasks.add(task);
							} else if (showOpen) {
								// If no player is loaded, every open task counts as within reach.
								if (me == null || task.minlv <= me.lv) {
									filteredTasks.add(task);
								} else {
									if (showHighLv) {
										filteredTasks.add(task);
									} else if (showNextHighLv) {
										// only the lowest level above the player's is shown
										if (nextHighLv == -1) 
											nextHighLv = task.minlv;
										// nextHighLv takes the minlv of the first above-level open
										// task in list order, and only tasks with that same minlv
										// are kept. Example: player lv 10 and open tasks with
										// minlv 5, 12, 12, 15 in that order give 5, 12, 12.
										if (task.minlv == nextHighLv) 
											filteredTasks.add(task);
									}
								}
							}
						}
					}
				}				
			}
			
			return filteredTasks;
		}

		@Override
		public void drawItem(final Task task, View view, ViewGroup parent) {
			Player me = GameClient.me();
			ViewGroup taskView = (ViewGroup)view;
			((IconView)taskView.findViewById(R.id.TaskItemIcon)).setIcon(task.icon());
			((TextView)taskView.findViewById(R.id.TaskItemName)).setText(task.name);
			((TextView)taskView.findViewById(R.id.TaskItemMinLv)).setText("Lv" + task.minlv);
			((TextView)taskView.findViewById(R.id.TaskItemMinLv)).setTextColor(me != null && me.lv >= task.minlv ? Color.GREEN : Color.RED);
			((TextView)taskView.findViewById(R.id.TaskItemDesc)).setText(task.desc);
			((TextView)taskView.findViewById(R.id.TaskItemReward)).setText("完成奖励：" + task.reward_desc());
			// The text and colour of the action button follow the task state: not accepted,
			// closed, finished (ready to claim), or in progress.
			Button actionButton = (Button)taskView.findViewById(R.id.TaskItemActionButton);
			
			Button openUrlButton = (Button)taskView.findViewById(R.id.TaskItemOpenUrlButton);
			// The open-link button is visible only for accepted URL tasks, and the click handler
			// is set only when the button is visible.
			openUrlButton.setVisibility(task.isUrlTask() && task.accepted() ? View.VISIBLE : View.GONE);
			if (openUrlButton.getVisibility() == View.VISIBLE) {
				openUrlButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TaskActivity.this.openUrl(task);
					}					
				});
			}
			
			if (!task.accepted()) {
				actionButton.setText("接受");
				// Accepting is enabled only when a player is loaded and their level is at least
				// minlv.
				actionButton.setEnabled(me != null && me.lv >= task.minlv);
				actionButton.setTextColor(actionButton.isEnabled() ? UIHelper.DKGREEN : Color.DKGRAY);
			} else if (task.closed()) {
				actionButton.setText("完结");
				actionButton.setTextColor(Color.DKGRAY);
				actionButton.setEnabled(false);
			} else if (task.finished()) {
				actionButton.setText("领奖");
				actionButton.setEnabled(true);
				actionButton.setTextColor(UIHelper.DKGOLD);
			} else {
				// Progress is shown as finished count over required count, for example fnumber 3
				// and number 5 give "3/5".
				actionButton.setText(String.format("%d/%d", task.fnumber, task.number));
				actionButton.setEnabled(false);					
				actionButton.setTextColor(Color.RED);
			}
			// At click time the handler checks the task state again and picks accept, claim, or a
			// toast for a closed or unfinished task.
			actionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Button.class.isInstance(view)) {
						Button button = (Button)view;
						if (!task.accepted()) {
							TaskActivity.this.acceptTask(task, button);
						} else if (task.closed()){
							UIHelper.showToast(TaskActivity.this, "这个任务已经完成并领取了奖励。");
						} else if (task.finished()) { 
							TaskActivity.this.finishTask(task, button);
						} else {
							UIHelper.showToast(TaskActivity.this, "革命尚未成功，同志仍需努力！");
						}
					} else {
						TaskActivity.this.showTaskDetails(task);
					}
				}
			});
			
			// The children are made non-focusable so that the row itself still receives the list
			// item click that opens the details dialog.
			for (int i=0; i<taskView.getChildCount(); i++) {
				taskView.getChildAt(i).setFocusable(false);
			}
		}
		
		/**
		 * The list, null included, is written to the player's cache entry first. A null list only
		 * invalidates the view. A real list also drops filteredTasks, so the next getItems applies
		 * the current filter to it.
		 */
		public void update(List<Task> tasks) {
			WeiDota weidota = WeiDota.getInstance(TaskActivity.this);
			GameCache.instance().set(NV_TASKS + weidota.getPid(), tasks);
			if (tasks == null) {
				notifyDataSetInvalidated();
			} else {
				filteredTasks = null;
				notifyDataSetChanged();
			}
		}
		
		/**
		 * A new filter discards the filtered copy, so the next draw rebuilds it from the cached
		 * list.
		 */
		public void setFilter(String filter) {
			this.filter = filter;
			this.filteredTasks = null;
			notifyDataSetChanged();
		}
	}
	
}
