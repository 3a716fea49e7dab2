/*
 * Loads a native library that shifts one longitude/latitude pair in place.
 */
package libs;

public class LngLatOffset {

	static {
		System.loadLibrary("LngLatOffset");
	}
	
	/**
	 * 获取偏移值
	 * @param lngLat 输入数组，存放当前坐标经、纬度，输出数组，存放偏移后的经、纬度，必须保证数组大小为2
	 */
	public static final native void getOffset(float[] lngLat);
}
