/*
 * Lets the user browse a tree of client nodes (domains, logic groups, peer units, input videos)
 * one level at a time in a ListView, and launches playback when an input video is chosen. initView
 * is the single place that rebuilds the list: it relabels the header row, fills adapter rows
 * through Common.initList, and makes the shown node the new mRoot. Fetches run on background
 * threads (RefreshThread or the click thread) while a shared ProgressDialog is shown. On success
 * each fetch re-enters initView on the UI thread. Back walks up through parent(), and the search
 * bar re-filters the current mRoot on every keystroke.
 */
package com.selravia.mcu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import client.CRClient;
import client.ClientNode;
import client.DomainNode;
import client.InputVideo;
import client.LogicGroup;
import client.PeerUnit;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Row position 0 is always the header view, so item handlers subtract one to index the wrapped
 * SimpleAdapter's data.
 */
public class ResourcesList extends MCUActivity implements AdapterView.OnItemClickListener{
	
	private final static String tag="ResourcesList";
	private CRClient mClient= CRClient.singleton();
	private AdapterView.OnItemLongClickListener mInputVideoLongClickListener;
	private Dialog mStreamTypeSelectDlg;
	private IVAttachedOnClickListener mStreamTypeSelectDlgOnClickListener;
	private ListView mResList;
	private TextView searchResult;
	private EditText searchDevice;
	private RelativeLayout searchRelativeLayout;
	/**
	 * Read from the "Type" intent extra. A value of 1 starts a fetch at creation and selects the
	 * logic-group paths in refresh and header labelling. Input videos play on a tap only when type
	 * is 0 or 1.
	 */
	private int type=0;
	public final static String SHOW_SEARCH_RESULT="show search result";
	public final static int SEARCH =-5;
	
	/**
	 * Latest worker thread. The progress dialog's cancel listener interrupts this thread and waits
	 * for it.
	 */
	private Thread mGetResourceThread;
	
	/**
	 * Scroll position and offset saved before drilling into a child. back() restores them once and
	 * then resets both to zero, so only one level is remembered.
	 */
	int mPrevFirstSelPosition=0;
	int mPrevFirstSelOffset=0;
	
	/**
	 * Node whose children are currently listed. It is replaced by initView, and by RefreshThread
	 * when it auto-descends into a single logic group.
	 */
	protected ClientNode mRoot=null;
	
