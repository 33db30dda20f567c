/*
 * Screen for binding the account to this phone and switching two account-protection options.
 * onStart fetches the bind status unless a fetch is already running. Each user action runs a
 * ProgressAsyncTask: its background step calls WeiDota, and its onPostExecute redraws the screen
 * through uiSetBindStatus and uiSetAccountProtection. currentAccountProtection holds the last mask
 * drawn, and declining a confirmation or a cancelled change puts the toggles back to it.
 */
package com.fensabex.weidotaclient;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;

public class BindPhoneActivity extends GameActivity implements View.OnClickListener,Refreshable,CompoundButton.OnCheckedChangeListener {

	/**
	 * The toggles get click listeners, so onClick drives the protection changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_phone_act);
		headbarManager = new HeadbarManager(this);
		headbarManager.setTitle("手机绑定设置");
		headbarManager.setSubTitle("为了账户安全，请绑定帐号到常用手机！");
		((TextView) findViewById(R.id.BindPhoneNotes)).setText(getBindNotes());
		((TextView) findViewById(R.id.BindPhoneNotes)).setTextColor(Color.RED);
		((Button) findViewById(R.id.BindPhoneBindThisPhone)).setTextColor(Color.BLUE);
		((Button) findViewById(R.id.BindPhoneReleaseBind)).setTextColor(Color.RED);
		((Button) findViewById(R.id.BindPhoneExitButton)).setOnClickListener(this);
		findViewById(R.id.BindPhoneBindThisPhone).setOnClickListener(this);
		findViewById(R.id.BindPhoneReleaseBind).setOnClickListener(this);
		toggleAccountProtection = (ToggleButton)findViewById(R.id.BindPhoneToggleAccountProtection);
		toggleSingleLogin = (ToggleButton)findViewById(R.id.BindPhoneToggleSingleLogin);
		toggleAccountProtection.setOnClickListener(this);
		toggleSingleLogin.setOnClickListener(this);
		// Starts as unbound, with protection off and the toggles disabled, until refresh draws the
		// real status.
		uiSetBindStatus(false,false);
		uiSetAccountProtection(0);
	}

	/**
	 * The bind button shows only when unbound, and the release button only when bound. The release
	 * button and both toggles are enabled only when bound to this phone. Example: bound to another
	 * phone gives a grey status, a visible but disabled release button and disabled toggles.
	 */
	private void uiSetBindStatus(boolean binded, boolean thisPhone) {
		((TextView) findViewById(R.id.BindPhoneCurrentAccountStatus)).setText(
				binded ? (
						thisPhone ? "已绑定到该手机" : "已绑定到其他手机"
				) : "未绑定"
				);
		((TextView) findViewById(R.id.BindPhoneCurrentAccountStatus))
		.setTextColor(
				binded&&thisPhone ? Color.GREEN : Color.GRAY
		);
		findViewById(R.id.BindPhoneBindThisPhone).setVisibility(binded ? View.GONE : View.VISIBLE);
		findViewById(R.id.BindPhoneReleaseBind).setVisibility(binded ? View.VISIBLE : View.GONE);
		findViewById(R.id.BindPhoneReleaseBind).setEnabled(thisPhone);
		toggleAccountProtection.setEnabled(binded&&thisPhone);
		toggleSingleLogin.setEnabled(binded&&thisPhone);
	}
	// bit 1: critical action protection, bit 2: single login
	private void uiSetAccountProtection(int accprot) {
		// Stored first so the cancel paths can restore it. Example: 3 checks both toggles, and 2
		// checks only single login.
		currentAccountProtection=accprot;
		toggleAccountProtection.setChecked((accprot&1)!=0);
		toggleSingleLogin.setChecked((accprot&2)!=0);
	}
	private HeadbarManager headbarManager;
	private ToggleButton toggleAccountProtection;
	private ToggleButton toggleSingleLogin;
	/**
	 * Last protection mask drawn on the toggles; the bits are as noted on uiSetAccountProtection.
	 */
	private int currentAccountProtection;
	private String getBindNotes() {
		return "绑定须知（重要）：\n"
				+"【注意】双卡双待手机请不要使用绑定功能，很有可能出问题。\n"
		+"绑定帐号到手机后，玩家可以使用绑定的手机进行重置帐号密码等操作。\n"
		+"手机绑定后，只能由被绑定的手机一定时间以后来解除绑定。\n"
		+"请使用自己的常用手机作为帐号的绑定手机。\n"
		+"每个帐号只能绑定到一个手机！";
	}
	/**
	 * A ToggleButton flips its checked state before its click listener runs, so isChecked() gives
	 * the state the user asked for.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BindPhoneBindThisPhone:bindToThisPhone();break;
		case R.id.BindPhoneReleaseBind:releaseBind();break;
		case R.id.BindPhoneToggleAccountProtection:
			toggleCriticalProtection(toggleAccountProtection.isChecked());
			break;
		case R.id.BindPhoneToggleSingleLogin:
			toggleSingleLogin(toggleSingleLogin.isChecked());
			break;
		case R.id.BindPhoneExitButton:finish();
		}

	}
	/**
	 * Only the confirming button starts the release task. Afterwards the screen is drawn as
	 * unbound with no protection.
	 */
	private void releaseBind() {
		CustomDialog.confirm(this,"确定要解除绑定吗？","解除绑定将使你的帐号非常不安全！",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				new ProgressAsyncTask<Void, Void, Void>(BindPhoneActivity.this,"正在解除绑定...",false){

					@Override
					protected Void doInBackground(Void... params) {
						WeiDota weidota = WeiDota.getInstance(getContext());
						try {
							weidota.player_release_bind();
						} catch (WeiDota.WeiDotaException e) {
							// A server error is passed to ProgressAsyncTask's cancel(e,false)
							// rather than thrown from the background thread.
							cancel(e,false);
						}
						return null;
					}


					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						uiSetBindStatus(false,false);
						uiSetAccountProtection(0);
					}
					
				}.execute();

			}
		}, null);
	}
	private void bindToThisPhone() {
		new ProgressAsyncTask<Void, Void, Void>(BindPhoneActivity.this,"正在绑定...",false){

			@Override
			protected Void doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				try {
					weidota.player_bind_phone();
				} catch (WeiDota.WeiDotaException e) {
					cancel(e,false);
				}
				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				uiSetBindStatus(true,true);
				uiSetAccountProtection(0);
			}
			
		}.execute();
	}
	/**
	 * Kept so refreshing() can tell whether a status fetch is still in flight.
	 */
	private ProgressAsyncTask<Void,Void,WeiDota.BindStatus> refreshTask;
	@Override
	protected void onStart() {
		super.onStart();
		// Avoids a second concurrent fetch when the screen restarts while one is still running.
		if(!refreshing()){
			refresh();
		}
	}
	@Override
	public synchronized void refresh() {
		refreshTask=new ProgressAsyncTask<Void, Void, WeiDota.BindStatus>(this,"正在获取绑定状态...",false){

			@Override
			protected WeiDota.BindStatus doInBackground(Void... params) {
				WeiDota weidota = WeiDota.getInstance(getContext());
				WeiDota.BindStatus bs=null;
				try {
					bs = weidota.player_get_bind_status();
				} catch (WeiDota.WeiDotaException e) {
					cancel(e,false);
				}
				return bs;
			}
			@Override
			protected void onPostExecute(WeiDota.BindStatus result) {
				super.onPostExecute(result);
				// Any value outside 0 to 2 falls back to the unbound view.
				int status = result.status;
				// 0: not bound, 1: bound to this phone, 2: bound to another phone
				if(status==0){
					uiSetBindStatus(false,false);
				}else if(status==1){
					uiSetBindStatus(true,true);
				}else if(status==2){
					uiSetBindStatus(true,false);
				}else{
					uiSetBindStatus(false,false);
				}
				uiSetAccountProtection(result.accprot);	
			}
		};
		refreshTask.execute();

	}
	@Override
	public synchronized boolean refreshing() {
		return refreshTask!=null&&refreshTask.isRunning();
	}
	/**
	 * Routes checked-state changes to the same handlers that toggle clicks use.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.BindPhoneToggleAccountProtection:
			toggleCriticalProtection(isChecked);
			break;
		case R.id.BindPhoneToggleSingleLogin:
			toggleSingleLogin(isChecked);
			break;
		}
		
	}
	/**
	 * Enabling asks for confirmation, and the negative button redraws from
	 * currentAccountProtection to undo the toggle's own flip. Disabling goes straight to the
	 * server. Option 0 here maps to bit 1 of the mask.
	 */
	private void toggleCriticalProtection(final boolean enable) {
		if(enable){
			CustomDialog.confirm(this,
					"确定要"+(enable?"开启":"关闭")+"关键操作保护",
					"开启关键操作保护之后" +
							"，只有绑定的特权手机才能进行诸如购买、出售、彩票等关键操作。",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							toggleAccountProtection(0,enable);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							uiSetAccountProtection(currentAccountProtection);
						}
					});
		}else{
			toggleAccountProtection(0, enable);	
		}
	}
	/**
	 * Same flow as toggleCriticalProtection, with option 1 for the single-login setting held in
	 * bit 2.
	 */
	private void toggleSingleLogin(final boolean enable) {
		if(enable){
			CustomDialog.confirm(this,
					"确定要"+(enable?"开启":"关闭")+"登录限制",
					"开启登录限制之后" +
							"，只有绑定的特权手机才能进行登录该帐号，其他手机无法登录。",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							toggleAccountProtection(1,enable);
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							uiSetAccountProtection(currentAccountProtection);
						}
					});
		}else{
			toggleAccountProtection(1,enable);
		}
	}
	/**
	 * onPostExecute redraws from the mask returned by player_set_account_protection, so the
	 * toggles follow that result rather than the click. onCancelled restores
	 * currentAccountProtection, so a failed change leaves the last known mask showing.
	 */
	private void toggleAccountProtection(final int option, final boolean enable) {
		new ProgressAsyncTask<Void, Void, Integer>(this,"正在修改配置...",false){
			@Override
			protected Integer doInBackground(Void... params) {
				WeiDota weidota=WeiDota.getInstance(getContext());
				int accprot=0;
				try {
					accprot = weidota.player_set_account_protection(option, enable);
				} catch (WeiDota.WeiDotaException e) {
					cancel(e,false);
				}
				return accprot;
			}
			@Override
			protected void onPostExecute(Integer accprot) {
				super.onPostExecute(accprot);
				uiSetAccountProtection(accprot);
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				uiSetAccountProtection(currentAccountProtection);
			}
		}.execute();
	}

}
