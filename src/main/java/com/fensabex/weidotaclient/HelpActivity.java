package com.fensabex.weidotaclient;

import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends GameActivity
{
    private HeadbarManager headbarManager;

    private WebView paypalWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        // Created after setContentView, because HeadbarManager looks up headbar views in this
        // layout.
        headbarManager = new HeadbarManager(this);
        headbarManager.setTitle("新手帮助");

        paypalWebView = (WebView) findViewById(R.id.PaypalWebView);
        paypalWebView.getSettings().setJavaScriptEnabled(true);
        paypalWebView.getSettings().setSaveFormData(true);
        paypalWebView.getSettings().setSavePassword(false);
        paypalWebView.setVerticalScrollBarEnabled(false);
        paypalWebView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WeiDota weidota = WeiDota.getInstance(this);

        // Load the help page only once per activity instance
        if (paypalWebView.getUrl() == null) {
            // Built from the server base plus this player's pid, for example SERVER +
            // "faq.php?pid=7".
            String url = WeiDota.getInstance(this).SERVER + "faq.php?pid="
                    + weidota.getPid();
            paypalWebView.loadUrl(url);
        }
    }
}
