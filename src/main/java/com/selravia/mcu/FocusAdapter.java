/*
 * Highlights one row: SetFocus removes the background of every other row, then paints the chosen
 * row dark grey (45, 45, 45).
 */
package com.selravia.mcu;

import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;

abstract class FocusAdapter extends BaseAdapter {
	
	public abstract View getView(int index);
	public void SetFocus(int index)
	{
		for(int i = 0;i < getCount();i ++)
		{
			if(i != index)
			{
				View v = getView(i);
				// Subclasses' getView(int) may return null, and such rows are skipped.
				if (null != v)
				{
					v.setBackgroundResource(0);
				}
			}
		}
		View v = getView(index);
		if (null != v)
		{
			v.setBackgroundColor(Color.rgb(45, 45, 45));
		}
	}

}
