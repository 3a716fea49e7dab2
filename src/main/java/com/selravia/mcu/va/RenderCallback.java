/*
 * Callback through which the audio decoder reports queue sizes and decoded frames, plus bitmap and
 * recording events.
 */
package com.selravia.mcu.va;

import android.graphics.Bitmap;

import c7.Frame;

public interface RenderCallback {

	int onFramesNumFetched(int frameStatusAudio, int size);

	void onBitmapFetched(Bitmap bitmap, boolean disposeOnly);

	void onRecordErrorFetched(int errorCode);

	int onRawsNumFetched(int size);

	int onRawDataFetched(Frame frmOut);
}
