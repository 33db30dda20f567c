/*
 * An IconView that shows a placeholder hero drawable in place of a missing icon name.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.util.AttributeSet;

public class HeroIconView extends IconView {

    public HeroIconView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public HeroIconView(Context context, int resourceId) {
        super(context, resourceId);
    }

    public HeroIconView(Context context, String iconName) {
        super(context, iconName);
    }

    @Override
    public void setIcon(String iconName) {
        // Null and "" both map to the placeholder drawable before the parent class sees the name.
        if (iconName == null || iconName.equals("")) {
            iconName = "@drawable/no_hero_icon";
        }
        super.setIcon(iconName);
    }

}
