/*
 * Map point for one recorded GPS fix. isVisible tests its coordinates against the map, and a tap
 * hands the fix to emap.onLocusPointTaped.
 */
package com.selravia.lib.map;

import client.ClientNode;

import com.amap.mapapi.core.GeoPoint;

import common.GpsdataInfo;

public class HistoryPositionItem extends PointOverlayItem {
	GpsdataInfo info;
	public HistoryPositionItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	@Override
	public ClientNode getObj() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return !emap.isOutofMap(info.longitude, info.latitude);
	}


	@Override
	public boolean onTap() {
		return emap.onLocusPointTaped(info);
	}
	public GpsdataInfo getGpsData(){
		return info;
	}
	/**
	 * Must be called before isVisible or onTap, which read info.
	 */
	public void setGpsData(GpsdataInfo info){
		this.info = info;
	}
}
