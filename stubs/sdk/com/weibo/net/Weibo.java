// Stand-in for the Sina Weibo SDK client: sign-in, uid, friends and posts of the accounts that signed in through it, in memory, no network.
package com.weibo.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	private static final String EXPIRES_IN = "86400";
	private static Weibo instance;

	// Every account that signed in, in order, and the tokens handed out to them.
	private static final List<Account> accounts = new ArrayList<Account>();
	private static final Map<String, Account> tokens = new HashMap<String, Account>();
	private static int posts = 0;

	private static class Account {
		String uid;
		String name;
		String status;
	}

	private Token accessToken;

	public static synchronized Weibo getInstance() {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken token) {
		accessToken = token;
	}

	public void setupConsumerConfig(String key, String secret) {
	}

	public void setRedirectUrl(String url) {
	}

	/**
	 * Shows the sign-in page: the user types the account name, and the listener gets a new token
	 * for that account. The same name always signs in to the same account.
	 */
	public void authorize(Activity activity, final WeiboDialogListener listener, String display) {
		final EditText etAccount = new EditText(activity);
		etAccount.setHint("微博帐号");
		new AlertDialog.Builder(activity)
			.setTitle("新浪微博登录")
			.setView(etAccount)
			.setCancelable(false)
			.setPositiveButton("登录", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = etAccount.getText().toString().trim();
					if (name.length() == 0) {
						listener.onWeiboException(new WeiboException("微博帐号不能为空"));
						return;
					}
					Bundle values = new Bundle();
					values.putString("access_token", signIn(name));
					values.putString("expires_in", EXPIRES_IN);
					listener.onComplete(values);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.show();
	}

	private static String signIn(String name) {
		synchronized (accounts) {
			Account account = null;
			for (Account a : accounts) {
				if (a.name.equals(name))
					account = a;
			}
			if (account == null) {
				account = new Account();
				account.uid = String.valueOf(1000000001L + accounts.size());
				account.name = name;
				accounts.add(account);
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, account);
			return token;
		}
	}

	/** The account of the current token; the caller holds the lock. */
	private Account signedIn() throws WeiboException {
		Token token = accessToken;
		Account account = token == null ? null : tokens.get(token.getToken());
		if (account == null)
			throw new WeiboException("没有登录新浪微博");
		return account;
	}

	public String get_uid(Context context) throws WeiboException {
		synchronized (accounts) {
			return signedIn().uid;
		}
	}

	public void end_session(Context context) {
		synchronized (accounts) {
			if (accessToken != null)
				tokens.remove(accessToken.getToken());
			accessToken = null;
		}
	}

	/** Everybody follows everybody else, so one's friends are all the other accounts. */
	public JSONObject counts(Context context) throws WeiboException {
		synchronized (accounts) {
			signedIn();
			try {
				return new JSONObject().put("friends_count", accounts.size() - 1);
			} catch (JSONException e) {
				throw new WeiboException(e.getMessage());
			}
		}
	}

	public JSONObject friends(Context context, String uid, int cursor, int count) throws WeiboException {
		synchronized (accounts) {
			signedIn();
			List<Account> friends = new ArrayList<Account>();
			for (Account a : accounts) {
				if (!a.uid.equals(uid))
					friends.add(a);
			}
			try {
				JSONArray users = new JSONArray();
				for (int i = cursor; i < friends.size() && i < cursor + count; i++) {
					Account a = friends.get(i);
					JSONObject user = new JSONObject();
					user.put("id", a.uid);
					user.put("screen_name", a.name);
					user.put("name", a.name);
					user.put("description", "");
					user.put("followers_count", accounts.size() - 1);
					user.put("profile_image_url", "");
					if (a.status != null)
						user.put("status", new JSONObject().put("text", a.status));
					users.put(user);
				}
				return new JSONObject().put("users", users);
			} catch (JSONException e) {
				throw new WeiboException(e.getMessage());
			}
		}
	}

	/** Posts a status as the signed-in account; its friends see it as its latest status. */
	public JSONObject update(Context context, String status) throws WeiboException {
		synchronized (accounts) {
			Account account = signedIn();
			account.status = status;
			posts++;
			try {
				return new JSONObject().put("id", posts).put("text", status);
			} catch (JSONException e) {
				throw new WeiboException(e.getMessage());
			}
		}
	}
}
