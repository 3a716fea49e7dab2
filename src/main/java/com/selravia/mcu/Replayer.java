/*
 * Plays back one recorded video, either a local AVI file driven by AVIStreamManager or a stored
 * remote file streamed through RealtimeRenderView, and chooses the path by whether file_skeleton
 * holds a File. onCreate resolves that file, initViews wires the buttons, seek bar and remote
 * callbacks, and the surface callback starts playback once the surface is sized. A single
 * checked-change listener routes play, audio and record toggles, and stop() undoes all playback
 * state. The seek bar is advanced from render threads via requestUpdateSeekbar, which hands the
 * position to the UI thread through the bar's tag.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import client.ClientRes;
import client.StoredFileInfo;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;
import com.selravia.mcu.va.RealtimeRenderView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import selvivia.AVIStreamManager;

import zenlero.FileConfig;
import zenlero.StreamWriter;

/**
 * 媒体文件回放器的类实现
 */
public class Replayer extends MCUActivity implements View.OnClickListener {
	protected static final String		tag = "Replayer";

	private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
	private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
	/**
	 * An empty state set matches every state, so it must be added last to a StateListDrawable as
	 * the fallback image.
	 */
	private static final int[] STATE_NORMAL = {};

	private Serializable    file_skeleton;		//构造文件的骨架，也就是具体的文件信息
	/**
	 * onPause copies the current rendering state here and stop() clears it, so returning to a
	 * playing replay restarts it while a replay the user stopped stays stopped.
	 */
	private boolean			autoPlay = true;	//自动播放的标志，如果为true，则不停的回调播放，若为false，则停止回调播放

	// Controls
	private CheckableImageView	mPlayVideo,				//开始回放的按钮
								mAudioChannel1,			//音频通道1按钮
								mAudioChannel2,			//音频通道2按钮
								mRecord;				//录像按钮
	private SeekBar				mSeekbar = null;				//进度条
	private RealtimeRenderView	mVideoRender;			//渲染的控件类的实现,有很多的回调函数
	private SurfaceHolder.Callback mSurfaceHolderCallback;	//表面视图的类的实现,有回调函数

