/*
 * Picks a random friend of the logged-in Weibo account so the player can start a fight against
 * them. onStart needs a Weibo access token and a current player, shows the remaining fight count,
 * and starts a search unless one is already running. FindWeiboFriendTask reads the friend count
 * and fetches one friend at a random offset in the background, then hands the result to setFriend
 * on the UI thread. Tapping the friend's icon or name passes the stored friendInfo to
 * ShowFightActivity, and the find-another button runs a new search.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboFriendsActivity extends GameActivity implements View.OnClickListener, Refreshable {

	/**
	 * Holds the fields parsed from one friend's JSON object; _json keeps the raw object.
	 */
	class WeiboFriendInfo{
		String id;
		String screen_name;
		String name;
		String description;
		String profile_image_url;
		String status;
		int followers_count;
		JSONObject _json;
	}
	private WeiDota.Player me;
	private HeadbarManager headbarManager; 
	private IconView ivFriendIcon;
	private TextView tvFriendName;
	private Button btnFindAnother;
	/**
	 * Null until a search succeeds, and null again when a search finds nobody; fightWithFriend
	 * does nothing while it is null.
	 */
	private WeiboFriendInfo friendInfo;
	private FindWeiboFriendTask finderTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibofriend);
		headbarManager=new HeadbarManager(this);
		headbarManager.setTitle("微博好友");
		headbarManager.setSubTitle("邀请好友，或者挑战好友！");
		btnFindAnother=(Button)findViewById(R.id.btnWeiboFriendFindAnother);
		ivFriendIcon = (IconView)this.findViewById(R.id.ivWeiboFriendIcon);
		tvFriendName = (TextView)this.findViewById(R.id.tvWeiboFriendName);
		btnFindAnother.setOnClickListener(this);
		ivFriendIcon.setOnClickListener(this);
		tvFriendName.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFinishing()||GameClient.me()==null)return;
		
		Weibo weibo = Weibo.getInstance();
		// Without an access token the friend calls cannot be made, so the screen closes at once.
		if(weibo.getAccessToken()==null){
			UIHelper.showToast(this, "没有新浪微博登录，无法挑战微博好友。。。", Toast.LENGTH_LONG);
			finish();
			return;
		}
		GameClient client=GameClient.getInstance();
		if(client==null)return;
		me=GameClient.me();
		if(me!=null){
			headbarManager.setSubTitle("邀请好友，或者挑战好友！\n今日剩余战斗次数："+me.left_fight_count());
		}
		// The guard keeps a second search from starting when onStart runs again while one is still
		// in progress.
		if(!refreshing()){
			refresh();
		}
	}

	public void onClick(View v){
		switch(v.getId()){
		case R.id.ivWeiboFriendIcon:
		case R.id.tvWeiboFriendName:
			fightWithFriend();
			break;
		case R.id.btnWeiboFriendFindAnother:
			if(!refreshing()){
				refresh();
			}
			break;
		}
	}
	private void fightWithFriend(){
		if(friendInfo!=null){
			ShowFightActivity.fightWeiboFriend(this, 
					friendInfo.id, friendInfo.name, friendInfo.profile_image_url,
					friendInfo.followers_count);
		}
	}

	class FindWeiboFriendTask extends ProgressAsyncTask<Void, Void, WeiboFriendInfo>
	{
		private Weibo weibo;
		public FindWeiboFriendTask(Context context){
			super(context,"正在查找微博好友...");
		}
		@Override
		protected WeiboFriendInfo doInBackground(Void... params) {
			weibo = Weibo.getInstance();
			try{
				// Two requests are made: first the friend count, then a page of size 1 at a random
				// index in [0, count). With 7 friends the index is 0 to 6.
				int friendsCount=weibo.counts(getContext()).getInt("friends_count");
				// With no friends the result is null, and setFriend shows the placeholder.
				if(friendsCount<=0){
					return null;
				}
				int which=new Random().nextInt(friendsCount);
				JSONArray friends = weibo.friends(getContext(), weibo.get_uid(getContext()),which,1).getJSONArray("users");
				JSONObject json=friends.getJSONObject(0);
				WeiboFriendInfo fi=new WeiboFriendInfo();
				fi.id=json.getString("id");
				fi.screen_name=json.getString("screen_name");
				fi.name=json.getString("name");
				fi.description=json.getString("description");
				fi.followers_count=json.getInt("followers_count");
				fi.profile_image_url=json.getString("profile_image_url");
				// Status is optional; if the lookup throws, fi.status stays null and the friend is
				// still returned.
				try{
					fi.status=(json.getJSONObject("status").getString("text"));
				}catch (Exception e) {
					// the friend may have no status
				}
				fi._json=json;
				return fi;
			}
			catch(WeiboException e){
				e.printStackTrace();
				// On an API or parse failure the task is cancelled, so onCancelled runs instead of
				// onPostExecute and the whole activity closes.
				this.cancel(false);
			} catch (JSONException e) {
				e.printStackTrace();
				this.cancel(false);
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			WeiboFriendsActivity.this.finish();
		}
		@Override
		protected void onPostExecute(WeiboFriendInfo friendInfo) {
			super.onPostExecute(friendInfo);
			WeiboFriendsActivity.this.setFriend(friendInfo);
		}
	}

	@Override
	public void refresh() {
		finderTask=new FindWeiboFriendTask(this);
		finderTask.execute();
	}
	@Override
	public boolean refreshing(){
		// Counts as refreshing only while the task is RUNNING and not cancelled; a finished or
		// cancelled task lets a new search start.
		return finderTask!=null && !finderTask.isCancelled() && finderTask.getStatus()==AsyncTask.Status.RUNNING;
	}

	/**
	 * A null argument shows the placeholder name, clears the icon and clears friendInfo, so taps
	 * then do nothing.
	 */
	public void setFriend(WeiboFriendInfo friendInfo) {
		if(friendInfo!=null){
			tvFriendName.setText(friendInfo.screen_name);
			ivFriendIcon.setIcon(friendInfo.profile_image_url);
		}else{
			tvFriendName.setText("？？？？");
			ivFriendIcon.setIcon(null);
		}
		this.friendInfo=friendInfo;
	}
}