	/**
	 * Dialog click listener that carries a mutable target video, so the one stream-type dialog can
	 * be reused for whichever row was long-pressed last.
	 */
	private static abstract class IVAttachedOnClickListener implements DialogInterface.OnClickListener{
		InputVideo mInputVideo;
		public IVAttachedOnClickListener(InputVideo inputVideo){
			mInputVideo=inputVideo;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.resourcelist);
		mResList=(ListView) findViewById(R.id.resources_list);
		searchResult=(TextView) findViewById(R.id.searchResult);
		// The header is built from the item layout with a small icon margin. It is stored as a
		// list tag under that layout id so initView can find and relabel it.
		mResList.setFocusable(false);
		//Header View
		View head=LayoutInflater.from(this).inflate(R.layout.resourcelist_item, null);
		View icon=head.findViewById(R.id.device_icon);
		LinearLayout.LayoutParams icon_param=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		icon_param.setMargins(4,4,4,4);
		icon.setLayoutParams(icon_param);
		mResList.setTag(R.layout.resourcelist_item, head);
		mResList.addHeaderView(head);
		mResList.setOnItemClickListener(this);
		//input video long click listener
		mInputVideoLongClickListener=new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position<1) return false;
				HeaderViewListAdapter hvla=(HeaderViewListAdapter) parent.getAdapter();
				SimpleAdapter sa=(SimpleAdapter) hvla.getWrappedAdapter();
				@SuppressWarnings("unchecked")
				Map<String,Object> m=(Map<String,Object>)sa.getItem(position-1);
				final ClientNode node=(ClientNode) m.get("node");
				// Long-presses on rows without a node or with a non-video node are still consumed
				// (true), so they do not fall through to a normal click.
				if ((node==null) || !(node instanceof InputVideo)) return true;
				if (node instanceof InputVideo){
					// The dialog and its listener are built on first use. Later long-presses only
					// retarget the listener's mInputVideo before showing it again.
					if (mStreamTypeSelectDlg==null){
						final CharSequence[] items={
								ResourcesList.this.getResources().getString(R.string._realtime),
								ResourcesList.this.getResources().getString(R.string._transcode),
								ResourcesList.this.getResources().getString(R.string._hd_stream),
								ResourcesList.this.getResources().getString(R.string._mobile_stream),
								};
						mStreamTypeSelectDlgOnClickListener=
								new IVAttachedOnClickListener((InputVideo)node){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen option's string resource id is passed as the stream
								// type. A plain tap passes 0 instead.
								int streamType=0;
								switch(which){
								case 0:
									streamType=R.string._realtime;
									break;
								case 1:
									streamType=R.string._transcode;
									break;
								case 2:
									streamType=R.string._hd_stream;
									break;
								case 3:
									streamType=R.string._mobile_stream;
									break;
								}
								playVideo(mInputVideo, streamType);
							}
						};
						mStreamTypeSelectDlg= new AlertDialog.Builder(ResourcesList.this)
						.setItems(items, mStreamTypeSelectDlgOnClickListener)
						.setTitle(R.string._streamType)
						.create();
					} else{
						mStreamTypeSelectDlgOnClickListener.mInputVideo=(InputVideo)node;
					}
					mStreamTypeSelectDlg.show();
				}	
				return true;
			}//end onItemLongClick
		};
		mResList.setOnItemLongClickListener(mInputVideoLongClickListener);
		dlg=new ProgressDialog(this);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				//取消最近的请求并结束取资源线程
				mClient.cancelLastestRequest();
				Thread t=mGetResourceThread;
				if (t!=null){
					mGetResourceThread=null;
					t.interrupt();
					try{t.join();}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}  
			
		});
		Intent intent=getIntent();
		type=intent.getIntExtra("Type", 0);
		searchRelativeLayout=(RelativeLayout) findViewById(R.id.rltv_serach);
		searchDevice=(EditText) findViewById(R.id.searchDevice);
		TextWatcher watcher =new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strSearch=s.toString();
				// Every edit rebuilds the list from the current mRoot, filtered by the new text.
				initView(mRoot,strSearch);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		searchDevice.addTextChangedListener(watcher);
		mRoot=DomainNode.getInstance();
		// With type 1 the first load is fetched from the server. Otherwise the DomainNode
		// singleton's current children are shown directly.
		if (type==1){
			showDlg(getString(R.string._gettingResource));
			mGetResourceThread=new RefreshThread("FIRST");
			mGetResourceThread.start();
		} else{
			initView(mRoot,"");
		}
	}
	
	/**
	 * 初始化列表的显示界面
	 * 
	 * @param node
	 *            根节点
	 * @param keywords
	 *            查询关键字
	 */
	protected void initView(ClientNode node, String keywords) {
		View header=(View) mResList.getTag(R.layout.resourcelist_item);
		Assert.assertNotNull(header);
		TextView headerName=(TextView) header.findViewById(R.id.device_name);
		Assert.assertNotNull(headerName);
		String hName=node.name();
		// A domain with an empty name borrows its first child's name for the header.
		if (TextUtils.isEmpty(hName)&&node instanceof DomainNode
				&&!node.children().isEmpty()){
			hName=node.children().get(0).name();
		}
		headerName.setText(hName);
		ImageView headerIcon=(ImageView) header.findViewById(R.id.device_icon);
		Assert.assertNotNull(headerIcon);
		headerIcon.setImageResource(Common.getClientNodeDrawable(node));
		
		List<Map<String,Object>> adptData = new LinkedList<Map<String,Object>>();
		// Common.initList fills adptData according to type and keywords and returns the number of
		// matches.
		int listNum=Common.initList(adptData, node, type, keywords);
		mRoot=node;
		searchResult.setVisibility(View.GONE);
		// With no matches and no keyword, a placeholder row without a "node" entry is added, so
		// taps on it return early. With a keyword, the "no result" text is shown instead and
		// padded down by the header height.
		if(listNum==0){
			if(keywords.equals("")){
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("img", R.drawable.x);
				map.put("device", getString(R.string._no_usable_resource));
				adptData.add(map);
			} else {
				searchResult.setVisibility(View.VISIBLE);
				searchResult.setPadding(0, header.getHeight(), 0, 0);
			}
		}
		// For a domain or group header, total starts at the row count and drops by one for each
		// child domain or group, so only leaf nodes are counted. Example: 3 devices with 2 online
		// plus 1 subgroup gives total 4-1=3 and a header of "Name(2/3)".
		if (node instanceof DomainNode || node instanceof LogicGroup) {
			int online = 0;
			int total = adptData.size();
			for (int i = 0; i < adptData.size(); i++) {
				ClientNode clientNode = (ClientNode) adptData.get(i).get("node");
				if (clientNode == null)
					continue;
				if (clientNode instanceof DomainNode || clientNode instanceof LogicGroup) {
					total--;
				} else {
					if (clientNode.online()) {
						online++;
					}
				}
			}
			if (adptData.size() > 0) {
				// In type 1 mode only a LogicGroup whose isLogicGroupNode() is true gets the
				// online/total suffix. Domains and other groups keep the plain name.
				if (type == 1) {
					if (node instanceof LogicGroup) {
						LogicGroup logicGroup = (LogicGroup) node;
						if (!logicGroup.isLogicGroupNode()) {
							headerName.setText(hName);
						} else if (node instanceof DomainNode) {
							headerName.setText(hName);
						} else {
							headerName.setText(String.format("%s(%d/%d)", hName, online, total));
						}
					} else if (node instanceof DomainNode) {
						headerName.setText(hName);
					} else {
						headerName.setText(String.format("%s(%d/%d)", hName, online, total));
					}
				} else {
					headerName.setText(String.format("%s(%d/%d)", hName, online, total));
				}
			} else {
				headerName.setText(hName);
			}
		}
		// "node" has no target view. It stays in each row map so the click handlers can read the
		// ClientNode back through getItem.
		SimpleAdapter adapter = new SimpleAdapter(this, adptData, R.layout.resourcelist_item, new String[] {
				"img", "device", "node" }, new int[] { R.id.device_icon, R.id.device_name }
				);
		mResList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private ProgressDialog dlg;
	private void showDlg(final String msg){
		// Posted to the list's UI thread, so worker threads can call it.
		mResList.post(new Runnable(){
			@Override
			public void run() {
				dlg.setMessage(msg);
				if (!dlg.isShowing()){
					dlg.show();
				}
			}
		});
	}
	
	private void dismissDlg(){
		dlg.dismiss();
	}
	
	private void seeError(final int nRet){
		// A return code of 0 means success and shows nothing. Any other code is translated by
		// DisplayFilter into a toast on the UI thread.
		if (nRet==0) return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(ResourcesList.this,
						getString(R.string._getResourceUnsuccessfull, 
								DisplayFilter.translate(ResourcesList.this, nRet))
						, Toast.LENGTH_SHORT).show();		
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position<1) return;//第一项是头部视图
		HeaderViewListAdapter hvla=(HeaderViewListAdapter) parent.getAdapter();
		SimpleAdapter sa=(SimpleAdapter) hvla.getWrappedAdapter();
		@SuppressWarnings("unchecked")
		Map<String,Object> m=(Map<String,Object>)sa.getItem(position-1);
		final ClientNode node=(ClientNode) m.get("node");
		if (node==null) return;
		Assert.assertTrue(node.enable());
		if (node instanceof InputVideo){
			switch (type) {
			case 0:
			case 1:
				playVideo((InputVideo)node,0);
				break;
			}
		} else{
			// The current scroll position is saved before leaving this level, so back() can return
			// to the same spot.
			mPrevFirstSelPosition=mResList.getFirstVisiblePosition();
			View firstVisibleView=mResList.getChildAt(0);
			mPrevFirstSelOffset=(firstVisibleView==null)?0:(firstVisibleView.getTop());
			showDlg(getString(R.string._gettingResource));
			Thread t = new Thread("CLICK_GET_RESOURCE"){
				@Override
				public void run(){
					super.run();
					int nRet=0;
					// The fetch call depends on the node kind: a peer unit loads its resources, a
					// domain loads its peer units, and a group loads its children.
					if (node instanceof PeerUnit){
						PeerUnit peerUnit=(PeerUnit) node;
						nRet=peerUnit.getPeerUnitRes();
					} else if (node instanceof DomainNode){
						DomainNode domain=(DomainNode) node;
						nRet=domain.getPeerUnits();
					} else if (node instanceof LogicGroup){
						LogicGroup logicGroup=(LogicGroup) node;
						nRet=logicGroup.getChildren();
					}
					ResourcesList.this.dismissDlg();
					// On success the tapped node becomes the displayed root through initView. A
					// return code of 24583 is skipped without a toast, and any other failure is
					// toasted.
					if (nRet==0){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								initView(node,"");
							}
						});
					} else if (nRet!=24583){
						seeError(nRet);
					}
				}
			};
			t.start();
			mGetResourceThread=t;
		}
	}
	
	/***
	 * 播放实时监控
	 */
	private void playVideo(InputVideo node,int streamType){
		Intent intent = new Intent();
		intent.setClass(ResourcesList.this, SelviVia.class);
		intent.putExtra("Type", type);
		intent.putExtra("IV", node.id());
		intent.putExtra("stream_type",streamType);
		// The currently displayed node's id is sent as the parent of the chosen video.
		intent.putExtra("parent_id", mRoot.id());
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		mInputVideoLongClickListener=null;
		mStreamTypeSelectDlg=null;
		mStreamTypeSelectDlgOnClickListener=null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK){
			// Back first closes an open search bar. Clearing the text also triggers the watcher,
			// which rebuilds the unfiltered list.
			if(searchRelativeLayout.getVisibility()==View.VISIBLE){
				searchDevice.setText("");
				searchRelativeLayout.setVisibility(View.GONE);
				searchResult.setVisibility(View.GONE);
				return true;
			}
			// At a node with no parent, back() returns false and the key event is left unconsumed.
			if (mRoot==null) return false;
			return back();
		} 
		return false;
	}
	
	private boolean back(){
		boolean moved=false;
		ClientNode parent=mRoot.parent();
		if (parent!=null){
			initView(parent,"");
			if ((mPrevFirstSelPosition!=0) 
					|| (mPrevFirstSelOffset!=0)){
				mResList.setSelectionFromTop(mPrevFirstSelPosition,mPrevFirstSelOffset);
				mPrevFirstSelOffset=0;
				mPrevFirstSelPosition=0;
			}
			moved=true;
		} 
		return moved;
	}
	
	/**
	 * The cached children are dropped and the fetch state is reset to STT_BEFORE_REQUESTED, so the
	 * refresh thread fetches them again. For a domain, type 1 clears only "LOGICGROUP" children
	 * and other types clear only "SELF" children.
	 */
	public void handleRefresh(){
		showDlg(getString(R.string._gettingResource));
		if (mRoot instanceof DomainNode){
			if (type==1){
				mRoot.removeChildren("LOGICGROUP");
				((DomainNode)mRoot).setChildLogicGroupsFetch(DomainNode.STT_BEFORE_REQUESTED);
			}else{
				mRoot.removeChildren("SELF");
				((DomainNode)mRoot).setChildPeerUnitFetch(DomainNode.STT_BEFORE_REQUESTED);
			}
		}else
			mRoot.cleanChildren();
		Thread t=new RefreshThread("REFRESH");
		t.start();//用一个新线程去刷新
		mGetResourceThread=t;
	}
	
	class RefreshThread extends Thread{
		public RefreshThread(String name){
			super(name);
		}

		@Override
		public void run() {
			int nRet=0;
			if (mRoot instanceof DomainNode){
				if (type == 1){
					DomainNode domain=(DomainNode) mRoot;
					nRet=domain.getLogicGroup();
					// When the domain has exactly one logic group, the thread fetches that group's
					// children and makes it the root, skipping a one-item level. Its return code
					// replaces the domain's.
					List<ClientNode> logicGroups=mRoot.getChildren("LOGICGROUP");
					int size=logicGroups.size();
					if (size==1){
						LogicGroup lg=(LogicGroup) logicGroups.get(0);
						nRet=lg.getChildren();
						if (nRet==0)
							mRoot=lg;
					}
				} else{
					DomainNode domain=(DomainNode) mRoot;
					
					// When not connected to a platform, a skeleton PeerUnit built from the common
					// description is added as the domain's child.
					if (mClient.isPlatform()){
						nRet=domain.getPeerUnits();
					} else{
						PeerUnit skeleton=(PeerUnit) PeerUnit.skeleton();
						nRet=skeleton.initByCommonDesc();
						if (nRet==0){
							domain.addChild(skeleton);
						}
					}
				}
			} else{
				mRoot.cleanChildren();
				if (mRoot instanceof PeerUnit){
					PeerUnit peerUnit=(PeerUnit) mRoot;
					nRet=peerUnit.getPeerUnitRes();
				} else if (mRoot instanceof LogicGroup){
					LogicGroup logicGroup=(LogicGroup) mRoot;
					nRet=logicGroup.getChildren();
				}
			}
			if (nRet==0){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						initView(mRoot,""); 
					}
				});
			} else{
				seeError(nRet);
			}
			// The dialog is dismissed after the result is handled, whether the fetch succeeded or
			// failed.
			dismissDlg();
		}
		
	}
	
	public void searchResources(){
		searchRelativeLayout.setVisibility(View.VISIBLE);
		// The search field is focused and the soft keyboard is forced open.
		searchDevice.requestFocus();
		InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchDevice, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
}
