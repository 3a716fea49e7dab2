/*
 * Turns touches on a video view into PTZ commands sent through the CRClient singleton. onMyTouch
 * sends multi-pointer events to pinch handling, which sends one zoom per pinch. Single-pointer
 * events go to a GestureDetector whose listener starts a turn on scroll and a zoom on long press;
 * lifting the finger schedules the matching stop. Commands pass through onPtzCtrl on one Handler:
 * start commands are posted at once through a shared PTZCtrlRunner, and stop commands are delayed
 * by PTZ_STOP_DELAY. A new start of the same type cancels a pending stop. setPtz must be called
 * before touches act, and subclasses supply the render rect that long press uses.
 */
package com.selravia.mcu.util;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import client.CRClient;
import client.PTZ;

import junit.framework.Assert;

/*
 * 云台控制器
 */
public abstract class MyPtzController {
	/**
	 * Milliseconds between releasing a gesture and sending its stop command.
	 */
	public static final int			PTZ_STOP_DELAY	= 500;
	/**
	 * Pixel threshold used both for a pinch distance change and for the scroll offset needed to
	 * start a turn.
	 */
	public static final float			MIN_DIS_DIF		= 7.5f;
	public static final int 					PTZ_TURN		= 0;
	public static final int 					PTZ_ZOOM		= 1;
	private static final String			tag				= "MyPtzController";
	/**
	 * Pinch state: set by the first pointer-down and cleared when the pinch ends.
	 */
	private boolean						multipleTouchBgn;
	/**
	 * Set once a zoom has been sent for the current pinch, so each pinch sends at most one start
	 * command.
	 */
	private boolean						multipleTouchMov;
	/**
	 * Pointer distance recorded when the pinch began; the baseline for move comparisons.
	 */
	private float						mDisBgn;
	private PTZ ptz;
	/**
	 * One runner is reused for every start command, and each start overwrites its code; a post
	 * still queued therefore sends whatever code was set last.
	 */
	private PTZCtrlRunner					ptzCtrlRunner;
	private PTZCtrlRunner					ptzStopTurn;
	private PTZCtrlRunner					ptzStopZoom;
	Handler					handler			= null;
	private PtzCtrlGestureLstr			lstr			= new PtzCtrlGestureLstr();
	private GestureDetector				mGestureDetector;

	public MyPtzController () {
		lstr.setCtrler(this);
		mGestureDetector = new GestureDetector(lstr);
		// new Handler() binds to the constructing thread's Looper, so the controller must be
		// created on a thread that has one, and all posted commands run there.
		handler = new Handler();
		ptzCtrlRunner = new PTZCtrlRunner();
		ptzStopTurn = new PTZCtrlRunner();
		ptzStopTurn.setCtrlCode("CTL_PTZ_StopTurn", PTZ_TURN);
		ptzStopZoom = new PTZCtrlRunner();
		ptzStopZoom.setCtrlCode("CTL_PTZ_StopPictureZoom", PTZ_ZOOM);
	}

	public PTZCtrlRunner getPtzContrlRunnable() {
		return ptzCtrlRunner;
	}

	public PTZCtrlRunner getPtzStopTurnRunnable() {
		return ptzStopTurn;
	}

	public PTZCtrlRunner getPtzStopZoomRunnable() {
		return ptzStopZoom;
	}

	/**
	 * Set PTZ owner for controlling.
	 */
	public void setPtz(PTZ ptz) {
		this.ptz = ptz;
	}

