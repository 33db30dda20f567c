/*
 * Builds and shows the app's dialog from its own layout, in the AlertDialog.Builder style. Builder
 * setters only record values and return the builder. create inflates the layout and fills or hides
 * the icon, the message, a custom view and up to three buttons; show is create followed by
 * showing. confirm wraps this for a two-button question that the back key or an outside touch
 * cannot dismiss.
 */
package com.fensabex.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;

/**
 * The game's dialog, drawn from R.layout.dialog. Build it with CustomDialog.Builder, the way
 * AlertDialog.Builder is used.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	/**
	 * Shows a question with 确定 and 取消. The user must answer with a button: onCancel (may be
	 * null) runs when he declines.
	 */
	public static CustomDialog confirm(Context ctx, String title, String message,
			DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		Builder builder = new Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定", onOk);
		builder.setNegativeButton("取消", onCancel);
		CustomDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Fields stay null or zero until set, and create reads them all at once, so setters called
	 * after create leave a dialog already built unchanged.
	 */
	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		/**
		 * 0 keeps the layout's own text size; create applies the value only when it is greater
		 * than 0.
		 */
		private int messageTextSize;
		private Drawable icon;
		private View contentView;
		private String positiveButtonText, negativeButtonText, neutralButtonText;
		private DialogInterface.OnClickListener positiveButtonListener,
				negativeButtonListener, neutralButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** In sp. */
		public Builder setMessageTextSize(int size) {
			this.messageTextSize = size;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		/** The view is placed under the message when create() is called. */
		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			this.neutralButtonText = text;
			this.neutralButtonListener = listener;
			return this;
		}

		/**
		 * Builds the dialog without showing it. A button calls its listener with the dialog and
		 * then closes the dialog; a button without a listener only closes it.
		 */
		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			dialog.setContentView(layout);

			TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(title);
			ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
			// The icon view is changed only when an icon was set; otherwise the layout's own
			// setting stands.
			if (icon != null) {
				iconView.setImageDrawable(icon);
				iconView.setVisibility(View.VISIBLE);
			}
			TextView messageView = (TextView) layout.findViewById(R.id.message);
			// Without a message, the view is set GONE, so it takes no space.
			if (message != null) {
				messageView.setText(message);
				if (messageTextSize > 0)
					messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
			} else {
				messageView.setVisibility(View.GONE);
			}
			LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
			if (contentView != null) {
				// A View can have only one parent and addView throws if it already has one, so a
				// view reused from an earlier dialog is detached first.
				if (contentView.getParent() != null)
					((ViewGroup) contentView.getParent()).removeView(contentView);
				content.addView(contentView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				// No custom view: the whole content container is GONE.
				content.setVisibility(View.GONE);
			}
			// Buttons are wired positive, neutral, negative; anyButton turns true as soon as one
			// of them has text.
			boolean anyButton = setButton(dialog, layout, R.id.positiveButton, positiveButtonText,
					positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			anyButton |= setButton(dialog, layout, R.id.neutralButton, neutralButtonText,
					neutralButtonListener, DialogInterface.BUTTON_NEUTRAL);
			anyButton |= setButton(dialog, layout, R.id.negativeButton, negativeButtonText,
					negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			// With no button at all, the positive button's parent container is hidden as well.
			if (!anyButton)
				((View) layout.findViewById(R.id.positiveButton).getParent()).setVisibility(View.GONE);
			return dialog;
		}

		/**
		 * Hides the button and returns false when text is null. Otherwise it sets the text and a
		 * click handler that hands the dialog and which (a DialogInterface.BUTTON_ constant) to
		 * the listener, then dismisses, so a listener cannot keep the dialog open.
		 */
		private static boolean setButton(final CustomDialog dialog, View layout, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) layout.findViewById(id);
			if (text == null) {
				button.setVisibility(View.GONE);
				return false;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
			return true;
		}

		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
