package com.selravia.lib.map;

import client.ClientNode;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

public abstract class PointOverlayItem extends OverlayItem {
	protected Emap emap;
	public final static byte TYPE_VEHICLE = 0;
	public final static byte TYPE_FIXED_POINT = 1;

	/**
	 * if the information will be show on the screen.
	 * 
	 * @return true if it will be shown, otherwise false.
	 */
	public abstract boolean isVisible();

	/**
	 * @param emap
	 *            set it to the object of the overlay.
	 */
	public void setEmapCallback(Emap emap) {
		this.emap = emap;
	}

	public PointOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	public boolean legal() {
		int latitude = getPoint().getLatitudeE6();
		int longitude = getPoint().getLongitudeE6();

		return latitude <= 90000000 && latitude >= -90000000
				&& longitude <= 180000000 && longitude >= -180000000;
	}

	public abstract ClientNode getObj();

	public abstract boolean onTap();
}
