/*
 * Live view of one camera chosen by ids in the intent. Each toolbar toggle is a CheckableImageView
 * wired to mCheckBoxOnCheckedChangedListener, so checking or unchecking it, by touch or by code,
 * starts or stops its feature: video, recording, listening, call, talk, PTZ, presets or output
 * lines. Playback starts from surfaceChanged through a click on the play button and ends in
 * stop(), which unchecks the dependent buttons so each tears itself down. Swipes on the video
 * switch to the previous or next camera of the same parent, and callbacks from other threads
 * return to the UI thread before touching views.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.InputAudio;
import client.InputVideo;
import client.OutputAudio;
import client.OutputDigitalLine;
import client.PTZ;

import com.selravia.mcu.share.MCUShare;
import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;
import com.selravia.mcu.util.ParamFilter;
import com.selravia.mcu.va.AudioPlayer;
import com.selravia.mcu.va.OAManager;
import com.selravia.mcu.va.RealtimeRenderView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import selvivia.RenderSurfaceView;

import zenlero.FileConfig;
import zenlero.StreamWriter;

/**
 * 实时视频浏览：播放一路摄像头的实时视频，并可监听、喊话、对讲、抓拍、录像、
 * 云台控制、预置位、输出开关量、横屏、滑动切换摄像头和分享当前画面。
 */
public class SelviVia extends MCUActivity implements View.OnClickListener {
	protected static final String		tag = "SelviVia";

	/**
	 * These are state sets for states(); STATE_NORMAL is empty and matches any state, so it serves
	 * as the fallback.
	 */
	private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
	private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
	private static final int[] STATE_NORMAL = {};

	/** buttons_ptz_contrl里各按钮的图标（普通、按下），与布局中的顺序一致 */
	private static final int[][] PTZ_ICONS = {
		{R.drawable.ptz_up, R.drawable.ptz_up_clk},
		{R.drawable.ptz_down, R.drawable.ptz_down_clk},
		{R.drawable.ptz_left, R.drawable.ptz_left_clk},
		{R.drawable.ptz_right, R.drawable.ptz_right_clk},
		{R.drawable.ptz_zoom_in, R.drawable.ptz_zoom_in_clk},
		{R.drawable.ptz_zoom_out, R.drawable.ptz_zoom_out_clk},
		{R.drawable.ptz_pull_in, R.drawable.ptz_pull_in_clk},
		{R.drawable.ptz_pull_out, R.drawable.ptz_pull_out_clk},
		{R.drawable.ptz_aperture_open, R.drawable.ptz_aperture_open_clk},
		{R.drawable.ptz_aperture_close, R.drawable.ptz_aperture_close_clk},
	};

	private InputVideo			mIV;				//正在浏览的摄像头
	private ClientNode			mParent;			//摄像头所在的设备或逻辑分组，用于切换上一个/下一个
	private int					mStreamType;		//0或码流类型的名称(R.string)
	private boolean				autoPlay = true;	//表面视图就绪时是否自动播放

	// Controls
	private RealtimeRenderView	mVideoRender;
	private CheckableImageView	mPlayVideo,			//播放/停止
								mRecord,			//本地录像
								mListen,			//监听
								mCall,				//喊话
								mTalk,				//对讲
								mPtzCtrl,			//云台控制
								mPtzPositions,		//预置位
								mOdl,				//输出开关量
								mPresetPosMode;		//选中时按预置位按钮为设置预置位
	private View				mPtzBar, mPresetPosBar, mOdlBar, mQuitRotate;
	private Button				mHoldToTalk;

	/**
	 * Both live as long as the activity and are reused across plays and camera switches; record()
	 * also hands them the StreamWriter.
	 */
	private final AudioPlayer	mAudioPlayer = new AudioPlayer();
	private final OAManager		mOAManager = new OAManager();
	/**
	 * This is set when the output line bar is opened, and it is null if the camera has no output
	 * line.
	 */
	private OutputDigitalLine	mODL;

	// Callback
	private RealtimeRenderView.RenderCallback mRenderCallback;

	//滑动切换摄像头
	private final RealtimeRenderView.RenderCallback2 mRenderCallback2 = new RealtimeRenderView.RenderCallback2() {
		@Override
		public void rendPrev(RealtimeRenderView v) {
			switchCamera(false);
		}

		@Override
		public void rendNext(RealtimeRenderView v) {
			switchCamera(true);
		}
	};

