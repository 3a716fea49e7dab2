/*
 * Browses one local directory as a list: the directory comes from the "File" extra or a fixed
 * default path, and a header row showing its path sits at list position 0, so every adapter index
 * is the list position minus one. Tapping the header closes the screen, a subdirectory opens a new
 * instance of this activity, .avi files go to Replayer and other files to the intent built by
 * Common. A long press offers open, delete, details and multi-delete; multi-delete shows the
 * bottom buttons, and back or cancel leaves that mode.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import client.CRClient;

import com.selravia.mcu.storage.LSFAdapter;
import com.selravia.mcu.util.Common;

import java.io.File;

public class LocalStorageFiles extends MCUActivity implements AdapterView.OnItemClickListener, View.OnClickListener  {
	
	public static final String[] FILE_ITEM_KEYS = {"IMG", "NAME", "SIZE", "FILE"};
    public static final String FILE_TYPE = "file type";
    /**
     * Context menu ids built upward from Menu.FIRST; onCreateContextMenu adds them and
     * onContextItemSelected switches on them.
     */
    private static final int ITEM_OPEN = Menu.FIRST;
    private static final int ITEM_DELETE = Menu.FIRST + 1;
    private static final int ITEM_DETAIL = Menu.FIRST + 2;
    private static final int ITEM_MULTI_DELETE = Menu.FIRST + 3;
    
    final CRClient client = CRClient.singleton();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		
		ListView lv = (ListView) findViewById(R.id.file_list);
		lv.setOnItemClickListener(this);
		findViewById(R.id.bt_del).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
		Intent intent = getIntent();
		File file = (File) intent.getSerializableExtra("File");
		// onItemClick passes a subdirectory under the "File" key; without that extra the fixed
		// path is listed.
		if(file == null) file = new File("/sdcard/MobileMonitor/"); 
    	boolean bExist = Common.isDirectoryExist(file);
		// If the directory is missing, only a toast is shown and the list gets no adapter or
		// header.
		if(bExist) {
			//添加本地存储目录头
			View header = LayoutInflater.from(this).inflate(R.layout.resourcelist_item, null);
			ImageView iv = (ImageView)header.findViewById(R.id.device_icon);
			LinearLayout.LayoutParams param = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(4, 4, 4, 4);
			iv.setLayoutParams(param);
			TextView tv = (TextView)header.findViewById(R.id.device_name);
			iv.setImageResource(R.drawable.dir_normal);
			tv.setText(file.getPath());
			// Added before setAdapter, which is why the list wraps LSFAdapter in a
			// HeaderViewListAdapter that the other handlers unwrap.
			lv.addHeaderView(header);
			LSFAdapter adapter = new LSFAdapter(this, file);
			lv.setAdapter(adapter);
		} else {
			Toast.makeText(this, String.format(this.getString(R.string._directory_not_exist), file.getAbsolutePath()), Toast.LENGTH_SHORT).show();
		}
		registerForContextMenu(lv);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final ContextMenu.ContextMenuInfo cmi = item.getMenuInfo();
		
		if(cmi instanceof AdapterView.AdapterContextMenuInfo) {
			final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) cmi;
			ListView lst = (ListView) acmi.targetView.getParent();
			HeaderViewListAdapter hvla = (HeaderViewListAdapter) lst.getAdapter();
			final LSFAdapter ba = (LSFAdapter) hvla.getWrappedAdapter();
			// Minus one skips the header; onCreateContextMenu adds no items for position 0, so the
			// index is never negative here.
			LSFAdapter.SelFile selFile = (LSFAdapter.SelFile) ba.getItem(acmi.position - 1);
			final File file = selFile.file;
			switch(item.getItemId()) {
			case ITEM_OPEN:
				// Passes the raw list position because onItemClick subtracts the header itself.
				onItemClick(lst, acmi.targetView, acmi.position, acmi.position);
				break;
			case ITEM_DETAIL:
				LayoutInflater layoutInflater = getLayoutInflater();
				final View root = layoutInflater.inflate(R.layout.file_detail, null);
				initFileDetail(root, file);
				
				int icon = Common.getDrawableIndex(file);
				final Dialog dlg = new AlertDialog.Builder(this).setIcon(icon).
						setTitle(file.getName()).setView(root).show();
				// Any touch on the detail view cancels the dialog.
				root.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dlg.cancel();
						return true;
					}
				});
				
				
				break;
			case ITEM_DELETE:
				AlertDialog.Builder makeSure = new AlertDialog.Builder(this);
				makeSure.setTitle(R.string.app_name).setMessage(R.string._ensureDelete).
						setIcon(Common.getDrawableIndex(file))
						.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								boolean bSuccess = true, bFile = true;
								// A directory is removed recursively by Common.deleteTree, a file
								// by File.delete; the toast picks one of four messages from
								// success and kind, and the list refreshes only on success.
								if(!file.isFile()) {
									bFile = false;
									bSuccess = Common.deleteTree(file);
								} else {
									bSuccess = file.delete();
								}
								Toast.makeText(LocalStorageFiles.this, bSuccess? (bFile?R.string._delete_file_successed:R.string._delete_directory_successed):(bFile?R.string._delete_file_failed:R.string._delete_directory_failed), Toast.LENGTH_SHORT).show();
								if(bSuccess) {
									ba.notifyDataSetChanged();
								}
							}
						}).setNegativeButton(R.string._cancel, null)
						.show();
				break;
				case ITEM_MULTI_DELETE:
					// Multi-delete mode: show the bottom delete and cancel buttons and redraw the
					// adapter with setShowDel(true).
					findViewById(R.id.buttons_bottom).setVisibility(View.VISIBLE);
					ba.setShowDel(true);
					ba.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}

		// The base result is returned even when a case above handled the item.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		if(v.getId() == R.id.file_list) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Position 0 is the directory header, which gets no menu.
			if(acmi.position > 0) {
				menu.add(0, ITEM_OPEN, 0, R.string._item_open);
				menu.add(0, ITEM_DELETE, 0, R.string._item_delete);
				menu.add(0, ITEM_DETAIL, 0, R.string._item_detail);
				menu.add(0, ITEM_MULTI_DELETE, 0, R.string._item_mul_delete);
			}
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int listPosition,
			long id) {
		//列表中添加了设备头
		final int position = listPosition - 1;
		if(listPosition == 0) {
			finish();
		}
		else {
			HeaderViewListAdapter hvla = (HeaderViewListAdapter) parent.getAdapter();
			BaseAdapter ba = (BaseAdapter) hvla.getWrappedAdapter();
			LSFAdapter.SelFile selFile = (LSFAdapter.SelFile) ba.getItem(position);
			File file = selFile.file;
			// Subdirectories stack a new instance of this screen, so back returns to the parent
			// listing.
			if(file.isDirectory()) {
				Intent intent = new Intent();
				intent.putExtra("File", file);
				intent.setClass(this, LocalStorageFiles.class);
				startActivity(intent);
			} else {
				// Only a suffix equal to "avi" opens Replayer, given the file as a URI; all others
				// use Common's open-file intent.
				if(Common.getSuffix(file).equals("avi")) {
					Intent intent = new Intent();
					intent.setData(Uri.fromFile(file));
					intent.setClass(this, Replayer.class);
					startActivity(intent);
				} else {
					Intent intent = Common.createOpenFileIntent(file);
					
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Fills the file_detail view: size (summed with Common.getDirectoryLength for a directory,
	 * whose label switches to _size), last modified time, and hides the reason and end-time rows.
	 */
	private void initFileDetail(View root, File file) {
		long nSize = file.length();

		if(file.isDirectory()) {
			TextView sz = (TextView)root.findViewById(R.id.f_size);
			sz.setText(R.string._size);
			
			nSize = Common.getDirectoryLength(file);
		}
		
		TextView size = (TextView)root.findViewById(R.id.f_size_value);
		size.setText(Common.getFileSize(nSize));
		TextView rsn = (TextView)root.findViewById(R.id.f_reason);
		rsn.setVisibility(View.GONE);
		TextView reason = (TextView)root.findViewById(R.id.f_reason_value);
		reason.setVisibility(View.GONE);
		TextView bgn = (TextView)root.findViewById(R.id.f_beginTime);
		bgn.setText(R.string._last_modify_time);
		TextView beginTime = (TextView)root.findViewById(R.id.f_beginTime_value);
		long bgnTm = file.lastModified();
		// Builds year-month-day hour:minute: %tm and %td give two-digit month and day, %tR the
		// 24-hour HH:MM, all in the default time zone.
		String month = String.format("%tm", bgnTm);
		String day = String.format("%td", bgnTm);
		String year = String.format("%tY", bgnTm);
		String time = String.format("%tR", bgnTm); 
		beginTime.setText(year + "-" + month + "-" + day + " " + time);
		TextView end = (TextView)root.findViewById(R.id.f_endTime);
		end.setVisibility(View.GONE);
		TextView endTime = (TextView)root.findViewById(R.id.f_endTime_value);
		endTime.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		//多选时，两个按钮
		findViewById(R.id.buttons_bottom).setVisibility(View.GONE);
		if(v.getId() == R.id.bt_del) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string._ensureDelete).
				setIcon(R.drawable.logo_about)
				.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lv = (ListView) findViewById(R.id.file_list);
						HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
						final LSFAdapter ba = (LSFAdapter) hvla.getWrappedAdapter(); 
						// Turns delete mode off in the adapter, then calls delSelected.
						ba.setShowDel(false);
						ba.delSelected();
						
					}
				}).setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel in the dialog leaves delete mode and redraws without deleting
						// anything.
						ListView lv = (ListView) findViewById(R.id.file_list);
						HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
						final LSFAdapter ba = (LSFAdapter) hvla.getWrappedAdapter(); 
						ba.setShowDel(false);
						ba.notifyDataSetChanged();
					}
				}).show();
		} else if(v.getId() == R.id.bt_cancel) {
			// The bottom cancel button does the same directly, without a dialog.
			ListView lv = (ListView) findViewById(R.id.file_list);
			HeaderViewListAdapter hvla = (HeaderViewListAdapter) lv.getAdapter();
			final LSFAdapter ba = (LSFAdapter) hvla.getWrappedAdapter(); 
			ba.setShowDel(false);
			ba.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		//如果删除菜单显示，那么不退出。点击取消按钮
		if(findViewById(R.id.buttons_bottom).getVisibility() == View.VISIBLE) {
			onClick(findViewById(R.id.bt_cancel));
		} else {
			super.onBackPressed();
		}
	}
	
	
}
