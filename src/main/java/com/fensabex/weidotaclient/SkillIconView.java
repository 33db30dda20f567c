/*
 * Shows a skill's icon by turning a skill name into an image path, with null or empty names mapped
 * to a drawable reference. setSkill records the name and sends that path through setIcon, which
 * substitutes its own drawable for a null or empty path.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.util.AttributeSet;

public class SkillIconView extends IconView {

	private String skillName = null;

	public SkillIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkillIconView(Context context, String skillName) {
		super(context, getIconNameBySkillName(skillName));
	}
	
	public SkillIconView(Context context, int resId) {
		super(context, resId);
	}
	
	private static String getIconNameBySkillName(String skillName){
		// For example, "fireball" becomes "skills/fireball.png".
		return (skillName==null||skillName.equals("")) ? "@drawable/empty" : "skills/" + skillName + ".png";
	}
	
	@Override
	public void setIcon(String iconName) {
		super.setIcon((iconName==null||iconName.equals("")) ? "@drawable/no_hero_icon" : iconName);
	}

	public void setSkill(String skillName) {
		this.skillName = skillName;
		setIcon (getIconNameBySkillName(skillName));
	}
	
	public String getSkillName(){
		return skillName;
	}
}
