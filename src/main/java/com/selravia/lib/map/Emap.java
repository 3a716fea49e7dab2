package com.selravia.lib.map;

import client.DomainNode;
import client.GPS;

import common.GpsdataInfo;

/**
 * The interface every EMap implements,which providing some usual operations.
 */
public interface Emap {
	/**
	 * Add One Domain to map.<br>
	 * Jobs include adding it's children's attribution points.
	 * 
	 * @param domain
	 *            the domain to add.
	 * @param sub
	 *            which operates on the domain is to add it's subs instead of
	 *            children if sub is true.
	 */
	void addOneDomain(DomainNode domain, boolean sub);

	/**
	 * if the corrdinate point is out of current map
	 * 
	 * @param longitude
	 * @param latitude
	 */
	boolean isOutofMap(float longitude, float latitude);

	/**
	 * Called after new gpsdatas of the gps object have been fetched.
	 * 
	 * @param gps
	 *            The object whose gpsdatas were fetched.
	 */
	void onGpsdatasFetched(GPS gps);

	/**
	 * Respond the occurrence of a point tapped.the information the point holds
	 * should be displayed in any way.
	 * 
	 * @param point
	 *            the point which is tapped.
	 */
	boolean onPointTaped(PointOverlayItem point);
	/**
	 * Responds to a tap on a history locus point. info is the GPS record the point was built from
	 * in constructLocusPointFromGpsInfo, holding coordinates before the display offset.
	 */
	boolean onLocusPointTaped(GpsdataInfo info);
	/**
	 * Trigger some operation The Emap implements should do after stopping a GPS
	 * deviced connection of a specific object of PeerUnit.
	 * 
	 * @param gps
	 *            the gps object is responsible for the operations.
	 */
	void onGpsClosed(GPS gps);

	/**
	 * If a GPS point if first showed on the map,jobs should be done include
	 * connecting to the point if possible or moving the the GPS.
	 */
	void lockGpsObject(GPS gps, boolean append);

	/**
	 * @param gps
	 *            is the object from which we show it's locus.
	 * @param adjust
	 *            is to adjust the centre point while showing assuming that the
	 *            locus points out of the map.
	 */
	void showLocus(GPS gps, boolean adjust);

	/**
	 * Clean one GPS unit or all of them or something else. In a word,
	 * everything changed should be resumed the original.
	 */
	void cleanAll();

	/**
	 * @param gpsdataInfo
	 *            the position to check.
	 * @return true if the position is out of current map area.Else false.
	 */
	boolean isOutofMap(GpsdataInfo gpsdataInfo);
}
