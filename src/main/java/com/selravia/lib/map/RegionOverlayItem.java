/*
 * Region item: the cell-id constructor passes the id on with firstPoint true; the other passes an
 * empty string with firstPoint false.
 */
package com.selravia.lib.map;

import com.amap.mapapi.core.GeoPoint;

public class RegionOverlayItem extends AbstractOverlayItem
{

	public RegionOverlayItem(GeoPoint point, String cell_id)
	{
		super(point,cell_id,"");
		firstPoint = true;
		type = TYPE_REGION;
	}
	
	public RegionOverlayItem(GeoPoint point)
	{
		super(point,"","");
		firstPoint = false;
		type = TYPE_REGION;
	}
	

	
	
}
