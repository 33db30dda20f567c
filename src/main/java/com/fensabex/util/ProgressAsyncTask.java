/*
 * AsyncTask that ties a progress dialog to the task's lifecycle. The dialog is shown before
 * background work when a message was given and is dismissed on completion or cancellation;
 * cancelling the dialog cancels the task. Callers can cancel with an exception, which onCancelled
 * reports in an alert before running an optional callback; on development machines the alert
 * includes a stack trace. The remaining methods forward progress state straight to the dialog.
 */
package com.fensabex.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.fensabex.weidotaclient.GameClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Run after cancellation handling; set by the three-argument cancel or directly by subclasses.
	 */
	protected Runnable onCancelled;
	protected Context context;
	private String progressMessage;
	/**
	 * When non-null at cancellation time, turns a silent cancel into an error alert.
	 */
	protected Exception cancellingException;
	CustomProgressDialog pd;
	
	/**
	 * Read when the user cancels the dialog; false by default, so a running doInBackground is only
	 * flagged as cancelled, not interrupted.
	 */
	private boolean mayInterruptIfRunning = false;
	
	public ProgressAsyncTask(Context context, int style, boolean cancelable) {
		this.context = context;
		this.pd = new CustomProgressDialog(context);
		pd.setProgressStyle(style);
		pd.setCancelable(cancelable);
		// Cancelling the dialog, which is possible only when it is cancelable, cancels the task
		// using the current interrupt setting.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(mayInterruptIfRunning);
			}
		});
	}

	public ProgressAsyncTask(Context context, String message) {
		// Spinner style, and the user may cancel.
		this(context, android.app.ProgressDialog.STYLE_SPINNER, true);
		this.progressMessage = message;
	}
	
	public ProgressAsyncTask(Context context, String message, boolean cancelable) {
		this(context, android.app.ProgressDialog.STYLE_SPINNER, cancelable);
		this.progressMessage = message;
	}

	public Context getContext() {
		return context;
	}

	public boolean isRunning() {
		// True until the task is cancelled or finished, so a task that has not yet been executed
		// also counts as running.
		return !(isCancelled() || (getStatus() == Status.FINISHED));
	}

	public void setMayInterruptIfRunning(boolean value) {
		mayInterruptIfRunning = value;
	}
	
	@Override
	protected void onPreExecute() {
		try {
			// Without a message the dialog is never shown, and the task runs with no visible
			// progress.
			if (progressMessage != null) {
				pd.setMessage(progressMessage);
				pd.show();
			}
		} catch (Exception e) {
			// A failure to show the dialog is only printed, so the task still proceeds.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		try {
			pd.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		
		// Dismiss errors are ignored so that the error report and callback still run.
		try {
			pd.dismiss();
		} catch (Exception e) {
			// ignore
		} 

		if (cancellingException != null) {
			String message = cancellingException.getLocalizedMessage();
			// On development machines the full trace is appended; for example, a message "timeout"
			// becomes "timeout", a newline, then the trace lines.
			if (GameClient.isDevMachine(context)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter writer = new PrintWriter(baos);
				cancellingException.printStackTrace(writer);
				// Closing the writer flushes the trace into baos before it is read.
				writer.close();
				try {
					baos.close();
					message += "\n" + baos.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			cancellingException.printStackTrace();
			try {
				// onCancelled is passed to the alert. If showing the alert throws, the callback is
				// run directly and a toast carries the message instead.
				UIHelper.showAlert(context, "悲剧了...", message, onCancelled);
			} catch (Exception e) {
				if (onCancelled != null) {
					onCancelled.run();
				}
				UIHelper.showToast(context, message);
			}
		} else {
			if (onCancelled != null) {
				onCancelled.run();
			}
		}
	}

	public void cancel(Exception ex, boolean mayInterruptIfRunning) {
		// Set before cancelling so that onCancelled, which runs afterwards, sees it.
		cancellingException = ex;
		cancel(mayInterruptIfRunning);
	}

	public void cancel(Exception ex, Runnable onCancelled, boolean mayInterruptIfRunning) {
		this.cancellingException = ex;
		this.onCancelled = onCancelled;
		cancel(mayInterruptIfRunning);
	}

	public int getMax() {
		return pd.getMax();
	}

	public int getProgress() {
		return pd.getProgress();
	}

	public int getSecondaryProgress() {
		return pd.getSecondaryProgress();
	}

	public void incrementProgressBy(int diff) {
		pd.incrementProgressBy(diff);
	}

	public void incrementSecondaryProgressBy(int diff) {
		pd.incrementSecondaryProgressBy(diff);
	}

	public boolean isIndeterminate() {
		return pd.isIndeterminate();
	}

	public void setIndeterminate(boolean indeterminate) {
		pd.setIndeterminate(indeterminate);
	}

	public void setIndeterminateDrawable(Drawable d) {
		pd.setIndeterminateDrawable(d);
	}

	public void setMax(int max) {
		pd.setMax(max);
	}

	public void setMessage(CharSequence message) {
		pd.setMessage(message);
	}

	public void setProgress(int value) {
		pd.setProgress(value);
	}

	public void setProgressDrawable(Drawable d) {
		pd.setProgressDrawable(d);
	}

	public void setProgressStyle(int style) {
		pd.setProgressStyle(style);
	}

	public void setSecondaryProgress(int secondaryProgress) {
		pd.setSecondaryProgress(secondaryProgress);
	}

}