	public boolean onMyTouch(View v, MotionEvent event) {
		// Without a PTZ the event is reported as consumed and nothing is sent.
		if (ptz != null) {
			int action = event.getAction();
			int cnt = 1;
			// On DONUT and earlier the pointer count is not queried and every event takes the
			// single-touch path.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				cnt = countPts(event);
			}
			if (cnt > 1) {
				// Masking strips the pointer-index bits so secondary pointer actions can be
				// recognised.
				action &= MotionEvent.ACTION_MASK;
				Log.i(tag, "MultiTouch here, action : " + action);
				// Map pointer down/up to down/up.
				if (action < 7 && action > 4) {
					// ACTION_POINTER_DOWN (5) becomes ACTION_DOWN (0) and ACTION_POINTER_UP (6)
					// becomes ACTION_UP (1).
					action -= 5;
				}
				if (action == MotionEvent.ACTION_DOWN) {
					handleMltTchBgn(event);
				} else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					handleMltTchEnd();
				} else if (action == MotionEvent.ACTION_MOVE) {
					handleMltTchMov(event);
				}
			} else {
				// On lift, a gesture that started control gets its stop scheduled, chosen by the
				// type the listener recorded.
				if ((action == MotionEvent.ACTION_UP)
						|| (action == MotionEvent.ACTION_CANCEL)) {
					if (lstr.isBeginCtrl()) {
						lstr.setBeginCtrl(false);
						int ctrlType = lstr.getCtrlType();
						if (PTZ_TURN == ctrlType) {
							onPtzCtrl("CTL_PTZ_StopTurn", ctrlType);
						} else {
							Assert.assertEquals(PTZ_ZOOM, ctrlType);
							onPtzCtrl("CTL_PTZ_StopPictureZoom", PTZ_ZOOM);
						}
					}
				}
				// Only single-touch events reach the detector; the multi-touch branch falls
				// through to return true.
				return mGestureDetector.onTouchEvent(event);
			}
		}
		return true;
	}

	/**
	 * Codes are matched by string: the two stop codes are delayed, and any other code is treated
	 * as a start of the given type.
	 */
	public void onPtzCtrl(String code, int type) {
		if (code.equals("CTL_PTZ_StopTurn")) {
			handler.postDelayed(ptzStopTurn, PTZ_STOP_DELAY);
		} else if (code.equals("CTL_PTZ_StopPictureZoom")) {
			handler.postDelayed(ptzStopZoom, PTZ_STOP_DELAY);
		} else {
			// Cancelling the pending stop means a new start within 500 ms of a release continues
			// without the earlier stop being sent.
			if (PTZ_ZOOM == type) {
				handler.removeCallbacks(ptzStopZoom);
			} else {
				Assert.assertEquals(PTZ_TURN, type);
				handler.removeCallbacks(ptzStopTurn);
			}
			ptzCtrlRunner.setCtrlCode(code, type);
			handler.post(ptzCtrlRunner);
		}
	}

	/**
	 * Sends a stop zoom only if this pinch actually sent a zoom, then resets the state for the
	 * next pinch.
	 */
	private void handleMltTchEnd() {
		Log.i(tag, "handleMltTchEnd : " + multipleTouchMov);
		if (multipleTouchMov) {
			Assert.assertTrue(multipleTouchBgn);
			multipleTouchMov = false;
			onPtzCtrl("CTL_PTZ_StopPictureZoom", PTZ_ZOOM);
		}
		multipleTouchBgn = false;
		mDisBgn = 0.0f;
	}

	/**
	 * Only the first move that changes the distance by more than MIN_DIS_DIF acts: with a baseline
	 * of 200, a distance of 210 zooms in, while 195 (difference 5) does nothing. After that, moves
	 * are ignored until the pinch ends.
	 */
	private void handleMltTchMov(MotionEvent event) {
		if (multipleTouchBgn) {
			Log.i(tag, "handleMltTchMov : " + !multipleTouchMov);
			if (!multipleTouchMov) {
				float dis = countMltPtsDis(event);
				Log.i(tag, "dis : " + dis);
				Log.i(tag, "disBgn : " + mDisBgn);
				if (Math.abs(dis - mDisBgn) > MIN_DIS_DIF) {
					if (dis > mDisBgn) {
						onPtzCtrl("CTL_PTZ_ZoomInPicture", PTZ_ZOOM);
					} else {
						onPtzCtrl("CTL_PTZ_ZoomOutPicture", PTZ_ZOOM);
					}
					multipleTouchMov = true;
				}
			}
		}
	}

	/**
	 * Only the first pointer-down of a pinch sets the baseline; a further finger joining leaves it
	 * unchanged.
	 */
	private void handleMltTchBgn(MotionEvent event) {
		Log.i(tag, "handleMltTchBgn : " + !multipleTouchBgn);
		if (!multipleTouchBgn) {
			multipleTouchBgn = true;
			mDisBgn = countMltPtsDis(event);
		}
	}

	/**
	 * Sum of the x and y gaps between the first two pointers, e.g. (0,0) and (30,40) give 70; the
	 * event must hold at least two pointers.
	 */
	public static float countMltPtsDis(MotionEvent event) {
		float dis = 0.0f;
		float fir_x = event.getX(0);
		float fir_y = event.getY(0);
		float sec_x = event.getX(1);
		float sec_y = event.getY(1);
		dis += Math.abs(fir_x - sec_x);
		dis += Math.abs(fir_y - sec_y);
		return dis;
	}

	public static int countPts(MotionEvent event) {
		return event.getPointerCount();
	}
	
	/**
	 * Timed command: sends the start now and its stop after ms, replacing any pending stop of that
	 * type. Durations under 200 are raised, so ms = 50 runs for 200 ms.
	 */
	public void ptzContrl(int type, String code, long ms) {
		if (ms < 200) {
			ms = 200;
		}
		if (type == PTZ_TURN) {
			handler.removeCallbacks(ptzStopTurn);
			ptzCtrlRunner.setCtrlCode(code, PTZ_TURN);
			handler.post(ptzCtrlRunner);
			handler.postDelayed(ptzStopTurn, ms);
		} else {
			handler.removeCallbacks(ptzStopZoom);
			ptzCtrlRunner.setCtrlCode(code, PTZ_ZOOM);
			handler.post(ptzCtrlRunner);
			handler.postDelayed(ptzStopZoom, ms);
		}
	}

	/**
	 * Sends the code immediately on the calling thread, bypassing the Handler and any stop
	 * scheduling.
	 */
	public void ptzContrl(String code) {
		CRClient client = CRClient.singleton();
		client.ptzTurn(ptz, code);
	}

	/**
	 * Get video render rect for backgroud control.
	 */
	public abstract boolean getRenderRect(Rect rect);

	/**
	 * Sends the code it holds to the controller's PTZ when run; it requires setPtz to have
	 * supplied a PTZ whose type() is "PTZ".
	 */
	class PTZCtrlRunner implements Runnable {

		String	ctrlCode;
		int ctrlType;

		@Override
		public void run() {
			Assert.assertNotNull(ptz);
			Assert.assertEquals("PTZ", ptz.type());
			Assert.assertNotNull(ctrlCode);
			CRClient client = CRClient.singleton();
			client.ptzTurn(ptz, ctrlCode);
		}

		public void setCtrlCode(String code, int type) {
			this.ctrlCode = code;
			ctrlType = type;
		}
	}

	class PtzCtrlGestureLstr extends GestureDetector.SimpleOnGestureListener {
		private static final String	tag				= "PTZ";
		/**
		 * Last down event, set by onDown; until one is seen, onScroll sends nothing.
		 */
		MotionEvent	e1;
		private float				x1;
		private float				y1;
		private boolean				beginCtrl;
		private int ctrlType;
		MyPtzController controler;

		public void setCtrler(MyPtzController ctrler) {
			this.controler = ctrler;
		}

		/**
		 * A fling is consumed only when both |dx| >= 188 and |dy| >= 120, e.g. dx 200 with dy 100
		 * goes to super. A consumed fling is only logged and sends no command.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			float x2 = e2.getX();
			float y2 = e2.getY();
			float xlength = x2 - e1.getX();
			float ylength = y2 - e1.getY();
			float xabs = Math.abs(xlength);
			float yabs = Math.abs(ylength);
			if ((xabs < 188) || (yabs < 120)) {
				return super.onFling(e1, e2, velocityX, velocityY);
			} else {
				if (ylength < 0 && yabs > xabs) {
					Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
				} else if (ylength > 0 && yabs > xabs) {
					Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
				} else if (xlength < 0 && xabs > yabs) {
					Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
				} else if (xlength > 0 && xabs > yabs) {
					Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
				}
				return true;
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {
			boolean inside = false;
			float x = e.getX();
			float y = e.getY();
			Rect rect = new Rect();
			// The subclass's getRenderRect must fill the rect and return true.
			Assert.assertTrue(controler.getRenderRect(rect));
			Log.d("fliping", "onLongPress " + "x = " + x + "," + "y = " + y
					+ "," + "rect.l = " + rect.left + "," + "rect.r = "
					+ rect.right + "," + "rect.t = " + rect.top + ","
					+ "rect.b = " + rect.bottom);
			inside = rect.contains((int) x, (int) y);
			if (inside) {
				x = x - rect.left;
				y = y - rect.top;
				int width = rect.width();
				String ctrlCode = null;
				// x is now relative to rect.left; with a width of 640, x = 320 counts as the right
				// half because the test is >=.
				Log.d("onLongPress", "event.getX() = " + x + ", " + "event.getY() = " + y);
				// Right half zooms in, left half zooms out.
				if (x >= width / 2) {
					ctrlCode = "CTL_PTZ_ZoomInPicture";
				} else {
					ctrlCode = "CTL_PTZ_ZoomOutPicture";
				}
				if (ctrlCode != null) {
					ctrlType = PTZ_ZOOM;
					// beginCtrl makes the finger lift schedule the stop zoom and blocks onScroll
					// from starting a turn in the same gesture.
					beginCtrl = true;
					controler.onPtzCtrl(ctrlCode, ctrlType);
				}
			} else {
				Log.w(tag, "beyond draw rect.");
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e, MotionEvent e2, float xscroll,
				float yscroll) {
			if (e1 == null) {
				return false;
			} else {
				// Only the first qualifying scroll of a gesture sends a command; beginCtrl stays
				// set until onMyTouch clears it on lift.
				if (!beginCtrl) {
					if (e2 != null) {
						float finalX = e2.getX();
						float finalY = e2.getY();
						// Offsets are measured from the onDown position saved in x1/y1.
						float xlength = finalX - x1;
						float ylength = finalY - y1;
						float xabs = Math.abs(xlength);
						float yabs = Math.abs(ylength);
						Log.d("fliping", "e1.getX():" + e1.getX() + ", e1.getY():"
								+ e1.getY());
						Log.d("fliping", "x1:" + x1 + ", y1" + y1);
						Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
						String ctrlCode = null;
						// Directions are mapped inversely: a move from (100,100) to (100,80) has
						// ylength -20, which sends StartTurnDown; leftward moves send
						// StartTurnRight. Equal x and y offsets send nothing.
						if (ylength < 0 && yabs > xabs && yabs > MIN_DIS_DIF) {
							ctrlCode = "CTL_PTZ_StartTurnDown";
						} else if (ylength > 0 && yabs > xabs && yabs > MIN_DIS_DIF) {
							ctrlCode = "CTL_PTZ_StartTurnUp";
						} else if (xlength < 0 && xabs > yabs && xabs > MIN_DIS_DIF) {
							ctrlCode = "CTL_PTZ_StartTurnRight";
						} else if (xlength > 0 && xabs > yabs && xabs > MIN_DIS_DIF) {
							ctrlCode = "CTL_PTZ_StartTurnLeft";
						}
						if (ctrlCode != null) {
							ctrlType = PTZ_TURN;
							beginCtrl = true;
							controler.onPtzCtrl(ctrlCode, ctrlType);
							return true;
						}
					}
				}
				return false;
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Log.i("fliping", "onDown");
			x1 = e.getX();
			y1 = e.getY();
			this.e1 = e;
			return true;
		}

		public boolean isBeginCtrl() {
			return beginCtrl;
		}

		/**
		 * Only clearing is allowed; control is set to true inside the listener itself.
		 */
		public void setBeginCtrl(boolean beginCtrl) {
			Assert.assertFalse(beginCtrl);
			this.beginCtrl = beginCtrl;
		}

		public int getCtrlType() {
			return ctrlType;
		}
	}
}
