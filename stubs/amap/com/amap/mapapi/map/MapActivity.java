/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import android.app.Activity;

/** The activity that hosts a MapView. Nothing to implement. */
public class MapActivity extends Activity {
}
