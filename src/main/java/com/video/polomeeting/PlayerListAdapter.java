/*
 * Binds a list of Item objects to rows of a list view. Each row is inflated once and carries a
 * holder in its tag, so the name and the two check boxes are looked up only once and are then
 * refilled from the current Item on every bind.
 */
package com.video.polomeeting;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The user list of the user dialog: one R.layout.listitem row an Item, with its name, video box
 * (checked) and audio box (audioChecked).
 */
class PlayerListAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so getCount and getView read the list as it is at each call.
	 */
	private List<Item> items;
	private LayoutInflater inflater;

	PlayerListAdapter(List<Item> _items, Context context) {
		items = _items;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id moves with its row when items are inserted or
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.cbCheck = (CheckBox) convertView.findViewById(R.id.cbCheck);
			holder.audioCheck = (CheckBox) convertView.findViewById(R.id.audioCheck);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder, so the three findViewById lookups are
			// skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		Item item = items.get(position);
		holder.tvName.setText(item.name);
		holder.cbCheck.setChecked(item.checked);
		holder.audioCheck.setChecked(item.audioChecked);
		return convertView;
	}
}
