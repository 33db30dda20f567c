/*
 * Wires three offer-wall SDKs behind OffersWrapper and forwards points the user earns to the game
 * server, then stores the server's new total on the cached player. init sets up YoumiOffersManager
 * and DevInstance, and moves any score already held by DevInstance to the server through
 * consumeScore. openOffers picks a wall by id: 1 is YoumiOffersManager, 2 is DevInstance, anything
 * else is OManager. The OManager path chains checkPoints, then consumePoints, then consumeScore,
 * and passes the amount between callbacks in the duoMengConsume field.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.android.vip.feng.ui.DevInstance;
import cn.android.vip.feng.ui.info.DevOnlyInfo;
import cn.android.vip.feng.ui.utils.DevListener;
import cn.domob.data.OErrorInfo;
import cn.domob.data.OManager;

import com.fensabex.util.MyUtil;
import com.fensabex.util.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.youmi.android.appoffers.CheckStatusNotifier;
import net.youmi.android.appoffers.EarnedPointsNotifier;
import net.youmi.android.appoffers.EarnedPointsOrder;
import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

class YoumiOffers extends OffersWrapper implements DevListener{

	/**
	 * Replaced on each openOffers call whose id is neither 1 nor 2; the callbacks reach it through
	 * this field.
	 */
	private OManager mDomobOfferWallManager = null;
	private String PublisherId = "YOUR_DOMOB_PUBLISHER_ID"; 
	
	@Override
	public void init(Context context, String pid) {
		YoumiOffersManager.init(context, GlobalValue.getYoumiAppId(context),
				GlobalValue.getYoumiAppSecret(context));

		// The player id is passed as the user id, so orders delivered later carry the player they
		// belong to.
		YoumiPointsManager.setUserID(pid);
		
		DevInstance geInstance = DevInstance.getInstance();
		geInstance.initialize(context, "YOUR_MUMAYI_APP_KEY",
				"mumayi");
		geInstance.setDownProgressStyle(0);// 设置显示风格
		geInstance.setOnDevListener(this);// 注册监听器
		geInstance.setNotificationIcon(R.drawable.icon);// 显示在通知栏中的图标
		geInstance.setOpenIntegralWall(true);// 设置是否打开积分墙
		geInstance.setScoreRemind(true);// 积分不足提示
		geInstance.openFunsByAnyClick(false);// 非积分墙积分区域点击可出积分墙
		geInstance.setSocreUnit("积分");// 设置积分单位
		geInstance.setScoreParam(1f);
		geInstance.setDefalutScore(0);

		// 检测当前积分
		int currentScore = geInstance.getScore();
		// 用户处理默认积分
		if (currentScore > 0) {
			// 扣除消费
			geInstance.addScore(-currentScore);
			// 把积分提交到游戏服务器
			consumeScore(context, currentScore,"木蚂蚁积分");
		}
	}

	/**
	 * 消费积分
	 */
	private void consumeScore(Context context,int score,String desc)
	{
		// The order key is the current time as MMddHHmmss (10 characters) plus a random int, cut
		// to 15 characters; for example "0102030405" plus "123456789" gives "010203040512345".
		try {
			SimpleDateFormat formatter = new SimpleDateFormat ("MMddHHmmss");     
			Date curDate = new Date();     
			String strKey = formatter.format(curDate);
			Random r=new Random();
			strKey += r.nextInt();
			strKey = strKey.substring(0, 15);
			WeiDota weidota = WeiDota.getInstance(context);
			// The channel 10070 and status 1 are fixed here, and the description is desc followed
			// by the score. The server's returned total replaces the cached player's score.
			int total_score = weidota.submit_earned_points_order(strKey, 10070, weidota.getPid(), 1,desc +score,score,MyUtil.time());
			UIHelper.showToast(context, "恭喜你获得了"+score+"点积分！", Toast.LENGTH_LONG);
			WeiDota.Player me=GameClient.me();
			if(me!=null){
				me.score=total_score;
				GameClient.getInstance().updateMe(me);
			}
		} catch (WeiDota.WeiDotaException e) {
			// On failure only a toast is shown, and the cached score is left unchanged.
			UIHelper.showToast(context, "提交积分失败："+e.getLocalizedMessage(), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void openOffers(final Context context,int id) {
		if(id==1){
			YoumiOffersManager.showOffers(context,
					0,
					new EarnedPointsNotifier() {
						
						@Override
						public void onEarnedPoints(Context context, List points) {
							try {
								// A null list only shows a hint toast; nothing is submitted.
								if(points==null)
									UIHelper.showToast(context,"下载体验后可能要过会儿才能获得积分...\n注意只有第一次下载才有积分。", Toast.LENGTH_LONG);
								else for (int i = 0; i < points.size(); i++) {
								// Each order is submitted on its own. A server error on one order
								// only shows a toast and the loop moves on, but any other
								// exception ends the loop for the remaining orders.
								EarnedPointsOrder epo = (EarnedPointsOrder) points.get(i);
								try {
									int total_score = handleEarnedPointsOrder(context, epo);
									UIHelper.showToast(context, "恭喜你获得了"+epo.getPoints()+"点积分！"+epo.getMessage(), Toast.LENGTH_LONG);
									WeiDota.Player me=GameClient.me();
									if(me!=null){
										me.score=total_score;
										GameClient.getInstance().updateMe(me);
									}
								} catch (WeiDota.WeiDotaException e) {
									UIHelper.showToast(context, "提交积分失败："+e.getLocalizedMessage(), Toast.LENGTH_LONG);
								}
							}
							} catch (Exception e) {
								System.err.println("Error executing onEarnedPoints: " + e.getMessage());
								e.printStackTrace();
							}
						}
					});
		} else if(id==2){
			DevInstance.loadFuns();
			DevInstance.getInstance().setListSkin("blue");
		} else{
			//offer wall
			mDomobOfferWallManager = new OManager(context, PublisherId, "");
			// The amount still unconsumed is point minus consumed: 120 earned and 100 already
			// consumed leaves 20. It is kept in duoMengConsume for the consume callback and
			// consumed only when it is positive.
			mDomobOfferWallManager.setCheckPointsListener(new OManager.CheckPointsListener() {
				
				@Override
				public void onCheckPointsSucess(int point, int consumed) {
					//点数剩余
					duoMengConsume = point - consumed;
					if(duoMengConsume > 0)
						mDomobOfferWallManager.consumePoints(point- consumed);
				}
				
				@Override
				public void onCheckPointsFailed(
						OErrorInfo mDomobOfferWallErrorInfo) {
					
				}
			});
			mDomobOfferWallManager.setConsumeListener(new OManager.ConsumeListener() {
				
				@Override
				public void onConsumeSucess(int point, int consumed,
						OManager.ConsumeStatus cs) {
					switch (cs) {
					// The game is credited with duoMengConsume, the amount worked out in the check
					// callback, rather than with this callback's own arguments.
					case SUCCEED:
						//增加积分
						consumeScore(context, duoMengConsume, "多盟积分");
						UIHelper.showToast(context,"消费成功:总积分："+point+"总消费积分："+consumed);
						break;
					case OUT_OF_POINT:
						//积分不足
						UIHelper.showToast(context,"总积分不足，消费失败："+"总积分："+point+"总消费积分："+consumed);
						break;
					case ORDER_REPEAT:
						//订单号重复使用
						UIHelper.showToast(context,"订单号重复，消费失败："+"总积分："+point+"总消费积分："+consumed);
						break;
					default:
						UIHelper.showToast(context,"未知错误");
						break;
					}
				}
				
				@Override
				public void onConsumeFailed(OErrorInfo mDomobOfferWallErrorInfo) {
					UIHelper.showToast(context, mDomobOfferWallErrorInfo.toString());
				}
			});
			// Both listeners are registered before this call, and consumePoints is issued from
			// inside the check callback.
			mDomobOfferWallManager.checkPoints();
			mDomobOfferWallManager.setAddWallListener(new OManager.AddWallListener() {
				@Override
				public void onAddWallSucess() {
					// do nothing
				}

				@Override
				public void onAddWallFailed(OErrorInfo mDomobOfferWallErrorInfo) {
					
				}
				
				@Override
				public void onAddWallClose() {
					// do nothing
				}
			});
			mDomobOfferWallManager.loadOfferWall();// 启动积分墙
		}
	}
	
	/**
	 * Forwards every field of the order to the server unchanged and returns the player's new total
	 * score.
	 */
	protected int handleEarnedPointsOrder(Context context,EarnedPointsOrder epo) throws WeiDota.WeiDotaException {
		
		WeiDota weidota = WeiDota.getInstance(context);
		int total_score = weidota.submit_earned_points_order(
				epo.getOrderId(), epo.getChannelId(), epo.getUserId(),
				epo.getStatus(), epo.getMessage(), epo.getPoints(),
				epo.getTime());
		return total_score;
	}
	@Override
	public void checkStatus(final Context context) {
		YoumiOffersManager.checkStatus(context, new CheckStatusNotifier() {
			@Override
			public void onCheckStatusResponse(Context context, boolean isAppInvalid,boolean isInTestMode, boolean isDeviceInvalid) {
				// Each flag is checked on its own, so several toasts can appear from one response.
				if (isAppInvalid) {
					UIHelper.showToast(context,"您的游戏里无法使用积分墙，您将无法获得积分！");
				}
				if (isInTestMode) {
					UIHelper.showToast(context,"积分墙处于测试模式！");
				}
				if (isDeviceInvalid) {
					UIHelper.showToast(context,"您的手机设备里无法使用积分墙获得积分，您将无法获得木头。");
				}
			}

			@Override
			public void onCheckStatusConnectionFailed(Context failedContext) {
				UIHelper.showToast(context,"连接积分墙服务器失败");
			}
		});

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DevInstance.getInstance().finalize(this);
	}

	@Override
	public void onDumutipleInfo(List infos) {
		
	}

	@Override
	public void onSingleInfo(DevOnlyInfo info) {
		
	}

	@Override
	public void onDevFailed(String errorInfo) {
		
	}

	@Override
	public void onDevSucceed(int eggs) {
        // Only logs the amount; no score is submitted from this callback.
        Log.d("测试", "获取积分:" + eggs);
	}

	/**
	 * Written by the check callback and read by the consume callback; it stays 0 until a check
	 * succeeds.
	 */
	private int duoMengConsume = 0;
}
