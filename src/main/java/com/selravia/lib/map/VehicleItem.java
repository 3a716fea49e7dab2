/*
 * Point item tied to a GPS client: taps go to emap.onPointTaped, visibility depends on
 * emap.isOutofMap for the last GPS data, and getObj returns the GPS. setGps must run before
 * isVisible, which dereferences gps.
 */
package com.selravia.lib.map;

import client.ClientNode;
import client.GPS;

import com.amap.mapapi.core.GeoPoint;

import common.GpsdataInfo;

public class VehicleItem extends PointOverlayItem
{
	private GPS gps;

	public VehicleItem(GeoPoint point, String title, String snippet)
	{
		super(point, title, snippet);
	}

	public GPS getGps()
	{
		return gps;
	}
	
	public void setGps(GPS gps)
	{
		this.gps = gps;
	}

	public boolean onTap()
	{
		return emap.onPointTaped(this);
	}
	
	public boolean isVisible()
	{
		GpsdataInfo gpsdata = gps.getLastGpsdataInfo();
		
		return  ( emap.isOutofMap(gpsdata) )? false: true;
	}

	@Override
	public ClientNode getObj()
	{
		return gps;
	}
}
