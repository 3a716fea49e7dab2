/*
 * Runnable that writes a fix's position text into the tooltip's position field, only when the
 * tooltip is tagged with a point whose node id equals id, so updates meant for other points are
 * dropped.
 */
package com.selravia.lib.map;

import android.widget.TextView;

import client.ClientNode;

import common.GpsdataInfo;

class PositionTextUpdate implements Runnable {
	final CRMapActivity.AddPositionHandler handler;
	private final String id;
	private final GpsdataInfo info;

	PositionTextUpdate(CRMapActivity.AddPositionHandler handler, String id,
			GpsdataInfo info) {
		this.handler = handler;
		this.id = id;
		this.info = info;
	}

	@Override
	public void run() {
		PointOverlayItem poi = (PointOverlayItem) handler.mWeakMapABC.get().mTooltip.getTag();
		if (poi != null) {
			ClientNode node = poi.getObj();
			if (node.id().equals(id)) {
				TextView tv_position = (TextView) handler.mWeakMapABC.get().mTooltip
						.findViewById(R.id.vehicle_position);
				tv_position.setText(info.position);
			}
		}
	}
}
