/*
 * Robolectric tests of the dialog helpers: a CustomDialog made by its Builder or by confirm, a
 * ProgressAsyncTask whose progress dialog is tied to the task, and UIHelper's toast when it is
 * called off the main thread. Each test gets a freshly set-up plain Activity. Button listeners
 * come from recorder, which logs each click into the shared calls list as three entries, so the
 * assertions can index the listener name, the dialog and the button code.
 */
package com.fensabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fensabex.weidotaclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
	private Activity activity;
	/**
	 * Flat click log: each click appends three items, so index 0 is the first click's listener
	 * name, 1 its dialog and 2 its button code.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The listener only records and never dismisses, so any closing seen afterwards comes from the
	 * dialog itself.
	 */
	private DialogInterface.OnClickListener recorder(final String name) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add(name);
				calls.add(dialog);
				calls.add(which);
			}
		};
	}

	@Test
	public void builderMakesTheDialogAndItsButtonsCloseIt() {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle("系统公告牌");
		builder.setMessage("公告牌上空空如也");
		TextView custom = new TextView(activity);
		builder.setView(custom);
		builder.setPositiveButton("添加", recorder("add"));
		builder.setNegativeButton("关闭", null);
		CustomDialog dialog = builder.create();
		assertFalse(dialog.isShowing());
		dialog.show();
		assertEquals("系统公告牌", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("公告牌上空空如也", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// The custom view must sit inside the content container, not merely be attached somewhere
		// in the dialog.
		assertSame(dialog.findViewById(R.id.content), custom.getParent());
		assertEquals(View.GONE, dialog.findViewById(R.id.neutralButton).getVisibility());

		// A listener that does not cancel still sees the dialog go away.
		dialog.findViewById(R.id.positiveButton).performClick();
		// Three entries means exactly one recorded click.
		assertEquals(3, calls.size());
		assertSame(dialog, calls.get(1));
		assertEquals(DialogInterface.BUTTON_POSITIVE, calls.get(2));
		assertFalse(dialog.isShowing());

		// A button without a listener only closes the dialog.
		CustomDialog shown = builder.show();
		// The same builder yields a second dialog through show(), which is already showing when it
		// returns.
		assertTrue(shown.isShowing());
		shown.findViewById(R.id.negativeButton).performClick();
		assertFalse(shown.isShowing());
		// Still three: the negative button had no listener, so nothing new was logged.
		assertEquals(3, calls.size());
	}

	@Test
	public void confirmShowsItselfAndDecliningRunsOnCancel() {
		CustomDialog.confirm(activity, "确定要解除绑定吗？", "解除绑定将使你的帐号非常不安全！",
				recorder("ok"), recorder("cancel"));
		// confirm hands back nothing that the test keeps, so the dialog is fetched as the most
		// recently shown one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要解除绑定吗？", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// Back does not close it: the user answers with a button.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.negativeButton).performClick();
		// Index 0 is the listener name and index 2 the button code of the only recorded click.
		assertEquals("cancel", calls.get(0));
		assertEquals(DialogInterface.BUTTON_NEGATIVE, calls.get(2));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void progressTaskShowsItsMessageAndCancellingTheDialogCancelsTheTask() throws Exception {
		// The latch keeps doInBackground blocked, so the task is still running when the dialog is
		// cancelled; it is released at the end so the worker thread can finish.
		final CountDownLatch release = new CountDownLatch(1);
		ProgressAsyncTask<Void, Void, Void> task = new ProgressAsyncTask<Void, Void, Void>(activity, "正在载入服务器列表...") {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		};
		task.execute();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// execute shows a CustomProgressDialog before the background work returns.
		assertTrue(dialog instanceof CustomProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals("正在载入服务器列表...",
				((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());
		task.setMessage("快好了");
		assertEquals("快好了", ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).getText().toString());

		dialog.cancel();
		// Drains the queued main-thread messages, through which the dialog's cancel notification
		// is delivered, before isCancelled is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		release.countDown();
	}

	@Test
	public void aFirstToastFromAnotherThreadIsMadeAndShownOnTheMainThread() throws Exception {
		// Clears UIHelper's private static toast through reflection, so this call is the first
		// toast, the case where the toast has to be created.
		Field shared = UIHelper.class.getDeclaredField("chickenToast");
		shared.setAccessible(true);
		shared.set(null, null);
		final Throwable[] failure = new Throwable[1];
		// failure captures anything thrown on the worker thread, since an exception there would
		// not otherwise fail the test.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					UIHelper.showToast(activity, "购买成功");
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		});
		worker.start();
		// join makes sure showToast has returned before failure is checked.
		worker.join();
		assertNull(failure[0]);
		// The toast only appears once the main looper's queue has been drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("购买成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}
}
