package com.selravia.mcu;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The phone's ActivityManager also tells a process's memory use, which RealtimeRenderView
 * reads for each frame buffer it hands out (Robolectric's answers null): here the JVM's heap
 * is the phone's memory.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Runtime rt = Runtime.getRuntime();
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// Every pid gets the same figure, the JVM's whole used heap, in KB (256 MB used is
			// 262144). An empty pids array gives an empty result.
			infos[i].dalvikPss = (int) ((rt.totalMemory() - rt.freeMemory()) >> 10);    // KB
		}
		return infos;
	}

	@Override
	@Implementation
	protected int getMemoryClass() {
		// The heap limit in MB: a 512 MB limit gives 512.
		return (int) (Runtime.getRuntime().maxMemory() >> 20);        // MB
	}
}
