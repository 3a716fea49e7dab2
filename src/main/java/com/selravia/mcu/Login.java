/*
 * Shows the list of saved servers and logs in to the one the user taps, then opens the operation
 * screen. initListData builds SimpleAdapter rows from the servers stored through ParamFilter, and
 * each row map carries its ParamFilter under "param". doLogin reads that entry back and reuses the
 * shared CRClient session if it already matches and is valid. Otherwise it closes the session and
 * starts a LoginThread behind a cancellable progress dialog. LoginThread calls client.create, then
 * fills the DomainNode tree through obtainPeerUnits before starting OperationActivityContainer.
 * The add, edit and settings screens return through onActivityResult, which reloads the list only
 * when ParamEdit.editMark is 1.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.ACommonMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import c7.LoginInfo;

import client.CRClient;
import client.ClientNode;
import client.DomainNode;
import client.PeerUnit;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;
import com.selravia.mcu.util.NotifyRunnable;
import com.selravia.mcu.util.ParamFilter;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登陆界面
 */
public class Login extends Activity {
	/**
	 * Extra key that carries the list position of the server to edit to ParamActivityContainer.
	 */
	public static final String SERVER_INDEX = "server_index";
	/**
	 * Context menu item ids, Menu.FIRST plus 0, 1 and 2, so the three stay distinct for the switch
	 * in onContextItemSelected.
	 */
	public static final int MENU_ITEM_INSERT = Menu.FIRST;
	public static final int MENU_ITEM_EDIT = Menu.FIRST + 1;
	public static final int MENU_ITEM_DELETE = Menu.FIRST + 2;
	
	protected static final int REQUEST_ADD_SERVER = 3;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DLG_NO_AVAILABLE_NETWORK = 1;
	private static final int DLG_NO_AVAILABLE_SERVER = 2;
	
	/**
	 * Request codes for the add, edit and settings screens; onActivityResult handles all three the
	 * same way.
	 */
	private static final int REQUEST_ADD_PARAM = 0x2012;
	public static final int REQUEST_EDIT_PARAM = 0x2011;
	private static final int REQUEST_SETTING_PARAM =0x2013;
		
	/**
	 * First visible row, saved when scrolling stops and restored by initListData; being static, it
	 * is shared by all Login instances and survives re-creation within the process.
	 */
	public static int listPos = 0;
	
