/*
 * Map point item backed by a peer unit. setPeerUnit copies the unit's coordinates into a
 * GpsdataInfo, which isVisible checks against the map through the inherited emap. Taps are
 * forwarded to emap.onPointTaped.
 */
package com.selravia.lib.map;

import client.ClientNode;
import client.PeerUnit;

import com.amap.mapapi.core.GeoPoint;

import common.GpsdataInfo;

public class FixedPointItem extends PointOverlayItem {
	private PeerUnit pu;
	private GpsdataInfo mPosition;

	public FixedPointItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	/**
	 * Must run before isVisible, which reads mPosition and would throw while it is still null.
	 */
	public void setPeerUnit(PeerUnit pu) {
		this.pu = pu;
		mPosition = new GpsdataInfo();
		mPosition.longitude = pu.longitude();
		mPosition.latitude = pu.latitude();
	}

	public GpsdataInfo getPosition() {
		return mPosition;
	}

	@Override
	public ClientNode getObj() {
		return pu;
	}

	@Override
	public boolean onTap() {
		return emap.onPointTaped(this);
	}

	@Override
	public boolean isVisible() {
		return !emap.isOutofMap(mPosition.longitude, mPosition.latitude);
	}
}