	private final AudioPlayer.AudioPlayerCallback mAudioPlayerCallback = new AudioPlayer.AudioPlayerCallback() {
		@Override
		public int onPlayError(AudioPlayer ap, final int errorCode) {
			// Views are touched only on the UI thread; unchecking mListen runs the shared
			// listener, which stops the player if it is still playing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListen.reset();
					Toast.makeText(SelviVia.this, getString(R.string._playsound_error_detail,
							DisplayFilter.translate(SelviVia.this, errorCode)), Toast.LENGTH_SHORT).show();
				}
			});
			return 0;
		}
	};

	private final OAManager.RenderCallback mOACallback = new OAManager.RenderCallback() {
		@Override
		public int onRendError(OAManager manager, final int errorCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// One error ends both call and talk, whichever is active; their listener
					// branches stop the OAManager and hide the hold button.
					mCall.reset();
					mTalk.reset();
					Toast.makeText(SelviVia.this, getString(R.string._talk_error_detail,
							DisplayFilter.translate(SelviVia.this, errorCode)), Toast.LENGTH_SHORT).show();
				}
			});
			return 0;
		}

		@Override
		public long getLatestTimestamp() {
			// This gives the OAManager the latest timestamp of the rendered video when it asks.
			return mVideoRender.getLatestTimestamp();
		}
	};

	//抓拍完成：提示保存的位置
	private final RenderSurfaceView.SnapshotCallback mSnapshotCallback = new RenderSurfaceView.SnapshotCallback() {
		@Override
		public void onSnapshot(final String path) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null path means the snapshot was not saved, and the user is told to check
					// the SD card.
					Toast.makeText(SelviVia.this, path != null ? getString(R.string.manual_snap, path)
							: getString(R.string._check_sd_card), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	//分享：抓拍当前画面后分享
	private final RenderSurfaceView.SnapshotCallback mShareCallback = new RenderSurfaceView.SnapshotCallback() {
		@Override
		public void onSnapshot(final String path) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a saved snapshot is shared; its file is passed to MCUShare.
					if (path != null) {
						MCUShare.share(SelviVia.this, new File(path));
					} else {
						Toast.makeText(SelviVia.this, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	//云台按钮：按下开始，抬起停止
	private final View.OnTouchListener mPtzTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false while nothing renders leaves the touch unconsumed and sends no PTZ
			// command.
			if (!mVideoRender.isRending()) {
				return false;
			}
			// The tag holds the PTZ style number as a string.
			int style = Integer.parseInt((String) v.getTag());
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				v.setPressed(true);
				mVideoRender.ptzCtrl(style);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				v.setPressed(false);
				int stop;
				// Release sends the stop command of the style's group, picked by constant ranges
				// in the order turn, zoom, pull, aperture; for example, a style above
				// PTZ_TURN_RIGHT and at most PTZ_ZOOM_OUT gets PTZ_STOP_ZOOM.
				if (style <= RealtimeRenderView.PTZ_TURN_RIGHT) {
					stop = RealtimeRenderView.PTZ_STOP_TURN;
				} else if (style <= RealtimeRenderView.PTZ_ZOOM_OUT) {
					stop = RealtimeRenderView.PTZ_STOP_ZOOM;
				} else if (style <= RealtimeRenderView.PTZ_PULL_OUT) {
					stop = RealtimeRenderView.PTZ_STOP_PULL;
				} else {
					stop = RealtimeRenderView.PTZ_STOP_APPERTURE;
				}
				mVideoRender.ptzCtrl(stop);
			}
			// Consuming the event keeps UP and CANCEL coming to this button, so the matching stop
			// can be sent.
			return true;
		}
	};

	//按住讲话，松开收听
	private final View.OnTouchListener mHoldToTalkListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// On press the OAManager gets pause(false) then resume(true), and release reverses
			// both; CANCEL counts as release, so a cancelled gesture restores the text and mode
			// too.
			if (action == MotionEvent.ACTION_DOWN) {
				mHoldToTalk.setText(R.string.release_to_listen);
				mOAManager.pause(false);
				mOAManager.resume(true);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mHoldToTalk.setText(R.string.hold_to_talk);
				mOAManager.pause(true);
				mOAManager.resume(false);
			}
			return true;
		}
	};

	//预置位按钮：移到该位置，设置模式下则把当前位置设为该预置位
	private final View.OnClickListener mPresetPosListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PTZ ptz = mIV.getPtz();
			// The tag number is both the preset index and, as a string, its name.
			int pos = Integer.parseInt((String) v.getTag());
			if (mPresetPosMode.isChecked()) {
				if (ptz.setPresetPos(String.valueOf(pos), pos) == 0) {
					Toast.makeText(SelviVia.this, getString(R.string._set_ptz_position_successed_detail, pos), Toast.LENGTH_SHORT).show();
				}
				// Set mode lasts for one press, whether or not setting succeeded.
				mPresetPosMode.reset();
			} else {
				ptz.move2Position(pos);
			}
		}
	};

	//输出开关量：接通/断开
	private final View.OnClickListener mOdlListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The line and the wanted state are captured now, so a later change of mODL does not
			// affect this request.
			final OutputDigitalLine odl = mODL;
			final boolean connect = "connect".equals(v.getTag());
			new Thread("ODL") {
				@Override
				public void run() {
					// setStatus runs on a worker thread and its result is shown on the UI thread;
					// connect means Low and break means High.
					final int nRet = odl.setStatus(connect ? OutputDigitalLine.ODLStatus.Low
							: OutputDigitalLine.ODLStatus.High);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (nRet == 0) {
								showOdlStatus(odl);
							} else {
								Toast.makeText(SelviVia.this, getString(connect ? R.string.odl_connect_error
										: R.string.odl_break_error, DisplayFilter.translate(SelviVia.this, nRet)), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}.start();
		}
	};

	private final CheckableImageView.OnCheckedChangeListener mCheckBoxOnCheckedChangedListener = new CheckableImageView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(ImageView view, boolean isChecked) {
			if (view == mPlayVideo) {
				// The isRending checks matter because programmatic resets land here too: stop()
				// ends rendering and then unchecks mPlayVideo, so this branch finds nothing more
				// to do.
				if (isChecked) {
					// If play() fails it unchecks mPlayVideo while this callback is still running;
					// CheckableImageView does not notify again then, so there is no recursion.
					if (!mVideoRender.isRending()) play();
				} else if (mVideoRender.isRending()) {
					SelviVia.this.stop();
				}
			} else if (view == mRecord) {
				record(isChecked);
			} else if (view == mListen) {
				if (isChecked) {
					// Audio comes from the camera's sibling IA resource.
					InputAudio ia = (InputAudio) mIV.getRelativeBrother(ClientNode.IA);
					if (ia == null) {
						Toast.makeText(SelviVia.this, R.string._no_usable_resource, Toast.LENGTH_SHORT).show();
						mListen.reset();
					} else {
						mAudioPlayer.setCallback(mAudioPlayerCallback);
						mAudioPlayer.play(ia);
					}
				} else if (mAudioPlayer.isPlaying()) {
					mAudioPlayer.stop();
				}
			} else if (view == mCall || view == mTalk) {
				if (isChecked) {
					OutputAudio oa = (OutputAudio) mIV.getRelativeBrother(ClientNode.OA);
					if (oa == null) {
						Toast.makeText(SelviVia.this, R.string._no_usable_oa, Toast.LENGTH_SHORT).show();
						((CheckableImageView) view).reset();
						return;
					}
					//喊话与对讲只能有一个
					(view == mCall ? mTalk : mCall).reset();
					// The other button has just been reset, which ran its unchecked branch and
					// stopped its mode before this one starts.
					if (view == mCall) {
						mOAManager.startCall(oa, mOACallback);
					} else {
						mOAManager.startTalk(oa, mOACallback);
						mHoldToTalk.setText(R.string.hold_to_talk);
						mHoldToTalk.setVisibility(View.VISIBLE);
					}
				} else {
					if (view == mTalk) {
						mHoldToTalk.setVisibility(View.GONE);
					}
					// Only the mode this button owns is stopped, so unchecking call while talk
					// runs, or the reverse, leaves the other alone.
					if ((view == mCall) ? mOAManager.isCall() : mOAManager.isTalk()) {
						mOAManager.stopRend();
					}
				}
			} else if (view == mPtzCtrl) {
				// PTZ needs the camera's PTZ object; without one the button is unchecked again.
				if (isChecked && mIV.getPtz() == null) {
					Toast.makeText(SelviVia.this, R.string.not_ptz, Toast.LENGTH_SHORT).show();
					mPtzCtrl.reset();
					return;
				}
				// Turning PTZ control off restores swipe switching of cameras, as set up in
				// initViews.
				mVideoRender.setPtzControlEnable(isChecked);
				showBar(mPtzBar, isChecked, R.anim.scale_action_show, R.anim.scale_action_gone);
			} else if (view == mPtzPositions) {
				if (isChecked && mIV.getPtz() == null) {
					Toast.makeText(SelviVia.this, R.string.not_ptz, Toast.LENGTH_SHORT).show();
					mPtzPositions.reset();
					return;
				}
				// Opening or closing the preset bar both end set mode.
				mPresetPosMode.reset();
				showBar(mPresetPosBar, isChecked, R.anim.prepos_show, R.anim.prepos_gone);
			} else if (view == mOdl) {
				if (isChecked) {
					// The ODL is looked up afresh each time the bar opens, so it follows camera
					// switches.
					mODL = (OutputDigitalLine) mIV.getRelativeBrother(ClientNode.ODL);
					if (mODL == null) {
						Toast.makeText(SelviVia.this, R.string.not_odl, Toast.LENGTH_SHORT).show();
						mOdl.reset();
						return;
					}
					// The current state is fetched in the background and marked on the buttons
					// when it arrives.
					queryOdlStatus(mODL);
				}
				// The bar is hidden on uncheck and shown only when an ODL was found.
				showBar(mOdlBar, isChecked, R.anim.scale_action_show, R.anim.scale_action_gone);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕保持常亮的特性
		setContentView(R.layout.new_selvivia);

		// 摄像头及其所在的设备或逻辑分组
		Intent intent = getIntent();
		DomainNode root = DomainNode.getInstance();
		// The camera is resolved from the global DomainNode by the id in extra IV; parent_id names
		// the node that switchCamera walks within.
		mIV = (InputVideo) root.findById(intent.getStringExtra("IV"));
		mParent = root.findById(intent.getStringExtra("parent_id"));
		// A value of 0 keeps the default stream parameters; any other value is a stream type name
		// resource that play() converts.
		mStreamType = intent.getIntExtra("stream_type", 0);

		initViews(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		// 表面视图就绪后开始播放，销毁时停止
		mVideoRender.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				SelviVia.this.stop();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Starting through performClick keeps the play button and its listener in step,
				// and the isRending check stops repeated surfaceChanged calls from restarting
				// playback.
				if (autoPlay && !mVideoRender.isRending()) mPlayVideo.performClick();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This remembers whether video was playing; surfaceDestroyed stops it, and surfaceChanged
		// restarts it only in that case.
		this.autoPlay = mVideoRender.isRending();
	}

	@Override
	protected void onDestroy() {
		// Playback and its dependents are stopped before the activity goes.
		stop();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape goes full screen with only the quit button; orientations other than landscape
		// and portrait leave the views as they are, but the render is told the orientation in
		// every case.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.visibleViews(false);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.visibleViews(true);
		}
		this.mVideoRender.setOrientation(newConfig.orientation);
	}

	//竖屏显示工具栏；横屏全屏，只留退出横屏的按钮
	private void visibleViews(boolean bVisible) {
		Common.visibleTitleBar(this, bVisible);
		if (bVisible) {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Only one of the toolbar and the quit-rotate button is visible at a time.
		findViewById(R.id.toolbar_realtime_render).setVisibility(bVisible ? View.VISIBLE : View.GONE);
		mQuitRotate.setVisibility(bVisible ? View.GONE : View.VISIBLE);
	}

	private void initViews(boolean bPortrait) {
		setTitle(mIV.name());
		// 回放用的控件不要
		findViewById(R.id.toolbar_replay_render).setVisibility(View.GONE);
		findViewById(R.id.sb_process).setVisibility(View.GONE);

		mVideoRender = (RealtimeRenderView) findViewById(R.id.realtime_render);
		mVideoRender.setPtzControlEnable(false);		//在画面上滑动切换摄像头
		mVideoRender.setOrientation(bPortrait
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
		mVideoRender.setPictruePath("/sdcard/MobileMonitor/Snapshot/");		//设置抓拍图片的路径
		mVideoRender.setPictureConfigPath("/sdcard/MobileMonitor/SnapshotConfig/");//抓拍图片配置信息的路径
		// The callback is an inner class of the render view, and super.onStatusFetched runs first
		// so the view's own status handling is kept.
		mRenderCallback = mVideoRender.new RenderCallback() {
			@Override
			public int onStatusFetched(ClientRes clientRes, byte status, final int errorCode) {
				super.onStatusFetched(clientRes, status, errorCode);
				// A non-zero errorCode means fetching the stream failed.
				if (errorCode != 0) {
					// 取流失败：停止并提示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SelviVia.this.stop();
							Toast.makeText(SelviVia.this, getString(R.string._play_iv_unseccessed_detail,
									DisplayFilter.translate(SelviVia.this, errorCode)), Toast.LENGTH_SHORT).show();
						}
					});
				}
				return 0;
			}
		};

		View toolbar = findViewById(R.id.toolbar_realtime_render);
		// Each toggle gets a normal/checked drawable pair and the shared listener.
		mPlayVideo = checkable(toolbar, R.id.bt_startiv, R.drawable.startiv, R.drawable.stopiv);
		mRecord = checkable(toolbar, R.id.bt_record, R.drawable.record_unprepared, R.drawable.record_already);
		mListen = checkable(toolbar, R.id.bt_startia, R.drawable.startia, R.drawable.stopia);
		mCall = checkable(toolbar, R.id.bt_startoa, R.drawable.call, R.drawable.call_down);
		mTalk = checkable(toolbar, R.id.bt_starttalk, R.drawable.talk, R.drawable.talk_down);
		mPtzCtrl = checkable(toolbar, R.id.bt_ptzctrl, R.drawable.ptzdisable, R.drawable.ptzenable);
		mPtzPositions = checkable(toolbar, R.id.bt_ptz_positions, R.drawable.ptz_pos, R.drawable.ptz_pos_down);
		mOdl = checkable(toolbar, R.id.bt_odl, R.drawable.odl, R.drawable.odl_click);
		// The set-mode toggle is found inside the preset bar, not the toolbar.
		mPresetPosMode = checkable(this.findViewById(R.id.ptz_preset_pos_bar), R.id.ptz_presetpos_mode,
				R.drawable.set_preset_pos, R.drawable.set_preset_pos_down);
		clickable(R.id.bt_snapshot, R.drawable.snapshot, R.drawable.snapshot_clk);
		clickable(R.id.bt_rotate, R.drawable.rotateable, R.drawable.rotateable_clk);
		clickable(R.id.bt_picmanage, R.drawable.picmanage, R.drawable.picmanage_clk);
		clickable(R.id.bt_share, R.drawable.share, R.drawable.share_clk);
		// Plain buttons use pressed-state drawables and go to onClick.
		mQuitRotate = clickable(R.id.quit_rotate, R.drawable.quitrotate, R.drawable.quitrotate_clk);

		mPtzBar = findViewById(R.id.ptz_bar);
		ViewGroup ptzButtons = (ViewGroup) findViewById(R.id.buttons_ptz_contrl);
		// Icons are assigned by child index, so the bar may hold at most the ten PTZ_ICONS
		// entries, in that order.
		for (int i = 0; i < ptzButtons.getChildCount(); i++) {
			ImageView button = (ImageView) ptzButtons.getChildAt(i);
			button.setImageDrawable(states(STATE_PRESSED, PTZ_ICONS[i][0], PTZ_ICONS[i][1]));
			button.setOnTouchListener(mPtzTouchListener);
		}
		mPresetPosBar = findViewById(R.id.ptz_preset_pos_bar);
		ViewGroup posButtons = (ViewGroup) findViewById(R.id.ptz_preset_pos_buttons);
		// Each preset button's tag carries its preset number.
		for (int i = 0; i < posButtons.getChildCount(); i++) {
			posButtons.getChildAt(i).setOnClickListener(mPresetPosListener);
		}
		mOdlBar = findViewById(R.id.odl_bar);
		ViewGroup odlButtons = (ViewGroup) mOdlBar;
		// A tag of "connect" marks the connect button; any other tag marks the break button.
		for (int i = 0; i < odlButtons.getChildCount(); i++) {
			odlButtons.getChildAt(i).setOnClickListener(mOdlListener);
		}
		mHoldToTalk = (Button) findViewById(R.id.btn_hold_to_talk);
		mHoldToTalk.setOnTouchListener(mHoldToTalkListener);

		if (!bPortrait) visibleViews(false);	//布局本是竖屏的样子
	}

	private StateListDrawable states(int[] state, int normal, int active) {
		StateListDrawable drawable = new StateListDrawable();
		// Order matters: the drawable uses the first matching state set, and the empty normal set
		// matches everything, so the active one must come first.
		drawable.addState(state, getResources().getDrawable(active));
		drawable.addState(STATE_NORMAL, getResources().getDrawable(normal));
		return drawable;
	}

	private CheckableImageView checkable(View parent, int id, int normal, int checked) {
		CheckableImageView view = (CheckableImageView) parent.findViewById(id);
		view.setImageDrawable(states(STATE_CHECKED, normal, checked));
		view.setOnCheckedChangeListener(mCheckBoxOnCheckedChangedListener);
		return view;
	}

	private View clickable(int id, int normal, int pressed) {
		ImageView view = (ImageView) findViewById(id);
		view.setImageDrawable(states(STATE_PRESSED, normal, pressed));
		view.setOnClickListener(this);
		return view;
	}

	private void showBar(View bar, boolean show, int showAnim, int goneAnim) {
		// The animation is picked by direction and started before the visibility change.
		bar.startAnimation(AnimationUtils.loadAnimation(this, show ? showAnim : goneAnim));
		bar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * @see com.selravia.mcu.util.NotifyRunnable.NotifyCallback#onError(int)
	 */
	@Override
	public void onError(int errorCode) {
		// Playback and its dependents are stopped before the base class handles the error.
		stop();
		super.onError(errorCode);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.bt_snapshot:
			// Snapshot and share need a running render; share takes a snapshot first and shares
			// the saved file in mShareCallback.
			if (mVideoRender.isRending()) mVideoRender.snapshot(mSnapshotCallback);
			break;
		case R.id.bt_share:
			if (mVideoRender.isRending()) mVideoRender.snapshot(mShareCallback);
			break;
		case R.id.bt_rotate:
			// Forcing landscape leads to onConfigurationChanged, which hides the toolbar and shows
			// the quit button.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.quit_rotate:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.bt_picmanage:
			startActivity(new Intent(this, LocalStorageFiles.class));
			break;
		}
	}

	//按选定的码流类型请求并播放
	private void play() {
		// The swipe callback is set before any check, so swiping still switches cameras even when
		// this camera cannot be played.
		mVideoRender.setCallback2(mRenderCallback2);
		if (!mIV.online()) {
			Toast.makeText(this, getString(R.string._play_iv_unseccessed_detail, getString(R.string._offline)), Toast.LENGTH_SHORT).show();
			// Unchecking here keeps the button in step; inside the button's own callback it causes
			// no second notification.
			mPlayVideo.reset();
			return;
		}
		// Default request parameters come first; a chosen stream type then overrides only
		// streamType, converted from the name resource to the c7 value.
		Common.setRequestStreamParam(this, mIV);
		if (mStreamType != 0) {
			mIV.getRequestStreamParam().streamType = ParamFilter.streamType2c7(ParamFilter.nameIdx2streamType(mStreamType));
		}
		int nRet = mVideoRender.rend(mIV, mRenderCallback);
		if (nRet != 0) {
			Toast.makeText(this, getString(R.string._play_iv_unseccessed_detail,
					DisplayFilter.translate(this, nRet)), Toast.LENGTH_SHORT).show();
			mPlayVideo.reset();
			return;
		}
		// This is needed when play() comes from switchCamera rather than the button; if the button
		// is already checked it does nothing.
		mPlayVideo.setChecked(true);
	}

	//停止视频及与之相关的录像、监听、喊话和对讲
	private void stop() {
		// Dependents are unchecked while video still renders, so record(false) can detach the
		// writer from the render view before stopRend.
		mRecord.reset();
		mListen.reset();
		mCall.reset();
		mTalk.reset();
		mVideoRender.stopRend();
		mVideoRender.setCallback2(mRenderCallback2);
		// This is unchecked last; its listener finds rendering already stopped and does nothing
		// more.
		mPlayVideo.reset();
	}

	//切换到同一设备（或逻辑分组）的上一个/下一个在线摄像头
	private void switchCamera(boolean next) {
		// The parent goes in a one-element array because next and prev may replace it; the value
		// written back becomes the new mParent.
		ClientNode[] parents = {mParent};
		InputVideo iv = next ? mIV.next(parents, true, true) : mIV.prev(parents, true, true);
		// A null result means there is no further camera in that direction.
		if (iv == null) {
			Toast.makeText(this, next ? R.string._last_camera_already : R.string._first_camera_already, Toast.LENGTH_SHORT).show();
			return;
		}
		stop();
		mIV = iv;
		mParent = parents[0];
		setTitle(iv.name());
		// PTZ, preset and ODL bars belonged to the old camera and are closed, so reopening them
		// checks the new one.
		mPtzCtrl.reset();
		mPtzPositions.reset();
		mOdl.reset();
		play();
	}

	//本地录像：视频与监听、对讲的声音写入 /sdcard/MobileMonitor/Storage
	private void record(boolean start) {
		StreamWriter sw = StreamWriter.singleton();
		if (!start) {
			// The writer is detached from the render, the audio player and the OAManager before it
			// is closed, so no source is still attached when it closes.
			if (sw.isActive()) {
				if (mVideoRender.isRending()) mVideoRender.setStreamWriter(null);
				mAudioPlayer.setStreamWriter(null);
				mOAManager.setStreamWriter(null);
				sw.close();
			}
			return;
		}
		// Recording needs running video; otherwise the button springs back.
		if (!mVideoRender.isRending()) {
			mRecord.reset();
			return;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
		// The name is the camera name, a hyphen and the local time as yy-MM-dd HH.mm.ss, used for
		// both the .avi and its .xml config.
		String name = mIV.name() + '-' + formatter.format(new Date());
		int nRet = Common.createDirectorys("/sdcard/MobileMonitor/Storage");
		// The second directory is created only if the first succeeded; nRet carries the first
		// failure forward.
		if (nRet == 0) {
			nRet = Common.createDirectorys("/sdcard/MobileMonitor/StorageConfig");
		}
		if (nRet == 0) {
			FileConfig fc = new FileConfig();
			fc.path = "/sdcard/MobileMonitor/StorageConfig/" + name + ".xml";
			fc.objPath = "/sdcard/MobileMonitor/Storage/" + name + ".avi";
			fc.recordReasons.add(FileConfig.REASON_RECORD);
			fc.puid = mIV.puid();
			fc.recoder = FileConfig.IRecoder.MCU_RECORD;
			fc.recordUtc = System.currentTimeMillis();
			fc.resIdx = mIV.resIdx();
			fc.resType = "IV";
			// The value 15 * 60 * 1000 is 900000 ms, which is fifteen minutes.
			nRet = sw.create(fc, 15 * 60 * 1000);
			if (nRet != 0) {
				Toast.makeText(this, R.string._record_unsuccessed, Toast.LENGTH_SHORT).show();
			} else {
				// The sources are attached only after a successful create.
				mVideoRender.setStreamWriter(sw);
				mAudioPlayer.setStreamWriter(sw);
				mOAManager.setStreamWriter(sw);
			}
		} else {
			Toast.makeText(this, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
		}
		// Any failure, whether from the directories or from create, unchecks the button.
		if (nRet != 0) {
			mRecord.reset();
		}
	}

	//读出输出开关量的状态并显示
	private void queryOdlStatus(final OutputDigitalLine odl) {
		new Thread("ODL") {
			@Override
			public void run() {
				// On failure nothing is shown, and the buttons keep their previous marks.
				if (odl.queryConnectionStatus() == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showOdlStatus(odl);
						}
					});
				}
			}
		}.start();
	}

	//接通(Low)或断开(High)的按钮显示为选中
	private void showOdlStatus(OutputDigitalLine odl) {
		ViewGroup buttons = (ViewGroup) mOdlBar;
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View button = buttons.getChildAt(i);
			boolean connect = "connect".equals(button.getTag());
			// The connect button is marked when the line is Low and the other button when it is
			// not; for example, High selects break and clears connect.
			button.setSelected(connect == (odl.mStatus == OutputDigitalLine.ODLStatus.Low));
		}
	}
}
