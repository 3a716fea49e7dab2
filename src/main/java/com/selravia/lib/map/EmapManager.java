/*
 * Shared bridge between the client layer and the map: addPoints walks a domain tree depth first,
 * fetching peer units and their resources and handing each domain to the Emap; as a frame callback
 * it parses GPS frames and notifies the Emap; the construct methods turn peer units and fixes into
 * offset overlay items. singleton(Emap) must run before singleton() or the builders, which use the
 * stored emap, and mAddPointThread links addPoints to addPointSuccessfull and cancelAddPoints.
 */
package com.selravia.lib.map;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;

import c7.DCAssist;

import client.CRClient;
import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.FrameProccessCallback;
import client.GPS;
import client.PeerUnit;

import com.amap.mapapi.core.GeoPoint;

import common.GpsdataInfo;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import libs.LngLatOffset;

public class EmapManager implements FrameProccessCallback {
	/**
	 * Replaced on every singleton(Emap) call; getDrawableFromResource casts it to CRMapActivity,
	 * so the builders throw ClassCastException for any other implementation.
	 */
	private Emap emap;// Actually it is a CRMapActivity, used as the Context.

	private EmapManager() {
	}

	private static EmapManager manager = null;
	/**
	 * The thread that last entered addPoints; recursive calls store the same thread.
	 */
	private Thread mAddPointThread;

	public static EmapManager singleton(Emap emap) {
		if (manager == null) {
			manager = new EmapManager();
		}
		manager.emap = emap;
		return manager;
	}

	public static EmapManager singleton() {
		return manager;
	}

	public Drawable getDrawable(int id) {
		return getDrawableFromResource(id);
	}

	/**
	 * This method adds points from the specific domain recursively all of it's
	 * child domains.
	 * 
	 * @param domain
	 *            which include domains/peerunits to be add to the map.If it is
	 *            null,we use the root domain to do the operation instead.
	 */
	public void addPoints(DomainNode domain) {
		mAddPointThread = Thread.currentThread();
		if (domain == null) {
			domain = DomainNode.getInstance();
		}
		CRClient client = CRClient.singleton();
		int nRet = 0;
		if (nRet == 0 && !mAddPointThread.isInterrupted()) {
			// A platform client fetches all peer units of the domain; otherwise the domain holds
			// one peer unit, built from the common description when it has no child yet, else its
			// first child, which must be a PeerUnit.
			if (client.isPlatform()) {
				// Fetch all the PeerUnits of the domain
				nRet = domain.getPeerUnits();
			} else {
				// Check if it has children first.
				PeerUnit pu = null;
				if (!domain.hasChild()) {
					pu = (PeerUnit) PeerUnit.skeleton();
					nRet = pu.initByCommonDesc();
					if (nRet == 0) {
						domain.addChild(pu);
					}
				} else {
					pu = (PeerUnit) domain.children().get(0);
				}
				if ((pu.enable() && pu.online()) || pu.isFixedPoint()) {
					nRet = pu.getPeerUnitRes();
				}
			}
			// The domain goes to the Emap twice: with sub true before resources are fetched, and
			// with sub false afterwards, only if that fetch succeeded.
			if (nRet == 0 && !mAddPointThread.isInterrupted()) {
				// Add it to the map first.
				emap.addOneDomain(domain, true);
				List<Serializable> params = new ArrayList<Serializable>();
				// Then fetch the resources of the enabled and online (or
				// fixed) PeerUnits in this domain not fetched yet.
				for (ClientNode clientNode : domain.children()) {
					if (mAddPointThread.isInterrupted()) {
						break;
					}
					if (clientNode instanceof PeerUnit) {
						PeerUnit pu = (PeerUnit) clientNode;
						// Units whose children were already fetched are skipped, so a repeated
						// call doesn't request them again.
						if (((pu.enable() && pu.online()) || pu.isFixedPoint())
								&& pu.getChildrenFetchedStatus() != ClientNode.STT_FETCHED) {
							params.add(pu.puid());
						}
					}
				}
				if (!mAddPointThread.isInterrupted()) {
					// All pending units go in one batch request; an empty list sends nothing and
					// leaves nRet at 0.
					if (!params.isEmpty()) {
						nRet = domain.getPeerUnitsResources(params);
					}
					if (nRet == 0) {
						emap.addOneDomain(domain, false);
					}
				}
			}
		}

		// Child domains are visited only after this domain succeeded, depth first, stopping as
		// soon as the thread is interrupted.
		if (nRet == 0) {
			for (ClientNode clientNode : domain.children()) {
				if (mAddPointThread.isInterrupted()) {
					break;
				}
				if (clientNode instanceof DomainNode) {
					DomainNode dn = (DomainNode) clientNode;
					addPoints(dn);
				}
			}
		}
	}

