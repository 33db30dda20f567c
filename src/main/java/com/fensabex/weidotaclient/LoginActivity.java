/*
 * Runs the login screen: the user picks a game server, the hero name and password saved for that
 * server are filled in, and the user logs in either by hero name or through Weibo OAuth, which
 * leads to the main screen or to hero creation. The chosen server lives in GameClient and in the
 * WeiDota singleton's SERVER field. Saved credentials are keyed by server name plus a fixed
 * suffix, so loads and saves only match while the same server is current. Network calls run in
 * ProgressAsyncTask subclasses that call cancel with the WeiDotaException on failure, and onStart
 * may log in automatically based on the stored login type.
 */
package com.fensabex.weidotaclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.SavedValues;
import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.ChooseOneDialog.ChooseOneDialogListener;
import com.fensabex.weidotaclient.WeiDota.GameServerInfo;
import com.fensabex.weidotaclient.WeiDota.HistoryUserInfo;
import com.fensabex.weidotaclient.WeiDota.WeiDotaException;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Token;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.util.List;
import java.util.Vector;

public class LoginActivity extends GameActivity implements 
		 View.OnClickListener, GameActivity.NoNeedLogin{
   
	/**
	 * Key suffix placed after the current server name, so each server keeps its own saved hero;
	 * for example, server "S1" stores the name under "S1LoginActivity.HeroName".
	 */
	public static final String SV_LOGIN_HERO_NAME = "LoginActivity.HeroName";
	public static final String SV_LOGIN_HERO_PASS = "LoginActivity.HeroPass";
	private static final String CONSUMER_KEY = "YOUR_WEIBO_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_WEIBO_CONSUMER_SECRET";
	static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://WeiDotaClientLoginCallbackActivity";

	/**
	 * Helper built around this activity; the login callbacks use it for toasts, alerts and
	 * starting activities.
	 */
	ActivityUtil au = new ActivityUtil(this);

	private TextView serverNameTextView;
	public TextView mToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.btnLoginByHeroName).setOnClickListener(this);
		findViewById(R.id.btnLoginCreateNewHero).setOnClickListener(this);
		findViewById(R.id.LoginResetPassword).setOnClickListener(this);
		findViewById(R.id.LoginReloadGameServers).setOnClickListener(this);
		findViewById(R.id.ChooseHistoryUsers).setOnClickListener(this);
		
		// The server field is an EditText made non-focusable so it cannot be typed into, and
		// tapping it opens reChooseGameServer through onClick.
		serverNameTextView = (EditText) findViewById(R.id.LoginServerName);
		serverNameTextView.setFocusable(false);
		serverNameTextView.setOnClickListener(this);
	} 

	@Override
	protected void onStart() {
		super.onStart();
		// An APP_GUIDE value of 0 sends the user to AppGuide and finishes this activity, so none
		// of the login setup below runs.
		int appGuide = SavedValues.instance().getInt("APP_GUIDE");
		if (appGuide == 0) {
            Intent in = new Intent();
            in.setClass(this, AppGuide.class);
			startActivity(in);
			finish();
		}  else {
			// Every start copies the current server from GameClient into the field and into
			// WeiDota.SERVER, so later requests go to that server, then loads the credentials
			// saved under its name.
			GameServerInfo gs = GameClient.getInstance().getGameServer();
			serverNameTextView.setText(gs.name);
			WeiDota.getInstance(this).SERVER = gs.url;
			UIHelper.showToast(this, "当前服务器：" + gs.name);
			((EditText) findViewById(R.id.etLoginHeroName)).setText(
					SavedValues.instance().getString(gs.name + SV_LOGIN_HERO_NAME));
			((EditText) findViewById(R.id.etLoginHeroPass)).setText(
					SavedValues.instance().getString(gs.name + SV_LOGIN_HERO_PASS));
						
			System.err.println("LoginActivity: login type = " + GlobalValue.getLoginType());
			// Automatic login: type "sina" reopens Weibo authorization with the stored display
			// mode, and "name" logs in with the fields just filled; any other value waits for the
			// user.
			if (GlobalValue.getLoginType().equals("sina"))
				loginWithSinaWeibo(GlobalValue.getWeiboLoginDisplay());
			else if (GlobalValue.getLoginType().equals("name"))
				loginWithHeroName();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLoginByHeroName) {
			loginWithHeroName();
		} else if (v.getId() == R.id.btnLoginCreateNewHero) {
			loginCreateHero();
		}  else if (v.getId() == R.id.LoginResetPassword) {
			loginNotifyResetPassword();
		} else if (v.getId() == R.id.LoginServerName) {
			reChooseGameServer();
		} else if (v.getId() == R.id.LoginReloadGameServers) {
			reloadGameServers();
		} else if (v.getId() == R.id.ChooseHistoryUsers) {
			chooseHistoryUser();
		}
	}

	/**
	 * Fetches the server list in the background and stores it in GameClient; the current server
	 * and the field stay as they are until the user picks one.
	 */
	private void reloadGameServers() {
		final WeiDota weidota = WeiDota.getInstance(this);

		new ProgressAsyncTask<Void, Void, List<GameServerInfo>>(this,
				"正在载入服务器列表...") {

			@Override
			protected List<GameServerInfo> doInBackground(
					Void... params) {
				List<GameServerInfo> gslist = null;
				try {
					gslist = weidota.get_game_servers();
				} catch (WeiDotaException e) {
					// On failure the task is cancelled with the error and null is returned as the
					// list.
					cancel(e, false);
				}
				return gslist;
			};

			@Override
			protected void onPostExecute(List<GameServerInfo> servers) {
				super.onPostExecute(servers);
				GameClient.getInstance().setGameServerList(servers);
				UIHelper.showToast(getContext(), "载入成功");
			}
		}.execute();
		
	}

	/**
	 * Offers the hero names from GameClient's history list; a choice only copies that hero's name
	 * and password into the fields and does not log in. The search stops at the first name match,
	 * so with duplicate names the first entry's password is used.
	 */
	private void chooseHistoryUser() {
		final List<HistoryUserInfo> users = GameClient.getInstance().getHistoryUsersList(this);
		if (users != null) {
			String[] userNames = new String[users.size()];
			for (int i=0; i<users.size(); ++i)
				userNames[i] = users.get(i).name;
			
			ChooseOneDialog.open(this, "选择英雄", userNames, new ChooseOneDialogListener() {

				@Override
				public void onChoose(String option) {
					for (int i=0; i<users.size(); ++i) {
						HistoryUserInfo user = users.get(i);
						if (user.name.equals(option)) {
							((EditText) findViewById(R.id.etLoginHeroName)).setText(user.name);
							((EditText) findViewById(R.id.etLoginHeroPass)).setText(user.pass);
							UIHelper.showToast(LoginActivity.this, "选择英雄：" + option);
							break;
						}
					}
				}

				@Override
				public void onCancel() {
					UIHelper.showToast(LoginActivity.this, "啥也没选。。。");
				}
			});
		} else {
			UIHelper.showToast(this, "没有历史玩家数据");
		}
	}

	/**
	 * A choice points WeiDota.SERVER at the server's url, updates the field and GameClient's
	 * current server, then loads that server's saved credentials. setGameServer matters because
	 * saveHeroName and saveHeroPass take their key prefix from GameClient's current server.
	 */
	private void reChooseGameServer() {
		final List<GameServerInfo> servers = GameClient.getInstance().getGameServerList(this);

		if (servers != null) {

			String[] serverNames = new String[servers.size()];
			for (int i = 0; i < servers.size(); ++i)
				serverNames[i] = servers.get(i).name;

			ChooseOneDialog.open(this, "选择游戏服务器", serverNames, new ChooseOneDialogListener() {

				@Override
				public void onChoose(String option) {
					for (int i = 0; i < servers.size(); ++i) {
						GameServerInfo gs = servers.get(i);
						if (gs.name.equals(option)) {
							WeiDota.getInstance(LoginActivity.this).SERVER = gs.url;
							serverNameTextView.setText(option);
							GameClient.getInstance().setGameServer(gs);
							((EditText) findViewById(R.id.etLoginHeroName)).setText(
									SavedValues.instance().getString(gs.name + SV_LOGIN_HERO_NAME));
							((EditText) findViewById(R.id.etLoginHeroPass)).setText(
									SavedValues.instance().getString(gs.name + SV_LOGIN_HERO_PASS));
							UIHelper.showToast(LoginActivity.this, "选择服务器：" + option);
							break;
						}
					}
				}

				@Override
				public void onCancel() {
					UIHelper.showToast(LoginActivity.this, "啥也没选。。。");
				}
			});
		} else {
			UIHelper.showToast(this, "没有服务器列表信息，请刷新！");
		}
	}

	/**
	 * Stores the display mode in GlobalValue so onStart's automatic login reuses it, then
	 * configures the shared Weibo instance and opens its authorize dialog.
	 */
	private void loginWithSinaWeibo(String weiboLoginDisplay) {
		GlobalValue.setWeiboLoginDisplay(weiboLoginDisplay);
		Weibo weibo = Weibo.getInstance();
		weibo.setAccessToken(null); // must clear the previous access token to get a new one
        weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
        weibo.setRedirectUrl("http://www.sina.com");
        weibo.authorize(this, new WeiboDialogListener() {
			
			@Override
			public void onWeiboException(WeiboException e) {
				au.showToast("连接新浪微博出错：" + e.getLocalizedMessage());
			}
			
			@Override
			public void onError(DialogError e) {
				au.showToast("连接新浪微博失败：" + e.getLocalizedMessage());
			}
			
			@Override
			public void onComplete(Bundle values) {
				// 获取token
				String access_token = values.getString("access_token");
				System.err.println("Weibo auth2 complete");
				String expires_in = values.getString("expires_in");

				Weibo weibo = Weibo.getInstance();

				// Builds the token from the returned access_token and the consumer secret, with
				// the expiry taken from the same response.
				AccessToken accessToken = new AccessToken(access_token, CONSUMER_SECRET);
				accessToken.setExpiresIn(expires_in);
				
				Token oldToken = weibo.getAccessToken();
				// Goes on only when the new token differs from the one Weibo already holds. The
				// token is cleared before authorize, so the first callback proceeds and a repeated
				// one with the same token is ignored.
				if (!(oldToken != null && AccessToken.class.isInstance(oldToken) && oldToken.getToken().equals(accessToken.getToken()))) {
	                weibo.setAccessToken(accessToken);
	    
	                // 根据授权方式登录游戏服务器
	                WeiDota weidota = WeiDota.getInstance(LoginActivity.this);
	        		try {
		                String sina_id = weibo.get_uid(LoginActivity.this);
						// The login type becomes "sina" before the game login, so it stays "sina"
						// even if login_sina_id then throws.
						GlobalValue.setLoginType("sina");
						GameClient.getInstance().updateMe(null);
		                weidota.login_sina_id(sina_id);
		                au.showToast("新浪微博登录成功！");
						Intent in = new Intent();
						in.setClass(LoginActivity.this, MainActivity.class);
						startActivity(in);
						finish();
	        		} catch (Exception e) {
	        			// Error code 1001 sends the user to CreateHeroActivity with a long toast
	        			// and closes this screen; any other exception is printed and shown in an
	        			// alert.
	        			if (WeiDotaException.class.isInstance(e) && ((WeiDotaException) e).error == 1001) {
		                	UIHelper.showToast(LoginActivity.this, "新浪微博登录成功，请创建英雄。", Toast.LENGTH_LONG);
	        				au.startActivity(CreateHeroActivity.class);
							finish();
	        			} else {
	        				e.printStackTrace();
	        				au.showAlert("登录失败", e.getLocalizedMessage());
	        			}
	        		}
			    	
				}
			}
			
			@Override
			public void onCancel() {}  
		}, weiboLoginDisplay);
	}

	/**
	 * Checks the trimmed name and the untrimmed password, and either being empty only shows a
	 * toast with no request. For example, "  Axe " is sent as "Axe", while spaces in the password
	 * count. After login the player is refreshed, the type is set to "name", the credentials are
	 * saved and MainActivity opens.
	 */
	private void loginWithHeroName() {
		au.showToast("正在使用保存的英雄名字和密码登陆...",  Toast.LENGTH_LONG);
		final String heroName = strip(((EditText) findViewById(R.id.etLoginHeroName)).getText().toString());
		final String heroPass = ((EditText) findViewById(R.id.etLoginHeroPass)).getText().toString();
		if (heroName.equals("")) {
			au.showToast("英雄名字不能为空");
		} else if (heroPass.equals("")) {
			au.showToast("英雄密码不能为空");
		} else {
	  		final WeiDota weidota = WeiDota.getInstance(this);

	  		new ProgressAsyncTask<Void, Void, Void>(this, "登录中，请稍候") {
	  			@Override
	  			protected void onPreExecute() {}
  
	  			@Override
	  			protected Void doInBackground(Void... arg0) {
	  				try {
						weidota.login(heroName, heroPass);
					} catch (WeiDotaException e) {
						cancel(e, false);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					au.showToast("登录成功！");
					GameClient.getInstance().updateMe(null);
					GlobalValue.setLoginType("name");
					saveLoginHeroNamePass(heroName, heroPass);
					au.startActivity(MainActivity.class);
					finish();
				}
	  			
	  		}.execute();
		}
	}
	
	/**
	 * Saves under the current server's keys, then updates the history. If the name is already
	 * there its password is replaced, otherwise the hero is appended, and with no list a new
	 * one-element Vector is made. For example, [Axe/p1] becomes [Axe/p2] after logging in as
	 * Axe/p2, and Lina/p3 is added as a second entry. The list is written back to GameClient in
	 * both branches.
	 */
	public void saveLoginHeroNamePass(String heroName, String heroPass) {
		saveHeroName(heroName);
		saveHeroPass(heroPass);
		List<HistoryUserInfo> users = GameClient.getInstance().getHistoryUsersList(this);
		if (users != null) {
			boolean find = false;
			for (int i=0; i<users.size(); ++i) {
				HistoryUserInfo user = users.get(i);
				if (user.name.equals(heroName)) {
					user.pass = heroPass;
					find = true;
					break;
				}
			}
			if (!find) {
				users.add(new HistoryUserInfo(heroName, heroPass));
			}
			GameClient.getInstance().setHistoryUsersList(users);
		} else {
			users = new Vector<HistoryUserInfo>(1);
			users.add(new HistoryUserInfo(heroName, heroPass));
			GameClient.getInstance().setHistoryUsersList(users);
		}
	}

	/**
	 * The key uses GameClient's current server at call time, so the server must be set first, or
	 * the password lands under another server's key.
	 */
	public static void saveHeroPass(String heroPass) {
		SavedValues.instance().set(
				GameClient.getInstance().getGameServer().name + SV_LOGIN_HERO_PASS, 
				heroPass);
	}
	
	public static void saveHeroName(String heroName) {
		SavedValues.instance().set(
				GameClient.getInstance().getGameServer().name + SV_LOGIN_HERO_NAME, 
				heroName);
	}
	
	/**
	 * Needs a non-empty trimmed name, then asks for confirmation. On OK it calls
	 * player_reset_password in the background and shows the returned password in an alert; the
	 * cancel button has no listener.
	 */
	private void loginNotifyResetPassword() {
		final String heroName = strip(((EditText) findViewById(R.id.etLoginHeroName)).getText().toString());
		if ("".equals(heroName)) {
			au.showToast("清先输入英雄名字");
		} else {
			CustomDialog.confirm(this, 
					"确定要重置密码吗？",
					"如果你忘记了你现在的密码，点击确定后，服务器将为你的帐号生成一个随机的密码。"+
					"否则请直接登录帐号并修改密码。\n" +
					"随机密码的安全性比较低,请及时修改使用更安全的密码\n" +
					"\n只有绑定的特权手机才能重置密码！", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							final WeiDota weidota = WeiDota.getInstance(LoginActivity.this);
							new ProgressAsyncTask<Void, Void, String>(LoginActivity.this, 
									"正在重置密码...", false) {
								@Override
								protected String doInBackground(Void... arg0) {
									String password = null;
									try {
										password = weidota.player_reset_password(heroName);
									} catch (WeiDotaException e) {
										cancel(e, false);
									}
									return password;
								}
								@Override
								protected void onPostExecute(String password) {
									super.onPostExecute(password);
									UIHelper.showAlert(getContext(), "重置密码成功!", "你的新密码是：" + password);
								}
							}.execute();
						}
					}, 
					null);
		}
	}
	/**
	 * Removes only leading and trailing whitespace.
	 */
	private static String strip(String heroName) {
		return heroName.trim();
	}
	/**
	 * Leaves for hero creation and closes this screen, so going back does not return here.
	 */
	private void loginCreateHero() {
		au.startActivity(CreateHeroActivity.class);
		finish();
	}
  
}
