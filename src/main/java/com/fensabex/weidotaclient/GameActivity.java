/*
 * Serves as the base activity for the game's screens. onCreate sets up the shared saved values and
 * cache context, and onStart records the activity as foreground and current, makes sure the
 * delayed-task thread runs, and sends the user to LoginActivity when the login type, the sina
 * token or the player id is missing. The options menu switches servers, clears caches, opens help,
 * settings, feedback and sharing, shows the about dialog and logs out. The static foreground and
 * current activity fields are read and written under the class lock.
 */
package com.fensabex.weidotaclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.SavedValues;
import com.fensabex.util.UIHelper;
import com.mobclick.android.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.helper.FeedBackListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.weibo.net.Weibo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameActivity extends Activity implements FeedBackListener
{
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_menu, menu);
        // The debug submenu is shown only on a development machine.
        menu.findItem(R.id.miDebugMenu).setVisible(GameClient.isDevMachine(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
        case R.id.miUseDebugServer:
            // Changes the server field on the shared WeiDota instance, so later requests through
            // that instance use the debug server.
            WeiDota.getInstance(this).SERVER="http://devdota.game.example/";
            UIHelper.showToast(this,WeiDota.getInstance(this).SERVER);
            break;
        case R.id.miUseProductServer:
            WeiDota.getInstance(this).SERVER="http://dota.game.example/";
            UIHelper.showToast(this,WeiDota.getInstance(this).SERVER);
            break;
        case R.id.miDownloadLatestDev:{
            Uri uri = Uri.parse("https://game.example/WeiDotaClient/trunk/bin/WeiDotaClient.apk");   
            Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
            startActivity(intent);
        }
            break;
        case R.id.miTestSomething:
            testSomething();
            break;
        case R.id.miClearAllCache:
            notifyClearAllCache();
            break;
        case R.id.miPlayerInfoSetup:
            UIHelper.startActivity(this,PlayerInfoSetUpActivity.class);
            break;
        case R.id.miBindPhone:
            // The check keeps the bind screen from opening another copy of itself.
            if (!BindPhoneActivity.class.isInstance(this)) //if not in bind phone activity....
            {
                UIHelper.startActivity(this,BindPhoneActivity.class);
            }
            break;
        case R.id.miFeedback:
            {
                // The listener is set before the feedback screen opens, so onSubmitFB can fill in
                // contact data when the user submits.
                UMFeedbackService.setFeedBackListener(this);
                UMFeedbackService.openUmengFeedbackSDK(this);
            }
            break;
        case R.id.miShare:
        {
        	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
            mController.setShareContent("DotA圣剑传说，打造你的专属DOTA英雄，http://dota.game.example");
            // 设置分享图片, 参数2为图片的url地址
            mController.setShareMedia(new UMImage(this,"http://icons.game.example/icon.png"));
            SocializeListeners.SnsPostListener listener=new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                    Toast.makeText(GameActivity.this.getBaseContext(), "开始分享", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                    WeiDota weidota=WeiDota.getInstance(GameActivity.this.getBaseContext());
                    try {
                        // Only a share that went out (code 200) is reported. Concatenating with ""
                        // turns the platform into its string name.
                        if (eCode == 200)
                            weidota.player_social_share(platform + "");
                    } catch (WeiDota.WeiDotaException e) {
                        e.printStackTrace();
                    }
                    // The listener removes itself after one share completes, so a later share does
                    // not report twice.
                    mController.unregisterListener(this);
                }
            };
            mController.registerListener(listener);
            mController.openShare(this, false);
        }
            break;
        case R.id.miHelp:
            UIHelper.startActivity(this,HelpActivity.class);
            
            break;
        case R.id.miAbout:
            showAboutDialog();
            break;
        case R.id.miLoginOut:
            GameClient.loginOff(this);
            break;
        }
        // Each case breaks out of the switch, so every item also reaches the base class handler.
        return super.onOptionsItemSelected(item);
    }
    
    
    private void testSomething() {
        // Prints each saved value before and after setting it, to check that booleans, ints and
        // strings are stored.
        System.err.println(SavedValues.instance().getBoolean("TestBoolean"));
        SavedValues.instance().set("TestBoolean", true);
        System.err.println(SavedValues.instance().getBoolean("TestBoolean"));
        
        System.err.println(SavedValues.instance().getInt("TestInt"));
        SavedValues.instance().set("TestInt", 1);
        System.err.println(SavedValues.instance().getInt("TestInt"));

        System.err.println(SavedValues.instance().getString("TestString"));
        SavedValues.instance().set("TestString", "test string");
        System.err.println(SavedValues.instance().getString("TestString"));
    }

    private void notifyClearAllCache() {
        CustomDialog.Builder alert=new CustomDialog.Builder(this);
        alert.setTitle("确定要清除缓存吗？");
        alert.setMessage("清除缓存后，重新下载将需要较多的流量，建议在有WIFI的情况下下载。"+"\n"+"确定要清除缓存吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing runs only when the user confirms; the toast reports the combined
                // result.
                if (clearAllCache())
                    UIHelper.showToast(GameActivity.this, "清除缓存成功");
                else
                    UIHelper.showToast(GameActivity.this, "清除缓存失败");
            }
        });
        alert.setNegativeButton("取消",null);
        alert.show();
    }

    /**
     * The icon cache is cleared first; if that fails, the activity caches are left untouched and
     * false is returned.
     */
    private boolean clearAllCache() {
        if (!clearAllIconCache())
            return false;

        if (!clearAllActivityCache())
            return false;
        
        return true;
    }

    private boolean clearAllActivityCache() {
        // Drops the cached player and every listed screen cache, so those screens fetch fresh
        // data.
        GameClient.getInstance().updateMe(null);
        GameCacheValue.setNull(RankingActivity.NV_RANKINGS, List.class);
        GameCacheValue.setNull(SelectSkillActivity.NV_SKILLS, List.class);
        GameCacheValue.setNull(ShopActivity.NV_GOLD_SHOP_ITEMS,List.class);
        GameCacheValue.setNull(SoloConfirmActivity.NV_CURRENT_SOLO_STATE, Object.class);
        return true;
    }

    private boolean clearAllIconCache() {
        File sd_root=Environment.getExternalStorageDirectory();
        File iconCacheRoot=new File(sd_root.getAbsolutePath()+"/WeiDotaClient/IconCache/");
        // No icon cache yet is nothing to clear, not a failure.
        return !iconCacheRoot.exists() || DeleteFileRecursively(iconCacheRoot);
    }

    /**
     * Deletes depth first and stops at the first failure, since a directory can only be removed
     * once it is empty.
     */
    private boolean DeleteFileRecursively(File dir) {
        if (dir.isFile()) {
            return dir.delete();
        }
        File[] files=dir.listFiles();
        // listFiles gives null when the path cannot be listed, in which case deletion of the path
        // itself is still tried.
        if (files!=null) {
            for (int i=0;i<files.length;i++) {
                if (!DeleteFileRecursively(files[i]))
                    return false;
            }
            return dir.delete();
        }
        return dir.delete();
    }

    private void showWhyClearCacheDialog() {
        UIHelper.showAlert(this,"清除缓存的作用","游戏把下载的图标都放到缓存里，避免多次下载，节省流量。\n"+
            "如果游戏里出现缓存不一致带来的问题时，可能需要清除缓存。");
    }

    /**
     * Asks again until count reaches maxCount: starting at 1 with a maximum of 3, three confirm
     * presses are needed before the hero is deleted, and any cancel stops the chain.
     */
    private void confirmDeleteMe(final int count,final int maxCount) {
        CustomDialog.Builder alert=new CustomDialog.Builder(this);
        alert.setTitle("确定要自杀吗？");
        alert.setMessage("自杀将删除你的英雄。该操作不可恢复！确定要自杀吗？"
                +"\n"+"这是第"+count+"次确认，总共需要确认"+maxCount +"次。");
        alert.setPositiveButton("我真的想自杀！", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                if (count>=maxCount) {
                    doRealDeleteMe();
                } else {
                    confirmDeleteMe(count+1,maxCount);
                }
            }
        });
        alert.setNegativeButton("不自杀了",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        UIHelper.showAlert(alert);
    }

    protected void doRealDeleteMe() {
        WeiDota weidota=WeiDota.getInstance(this);
        try {
            // The server call comes first; if it throws, the catch runs and the local pid, login
            // type and player stay as they were.
            weidota.player_delete_me();
            weidota.setPid(null);
            GlobalValue.setLoginType(null);
            GameClient.getInstance().updateMe(null);
            UIHelper.showToast(this, "删除玩家账号成功",Toast.LENGTH_SHORT);
            // The game screen is closed and the login screen opened, since no player remains.
            finish();
            Intent intent=new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } catch (WeiDota.WeiDotaException e) {
            UIHelper.showToast(this, "删除玩家账号失败："+e.getLocalizedMessage(),Toast.LENGTH_LONG);
        }
    }

    private void deleteMe() {
        // Three confirmations are required.
        confirmDeleteMe(1,3);
    }

    // Called when "关于"is clicked.
    private void showAboutDialog()
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        try
        {
            builder.setIcon(getResources().getDrawable(R.drawable.icon));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        builder.setTitle("关于：DotA圣剑传说");
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.about_dialog_root));
        ((TextView) dialog.findViewById(R.id.tvAboutDialogGameVersion)).setText("游戏版本："+GameClient.getInstance().getAppVersionName(this));
        ((Button) dialog.findViewById(R.id.btnAboutDialogCheckVersion)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0)
            {
                GameClient.getInstance().checkVersion(GameActivity.this,true,true);
            }}); 
        ((TextView) dialog.findViewById(R.id.tvAboutDialogGameUrl)).setText("主页和游戏下载： http://dota.game.example/");
        ((TextView) dialog.findViewById(R.id.tvAboutDialogHelpUrl)).setText("新手帮助： http://dota.game.example/faq.php"
                                +"\n\n"+"版权所有：示例工作组（授权有米广告发布到移动MM市场）");
        builder.setView(dialog);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Marker: activities implementing it skip the login checks in onStart.
     */
    interface NoNeedLogin {};
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SavedValues.instance(this);
        // The first activity becomes the cache context; later activities do not replace it.
        if (GameCacheValue.getContext()==null)
            GameCacheValue.setContext(this);
        GlobalValue.initializeOnce();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Static, so onApplicationStart runs once per process, on the first activity to start.
     */
    static private boolean applicationStarted=false;
    
    @SuppressLint("NewApi")
    private void onApplicationStart() {
        try {
            // allow network access on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Throwable e) {
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (!applicationStarted) {
            applicationStarted=true;
            onApplicationStart();
        }
        // Both fields change together under the class lock, matching the synchronized static
        // getters.
        synchronized (GameActivity.class) {
            foregroundActivity = this;
            currentActivity = this;
        }
        // Needed before any delayed UI task is queued, since getThread restarts the thread if it
        // has ended.
        DarkThread.getThread(); // make sure dark thread is running.
        if (NoNeedLogin.class.isInstance(this)) {
            return;
        }
        // No login type means no login yet, so the user is sent to the login screen and this one
        // closes.
        if (GlobalValue.getLoginType()==null) {
            UIHelper.startActivity(this,LoginActivity.class);
            finish();
            return;
        }

        // For sina logins a stored access token is required, and the uid is refreshed from it; any
        // failure returns to the login screen.
        if ("sina".equals(GlobalValue.getLoginType())) {
            Weibo weibo=Weibo.getInstance();
            if (weibo.getAccessToken()==null) {
                System.err.println("Weibo access token is not found.");
                UIHelper.startActivity(this,LoginActivity.class);
                finish();
                return;
            }
            System.err.println("Weibo access token is found.");
            // update SINA uid from token.
            try {
                weibo.get_uid(this);
            } catch(Exception e) {
                System.err.println("Failed to get sina id: "+e.getLocalizedMessage());
                UIHelper.startActivity(this,LoginActivity.class);
                finish();
                return;
            }
        }
        WeiDota weidota=WeiDota.getInstance(this);
        // Without a player id the game cannot talk to the server, so login starts again.
        if (weidota.getPid()==null) {
            System.err.println("当前WeiDota.pid为空，重新登录。。。"+weidota.getPid());
            UIHelper.startActivity(this,LoginActivity.class);
            finish();
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        synchronized(GameActivity.class) {
            // Only clears the field if no other activity has taken the foreground since;
            // currentActivity stays set.
            if (foregroundActivity==this)
                foregroundActivity=null;
        }
    }
    
    /**
     * Set in onStart and cleared in onStop, so it is null while no game screen is visible.
     */
    private static GameActivity foregroundActivity=null;
    /**
     * Keeps the last started activity even after it stops.
     */
    private static GameActivity currentActivity=null;
    
    public static synchronized GameActivity getForegroundActivity() {
        return foregroundActivity;
    }
    public static synchronized GameActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

	/**
	 * Nothing to reset on this feedback event.
	 */
	@Override
	public void onResetFB(Activity arg0, Map<String, String> arg1,
			Map<String, String> arg2) {
	}

	@Override
	public void onSubmitFB(Activity arg0) {
		WeiDota weidota=WeiDota.getInstance(this);
	    WeiDota.Player me=GameClient.me();
		Map<String,String> contactMap=new HashMap<String,String>();
        UMFeedbackService.setContactMap(contactMap);
        
		// Player details are added only when a player and pid are known; otherwise the contact map
		// stays empty and no remark map is set.
		if (me!=null && weidota.getPid()!=null) {
	        String serverName=GameClient.getInstance().getGameServer().name;
		    contactMap.put(serverName, weidota.getPid()+" "+me.name);
		    
	        Map<String,String> remarkMap=new HashMap<String,String>();
	        // Adds an admin lookup address for this player, built from the current server, to the
	        // feedback remarks.
	        String admin=weidota.SERVER+"admin.php?get_player=1&pid="+weidota.getPid();
	        remarkMap.put("管理", admin);
	        UMFeedbackService.setRemarkMap(remarkMap);
		}
        
    }
}
