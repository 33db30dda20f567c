/*
 * Activity marked GameActivity.NoNeedLogin; on creation it only sets the main layout as its
 * content.
 */
package com.fensabex.weidotaclient;

import android.os.Bundle;

/**
 * 选择游戏服务器
 */
public class SelectGameServerActivity extends GameActivity implements GameActivity.NoNeedLogin {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
