/*
 * Shows the help page in a WebView with JavaScript on. The header bar is set up in onCreate, and
 * the page loads in onStart from the server's faq.php with the current pid.
 */
package com.fensabex.weidotaclient;

import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends GameActivity
{
    private HeadbarManager headbarManager;

    private WebView helpWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before HeadbarManager is built, because it looks up the header
        // views.
        setContentView(R.layout.help);

        headbarManager = new HeadbarManager(this);
        headbarManager.setTitle("新手帮助");

        helpWebView = (WebView) findViewById(R.id.PaypalWebView);
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.getSettings().setSaveFormData(true);
        helpWebView.getSettings().setSavePassword(false);
        helpWebView.setVerticalScrollBarEnabled(false);
        helpWebView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WeiDota weidota = WeiDota.getInstance(this);

        // Load the help page only once per activity instance
        if (helpWebView.getUrl() == null) {
            // For example, pid 7 gives SERVER followed by "faq.php?pid=7".
            String url = WeiDota.getInstance(this).SERVER + "faq.php?pid="
                    + weidota.getPid();
            helpWebView.loadUrl(url);
        }
    }
}
