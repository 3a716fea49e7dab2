/*
 * An Android activity that lets the user browse recordings and snapshots as a drill-down list,
 * from the device's SD card or from remote storage. Each level is a StorageListWrapper adapter.
 * Tapping an item fills that item with children and swaps it into the ListView, and Back swaps the
 * parent adapter back in. Remote listing and querying run on worker threads behind one shared
 * ProgressDialog, whose cancel listener cancels the latest client request and interrupts the
 * thread. A long press offers upload, delete or details, depending on what the row wraps.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import client.CRClient;
import client.ClientNode;
import client.DomainNode;
import client.InputVideo;
import client.PeerUnit;
import client.StorageCell;
import client.StorageRes;
import client.Storager;
import client.StoredFileInfo;

import com.selravia.mcu.storage.FileTransfer;
import com.selravia.mcu.storage.RemoteFileDownloader;
import com.selravia.mcu.storage.RomoteFileUploader;
import com.selravia.mcu.storage.StorageListWrapper;
import com.selravia.mcu.storage.StorageListWrapper.ItemType;
import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;
import com.selravia.mcu.util.TimePeriodCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import zenlero.FileConfig;

public class StorageList extends MCUActivity implements OnItemClickListener 
{
	/**
	 * Menu ids used both when building the context menu and when dispatching the chosen entry.
	 */
	private static final int MENU_ITEM_UPLOAD = 0;
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_VIEW_DETAIL = 2;
	/**
	 * One dialog shared by every remote load; each load sets a fresh cancel listener on it that
	 * targets that load's own thread.
	 */
	private ProgressDialog	mPDlg;
	ListView list;
	
	/**
	 * Scroll position of the level that was left most recently, saved by changeListContent and
	 * restored once by Back. Only one level is kept, so a second Back in a row restores nothing.
	 */
	int mPrevFirstSelPosition = 0;
	int mPrevFirstSelOffset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setFocusable(false);
		StorageListWrapper adapter = new StorageListWrapper(this);
		
		// The root holds six category children. Each child's type is copied onto all descendants
		// through setType(item.type()), and later branching depends on that type.
		adapter.setItem(adapter.new StorageItem(R.drawable.storager_enable, "root"));
		adapter.parseChildren(
				adapter.new StorageItem(R.drawable.platform_record, getString(R.string._platform_record)).setType(StorageListWrapper.ItemType.PlatformRecord),
				adapter.new StorageItem(R.drawable.platform_snapshot, getString(R.string._platform_snapshot)).setType(StorageListWrapper.ItemType.PlatformSnapshot),
				adapter.new StorageItem(R.drawable.device_record, getString(R.string._divece_record)).setType(StorageListWrapper.ItemType.DeviceRecord),
				adapter.new StorageItem(R.drawable.device_snapshot, getString(R.string._device_snapshot)).setType(StorageListWrapper.ItemType.DeviceSnapshot),
				adapter.new StorageItem(R.drawable.local_record, getString(R.string._local_record)).setType(StorageListWrapper.ItemType.LocalRecord),
				adapter.new StorageItem(R.drawable.local_snapshot, getString(R.string._local_snapshot)).setType(StorageListWrapper.ItemType.LocalSnapshot)
				);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(list);
		
		mPDlg = new ProgressDialog(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		// The menu is cleared first, so entries from an earlier long press do not pile up.
		menu.clear();
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			AdapterContextMenuInfo ami = (AdapterContextMenuInfo)menuInfo;
			int position = ami.position;
			StorageListWrapper item = (StorageListWrapper)list.getAdapter().getItem(position);
			ItemType type = item.type();
			// Local files get all three entries. Platform stored files get delete and detail, and
			// device stored files get detail only. Folders and nodes get no entries.
			if (item.itemEx() instanceof File) 
			{
				menu.add(0, MENU_ITEM_UPLOAD, 0, R.string._upload_to_server);
				menu.add(0, MENU_ITEM_DELETE, 0, R.string._delete);
				menu.add(0, MENU_ITEM_VIEW_DETAIL, 0, R.string._item_detail);
			}
			else if ((type == ItemType.PlatformRecord || type == ItemType.PlatformSnapshot) && 
					item.itemEx() instanceof StoredFileInfo) 
			{
				menu.add(0, MENU_ITEM_DELETE, 0, R.string._delete);
				menu.add(0, MENU_ITEM_VIEW_DETAIL, 0, R.string._item_detail);
			}
			else if ((type == ItemType.DeviceRecord || type== ItemType.DeviceSnapshot) && 
					item.itemEx() instanceof StoredFileInfo) 
			{
				menu.add(0, MENU_ITEM_VIEW_DETAIL, 0, R.string._item_detail);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			AdapterContextMenuInfo ami = (AdapterContextMenuInfo)menuInfo;
			int position = ami.position;
			// The position recorded when the menu opened is passed on, so each action works on the
			// row that was long-pressed.
			switch(item.getItemId())
			{
				case MENU_ITEM_UPLOAD:
					try
					{
						uploadFile(position);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
				case MENU_ITEM_DELETE:
					deleteFile(position);
					break;
				case MENU_ITEM_VIEW_DETAIL:
					viewDetail(position);
					break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		Adapter adapter = parent.getAdapter();
		final StorageListWrapper item = (StorageListWrapper)adapter.getItem(position);
		// A null extra marks a top-level category, which goes straight to gotoNextList.
		if(item.itemEx() != null)
		{
			if(item.itemEx() instanceof File)
			{
				if(item.type() == ItemType.LocalRecord)
				{
					Intent intent = new Intent();
					// A local recording is opened in Replayer by its file URI. Any other local
					// file is handed to whatever app opens its type.
					intent.putExtra("Type", 7);
					intent.setData(Uri.fromFile((File)item.itemEx()));
					intent.setClass(this, Replayer.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = Common.createOpenFileIntent((File)item.itemEx());
					startActivity(intent);
				}
			}
			else if(item.itemEx() instanceof StoredFileInfo)
			{
				StoredFileInfo file = (StoredFileInfo)item.itemEx();
				// Only the ".avi" suffix marks a stream to replay. Every other remote name is
				// handled as a picture.
				if(file.name.endsWith(".avi"))	// a video file to be played
				{
					// Binds the file to its storage resource before it is passed to the player or
					// the downloader.
					file.storageRes.setDstFile(file);
					Intent intent = new Intent();
					intent.setClass(this, Replayer.class);
					intent.putExtra("File", file);
					startActivity(intent);
				}
				else	// a picture file
				{
					boolean needDownLoad = true;
					// A picture already in the snapshot folder is opened without downloading. If
					// it is missing and there is no SD card, the user only gets a toast.
					boolean bExist = Common.isFileExist("/sdcard/MobileMonitor/Snapshot", file.name);
					if(bExist)
					{
						needDownLoad = false;
						Common.openDownloadPicture(this, file);
					}
					else	//not exist, should download
					{
						if(!Common.isSDCardExist())
						{
							needDownLoad = false;
							Toast.makeText(this, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
						}
					}
					if(needDownLoad)
					{
						file.storageRes.setDstFile(file);
						Common.setRequestStreamParam(this, file.storageRes);
						FileTransfer ft = new RemoteFileDownloader(this, file);
						ft.startTrans(this);
					}
				}
			}
			else if(item.itemEx() instanceof ClientNode)
			{
				// Peer units and domains open as the next level. An input video first asks for a
				// time range.
				if(item.itemEx() instanceof PeerUnit || item.itemEx() instanceof DomainNode)
				{
					gotoNextList(item);
				}
				else if(item.itemEx() instanceof InputVideo)
				{
					Calendar begin = Calendar.getInstance();
					// clear() zeroes every calendar field before getBeginEndTime fills them in.
					begin.clear();
					Calendar end = Calendar.getInstance();
					end.clear();
					Common.getBeginEndTime(this, begin, end, new TimePeriodCallback()
								{
									@Override
									public void onTimePeriodFetched(Calendar begin, Calendar end) 
									{
										// The chosen range is stored on the item in milliseconds,
										// and doQuery later reads it back.
										item.getItem().setQueryBegin(begin.getTimeInMillis()).setQueryEnd(end.getTimeInMillis());
										gotoNextList(item);
									}
								}
							);
				}
				else
				{
					Assert.assertTrue(false);
				}
			}
		}
		else
		{
			gotoNextList(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			StorageListWrapper adapter = (StorageListWrapper)list.getAdapter();
			// Below the root, Back restores the parent adapter and cleans the child one, and the
			// key is consumed. At the root, the key is not consumed, so the event is not marked as
			// handled.
			if(adapter.parent() != null)
			{
				list.setAdapter(adapter.parent());
				adapter.clean();
				// Zero in both fields means nothing was saved. Both fields are reset after use.
				if(mPrevFirstSelOffset != 0 || mPrevFirstSelPosition != 0)
				{
					list.setSelectionFromTop(mPrevFirstSelPosition, mPrevFirstSelOffset);
					mPrevFirstSelOffset = 0;
					mPrevFirstSelPosition = 0;
				}
				handled = true;
			}
			else
			{
				unregisterForContextMenu(list);
			}
		}
		return handled;
	}
	
	@SuppressWarnings("deprecation")
	private void doQuery(final long timeBegin, final long timeEnd, final StorageListWrapper item, final StorageRes storage)
	{
		// The cast means doQuery is only valid for items that wrap an InputVideo.
		final InputVideo video2query = (InputVideo)item.itemEx();
		final Thread queryThread = new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				
				boolean      queryRecords;
				int			iconRes;
				
				// A StorageCell must belong to a platform category and a Storager to a device
				// category, and the asserts fail on any other pairing. The type decides whether
				// records or pictures are queried, and which icon is used.
				if (storage instanceof StorageCell) 
				{
					if (item.type() == ItemType.PlatformRecord) 
					{
						queryRecords = true;
						iconRes = R.drawable.record;
					}
					else
					{
						Assert.assertEquals(ItemType.PlatformSnapshot, item.type());
						queryRecords = false;
						iconRes = R.drawable.picture;
					}
				}
				else 
				{
					Assert.assertTrue(storage instanceof Storager);
					if (item.type() == ItemType.DeviceRecord) 
					{
						queryRecords = true;
						iconRes = R.drawable.record;
					}
					else 
					{
						Assert.assertEquals(ItemType.DeviceSnapshot, item.type());
						queryRecords = false;
						iconRes = R.drawable.picture;
					}
				}
				// The stored times are milliseconds and the query takes seconds, so 90,500 ms is
				// sent as 90. A result of 0 means success.
				int result = storage.queryStorageFilesByCondition(video2query, queryRecords, timeBegin/1000, timeEnd/1000, 0, 2000);
				if (result == 0) 
				{
					List<StoredFileInfo> files = storage.getStoredFiles();
					for (StoredFileInfo file : files) 
					{
						// interrupted() also clears the flag. When the thread is cancelled
						// mid-list, the partly filled item is cleaned and the thread returns
						// before any UI change.
						if (Thread.interrupted()) 
						{
							item.clean();
							return;
						}
						// Each file remembers the storage it came from, for later playback,
						// download or delete.
						file.storageRes = storage;
						StorageListWrapper.StorageItem si = item.new StorageItem(iconRes, file.name).setItemEx(file).setType(item.type());
						item.parseChildren(si);
					}
					// An empty result still switches to the empty level after the toast, unlike
					// gotoNextList, which stays put.
					if (item.getCount() == 0) 
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(StorageList.this,
										R.string._no_remote_file,
										Toast.LENGTH_LONG).show();
							}
						});
					}
					changeListContent(item);
				}
				else 
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(StorageList.this
									, getString(R.string._getResourceUnsuccessfull, DisplayFilter.translate(StorageList.this, result))
									, Toast.LENGTH_LONG).show();
						}
					});
				}
				// Reached on both success and failure, but not after an interrupt, because
				// cancelling the dialog already closed it.
				mPDlg.dismiss();
			}
		};
		mPDlg.setMessage(getString(R.string._gettingResource));
		// The thread starts before the dialog is shown and before its cancel listener is set.
		queryThread.start();
		mPDlg.show();
		mPDlg.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				CRClient.singleton().cancelLastestRequest();
				try
				{
					queryThread.interrupt();
					// join() makes the UI thread wait until the query thread has ended.
					queryThread.join();
				}
				catch (InterruptedException e)
				{
					queryThread.interrupt();
					e.printStackTrace();
				}
			}
		});
	}

	private void gotoNextList(final StorageListWrapper item)
	{
		ItemType type = item.type();
		// Local categories are listed at once on the calling thread and always switched to, even
		// when empty.
		if(type == ItemType.LocalRecord || type == ItemType.LocalSnapshot)
		{
			parseLocal(item);
			changeListContent(item);
		}
		else
		{
			if(item.itemEx() instanceof InputVideo)
			{
				final InputVideo video2query = (InputVideo)item.itemEx();
				ArrayList<ClientNode> storagers = null;
				// Platform categories query the video's storage cells, and device categories query
				// its brothers tagged "SG". Any other type leaves the list null, which fails the
				// assert.
				switch (item.type()) 
				{
					case PlatformRecord:
					case PlatformSnapshot:
						storagers = video2query.getStorageCells();
						break;
					case DeviceRecord:
					case DeviceSnapshot:
						storagers = video2query.getBrothers("SG");
						break;
					default:
						break;
				}
				Assert.assertNotNull(storagers);
				int scNum = storagers.size();
				// With one storage it queries directly, with several it asks the user to pick, and
				// with none it shows a toast.
				if(scNum == 1)
				{
					doQuery(item.getItem().getBeginTime(),item.getItem().getEndTime(),item,(StorageRes)storagers.get(0));
				}
				else if(scNum != 0)
				{
					final ArrayList<ClientNode> finalStoragers = storagers;
					String[] names = new String[storagers.size()];
					for(int i = 0; i < names.length; i++)
					{
						StorageRes sr = (StorageRes)storagers.get(i);
						String name;
						// A storage with no name is listed as the literal "null". Each entry reads
						// like "name(online)".
						if(sr.name() == null)
							name = "null";
						else
							name = sr.name();
						boolean bOnline = sr.online();
						names[i] = String.format("%s(%s)", name, bOnline ? getString(R.string._online) : getString(R.string._offline));
					}
					new AlertDialog.Builder(this).setItems(names,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									doQuery(item.getItem().getBeginTime(),item.getItem().getEndTime(),item,(StorageRes)finalStoragers.get(which));
								}
							}
							).setTitle(R.string._select_storage_cell).show();
				}
				else
				{
					list.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(StorageList.this, R.string._no_usable_storage_unit, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else
			{
				// Domains, peer units and remote category roots are listed from the remote tree on
				// a worker thread.
				mPDlg.setMessage(getString(R.string._gettingResource));
				final Thread parseThread = new Thread()
				{
					
					@Override
					public void run()
					{
						super.run();
						String emptyListMsgString = null;
						switch (item.type())
						{
							case PlatformRecord:
							case PlatformSnapshot:
							case DeviceRecord:
							case DeviceSnapshot:
								parseRemote(item);
								// The empty-list message names whatever was opened: the top domain
								// for a category root, or the domain or peer unit itself.
								if(item.getCount() == 0)
								{
									if(item.itemEx() == null)
									{
										emptyListMsgString = getString(R.string._noResourceInServer, DomainNode.getInstance().name());
									}
									else if(item.itemEx() instanceof DomainNode)
									{
										DomainNode dn = (DomainNode) item.itemEx();
										emptyListMsgString = getString(R.string._noResourceInDomain, dn.name());
									}
									else if(item.itemEx() instanceof PeerUnit)
									{
										PeerUnit pu = (PeerUnit)item.itemEx();
										emptyListMsgString = getString(R.string._noResourceInPu, pu.name());
									}
								}
								break;
							case LocalRecord:
							case LocalSnapshot:
								parseLocal(item);
								if(item.getCount() == 0)
								{
									emptyListMsgString = getString(R.string._no_local_file);
								}
								break;
						}
						final String toastMsg = emptyListMsgString;
						// The dialog is dismissed before the interrupt check, so a cancelled load
						// posts nothing to the UI.
						mPDlg.dismiss();
						if(!Thread.interrupted())
						{
							runOnUiThread(new Runnable()
							{
								
								@Override
								public void run()
								{
									// A non-empty level replaces the list. An empty one only shows
									// the message and the user stays on the current level.
									if(item.getCount() == 0)
									{
										Toast.makeText(StorageList.this, toastMsg, Toast.LENGTH_SHORT).show();
									}
									else
									{
										changeListContent(item);
									}
								}
							});
						}
					}
					
				};
				parseThread.start();
				mPDlg.setOnCancelListener(new OnCancelListener(){
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						CRClient.singleton().cancelLastestRequest();
						try
						{
							parseThread.interrupt();
							parseThread.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							parseThread.interrupt();
						}
					}
				});
				mPDlg.show();
			}
		}
	}

	private void changeListContent(final StorageListWrapper item)
	{
		// Saves the row that is first on screen and its pixel offset. First row 12 with top -40 is
		// restored later as setSelectionFromTop(12, -40).
		mPrevFirstSelPosition = list.getFirstVisiblePosition();
		View view = list.getChildAt(0);
		mPrevFirstSelOffset = (view != null) ? view.getTop() : 0;
		// runOnUiThread runs the swap at once on the UI thread and posts it from any other thread,
		// so worker threads can call this.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				list.setAdapter(item);
			}
		});
	}
	
	private void parseRemote(StorageListWrapper item)
	{
		// A null extra means a remote category root, which is filled from the top domain's
		// children.
		if(item.itemEx() == null || item.itemEx() instanceof DomainNode)
		{
			CRClient.singleton();
			DomainNode domain;
			domain = (DomainNode)(item.itemEx() != null ? item.itemEx() : DomainNode.getInstance());
			int result = 0;
			// Sub-domains and encoder peer units become children. For other peer units,
			// getPeerUnitRes is called instead, and the first nonzero result stops the loop. All
			// other node kinds are skipped.
			for(ClientNode clientNode : domain.children())
			{
				if(result != 0)
					break;
				if(!(clientNode instanceof PeerUnit || clientNode instanceof DomainNode))
					continue;
				if(clientNode instanceof DomainNode || ((PeerUnit)clientNode).isEnc())
				{
					StorageListWrapper.StorageItem si = item.new StorageItem(Common.getClientNodeDrawable(clientNode), clientNode.name())
															.setItemEx(clientNode).setType(item.type());
					item.parseChildren(si);
				}
				else
				{
					PeerUnit csu = (PeerUnit)clientNode;
					result = csu.getPeerUnitRes();
				}
			}
		}
		else if(item.itemEx() instanceof PeerUnit)
		{
			PeerUnit puEx = (PeerUnit)item.itemEx();
			// The peer unit's resources are fetched first. On success only its input videos become
			// children, and on failure nothing is added.
			int nRet = puEx.getPeerUnitRes();
			if (nRet == 0)
			{
				for(ClientNode clientNode : puEx.children())
				{
					if(clientNode instanceof InputVideo)
					{
						StorageListWrapper.StorageItem si = item.new StorageItem(Common.getClientNodeDrawable(clientNode), clientNode.name()).setItemEx(clientNode).setType(item.type());
						item.parseChildren(si);
					}
				}
			}
		}
		else
		{
			Assert.assertTrue(false);
		}
	}
	
	private void parseLocal(StorageListWrapper item)
	{
		boolean isRecord;
		if(item.type() == ItemType.LocalRecord)
			isRecord = true;
		else
			isRecord = false;
		// Records come from the Storage folder as ".avi" files and snapshots from the Snapshot
		// folder as ".jpg" files. The suffix check is case-sensitive.
		File dir = new File(isRecord ? "/sdcard/MobileMonitor/Storage" : "/sdcard/MobileMonitor/Snapshot");
		final boolean recordsOnly = isRecord;
		File[] files = dir.listFiles(new FilenameFilter()
					{
		
						@Override
						public boolean accept(File dir, String filename)
						{
							return filename.endsWith(recordsOnly ? ".avi" : ".jpg");
						}
					});
		// listFiles returns null when the folder is missing or cannot be read, and then the level
		// stays empty.
		if(files != null)
		{
			for(File file : files)
			{
				StorageListWrapper.StorageItem si = item.new StorageItem(isRecord ? R.drawable.record : R.drawable.picture, file.getName());
				si.setItemEx(file).setType(item.type());
				item.parseChildren(si);
			}
		}
	}
	
	private void viewDetail(int position)
	{
		StorageListWrapper item = (StorageListWrapper)list.getAdapter().getItem(position);
		Serializable itemEx = item.itemEx();
		String title;
		
		View root = getLayoutInflater().inflate(R.layout.file_detail, null);
		// Anything that is not a File is cast to StoredFileInfo; the menu offers details only for
		// these two kinds.
		if (itemEx instanceof File) 
		{
			File file = (File)itemEx;
			Common.initFileDetail(root, file);
			title = file.getName();
		}
		else
		{
			StoredFileInfo file = (StoredFileInfo)itemEx;
			Common.initFileDetail(root, file);
			title = file.name;
		}
		int icon = item.drawable();
		final Dialog dlg = new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setView(root).show();
		// A touch anywhere on the detail view closes the dialog.
		root.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Each failure is thrown as an IOException with a localised message, which
	 * onContextItemSelected shows as a toast.
	 */
	private void uploadFile(int position) throws IOException
	{
		StorageListWrapper item = (StorageListWrapper)list.getAdapter().getItem(position);
		File file = (File)item.itemEx();
		if (!file.exists()) 
		{
			throw new IOException(getString(R.string._file_not_exist, file.getPath()));
		}
		String filePath = file.getPath();
		// The sidecar config for the file supplies the puid and resource index used to find the
		// input video it was recorded from.
		String cfgPath = Common.cfgPathFromObjPath(filePath);
		if (null == cfgPath) 
		{
			throw new IOException(getString(R.string._read_config_file_error));
		}
		FileConfig cfg = FileConfig.fromPath(cfgPath);
		if (null == cfg) 
		{
			throw new IOException(getString(R.string._read_config_file_error));
		}
		// find the iv to upload
		DomainNode root = DomainNode.getInstance();
		InputVideo iv = root.findInputVideo(cfg.puid, cfg.resIdx + "");
		if (null == iv) 
		{
			throw new IOException(getString(R.string._puid_not_found, cfg.puid));
		}
		// find the storage unit
		List<PeerUnit> sus = root.getStorageUnits();
		// The upload target is always the first child of the first storage unit.
		if (sus.isEmpty() || sus.get(0).children().isEmpty()) 
		{
			throw new IOException(getString(R.string._no_usable_storage_unit));
		}
		FileTransfer uploader = new RomoteFileUploader(cfg, (StorageRes)(sus.get(0).children().get(0)));
		uploader.startTrans(this);
	}

	/**
	 * Nothing is deleted until the user confirms.
	 */
	private void deleteFile(final int position)
	{
		StorageListWrapper item = (StorageListWrapper)list.getAdapter().getItem(position);
		final Serializable itemEx = item.itemEx();
		AlertDialog.Builder makeSure = Common.commonDialogBuilder(this);
		makeSure.setMessage(R.string._ensureDelete);
		makeSure.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				boolean bSuccess = true;
				if(itemEx instanceof File)
				{
					File theFile = (File)itemEx;
					// Local deletion runs on the UI thread. The row is removed only if deleteTree
					// reports success.
					bSuccess = Common.deleteTree(theFile);
					Toast.makeText(StorageList.this, bSuccess ? R.string._delete_file_successed : R.string._delete_file_failed, Toast.LENGTH_SHORT).show();
					if(bSuccess)
					{
						StorageListWrapper adapter = (StorageListWrapper)list.getAdapter();
						adapter.removeAt(position);
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Assert.assertTrue(itemEx instanceof StoredFileInfo);
					final StoredFileInfo file = (StoredFileInfo)itemEx;
					final ProgressDialog dlg = new ProgressDialog(StorageList.this);
					dlg.setMessage(getString(R.string._deleting_file));
					dlg.show();
					// Remote deletion runs on a worker thread, and the result is posted back to
					// the list.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The cast to StorageCell holds because delete is only offered for
							// platform items, which come from StorageCell queries.
							final int ret = CRClient.singleton().deleteFile((StorageCell)file.storageRes, file);
							list.post(new Runnable()
							{
								@Override
								public void run()
								{
									if(ret != 0)
									{
										Toast.makeText(StorageList.this, getString(R.string._delete_file_error_detail, DisplayFilter.translate(StorageList.this, ret)), Toast.LENGTH_SHORT).show();
									}
									else
									{
										StorageListWrapper adapter = (StorageListWrapper)list.getAdapter();
										// Removes the row at the position captured when the menu
										// opened, so the list must not have changed while the
										// delete ran.
										adapter.removeAt(position);
										adapter.notifyDataSetChanged();
										Toast.makeText(StorageList.this, R.string._delete_file_successed, Toast.LENGTH_SHORT).show();
									}
								}
							});
							dlg.dismiss();
						}
					}).start();
				}
			}
		});
		makeSure.setNegativeButton(R.string._cancel, null);
		makeSure.show();
	}
}
