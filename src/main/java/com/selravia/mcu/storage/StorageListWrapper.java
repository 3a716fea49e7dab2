/*
 * Builds a tree of storage entries in which each node is also a list adapter over its own direct
 * children. A node holds one StorageItem (icon resource, name, type, an optional Serializable
 * payload and a query time range). parseChildren wraps items in new child nodes that share this
 * node's context and point back to it through parent. getCount, getItem and getView show only the
 * direct children, one row each with the child's icon and name.
 */
package com.selravia.mcu.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import client.StoredFileInfo;

import com.selravia.mcu.R;
import com.selravia.mcu.util.Common;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StorageListWrapper extends BaseAdapter {
	public enum ItemType{
		PlatformRecord,PlatformSnapshot,
		DeviceRecord,DeviceSnapshot,
		LocalRecord,LocalSnapshot
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing StorageListWrapper. The setters
	 * return this so calls can be chained. Until they are set, type and itemEx stay null and both
	 * times stay 0.
	 */
	public class StorageItem{
		int drawable;
		String name;
		ItemType type;
		Serializable itemEx;
		private long beginTime,endTime;
		public StorageItem(int drawable,String name) {
			this.drawable = drawable;
			this.name = name;
		}
		public ItemType getType() {
			return type;
		}
		public StorageItem setType(ItemType type) {
			this.type = type;
			return this;
		}
		public Serializable getItemEx() {
			return itemEx;
		}
		public StorageItem setItemEx(Serializable itemEx) {
			this.itemEx = itemEx;
			return this;
		}
		public StorageItem setQueryBegin(long timeInMillis){
			beginTime = timeInMillis;
			return this;
		}
		public StorageItem setQueryEnd(long timeInMillis){
			endTime = timeInMillis;
			return this;
		}
		public long getBeginTime() {
			return beginTime;
		}
		public long getEndTime() {
			return endTime;
		}
	}
	
	class ViewHolder{
		ImageView icon;
		TextView text;
	}
	public StorageListWrapper(Context context) {
		this.context = context;
	}
	public StorageListWrapper(Context context, StorageItem item) {
		this(context);
		this.item = item;
	}
	

	private Context context;
	private StorageItem item;
	/**
	 * Display order of the children; every adapter position indexes this list.
	 */
	private List<StorageListWrapper> subItems = new ArrayList<StorageListWrapper>();
	private StorageListWrapper parent;
	public void setItem(StorageItem item) {
		this.item = item;
	}
	public StorageItem getItem() {
		return item;
	}
	/**
	 * Appends rather than replaces, so calling it twice lists the same items twice. Call clean
	 * first to rebuild the list.
	 */
	public void parseChildren(StorageItem... items) {
		for(int i = 0; i < items.length; i++){
			StorageItem item = items[i];
			StorageListWrapper wrapper = new StorageListWrapper(context, item);
			subItems.add(wrapper);
			wrapper.parent = this;
		}
	}
	
	/**
	 * These accessors read the wrapped item. A node built with only a context has a null item and
	 * throws NullPointerException here.
	 */
	public int drawable(){
		return item.drawable;
	}
	public String name(){
		return item.name;
	}
	public ItemType type(){
		return item.type;
	}
	public Serializable itemEx(){
		return item.getItemEx();
	}
	public StorageListWrapper parent(){
		return parent;
	}
	public void clean(){
		subItems.clear();
	}
	
	@Override
	public int getCount() {
		return subItems.size();
	}
	@Override
	public Object getItem(int position) {
		return subItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so after removeAt every later row gets a new id.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StorageListWrapper w = (StorageListWrapper) getItem(position);
		
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as a tag, so findViewById runs only for
		// newly inflated rows.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.filelist_items, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.f_icon);
			holder.text = (TextView) convertView.findViewById(R.id.f_title);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// size details are computed but not displayed
		if(w.itemEx() != null){
			if(w.itemEx() instanceof File){
				File f = (File) w.itemEx();
				Common.getFileSize(f.length());
			}else if(w.itemEx() instanceof StoredFileInfo){
				StoredFileInfo info = (StoredFileInfo) w.itemEx();
				long size = Common.parseLong(info.size, -1);
				String.format("%s  %s", Common.getFileSize(size), info.period());
			}
		}
		holder.icon.setImageResource(w.drawable());
		holder.text.setText(w.name());
		
		return convertView;
	}
	/**
	 * Throws IndexOutOfBoundsException outside 0 to getCount()-1. An attached list shows the
	 * change only after notifyDataSetChanged.
	 */
	public void removeAt(int position) {
		subItems.remove(position);
	}

	
}
