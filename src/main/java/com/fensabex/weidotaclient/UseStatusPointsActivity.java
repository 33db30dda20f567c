/*
 * Lets the player split unused status points among strength, intelligence and agility, then
 * returns the chosen amounts to the calling activity. onStart copies the base stats and the point
 * pool from GameClient.me(), clears the pending additions and wires the buttons. onClick and
 * onLongClick change the three pending counters, and updateViewValues redraws them. Ok packs the
 * counters into the result intent and Cancel just finishes. The pending sum stays between zero and
 * the pool.
 */
package com.fensabex.weidotaclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fensabex.util.UIHelper;

public class UseStatusPointsActivity extends GameActivity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Key for the int array [int, str, agi] that confirmUseStatusPoints puts in the result intent.
	 */
	public static final String EXTRA_ADDSP_RESULT = "com.fensabex.weidotaclient.addsp_result";
	/**
	 * The base values are only displayed; the mAdd fields hold pending additions that are sent
	 * back only on Ok.
	 */
	private int mBaseStr=0;
	private int mBaseInt=0;
	private int mBaseAgi=0;
	private int mAddStr=0;
	private int mAddInt=0;
	private int mAddAgi=0;
	/**
	 * The pool the pending additions draw from; remaining is the pool minus all three additions.
	 */
	private int mUnusedStatusPoints = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usesp);
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no current player nothing is loaded and no listeners are set, so the buttons stay
		// inert.
		if (isFinishing()||GameClient.me()==null)return;
		WeiDota.Player me=GameClient.me();
		if(me!=null){
			mBaseInt=me.base_intelligence;
			mBaseStr=me.base_strength;
			mBaseAgi=me.base_agility;
			mUnusedStatusPoints=me.unused_status_points;
			// Reset on every onStart, so coming back to this screen drops earlier pending choices.
			mAddStr=0;mAddInt=0;mAddAgi=0;
			
			((TextView)findViewById(R.id.tvUseSpBaseInt)).setText(""+mBaseInt);
			((TextView)findViewById(R.id.tvUseSpBaseStr)).setText(""+mBaseStr);
			((TextView)findViewById(R.id.tvUseSpBaseAgi)).setText(""+mBaseAgi);
			((Button)findViewById(R.id.btnUseSpAddInt)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpAddStr)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpAddAgi)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecInt)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecStr)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecAgi)).setOnClickListener(this);
			
			((Button)findViewById(R.id.btnUseSpAddInt)).setOnLongClickListener(this);
			((Button)findViewById(R.id.btnUseSpAddStr)).setOnLongClickListener(this);
			((Button)findViewById(R.id.btnUseSpAddAgi)).setOnLongClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecInt)).setOnLongClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecStr)).setOnLongClickListener(this);
			((Button)findViewById(R.id.btnUseSpDecAgi)).setOnLongClickListener(this);
			
			((Button)findViewById(R.id.btnUseSpOk)).setOnClickListener(this);
			((Button)findViewById(R.id.btnUseSpCancel)).setOnClickListener(this);
			updateViewValues();
			UIHelper.showToast(this, "长按按钮可以一次加/减100点，更加省力。", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Remaining is derived rather than stored: a pool of 10 with 3 str and 2 int pending shows 5.
	 */
	private void updateViewValues(){
		((TextView)findViewById(R.id.tvUseSpIntToAdd)).setText(""+mAddInt);
		((TextView)findViewById(R.id.tvUseSpStrToAdd)).setText(""+mAddStr);
		((TextView)findViewById(R.id.tvUseSpAgiToAdd)).setText(""+mAddAgi);
		((TextView)findViewById(R.id.tvUseSpUnusedStatusPoints)).setText(""+(mUnusedStatusPoints - mAddStr - mAddInt - mAddAgi));
	}

	public void onClick(View v) {
		// Add buttons act only while the sum is below the pool: with a pool of 5 and 5 already
		// pending, a tap on Add changes nothing.
		if(mAddStr + mAddInt + mAddAgi < mUnusedStatusPoints){
			if(v.getId()== R.id.btnUseSpAddStr){
				mAddStr ++;
			}
			else if(v.getId() == R.id.btnUseSpAddInt){
				mAddInt ++;
			}
			else if(v.getId() == R.id.btnUseSpAddAgi){
				mAddAgi ++;
			}
		}
		// Decrements stop at zero, so a counter never goes below the player's base value.
		if(v.getId() == R.id.btnUseSpDecStr){
			if(mAddStr>0){
				mAddStr--;
			}
		}
		else if(v.getId() == R.id.btnUseSpDecInt){
			if(mAddInt>0){
				mAddInt--;
			}
		}
		else if(v.getId() == R.id.btnUseSpDecAgi){
			if(mAddAgi>0){
				mAddAgi--;
			}
		}
		// The redraw runs for every click, including Ok and Cancel, before the screen finishes.
		updateViewValues();
		if(v.getId()==R.id.btnUseSpOk){
			confirmUseStatusPoints();
		}
		else if(v.getId()==R.id.btnUseSpCancel){
			cancelUseStatusPoints();
		}
	}
	
	/**
	 * Moves up to 100 points at once, capped by what is left or what is pending: with 30 left, Add
	 * adds 30, and with mAddStr at 40, Dec removes 40. Returning true consumes the press, so
	 * onClick does not also fire.
	 */
	public boolean onLongClick(View v) {
		int step=100;
		int left=mUnusedStatusPoints-(mAddStr+mAddInt+mAddAgi);
		switch (v.getId()) {
		case R.id.btnUseSpAddStr:
			mAddStr+=Math.min(left,step);
			break;
		case R.id.btnUseSpDecStr:
			mAddStr-=Math.min(mAddStr,step);
			break;
		case R.id.btnUseSpAddAgi:
			mAddAgi+=Math.min(left,step);
			break;
		case R.id.btnUseSpDecAgi:
			mAddAgi-=Math.min(mAddAgi,step);
			break;
		case R.id.btnUseSpAddInt:
			mAddInt+=Math.min(left,step);
			break;
		case R.id.btnUseSpDecInt:
			mAddInt-=Math.min(mAddInt,step);
			break;
		}
		updateViewValues();
		return true;
	}

	private void confirmUseStatusPoints(){
		// A result is set only when something was allocated; otherwise the activity finishes with
		// the default RESULT_CANCELED.
		if(!(mAddInt==0 && mAddStr==0 && mAddAgi==0)){
			Intent in=new Intent();
			// The caller must read the array in this order: intelligence, strength, agility.
			in.putExtra(EXTRA_ADDSP_RESULT, new int[]{ mAddInt,mAddStr,mAddAgi});
			setResult(RESULT_OK, in);
		}
		finish();
	}
	private void cancelUseStatusPoints(){
		finish();
	}
}
