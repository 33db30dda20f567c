/*
 * Opens a dialog that lists one button per option and reports the user's pick or cancellation to a
 * listener. Picking an option closes the dialog and passes that option's text to onChoose. The
 * cancel button calls onCancel. With an empty options array, only the cancel button is offered.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fensabex.util.CustomDialog;
import com.fensabex.util.UIHelper;

public class ChooseOneDialog {
	public static void open(Context context, String title, String[] options, final ChooseOneDialogListener listener) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(title);
		ViewGroup view = (ViewGroup)UIHelper.inflate(context, R.layout.choose_one);
		builder.setView(view);
		final CustomDialog dialog = builder.create();
		ViewGroup viewList = (ViewGroup) view.findViewById(R.id.ChooseOneList);
		int button_text_color = context.getResources().getColor(R.color.button_color);
		// Each option string is captured by its own click handler, so the listener gets back
		// exactly the text on the pressed button.
		for(final String option : options) {
			Button button = new Button(context);
			button.setText(option);
			button.setBackgroundResource(R.drawable.button_bg);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			button.setTextColor(button_text_color);
			// Buttons fill the width and take a fixed height from UIHelper.getPixels for 40, with
			// 5-pixel margins on all sides.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, UIHelper.getPixels(context, 40));
			lp.setMargins(5, 5, 5, 5);
			viewList.addView(button, lp);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closes the dialog before reporting the choice, while the cancel button
					// reports first and closes afterwards.
					dialog.cancel();
					listener.onChoose(option);
				}
			});
		}
		view.findViewById(R.id.ChooseOneCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCancel();
				dialog.cancel();
			}
		});
		dialog.show();
	}

    public static interface ChooseOneDialogListener {
    	public abstract void onChoose(String option);
    	public abstract void onCancel();
    }
}