	// Callback
	private	AVIStreamManager.StatusCallback
			mAviStatusCallback = new AVIStreamManager.StatusCallback() {
		// Runs on the stream manager's thread for any status it reports, so the play button is
		// only reset on the UI thread.
		@Override
		public boolean onAVIStatusCallback(AVIStreamManager streamManager, Status status) {
			//在主线程上运行状态回调函数,无返回值
			Replayer.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mPlayVideo.reset();
				}
			});
			return false;
		}
	};

	private RealtimeRenderView.ReplayCallback mRenderCallback = null;	//渲染回调函数的类实现
	
	//移动滑动框的实现
	private final Runnable		mMoveSeekbarRunnable = new Runnable() {
		@Override
		public void run() {
			//在运行方法里面实现滑动框的移动
			SeekBar sb = mSeekbar;
			// The position comes from the tag that requestUpdateSeekbar stores just before posting
			// this runnable.
			if (sb != null) sb.setProgress((Integer)sb.getTag());
		}
	};

	private CheckableImageView.OnCheckedChangeListener mCheckBoxOnCheckedChangedListener = new CheckableImageView.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(ImageView view, boolean isChecked) {
			// The play button toggles by actual rendering state, not by isChecked, so a button out
			// of sync with playback still stops or starts correctly.
			if(view == mPlayVideo) {
				//如果点击了开始按钮
				if (isRending()) {
					Replayer.this.stop();	//停止播放
				}
				else {
					//如果没有在播放
					if (!isLocal()) {
						//在硬盘储存的情况下
						StoredFileInfo file = (StoredFileInfo) file_skeleton;
						Common.setRequestStreamParam(Replayer.this, file.storageRes);//设置请求的码流参数
						// Offset 0 starts the remote replay from the beginning; seeking later
						// changes it in onStopTrackingTouch.
						file.offset = 0;
						mVideoRender.rend(file, mRenderCallback);//开始回放
						
						// The bar's range is the file length from lengthInSecond, and its progress
						// is later written back as the file offset when seeking.
						mSeekbar.setMax(file.lengthInSecond());//设置进度条
						mSeekbar.setEnabled(true);
					} else {
						//在本地存储的情况下
						File file = (File) file_skeleton;						
						AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
						asm.start(Replayer.this, mAviStatusCallback, mVideoRender, mSeekbar);//开始回放
						
						// Each audio button is enabled only if its stream exists in the file, but
						// both streams start muted until the user checks a button.
						boolean hasIA = asm.hasStream(AVIStreamManager.StreamType.IA);//出入频道是否存在
						boolean hasOA = asm.hasStream(AVIStreamManager.StreamType.OA);
						Replayer.this.findViewById(R.id.bt_channel1).setEnabled(hasIA);//设置音频通道1的状态
						Replayer.this.findViewById(R.id.bt_channel2).setEnabled(hasOA);
						
						asm.setStreamEnable(AVIStreamManager.StreamType.IA, false);	//设置频道是否可用
						asm.setStreamEnable(AVIStreamManager.StreamType.OA, false);
					}
				}			
			} else if(view == mAudioChannel1 || view == mAudioChannel2) {
				//如果点击的是音频通道1或者音频通道2
				if(Replayer.this.isLocal()){
					//如果在本地存储的情况下
					File file = (File) file_skeleton;						
					AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
					// Channel 1 maps to the IA stream and channel 2 to OA; remote files have one
					// audio switch shared by the render view.
					asm.setStreamEnable(view == mAudioChannel1 ? AVIStreamManager.StreamType.IA : AVIStreamManager.StreamType.OA, isChecked);//设置频道可用的状态
				} else {
					//如果不是在本地存储的情况下
					Replayer.this.mVideoRender.setAudioEnable(isChecked);//设置音频是否可用
				}
			} else if(view == mRecord) {
				//如果点击的事录像按钮
				//获得输出流
				StreamWriter sw = StreamWriter.singleton();
				// The StreamWriter is a process-wide singleton, so this button toggles recording
				// on or off. The record button is only wired for remote files, which is what makes
				// the StoredFileInfo cast below hold.
				if(sw.isActive()) {
					//若是存在输出流的情况下,将正在播放的通道对象置空，同时关闭输出通道
					Replayer.this.mVideoRender.setStreamWriter(null);
					sw.close();
				} else {
					//根据当前时间生成的时间模式
					SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA);
					String name = formatter.format(new Date());

					// The config directory is only created if the storage directory succeeded, so
					// any non-zero nRet from either step leads to the SD card message.
					int nRet = Common.createDirectorys("/sdcard/MobileMonitor/Storage");	//创建/sdcard/MobileMonitor/Storage
					if(nRet == 0) {
						nRet = Common.createDirectorys("/sdcard/MobileMonitor/StorageConfig");//       /sdcard/MobileMonitor/StorageConfig
					}
	
					if(nRet == 0) {
						//新建成功
						StoredFileInfo sfi = (StoredFileInfo) Replayer.this.file_skeleton;//文件骨架
						// The .xml config and the .avi output share one base name of file name
						// plus the formatted timestamp, so they can be paired.
						String filePath =	"/sdcard/MobileMonitor/StorageConfig/" + sfi.name + '-' + name + ".xml";//文件的路径
						String objPath = 	"/sdcard/MobileMonitor/Storage/" + sfi.name + '-' + name + ".avi";//目标文件的路径
						FileConfig fc = new FileConfig();//文件的配置信息
						fc.path = filePath;//配置文件的路径
						fc.objPath = objPath;//目标文件的路径
						fc.recordReasons.add(FileConfig.REASON_RECORD);//将录像的原因添加到集合中
						fc.puid = sfi.objPuid;//文件的UID
						fc.recoder = FileConfig.IRecoder.MCU_RECORD;//文件的记录方式,MCU记录方式为一种宏定义
						fc.recordUtc = System.currentTimeMillis();//UTC时间
						fc.resIdx = sfi.objResIdx;//资源序号
						fc.resType = "IV";//资源类型
	
						// The limit is 15 * 60 * 1000 = 900000 milliseconds, that is 15 minutes.
						nRet = sw.create(fc, 15*60*1000);//创建输出流,设置输出流的配置
					        										//视频时间为15分钟
					     if(nRet != 0) {
					    	 Toast.makeText(Replayer.this, R.string._record_unsuccessed, Toast.LENGTH_SHORT).show();
					     } else {
					    	//若是创建成功,同时要设置渲染的输出流的参数
						    Replayer.this.mVideoRender.setStreamWriter(null);
						    Replayer.this.mVideoRender.setStreamWriter(sw);
						 }
					} else {
						//如果创建SD卡目录不成功,提示用户检查SD卡
						Toast.makeText(Replayer.this, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
					}
					// Any failure, whether directory creation or writer creation, unchecks the
					// record button so it does not show recording.
					if(nRet != 0) {
						//新建流失败,
						mRecord.setChecked(false);
					}
				}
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
		// The screen is kept on while the replay is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕保持常亮的特性
		setContentView(R.layout.new_selvivia);
		// The render view stays hidden until initViews makes it visible after the file has been
		// resolved.
		findViewById(R.id.realtime_render).setVisibility(View.GONE);//隐藏实时渲染的视图

		// Get etc
		Intent intent = getIntent();
		// A URI in the intent data takes precedence and means a local file; only without it is the
		// serialized "File" extra used, which is expected to be a StoredFileInfo.
		Uri filePath = intent.getData();
		if(filePath != null) {
			this.file_skeleton = new File(filePath.getPath());
		}
		if(this.file_skeleton == null) {
			this.file_skeleton = intent.getSerializableExtra("File");//获得序列化的文件信息
		}

		// initViews must run before the surface callback is added below, because it is what
		// assigns mVideoRender.
		initViews(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);//初始化窗口
		
		// 移除浮动栏
		View floatBar = this.findViewById(R.id.float_bar);
		ViewGroup vp = (ViewGroup)floatBar.getParent();
		if(vp != null) vp.removeView(floatBar);
		
		// 注册表面视图的回调信息，重写了3个基类的方法
		this.mSurfaceHolderCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// When the activity is not finishing the replay is fully stopped; when finishing
				// only the play button is reset.
				if(Replayer.this.isFinishing() == false)
				{
					Replayer.this.stop();
				}
				else
				{
					Replayer.this.mPlayVideo.reset();//重置播放按钮
				}
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Playback starts by simulating a click so it follows the same listener path as a
				// user tap.
				if(autoPlay && !isRending()) mPlayVideo.performClick();//若是自动播放且没有在播放，则开始播放
			}
		};

		//为渲染控件添加表面视图的回调功能
		mVideoRender.getHolder().addCallback(this.mSurfaceHolderCallback);
	}

	//判断是否存储在本地
	private boolean isLocal() {
		// Anything other than a File, including a null file_skeleton, is treated as a remote
		// StoredFileInfo.
		return (file_skeleton instanceof File);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving the playing state here lets surfaceChanged decide on resume whether to start
		// playback again.
		this.autoPlay = this.isRending();//设置是否是自动播放，当正在播放的时候自动播放为检测到的播放状态
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title bar, toolbar and seek bar and goes fullscreen; portrait
		// restores them.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.visibleViews(false);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			this.visibleViews(true);
		}
		this.mVideoRender.setOrientation(newConfig.orientation);//设置视频渲染的方向
	}

	private void visibleViews(boolean bVisible) {

		final int visible = bVisible ? View.VISIBLE : View.GONE;
		//设置标题栏是否可见
		Common.visibleTitleBar(this, bVisible);
		//设置是否可见，以及设置全屏
		if(bVisible){
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		View view = findViewById(R.id.toolbar_replay_render);
		view.setVisibility(visible);
		mSeekbar.setVisibility(visible);//设置滑动框的可见
	}
    
	private void initViews(boolean bPortrait) {
		
		String titleName;
		mSeekbar = (SeekBar)findViewById(R.id.sb_process);
		mSeekbar.setEnabled(false);//设置滑动框不可用
		mVideoRender = (RealtimeRenderView)findViewById(R.id.realtime_render);	//实时渲染的视图
		if(!isLocal()) {
			//硬盘存储
			StoredFileInfo sfi = (StoredFileInfo) this.file_skeleton;//对于序列化的对象进行类型的转换
			titleName = sfi.name;
			mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {
                	int progress = seekBar.getProgress();
                	// The callback is read before stopRend and passed back to rend, so the
                	// restarted stream reports to the same listener.
                	RealtimeRenderView.RenderCallback callback = Replayer.this.mVideoRender.getCallback();	//渲染视图的回调函数的实现
                    Replayer.this.mVideoRender.stopRend();	//停止渲染
                    StoredFileInfo sfi = (StoredFileInfo) Replayer.this.file_skeleton;//获得序列化对象的文件信息
                    sfi.offset = progress;
                    Replayer.this.mVideoRender.rend(sfi, callback);//主要是对偏移量进行更新
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});

			//设置服务器流回调函数
			mRenderCallback = mVideoRender.new ReplayCallback() {

				public int onStatusFetched(final ClientRes res, byte status, final int errorCode) {
					// A zero errorCode is treated as success and ignored; any other code resets
					// the play button and shows the translated error.
					if(errorCode != 0) {

						//获得失败回调，提示相关信息
						Replayer.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Replayer.this.mPlayVideo.reset();
								Toast.makeText(Replayer.this, 
										Replayer.this.getString(R.string._replay_error,
												DisplayFilter.translate(Replayer.this, errorCode)), Toast.LENGTH_SHORT).show();
							}
							
						});
					}	
					return 0;	//返回成功,表明正常的做完了获得状态
				}

				public void onEndFetched() {
					//设置渲染回调为空
					Replayer.this.mVideoRender.setCallback(null);//回放结束回调
					//提示回放结束
					Replayer.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Replayer.this.mPlayVideo.reset();
							Toast.makeText(Replayer.this, Replayer.this.getString(R.string._replay_end), Toast.LENGTH_SHORT).show();
						}
						
					});
				}

				@Override
				public void onProcessFetched(int currentPos, int totalPos) {
					Log.e(tag, String.format("onProcessFetched:currentPos=%d,totalPos=%d", currentPos, totalPos));
					Replayer.this.requestUpdateSeekbar(currentPos, totalPos);	//主要是为了更新滑动框的位置
				}
			};
			
		}
		else {
			//本地存储的情况
			titleName = ((File)this.file_skeleton).getName();//获得File对象
		}
		View toolbar;
			 toolbar = this.findViewById(R.id.toolbar_replay_render);
		this.setTitle(titleName);

		this.findViewById(R.id.toolbar_realtime_render).setVisibility(View.GONE);//隐藏实时渲染的工具栏
		if(bPortrait) {
			toolbar.setVisibility(View.VISIBLE);
		}
		mVideoRender.setVisibility(View.VISIBLE);
		mVideoRender.setOrientation(bPortrait
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);//渲染视图的方向
		mVideoRender.setPictruePath("/sdcard/MobileMonitor/Snapshot/");		//设置抓拍图片的路径
		mVideoRender.setPictureConfigPath("/sdcard/MobileMonitor/SnapshotConfig/");//抓拍图片配置信息的路径
		

		//启动/暂停按钮
		mPlayVideo = (CheckableImageView)toolbar.findViewById(R.id.bt_startiv);
		// The first state set that matches wins, so checked plus pressed is added before checked
		// alone, and the empty normal set is added last.
		StateListDrawable drawable = new StateListDrawable();//启动/暂停按钮的图标
	
		//设置状态，以及图标
		drawable.addState(new int[]{ android.R.attr.state_checked , android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.stopiv_clk));
		drawable.addState(new int[]{ android.R.attr.state_checked }, getResources().getDrawable(R.drawable.stopiv));
		drawable.addState(STATE_PRESSED, getResources().getDrawable(R.drawable.startiv_clk));
		drawable.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.startiv));
		mPlayVideo.setImageDrawable(drawable);
		mPlayVideo.setOnCheckedChangeListener(mCheckBoxOnCheckedChangedListener);
		
		//音频通道1按钮
		mAudioChannel1 = (CheckableImageView)findViewById(R.id.bt_channel1);
		StateListDrawable drawable1 = new StateListDrawable();

		//设置音频通道1的状态和图标
		drawable1.addState(STATE_CHECKED, getResources().getDrawable(R.drawable.audio_channel_1_down));
		drawable1.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.audio_channel_1));
		mAudioChannel1.setImageDrawable(drawable1);
		// Audio is initialised for the render view before the channel listener can turn audio on.
		this.mVideoRender.initAudio();                             
		mAudioChannel1.setOnCheckedChangeListener(mCheckBoxOnCheckedChangedListener);
		//音频通道2按钮
			mAudioChannel2 = (CheckableImageView)findViewById(R.id.bt_channel2);
			
		//录像按钮
		mRecord = (CheckableImageView)toolbar.findViewById(R.id.bt_record);
		
		visibleViews(bPortrait);
		
		// Remote replays keep the record button and drop channel 2; local replays keep channel 2
		// and drop the record button. stop() resets only the button that stays in the layout.
		if(!isLocal()) {
			StateListDrawable drawable2 = new StateListDrawable();//录像按钮
			//正在录像的状态和复位的状态
			drawable2.addState(STATE_CHECKED, getResources().getDrawable(R.drawable.record_already));
			drawable2.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.record_unprepared));
			mRecord.setImageDrawable(drawable2);
			mRecord.setOnCheckedChangeListener(mCheckBoxOnCheckedChangedListener);
			
			ViewGroup parent = (ViewGroup)mAudioChannel2.getParent();
			parent.removeView(mAudioChannel2);
		}	
		else {
			StateListDrawable drawable2 = new StateListDrawable();//音频通道2按钮
			//选中的状态和复位的状态
			drawable2.addState(STATE_CHECKED, getResources().getDrawable(R.drawable.audio_channel_2_down));
			drawable2.addState(STATE_NORMAL, getResources().getDrawable(R.drawable.audio_channel_2));
			mAudioChannel2.setImageDrawable(drawable2);
			mAudioChannel2.setOnCheckedChangeListener(mCheckBoxOnCheckedChangedListener);
			
			ViewGroup parent = (ViewGroup)mRecord.getParent();
			parent.removeView(mRecord);

		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selravia.mcu.util.NotifyRunnable.NotifyCallback#onError(int)
	 */
	@Override
	public void onError(int errorCode) {
		if(isRending()) {
			this.onClick(mPlayVideo);
		}
		super.onError(errorCode);
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		}
	}
	
	//判断音频通道1是否存在
	private boolean isAudio1Exist() {
		// Remote files report true without checking; for local files the value is whether the IA
		// stream is currently enabled.
		boolean enabled = true;
		if(this.isLocal()) {
			File file = (File) this.file_skeleton;						
			AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
			enabled = asm.isStreamEnable(AVIStreamManager.StreamType.IA);
		}
		return enabled;
	}
	
	//判断音频通道2是否存在
	private boolean isAudio2Exist() {
		boolean enabled = false;
		File file = (File) this.file_skeleton;						
		AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
		enabled = asm.isStreamEnable(AVIStreamManager.StreamType.OA);
		return enabled;
	}
		
	//判断是否在渲染
	private boolean isRending() {
		boolean rending;
		if(this.isLocal()) {
			//如果是本地存储
			File file = (File) this.file_skeleton;						//序列化对象的信息
			AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
			// For local files the state lives in the per-path AVIStreamManager instance rather
			// than in the render view.
			rending = asm.isRending();

		}else {
			//不在本地存储
			rending = this.mVideoRender.isRending();
		}
		return rending;
	}
	
	//更新滑动框的位置
	protected void requestUpdateSeekbar(int currentPos, int totalPos) {
		int movLimit;
		int currentMovLength;
		SeekBar sb = this.mSeekbar;
		// Updates are skipped while the user holds the bar, so playback progress does not override
		// a drag.
		if(sb != null && !sb.isPressed()) {
			// The bar moves only in steps of at least 1% of its range. With max 3600 the limit is
			// 36: at progress 100, position 130 gives 30 and is skipped, while 136 gives 36 and
			// moves the bar. A negative step never moves it, and with max below 100 the limit is
			// 0, so any forward or equal position moves it.
			movLimit = sb.getMax() / 100;
			currentMovLength = currentPos - sb.getProgress();
			if(currentMovLength >= movLimit) {
				sb.setTag(currentPos);
				this.runOnUiThread(mMoveSeekbarRunnable);
			}
		}
	}

	private void stop() {
		if(isLocal()) {
			//本地存储的情况
			this.mAudioChannel2.reset();
			File file = (File) this.file_skeleton;						
			AVIStreamManager asm = AVIStreamManager.getInstance(file.getPath());
			asm.stop();
		} else {
			//不是本地存储的情况
			this.mRecord.reset();
		}
		this.mVideoRender.stopRend();//停止渲染
		this.mAudioChannel1.reset();
		this.mSeekbar.setProgress(0);//滑动框设置为0
        this.mSeekbar.setEnabled(false);//设置滑动框不可用
		// Clearing autoPlay keeps surfaceChanged from restarting a replay the user stopped.
		this.autoPlay = false;
		
		// With hardware decoding the surface is recycled by hiding and showing the view. autoPlay
		// is already false, so the resulting surfaceChanged does not restart playback.
		if(!Replayer.this.isFinishing() && this.mVideoRender.hwDecodeEnable()) {
			resetSurfaceView();
		}
	}
	
	private void resetSurfaceView() {
		this.mVideoRender.setVisibility(View.INVISIBLE);
		this.mVideoRender.setVisibility(View.VISIBLE);
	}
}
