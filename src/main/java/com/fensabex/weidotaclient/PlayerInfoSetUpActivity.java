/*
 * Lets the loaded player change the hero name, the hero icon, the password and the auto-run
 * subgame setting. Each change first validates input or asks for confirmation, then calls the
 * WeiDota server from a ProgressAsyncTask and applies the answer on the main thread. The subgame
 * choices come from the list cached under NV_SUB_GAMES. An icon change goes through
 * SelectIconActivity and comes back in onActivityResult before the server is asked.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.CustomDialog;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.List;

public class PlayerInfoSetUpActivity extends GameActivity implements View.OnClickListener{

	/**
	 * Key under which GameCacheValue holds the subgame list that reChooseSubgame reads.
	 */
	public static final String NV_SUB_GAMES = "FiveFiveActivity.SubGames";
	private EditText subgameTextView;
	
	
    protected ActivityUtil	au = new ActivityUtil(this);
    private HeroIconView ivHeroIcon;
    private Button getMoreHeroIcons;
    private Button updatePassword;
    private EditText newPassword;
    private EditText newPasswordAgain;
    private String chooseHeroIcon = null;
    /**
     * Captured once when the activity object is built; nothing here reassigns it, and
     * onActivityResult edits this object directly.
     */
    private WeiDota.Player me = GameClient.me();
    /**
     * Subgame setting from the first server load, stored once that load finishes.
     */
    private WeiDota.ShuaSugameInfo ssi;
    private HeadbarManager headbarManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.player_info_setup);
        headbarManager = new HeadbarManager(this);
        headbarManager.setTitle("玩家设置");
        ivHeroIcon = (HeroIconView)findViewById(R.id.currentHeroIcon);
        getMoreHeroIcons = (Button)findViewById(R.id.getMoreHeroIcons);
        updatePassword = (Button)findViewById(R.id.updatePassword);
        newPassword = (EditText)findViewById(R.id.newPassword);
        newPasswordAgain = (EditText)findViewById(R.id.newPasswordAgain);      
        // Without a loaded player no click listener is attached and no subgame info is loaded, so
        // the click paths that use the me field never see it as null.
        if(me!=null)
        {
        	ivHeroIcon.setIcon(me.icon == null ? "@drawable/empty" : me.icon);
        	getMoreHeroIcons.setOnClickListener(this);
            updatePassword.setOnClickListener(this);
            
            findViewById(R.id.PlayerInfoSetupChangeNameButton).setOnClickListener(this);
            
            subgameTextView = (EditText)findViewById(R.id.etSubgame);
            // Not focusable, so a tap reaches onClick and opens the subgame chooser instead of the
            // keyboard.
            subgameTextView.setFocusable(false);
            subgameTextView.setOnClickListener(this);
            getShuaSubgameInfo();
        }
        
    }
    
    @Override
    public void onClick(View v)
    {
    	if(v.getId() == R.id.getMoreHeroIcons)
        {
            changeHeroIcon();
        }
    	else if(v.getId() == R.id.updatePassword)
        {
           savePassword();
        }
        else if(v.getId() == R.id.PlayerInfoSetupChangeNameButton)
        {
            notifyChangeHeroName();
        }
        else if(v.getId() == R.id.etSubgame)
        {
            reChooseSubgame();
        }
    }

    private void getShuaSubgameInfo() {
    	final WeiDota weidota = WeiDota.getInstance(this);
    	new ProgressAsyncTask<Void, Void, WeiDota.ShuaSugameInfo>(this, null){

			@Override
			protected WeiDota.ShuaSugameInfo doInBackground(Void... params) {
				// On a server error the task is cancelled and null is returned in place of the
				// info.
				WeiDota.ShuaSugameInfo ssi = null;
				try {
					ssi = weidota.get_shua_info();
				} catch (WeiDota.WeiDotaException e) {
					this.cancel(e, false);
				}
				return ssi;
			}
    		@Override
    		protected void onPostExecute(WeiDota.ShuaSugameInfo result) {    			
    			super.onPostExecute(result);
    			ssi = result;
    			updateUI(result);
    		}
    		
    	}.execute();
	}


	private void updateUI(WeiDota.ShuaSugameInfo ssi) {
        // A null answer, as after a failed request, leaves the views unchanged. A subgame id of -1
        // means auto-run is off.
        if(ssi != null)
        {
        	TextView tvEffectTime = (TextView)findViewById(R.id.tvEffectTime);
        	tvEffectTime.setText(ssi.effectTime);
        	if(ssi.subgameid == -1)
        		subgameTextView.setText("关闭自动刷本");
        	else
        		subgameTextView.setText("副本:" + ssi.subgameid);
        }
	}


	private void reChooseSubgame() {           
		final List<WeiDota.SubGameInfo> subgames = (List) GameCacheValue.get(NV_SUB_GAMES, List.class).value();
		if(subgames == null || subgames.size() == 0){
			UIHelper.showToast(this, "没有副本列表信息，请去副本系统刷新副本！");
			return;
		}
		// One extra slot at the end holds the "off" option. For example, two subgames give three
		// names, with the off entry at index 2.
		final String[] names = new String[subgames.size() + 1];
		for (int i = 0; i < subgames.size(); i++){
			names[i] = "副本:" + subgames.get(i).id;
		}
		names[subgames.size()] = "关闭自动刷本";
		ChooseOneDialog.open(this, "选择副本", names, new ChooseOneDialog.ChooseOneDialogListener(){

			@Override
			public void onChoose(String option) {
				// The chosen label is matched back to its index: the last index maps to id -1, and
				// every other index maps to the subgame at the same position. If two subgames
				// share an id, their labels are equal and the first match wins.
				for (int i = 0; i < names.length; i ++) {
					if (names[i].equals(option)) {
						int subgameid = -1;
						if (i < names.length - 1) {
							WeiDota.SubGameInfo subgame = subgames.get(i);
							subgameid = subgame.id;
						}
						chooseSubgame(subgameid);
						break;
					}
				}
			}

			@Override
			public void onCancel() {
				UIHelper.showToast(PlayerInfoSetUpActivity.this, "啥也没选。。。");
			}
		});
	}

	private void chooseSubgame(final int id) {
		final WeiDota weidota = WeiDota.getInstance(this);
    	// Sends the chosen id, with -1 turning auto-run off, and shows the setting the server
    	// returns.
    	new ProgressAsyncTask<Void, Void, WeiDota.ShuaSugameInfo>(this, "设置副本中...") {

			@Override
			protected WeiDota.ShuaSugameInfo doInBackground(Void... params) {
				WeiDota.ShuaSugameInfo result = null;
				try {
					result = weidota.set_shua_info(id);
				} catch (WeiDota.WeiDotaException e) {
					this.cancel(e, false);
				}
				return result;
			}
    		@Override
    		protected void onPostExecute(WeiDota.ShuaSugameInfo result) {    			
    			super.onPostExecute(result);
    			updateUI(result);
    		}

    		
    	}.execute();
		
	}

	private void notifyChangeHeroName(){
        final String newName = ((EditText)findViewById(R.id.PlayerInfoSetupHeroNameTextView)).getText().toString();
        // An empty name returns silently, without showing a dialog.
        if(newName == null || newName.equals(""))
        {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("注意：修改英雄名字后，未领取奖励的团战和副本将无法获得奖励！\n更改英雄名字将花费10000积分！\n确定要使用" + newName + "作为英雄名字吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		        // The rename is sent only after the user confirms; the negative button just closes
		        // the dialog.
		        doChangeHeroName(newName);
		    }  
		});  
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		         dialog.cancel();  
		     }  
		});
		UIHelper.showAlert(builder);
    }

    protected void doChangeHeroName(final String newName) {
        final WeiDota weidota = WeiDota.getInstance(this);
        // Reads the current player again, not the field, and sends its present name along with the
        // new one.
        final WeiDota.Player me = GameClient.me();
        new ProgressAsyncTask<Void, Void, WeiDota.Player>(this, "正在修改中，请稍后", false) {

            @Override
            protected WeiDota.Player doInBackground(Void... params) {
                WeiDota.Player player = null;
                try {
                    player = weidota.player_change_name(weidota.getPid(), me.name, newName);
                } catch (WeiDota.WeiDotaException e) {
                    this.cancel(e, false);
                }
                return player;
            }

            @Override
            protected void onPostExecute(WeiDota.Player me) {
                super.onPostExecute(me);
                UIHelper.showToast(getContext(), "成功修改英雄名字为：" + me.name);
                GameClient.getInstance().updateMe(me);
                LoginActivity.saveHeroName(me.name);
            }
            
        }.execute();
    }
    private void changeHeroIcon(){
    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("更改头像将花费20000金币");
		builder.setPositiveButton("换", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		        getMoreHero();
		    }  
		});  
		builder.setNegativeButton("不换", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {  
		         dialog.cancel();  
		     }  
		});
		UIHelper.showAlert(builder);
    }
    private void getMoreHero(){
    	// Below 20000 gold, the player gets a warning and no chooser opens. The same amount is
    	// deducted locally after a successful change in onActivityResult.
    	if(me.gold<20000){
    		au.showAlert("穷了怎么办？", "你大概没有钱或者没有积分了!\n去赚啊！");
    	}
    	else{
	    	final Intent in = new Intent();
			// SelectIconActivity learns which icon set to list from its static TYPE field, so TYPE
			// is set before the activity starts.
			SelectIconActivity.TYPE = "hero_icons";
	    	in.setClass(this, SelectIconActivity.class);
	    	in.setType("heros");
			new ProgressAsyncTask<Void, Void, String>(this, "正在更新头像...") {
				@Override
				protected String doInBackground(Void... params) {
					// Request code 1 is what onActivityResult checks to recognise the chooser's
					// answer.
					startActivityForResult(in, 1);
					return null;
				}
			}.execute();
    	}
    }
    private void savePassword(){
    	final String newPass = newPassword.getText().toString();
    	final String newPassAgain = newPasswordAgain.getText().toString();
    	// Both fields must be non-empty and equal before anything is sent. For example, "abc" and
    	// "abd" fail with the mismatch alert.
    	if("".equals(newPass)||"".equals(newPassAgain)) {
    		au.showAlert("输入错误", "密码不能为空");
    	}else if(!newPass.equals(newPassAgain)) 
    	{
    		au.showAlert("输入错误", "密码不匹配");
    	}else 
    	{
   			new ProgressAsyncTask<Void, Void, String>(this, "正在更新密码...") {
   				@Override
   				protected String doInBackground(Void... params) {
   					// A message always comes back for the alert: the server's reply on success, or
   					// the exception's message on failure.
   					String message = "更新密码失败";
   					if (newPass != null && newPassAgain != null) {
   						WeiDota weidota = WeiDota.getInstance(getContext());
   						try {
   							message = weidota.player_change_password(newPassAgain);
   						} catch (WeiDota.WeiDotaException e) {
   							message = e.getMessage();
   						}
   					}
   					return message;
   				}
   				@Override
   				protected void onPostExecute(String message) {
   					super.onPostExecute(message);
   					au.showAlert("更新密码", message);
   				}
   			}.execute();
   		}
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The chooser returns the chosen icon in the result Intent's type.
			chooseHeroIcon = data.getType();
			// As the password's, the server call runs in the background: it answers null on
			// success, else the server's message.
			new ProgressAsyncTask<Void, Void, String>(this, "正在更新头像...") {
				@Override
				protected String doInBackground(Void... params) {
					WeiDota weidota = WeiDota.getInstance(getContext());
					try {
						weidota.player_change_icon(chooseHeroIcon);
						return null;
					} catch (WeiDota.WeiDotaException e) {
						return e.getMessage();
					}
				}
				@Override
				protected void onPostExecute(String message) {
					super.onPostExecute(message);
					if (message != null) {
						au.showAlert("更换头像", message);
						return;
					}
					// The icon and gold change locally only once the server took the change,
					// without reloading the player.
					ivHeroIcon.setIcon(chooseHeroIcon);
					me.icon = chooseHeroIcon;
					me.gold = me.gold - 20000;
					// The edited player object is pushed to GameClient as the current player.
					GameClient.getInstance().updateMe(me);
					au.showToast("更换头像成功！");
				}
			}.execute();
		}
	}
}
