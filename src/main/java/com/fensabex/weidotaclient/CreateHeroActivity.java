/*
 * Collects a new hero's name, password, icon, attribute type and invite name, and registers the
 * hero with the server. The icon comes back from SelectIconActivity through onActivityResult.
 * doCreateHero checks the input in a fixed order and shows an alert for the first problem it
 * finds. On success it stores the new pid, refreshes the player and switches to MainActivity.
 * Pressing back returns to LoginActivity.
 */
package com.fensabex.weidotaclient;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;

public class CreateHeroActivity extends GameActivity implements GameActivity.NoNeedLogin {
	public static final int SELECT_ICON_REQUEST = 1;
	ActivityUtil au = new ActivityUtil(this);
	IconView mHeroIcon = null;
	String chooseHeroIcon = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createhero);
		mHeroIcon = (IconView)findViewById(R.id.livChooseHeroIcon);
		mHeroIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent in = new Intent();
				// SelectIconActivity reads this static field to choose which icon set to show, so
				// it must be set before the activity starts.
				SelectIconActivity.TYPE = "hero_icons";
				in.setClass(CreateHeroActivity.this, SelectIconActivity.class);
				in.setType("heros");
				startActivityForResult(in, SELECT_ICON_REQUEST);
			}
		});

		Button button = (Button)findViewById(R.id.btnCreateHero);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doCreateHero();
			}
		});
		TextView link = (TextView)findViewById(R.id.terms_text);
		link.setText(Html.fromHtml("我已阅读并接受<a href='http://game.example'>DotA圣剑传说注册条款</a>"));
		link.setLinksClickable(true);
		link.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * 完成创建用户，然后跳转至主界面
	 */
	protected void doCreateHero() {
		String heroName = ((EditText)findViewById(R.id.etHeroNameToCreate)).getText().toString();
		String heroPass = ((EditText)findViewById(R.id.etHeroPassToCreate)).getText().toString();
		CheckBox conditions_checkbox = (CheckBox) findViewById(R.id.conditions_checkbox);
		boolean checked = conditions_checkbox.isChecked();
		// Checks run in order (terms accepted, name, password, icon), so only the first failing
		// one is reported.
		if(!checked) {
			au.showAlert("出错了","请勾选我已经阅读并接受DotA圣剑传说注册条款！");
		} else if(heroName.equals("")) {
			au.showAlert("输入错误","英雄名字不能为空！");
		} else if(heroPass.equals("")) {
			au.showAlert("输入错误", "必须输入英雄密码。");
		} else if(chooseHeroIcon==null) {
			au.showAlert("输入错误", "必须选择英雄头像");
		} else {
			int heroType;
			// Strength maps to 1 and the second radio button to 3; any other selection gives 2,
			// which matches the assert in createHero.
			if(((RadioButton)findViewById(R.id.raCreateHeroTypeStr)).isChecked()){
				heroType = 1;
			} else if(((RadioButton)findViewById(R.id.raCreateHeroTypeInt)).isChecked()){
				heroType = 3;
			} else {
				heroType = 2;
			}
			String inviteHero = ((EditText)findViewById(R.id.etInviteHero)).getText().toString();
			int type = 0;
			String sina_id = null;
			try {
				// Passes a null sina_id to player_new.
				String pid = createHero(sina_id, heroName, heroPass, chooseHeroIcon, heroType, inviteHero);
				WeiDota weidota = WeiDota.getInstance(this);
				weidota.setPid(pid);
				// Stores the new pid before refreshing the player, so updateMe works with the new
				// hero.
				GameClient.getInstance().updateMe(null);
				// type is always 0 at this point, so the login type is recorded as "name".
				if(type == 0) {
					GlobalValue.setLoginType("name");
				}
				finish();
				Intent in = new Intent();
				in.setClass(this, MainActivity.class);
				startActivity(in);
			} catch(Exception e) {
				e.printStackTrace();
				// A server error whose message starts with "Duplicate entry" is reported as a name
				// already in use; any other failure shows its message as is.
				if(e.getMessage()!=null && e.getMessage().startsWith("Duplicate entry")){
					au.showAlert("创建英雄失败", "这个英雄名字太流行了，已经被其他人使用了。\n换一个更有个性的名字吧。");
				} else {
					au.showAlert("创建英雄出错", e.getLocalizedMessage());
				}
			}
		}
	}

	private String createHero(String sina_id, String heroName,
			String heroPass, String heroIcon, int heroType, String inviteCode) throws WeiDota.WeiDotaException {
		assert(heroType == 1 || heroType == 2 || heroType == 3);
		WeiDota weidota = WeiDota.getInstance(this);
		return weidota.player_new(sina_id, heroName, heroPass, heroIcon, heroType, inviteCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == SELECT_ICON_REQUEST && resultCode == RESULT_OK){
    		// The chosen icon's name is carried in the result Intent's type field.
    		this.chooseHeroIcon = data.getType();
    		mHeroIcon.setIcon(this.chooseHeroIcon);
    	}
	}

	@Override
	public void onBackPressed() {
		// Back leaves for the login screen and finishes this activity instead of following the
		// normal back stack.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
