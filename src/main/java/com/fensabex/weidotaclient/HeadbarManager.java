/*
 * Sets up the shared header bar of an Activity. It finds the title, subtitle, return and refresh
 * views by id in the activity's content view. The return button is enabled unless the activity
 * implements the marker CanNotGoBack. The refresh button shows only when the activity implements
 * Refreshable.
 */
package com.fensabex.weidotaclient;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HeadbarManager {
    /**
     * Marker interface with no methods; an activity that implements it gets a disabled return
     * button.
     */
    static public interface CanNotGoBack {

    };

    private Activity activity;

    /**
     * Looks up views with findViewById, so the activity must already have set a layout that
     * contains the header bar ids.
     */
    public HeadbarManager(Activity activity) {
        this.activity = activity;
        setupReturnButton();
        setupRefreshButton();
    }

    public void setTitle(String text) {
        TextView t = (TextView) activity.findViewById(R.id.headbarMainTitle);
        t.setText(text);
    }

    public void setSubTitle(String text) {
        TextView t = (TextView) activity.findViewById(R.id.headbarSubTitle);
        t.setText(text);
    }

    private void setupReturnButton() {
        Button returnButton = (Button) activity
                .findViewById(R.id.headbarReturnButton);
        if (!CanNotGoBack.class.isInstance(activity)) {
            returnButton.setEnabled(true);
            returnButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Going back just finishes the activity, returning to whatever is below it on
                    // the back stack.
                    activity.finish();
                }
            });
        } else {
            returnButton.setEnabled(false);
        }
    }

    private void setupRefreshButton() {
        Button refreshButton = (Button) activity
                .findViewById(R.id.headbarRefreshButton);
        if (Refreshable.class.isInstance(activity)) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Refreshable r = (Refreshable) activity;
                    // Taps made while a refresh is already running are ignored, so no second
                    // refresh starts on top of it.
                    if (!r.refreshing()) {
                        r.refresh();
                    }
                }
            });
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }
}
