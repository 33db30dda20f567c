/*
 * Static Android UI helpers: CustomDialog alerts, progress dialogs, activity launching,
 * dip-to-pixel conversion, layout inflation and a list ViewBinder. Toasts requested with an
 * Activity go to one shared custom toast whose text stacks recent messages. showToast routes the
 * call, showChickenToast creates that toast once on the main thread and posts each update there,
 * and joinChickenToastMessages renders the shared message list.
 */
package com.fensabex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.weidotaclient.IconView;
import com.fensabex.weidotaclient.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UIHelper {

	/**
	 * Created by the first showChickenToast call that runs on the main thread, then reused for
	 * every later Activity toast.
	 */
	private static Toast chickenToast;

	/**
	 * Messages stacked in the shared toast, oldest first; at most three, and cleared when more
	 * than 2000 ms pass between shows.
	 */
	private static List<String> chickenToastMessages=new LinkedList<String>();
	protected static long lastShowToastTime;
	private UIHelper() {
		
	}
	/**
	 * The only button cancels the dialog and then runs onClose if given; since the dialog is not
	 * cancelable, onClose runs only through that button. Any exception from building or showing is
	 * printed and swallowed, so the caller gets no signal.
	 */
	public static void showAlert(Context context, String title, String message,
			final Runnable onClose) {
		try {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					context);

			if (title != null)
				customBuilder.setTitle(title);
			if (message != null)
				customBuilder.setMessage(message);
			customBuilder.setPositiveButton("知道了",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					dialog.cancel();
					if (onClose != null)
						onClose.run();
				}
			});
			Dialog alert = customBuilder.create();
			alert.setCancelable(false);
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows nothing when message is null or is the literal string "null".
	 */
	public static void showAlert(Context context, String title, String message) {
		if (message != null && !"null".equals(message))
			showAlert(context, title, message, null);
	}

	public static void showAlert(CustomDialog.Builder alert) {
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showAlert(CustomDialog alert) {
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showAlert(AlertDialog.Builder alert) {
		try {
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the single-button form, this leaves the dialog cancelable and hands both listeners to
	 * the builder unchanged.
	 */
	public static void showAlert(Context context, String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
		try {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					context);

			if (title != null)
				customBuilder.setTitle(title);
			if (message != null)
				customBuilder.setMessage(message);
			customBuilder.setPositiveButton(positiveButtonText,positiveClickListener);
			customBuilder.setNegativeButton(negativeButtonText,negativeClickListener);
			Dialog alert = customBuilder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-Activity contexts get a plain Toast shown at once. The returned toast is null when the
	 * shared toast is first requested off the main thread.
	 */
	public static Toast showToast(Context context, final String message,int duration) {
		Activity activity=null;
		if(Activity.class.isInstance(context))
			activity=(Activity)context;
		if (activity!=null) {
			return showChickenToast(activity, message, duration);
		} else {
			Toast t = Toast.makeText(context, message, duration);
			t.show(); 
			return t;
		}
	}
	private static Toast showChickenToast(final Activity activity, final String message,final int duration) {
		
		
		View layout;
		if (chickenToast == null) {
			// The toast is made on the main thread: a first call from any other thread is posted whole.
			if (activity.getMainLooper().getThread() != Thread.currentThread()) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showChickenToast(activity, message, duration);
					}
				});
				return chickenToast;
			}
			LayoutInflater inflater = activity.getLayoutInflater();
			layout = inflater.inflate(R.layout.toast_layout,
			(ViewGroup) activity.findViewById(R.id.toast_layout_root));
			// Duration is set only here, so every later call reuses the duration from the first
			// call.
			Toast toast = new Toast(activity);
			toast.setDuration(duration);
			toast.setView(layout);
			chickenToast=toast;
		} else {
			layout = chickenToast.getView();
		}
		Runnable showRunner=new Runnable() {
			
			@Override
			public void run() {
				TextView  text = (TextView) layout.findViewById(R.id.text);
				// Example: A, B and C shown within 2000 ms of each other read "A\nB\nC"; a fourth
				// message D drops A to give "B\nC\nD"; after a longer gap only the new message
				// shows.
				if(MyUtil.time_ms()-lastShowToastTime>2000){
					chickenToastMessages.clear();
				}
				while(chickenToastMessages.size()>2)chickenToastMessages.remove(0);
				chickenToastMessages.add(message);
				text.setText(
				joinChickenToastMessages()
				);
				layout.getBackground().setAlpha(255);
				chickenToast.show();
				lastShowToastTime=MyUtil.time_ms();
			}
		};
		// Views may only change on the main thread, so an off-thread call posts showRunner and
		// returns before the text changes.
		if((activity.getMainLooper().getThread()==Thread.currentThread())){
			showRunner.run();
			return chickenToast;
		}else{
			activity.runOnUiThread(showRunner);
			return chickenToast;
		}
	}
	
	protected static CharSequence joinChickenToastMessages() {
		Iterator<String> it=chickenToastMessages.iterator();
		StringBuffer sb=new StringBuffer();
		boolean first=true;
		while(it.hasNext()){
			if(!first){
				sb.append('\n');
			}
			sb.append(it.next());
			first=false;
		}
		return sb.toString();
	}
	/**
	 * The duration here matters only for non-Activity contexts or when the shared toast is first
	 * created.
	 */
	public static Toast showToast(Context context,final String message) {
		return showToast(context,message,Toast.LENGTH_SHORT);
	}
	
	public static final int DKGREEN=Color.rgb(0x0b, 0x61, 0x0b);
	public static final int DKGOLD=Color.rgb(0x7b, 0x54, 0x00);
	public static void startActivity(Context context,
			Class<? extends Activity> activityCls) {
		Intent in = new Intent();
		in.setClass(context, activityCls);
		context.startActivity(in);
	}
	private static SimpleAdapter.ViewBinder iconViewBinder;
	/**
	 * Lazily builds one binder shared by all callers. An IconView gets the value's string form as
	 * its icon. A TextView whose data is a Pair gets first as text and second as colour, so the
	 * Pair must hold a String and an Integer. Returning false leaves any other view to
	 * SimpleAdapter's default binding.
	 */
	public static SimpleAdapter.ViewBinder getUsefulViewBinder(){
		if(iconViewBinder==null){
			iconViewBinder=new SimpleAdapter.ViewBinder() {
				
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if(IconView.class.isInstance(view)){
						IconView image = (IconView) view;
						image.setIcon(textRepresentation);
						return true;
					}else if(TextView.class.isInstance(view)&&Pair.class.isInstance(data)){
						TextView textView = (TextView)view;
						Pair<String,Integer> p=(Pair<String,Integer>)data;
						textView.setText(p.first);
						textView.setTextColor(p.second);
						return true;
					}
					return false;
				}
			};
		}
		return iconViewBinder;
	}
	
	/**
	 * The dialog is returned even if show() threw.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		try{
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		return dialog;
	}
	public static void cancel(ProgressDialog dialog) {
		try{
			dialog.cancel();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * applyDimension multiplies by the display density and the cast truncates: 10 dip at density
	 * 1.5 gives 15, and 3 dip gives 4.5, which becomes 4.
	 */
	public static int getPixels(Context con,int dipValue) {  
		  Resources r = con.getResources();  
		  return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());  
		}  
	/**
	 * With a null parent, the layout root's layout_ attributes are not applied until the view is
	 * added to a parent.
	 */
	public static View inflate(Context con, int layout) {
		LayoutInflater inflater = LayoutInflater.from(con);
		// 引入窗口配置文件
		return inflater.inflate(layout, null);
	}
}
