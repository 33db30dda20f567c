/*
 * Runs the lottery screen. On start it loads the player's lottery info and shows either the number
 * of free draws left or the price. Tapping the ticket button buys a draw: the item won is shown,
 * the tip is refreshed from the returned info and the cached player in GameClient is replaced.
 * Both requests run in ProgressAsyncTask subclasses that call cancel with the WeiDotaException on
 * failure and return null.
 */
package com.fensabex.weidotaclient;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.weidotaclient.WeiDota.BuyLotteryResult;
import com.fensabex.weidotaclient.WeiDota.Item;
import com.fensabex.weidotaclient.WeiDota.PlayerLotteryInfo;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;

public class LotteryActivity extends GameActivity implements View.OnClickListener{
	
	private HeadbarManager headbarManager;
	
	private TextView tvLotteryIntroduction;
	private TextView tvLotteryTip;
	
	private Button btnGoToShop;
	private Button btnReturnMain;
	private ImageButton btnGetLottery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lottery);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("彩票");
		headbarManager.setSubTitle("今天你让座了吗？");
		
		tvLotteryIntroduction = (TextView) findViewById(R.id.LotteryIntroduction);
		tvLotteryIntroduction.setText(
				"购买彩票有一定概率获得一个物品，有些物品连商店里都购买不到哦。"+
				"另外，每个玩家每天有几次机会领取免费彩票！"+
				"彩票有风险，入市需谨慎。脸不行别骂GM。" );
		tvLotteryIntroduction.setTextColor(Color.LTGRAY);
		
		tvLotteryTip = (TextView) findViewById(R.id.LotteryTip);
		tvLotteryTip.setText("点击获得彩票");
		
		btnGoToShop = (Button) findViewById(R.id.LotteryGoToShop);
		btnGoToShop.setOnClickListener(this);
		btnReturnMain = (Button) findViewById(R.id.LotteryReturnMain);
		btnReturnMain.setOnClickListener(this);
		btnGetLottery = (ImageButton) findViewById(R.id.GetLotteryButton);
		btnGetLottery.setOnClickListener(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Loads only when GameClient holds a player and the activity is not already finishing.
		if (GameClient.me() != null && !isFinishing()) {
			queryPlayerLotteryInfo();
		}
	}
	private void queryPlayerLotteryInfo() {
		new ProgressAsyncTask<Void, Void, PlayerLotteryInfo>(this, "正在载入玩家信息，请稍等...", false) {

			@Override
			protected PlayerLotteryInfo doInBackground(Void... arg0) {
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
				showPlayerLotteryInfo(li);
			}
		}.execute();
	}
	
	/**
	 * A positive free count shows it in green; otherwise the price shows in red. For example, free
	 * 2 reads "2 free draws left", while free 0 shows the price.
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
	/**
	 * The purchase result carries the item won, the updated lottery info and the updated player,
	 * and showBuyLotteryResult uses all three.
	 */
	private void buyLottery() {
		new ProgressAsyncTask<Void, Void, BuyLotteryResult>(this, "彩票即将揭开，强烈期待中...", false) {

			@Override
			protected BuyLotteryResult doInBackground(Void... params) {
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
				showBuyLotteryResult(result);
			}
		}.execute();
	}
	/**
	 * Shows the item dialog first, then refreshes the tip from the new info, then stores the
	 * returned player in GameClient.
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.GetLotteryButton:
			buyLottery();
			break;
		case R.id.LotteryGoToShop:
			GameClient.openShop(LotteryActivity.this);
			break;
		case R.id.LotteryReturnMain:
			finish();
			break;
		}
	}
}
