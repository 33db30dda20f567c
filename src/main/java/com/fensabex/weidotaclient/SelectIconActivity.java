/*
 * Lets the user pick an icon from a grid. On each start, MakeIconsTask fetches the icon names of
 * category TYPE in the background through WeiDota. It then fills a table four per row, with square
 * cells sized from the table's width. Tapping an icon sends its name back to the caller as the
 * launching intent's type with RESULT_OK and closes the screen.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.ProgressAsyncTask;

import java.util.Vector;

public class SelectIconActivity extends GameActivity implements GameActivity.NoNeedLogin {
	/**
	 * Icon category that every MakeIconsTask requests from get_icons.
	 */
	public static String TYPE = "hero_icons";
	private static final int ICONS_PER_ROW = 4;

	protected ActivityUtil au;
	
	public SelectIconActivity() {
		this.au = new ActivityUtil(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_icon);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent in = this.getIntent();
		in.getType();
		// A fresh load runs on every start, so returning to this screen fetches the icons again
		// and rebuilds the grid.
		new MakeIconsTask(this).execute();
	}

	class MakeIconsTask extends ProgressAsyncTask<Void, Void, Vector<String>> {

		public MakeIconsTask(Context context) {
			super(context, "载入英雄头像...", false);
		}
		
		@Override
		protected Vector<String> doInBackground(Void... params) {
			Vector<String> icons = null;
			try {
				icons = new Vector<String>();
				WeiDota weidota = WeiDota.getInstance(this.getContext());
				icons = weidota.get_icons(TYPE);
			} catch (Exception e) {
				// Any exception is handed to the task's cancel, and null is returned.
				this.cancel(e, false);
				icons = null;
			}
			return icons;
		}

		@Override
		protected void onPostExecute(Vector<String> icon_files) {
			super.onPostExecute(icon_files);
			TableLayout iconTable = (TableLayout)SelectIconActivity.this.findViewById(R.id.tlIconTable);
			// Cleared before the null check, so a failed load leaves an empty grid instead of old
			// icons.
			iconTable.removeAllViews();
			if(icon_files == null)
				return;

			TableRow row = null;
			// Cell side is an integer quarter of the table's width at this moment. For example,
			// 410 px gives 102 px squares.
			int iconsize = (iconTable.getWidth()/ICONS_PER_ROW);
			for(int i = 0; i < icon_files.size(); i++) {
				final String fn = icon_files.elementAt(i);
				IconView liv = new IconView(
						SelectIconActivity.this,
						fn
				);
				liv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent in = SelectIconActivity.this.getIntent();
						// The picked file name goes back in the original intent's type field. The
						// caller reads it from there, not from an extra.
						in.setType(fn);
						SelectIconActivity.this.setResult(RESULT_OK, in);
						SelectIconActivity.this.finish();
					}
					
				});
				// A new row starts for the first icon and whenever the current row already holds
				// four. For example, ten icons give rows of 4, 4 and 2.
				if(row == null || row.getChildCount() >= ICONS_PER_ROW) {
					row = new TableRow(iconTable.getContext());
					row.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT)
					);
					iconTable.addView(row);
				}

				row.addView(liv, new TableRow.LayoutParams(iconsize, iconsize));
			}
			iconTable.requestLayout();
		}

		
	}
}
