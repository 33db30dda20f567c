package com.welrerio.ge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.util.MMYLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one URL at a time into a file of the app's files folder, on a worker thread. Started
 * and bound: the activity reaches it through its DownBinder and hears the progress through its
 * OnDownListener (called on the worker thread).
 */
public class DownService extends Service {
	private static final String TAG = "DownService";
	/** Shortest time between two progress reports, in ms. */
	private static final long REPORT_INTERVAL = 500;

	public interface OnDownListener {
		void onDownUpdate(DownBean bean);
	}

	public class DownBinder extends Binder {
		public DownService getService() {
			return DownService.this;
		}
	}

	private final IBinder binder = new DownBinder();
	private OnDownListener listener;
	private volatile DownBean current;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setOnDownListener(OnDownListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts downloading url into a file called name (the URL's last part when name is empty). A
	 * download already running goes on; the new one is refused and false returned.
	 */
	public synchronized boolean download(String url, String name) {
		if (current != null && !current.finished)
			return false;
		if (name == null || name.trim().length() == 0)
			name = url.substring(url.lastIndexOf('/') + 1);
		final DownBean bean = new DownBean(url, name.trim());
		bean.path = new File(getFilesDir(), bean.name).getAbsolutePath();
		current = bean;
		new Thread(new Runnable() {
			public void run() {
				fetch(bean);
			}
		}, TAG).start();
		return true;
	}

	/** Stops the running download; its part-written file is deleted. */
	public void cancel() {
		DownBean bean = current;
		if (bean != null && !bean.finished)
			bean.cancelled = true;
	}

	private void fetch(DownBean bean) {
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection conn = new URL(bean.url).openConnection();
			bean.total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(bean.path);
			byte[] buffer = new byte[8192];
			long lastTime = System.currentTimeMillis();
			long lastBytes = 0;
			int n;
			while (!bean.cancelled && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				bean.downloaded += n;
				long now = System.currentTimeMillis();
				if (now - lastTime >= REPORT_INTERVAL) {
					bean.speed = (bean.downloaded - lastBytes) * 1000 / (now - lastTime);
					lastTime = now;
					lastBytes = bean.downloaded;
					report(bean);
				}
			}
		} catch (Exception e) {
			MMYLog.e(TAG, e);
			bean.error = e.getLocalizedMessage();
		} finally {
			close(in);
			close(out);
		}
		if (bean.cancelled || bean.error != null)
			new File(bean.path).delete();
		bean.finished = true;
		report(bean);
	}

	private void report(DownBean bean) {
		OnDownListener l = listener;
		if (l != null)
			l.onDownUpdate(bean);
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
			MMYLog.e(TAG, e);
		}
	}
}
