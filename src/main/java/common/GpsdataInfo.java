package common;

import client.GPS;

/**
 * One GPS record of a GPS stream frame (36 bytes, little-endian, parsed by
 * CRMapUtil.parseGpsdata), plus the GPS resource it came from and the
 * address text found for it. FixedPointItem also uses it for a fixed
 * point's position (longitude and latitude only).
 */
public class GpsdataInfo {
	/** Degrees, WGS-84 as the device sends it. */
	public float latitude;
	/** Degrees, WGS-84 as the device sends it. */
	public float longitude;
	/** Heading in degrees, 0 = north, clockwise. */
	public float bearing;
	/** km/h. */
	public float speed;
	public float altitude;
	/** UTC seconds. */
	public int time;
	public short rsv1;
	public byte offlineFlg;
	/** 0 normal, 1 over speed, 2 off the line, 3 emergency, 4 unavailable time. */
	public byte status;
	public short maxSpeed;
	public short minSpeed;
	public int resv2;
	/** Address of the position (reverse geocoding), or null. */
	public String position;

	private GPS gps;

	public GpsdataInfo() {
	}

	public void setGps(GPS gps) {
		this.gps = gps;
	}

	/** The GPS resource this record belongs to, null for a fixed point. */
	public GPS getGps() {
		return gps;
	}

	@Override
	public String toString() {
		return String.format("GpsdataInfo[lat=%f lon=%f bearing=%.1f speed=%.1f time=%d status=%d]",
				latitude, longitude, bearing, speed, time, status);
	}
}
