/*
 * Holds one row's icon view and two text views.
 */
package com.fensabex.util;

import android.widget.TextView;

import com.fensabex.weidotaclient.IconView;

final class ViewHolder{
    public IconView img;
    public TextView name;
    public TextView said;
}
