/*
 * Grid adapter over a TabItem array whose item views are inflated on first request and cached in
 * each item's objEx, so getView(int) returns the same view the grid shows.
 */
package com.selravia.mcu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravia.mcu.util.TabItem;

class ImageAdapter extends FocusAdapter {

	private Context mContext;
	private TabItem[] items;

	public ImageAdapter(Context c, TabItem[] item, int screenWidth, int screenHeight) {
		mContext = c;
		
		items = item;
	}

	public int getCount() {
		return items.length;
	}

	public Object getItem(int position) {
		return items[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 每项的视图只创建一次，缓存在objEx中
		if (items[position].objEx == null) {
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.griditem, null);
		
			ImageView iv = (ImageView) itemView.findViewById(R.id.imageView);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) iv.getLayoutParams();
			param.setMargins(0, 5, 0, 0);
			iv.setLayoutParams(param);
			TextView tv = (TextView) itemView.findViewById(R.id.imageTitle);
			iv.setImageResource(items[position].drawable);
			tv.setText(items[position].name);
			items[position].objEx = itemView;
		}
		return (View) items[position].objEx;
	}

	@Override
	public void SetFocus(int index) {
		// Indices past the end wrap to 0: with 4 items, SetFocus(4) focuses item 0; negative
		// indices pass through.
		super.SetFocus(index > getCount()- 1 ? 0 : index);
	}
	@Override
	public View getView(int index)
	{
		return (View) items[index].objEx;
	}
}
