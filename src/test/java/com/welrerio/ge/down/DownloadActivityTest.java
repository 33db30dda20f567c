/*
 * Tests the download screen MainActivity against an HttpServer on a free local port, with
 * DownService bound through Robolectric. /game.apk sends the whole 300 KiB file, and /slow.apk
 * sends 8 KiB chunks until the client closes. Each test fills in the URL and file name, clicks
 * start, then polls with waitFor on the status text or the file size, since the download completes
 * asynchronously. Together the tests cover completion, a download surviving the screen's
 * destruction, and cancel.
 */
package com.welrerio.ge.down;

import static com.fensabex.weidotaclient.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrerio.ge.service.DownService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The download screen: a file served on this machine is downloaded whole, also after the screen closes, and cancel stops a download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * 300 × 1024 = 307200 bytes, which the status shows as 300.0K.
	 */
	private final byte[] file = new byte[300 * 1024];
	private HttpServer http;
	private ActivityController<MainActivity> controller;
	private MainActivity screen;

	@Before
	public void serveAndOpen() throws Exception {
		// Non-zero content, so an empty or zero-filled file on disk fails the byte comparison.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) (i * 31);
		// Port 0 lets the system pick a free port; url() reads it back from getAddress().
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/game.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The length is sent, so the client knows the total and can show 300.0K/300.0K.
				ex.sendResponseHeaders(200, file.length);
				OutputStream out = ex.getResponseBody();
				out.write(file);
				out.close();
			}
		});
		// A file that comes slowly and never ends.
		http.createContext("/slow.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// A length of 0 makes the response chunked with no known total, so this download
				// only ends on cancel.
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				try {
					while (true) {
						// 8192 bytes every 20 ms; the loop only ends when a write throws after the
						// client closes, and that exception is swallowed.
						out.write(file, 0, 8192);
						out.flush();
						Thread.sleep(20);
					}
				} catch (Exception closedByTheClient) {
				}
			}
		});
		http.start();
		// What Android does on bindService: the service's binder goes to the screen.
		DownService service = Robolectric.buildService(DownService.class).create().get();
		// Registered before setup(), so when the screen binds during its lifecycle it gets this
		// service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownService.class), service.onBind(new Intent()));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		screen = controller.get();
		// Lets pending main-looper work, such as the bind callback, run before a test starts.
		idle();
	}

	@After
	public void stopServing() {
		// stop(0) closes the server at once, without waiting for open exchanges such as the
		// endless slow one.
		http.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	private void download(String path, String name) {
		((EditText) screen.findViewById(R.string.ok)).setText(url(path));
		((EditText) screen.findViewById(R.string.delete_all)).setText(name);
		screen.findViewById(R.string.cancel).performClick();
	}

	private String status() {
		return ((TextView) screen.findViewById(R.string.close)).getText().toString();
	}

	@Test
	public void downloadsAFileWholeWithItsProgress() throws Exception {
		download("/game.apk", "game.apk");
		waitFor(() -> status().startsWith("下载完成"));
		assertEquals("下载完成 300.0K/300.0K", status());
		assertEquals(100, ((ProgressBar) screen.findViewById(R.string.app_name)).getProgress());
		assertArrayEquals(file, Files.readAllBytes(new File(screen.getFilesDir(), "game.apk").toPath()));

		// Its options menu is the game menu.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.miAbout));
	}

	@Test
	public void aDownloadGoesOnAfterTheScreenIsClosed() throws Exception {
		download("/game.apk", "game.apk");
		final File saved = new File(screen.getFilesDir(), "game.apk");
		// The screen is destroyed mid-download; the file still reaching full length shows the work
		// goes on outside the activity.
		controller.pause().stop().destroy();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		waitFor(() -> saved.length() == file.length);
		// One unbound connection shows the screen unbound from the service when it was destroyed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		download("/slow.apk", "slow.apk");
		// Cancel is clicked only once bytes are flowing, so it hits a running download.
		waitFor(() -> status().startsWith("正在下载"));
		assertFalse(((TextView) screen.findViewById(R.string.send)).getText().toString().isEmpty());
		screen.findViewById(R.string.hello).performClick();
		waitFor(() -> status().equals("已取消"));
		// The partial file must be removed after cancel.
		assertFalse(new File(screen.getFilesDir(), "slow.apk").exists());
	}
}
