/*
 * Serializable pair of float longitude and latitude, set by the constructor but left publicly
 * writable.
 */
package com.selravia.lib.map;

import java.io.Serializable;

public class Lonlat implements Serializable {
	private static final long serialVersionUID = 3880879757291061900L;
	public float longitude;
	public float latitude;
	public Lonlat(float longitude,float latitude){
		this.longitude = longitude;
		this.latitude = latitude;
	}
}