	/**
	 * Process-wide client: every Login shares this one session, which clean() closes.
	 */
	public final  CRClient client = CRClient.singleton();
	/**
	 * Sent as the "resources type" extra; nothing in this class assigns it, so it stays -1.
	 */
	private int type = -1;
	/**
	 * Latest login attempt; the progress dialog's cancel listener interrupts and joins it.
	 */
	private LoginThread mLoginThread;
	private ListView listView;
	private SimpleAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.param_list);
		
		DisplayMetrics dm =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
	    int width = dm.widthPixels;
	    
	    ImageView loadingLogo = (ImageView)findViewById(R.id.loading_logo);
	    // Logo height is a third of the screen height and width keeps a 640:870 ratio to screen
	    // height, e.g. a 1920-pixel-tall screen gives height 640 and width 1920*640/870 = 1412.
	    loadingLogo.getLayoutParams().height = height/3;
	    loadingLogo.getLayoutParams().width = height*640/870;
	    
	    // If that width exceeds the screen, use the full screen width and a 290:640 height ratio,
	    // e.g. width 1080 gives height 1080*290/640 = 489.
	    if(height*640/870 > width){
	       loadingLogo.getLayoutParams().width = width;
	       loadingLogo.getLayoutParams().height = width*290/640;
	      }
		
		listView = (ListView) findViewById(R.id.param_list);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Must run after listView is assigned, since initListData sets its adapter.
		initListData();
						
		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {							
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
					doLogin(position);			
				}	    			
			});
		AbsListView.OnScrollListener scrollListener =new AbsListView.OnScrollListener() {
			

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
			
		   @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			  // Saved only when scrolling settles, so positions passed during a fling are not
			  // stored.
			  if (scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				  Login.listPos  = listView.getFirstVisiblePosition();
			  }
			}
		};
		listView.setOnScrollListener(scrollListener);
		
		final ImageView addServer = (ImageView) findViewById(R.id.add);
		final ImageView setting = (ImageView) findViewById(R.id.setting);
		
		addServer.setScaleType(ImageView.ScaleType.CENTER);
		setting.setScaleType(ImageView.ScaleType.CENTER);
		final LinearLayout addLinearLayout  = (LinearLayout) findViewById(R.id.add_linear_layout);
		final ImageView addImageView = (ImageView) findViewById(R.id.add);
		// Alpha 128 of 255 makes the add area's background half transparent.
		addLinearLayout.getBackground().setAlpha(128);
		// Highlights the add area while pressed and restores black on release; returning false
		// lets the click listener still receive the tap.
		addImageView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){	
				   addLinearLayout.setBackgroundResource(R.color.custom_color);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					addLinearLayout.setBackgroundResource(R.color.black);
				}
				return false;
			}
		});
		// Same press highlight for the settings button, applied to the button itself.
		setting.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){	
					   setting.setBackgroundResource(R.color.custom_color);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					   setting.setBackgroundResource(R.color.black);
				}
				return false;
			}
		});
		// Adding a server opens ParamEdit; the result comes back in onActivityResult as
		// REQUEST_ADD_PARAM.
		addImageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Login.this, ParamEdit.class);
				Login.this.startActivityForResult(intent, REQUEST_ADD_PARAM);
				
			}
		});
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, Settings.class);
				Login.this.startActivityForResult(intent, REQUEST_SETTING_PARAM);	
			}
		});
		
	}
	/**
	 * Logs in to the server at the given list position, or shows the no-network dialog when there
	 * is no connection. The row map's "param" entry, put there by getDataForLogin, supplies
	 * address, port, user and epid.
	 */
	private void doLogin(int position) {
		boolean connected = ACommonMethod.isNetWorkConnect(Login.this);
		
			if (!connected) {
				showDialog(DLG_NO_AVAILABLE_NETWORK);
			}else {
				boolean login;
				
				Map<String, Object> map = (Map<String, Object>) listView.getAdapter().getItem(position);
				ParamFilter param = (ParamFilter) map.get("param");
				
				// Records the chosen position on the client before deciding whether to reuse the
				// session or rebuild it.
				client.setId(position);
				// reuse the current session when it already points at the selected server
				if(client.sameOf(param.address, param.port, param.username, param.epid) && (client.checkValid())){
					 Log.d("SameOf","true");
					  login = false;
					  				  
					  Intent intent = new Intent();
				      intent.setClass(Login.this, OperationActivityContainer.class);
				      intent.putExtra("resources type", type);
				      intent.putExtra("type layer", 1);
				      // Request code 100 is not one that onActivityResult acts on, so returning
				      // from the operation screen leaves the list unchanged.
				      startActivityForResult(intent,100);
				}else{
					  Log.d("SameOf","false");
					  // Closes the old session and empties the domain tree so the new login starts
					  // from an empty tree.
					  clean();
					  login = true;
				}
				
				
				if(login){
					final ProgressDialog dlg = new ProgressDialog(Login.this);
					// The thread gets only this weak reference, so it can tell whether the dialog
					// still exists before it touches it.
					final WeakReference<ProgressDialog> wf = new WeakReference<ProgressDialog>(dlg);
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// After clear(), mWf.get() returns null in LoginThread, so it neither
							// updates nor dismisses this dialog.
							wf.clear();
							
							if(mLoginThread != null) {
								mLoginThread.interrupt();
								
								// mStatus becomes 1 only after client.create succeeded; in that
								// case the pending device-list request is also cancelled.
								if(mLoginThread.mStatus != 0)
									client.cancelLastestRequest();
								
								clean();
								try {
									// Waits on the UI thread until the login thread ends; if this
									// wait is interrupted, the interrupt flag is set again.
									mLoginThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
									Thread.currentThread().interrupt();
								}
							}
						}
					});
					dlg.setMessage(getString(R.string._logining));
					dlg.show();					
					// Both assignment and start run on the UI thread before any cancel event can
					// be handled, so the cancel listener finds this thread in mLoginThread.
					mLoginThread = new LoginThread(param, wf);
					mLoginThread.start();
				}
			}		
	}
	
	/**
	 * Device id sent with the login as LoginInfo.dvcId, read through TelephonyManager.
	 */
	public String  getTelephonyDeviceId(){
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
        return tm.getDeviceId(); 
	}
	
	/**
	 * Builds the dialogs for showDialog ids; both share the app title and icon, and any other id
	 * yields a dialog with only those.
	 */
	protected Dialog onCreateDialog(int id) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.logo_about);
				
		switch (id) {
		case DLG_NO_AVAILABLE_NETWORK:
			builder.setMessage(R.string._unvailable_network)
			.setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system wireless settings so the user can turn on a network.
					Login.this.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));					
				}
			}).setNegativeButton(R.string._cancel, null);
			break;
			
		case DLG_NO_AVAILABLE_SERVER:
			// One listener serves both buttons; only the positive button opens ParamEdit to add a
			// server.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(Login.this, ParamEdit.class);
						Login.this.startActivityForResult(intent, REQUEST_ADD_PARAM);
					}							
				}
			};
			builder.setMessage(R.string._no_server)
			.setPositiveButton(R.string._ok, listener)
			.setNegativeButton(R.string._cancel, listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog, for example with back, hides the list.
					listView.setVisibility(View.GONE);										
				}
			});
			break;
		}
		
		return builder.create();
	}
	
	/**
	 * Reads every saved server, by index from 0 to count-1, into row maps: "server" and "format"
	 * are shown by the adapter, while "param" keeps the full entry for doLogin. With no saved
	 * servers the list is empty, and initListData then hides the ListView.
	 */
	public List<Map<String, Object>> getDataForLogin() {				
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		int count = ParamFilter.getServerCount(this);
										
		for(int i = 0; i < count; ++i) {
			ParamFilter param = ParamFilter.getServer(this, i);
			
			// Row subtitle, e.g. user "u", address "host" and port 8000 give "u@host:8000".
			String format = param.username + "@" + param.address + ":" + param.port;
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.ces);
			map.put("server", param.serverName);
			map.put("format", format);
			map.put("id", param.id);
			map.put("param", param);
			list.add(map);
		}
		return list;	
	}
	
	/**
	 * Closes the session after the default back handling finishes the activity.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		clean();
	}

	/**
	 * Closes the client and drops all children of the shared DomainNode root; called before a new
	 * login, on cancel and on back.
	 */
	private void clean() {
		client.close();
		DomainNode.getInstance().cleanChildren();
	}
	
	/**
	 * Runs the blocking login and device-list fetch off the UI thread and reports progress and
	 * errors through the weakly held dialog and runOnUiThread.
	 */
	public class LoginThread extends Thread {		
		private static final String CLIENT_TYPE = "aMCU";
		/**
		 * Stays 0 until client.create returns 0, then becomes 1; volatile because the cancel
		 * listener on the UI thread reads it.
		 */
		public volatile byte mStatus = 0;
		
		private ParamFilter mParam;
		private Reference<ProgressDialog> mWf;
		
		private String sftwareVer;
		private String headWareVer;
			
		public LoginThread(ParamFilter param, WeakReference<ProgressDialog> wf) {
			super("LOGIN_THREAD");
			mParam = param;
			mWf = wf;
						    
		    // If the package lookup fails, version stays null and is sent as the software version.
		    String version = null;
		    
		    try {
				PackageInfo info = Login.this.getPackageManager().
					getPackageInfo(Login.this.getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		    sftwareVer = version;
		    // Hardware string is the device model and OS release separated by a space.
		    headWareVer = Build.MODEL + " " + Build.VERSION.RELEASE;	
		    
		    // Registers the shared notifier as the client callback before login; MCUMap sets its
		    // own callback on this same notifier.
		    client.setClientCallback(NotifyRunnable.getInstance());
		}

		@Override
		public void run() {			
			LoginInfo li = new LoginInfo();
			li.addr = mParam.address;
			li.port = mParam.port;
			li.user = mParam.username;
			// The stored password stays encoded and is decoded only here, for the login request.
			li.password = Common.pwdDecode(mParam.password);
			li.epid = mParam.epid;
			li.dvcId = getTelephonyDeviceId();
			li.isFixAddr = mParam.fixAddr;
			int state;
			
			try {
				// Blocks until the server answers; an interrupt from the cancel listener ends the
				// thread without showing any dialog.
				state = client.create(li, sftwareVer, headWareVer, CLIENT_TYPE);
				Log.e("login result",""+state);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
			
			// State 0 is success; any other value is an error code that is shown through
			// DisplayFilter.translate.
			if(state == 0) {
				mStatus = 1;
				// Dialog text must change on the UI thread, and the dialog may already be
				// cancelled or closed, hence the null and isShowing checks.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (mWf.get() != null && mWf.get().isShowing()) {
							mWf.get().setMessage(getString(R.string._obtain_device_list));
						}						
					}
				});
				int nRet = obtainPeerUnits();
				// The dialog is dismissed whether or not the device-list fetch succeeded.
				ProgressDialog pd = mWf.get();
				if(pd != null) {
					pd.dismiss();
				}
				// Opens the operation screen only when the tree was filled and the user did not
				// cancel in the meantime.
				if(nRet == 0 && !isInterrupted()) {

					Intent intent = new Intent();
						intent.setClass(Login.this, OperationActivityContainer.class);
						intent.putExtra("resources type", type);
						intent.putExtra("type layer", 1);
						startActivityForResult(intent,100);
				}
			}else {				
				ProgressDialog pd = mWf.get();
				if(pd != null) {
					pd.dismiss();
				}
				// Copied into a final local so the anonymous Runnable can use it.
				final int errorCode = state;
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						// The message is the translated error followed by the full-stop string.
						new AlertDialog.Builder(Login.this)
							.setMessage(String.format("%s%s", DisplayFilter.translate(Login.this, errorCode), getString(R.string.full_stop)))
							.setTitle(R.string._login_unsuccessfull)
							.setIcon(R.drawable.logo_about)
							.setPositiveButton(R.string._ok, null)
							.show();
					}
				});
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_ADD_PARAM ||
			requestCode == REQUEST_SETTING_PARAM ||
			requestCode == REQUEST_EDIT_PARAM ) {
			// Reloads only when ParamEdit.editMark is 1, then resets it to 0 so a later result
			// does not reload unless the flag is set again.
			if(ParamEdit.editMark == 1) {
				initListData();
				ParamEdit.editMark = 0;
			}
		}
		
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items use the ids that onContextItemSelected switches on.
		menu.add(Menu.NONE, MENU_ITEM_INSERT, Menu.NONE, R.string._add); 
		menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string._modify);
		menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string._delete);

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		// position is the long-pressed row, which matches the ParamFilter server index because
		// getDataForLogin adds rows in index order.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case MENU_ITEM_INSERT:
			Intent intent = new Intent(this, ParamEdit.class);
			startActivityForResult(intent, REQUEST_ADD_PARAM);
			break;

		case MENU_ITEM_EDIT:
			intent = new Intent(this, ParamActivityContainer.class);
			intent.putExtra(SERVER_INDEX, menuInfo.position);
			startActivityForResult(intent, REQUEST_EDIT_PARAM);
			break;
		
		case MENU_ITEM_DELETE:
			// Deletes at once, without confirmation, and rebuilds the list.
			ParamFilter.removeServer(Login.this, menuInfo.position);
			initListData();
			break;
			
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Rebuilds the adapter from storage on each call and binds "server" and "format" to the two
	 * text views. It hides the list when empty and restores the saved scroll row.
	 */
	public void initListData(){
		adapter = new SimpleAdapter(this, getDataForLogin(), R.layout.login_list, new String[]{"server", "format"}, new int[]{R.id.text_server, R.id.text_format});
		listView.setAdapter(adapter);
		if(adapter.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
		}else {
			listView.setVisibility(View.GONE);
		}
		listView.setSelection(listPos);
	}
	
	 /**
	  * Fills the shared DomainNode tree and returns 0 on success. For a platform login it fetches
	  * domain nodes and then all peer units. Otherwise, if the root has no child, it adds one
	  * PeerUnit skeleton set up from the common description. If the root already has a child, the
	  * value stays -1 and the operation screen is not opened.
	  */
	 private int obtainPeerUnits() {
	        int nRet = -1;
	        DomainNode domain = DomainNode.getInstance();
	        
	        if (client.isPlatform()) {
	            nRet = domain.getDomainNodes();
	            if (nRet == 0) {
	                nRet = Common.queryAllPeerUnits(domain);
	            }           
	        } else {
	            if (!domain.hasChild()) {
	                ClientNode root = DomainNode.getInstance();
	                PeerUnit skeleton = (PeerUnit) PeerUnit.skeleton();
	                nRet = skeleton.initByCommonDesc();
	                if (nRet == 0) {
	                    root.addChild(skeleton);
	                }
	            }
	        }
	        return nRet;
	    }
}
