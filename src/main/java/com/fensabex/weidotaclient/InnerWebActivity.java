/*
 * Shows a web page inside the app. open puts the URL into an intent under EXTRA_URL and starts
 * this activity; onStart reads it back and loads it into the layout's WebView with JavaScript on,
 * form data saved and password saving off.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class InnerWebActivity extends GameActivity implements GameActivity.NoNeedLogin {

	public static String EXTRA_URL="com.fensabex.weidotaclient.InnerWebActivity.url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.innerweb);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent in=getIntent();
		String url=in.getStringExtra(EXTRA_URL);
		WebView wv=(WebView)findViewById(R.id.wvInnerWeb);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSaveFormData(true);
		wv.getSettings().setSavePassword(false);
		wv.loadUrl(url);
	}
	
	public static void open(Context context,String url){
		Intent in = new Intent();
		in.setClass(context, InnerWebActivity.class);
		in.putExtra(EXTRA_URL, url);
		context.startActivity(in);
	}
	
	/**
	 * Finishing here means the page is not kept once the activity stops being visible; showing it
	 * again needs another call to open.
	 */
	@Override
	public void onStop() {
		super.onStop();
		finish();
	}

}
