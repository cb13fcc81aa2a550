/*
 * Caches one row's name label and two checkboxes.
 */
package com.video.polomeeting;

import android.widget.CheckBox;
import android.widget.TextView;

class ViewHolder {
	public TextView tvName;
	public CheckBox cbCheck;
	public CheckBox audioCheck;
}
