/*
 * Lists the entries of one directory, sorted, and lets the user tick entries and delete them. Each
 * entry is wrapped in a SelFile that holds its tick state; getView binds a row's tick box to that
 * flag, and delSelected removes the ticked entries and then reloads. Any call to
 * notifyDataSetChanged rereads the directory into new SelFile objects, so every tick is cleared.
 */
package com.selravia.mcu.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravia.mcu.R;
import com.selravia.mcu.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地文件列表：列出一个目录下的文件，多选删除
 */
public class LSFAdapter extends BaseAdapter {

	public static class SelFile {
		public File file;
		public boolean selected;

		public SelFile(File file) {
			this.file = file;
		}
	}

	private final Context mContext;
	private final File mDir;
	private final List<SelFile> mFiles = new ArrayList<SelFile>();
	private boolean mShowDel;

	public LSFAdapter(Context context, File dir) {
		mContext = context;
		mDir = dir;
		listFiles();
	}

	/**
	 * listFiles returns null when the directory is missing or unreadable, which leaves the list
	 * empty. Arrays.sort orders File objects by path, so entries of one directory come out by
	 * name.
	 */
	private void listFiles() {
		mFiles.clear();
		File[] files = mDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				mFiles.add(new SelFile(file));
			}
		}
	}

	public void setShowDel(boolean show) {
		mShowDel = show;
	}

	/** 删除选中的文件（目录连同其中的文件），然后刷新列表 */
	public void delSelected() {
		for (SelFile sf : mFiles) {
			if (sf.selected) {
				// File.delete removes only an empty directory, so each direct child is first
				// passed to Common.deleteTree. An entry that still exists afterwards shows up
				// again in the reloaded list.
				if (sf.file.isDirectory()) {
					File[] files = sf.file.listFiles();
					if (files != null) {
						for (File fl : files) {
							Common.deleteTree(fl);
						}
					}
				}
				sf.file.delete();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		listFiles();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.filelist_items, parent, false);
		}
		final SelFile sf = mFiles.get(position);
		ImageView icon = (ImageView) view.findViewById(R.id.f_icon);
		icon.setImageResource(Common.getDrawableIndex(sf.file));
		TextView title = (TextView) view.findViewById(R.id.f_title);
		title.setText(sf.file.getName());
		CheckBox sel = (CheckBox) view.findViewById(R.id.f_sel);
		// A recycled view still carries the listener of the row it showed before. Without this
		// reset, setChecked would write this row's state into that other row's SelFile.
		sel.setOnCheckedChangeListener(null);
		sel.setChecked(sf.selected);
		sel.setVisibility(mShowDel ? View.VISIBLE : View.GONE);
		sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sf.selected = isChecked;
			}
		});
		return view;
	}
}
