package com.fensabex.weidotaclient;

import android.app.Activity;
import android.graphics.Color;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows a red floating number or "miss" over the hero icon, reusing labels from a pool so repeated
 * hits don't keep adding views.
 */
public class DamageBumper {
    private IconView heroIcon;
    private Activity activity;
    Queue<Pair<TextView,Animation>> bumpLabelPool = new LinkedList<Pair<TextView,Animation>>();
    
    private static final float DAMAGE_TEXT_SIZE=15f;
    
    public DamageBumper(Activity activity, IconView heroIcon){
        this.activity=activity;
        this.heroIcon=heroIcon;
    }
    
    public void setDamage(WeiDota.Damage damage,WeiDota.Player attacker) {
        // The threshold is strict: a hit equal to attacker.damage[1] is not shown.
        if (!damage.missed && damage.totalDamage() <= attacker.damage[1])
            return; // only misses and big hits are shown
        
        Pair<TextView,Animation> damageLabelPair;

        // Labels are created only when the pool is empty, so the number of labels equals the most
        // animations running at once.
        if (bumpLabelPool.isEmpty())
            damageLabelPair = makeDamageLabel();
        else
            damageLabelPair = bumpLabelPool.poll();
        
        // start the new animation
        damageLabelPair.first.setVisibility(TextView.VISIBLE);
        if (damage.missed)
            damageLabelPair.first.setText("miss");
        else
            damageLabelPair.first.setText(damage.totalDamage() + "！");
        damageLabelPair.first.startAnimation(damageLabelPair.second);

        // hide the label and return it to the pool once the animation is over
        // The delay equals the animation length, so the label hides and returns to the pool as the
        // animation ends.
        long delayTime=damageLabelPair.second.getDuration();
        DarkThread.getThread().runOnUiThread(activity, new Runnable() {
            public void run() {
                bumpLabelPool.add(damageLabelPair);
                damageLabelPair.first.setVisibility(TextView.GONE);
            }
        },delayTime);
     }

    private Pair<TextView, Animation> makeDamageLabel() {
        // create a new damage label on top of the hero icon
        TextView damageLabel = new TextView(activity);
        damageLabel.setTextColor(Color.RED);
        damageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DAMAGE_TEXT_SIZE);
        FrameLayout.LayoutParams layoutParam=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.gravity=Gravity.CENTER;
        
        // The label starts hidden so it never shows before its first animation.
        damageLabel.setVisibility(TextView.GONE);
        ((ViewGroup)heroIcon.getParent()).addView(damageLabel,layoutParam);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.damage_bump);
        return new Pair<TextView, Animation>(damageLabel, anim);
    }
}