	@Override
	public int onFrameDataFetched(ClientRes res, ByteBuffer frameData) {
		// Only GPS frames are handled; video and unknown types are ignored, and 0 is returned for
		// every frame.
		int streamType = ClientRes.getStreamType(frameData);
		switch (streamType) {
		case DCAssist.FRAME_TYPE_VIDEO:
			break;
		case DCAssist.FRAME_TYPE_GPS: {
			CRMapUtil.parseGpsdata((GPS) res, frameData, emap);
			emap.onGpsdatasFetched((GPS) res);
			break;
		}
		default:
			break;
		}
		return 0;
	}

	@Override
	public boolean onEndflagFetched(ClientRes res) {
		Assert.assertTrue(false);
		return false;
	}

	@Override
	public void seeError(ClientRes res, int errCode) {
	}

	public FixedPointItem constructFixedPointFromPeerUnit(PeerUnit pu) {
		Lonlat lonlat = new Lonlat(pu.longitude(), pu.latitude());
		offset(lonlat);
		// GeoPoint takes microdegrees: a latitude of 39.9 becomes 39900000, and the cast truncates
		// toward zero.
		GeoPoint point = new GeoPoint((int) (lonlat.latitude * 1e6),
				(int) (lonlat.longitude * 1e6));
		FixedPointItem overlayItem = new FixedPointItem(point, pu.name(),
				pu.desc());

		Drawable marker = getDrawableFromResource(
				pu.online() ? R.drawable.fixed_online : R.drawable.fixed_offline);
		overlayItem.setMarker(marker);
		overlayItem.setPeerUnit(pu);
		overlayItem.setEmapCallback(emap);
		return overlayItem;
	}

	public VehicleItem constructVehicleFromGps(GPS gps) {
		PeerUnit pu = (PeerUnit) gps.parent();
		GpsdataInfo gpsdataInfo = gps.getLastGpsdataInfo();
		Lonlat lonlat = new Lonlat(gpsdataInfo.longitude, gpsdataInfo.latitude);
		offset(lonlat);
		GeoPoint point = new GeoPoint((int) (lonlat.latitude * 1e6),
				(int) (lonlat.longitude * 1e6));
		VehicleItem overlayItem = new VehicleItem(point, pu.name(),
				pu.desc());
		RotateDrawable rd = (RotateDrawable) getDrawableFromResource(R.drawable.vehicle_);
		// RotateDrawable levels run 0 to 10000 over its rotation range, so a bearing of 90 gives
		// level 2500.
		int level = (int) (gpsdataInfo.bearing * 10000 / 360);
		rd.setLevel(level);
		overlayItem.setMarker(rd);
		overlayItem.setGps(gps);
		overlayItem.setEmapCallback(emap);
		return overlayItem;
	}
	public HistoryPositionItem constructLocusPointFromGpsInfo(GpsdataInfo gpsdataInfo){
		Lonlat lonlat = new Lonlat(gpsdataInfo.longitude, gpsdataInfo.latitude);
		offset(lonlat);
		GeoPoint point = new GeoPoint((int) (lonlat.latitude * 1e6),
				(int) (lonlat.longitude * 1e6));
		HistoryPositionItem item = new HistoryPositionItem(point, "", "");

		Drawable marker = getDrawableFromResource(R.drawable.invisible);
		item.setMarker(marker);
		item.setGpsData(gpsdataInfo);
		item.setEmapCallback(emap);
		return item;
	}
	/**
	 * Changes lonlat in place: getOffset receives the coordinates in an array, and whatever it
	 * leaves there is added to them.
	 */
	public static void offset(Lonlat lonlat) {
		float[] lngLat = new float[]{lonlat.longitude,lonlat.latitude};
		LngLatOffset.getOffset(lngLat);
		lonlat.longitude += lngLat[0];
		lonlat.latitude +=lngLat[1];
	}

	public Drawable getDrawableFromResource(int resource) {
		return CRMapUtil.getDrawableFromResource((CRMapActivity) emap, resource);
	}

	/**
	 * True only when an addPoints thread is recorded, not interrupted and already finished; false
	 * before any run, after cancelAddPoints, and while the thread lives.
	 */
	public boolean addPointSuccessfull() {
		return mAddPointThread != null && !mAddPointThread.isInterrupted()
				&& !mAddPointThread.isAlive();
	}

	/**
	 * Cancels the client's pending request first so a blocked fetch can return, then interrupts
	 * and waits; called from that same thread, join would block forever.
	 */
	public void cancelAddPoints() {
		if (mAddPointThread != null) {
			CRClient.singleton().cancelLastestRequest();
			mAddPointThread.interrupt();
			try {
				mAddPointThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				mAddPointThread.interrupt();
			}
			mAddPointThread = null;
		}
	}
}
