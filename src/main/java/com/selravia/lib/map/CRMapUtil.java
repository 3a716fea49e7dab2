/*
 * Stateless helpers for the map screens: parseGpsdata decodes a GPS frame into records appended to
 * a GPS object, two lookups turn a status byte or a bearing into localized text, one loads a
 * drawable centred on its anchor, and one picks the address nearest a fix.
 */
package com.selravia.lib.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.util.Log;

import client.GPS;

import common.GpsdataInfo;

import java.nio.ByteBuffer;
import java.util.List;

import util.CommonMethod;

public class CRMapUtil {
	/**
	 * Five floats (20 bytes), an int (4), a short (2), two bytes (2), two shorts (4) and an int
	 * (4), read below in that order.
	 */
	private static final int GPSDATA_RECORD_SIZE = 36;

	public static void parseGpsdata(GPS gps, ByteBuffer frameData, Emap emap) {
		// The record count sits at byte 20 and records begin at byte 24; a frame shorter than 24
		// bytes adds nothing.
		int offset = 20;
		if (frameData.limit() < offset + 4) {
			return;
		}
		short count = frameData.getShort(offset);
		count = CommonMethod.bytesToShort(
				CommonMethod.ShortToLeBytes(count, false), 0, true);
		offset += 4;
		frameData.position(offset);
		// Only whole records left in the buffer are read: a count of 10 with 100 bytes remaining
		// gives 100 / 36 = 2 records, and a negative count reads none.
		int records = Math.min(count, frameData.remaining() / GPSDATA_RECORD_SIZE);
		for (int i = 0; i < records; i++) {
			GpsdataInfo info = new GpsdataInfo();
			info.latitude = CommonMethod.getLeFloatFromBuffer(frameData);
			info.longitude = CommonMethod.getLeFloatFromBuffer(frameData);
			info.bearing = CommonMethod.getLeFloatFromBuffer(frameData);
			info.speed = CommonMethod.getLeFloatFromBuffer(frameData);
			info.altitude = CommonMethod.getLeFloatFromBuffer(frameData);
			info.time = CommonMethod.getLeIntFromBuffer(frameData);
			info.rsv1 = CommonMethod.getLeShortFromBuffer(frameData);
			info.offlineFlg = frameData.get();
			info.status = frameData.get();
			info.maxSpeed = CommonMethod.getLeShortFromBuffer(frameData);
			info.minSpeed = CommonMethod.getLeShortFromBuffer(frameData);
			info.resv2 = frameData.getInt();
			// Each record is linked back to its GPS before being appended to it.
			info.setGps(gps);
			gps.addGpsdataInfo(info);
		}
	}

	/**
	 * Maps status codes 0 to 4 to their strings; any other byte keeps the unknown-status string.
	 */
	public static String getVehicleStatus(Context context, byte status) {
		String szStatus = context.getString(R.string._stt_unknow);
		switch (status) {
		case 0:
			szStatus = context.getString(R.string._stt_normal);
			break;
		case 1:
			szStatus = context.getString(R.string._stt_overspeed);
			break;
		case 2:
			szStatus = context.getString(R.string._stt_overline);
			break;
		case 3:
			szStatus = context.getString(R.string._stt_emergency);
			break;
		case 4:
			szStatus = context.getString(R.string._stt_unavailable_time);
			break;
		default:
			break;
		}
		return szStatus;
	}

	/**
	 * Splits the circle into eight 45-degree sectors centred on the compass points, e.g. 100 falls
	 * in 67.5 to 112.5 and gives east; below 0 or above 360 keeps the unknown string.
	 */
	public static String getVehicleDirection(Context context, int bearing) {
		String direction = context.getString(R.string._dir_unknow);
		if (bearing >= 0 && bearing < 22.5 || bearing >= 337.5
				&& bearing <= 360) {
			direction = context.getString(R.string._dir_north);
		} else if (bearing >= 22.5 && bearing < 67.5) {
			direction = context.getString(R.string._dir_ne);
		} else if (bearing >= 67.5 && bearing < 112.5) {
			direction = context.getString(R.string._dir_east);
		} else if (bearing >= 112.5 && bearing < 157.5) {
			direction = context.getString(R.string._dir_se);
		} else if (bearing >= 157.5 && bearing < 202.5) {
			direction = context.getString(R.string._dir_south);
		} else if (bearing >= 202.5 && bearing < 247.5) {
			direction = context.getString(R.string._dir_sw);
		} else if (bearing >= 247.5 && bearing < 292.5) {
			direction = context.getString(R.string._dir_west);
		} else if (bearing >= 292.5 && bearing < 337.5) {
			direction = context.getString(R.string._dir_nw);
		}
		// Every chosen string is used as a format pattern with the bearing as its one argument.
		direction = String.format(direction, bearing);
		return direction;
	}

	public static Drawable getDrawableFromResource(Context context, int resource) {
		Resources resources = context.getResources();
		Drawable marker = resources.getDrawable(resource);
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		// Bounds centred on the origin put the marker's middle on its map point: a 32 by 48 image
		// gets -16, -24, 16, 24.
		marker.setBounds(-width / 2, -height / 2, width / 2, height / 2);
		return marker;
	}

	public static int getNearestAddressIndex(List<Address> addresses,
			GpsdataInfo info) {
		// -1 marks that nothing has been measured yet; index stays -1 for an empty list or when
		// every address fails.
		float minDistance = -1.0f;
		int index = -1;
		for (int i = 0; i < addresses.size(); i++) {
			Address address = addresses.get(i);
			try {
				// Plain Euclidean distance in degrees, not ground distance; the strict comparison
				// keeps the earlier index on ties.
				float distance = (float) Math.sqrt((Math.pow(
						address.getLatitude() - info.latitude, 2.0) + Math.pow(
						address.getLongitude() - info.longitude, 2.0)));
				if (minDistance == -1.0f) {
					index = i;
					minDistance = distance;
				} else if (minDistance > distance) {
					minDistance = distance;
					index = i;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.w(CRMapUtil.class.getSimpleName(), address.toString());
				continue;
			}
		}
		return index;
	}
}
