/*
 * Holds a single static flag, false until some code sets it.
 */
package android.util;

public class CRAudioTrack {
	public static boolean sUseSimpleEchoCanceller;
}
