/*
 * Map overlay item base carrying a kind code, point by default, and a first-point flag; subclasses
 * or same-package code set both and callers read them through the two accessors.
 */
package com.selravia.lib.map;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

public abstract class AbstractOverlayItem extends OverlayItem {
	public static final byte TYPE_POINT = 0;
	
	public static final byte TYPE_LINE = 1;
	
	public static final byte TYPE_REGION = 2;
	
	byte type = TYPE_POINT;
	
	protected boolean firstPoint = true;

	public AbstractOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public boolean firstPoint(){
		return firstPoint;
	}
	
	public byte type(){
		return type;
	}

}
